/*
 * From the title, left and fire open the exit prompt (state 9977), whose right soft key returns to
 * state 2; fire and left soft then reach state 966.
 */
import static org.junit.Assert.*;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class ExitTest {
	@Test
	public void theExitPromptAsksThenTheExitScreenEndsTheMidlet() {
		GameCanvas canvas = GameRunner.startToTitle();
		GameRunner.press(GameRunner.LEFT);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(9977, canvas.state);
		GameRunner.press(GameRunner.RIGHT_SOFT);
		assertEquals(2, canvas.state);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.LEFT_SOFT);
		assertEquals(966, canvas.state);
		GameRunner.press(GameRunner.RIGHT_SOFT);
		// Gives the game loop time to stop.
		GameRunner.sleep(500);
		assertFalse(canvas.running);
		assertNotSame(GameRunner.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
