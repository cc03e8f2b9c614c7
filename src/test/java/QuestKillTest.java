import static org.junit.Assert.*;

import org.junit.Test;

/** The task of the second townsperson: its reward, and its kills counted when such a foe dies in the fight. */
public class QuestKillTest {
	@Test
	public void killsOfTheTargetKindCountForTheTakenTask() {
		GameRunner.startNewGame();
		final GameCanvas canvas = GameRunner.canvas;
		GameRunner.talkTo(1);
		GameRunner.choose("询问任务");
		GameRunner.choose("查看奖励道具");
		assertEquals("奖励道具: 短剑 x1 攻+5", GameRunner.message());
		GameRunner.press(GameRunner.FIRE);
		GameRunner.choose("询问任务");
		GameRunner.choose("接任务");
		// quest[5] is read again after the kills, so the counts must be written into this same
		// array.
		int[] quest = (int[]) canvas.quests.elementAt(0);
		assertEquals(2, quest[4]); // the target kind, its kills in quest[5]

		// through the town portal to 迷雾森林
		GameRunner.toField();
		Effect portal = canvas.mapEffects[0];
		// The portal sprite's position, shifted by the tile map's offset, in the frame setPosition
		// takes. A hero standing there raises the portal question (subState 1).
		canvas.actors[canvas.playerIndex].setPosition(portal.sprite.x + 8 - canvas.tileMap.offsetX,
				portal.sprite.y + 31 - canvas.tileMap.offsetY);
		GameRunner.waitFor("the portal question", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.subState == 1;
			}
		}, 3000);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.choose("迷雾森林");
		GameRunner.waitFor("the forest", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 3 && canvas.currentStage == 1 && canvas.subState == 7;
			}
		}, 20000);
		GameRunner.toField();

		// A kill of another kind must leave the count at 0. A kill of kind 2 must then raise it to
		// exactly 1.
		kill(canvas, 5);
		assertEquals(0, quest[5]);
		kill(canvas, 2);
		assertEquals(1, quest[5]);
	}

	/** The hero strikes the first foe of this kind, left with 1 hp, until it dies. */
	static void kill(GameCanvas canvas, int kind) {
		Actor foe = null;
		// Walks the actors until one is of kind; with none, the index runs past the array.
		for (int i = 0; foe == null; i++) {
			foe = canvas.actors[i].kind == kind ? canvas.actors[i] : null;
		}
		// With 1 hp, any hit that lands kills.
		foe.setHp(1);
		Actor hero = canvas.actors[canvas.playerIndex];
		for (int i = 0; i < 20 && !foe.dead; i++) {
			// The hero is set again each round, 16 px left of the foe with facing 0, since the foe
			// may move. There are 20 tries at most.
			hero.setPosition(foe.worldX - 16, foe.worldY);
			hero.facing = 0;
			GameRunner.press(GameRunner.FIRE);
			GameRunner.sleep(300);
		}
		assertTrue(foe.dead);
	}
}
