/*
 * Checks 询问任务 of the townsfolk on one game that the class setup starts in the town. ask() picks
 * the entries, reads the pop-up's message and closes it. The tests need no set order because
 * talkTo backs out to the field first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** 询问任务 of the townsfolk, on one game started in the town. */
public class QuestTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void startInTown() {
		GameRunner.startNewGame();
		canvas = GameRunner.canvas;
	}

	/** Picks 询问任务 and then entry, and closes the message it gives: returns that message. */
	static String ask(String entry) {
		GameRunner.choose("询问任务");
		if (entry != null) {
			GameRunner.choose(entry);
		}
		// The message has to be read before fire closes the pop-up; afterwards the townsperson's
		// menu (subState 6) must be back.
		String message = GameRunner.message();
		GameRunner.press(GameRunner.FIRE);
		assertEquals(6, canvas.subState);
		return message;
	}

	/**
	 * Sums the counts of every stack of the item, so split stacks count together.
	 */
	static int inBag(int item) {
		int n = 0;
		for (int i = 0; i < canvas.bagSlots.length; i++) {
			n += canvas.bagSlots[i][0] == item ? canvas.bagSlots[i][1] : 0;
		}
		return n;
	}

	@Test
	public void aTaskIsTakenDroppedTakenAgainAndHandedInWhenTheBagHoldsItsItems() {
		GameRunner.talkTo(0);
		assertEquals("您还没有接这个任务", ask("放弃任务"));
		assertEquals("您接受了任务", ask("接任务"));
		assertEquals(1, canvas.quests.size());
		assertTrue(canvas.questUnread);
		assertEquals("您已经接了这个任务", ask("接任务"));
		assertEquals("您放弃了任务", ask("放弃任务"));
		assertEquals(0, canvas.quests.size());
		ask("接任务");
		assertEquals("任务还没有完成", ask("交任务"));

		// Adds 3 of item 6 straight into the bag, so the hand-in takes all three and pays 5 of
		// item 0.
		canvas.addToSlots(canvas.bagSlots, 6, 3, 0); // three 狼牙 picked up
		int potions = inBag(0);
		assertEquals("任务完成,获得 小生命药水 x5", ask("交任务"));
		assertEquals(0, inBag(6));
		assertEquals(potions + 5, inBag(0));
		assertEquals(0, canvas.quests.size());
		assertEquals("我这里没有任务", ask(null));
	}

	@Test
	public void aTownspersonWithoutATaskSaysSo() {
		GameRunner.talkTo(2);
		assertEquals("我这里没有任务", ask(null));
	}
}
