/*
 * Checks the title menu on the game that starts once per JVM: the cursor wrapping, the help and
 * about panels, and the pause after more games or after hiding. Each test begins from the title
 * menu's field (subState 0), as the previous one leaves it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From the start to the title menu, and the title menu's choices. */
public class TitleTest {
	private final GameCanvas canvas = GameRunner.startToTitle();

	@Test
	public void leftAndRightMoveThroughTheTitleMenuAndWrap() {
		GameRunner.selectTitleEntry(0);
		// From entry 0, left wraps to the last entry; '6' wraps it forward to entry 0, right moves
		// to entry 1, and '4' moves back to entry 0.
		GameRunner.press(GameRunner.LEFT);
		assertEquals("退出游戏", canvas.menuItems[canvas.menuIndex]);
		GameRunner.press('6');
		GameRunner.press(GameRunner.RIGHT);
		assertEquals("更多游戏", canvas.menuItems[canvas.menuIndex]);
		GameRunner.press('4');
		assertEquals("开始游戏", canvas.menuItems[canvas.menuIndex]);
	}

	@Test
	public void helpAndAboutOpenTheirTextPanelWhichScrollsAndCloses() {
		String[] texts = { canvas.helpText, canvas.aboutText };
		for (int i = 0; i < 2; i++) {
			choose(2 + i);
			// Help opens subState 4 and about subState 5, and their panels need time to build.
			assertEquals(4 + i, canvas.subState);
			GameRunner.sleep(600);
			assertEquals(texts[i].substring(0, 6), canvas.panels[0].lines[0].substring(0, 6));
			GameRunner.press(GameRunner.RIGHT);
			// Only the help text is long enough to scroll on right.
			assertTrue(i == 1 || canvas.panels[0].scroll > 0);
			GameRunner.press(GameRunner.LEFT_SOFT);
			assertEquals(0, canvas.subState);
			assertNull(canvas.panels);
		}
	}

	@Test
	public void moreGamesPausesTheGameUntilAKeyResumesTheMenu() {
		choose(1);
		// Any key leaves this paused state (99988) and returns to the title menu, state 2.
		assertEquals(99988, canvas.state);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(2, canvas.state);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void hidingTheGamePausesItUntilAKeyResumesTheMenu() {
		canvas.hideNotify();
		assertEquals(99988, canvas.state);
		GameRunner.press(GameRunner.LEFT);
		assertEquals(2, canvas.state);
	}

	/**
	 * A short wait after fire lets the chosen screen open.
	 */
	private void choose(int item) {
		GameRunner.selectTitleEntry(item);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.sleep(100);
	}
}
