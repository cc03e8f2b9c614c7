/*
 * Checks the field menu that the right soft key opens: moving and closing it, the status screen,
 * spending attribute points and leaving to the title. The tests share one game and build on each
 * other in name order; test1 starts it in the town. openMenuAt opens the menu and moves its
 * cursor, and every test goes through it.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu of the field, the status screen, attribute points and the way back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private final GameCanvas canvas = GameRunner.startToTitle();

	/**
	 * The menu opens as subState 6 with mainMenu as the active list, and down is pressed until the
	 * wanted entry is selected.
	 */
	private void openMenuAt(final int entry) {
		GameRunner.press(GameRunner.RIGHT_SOFT);
		assertEquals(6, canvas.subState);
		assertArrayEquals(canvas.mainMenu, canvas.activeMenu);
		GameRunner.pressUntil(GameRunner.DOWN, "menu entry " + entry, new GameRunner.Condition() {
			public boolean holds() {
				return canvas.selectedIndex == entry;
			}
		});
	}

	@Test
	public void test1_theRightSoftKeyOpensTheMenuWhichMovesAndCloses() {
		GameRunner.startNewGame();
		openMenuAt(2);
		// Key '2' moves the cursor up, from entry 2 to 1.
		GameRunner.press('2');
		assertEquals(1, canvas.selectedIndex);
		GameRunner.press(GameRunner.LEFT_SOFT);
		assertEquals(0, canvas.subState);
		openMenuAt(0);
		// Entry 0 goes back to the field, where right walks the hero again.
		GameRunner.press(GameRunner.FIRE);
		assertEquals(0, canvas.subState);
		int x = canvas.actors[canvas.playerIndex].worldX;
		GameRunner.press(GameRunner.RIGHT);
		assertTrue(canvas.actors[canvas.playerIndex].worldX > x);
		// Hiding the game in the field opens the menu: a key afterwards leaves state 3 with
		// subState 6.
		canvas.hideNotify();
		GameRunner.press(GameRunner.LEFT);
		assertEquals(3, canvas.state);
		assertEquals(6, canvas.subState);
		GameRunner.press(GameRunner.LEFT_SOFT);
	}

	@Test
	public void test2_theStatusScreenShowsTheHeroInPanelsThatSwitchAndScroll() {
		openMenuAt(1);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(10, canvas.subState);
		assertEquals("等级 1", canvas.infoTexts[0][0]);
		assertEquals("力 5", canvas.infoTexts[2][0]);
		// The panels need this time to build before panel 3 exists.
		GameRunner.sleep(600);
		assertNotNull(canvas.panels[3]);
		GameRunner.press('1');
		assertEquals(1, canvas.cursorRow);
		// With no points left, fire on an attribute row only shows a message.
		GameRunner.press(GameRunner.FIRE);
		assertEquals("没有可用剩余属", canvas.dialog.message);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.LEFT_SOFT);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void test3_pointsOfANewLevelGoToAnAttributeInTheAmountChosen() {
		Actor hero = canvas.actors[canvas.playerIndex];
		// One level's worth of experience gives 3 points.
		hero.addExp(hero.expToNext);
		assertEquals(3, hero.attributePoints);
		openMenuAt(1);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.sleep(600);
		GameRunner.press(GameRunner.FIRE);
		assertEquals("加力", canvas.dialog.options[0]);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(3, canvas.dialog.mode);
		// The picker starts at 1, so one right makes 2; strength goes from 5 to 7 and the points
		// from 3 to 1.
		GameRunner.press(GameRunner.RIGHT);
		assertEquals(2, canvas.dialog.count);
		GameRunner.press(GameRunner.FIRE);
		assertEquals("是否加2点力", canvas.dialog.message);
		GameRunner.press(GameRunner.FIRE);
		assertTrue(canvas.dialog.closed);
		assertEquals(7, hero.strength);
		assertEquals(1, hero.attributePoints);
		assertEquals("力 7", canvas.infoTexts[2][0]);
		GameRunner.press(GameRunner.LEFT_SOFT);
	}

	@Test
	public void test4_exitAsksThenReturnsToTheTitleMenu() {
		openMenuAt(2);
		GameRunner.press(GameRunner.FIRE);
		assertEquals("是否返回游戏主菜单？", canvas.dialog.message);
		// The left soft key declines the question, and the game stays in state 3.
		GameRunner.press(GameRunner.LEFT_SOFT);
		assertEquals(3, canvas.state);
		openMenuAt(2);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitFor("the title menu", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 2;
			}
		}, 20000);
	}
}
