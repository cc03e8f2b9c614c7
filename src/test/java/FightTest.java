/*
 * Drives real fights in the first dungeon on the one game the runner starts per JVM, so the tests
 * depend on each other and run in name order, not in the order they are written. test1 starts a
 * new game and enters the dungeon, and the next tests fight in it. test6 beats the boss and
 * returns to the town, and test7 enters the dungeon again and lets the hero die. Each fight goes
 * through fight(), which presses keys on the shared canvas until a condition holds.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting in the first dungeon: monsters, attacks, the skill, potions, drops, the boss, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	/**
	 * A new test instance is made for each test, but startToTitle starts the game only once, so
	 * every instance gets the same canvas.
	 */
	private final GameCanvas canvas = GameRunner.startToTitle();

	private Actor hero() {
		return canvas.actors[canvas.playerIndex];
	}

	/** How many of the item the bag holds; -2 counts the slots in use. */
	private int inBag(int id) {
		// Each slot holds the item id at index 0, or a negative value when empty, and its count at
		// index 1.
		int n = 0;
		for (int i = 0; i < canvas.bagSlots.length; i++) {
			n += id == -2 ? (canvas.bagSlots[i][0] >= 0 ? 1 : 0) : (canvas.bagSlots[i][0] == id ? canvas.bagSlots[i][1] : 0);
		}
		return n;
	}

	/** Walks to the nearest living monster and attacks it until the condition holds. */
	private void fight(String what, GameRunner.Condition until) {
		// One minute in all for the whole fight, checked on every round.
		long end = System.currentTimeMillis() + 60000;
		while (!until.holds()) {
			assertTrue("timed out fighting for " + what, System.currentTimeMillis() < end);
			// With no living BossEntity the hero just walks right.
			int key = GameRunner.RIGHT;
			int distance = Integer.MAX_VALUE;
			for (int i = 0; i < canvas.actors.length; i++) {
				Actor unit = canvas.actors[i];
				// Only BossEntity actors are aimed at, and the closest by horizontal distance
				// wins.
				if (unit instanceof BossEntity && !unit.dead && Math.abs(unit.worldX - hero().worldX) < distance) {
					distance = Math.abs(unit.worldX - hero().worldX);
					key = unit.worldX < hero().worldX ? GameRunner.LEFT : GameRunner.RIGHT;
				}
			}
			int x = hero().worldX;
			canvas.keyPressed(key);
			GameRunner.sleep(60);
			canvas.keyReleased(key);
			// If the step did not move the hero and the target is more than 40 away, presses '1'
			// when heading left or '3' when heading right, then waits 300 ms.
			if (hero().worldX == x && distance > 40) {
				GameRunner.press(key == GameRunner.LEFT ? '1' : '3');
				GameRunner.sleep(300);
			}
			GameRunner.press(GameRunner.FIRE);
			// Integer division, so with a maxHp of 100 the potion key '7' is pressed once hp drops
			// below 33.
			if (hero().hp < hero().maxHp / 3) {
				GameRunner.press('7');
			}
		}
	}

	@Test
	public void test1_hiddenMonstersShowThemselvesAndAttackTheHero() {
		GameRunner.startNewGame();
		GameRunner.enterFirstDungeon();
		// Right after entering, actor 1 is still hidden; the hero at column 8 draws it out, and it
		// hits him within 20 seconds.
		assertTrue(canvas.actors[1].hidden);
		GameRunner.placeHero(8);
		GameRunner.waitFor("a monster to hit the hero", new GameRunner.Condition() {
			public boolean holds() {
				return hero().hp < hero().maxHp;
			}
		}, 20000);
		assertFalse(canvas.actors[1].hidden);
	}

	@Test
	public void test3_attacksKillMonstersForExperienceAndCountTheCombo() {
		final int exp = hero().exp;
		final int kills = canvas.killTotal;
		fight("a kill", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.killTotal > kills;
			}
		});
		// A kill gives experience, or a level-up when the gain crossed the threshold.
		assertTrue(hero().exp > exp || hero().level > 1);
		assertTrue(canvas.bestCombo > 0 && canvas.bestHit > 0);
	}

	@Test
	public void test4_theSkillSpendsManaThenCoolsDown() {
		int mp = hero().mp;
		// The first press spends mana and starts cooldown 0; the second press, while cooling, must
		// not spend any, though mana may have regenerated.
		GameRunner.press('0');
		assertTrue(hero().mp < mp);
		assertTrue(hero().cooldowns[0] > 0);
		mp = hero().mp;
		GameRunner.press('0');
		assertTrue(hero().mp >= mp);
	}

	@Test
	public void test5_sevenDrinksALifePotionFromTheBag() {
		// Item id of quick slot 0 is the potion that '7' drinks: one fewer in the bag and hp above
		// 10.
		hero().setHp(10);
		int potions = inBag(canvas.quickItems[0][1]);
		GameRunner.press('7');
		assertEquals(potions - 1, inBag(canvas.quickItems[0][1]));
		assertTrue(hero().hp > 10);
	}

	@Test
	public void test2_aKilledUnitsDropIsPickedUpIntoTheBag() {
		// Runs second by name: every actor gets drop 2, and the fight lasts until one more bag
		// slot is in use.
		final int items = inBag(-2);
		for (int i = 0; i < canvas.actors.length; i++) {
			canvas.actors[i].setDrop(2);
		}
		fight("a drop in the bag", new GameRunner.Condition() {
			public boolean holds() {
				return inBag(-2) > items;
			}
		});
	}

	@Test
	public void test6_theBossDownEndsTheFightWithTheResultsThenTheTown() {
		// Column 57 with fire leads into section 1; from column 27 the fight goes on until the
		// results screen (subState 8).
		GameRunner.placeHero(57);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitFor("the boss's section", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 3 && canvas.sectionIndex == 1;
			}
		}, 20000);
		GameRunner.placeHero(27);
		fight("the results", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.subState == 8;
			}
		});
		assertTrue(canvas.bossesDefeated);
		GameRunner.waitFor("the grades", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.animators != null && canvas.animators[3] != null;
			}
		}, 20000);
		// Once animator 3 exists the shown kill count has caught up with the real total; fire goes
		// to subState 11, and fire again to the town.
		assertEquals(canvas.killTotal, canvas.killShown);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(11, canvas.subState);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitFor("the town", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 3 && canvas.currentStage == 0;
			}
		}, 20000);
	}

	@Test
	public void test7_atNoHpTheHeroFallsAndTheGameOverScreenLeadsToTheTitle() {
		GameRunner.enterFirstDungeon();
		// The hero is left at column 8 without fighting, so the monsters wear him down; death can
		// take up to a minute.
		GameRunner.placeHero(8);
		GameRunner.waitFor("the game over screen", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.subState == 2 && canvas.panels != null;
			}
		}, 60000);
		assertTrue(hero().dead);
		// The pause lets the game over screen take keys before fire leads to the title.
		GameRunner.sleep(500);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.waitFor("the title menu", new GameRunner.Condition() {
			public boolean holds() {
				return canvas.state == 2;
			}
		}, 20000);
	}
}
