import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Updatable, StageData, Constants, Drawable, InputListener {

	public AppMIDlet midlet;
	public Display display;
	public long lastTick = 0L;
	public boolean running = true;
	public TileMap tileMap;
	public HudFlash effects;
	public Button[] panels;
	public EntityList effectLayer;
	public Animator[] animators;
	public Menu dialog;

	/* input flags */
	public boolean fadingIn;
	public boolean keyLeftSoftHeld;
	public boolean keyDownHeld;
	public boolean downKey;
	public boolean fireKey;
	public boolean keyUpHeld;
	public boolean keyActionBHeld;
	public boolean keyDigit2Held;
	public boolean keyRightSoftHeld;
	public boolean downKeyReleased;
	public boolean fireKeyHeld;
	public boolean fireKeyReleased;
	public boolean keyLeftSoftReleased;
	public boolean keyLeftHeld;
	public boolean keyRightHeld;
	public boolean keyActionAHeld;
	public boolean keyActionAReleased;
	public boolean keyStarHeld;
	public boolean keyDigit0Held;

	public int state;
	public int stageId;
	public int animationSpeed;
	public Image[] frames;
	public Image[] icons;
	public Image cursorImage;
	public Image cursorImage2;
	public int tickCounter;
	public int currentStage;
	public int selectedIndex2;
	public int countdownTicks;
	public int itemIndex;
	public int totalPoints;
	public int[][] bagSlots;
	public int[][] storeSlots;
	public int[][] equipSlots;
	public int animStep;
	public String cachedText;
	public Actor[] heroes;
	public int playerIndex;
	public String[] activeMenu;
	public boolean hasSelection;
	public int worldIndex;
	public int copyPage;
	public int copyRow;
	public int areaIndex;
	public int copyIndex;
	public int loadStep;
	public int selectedDifficulty;

	private void showDungeonWarning() {

		DialogAction[] lads = new DialogAction[2];
		lads[0] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {
				dialog.closed = true;

				worldIndex = 3;
				areaIndex = 0;
				copyIndex = 0;
				copyRow = 2;
				currentStage = 32;
				selectedIndex2 = 0;
				setScene(14, 0);
				setStage(3, 3, 1);
			}
		};
		lads[1] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {
				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String as[] = {
			"是否确认进入幻镜之门，此地非常的危险，建议进入等级50级", "确定", "返回"
		};
		dialog.open(2, 0, as, lads, this);
	}

	private void emptyHook() {
	}

	private void updateDialog() {

		if (dialog != null && !dialog.closed) {
			dialog.update();
			// in quantity mode (3) these keys stay set so holding them keeps changing the count
			if (keyDownHeld || downKeyReleased) {
				if (dialog.mode != 3) {
					downKeyReleased = false;
					keyDownHeld = false;
				}
				dialog.onLeft();
			}
			if (downKey || fireKeyReleased) {
				if (dialog.mode != 3) {
					fireKeyReleased = false;
					downKey = false;
				}
				dialog.onRight();
			}
			// These keys are cleared in every mode, so each press moves the selection up only
			// once.
			if (fadingIn || keyDigit2Held) {
				keyDigit2Held = false;
				fadingIn = false;
				dialog.onUp();
			}
			if (keyLeftSoftHeld || keyLeftSoftReleased) {
				keyLeftSoftReleased = false;
				keyLeftSoftHeld = false;
				dialog.onLeftSoft();
			}
			if (fireKey || fireKeyHeld) {
				fireKeyHeld = false;
				fireKey = false;
				dialog.onFire();
			}
			if (keyActionBHeld) {
				keyActionBHeld = false;
				dialog.onBack();
			}
		} else if (dialog != null) {
			dialog.closed = true;
		} else {
			dialog = null;
		}
	}

	private int enterStage() {

		// Stage table rows hold the stage id at [0] and the required hero level at [1]; returns 1
		// when the level is too low, 0 after starting the stage.
		if (heroes[playerIndex].level < StageData.stageTable[worldIndex][areaIndex][copyIndex][1]) {
			return 1;
		}
		currentStage = StageData.stageTable[worldIndex][areaIndex][copyIndex][0];
		selectedIndex2 = 0;
		setScene(14, 0);
		setStage(3, 3, 1);
		return 0;
	}

	private void resetProgress() {
		areaIndex = 0;
		copyIndex = 0;
		copyRow = 0;
		copyPage = 0;
	}

	private void confirmReturnToMenu() {
		DialogAction[] lads = new DialogAction[2];
		lads[0] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {
				dialog.closed = true;
				setStage(3, 2, 1);
			}
		};
		lads[1] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {
				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String as[] = {
			"是否返回游戏主菜单？", "确定", "返回"
		};
		dialog.open(2, 0, as, lads, this);
	}

	private void copyMessages(String ss[]) {
		activeMenu = new String[ss.length];
		for (int k = 0; k < activeMenu.length; k++) {
			activeMenu[k] = ss[k];
		}
	}

	private int findStageAt(int mx, int my) {
		for (int k = 0; k < StageData.stagePoints.length; k++) {
			// A stage point is hit within one tile left or right of its column and from four tiles
			// above its row down to the row itself.
			if (mx >= (StageData.stagePoints[k][1] - 1) * tileMap.tileSize && mx <= (StageData.stagePoints[k][1] + 1) * tileMap.tileSize && my <= StageData.stagePoints[k][2] * tileMap.tileSize && my >= (StageData.stagePoints[k][2] - 4) * tileMap.tileSize) {
				return k;
			}
		}

		// -1 means no stage point lies under the given position.
		return -1;
	}

	private int moveSlotToStore(int i) {

		// Moves i of the selected store item into the bag; 1 means the bag had no room, and the
		// store slot is left as it was.
		if (findSlot(bagSlots, storeSlots[animStep][0], i, storeSlots[animStep][2]) == -1) {
			return 1;
		} else {
			clearSlot(storeSlots, animStep, i);
			return 0;
		}
	}

	private int moveSlotToBag(int i) {

		// Moves i of the selected bag item into the store; 1 means the store had no room.
		if (findSlot(storeSlots, bagSlots[animStep][0], i, bagSlots[animStep][2]) == -1) {
			return 1;
		} else {
			clearSlot(bagSlots, animStep, i);
			return 0;
		}
	}

	private int useSelectedItem() {

		int itemid = resolveItemId(bagSlots[animStep][0]);
		// Item kinds 1 and 2 cannot be used from the bag; only kind 0 applies an effect, and any
		// other kind also returns 1.
		if (Drawable.itemTable[itemid][2] == 1 || Drawable.itemTable[itemid][2] == 2) {
			return 1;
		} else if (Drawable.itemTable[itemid][2] == 0) {
			int itemaddonid = Drawable.itemTable[itemid][1];
			// Effect 0 adds to hp and effect 1 to mp; other effect types still spend the item.
			switch (Drawable.itemEffects[itemaddonid][0]) {
				case 0:
					heroes[playerIndex].setHp(heroes[playerIndex].hp + Drawable.itemEffects[itemaddonid][1]);
					break;
				case 1:
					heroes[playerIndex].setMp(heroes[playerIndex].mp + Drawable.itemEffects[itemaddonid][1]);
					break;
			}
			reduceSlotCount(bagSlots, animStep, 1);
			return 0;
		}
		return 1;
	}

	/**
	 * A slot is three ints; -1 in all of them marks it empty, which countEmptySlots checks through
	 * index 0.
	 */
	private void clearSlot(int[][] wap, int i) {

		for (int k = 0; k < 3; k++) {
			wap[i][k] = -1;
		}
	}

	private void reduceSlotCount(int[][] wap, int i, int j) {

		// Taking the whole count or more empties the slot instead of leaving a zero or negative
		// count.
		if (j < wap[i][1]) {
			wap[i][1] -= j;
		} else {
			clearSlot(wap, i);
		}
		// Dropped so the cached text is rebuilt after the slot changes.
		cachedText = null;
	}

	private int consumeBagItem(int i, int j) {

		// Selling more than the stack holds is refused with 1.
		if (j > bagSlots[i][1]) {
			return 1;
		}
		int k = Drawable.itemTable[resolveItemId(bagSlots[i][0])][3];
		reduceSlotCount(bagSlots, i, j);
		// items sell for a tenth of their price
		totalPoints += j * k / 10;
		return 0;
	}

	private void confirmSell(final int i, int k, String s) {

		DialogAction[] lads = new DialogAction[2];
		lads[0] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				if (consumeBagItem(animStep, i) == 1) {
					String as1[] = {
						"您没有足够的物品出售！", "返回"
					};
					drawLines(as1, 2, 0);
				}
			}
		};
		lads[1] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String as[] = {
			(new StringBuffer()).append("出售").append(i).append("个").append(s).append(",总售价为").append(i * k).append("金,是否确定出售").toString(), "确定", "取消"
		};
		dialog.open(2, 0, as, lads, this);
	}

	private int tryBuyItem(int i, int j) {

		int k = Drawable.itemTable[resolveItemId(equipSlots[i][0])][3];
		// This checks the price of one item, not the total, so a larger purchase can still drive
		// totalPoints below zero.
		if (k > totalPoints) {
			return 2;
		}
		// 2 means not enough money, 1 means no bag room; money is only taken when the item was
		// placed.
		if (findSlot(bagSlots, equipSlots[i][0], j, 0) == -1) {
			return 1;
		}
		totalPoints -= j * k;
		return 0;
	}

	private void confirmBuy(final int i, int j, String s) {

		DialogAction[] lads = new DialogAction[2];
		lads[0] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				int i1 = tryBuyItem(animStep, i);
				if (i1 == 2) {
					String as[] = {
						"金钱不足，无法购买", "返回"
					};
					drawLines(as, 2, 0);
				} else if (i1 == 1) {
					String as1[] = {
						"包裹已满，无法购买", "返回"
					};
					drawLines(as1, 2, 0);
				}
			}
		};
		lads[1] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String as[] = {
			(new StringBuffer()).append("是否确定花费").append(j * i).append("金购买").append(i).append("个").append(s).toString(), "确定", "取消"
		};
		dialog.open(2, 0, as, lads, this);
	}

	private void confirmDiscard(final int j, String s) {

		DialogAction[] lads = new DialogAction[2];
		lads[0] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				reduceSlotCount(bagSlots, animStep, j);
			}
		};
		lads[1] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String as[] = {
			s, "确定", "取消"
		};
		dialog.open(2, 0, as, lads, this);
	}

	private void confirmStatUpgrade(final int i, final int j, final int k, final int l, String msg) {

		DialogAction[] lads = new DialogAction[2];
		lads[0] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				heroes[playerIndex].addStats(i, j, k, l);
				GameCanvas.onStatsChanged(GameCanvas.this);
			}
		};
		lads[1] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String as[] = {
			msg, "确定", "取消"
		};
		dialog.open(2, 0, as, lads, this);
	}

	private void showCountDialog(final int action, int i1, int i2, int i3, final String name) {

		DialogAction[] lads = new DialogAction[2];
		lads[0] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				switch (action) {
					case 0:
						// The chosen quantity from the picker is passed on to a second
						// confirmation dialog, which reuses the same Menu.
						confirmDiscard(dialog.count,
								(new StringBuffer()).append("是否确定丢弃").append(dialog.count).append("个").append(name).toString());
						break;
					case 1:
						confirmStatUpgrade(dialog.count, 0, 0, 0,
								(new StringBuffer()).append("是否加").append(dialog.count).append("点力").toString());
						break;
					case 2:
						confirmStatUpgrade(0, dialog.count, 0, 0,
								(new StringBuffer()).append("是否加").append(dialog.count).append("点敏").toString());
						break;
					case 3:
						confirmStatUpgrade(0, 0, dialog.count, 0,
								(new StringBuffer()).append("是否加").append(dialog.count).append("点智").toString());
						break;
					case 4:
						confirmStatUpgrade(0, 0, 0, dialog.count,
								(new StringBuffer()).append("是否加").append(dialog.count).append("点体").toString());
						break;
					case 5:
						if (moveSlotToBag(dialog.count) == 1) {
							String as[] = {
								"仓库已满", "返回"
							};
							drawLines(as, 2, 0);
						}
						break;
					case 6:
						if (moveSlotToStore(dialog.count) == 1) {
							String as[] = {
								"包裹已满", "返回"
							};
							drawLines(as, 2, 0);
						}
						break;
					case 7: {
						int itemid = resolveItemId(equipSlots[animStep][0]);
						int price = Drawable.itemTable[itemid][3];
						confirmBuy(dialog.count, price, name);
						break;
					}
					case 8: {
						int itemid = resolveItemId(bagSlots[animStep][0]);
						// The unit sell price shown here is the base price divided by 10.
						int price = Drawable.itemTable[itemid][3] / 10;
						confirmSell(dialog.count, price, name);
						break;
					}
					default:
						break;
				}
			}
		};
		lads[1] = new DialogAction() {

			public void onSelect(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String as[] = {
			"数量", "确定", "取消"
		};
		// dialog type 3 is the quantity picker
		dialog.open(3, 0, as, lads, this);
		// The range is set after open so it applies to the quantity picker just opened.
		dialog.setRange(i1, i2, i3);
	}

	private int countEmptySlots(int wap[][]) {

		int i = 0;
		for (int k = 0; k < wap.length; k++) {
			if (wap[k][0] == -1) {
				i++;
			}
		}

		return i;
	}

	private void drawLines(String[] lines, int i, int l) {

		// The first string is the message; each remaining entry is a button that only closes the
		// dialog.
		DialogAction[] actions = new DialogAction[lines.length - 1];
		for (int k = 0; k < actions.length; k++) {
			actions[k] = new DialogAction() {

				public void onSelect(Menu dialog, GameCanvas outer) {
					dialog.closed = true;
				}
			};
		}
		if (dialog == null) {
			dialog = new Menu();
		}

		dialog.open(i, l, lines, actions, this);
	}

	private void rest() {

		currentStage = 0;
		selectedIndex2 = 0;
		// A dead hero is revived with 1 hp before returning to scene 2.
		if (heroes[playerIndex].dead) {
			heroes[playerIndex].dead = false;
			heroes[playerIndex].setHp(1);
		}
		setScene(2, 0);
		setStage(3, 3, 1);
	}

	private void clearPopup() {

		// The popup layer is dropped only after it has gone inactive.
		if (effectLayer != null && !effectLayer.active) {
			effectLayer = null;
		}
	}

	private void updateEffects() {

		// The counter runs 0..9 and wraps: the post-increment compares the old value, so at 9 it
		// is reset to 0 instead of reaching 10.
		if (tickCounter++ >= 9) {
			tickCounter = 0;
		}
		if (panels != null) {
			for (int i = 0; i < panels.length; i++) {
				if (panels[i] != null) {
					panels[i].update();
				}
			}

		}
	}

	private void updateAnimators() {
		if (animators == null) {
			return;
		}
		for (int i = 0; i < animators.length; i++) {
			if (animators[i] != null) {
				animators[i].update();
			}
		}
	}

	private void queueAction(int countdown, int item) {

		// Only one queued action at a time; a new request is dropped while the previous countdown
		// is still above zero.
		if (this.countdownTicks > 0) {
			return;
		}
		this.countdownTicks = countdown;
		this.itemIndex = item;
	}

	private boolean canOccupy(Actor hero, int nextX) {

		// The check starts at the feet; while jumping it starts one tile higher, and one more tile
		// higher if the tile at the current left/bottom is blocked.
		int top = hero.bottom;
		if (hero.jumping) {
			top = hero.bottom - tileMap.tileSize;
			if (!isWalkable(hero.left, hero.bottom)) {
				top -= tileMap.tileSize;
			}
		}
		// Each tile row of the body is tested at the target x, going up until the head; a blocked
		// row stops the move.
		for (int y = top; y > hero.bottom - hero.height; y -= tileMap.tileSize) {
			if (!isWalkable(nextX, y)) {
				return false;
			}
		}

		// The loop can stop short of the exact head position, so actors taller than one tile also
		// get their top edge tested.
		if (hero.height > tileMap.tileSize && !isWalkable(nextX, hero.bottom - hero.height)) {
			return false;
		}
		return true;
	}

	private boolean isWalkable(int i, int j) {

		// Pixel coordinates are turned into tile indices by integer division, e.g. x=37 with
		// 16-pixel tiles is column 2.
		if (!tileMap.isPassable(i / tileMap.tileSize, j / tileMap.tileSize)) {
			return false;
		}
		return true;
	}

	private void clearActorMarkers(int i) {

		// Indices outside the hero array are ignored; otherwise tile layers 1 to 4 at the hero's
		// position are cleared to -1.
		if (i >= 0 && i < heroes.length) {
			tileMap.setTile(1, heroes[i].left, heroes[i].bottom, -1);
			tileMap.setTile(2, heroes[i].left, heroes[i].bottom, -1);
			tileMap.setTile(3, heroes[i].left, heroes[i].bottom, -1);
			tileMap.setTile(4, heroes[i].left, heroes[i].bottom, -1);
			return;
		}
	}

	public void setStage(int stage, int speed, int mode) {
		this.stageId = stage;
		this.animationSpeed = speed;
		// Every stage change goes through here: it records the target stage, speed and mode,
		// rewinds the load step to 0, and enters state 808, so loading restarts from its first
		// step.
		this.selectedDifficulty = mode;
		this.loadStep = 0;
		this.state = 808;
	}
}
