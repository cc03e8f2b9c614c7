/*
 * Checks the services of townsperson 0 on one game that the class setup starts in the town. Each
 * test goes through talkTo, which backs out to the field first, so their order does not matter.
 * The tests change the hero's hp, mana, skills and attributes, then check what the service puts
 * back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** 对话, 治疗, 遗忘技能, 重置属性 of the first townsperson, on one game started in the town. */
public class TownsfolkServicesTest {
	static GameCanvas canvas;
	static Actor hero;

	@BeforeClass
	public static void startInTown() {
		GameRunner.startNewGame();
		canvas = GameRunner.canvas;
		hero = canvas.actors[canvas.playerIndex];
	}

	@Test
	public void talkingAgainShowsHisDialogThenHisMenu() {
		GameRunner.talkTo(0);
		GameRunner.choose("对话");
		assertEquals(7, canvas.subState);
		// The repeated talk shows dialog 2 or 3; fire runs through it back to the five-entry menu.
		assertTrue(canvas.dialogId == 2 || canvas.dialogId == 3);
		GameRunner.pressUntil(GameRunner.FIRE, "his menu again", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.subState == 6;
			}
		});
		assertEquals("对话", canvas.panels[0].text);
		assertEquals(5, canvas.panels.length);
	}

	@Test
	public void healingFillsHpAndMp() {
		GameRunner.talkTo(0);
		hero.setHp(1);
		hero.setMp(0);
		GameRunner.choose("治疗");
		assertEquals("您的生命和魔法已完全恢复", GameRunner.message());
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(hero.maxMp, hero.mp);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(6, canvas.subState);
	}

	@Test
	public void forgettingPutsTheSkillsBackAsANewGameHasThem() {
		GameRunner.talkTo(0);
		// Raises skill rows 3 and 4 so that forgetting has something to undo.
		canvas.playerStats[3][0] = 3;
		canvas.playerStats[4][0] = 2;
		GameRunner.choose("遗忘技能");
		assertEquals("您已遗忘所学的技能", GameRunner.message());
		int[] start = { 1, 1, 1, 1, 0, 0 };
		for (int i = 0; i < start.length; i++) {
			assertEquals(start[i], canvas.playerStats[i][0]);
		}
		// With row 4 back at 0, useSkill(1) returns 3.
		assertEquals(3, hero.useSkill(1)); // skill row 4 is not learned any more
	}

	@Test
	public void resettingGivesTheSpentPointsBack() {
		GameRunner.talkTo(0);
		// Hp minus 10 per stamina point, so the stamina part can be checked after the reset.
		int base = hero.maxHp - 10 * hero.stamina;
		hero.attributePoints = 5;
		// Two of the five points go to stamina, 5 to 7; the reset puts every attribute back at 5,
		// the points at 5 and maxHp at base + 50.
		hero.addStats(1, 0, 2, 2);
		assertEquals(7, hero.stamina);
		GameRunner.choose("重置属性");
		assertEquals("属性已重置,可分配属性点 5", GameRunner.message());
		assertEquals(5, hero.attributePoints);
		assertEquals(5, hero.strength);
		assertEquals(5, hero.intelligence);
		assertEquals(5, hero.stamina);
		assertEquals(base + 50, hero.maxHp);
		assertEquals(0, canvas.playerStats[8][0]);
	}
}
