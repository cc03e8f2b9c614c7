/**
 * Item and sprite tables.
 */
public interface Drawable {
	/**
	 * One row an item: {id, effect (row of itemEffects, -1 none), type (0 potion, 1 equipment, 2
	 * material, 3 quest item), price, attack or defence it gives, icon}. Types 0, 2 and 3 stack in
	 * one slot; equipment takes a slot each.
	 */
	int[][] itemTable = {
		{ 0, 0, 0, 20, 0, 0 },
		{ 1, 1, 0, 30, 0, 1 },
		{ 2, 2, 0, 60, 0, 0 },
		{ 3, 3, 0, 90, 0, 1 },
		{ 4, 4, 0, 150, 0, 0 },
		{ 5, 5, 0, 200, 0, 1 },
		{ 6, -1, 2, 10, 0, 2 },
		{ 7, -1, 2, 15, 0, 2 },
		{ 8, -1, 2, 30, 0, 2 },
		{ 9, -1, 3, 40, 0, 3 },
		{ 10, -1, 3, 60, 0, 3 },
		{ 11, -1, 3, 100, 0, 3 },
		{ 100, -1, 1, 200, 5, 4 },
		{ 200, -1, 1, 500, 12, 4 },
		{ 300, -1, 1, 1200, 25, 4 },
		{ 400, -1, 1, 150, 3, 5 },
		{ 500, -1, 1, 400, 8, 5 },
		{ 600, -1, 1, 1000, 16, 5 },
	};
	int[][] ITEM_TABLE = itemTable;
	/** Item rows by their icon: the icon count is one more than the highest icon column. */
	int[][] spriteInfo = itemTable;
	String[] itemNames = { "小生命药水", "小魔法药水", "生命药水", "魔法药水", "大生命药水", "大魔法药水",
		"狼牙", "骨片", "魔晶", "古旧的信", "教会徽章", "恶魔之角", "短剑", "长剑", "十字剑", "布甲", "锁甲", "圣骑士铠" };
	String[] itemTexts = { "恢复50点生命", "恢复30点魔法", "恢复150点生命", "恢复90点魔法", "恢复400点生命", "恢复240点魔法",
		"森林野狼的牙", "墓穴亡灵的骨片", "凝结魔力的晶石", "一封写给城镇居民的信", "皇家教会的徽章", "恶魔身上的角",
		"攻+5", "攻+12", "攻+25", "防+3", "防+8", "防+16" };
	/** {what (0 hp, 1 mp), amount} of a usable item. */
	int[][] itemEffects = { { 0, 50 }, { 1, 30 }, { 0, 150 }, { 1, 90 }, { 0, 400 }, { 1, 240 } };

	/** One row an animation: {not used, width, frames, height}. */
	int[][] animFrames = {
		{ 0, 16, 4, 30 },
		{ 0, 20, 4, 18 },
		{ 0, 22, 4, 24 },
		{ 0, 18, 4, 16 },
		{ 0, 16, 1, 30 },
		{ 0, 20, 4, 28 },
		{ 0, 32, 4, 44 },
	};
}
