/*
 * Drives a new game through the town and into the first dungeon. Name order is fixed because the
 * later tests use the hero that test1 stores in the static field.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the town, walking, the townsfolk, the town portal and the dungeon's sections. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
	/**
	 * Static so it outlives the test instance JUnit makes for each method; only test1 sets it.
	 */
	private static Actor hero;
	private final GameCanvas canvas = GameRunner.startToTitle();

	@Test
	public void test1_aNewGameOpensTheTownWithItsDialogOnce() {
		GameRunner.press(GameRunner.FIRE);
		// Waits up to 20 seconds for state 3 with subState 7, the town with its dialog open.
		GameRunner.waitFor("the town", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 3 && canvas.subState == 7;
			}
		}, 20000);
		assertEquals(0, canvas.currentStage);
		assertEquals(1, canvas.dialogId);
		GameRunner.sleep(500);
		// Two presses move the story dialog past its first line before it is ended.
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		assertTrue(canvas.storyDialog.lineIndex > 0);
		GameRunner.endDialog();
		GameRunner.sleep(500);
		assertEquals(0, canvas.subState);
		assertFalse(canvas.townIntroPending);
		hero = canvas.actors[canvas.playerIndex];
		assertTrue(hero instanceof Player);
		assertEquals(5, canvas.actors.length);
	}

	@Test
	public void test2_theHeroWalksJumpsAndIsStoppedByWallsWhileTheViewFollows() {
		int x = hero.worldX;
		canvas.keyPressed(GameRunner.RIGHT);
		GameRunner.sleep(1500);
		canvas.keyReleased(GameRunner.RIGHT);
		assertTrue(hero.worldX > x + 100);
		// After walking, and again after the jump, the hero must stand at the same height, 175.
		assertEquals(175, hero.worldY);
		assertTrue(canvas.tileMap.offsetX < 0);
		GameRunner.press(GameRunner.UP);
		assertTrue(hero.worldY < 160);
		GameRunner.sleep(1000);
		assertEquals(175, hero.worldY);
		// The test expects a wall from pixel 38 × 16 = 608, so his right edge never passes it.
		GameRunner.placeHero(36);
		canvas.keyPressed(GameRunner.RIGHT);
		GameRunner.sleep(800);
		canvas.keyReleased(GameRunner.RIGHT);
		assertTrue(hero.getRight() <= 38 * 16);
	}

	@Test
	public void test3_fireBesideATownspersonTalksThenOpensHisMenu() {
		GameRunner.placeHero(17);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(7, canvas.subState);
		GameRunner.endDialog();
		GameRunner.sleep(300);
		assertEquals(6, canvas.subState);
		// The menu shown must be townsperson 1's, the one StageData places at column 17.
		assertArrayEquals(canvas.npcMenus[1], canvas.activeMenu);
		GameRunner.press(GameRunner.DOWN);
		assertEquals(1, canvas.selectedIndex);
		assertTrue(canvas.panels[1].selected);
		GameRunner.press(GameRunner.LEFT_SOFT);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void test4_theTownPortalOffersTheAreasAndRefusesOneTooDangerous() {
		// After these two placements the hero is expected at the portal, shown by subState 1.
		GameRunner.placeHero(20);
		GameRunner.placeHero(35);
		assertEquals(1, canvas.subState);
		GameRunner.press(GameRunner.FIRE);
		assertFalse(canvas.dialog.closed);
		assertEquals("迷雾森林", canvas.dialog.options[0]);
		// Two ups move the selection off the first area to one his level is too low for.
		GameRunner.press(GameRunner.UP);
		GameRunner.press(GameRunner.UP);
		GameRunner.press(GameRunner.FIRE);
		assertTrue(canvas.dialog.message.startsWith("恶魔教堂对于现在的你来说太过危险"));
		GameRunner.press(GameRunner.FIRE);
		assertTrue(canvas.dialog.closed);
		GameRunner.placeHero(20);
		GameRunner.placeHero(35);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitFor("the first dungeon", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 3 && canvas.currentStage == 1 && canvas.subState == 7;
			}
		}, 20000);
		// The first dungeon opens with dialog 0, unlike the town's dialog 1.
		assertEquals(0, canvas.dialogId);
	}
}
