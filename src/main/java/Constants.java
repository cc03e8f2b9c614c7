/**
 * Fixed game tables: the areas behind the town portal, the skills and the monster kinds.
 */
public interface Constants {
	/** The areas the town portal offers, with the hero level each asks for. */
	String[] AREA_NAMES = { "迷雾森林", "亡灵墓穴", "恶魔教堂" };
	/**
	 * Same order as AREA_NAMES.
	 */
	int[] AREA_MIN_LEVELS = { 1, 3, 6 };
	/** [copy][area][area index] = {stage}: the stage an area of the portal menu loads. */
	int[][][][] STAGE_IDS = { { { { 1 }, { 2 }, { 3 } } } };

	/**
	 * One row a stat the game saves in playerStats, column 0 its highest value. Rows 0 to 5 are
	 * the skills (a skill is learned while its value is above 0), rows 6 to 9 the attribute points
	 * spent on strength, agility, intelligence and stamina.
	 */
	int[][] STAT_TABLE = { { 1 }, { 1 }, { 1 }, { 3 }, { 3 }, { 3 }, { 999 }, { 999 }, { 999 }, { 999 } };
	/** [skill][level - 1] = mp the skill costs; its icons are /skill/skill_I_J.png. */
	int[][] skillTable = { { 0 }, { 0 }, { 0 }, { 10, 15, 20 }, { 20, 30, 40 }, { 30, 45, 60 } };
	/** Ticks until the skills of HUD slots 0 and 1 (skill rows 3 and 4) can be used again. */
	int[] skillCooldowns = { 60, 120 };
	/**
	 * Labels of the two skill slots, in skillCooldowns order.
	 */
	String[] skillLabels = { "0", "*" };
	/** Tiles {column, row} a roaming boss of stages 20 to 22 jumps to. */
	int[][] spawnPoints = { { 2, 8 }, { 20, 8 } };

	/**
	 * Unit kinds, one row each: {class (1 PotionEntity, 2 EquipEntity, 3 MonsterEntity, 4 Decoy,
	 * 5 BossEntity), kind (10 = the boss of a dungeon), hp, attack, defence, exp, animation (row of
	 * Drawable.animFrames), speed}. Values are for level 1 and grow with the unit's level.
	 */
	int[][] unitKinds = {
		{ 1, 1, 40, 8, 1, 6, 1, 2 },
		{ 2, 2, 60, 10, 3, 9, 2, 1 },
		{ 3, 3, 30, 9, 0, 8, 3, 2 },
		{ 4, 4, 100, 0, 0, 0, 4, 0 },
		{ 5, 5, 80, 12, 4, 12, 5, 1 },
		{ 5, 10, 150, 18, 6, 80, 6, 1 },
	};
}
