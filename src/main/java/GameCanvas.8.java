import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Updatable, StageData, Constants, Drawable, InputListener {
	public AppMIDlet midlet;
	public int screenWidth, screenHeight;
	public GameUtils imageLoader;
	public Dialog dialog2;
	public Button[] panels;
	public Animator[] animators;
	public int auxCounter;
	public boolean isActive;
	public int state, subState;
	public Image[] frames;
	public Image[] controlImages;
	public Image[] panelImages;
	public Image[] buttonImages;
	public Image[][] skillImages;
	public Image coverImage;
	public Image[] attackImages;
	public Image indexImage;
	public Image itemGradeImage;
	public Image[] copyBackImages;
	public Image copyButtonImage;
	public Image[] copyImages;
	public Image[][] copyPartImages;
	public Image[] copyLabelImages;
	public Image starImage;
	public int menuScroll;
	public int bottomImageY;
	public int animTick3;
	public String messageA, messageB;
	public int barHeight;
	public int currentStage;
	public int dialogId;
	public DialogAction callback;
	public int[][] playerStats;
	public String[][] infoTexts;
	public int[][] infoWidths;
	public int cursorRow, focusIndex, scrollOffset;
	public int selectedSlot, upgradeMode, upgradeIndex;
	public int[][] layoutTable;
	public int animTick2, animStep;
	public String cachedText;
	public Actor[] heroes;
	public int playerIndex;
	public String[] activeMenu;
	public int centerX, centerY, colorR, colorG, colorB;
	public String pendingText;
	public int lineHeight;
	public boolean confirmed;
	public int copyId;
	public int copyPage, copyRow;
	public int areaIndex, copyIndex;
	public int[] cellFlags;
	public int changed;

	// Releases the resources of the old scene, then sets up the new one.
	public void switchScene(int oldScene, int newScene) {
		switch (oldScene) {
			case 0:
				if (state == 2) {
					animTick3 = 0;
					menuScroll = 0;
					bottomImageY = screenHeight;
				}
				break;
				
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 11:
				panels = null;
				break;

			case 7:
				panels = null;
				dialog2 = null;
				buttonImages = null;
				setSoftKeyLabels("", "");
				break;

			case 8:
				panels = null;
				animators = null;
				break;

			case 9:
				barHeight = 0;
				break;

			case 10:
				panels = null;
				setStatusText(null);
				setSoftKeyLabels("", "");
				break;

			case 12:
				panels = null;
				for (int i = 0; i < skillImages.length; i++) {
					for (int j = 0; j < skillImages[i].length; j++) {
						// For rows above 2, only the first entry of a row whose first stat is
						// positive keeps its image; every other skill image is released and
						// reloaded on the next entry to scene 12.
						if ((i <= 2) || (j != 0) || (playerStats[i][j] <= 0)) {
							skillImages[i][j] = null;
						}
					}
				}
				setSoftKeyLabels("", "");
				break;

			case 13:
			case 15:
			case 16:
			case 17:
				attackImages = null;
				itemGradeImage = null;
				indexImage = null;
				cachedText = null;
				break;

			case 14:
				copyBackImages = null;
				copyButtonImage = null;
				copyLabelImages = null;
				copyImages = null;
				copyPartImages = (Image[][])null;

				starImage = null;
				setSoftKeyLabels("", "");
				break;

			case 18:
				panels = null;
		}

		// Runs after the old scene's references are dropped so their images can be collected
		// before the new scene loads its own.
		System.gc();
		switch (newScene) {
			case 0:
				if (state == 2) {
					animTick3 = 0;
					menuScroll = 0;
					bottomImageY = screenHeight;
				}
				break;
				
			case 1:
				if (currentStage != 0)
					showConfirmDialog("是否进入下一场景?", "确定", "返回");
				else {
					showConfirmDialog("是否传入虚空断层?", "确定", "返回");
				}
				break;

			case 8:
				queueAction(13, 3);
				animators = null;

				System.gc();
				break;

			case 2:
				queueAction(20, 2);
				centerX = (screenWidth >> 1);
				centerY = (screenHeight >> 1);
				colorR = 255;
				colorG = 255;
				colorB = 255;
				break;

			case 3:
				showConfirmDialog("是否开启音乐？", "开启", "关闭");
				break;

			case 4:
				showMessageDialog(messageA);
				break;

			case 5:
				showMessageDialog(messageB);
				break;

			case 6:
				showButtonMenu(activeMenu);
				break;

			case 7:
				if (panels != null) {
					panels = null;
					System.gc();
				}

				if (dialog2 != null) {
					dialog2 = null;
					System.gc();
				}

				panels = new Button[1];
				panels[0] = new Button(panelImages[2], Updatable.font, 1, 20, screenWidth, screenHeight);
				panels[0].setContent("", 0, screenHeight, -1);
				// The panel is docked to the bottom edge with a height of two text rows plus
				// padding on both sides.
				panels[0].setBounds(0, screenHeight - ((panels[0].paddingY << 1) + (panels[0].rowHeight << 1)), screenWidth, (panels[0].paddingY << 1) + (panels[0].rowHeight << 1));
				// The dialog text area is the panel's content box inset by its padding; the file
				// is chosen by dialogId, so dialogId must be set before entering scene 7.
				dialog2 = new Dialog("/dialog/dia_" + dialogId + ".txt", Updatable.font, 0 + panels[0].paddingX, panels[0].top + panels[0].paddingY, panels[0].width - (panels[0].paddingX << 1), panels[0].height - (panels[0].paddingY << 1), 20);
				onDialogDone(dialog2);
				setSoftKeyLabels("", "返回");
				break;

			case 10:
				if (panels != null) {
					panels = null;
					System.gc();
				}
				buildHeroInfo();
				setStatusText("按1键切换属性面板，方向键滚动查看，确定键分配属");
				cursorRow = 0;
				setSoftKeyLabels("", "返回");
				break;

			case 11:
				showConfirmDialog("是否返回城镇", "确定", "取消");
				break;

			case 12:
				String prefix = "/skill/skill_";
				// On the first entry every skill image is loaded; on later entries only the slots
				// cleared on exit are reloaded.
				if (skillImages == null) {
					skillImages = new Image[Constants.skillTable.length][];
					for (int i = 0; i < skillImages.length; i++) {
						skillImages[i] = new Image[Constants.skillTable[i].length];
						for (int j = 0; j < skillImages[i].length; j++)
							skillImages[i][j] = imageLoader.loadImage(prefix + i + "_" + j + ".png");
					}
				} else {
					for (int i = 0; i < skillImages.length; i++) {
						for (int j = 0; j < skillImages[i].length; j++) {
							if (skillImages[i][j] == null) {
								skillImages[i][j] = imageLoader.loadImage(prefix + i + "_" + j + ".png");
							}
						}
					}
				}

				if (coverImage == null) {
					coverImage = imageLoader.loadImage(prefix + "cover.png");
				}

				if (panels != null) {
					panels = null;
					System.gc();
				}

				panels = new Button[1];
				panels[0] = new Button(panelImages[2], Updatable.font, 1, 20, screenWidth, screenHeight);
				panels[0].setContent("", screenWidth >> 1, screenHeight >> 1, -1);
				panels[0].setBounds(0, 0, screenWidth, screenHeight);

				focusIndex = 0;
				scrollOffset = 0;
				selectedSlot = 0;
				setSoftKeyLabels("", "返回");
				break;

			case 13:
				loadUiImages(13);
				break;

			case 14:
				copyBackImages = new Image[3];
				// One image per copy entry, with three part images for each; copyId must index
				// copyCounts.
				copyImages = new Image[copyCounts[copyId]];
				copyPartImages = new Image[copyImages.length][3];
				int i;
				for (i = 0; i < copyBackImages.length; i++)
					copyBackImages[i] = imageLoader.loadImage("/copy/" + copyId + "/copyBack_" + i + ".png");
				copyButtonImage = imageLoader.loadImage("/copy/button.png");
				copyLabelImages = new Image[2];
				copyLabelImages[0] = imageLoader.loadImage("/copy/other.png");
				copyLabelImages[1] = imageLoader.loadImage("/copy/name.png");
				for (i = 0; i < copyImages.length; i++)
					copyImages[i] = imageLoader.loadImage("/copy/" + copyId + "/copy" + i + ".png");
				for (int part = 0; part < copyPartImages.length; part++) {
					for (int j = 0; j < copyPartImages[part].length; j++)
						copyPartImages[part][j] = imageLoader.loadImage("/copy/" + copyId + "/copy" + part + "_" + j + ".png");
				}
				starImage = imageLoader.loadImage("/star.png");
				areaIndex = 0;
				copyIndex = 0;
				copyRow = 0;
				copyPage = 0;
				// Must run after the cursor fields are reset, since the flags are sized from the
				// starting area, copy and row.
				buildCellFlags(copyId, areaIndex, copyIndex, copyRow);
				setSoftKeyLabels("", "返回");
				break;

			case 15:
				loadUiImages(15);
				break;

			case 16:
				loadUiImages(16);
				break;

			case 17:
				upgradeMode = 2;
				upgradeIndex = 0;
				loadUiImages(17);
				break;

			case 18:
				if (panels != null) {
					panels = null;
					System.gc();
				}
				panels = new Button[1];
				panels[0] = new Button(panelImages[2], Updatable.font, 1, 20, screenWidth, screenHeight);
				panels[0].setContent(pendingText, screenWidth >> 1, screenHeight >> 1, -1);
				panels[0].setBounds(0, 0, screenWidth, screenHeight);
		}
		// Set last, so subState changes only after the new scene has been set up.
		subState = newScene;
	}

	private void buildHeroInfo() {
		infoTexts = new String[3][];
		infoTexts[0] = new String[5];
		infoTexts[1] = new String[6];
		infoTexts[2] = new String[5];
		Actor hero = heroes[playerIndex];

		infoTexts[0][0] = "等级 " + hero.level;
		infoTexts[0][1] = "生命 " + hero.hp + "/" + hero.maxHp;
		infoTexts[0][2] = "魔法 " + hero.mp + "/" + hero.maxMp;
		infoTexts[0][3] = "当前经验值 " + hero.exp;
		infoTexts[0][4] = "升级经验值 " + hero.nextLevelExp;

		infoTexts[1][0] = "攻 " + hero.attack;
		infoTexts[1][1] = "防 " + hero.defense;
		infoTexts[1][2] = "命 " + hero.hitRate;
		infoTexts[1][3] = "闪 " + hero.dodgeRate;
		// hpRegen is in hundredths: 1205 gives "12.05" and 1250 gives "12.50"; the "0" pad keeps a
		// fraction below 10 from showing as ".5". A negative value with a nonzero fraction would
		// show a minus sign in both parts.
		int intPart = hero.hpRegen / 100;
		int fracPart = hero.hpRegen % 100;
		String separator = ".";
		if (fracPart < 10) separator = separator + "0";
		infoTexts[1][4] = "回血 " + intPart + separator + fracPart;
		intPart = hero.mpRegen / 100;
		fracPart = hero.mpRegen % 100;
		separator = ".";
		if (fracPart < 10) separator = separator + "0";
		infoTexts[1][5] = "回 " + intPart + separator + fracPart;

		infoTexts[2][0] = "力 " + hero.strength;
		infoTexts[2][1] = "敏 " + hero.agility;
		infoTexts[2][2] = "智 " + hero.intelligence;
		infoTexts[2][3] = "体 " + hero.stamina;
		infoTexts[2][4] = "属 " + hero.attributePoints;

		// Column 0 holds the widest line of the group plus 3 pixels, and column 1 holds 20 pixels
		// per line; columns 2 and 3 stay 0.
		infoWidths = new int[infoTexts.length][4];
		for (int i = 0; i < infoWidths.length; i++)
			for (int j = 0; j < infoWidths[i].length; j++)
				infoWidths[i][j] = 0;
		for (int i = 0; i < infoTexts.length; i++) {
			for (int j = 0; j < infoTexts[i].length; j++) {
				if (infoTexts[i][j] != null) {
					int width = Updatable.font.stringWidth(infoTexts[i][j]) + 3;
					if (infoWidths[i][0] < width) {
						infoWidths[i][0] = width;
					}
				}
			}
			infoWidths[i][1] = 20 * infoTexts[i].length;
		}
	}

	/**
	 * Same output as buildHeroInfo, but it keeps the existing text arrays, so buildHeroInfo must
	 * have run first.
	 */
	private void refreshHeroInfo() {
		Actor hero = heroes[playerIndex];
		infoTexts[0][0] = "等级 " + hero.level;
		infoTexts[0][1] = "生命 " + hero.hp + "/" + hero.maxHp;
		infoTexts[0][2] = "魔法 " + hero.mp + "/" + hero.maxMp;
		infoTexts[0][3] = "当前经验值 " + hero.exp;
		infoTexts[0][4] = "升级经验值 " + hero.nextLevelExp;

		infoTexts[1][0] = "攻 " + hero.attack;
		infoTexts[1][1] = "防 " + hero.defense;
		infoTexts[1][2] = "命 " + hero.hitRate;
		infoTexts[1][3] = "闪 " + hero.dodgeRate;
		int intPart = hero.hpRegen / 100;
		int fracPart = hero.hpRegen % 100;
		String sep = ".";
		if (fracPart < 10) sep = sep + "0";
		infoTexts[1][4] = "回血 " + intPart + sep + fracPart;
		intPart = hero.mpRegen / 100;
		fracPart = hero.mpRegen % 100;
		sep = ".";
		if (fracPart < 10) sep = sep + "0";
		infoTexts[1][5] = "回 " + intPart + sep + fracPart;

		infoTexts[2][0] = "力 " + hero.strength;
		infoTexts[2][1] = "敏 " + hero.agility;
		infoTexts[2][2] = "智 " + hero.intelligence;
		infoTexts[2][3] = "体 " + hero.stamina;
		infoTexts[2][4] = "属 " + hero.attributePoints;

		infoWidths = new int[infoTexts.length][4];
		for (int i = 0; i < infoWidths.length; i++)
			for (int j = 0; j < infoWidths[i].length; j++)
				infoWidths[i][j] = 0;
		for (int i = 0; i < infoTexts.length; i++) {
			for (int j = 0; j < infoTexts[i].length; j++) {
				if (infoTexts[i][j] != null) {
					int w = Updatable.font.stringWidth(infoTexts[i][j]) + 3;
					if (infoWidths[i][0] < w)
						infoWidths[i][0] = w;
				}
			}
			infoWidths[i][1] = 20 * infoTexts[i].length;
		}
	}

	// One flag per pair of cells; with an odd cell count the last flag is set.
	private void buildCellFlags(int stageIdx, int roomIdx, int subStage, int branch) {
		// The cell count is the base length plus branch times the per-branch length from the stage
		// table.
		int mapLen = StageData.stageTable[stageIdx][roomIdx][subStage][2] + branch * StageData.stageTable[stageIdx][roomIdx][subStage][3];
		int subLen = mapLen / 2;
		boolean addHalf = false;

		if (mapLen % 2 != 0) {
			subLen++;
			addHalf = true;
		}
		cellFlags = new int[subLen];
		for (int i = 0; i < subLen; i++) {
			cellFlags[i] = 0;
			if (i == subLen - 1 && addHalf) {
				cellFlags[i] = 1;
			}
		}
	}

	private void onDialogDone(Dialog finishedDialog) {
	}

	private void loadUiImages(int sceneId) {
		// Slots are kept between calls, so an image loaded for one scene can still be used in a
		// later one.
		if (attackImages == null) {
			attackImages = new Image[6];
			for (int i = 0; i < attackImages.length; i++) {
				attackImages[i] = null;
			}
		}
		int panelWidth = 0;
		int totalHeight = 0;
		int firstHeight = 0;
		int secondHeight = 0;
		int extraHeight = 0;
		// Each row holds a slot index into attackImages [0], start x,y [1,2], target x,y [3,4] and
		// four per-slot offsets [5..8].
		layoutTable = new int[3][9];
		switch (sceneId) {
			case 13:
				layoutTable[0][0] = 2;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				attackImages[0] = imageLoader.loadImage("/ui/pack.png");
				attackImages[1] = imageLoader.loadImage("/ui/intro.png");
				attackImages[2] = imageLoader.loadImage("/ui/equip.png");
				indexImage = imageLoader.loadImage("/ui/index.png");
				break;
			case 15:
				layoutTable[0][0] = 3;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				attackImages[0] = imageLoader.loadImage("/ui/pack.png");
				attackImages[1] = imageLoader.loadImage("/ui/intro.png");
				// Slot 3 reuses the pack image so the layout code below finds a non-null image for
				// it.
				attackImages[3] = attackImages[0];
				indexImage = imageLoader.loadImage("/ui/index.png");
				break;
			case 16:
				layoutTable[0][0] = 4;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				attackImages[0] = imageLoader.loadImage("/ui/pack.png");
				attackImages[1] = imageLoader.loadImage("/ui/intro.png");
				attackImages[4] = attackImages[0];
				indexImage = imageLoader.loadImage("/ui/index.png");
				break;
			case 17:
				layoutTable[0][0] = 5;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				attackImages[0] = imageLoader.loadImage("/ui/pack.png");
				attackImages[1] = imageLoader.loadImage("/ui/intro.png");
				attackImages[5] = imageLoader.loadImage("/ui/upgrade.png");
				indexImage = imageLoader.loadImage("/ui/index.png");
				itemGradeImage = imageLoader.loadImage("/ui/upgradestate.png");
		}

		// Each later panel overwrites panelWidth, so all three rows are centred on the width of
		// the last non-null image.
		if (attackImages != null) {
			if (attackImages[layoutTable[0][0]] != null) {
				firstHeight = attackImages[layoutTable[0][0]].getHeight();
				panelWidth = attackImages[layoutTable[0][0]].getWidth();
				totalHeight += firstHeight;
			}
			if (attackImages[layoutTable[1][0]] != null) {
				secondHeight = attackImages[layoutTable[1][0]].getHeight();
				panelWidth = attackImages[layoutTable[1][0]].getWidth();
				totalHeight += secondHeight;
			}
			if (attackImages[layoutTable[2][0]] != null) {
				int thirdHeight = attackImages[layoutTable[2][0]].getHeight();
				panelWidth = attackImages[layoutTable[2][0]].getWidth();
				totalHeight += thirdHeight;
			}
		}

		for (int i = 0; i < layoutTable.length; i++) {
			switch (layoutTable[i][0]) {
				case 0:
				case 3:
				case 4:
					layoutTable[i][5] = 8;
					layoutTable[i][6] = 8;
					layoutTable[i][7] = 16;
					layoutTable[i][8] = 16;
					break;
				case 1:
					layoutTable[i][5] = 6;
					layoutTable[i][6] = 6;
					layoutTable[i][7] = 0;
					layoutTable[i][8] = 0;
					break;
				case 2:
					layoutTable[i][5] = 18;
					layoutTable[i][6] = 15;
					layoutTable[i][7] = 76;
					layoutTable[i][8] = 30;
					break;
				case 5:
					layoutTable[i][5] = 56;
					layoutTable[i][6] = 18;
					layoutTable[i][7] = 16;
					layoutTable[i][8] = 16;
					break;
			}
		}

		// '-' binds tighter than '>>', so this is (screenWidth - panelWidth) / 2.
		layoutTable[0][1] = screenWidth - panelWidth >> 1;
		// Row 0 starts just above the screen and rows 1 and 2 start below it, stacked, so all
		// three slide in toward their targets.
		layoutTable[0][2] = 0 - firstHeight;
		layoutTable[1][1] = layoutTable[0][1];
		layoutTable[1][2] = screenHeight;
		layoutTable[2][1] = layoutTable[0][1];
		layoutTable[2][2] = screenHeight + secondHeight;
		layoutTable[0][3] = screenWidth - panelWidth >> 1;
		// The three panels are stacked and centred vertically: with a 320 pixel screen and a total
		// height of 200, the top one lands at y 60.
		layoutTable[0][4] = screenHeight - totalHeight >> 1;
		layoutTable[1][3] = layoutTable[0][3];
		layoutTable[1][4] = layoutTable[0][4] + firstHeight;
		layoutTable[2][3] = layoutTable[0][3];
		layoutTable[2][4] = layoutTable[1][4] + secondHeight;
		animTick2 = 0;
		animStep = 0;
		cachedText = null;
	}

	private void openDialog(int nextDialog, int nextScene) {
		dialogId = nextDialog;
		// Captured as final so the anonymous callback can read it.
		final int finalNextScene = nextScene;
		if (callback != null) {
			callback = null;
			System.gc();
		}
		callback = new DialogAction() {
			public void onAction(Menu menu, GameCanvas canvas) {
				// Leaving scene 7 releases the dialog and its panels before the saved scene is
				// entered.
				switchScene(7, finalNextScene);
			}
		};
		// Passing 0 as the old scene skips the scene 7 cleanup; scene 7 drops any existing panels
		// and dialog itself.
		switchScene(0, 7);
	}
}
