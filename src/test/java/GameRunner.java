import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the emulator without a window, as the README's headless start does, and
 * presses its keys. Each test class runs in a JVM of its own (see the pom), so each starts the
 * program anew.
 */
public class GameRunner {
	/**
	 * Digit keys are pressed as chars, whose codes equal MIDP's KEY_NUM0 to KEY_NUM9.
	 */
	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;
	public static AppMIDlet midlet;
	public static GameCanvas canvas;

	public interface Condition {
		boolean holds();
	}

	public static GameCanvas start() {
		Thread emulator = new Thread() {
			public void run() {
				// --rms memory keeps record stores in memory, so no saved game outlives the JVM.
				Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--device",
						"org/microemu/device/default/phone.xml", "AppMIDlet" });
			}
		};
		// A daemon thread does not keep the JVM alive once the tests end.
		emulator.setDaemon(true);
		emulator.start();
		waitFor("the game canvas to be current", new Condition() {
			public boolean holds() {
				if (!(MIDletBridge.getCurrentMIDlet() instanceof AppMIDlet)) {
					return false;
				}
				midlet = (AppMIDlet) MIDletBridge.getCurrentMIDlet();
				// Waits until the canvas is actually shown, not merely created, before keys are
				// sent to it.
				return midlet.canvas != null && Display.getDisplay(midlet).getCurrent() == midlet.canvas;
			}
		}, 20000);
		canvas = midlet.canvas;
		return canvas;
	}

	/** Starts the game (once a JVM) and skips the story to the title menu. */
	public static GameCanvas startToTitle() {
		// Later calls return the canvas in whatever state the previous test left it. They do not
		// go back to the title.
		if (canvas == null) {
			start();
			waitFor("the story", new Condition() {
				public boolean holds() {
					return canvas.inGame && canvas.state == 4;
				}
			}, 20000);
			pressUntil(LEFT_SOFT, "title menu", new Condition() {
				public boolean holds() {
					return canvas.state == 2 && canvas.loadStep == 0;
				}
			});
		}
		return canvas;
	}

	/** From the title menu, 开始游戏 up to the town with its opening dialog ended. */
	public static Actor startNewGame() {
		startToTitle();
		// Entry 0 is 开始游戏.
		selectTitleEntry(0);
		press(FIRE);
		waitFor("the town", new Condition() {
			public boolean holds() {
				// subState 7 is the opening dialog, which endDialog then closes.
				return canvas.state == 3 && canvas.currentStage == 0 && canvas.subState == 7;
			}
		}, 20000);
		endDialog();
		return canvas.actors[canvas.playerIndex];
	}

	/** Moves the title menu's cursor to entry item. */
	public static void selectTitleEntry(final int item) {
		// The menu wraps, so pressing right alone reaches any entry.
		pressUntil(RIGHT, "title entry " + item, new Condition() {
			public boolean holds() {
				return canvas.menuIndex == item;
			}
		});
	}

	/** Through the town portal into the first section of the first area. */
	public static void enterFirstDungeon() {
		placeHero(20);
		placeHero(35);
		press(FIRE);
		press(FIRE);
		waitFor("the first dungeon", new Condition() {
			public boolean holds() {
				return canvas.state == 3 && canvas.currentStage == 1;
			}
		}, 20000);
		// endDialog returns at once while subState is not yet 7, so the dialog is given time to
		// open.
		sleep(300);
		endDialog();
	}

	/** Presses fire until the story dialog is over. */
	public static void endDialog() {
		pressUntil(FIRE, "end of the dialog", new Condition() {
			public boolean holds() {
				return canvas.subState != 7;
			}
		});
	}

	/** Puts the hero at the column, on the ground of the maps (row 10). */
	public static void placeHero(int column) {
		// The column's centre on 16 px tiles, e.g. column 8 gives x 136. y 175 is the last pixel
		// row of row 10 (160 to 175).
		canvas.actors[canvas.playerIndex].setPosition(column * 16 + 8, 175);
		sleep(300);
	}

	/** Holds right in the open quantity picker until its count is the highest. */
	public static void pickMost() {
		// The key is held, not pressed, and released only once the count has reached its maximum.
		canvas.keyPressed(RIGHT);
		waitFor("the picker's highest count", new Condition() {
			public boolean holds() {
				return canvas.dialog.count == canvas.dialog.max;
			}
		}, 10000);
		canvas.keyReleased(RIGHT);
		sleep(80);
	}

	/** Backs out of whatever is open (pop-up, dialog, menu) to the field. */
	public static void toField() {
		pressUntil(LEFT_SOFT, "the field", new Condition() {
			public boolean holds() {
				return canvas.subState == 0 && (canvas.dialog == null || canvas.dialog.closed);
			}
		});
	}

	/** From the field, talks to townsperson k and ends his dialog: his menu (scene 6) is open. */
	public static void talkTo(int k) {
		toField();
		// townsfolkPoints[k][1] is taken as his column.
		canvas.actors[canvas.playerIndex].setPosition(StageData.townsfolkPoints[k][1] * 16 + 8, 175);
		press(FIRE);
		waitFor("his dialog", new Condition() {
			public boolean holds() {
				return canvas.subState == 7;
			}
		}, 3000);
		pressUntil(LEFT_SOFT, "his menu", new Condition() {
			public boolean holds() {
				return canvas.subState == 6;
			}
		});
	}

	/** Picks the entry with this label of the open pop-up, or else of the townsperson's menu. */
	public static void choose(String label) {
		final boolean popup = canvas.dialog != null && !canvas.dialog.closed;
		// An absent label gives -1, which no cursor reaches, so pressUntil fails after 30 presses.
		final int index = java.util.Arrays.asList(popup ? canvas.dialog.options : canvas.activeMenu).indexOf(label);
		pressUntil(DOWN, label, new Condition() {
			public boolean holds() {
				return (popup ? canvas.dialog.selected : canvas.selectedIndex) == index;
			}
		});
		press(FIRE);
		sleep(150);
	}

	/** Presses the key until the condition holds, 30 times at most. */
	public static void pressUntil(int key, String what, Condition condition) {
		// The condition is checked before each press, so nothing is pressed when it already holds.
		for (int i = 0; !condition.holds(); i++) {
			if (i == 30) {
				throw new AssertionError("no " + what + " after 30 presses");
			}
			press(key);
			sleep(150);
		}
	}

	/** The message of the open pop-up. */
	public static String message() {
		// null when no pop-up is open.
		return canvas.dialog != null && !canvas.dialog.closed ? canvas.dialog.message : null;
	}

	/**
	 * The sleeps let the game's loop see the key down and then up: 180 ms a press.
	 */
	public static void press(int key) {
		canvas.keyPressed(key);
		sleep(100);
		canvas.keyReleased(key);
		sleep(80);
	}

	public static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms while the game runs on the emulator's thread.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
