/*
 * Checks the storage of townsperson 1 on one game, in name order: test1 starts it, and test2
 * reuses the canvas that test1 stored. test1 shows that an upgrade fails for lack of money, then
 * stores the first bag stack and takes it back. test2 sells two bag stacks for money and then pays
 * for the upgrade.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 打开仓库 and 升级仓库 in one new game: storing and taking back, and more cells for the money of sales. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StorageTest {
	/**
	 * Static because JUnit makes a new instance for each test, and test2 needs what test1 set.
	 */
	private static GameCanvas canvas;

	@Test
	public void test1_theStorageRefusesAnUpgradeWithoutMoneyStoresAndGivesBack() {
		GameRunner.startNewGame();
		canvas = GameRunner.canvas;
		GameRunner.talkTo(1);
		GameRunner.choose("升级仓库");
		assertEquals(16, canvas.subState);
		// The upgrade costs 120, and a new game starts with less money.
		assertEquals("升级仓库需要120金，金钱不足", canvas.dialog.message);
		GameRunner.press(GameRunner.FIRE);
		// 存入 the bag's first stack, the picker at its whole count
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		// The whole stack of 30 of item 1 moves to storage cell 0, and bag cell 0 becomes empty
		// (-1).
		assertEquals(1, canvas.storeSlots[0][0]);
		assertEquals(30, canvas.storeSlots[0][1]);
		assertEquals(-1, canvas.bagSlots[0][0]);
		// up onto the storage's first cell: 取出 one less than all, then the last
		GameRunner.press(GameRunner.UP);
		GameRunner.press(GameRunner.UP);
		GameRunner.press(GameRunner.UP);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		// Left lowers the picker from 30 to 29, so one stays in storage and 29 go back to the bag.
		GameRunner.press(GameRunner.LEFT);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(1, canvas.storeSlots[0][1]);
		assertEquals(29, canvas.bagSlots[0][1]);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		assertEquals(-1, canvas.storeSlots[0][0]);
		assertEquals(30, canvas.bagSlots[0][1]);
		GameRunner.press(GameRunner.LEFT_SOFT);
	}

	@Test
	public void test2_theMoneyOfSalesOpensTheNextRowOfTheStorage() {
		GameRunner.talkTo(2);
		GameRunner.choose("购买道具");
		// Three downs reach the bag; each round sells the stack under the cursor in full and then
		// moves right.
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.DOWN);
		for (int i = 0; i < 2; i++) {
			GameRunner.press(GameRunner.FIRE);
			GameRunner.press(GameRunner.FIRE);
			GameRunner.pickMost();
			GameRunner.press(GameRunner.FIRE);
			GameRunner.press(GameRunner.FIRE);
			GameRunner.press(GameRunner.RIGHT);
		}
		// The same two sales as in the shop test bring 90 + 60 = 150.
		assertEquals(150, canvas.money);
		GameRunner.press(GameRunner.LEFT_SOFT);
		GameRunner.talkTo(1);
		GameRunner.choose("升级仓库");
		assertEquals("是否花费120金将仓库扩充6格", canvas.dialog.message);
		// 150 - 120 leaves 30; cell 17 is now an open empty cell (-1), while cell 18 still holds
		// -2.
		GameRunner.press(GameRunner.FIRE);
		assertEquals(30, canvas.money);
		assertEquals(-1, canvas.storeSlots[17][0]);
		assertEquals(-2, canvas.storeSlots[18][0]);
	}
}
