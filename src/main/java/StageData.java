/**
 * Stage tables. Stage 0 is the town; stages 1 to 3 are the dungeons of the three areas, each of
 * two sections.
 */
public interface StageData {
	/** [stage][section] = {map, map file, background, background x divisor, y divisor}. */
	int[][][] mapInfo = {
		{ { 0, 0, 0, 3, 4 } },
		{ { 1, 0, 1, 3, 4 }, { 1, 1, 1, 3, 4 } },
		{ { 2, 0, 2, 3, 4 }, { 2, 1, 2, 3, 4 } },
		{ { 3, 0, 3, 3, 4 }, { 3, 1, 3, 3, 4 } },
	};
	/** One entry a section of each stage. */
	int[][] sections = { { 0 }, { 0, 1 }, { 0, 1 }, { 0, 1 } };
	/** Lowest and highest level of the units of each stage. */
	int[][] levelRanges = { { 1, 1 }, { 1, 3 }, { 3, 6 }, { 6, 9 } };
	/** The townsfolk of stage 0: {townsperson, column, row}; fire within reach talks to him. */
	int[][] townsfolkPoints = { { 0, 10, 11 }, { 1, 17, 11 }, { 2, 24, 11 }, { 3, 31, 11 } };
	/** The dialogs each townsperson picks from. */
	int[][] dialogIds = { { 2, 3 }, { 4 }, { 5 }, { 6 } };
	/** Where the town's guide stands: {0, column, row}. */
	int[][] entryPoints = { { 0, 6, 10 } };
	/** [copy][area][index] = {.., .., .., .., boss}: the unit kind of a map's boss entry. */
	int[][][][] monsterTable = { { { { 0, 0, 0, 0, 5 } } } };
	/** [copy][area][index] = {.., .., .., .., .., kinds...}: the unit kinds a map's entries take. */
	int[][][][] layouts = { { { { 0, 0, 0, 0, 0, 0, 1, 2, 4 } } } };

	/** The copies of the level select: their names, areas, modes and difficulties. */
	String[] copyNames = { "虚空断层" };
	/**
	 * This is one count for each copy. Copy 0 has 1 area, the single name in areaNames[0].
	 */
	int[] areaCounts = { 1 };
	String[][] areaNames = { { "迷雾森林" } };
	/**
	 * There are three modes and three difficulties. cellRanges and stageTable hold one entry for
	 * each difficulty of an area.
	 */
	String[] modeNames = { "普通", "精英", "挑战" };
	String[] difficultyNames = { "一级", "二级", "三级" };
	/** [copy][area][difficulty] = {stage, level needed}. */
	int[][][][] cellRanges = { { { { 1, 1 }, { 1, 3 }, { 1, 6 } } } };
	/** [world][area][difficulty] = {stage, level needed, cells, cells a mode}. */
	int[][][][] stageTable = { { { { 1, 1, 4, 2 }, { 2, 3, 4, 2 }, { 3, 6, 4, 2 } } } };
}
