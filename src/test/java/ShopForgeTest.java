import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 购买道具 and 强化装备 in one new game: the shop refuses a buy without money, buys back the bag's
 * potions and sells a 布甲 for all they bring, which the forge then cannot afford to raise.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopForgeTest {
	/**
	 * Static because JUnit makes a new instance per test: test1 sets it, and test2 and test3 rely
	 * on what the tests before them did.
	 */
	private static GameCanvas canvas;

	@Test
	public void test1_theForgeRaisesOnlyEquipment() {
		GameRunner.startNewGame();
		canvas = GameRunner.canvas;
		GameRunner.talkTo(3);
		GameRunner.choose("强化装备");
		assertEquals(17, canvas.subState);
		GameRunner.press(GameRunner.FIRE);
		assertArrayEquals(new String[] { "强化", "查看", "返回" }, canvas.dialog.options);
		// 强化 on the bag's first cell, which holds potions at this point.
		GameRunner.press(GameRunner.FIRE);
		assertEquals("只有装备可以强化", canvas.dialog.message);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.LEFT_SOFT);
		assertEquals(0, canvas.subState);
	}

	@Test
	public void test2_theShopRefusesABuyWithoutMoneyAndSellsAndBuys() {
		GameRunner.talkTo(2);
		GameRunner.choose("购买道具");
		assertEquals(15, canvas.subState);
		// the stock's first cell, 小生命药水 for 20
		buyOrSell();
		// A new game starts with no money.
		assertEquals("金钱不足，无法购买", canvas.dialog.message);
		GameRunner.press(GameRunner.FIRE);
		// down onto the bag: 30 小魔法药水 and 30 小生命药水 sell for a tenth of 30 and 20
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.DOWN);
		GameRunner.press(GameRunner.DOWN);
		buyOrSell();
		// 30 × 3 = 90.
		assertEquals(90, canvas.money);
		GameRunner.press(GameRunner.RIGHT);
		buyOrSell();
		// 90 + 30 × 2 = 150, and the sold stack's slot is empty (-1).
		assertEquals(150, canvas.money);
		assertEquals(-1, canvas.bagSlots[1][0]);
		// up onto the stock's bottom row, then right to 布甲 for 150
		GameRunner.press(GameRunner.UP);
		GameRunner.press(GameRunner.RIGHT);
		GameRunner.press(GameRunner.RIGHT);
		// 400 is 布甲's item id, as the bag check below confirms.
		assertEquals(400, canvas.shopStock[canvas.slotCursor][0]);
		buyOrSell();
		// 150 - 150 = 0, so the picker's most is one.
		assertEquals(0, canvas.money);
		// The 布甲 lands in slot 0, emptied by the first sale.
		assertEquals(400, canvas.bagSlots[0][0]);
		GameRunner.press(GameRunner.LEFT_SOFT);
	}

	@Test
	public void test3_theForgeRefusesWhenTheMoneyIsShort() {
		GameRunner.talkTo(3);
		GameRunner.choose("强化装备");
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		assertEquals("强化需要75金，金钱不足", canvas.dialog.message);
		GameRunner.press(GameRunner.FIRE);
		// Column 2 of the 布甲's slot must stay 0 after the refusal.
		assertEquals(0, canvas.bagSlots[0][2]);
	}

	/** The first action of the cell under the cursor, for the most the picker offers, confirmed. */
	private void buyOrSell() {
		// The first FIRE opens the cell's choices and the second takes the first. The last two
		// confirm the count and then the question.
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
		GameRunner.pickMost();
		GameRunner.press(GameRunner.FIRE);
		GameRunner.press(GameRunner.FIRE);
	}
}
