import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletShowsTheGameCanvasWithItsThreadRunning() {
		final GameCanvas canvas = GameRunner.start();
		final long before = GameCanvas.lastFpsTime;
		GameRunner.waitFor("the game loop to count frames", new GameRunner.Condition() {
			public boolean holds() {
				return GameCanvas.lastFpsTime > before && canvas.running;
			}
		}, 5000);
	}
}
