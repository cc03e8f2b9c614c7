/*
 * Starts the game and checks that the splash passes through phases 2, 3 and 4 in turn before the
 * game begins in state 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SplashTest {
	@Test
	public void theLogoSplashPlaysItsPhasesThenTheGameBegins() {
		final GameCanvas canvas = GameRunner.start();
		int[] phases = { 2, 3, 4 };
		for (int i = 0; i < phases.length; i++) {
			final int phase = phases[i];
			GameRunner.waitFor("splash phase " + phase, new GameRunner.Condition() {
				public boolean holds() {
					// Stopping on inGame as well lets a skipped phase fail at once with its
					// message instead of after the full timeout.
					return canvas.splashPhase == phase || canvas.inGame;
				}
			}, 5000);
			assertFalse("phase " + phase + " was passed over", canvas.inGame);
		}
		GameRunner.waitFor("the game", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.inGame && canvas.state == 4;
			}
		}, 5000);
	}
}
