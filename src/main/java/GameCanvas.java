/*
 * Runs a MIDP game on one full-screen Canvas. A thread started by the constructor calls
 * updateSplashAnim until inGame is true, then updateGame; each pass repaints and sleeps 20 ms.
 * state selects the top screen (1 logo, 2 title menu, 3 field, 4 story, 808 loading, 99988 pause)
 * and subState selects the scene inside it. switchScene frees one scene and builds the next, while
 * changeState sends stage changes through state 808, where updateTransition runs unload steps and
 * then load steps, one per frame. Key callbacks set held and released flags that handlers clear on
 * use. Item grids are rows of id, count and grade, with -1 empty and -2 locked.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 负责 MIDP 游戏的总体控制，此类主要控制游戏的状态
 */
public class GameCanvas extends Canvas implements Runnable, Updatable, StageData, Constants, Drawable, InputListener {

    /**
     * Owner MIDlet. It is used for platformRequest on the more-games and exit screens, and for
     * destroyApp once run leaves its loop.
     */
    public AppMIDlet midlet;
    public Display display;
    public boolean running = true;
    /**
     * The constructor sets these to 176 and 204 instead of reading the canvas size. Every layout
     * here is computed from them, so drawing assumes that size on any device.
     */
    public int screenWidth, screenHeight;
    /**
     * Map of the loaded section. It is built at load step 57 and set to null at unload step 4, so
     * tick and paintWorld may only run between a finished load and the next unload.
     */
    public TileMap tileMap;
    /**
     * Shared helper for image and text loading, outlined strings, region drawing, text wrapping
     * and random numbers.
     */
    public GameUtils imageLoader;
    /**
     * Created at load step 53. tick calls addHit on it for each hit the player lands, and reads
     * its count as the running combo that feeds bestCombo.
     */
    public DamageNumbers damageNumbers;
    public HudFlash[] hudFlashes;
    public SoundPlayer soundManager;
    /**
     * Remembers the music choice so that showNotify can restart music after the application was
     * hidden.
     */
    public boolean soundOn;
    public EffectManager effectManager;
    public Banner[] banners;
    public MapLayer mapLayer;
    public NpcManager npcManager;
    public ItemStore itemStore;
    public SceneLayout sceneLayout;
    public AnimationLayer animationLayer;
    public boolean keyRightSoftPressed;
    public Graphics graphics;
    public static int fps;
    /**
     * Frames counted since lastFpsTime. run copies this into fpsValue and resets it once more than
     * a second has passed.
     */
    public int frameCounter;
    public static long lastFpsTime;
    public String leftLabel, rightLabel;
    /**
     * Bobbing counter for the soft key images in paintSoftKeys, running 0 to 11. animTick / 5 % 2
     * * 2 gives 0 for 0 to 4 and for 10 to 11, and 2 for 5 to 9.
     */
    public int animTick;
    public Image gameImage;
    public Image[] backTiles;
    public Image mapBackImage;
    /**
     * Four images, /num0.png to /num3.png, loaded at step 53. Index 0 feeds the damage digits, 2
     * the hero portrait frames in the HUD, and 3 the boss banner and the stat text.
     */
    public Image[] icons;
    public Image hitImage;
    /**
     * Panel backgrounds /panel_0.png to /panel_3.png. The Button constructors here use 1 for small
     * buttons, 2 for full-screen panels and 3 for title and message panels.
     */
    public Image[] panelImages;
    /**
     * Six portraits, loaded when scene 7 opens and dropped when it closes. Each dialog line picks
     * one by its portrait index.
     */
    public Image[] faceImages;
    public Image[] hpBarImages;
    public Image hpItemImage;
    public Image mpItemImage;
    /**
     * Skill images indexed by [skill row][frame]. The HUD shows frame 0 of rows 3 and 4 once the
     * matching playerStats row is above 0.
     */
    public Image[][] skillImages;
    /**
     * Drawn over a skill icon through a clip whose height is the remaining share of that skill's
     * cooldown.
     */
    public Image coverImage;
    /**
     * Six panel slots matching layoutTable[row][0]: 0 bag, 1 item text, 2 equipment, 3 shop, 4
     * storage, 5 forge. loadUiImages fills only the slots its scene uses, and slots 3 and 4 reuse
     * the bag image.
     */
    public Image[] slotPanelImages;
    /**
     * Cursor highlight, drawn centred on the selected cell of a slot grid.
     */
    public Image indexImage;
    /**
     * Item icons indexed by column 5 of itemTable. The array is sized by countItemIcons so every
     * value in that column fits.
     */
    public Image[] itemIcons;
    /**
     * Grade badges 0 to 3, drawn at the top-right corner of an equipment cell whose grade is above
     * 0.
     */
    public Image[] gradeImages;
    /**
     * Forge grade bar, drawn one third wider for each grade.
     */
    public Image itemGradeImage;
    public Image[] copyBackImages;
    public Image copyButtonImage;
    public Image[] copyImages;
    public Image[][] copyPartImages;
    public Image[] copyLabelImages;
    public Image starImage;
    /**
     * When set, the next updateMain clears it and opens the music prompt (scene 3) instead of
     * handling the menu.
     */
    public boolean needsReinit;
    /**
     * Current title menu entry; it wraps both ways over menuItems. Entry 1 is drawn with a red
     * outline.
     */
    public int menuIndex;
    /**
     * Small animation counter. updateMain runs it from 0 to 9, so animTick3 / 5 bobs the arrows by
     * 0 or 1 pixel. updateSplash uses it as a 51-frame delay, and the panel arrows and scroll
     * triangles also read it.
     */
    public int animTick3;
    public String helpText, aboutText, messageC;
    /**
     * Random shake offsets of -4 to 4 pixels. They are applied with translate around the world
     * drawing and undone before the HUD is drawn.
     */
    public int shakeX, shakeY;
    /**
     * Speed-line mode, switched on by player effect type 2. While it is on, particles holds 20
     * lines of {x, y, length, speed}.
     */
    public boolean drawingLines;
    public Vector particles = new Vector();
    /**
     * flashing flickers white and black for effect types 3 and 6, for about six frames.
     * flashActive does the same for about four frames after a player crit. Both use flashFrame as
     * their counter.
     */
    public boolean flashing;
    public boolean flashActive;
    /**
     * Ticker text. updateGame moves messageX 3 pixels left each frame and restarts the text from
     * the right edge through setStatusText once it has left the screen. null turns the ticker off.
     */
    public String message;
    public int messageX;
    /**
     * Current stage, with 0 for the town. It indexes StageData.sections, mapInfo and levelRanges;
     * stage 32 is the one showDungeonWarning enters.
     */
    public int currentStage;
    /**
     * Section of the current stage. Portals and the pound key advance it, and together with
     * currentStage it picks the map row in mapInfo.
     */
    public int sectionIndex;
    /**
     * Number of the dialog script that is read as /dialog/dia_<dialogId>.txt when scene 7 opens.
     */
    public int dialogId;
    /**
     * Run by updateStoryDialog when the story dialog ends or is cancelled. openDialog sets it to
     * switch back to the scene it was asked for.
     */
    public DialogAction callback;
    /**
     * Remaining world ticks of a scene-end countdown (game over or results), set through
     * queueAction. The scene's own input waits until this reaches 0.
     */
    public int countdownTicks;
    public int money;
    /**
     * One row per Constants.STAT_TABLE entry. A value above 0 in column 0 marks the row as
     * learned. Rows 0 to 3 start at 1, and rows 3 and up decide which skill icons are loaded and
     * shown.
     */
    public int[][] playerStats;
    /**
     * Text lines of the three stat columns in scene 10: level and bars, combat values, and
     * attributes.
     */
    public String[][] infoTexts;
    /**
     * For each stat column: {widest line + 3, line count × 20, x scroll, y scroll}. offsetArray
     * points at this same array, so scrolling writes here.
     */
    public int[][] infoWidths;
    public final int modeZero = 0, modeOne = 1, modeTwo = 2, modeThree = 3;
    /**
     * Stat column whose panel gets the blinking frame. It is kept equal to activeColumn.
     */
    public int cursorRow;
    /**
     * Two quick-use rows. Column 1 holds the item id used by keys 7 and 9; on a new game these are
     * item 0 and item 1.
     */
    public int[][] quickItems;
    public String[] itemActions = { "使用", "装备", "查看", "快捷", "整理", "丢弃" };
    public String[] equipActions = { "卸下", "查看" };
    public String[] sellActions = { "出售", "查看" };
    public String[] buyActions = { "购买", "查看" };
    public String[] storeActions = { "存入", "查看", "整理", "升级" };
    public String[] withdrawActions = { "取出", "查看", "整理", "升级" };
    public String[] upgradeActions = { "强化", "查看" };
    public int slotCount;
    public int slotPage;
    public int[][] slotLayout;
    public int listTop;
    public int selectedSlot2;
    public String hintText;
    public int[] tileFlags;
    /**
     * Set when a map entry of kind 3 builds a unit. Only then does a kill check whether every
     * kind-10 unit is down.
     */
    public boolean hasBoss;
    /**
     * Incremented for each BossEntity built at load step 68. The results screen divides the kill
     * count by it.
     */
    public int bossCount;
    /**
     * Kills counted in tick, shown as the kill result.
     */
    public int killTotal;
    public int damageBase;
    /**
     * Largest single hit dealt by the player, shown as the damage result.
     */
    public int bestHit;
    public int maxDamage;
    public String[] levelNames = { "极差", "一般", "优秀", "杰出", "完美" };
    /**
     * Lets keys 1 and 3 jump once per press. A jump clears it, and releasing either key sets it
     * again.
     */
    public boolean diagonalJumpReady;
    public boolean hasBackground;
    /**
     * Every unit of the section, built at load step 68 from the map entries whose kind is not 0 or
     * 1. actors[playerIndex] is the hero that input, the HUD and rewards use.
     */
    public Actor[] actors;
    /**
     * Indices into actors for the units lying fully on screen, in drawing order, filled by
     * collectVisible. Only its first actorCount entries are valid.
     */
    public int[] entityOrder;
    public int actorCount;
    public Actor[] units;
    /**
     * Map objects of entry kind 0 or 1, built at load step 65. Those of type 0 act as portals when
     * the hero touches them.
     */
    public Effect[] mapEffects;
    public String[] pauseMenu = { "返回游戏", "角色状态", "退出游戏" };
    /**
     * The three labels that tick copies into activeMenu when the right soft key opens the menu in
     * the field.
     */
    public String[] mainMenu = { "返回游戏", "角色状态", "退出游戏" };
    public String[] infoLabels = { "角色状态", "技能", "包裹" };
    public String[] systemLabels = { "保存进度", "游戏设置", "退出游戏" };
    /**
     * Option labels for each townsperson index, set as activeMenu when the hero talks to that
     * townsperson.
     */
    public String[][] npcMenus = { { "对话", "治疗", "遗忘技能", "重置属性", "询问任务" }, { "对话", "打开仓库", "升级仓库", "询问任务" }, { "对话", "购买道具", "询问任务" },
            { "对话", "强化装备", "询问任务" } };
    public boolean mapChanged;
    public int landmarkIndex, portalIndex;
    public int menuIndex2, menuCount;
    public int[] rowLengths;
    public int pageCount;
    public int[][][][] slotGrid;
    public Vector pendingActions;
    /**
     * Taken quests. questAction adds the taskRecords record itself, so progress written into a
     * quest is also written into taskRecords. loadProgress fills this Vector with new arrays
     * instead.
     */
    public Vector quests;
    /**
     * Text of the full-screen panel that is built for scene 18.
     */
    public String pendingText;
    public boolean questUnread;
    /**
     * Labels of the quest menu; questAction branches on their index.
     */
    public String[] questActions = { "接任务", "交任务", "放弃任务", "查看奖励道具", "返回" };
    public String[] questRewardActions = { "放弃任务", "查看奖励道具", "返回" };
    public String[] buyItems = { "购买秘籍", "购买道具" };
    public String[][] itemMenus = { { "学习飞跃", "加倍经验", "双倍掉宝" }, { "购买金币", "购买天星石", "购买远古精魄" } };
    public static int requestId;
    public static int editIndex;
    public int catchChances;
    /**
     * Story text wrapped to the screen width less 30, drawn 20 pixels apart starting from
     * scrollOffset2.
     */
    public String[] storyLines;
    public int splashTimer, shakeCount, exitState;
    /**
     * Flags built by buildCellFlags for the level-select entry.
     */
    public int[] cellFlags;
    public byte loadMode;
    public String loadingMessage;
    /**
     * Pulsed by 10 each frame between 0 and 250 while loading style 2 runs, and reset to 0 when
     * the load ends.
     */
    public int progressColor;
    /**
     * Fourteen splash images. Slots 0 to 4 are used before phase 2 and slots 5 to 13 after it.
     */
    public Image[] loadingFrames = null;
    public Image exitImage = null;
    /**
     * Splash step: 0 logos, 1 sound choice, 2 still picture, 3 cycling frames, 4 final frames, and
     * 99988 when paused by hideNotify.
     */
    public int splashPhase = 0;
    /**
     * Frame count of the current splash phase. Each phase resets it to 0 when it moves on.
     */
    public int sequenceTicks = 0;
    /**
     * false while the splash runs. Once updateSplashAnim sets it, run and paint switch to the
     * game.
     */
    public boolean inGame = false;
    public int soundChosen = 0;
    public int frameStepA = 0;
    public int frameStepB = 0;
    public int frameStepC = 0;
    public int frameIndexA = 9;
    public int frameIndexB = 9;
    public int frameIndexC = 9;
    /**
     * State or splash phase to restore when the 99988 pause ends, or -1 when nothing is saved.
     */
    public int savedState = -1;
    /**
     * Counts updateSplash steps; init sets it to 2.
     */
    public int splashStep = 0;
    public int keyCode = 0;
    public int speedCap = 100;
    /**
     * Parallax divisors for the background tile, taken from mapInfo columns 3 and 4. A value of 0
     * keeps the background fixed on that axis.
     */
    public int backDivisorX, backDivisorY;
    public boolean rightKeyFlag;
    public int backIndex;
    public boolean dismissFlag;
    public int focusIndex;
    /**
     * Index of the first storage row shown. The slot screens show three rows starting from it.
     */
    public int scrollOffset;
    public int[][] shopSlots;
    public int[][] storageSlots;
    public int[][] forgeSlots;
    public int[][] rewardSlots;
    public int actionIndex;
    public int fadeFrame;
    public int pageIndex;
    public int cellIndex;
    public int hintTicks;
	/**
	 * Boss health banner. It is shown when a kind-10 boss is hit and hidden when that boss dies.
	 */
	public Banner banner;
	public GameStats stats;
	/**
	 * Highlighted option. Two-button prompts keep their buttons in panels[1] and panels[2], so
	 * they use panels[1 + selectedIndex]; button menus use panels[selectedIndex].
	 */
	public int selectedIndex;
	public boolean keyUpReleased;
	public boolean keyLeftSoftReleased;
	public boolean keyDigit7Released;
	public boolean keyDigit8Released;
	public boolean keyDigit9Released;
	public boolean keyPoundReleased;
	/**
	 * Top screen handled by updateGame and paintScreen: 1 logo, 2 title menu, 3 field, 4 story, 10
	 * notice, 808 loading, 966 and 9977 exit screens, 99988 pause.
	 */
	public int state;
	/**
	 * State whose resources doUnloadStep frees during loading; -1 frees nothing.
	 */
	public int leavingState;
	/**
	 * State entered when loading finishes, and the state that doLoadStep loads for.
	 */
	public int nextState;
	/**
	 * Scene within the state. switchScene sets it last, after the new scene's setup has run.
	 */
	public int subState;
	public Image logoImage;
	public Image backButtonImage;
	public String supportText;
	/**
	 * Pulsed by updateMain between 5 and 255 in steps of 5. fadeDirection 0 raises it and 1 lowers
	 * it.
	 */
	public int alpha;
	public int fadeDirection;
	public boolean flagA;
	/**
	 * First-visit flag for the town. While it is set, field input is blocked on section 0, and
	 * dialog 1 opens once the hero stands still. dungeonIntroPending does the same on stage 1 with
	 * dialog 0.
	 */
	public boolean townIntroPending;
	public boolean flagB;
	public boolean flagC;
	/**
	 * Hero values kept across map loads. Unload step 1 copies them from the hero and load step 68
	 * gives them to the new Player; initData and loadProgress also fill them. Weapon and armour -1
	 * mean the defaults.
	 */
	public int heroLook;
	public int heroMp;
	public int heroWeapon;
	public int heroArmour;
	public int heroLevel;
	public int heroExp;
	public int heroPoints;
	public int heroHp;
	/**
	 * {columns, rows} of each grid: bag 6 by 3 (18 cells), row 1 2 by 3, skills 2 by 3, storage 6
	 * by 8 (48 cells), shop 6 by 3, extra 1 by 1. The slot screens take their columns and visible
	 * rows for every grid from row 0.
	 */
	public int[][] slotSizes;
	/**
	 * Bag rows of {item id, count, grade}. -1 in column 0 marks an empty row.
	 */
	public int[][] bagSlots;

	/**
	 * Six skill rows of three values, -1 when empty. They are passed to the new hero through
	 * setSkills.
	 */
	public int[][] skillTable;

	/**
	 * Forty-eight storage rows. -2 marks a locked row, which addToSlots, compactSlots and
	 * sortSlots do not fill.
	 */
	public int[][] storeSlots;

	/**
	 * Shop rows. Buying does not reduce their count, so the stock does not run out.
	 */
	public int[][] shopStock;

	public int[][] extraSlots;
	
	/**
	 * Description of the item under the slot cursor. Setting it to null makes updateSlotScreen
	 * build it again.
	 */
	public String cachedText;
	public int[] statValues;
	public int scrollX;
	/**
	 * Holds 0, 1, 2 after initOrder.
	 */
	public int[] order;
	/**
	 * Task records indexed by [townsperson][group][task], built by buildTaskRecords.
	 */
	public int[][][][] taskRecords;
	public Vector pending;
	/**
	 * Experience multiplier read from store "_expt", 1 when the store is empty; each kill's reward
	 * is multiplied by it. dropSaved reads "_dropt" the same way.
	 */
	public static int expSaved;
	public static int dropSaved;
	public int hintIndex;
	/**
	 * Level select cursor. copyPage picks which value left and right change: copyRow is the mode
	 * (0 to 2), areaIndex the area and copyIndex the difficulty (0 to 2).
	 */
	public int copyPage;
	public int copyRow;
	public int areaIndex;
	public int copyIndex;
	/**
	 * Milliseconds spent in field scene 0, passed to the hero with updateTime.
	 */
	public long fieldTime = 0L;
	public Dialog storyDialog;
	/**
	 * Popup layer over the units. tick calls show with 1 or 2 for crit and plain damage, and with
	 * negative codes for events: -1 after a miss roll, -2 when experience reaches the next level,
	 * -3 for experience gained, -5 for a full bag and -9 for a pickup.
	 */
	public HudFlash effects;
	/**
	 * Buttons of the current scene. switchScene and the scene builders replace it or set it to
	 * null.
	 */
	public Button[] panels;
	public EntityList skillEffect;
	/**
	 * Result screen animators; while the results show this is the same array as gradeAnimators.
	 */
	public Animator[] animators;
	public Image menuBackImage;
	public Image titleImage;
	public Image cgImage;
	public Image arrowImage;
	public Image menuBarImage;
	/**
	 * y of the title image's bottom edge, eased downward by updateMainMenu.
	 */
	public int menuScroll;
	/**
	 * Height of each letterbox bar. updateLetterbox grows it until the bars meet at the middle of
	 * the screen.
	 */
	public int barHeight;
	public boolean shaking;
	public int flashColor;
	public int blinkColor;
	/**
	 * When set, loadStory picks story page 3 instead of 0, and the letterbox goes straight to the
	 * story.
	 */
	public boolean cutsceneDone;
	public int bestCombo;
	public int maxCombo;
	public int resultKills;
	/**
	 * Townsfolk figure placed at the town entry point; it turns to face the hero.
	 */
	public Actor[] guides;
	/**
	 * Actor that the camera follows.
	 */
	public int followedIndex;
	public int playerIndex;
	/**
	 * y of the first story line. It starts just below the screen and moves up 3 pixels each frame.
	 */
	public int scrollOffset2;
	/**
	 * Story picture layout: imageY is the top of the picture centred on screen, imageAreaH is the
	 * picture's height, and imageH is the part revealed so far.
	 */
	public int imageY;
	public int imageAreaH;
	public int imageH;
	/**
	 * Loading progress: 1 to 49 are unload steps, 51 to 99 are load steps, and 50 and 100 mark a
	 * finished half.
	 */
	public int loadStep;
	/**
	 * Spinner angle for loading style 2, from 0 to 360.
	 */
	public int angle;
	/**
	 * Loading screen style. 1 shows a progress bar and 2 a spinner that waits for a key at the
	 * end; any other value draws nothing and continues at once.
	 */
	public int loadingStyle;

	public long frameTime = 0L;

	/**
	 * 对话场景的引用
	 */
	public Scheduler messageBox;

	public int phase;
	/**
	 * Read from store "_h", 1 when the store is empty. updateGame sends the game to the notice of
	 * state 10 when it is 3, or when phase is 11 and it is not 2.
	 */
	public int hFlag;

	public boolean keyDownHeld;

	public boolean keyLeftHeld;

	public boolean keyRightHeld;

	public boolean keyFireHeld;

	public boolean keyLeftSoftHeld;

	public boolean keyDigit0Held;

	public boolean keyDigit1Held;

	public boolean keyDigit2Held;

	public boolean keyDigit3Held;

	public boolean keyDigit4Held;

	public boolean keyDigit5Held;

	public boolean keyDigit6Held;

	public boolean keyDigit7Held;

	/**
	 * Set on release only when the press was not yet consumed, so a tap shorter than a frame still
	 * moves down once.
	 */
	public boolean keyDownReleased;

	public boolean keyPoundHeld;

	public boolean keyLeftReleased;

	public boolean keyFireReleased;

	public boolean keyDigit1Released;

	public boolean keyDigit2Released;

	public boolean keyStarReleased;

	/**
	 * Frames counted during the last full second.
	 */
	public static int fpsValue;

	public Image menuItemImage;

	public int bottomImageY;

	/**
	 * Title menu labels. updateMainMenu compares the selected label's text to decide what to do.
	 */
	public String[] menuItems = { "开始游戏", "更多游戏", "游戏帮助", "关于游戏",
			"退出游戏" };

	/**
	 * Set by 继续游戏 so that load step 51 reads the save; startNewGame clears it.
	 */
	public boolean pendingSave;

	public boolean hasMirror;

	/**
	 * Set once every kind-10 unit is dead. tick then kills the remaining units, and updateState
	 * opens the results scene 8.
	 */
	public boolean bossesDefeated;

	/**
	 * Labels of the scene 6 menu. tick and setActiveMenu give it a copy, while hideNotify assigns
	 * mainMenu itself.
	 */
	public String[] activeMenu;

	/**
	 * 0 while the story picture opens, 1 while it closes.
	 */
	public int fadeState;

	/**
	 * Story page, 0 to 3, shown by updateStory.
	 */
	public int storyPage;

	/**
	 * finished marks the story picture as fully opened or closed, and confirmed marks the text as
	 * read or skipped. updateStory needs both before it moves on.
	 */
	public boolean finished;

	public boolean confirmed;

	public int copyId;

	/**
	 * Direction of the progressColor pulse: 0 up, 1 down.
	 */
	public byte pulseDirection;

	public Image[] frames2;

	/**
	 * Frames spent on the notice of state 10; run stops after 22 of them.
	 */
	public int exitTicks;
    public boolean keyDigit9Held;
    public boolean keyStarHeld;
    public boolean keyRightReleased;
    public boolean keyDigit0Released;
    public boolean keyDigit5Released;
    public boolean keyDigit3Released;
    public boolean keyDigit4Released;
    public boolean keyDigit6Released;
    public int flashFrame;
    public boolean dungeonIntroPending;
    public boolean pendingStart;
    public int[][] menuSlots;
    /**
     * Index into the grid being worked on. The slot screens move it, and the quick keys and the
     * buy, sell, store and use routines read the row at it.
     */
    public int slotCursor;
    public boolean battleWon;
    /**
     * Background scroll step, offsetX / backDivisorX, updated each tick.
     */
    public int backScrollX;
    public String[][] messageTable;
    /**
     * Set while the hero overlaps a portal, so that the prompt opens once per touch.
     */
    public boolean portalTouched;
    /**
     * Townsperson the hero last talked to. The quest code and the menu actions use it.
     */
    public int townspersonIndex;
    public static int damageMultiplier;
    /** 菜单项 */
    private static final String MENU_RETURN = "返回游戏";
    private static final String MENU_RETURN_TOWN = "返回城镇";
    private static final String MENU_CHAR_INFO = "角色信息";
    private static final String MENU_CHAR_SYS = "系统";
    private static final String MENU_CHAR_STATE = "角色状态";
    private static final String MENU_CHAR_SKILL = "技能";
    private static final String MENU_CHAR_BG = "包裹";
    private static final String MENU_CHAR_INTERA = "对话";
    private static final String MENU_CHAR_TREAT = "治疗";
    private static final String MENU_CHAR_FORGET = "遗忘技能";
    private static final String MENU_CHAR_RESET = "重置属性";
    private static final String MENU_CHAR_OPEN_STORAGE = "打开仓库";
    private static final String MENU_CHAR_UP_STORAGE = "升级仓库";
    private static final String MENU_CHAR_BUY = "购买道具";
    private static final String MENU_CHAR_ENHANCE = "强化装备";
    private static final String MENU_CHAR_QUESTION = "询问任务";
    private static final String MENU_CHAR_SYSTEM = "游戏设置";
    private static final String MENU_CHAR_SAVE = "保存进度";
    private static final String MENU_CHAR_QUEST_LIST = "任务列表";
    private static final String MENU_CHAR_QUEST_TOWN = MENU_RETURN_TOWN;
    private static final String MENU_EXIT_GAME = "退出游戏";
    public long frameStartTime = 0L;
    public long frameEndTime = 0L; //窗口
    public SoundPlayer soundPlayer;
    public boolean soundEnabled;
    /**
     * The four animators of the results screen: combo, damage, kills and overall.
     */
    public Animator[] gradeAnimators;
    /** 对话框 */
    public Menu dialog;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public boolean softLeftPressed;
    public boolean backPressed;
    public boolean switchPressed;
    public boolean upAltPressed;
    public boolean leftAltPressed;
    public boolean fireAltPressed;
    public boolean rightAltPressed;
    public boolean softRightPressed;
    public boolean downAltPressed;
    public boolean starPressed;
    public boolean poundPressed;
    public boolean zeroPressed;
    public boolean anyKeyPressed;
    public int tickCount;
    public Image[] iconImages;
    public Image[] digitImages;
    public String statusText;
    public int statusTextX;
    /**
     * When set, the area menu gets a fifth option at index 3, which leads to showDungeonWarning.
     */
    public boolean reincarnationUnlocked;
    public DialogAction diaAction;
    public int ccCount;
    public int tickCounter;
    /**
     * Scroll state of the stat panels; it points at infoWidths.
     */
    public int[][] offsetArray;
    /**
     * Stat column that key 1 cycles through 0, 1 and 2.
     */
    public int activeColumn;
    public boolean ratingActive;
    /**
     * When set, the results countdown goes straight to the letterbox instead of showing the
     * ratings.
     */
    public boolean skipRating;
    /**
     * Target values of the results screen, with the counters that count up to them. killTarget is
     * copied from bossCount.
     */
    public int resultCombo;
    public int comboShown;
    public int killTarget;
    public int killShown;
    public int resultHit;
    public int damageShown;
    public String[] gradeNames;
    public Player[] player;
    public int playerType;
    public boolean menuLocked;  //区域索引
    /**
     * Area picked in the town area menu.
     */
    public int copyLog;  //列
    public int pendingPoints;
    public int tempIndex;

	/* input flags */
	public boolean keyUpHeld;
	public boolean keyRightSoftHeld;
	public boolean keyRightSoftReleased;
	public int animationSpeed;
	/**
	 * During a countdown the world ticks once every tickDelay + 2 frames; with a delay of 3 that
	 * is every fifth frame.
	 */
	public int tickDelay;
	public boolean hasSelection;
	/**
	 * First index of stageTable, read by enterStage.
	 */
	public int worldIndex;
	public int selectedDifficulty;
	public int auxCounter;
	public boolean isActive;
	public Image[] controlImages;
	/**
	 * slotRow is the grid the cursor is in: 0 for the upper grid, 2 for the bag.
	 */
	public int selectedSlot, slotRow, upgradeIndex;
	/**
	 * Three rows of nine values, laid out by loadUiImages for the slot screen panels.
	 */
	public int[][] layoutTable;
	public int centerX, centerY, colorR, colorG, colorB;
	public int lineHeight;
    public int animTick2;
	
	public SceneState heroLayer;
	public SceneState monsterLayer;

	public int subMode;
	public Image menuExtraImage;

	public int battleState;

	public int dropCount;

	public int dropIndex;

	public int spawnCount;

	public int spawnIndex;


	public int turnIndex;


	public int moveCount;


	public int moveIndex;
	public boolean keyDigit8Held;


    public GameCanvas(AppMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        setFullScreenMode(true);
        // The screen size is fixed here rather than read from the canvas, so every layout assumes
        // 176 by 204.
        screenWidth = 176;
        screenHeight = 204;
        imageLoader = new GameUtils();
        soundManager = new SoundPlayer();
        gameImage = null;
        graphics = null;
        // References to the off-screen image and graphics are dropped before the collection
        // request, so memory is freed before init loads resources.
        System.gc();
        // init sets state to 808 through changeState, so once the splash sets inGame the first
        // game frames load the story.
        init();
        // Loads logo0 and logo6 so that paintSplash has them before the first frame.
        setSplashPhase(0);
        setSoftKeyLabels("", "");
        // The game thread is started only after init, setSplashPhase(0) and the soft key labels,
        // so run always sees initialised state.
        new Thread(this).start();
        // Base time for the first fieldTime step in updateState.
        frameTime = System.currentTimeMillis();
    }

    /**
     * Loads the images for a splash phase, then makes it current. splashPhase is set only after
     * the loads, so a phase never becomes current before its images are loaded.
     */
    private void setSplashPhase(int s) {
        switch (s) {
        case 0:
            // Phase 0 creates all 14 slots but fills only 0 and 6, the two images paintSplash
            // draws in that phase.
            loadingFrames = new Image[14];
            loadingFrames[0] = imageLoader.loadImage("/logo0.png");
            loadingFrames[6] = imageLoader.loadImage("/logo6.png");
            break;

        case 1:
            // Phase 1 adds slots 1 to 4 for its layout.
            for (int i = 1; i < 5; i++) {
                loadingFrames[i] = imageLoader.loadImage("/logo" + i + ".png");
            }

            break;

        case 2:
            // Phase 2 drops slots 0 to 4 and loads 5 to 13, loading 6 again, so the later phases
            // draw only from slots 5 to 13.
            for (int i = 0; i < 5; i++) {
                loadingFrames[i] = null;

            }

            for (int i = 5; i < loadingFrames.length; i++) {
                loadingFrames[i] = imageLoader.loadImage("/logo" + i + ".png");
            }

            break;
        }

        splashPhase = s;
    }

    /**
     * Advances the splash by one frame, called from the thread until inGame is set. Phase 0 holds
     * for 25 frames and then goes to phase 2, and phase 2 holds for 15. Phase 3 cycles the three
     * frame indices for 15 frames. Phase 4 lets each cycle finish, waits 15 more frames and then
     * sets inGame.
     */
    private void updateSplashAnim() {
        switch (splashPhase) {
        case 0:

            if (sequenceTicks < 25) {
                sequenceTicks++;

                if (sequenceTicks >= 25) {
                    sequenceTicks = 0;
                    setSplashPhase(2);
                }
            }

            break;

        case 1:
            handleSoundChoice();

            // Leaves phase 1 only once handleSoundChoice has set soundChosen to a nonzero value.
            if (soundChosen != 0) {
                setSplashPhase(2);
            }

            break;

        case 2:

            if (sequenceTicks < 15) {
                sequenceTicks++;

                if (sequenceTicks >= 15) {
                    sequenceTicks = 0;
                    setSplashPhase(3);
                }
            }

            break;

        case 3:

            // Three staggered frame cycles. frameStepA moves frameIndexA on every 2 ticks.
            // frameStepB starts once frameStepA first reaches 2 and moves frameIndexB. frameStepC
            // starts once frameStepB reaches 2 and moves frameIndexC. Each index runs 9, 10, 11 and
            // then wraps to 9, so it never reaches 12 and only slots 9 to 11 are painted from it.
            if (frameStepA < 2) {
                frameStepA++;

                if (frameStepB == 0 && frameStepA >= 2) {
                    frameStepB = 1;
                }

                if (frameStepA >= 2) {
                    frameStepA = 0;

                    if (frameIndexA < 12) {
                        frameIndexA++;

                        if (frameIndexA >= 12) {
                            frameIndexA = 9;
                        }
                    }
                }
            }

            if (frameStepB != 0 && frameStepB < 3) {
                frameStepB++;

                if (frameStepC == 0 && frameStepB >= 2) {
                    frameStepC = 1;
                }

                if (frameStepB >= 3) {
                    frameStepB = 1;

                    if (frameIndexB < 12) {
                        frameIndexB++;

                        if (frameIndexB >= 12) {
                            frameIndexB = 9;
                        }
                    }
                }
            }

            if (frameStepC != 0 && frameStepC < 3) {
                frameStepC++;

                if (frameStepC >= 3) {
                    frameStepC = 1;

                    if (frameIndexC < 12) {
                        frameIndexC++;

                        if (frameIndexC >= 12) {
                            frameIndexC = 9;
                        }
                    }
                }
            }

            if (sequenceTicks < 15) {
                sequenceTicks++;

                if (sequenceTicks >= 15) {
                    sequenceTicks = 0;
                    setSplashPhase(4);
                }
            }

            break;

        // Phase 4 repeats the cycles of phase 3, but when an index wraps back to 9 its step
        // counter is set to 10. That value fails both tests, so the cycle stops on frame 9.
        case 4:

            if (frameStepA < 2) {
                frameStepA++;

                if (frameStepB == 0 && frameStepA >= 2) {
                    frameStepB = 1;
                }

                if (frameStepA >= 2) {
                    frameStepA = 0;

                    if (frameIndexA < 12) {
                        frameIndexA++;

                        if (frameIndexA >= 12) {
                            frameIndexA = 9;
                            frameStepA = 10;
                        }
                    }
                }
            }

            if (frameStepB != 0 && frameStepB < 3) {
                frameStepB++;

                if (frameStepC == 0 && frameStepB >= 2) {
                    frameStepC = 1;
                }

                if (frameStepB >= 3) {
                    frameStepB = 1;

                    if (frameIndexB < 12) {
                        frameIndexB++;

                        if (frameIndexB >= 12) {
                            frameIndexB = 9;
                            frameStepB = 10;
                        }
                    }
                }
            }

            if (frameStepC != 0 && frameStepC < 3) {
                frameStepC++;

                if (frameStepC >= 3) {
                    frameStepC = 1;

                    if (frameIndexC < 12) {
                        frameIndexC++;

                        if (frameIndexC >= 12) {
                            frameIndexC = 9;
                            frameStepC = 10;
                        }
                    }
                }
            }

            // all three animations have finished their last cycle
            if (frameStepA == 10 && frameStepB == 10 && frameStepC == 10) {
                if (sequenceTicks < 15) {
                    sequenceTicks++;

                    if (sequenceTicks >= 15) {
                        sequenceTicks = 0;
                        inGame = true;
                    }
                }
            }

            break;

        case 99988:

            // paused: any of these keys resumes the saved phase
            if (keyLeftHeld || keyRightHeld || keyFireHeld) {
                keyLeftHeld = false;
                keyRightHeld = false;
                keyFireHeld = false;
                splashPhase = savedState;
                savedState = -1;
            }

            break;
        }
    }

    /**
     * Draws the splash for the current phase over a black screen.
     */
    private void paintSplash(Graphics g) {
        g.setColor(0);

        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (splashPhase) {
        case 0:
            // screenWidth - width >> 1 centres the image because shift binds looser than minus: a
            // 100-pixel logo lands at (176 - 100) >> 1 = 38.
            g.drawImage(loadingFrames[0], screenWidth - loadingFrames[0].getWidth() >> 1, 10, 0);

            g.drawImage(loadingFrames[6], screenWidth - loadingFrames[6].getWidth() >> 1, loadingFrames[0].getHeight() + 20, 0);

            break;

        case 1:
            g.drawImage(loadingFrames[0], screenWidth - loadingFrames[0].getWidth() >> 1, 10, 0);

            g.drawImage(loadingFrames[1], 0, screenHeight - loadingFrames[1].getHeight() - 1, 0);

            g.drawImage(loadingFrames[2], screenWidth - loadingFrames[2].getWidth() - 1, screenHeight - loadingFrames[2].getHeight() - 1, 0);

            g.drawImage(loadingFrames[3], screenWidth - loadingFrames[3].getWidth() >> 1, screenHeight - loadingFrames[2].getHeight() * 2 - loadingFrames[3].getHeight(), 0);

            g.drawImage(loadingFrames[4], 0, screenHeight - loadingFrames[2].getHeight() - loadingFrames[4].getHeight() - 2, 0);

            g.drawImage(loadingFrames[6], screenWidth - loadingFrames[6].getWidth() >> 1, loadingFrames[0].getHeight() + 20, 0);

            break;

        case 2:
            g.drawImage(loadingFrames[5], 0, 0, 0);

            g.drawImage(loadingFrames[6], 12, 72, 0);

            g.drawImage(loadingFrames[7], 64, 76, 0);

            g.drawImage(loadingFrames[8], 116, 76, 0);

            break;

        case 3:
            g.drawImage(loadingFrames[5], 0, 0, 0);

            // Phase 3 draws whichever of slots 9 to 11 each index points at, at x 12, 64 and 116.
            g.drawImage(loadingFrames[frameIndexA], 12, 55, 0);

            g.drawImage(loadingFrames[frameIndexB], 64, 55, 0);

            g.drawImage(loadingFrames[frameIndexC], 116, 55, 0);

            break;

        case 4:
            g.drawImage(loadingFrames[5], 0, 0, 0);

            // Phase 4 draws a column's final image only while its index is 9; the three columns
            // use slots 13, 6 and 12.
            if (frameIndexA == 9) {
                g.drawImage(loadingFrames[13], 12, 72, 0);
            }

            if (frameIndexB == 9) {
                g.drawImage(loadingFrames[6], 64, 72, 0);
            }

            if (frameIndexC == 9) {
                g.drawImage(loadingFrames[12], 116, 72, 0);
            }

            break;

        case 99988:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            // textY is (screenHeight - 20) >> 1, which is 92 on the 204-pixel screen. The text x is
            // (176 - 80) >> 1 = 48, which centres an 80-pixel-wide line.
            int textY = screenHeight - 20 >> 1;
            g.drawString("游戏暂停", screenWidth - 80 >> 1, textY, 0);
            g.drawString("中键返回", screenWidth - 80 >> 1, textY + 25, 0);

            break;
        }
    }
	
	/**
	 * Runs once from the constructor. It sets the story as the first target, reads the help text
	 * and the record store values, builds the helpers, writes the "_dj" flag and creates the
	 * new-game data.
	 */
	public void init() {
		needsReinit = false;
		// State 4 is the story; the changeState call below turns this into a load of state 4 with
		// loading style 1.
		state = 4;
		splashStep=2;
		prepareStage(0);
		leavingState = state;
		nextState = state;
		savedState = state;
		subState = 0;
		// alpha starts at its minimum with fadeDirection 1, so the first updateMain flips the fade
		// to rising.
		animTick = 0;
		alpha = 5;
		fadeDirection = 1;
		 helpText ="【游戏帮助】|伏魔夺魂刃|版本号：1.0||【前言】|15年前|一座岛屿从天而降|落在了海平线上|这座岛屿上矗立有巨大的教堂|堂皇而华丽|然而|这里却是恶魔的巢穴...||【操作说明】||方向键控制角色的移动和跳跃|5键控制角色的攻击|连续按5键发动连续技|普通攻击时按反方向键中断当前攻击，释放后闪技能|0键发动技能|7键使用生命恢复药剂|9键使用魔法恢复药剂||【游戏说明】||人物等级提升1级将获得3点属自由分配|属可以分配到力，敏，智，体四种属性上|力影响人物的攻|敏影响人物的防，命，闪|智影响人物的魔法最大值|体影响人物的生命最大值，命|";
		helpText += "|游戏中，右软键开启菜单";
		aboutText="星河游戏starplay，是一家服务于全球游戏玩家，以提供网络棋牌及手机网络游戏为主的综合网络休闲娱乐服务商。更多游戏请进：wap.starplay.example，24小时客服热线：(010)12345678，客服邮箱：support@starplay.example，提供商：蓝星工作室";
		supportText = imageLoader.loadText("/kf.txt");
		backButtonImage = imageLoader.loadImage("/back.png");
		
		
		statValues=new int[6];
		loadingMessage="";
		
		pending=new Vector();
		quests=new Vector();

		 // With leavingState -1 the unload half ends on its first step. The load half then runs
		 // loadStory, which loads page 0 at step 51 and finishes at step 52.
		 changeState( -1, state, 1);
		messageBox = new Scheduler();
		banner = new Banner();
		banner.setup(
				5,
				65,
				(screenWidth - 15),
				8,
				screenWidth,screenHeight, 20);
		stats= new GameStats();

		// readRecordInt gives 1 for an empty store, so both multipliers and hFlag start at 1.
		expSaved= readRecordInt("_expt");
		dropSaved=readRecordInt("_dropt");
		hFlag=readRecordInt("_h");
		
		// Stores true in "_dj" on every start; load step 68 reads it back for the new hero's
		// setAutoPlay.
		saveFlag(true);
		// Must come after the Vectors above are created, because buildTaskRecords clears quests.
		initData();
		
	}
	
	/**
	 * Reads the int stored in record 1 of the named store, creating the store if it is missing.
	 * Returns 1 when the store has no records or when an error is thrown.
	 */
	public int readRecordInt(String name) {
		int d=1;
		try {
			RecordStore store;
			store = RecordStore.openRecordStore(name, true);
			if(store.getNumRecords()>0) {
				byte[] data=store.getRecord(1);
				
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				
				d=dis.readInt();
				
				bis.close();
				
				dis.close();
			}
			store.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Resets the hero and the inventory to a new game: stage 1, zeroed hero values, the stat rows,
	 * every grid and the task records. prepareStage() calls this and then resets the stage to 0.
	 */
	private void initData() {
	 	currentStage = 1;
		sectionIndex = 0; 

		hintIndex=  0; 
		copyPage=  0; 
		copyRow=  0; 
		areaIndex=  0; 
		copyIndex= 0; 
		
		dungeonIntroPending = true;
		townIntroPending = true;
		dismissFlag = true;
		hasMirror = false;
		heroLook = 1;
		heroMp = 0;
		heroWeapon = -1;
		heroArmour = -1;
		money = 0;
		heroHp = 0;
		heroPoints = 0;
		heroExp = 0;
		heroLevel = 0;
		playerStats = new int[Constants.STAT_TABLE.length][];
		for (int i = 0; i < playerStats.length; i++) {
			playerStats[i] = new int[Constants.STAT_TABLE[i].length];
			for (int j = 0; j < playerStats[i].length; j++) {
				playerStats[i][j] = 0;
			// Rows 0 to 3 begin with 1 in column 0 and every other cell is 0; forgetSkills
			// restores the same pattern.
			if (( i < 4 )
					&& (j == 0))
				playerStats[i][j] = 1;
		}
	}
		slotSizes = new int[][] { { 6, 3 }, { 2, 3 }, { 2, 3 },
				{ 6, 8 }, { 6, 3 }, {1,1} };

		// bagSlots is set to null just before the test, so the bag is rebuilt on each call.
		// skillTable, storeSlots and quickItems work the same way, while shopStock and extraSlots
		// keep a grid that is already built.
		bagSlots = null;
		if (bagSlots == null) {
			bagSlots = new int[( ( slotSizes[0][0]* slotSizes[0][1] ) )][3];
			
			for (int r = 0; r < bagSlots.length; r++) {
				for (int c = 0; c < bagSlots[r].length; c++) {
					bagSlots[r][c] = -1;
				}
			}
			// The new bag starts with 30 of item 1 and 30 of item 0, the items used by keys 9 and
			// 7.
			addToSlots(bagSlots, 1, 30, 0);
			addToSlots(bagSlots, 0, 30, 0);

		}

		skillTable = null;
		if (skillTable == null) {
			skillTable = new int[( ( slotSizes[2][0]
					* slotSizes[2][1] ) )][3];
			
			for (int r = 0; r < skillTable.length; r++) {
				for (int c = 0; c < skillTable[r].length; c++) {
					skillTable[r][c] = -1;
				}
			}

		}

		storeSlots = null;
		if (storeSlots == null) {
			storeSlots = new int[(slotSizes[3][0]
					* slotSizes[3][1] )][3];
			for (int r = 0; r < storeSlots.length; r++) {
				for (int c = 0; c < storeSlots[r].length; c++) {
					// Only the first 12 of the 48 storage rows (two rows of six) start open. The
					// other 36 stay -2 until upgradeStore opens them six at a time.
					storeSlots[r][c] = -2;
					if(r<12) {
						storeSlots[r][c] = -1;
					}
				}
			}
		}

		if (shopStock == null) {
			shopStock = new int[( ( slotSizes[4][0]
					* slotSizes[4][1] ) )][3];
			
			for (int r = 0; r < shopStock.length; r++) {
				for (int c = 0; c < shopStock[r].length; c++) {
					shopStock[r][c] = -1;
				}
			}
			// Stocks ids 0 to 11 and 100 to 600 in steps of 100, each with count 0. An id missing
			// from itemTable makes addToSlots return -2 and adds nothing; sortSlots then orders
			// the rest by id.
			addToSlots(shopStock, 0, 0, 0);
			addToSlots(shopStock, 1, 0, 0);
			addToSlots(shopStock, 2, 0, 0);
			addToSlots(shopStock, 3, 0, 0);
			addToSlots(shopStock, 4, 0, 0);
			addToSlots(shopStock, 5, 0, 0);
			addToSlots(shopStock, 6, 0, 0);
			addToSlots(shopStock, 7, 0, 0);
			addToSlots(shopStock, 8, 0, 0);
			addToSlots(shopStock, 9, 0, 0);
			addToSlots(shopStock, 10, 0, 0);
			addToSlots(shopStock, 11, 0, 0);
			addToSlots(shopStock, 100, 0, 0);
			addToSlots(shopStock, 200, 0, 0);
			addToSlots(shopStock, 300, 0, 0);
			addToSlots(shopStock, 400, 0, 0);
			addToSlots(shopStock, 500, 0, 0);
			addToSlots(shopStock, 600, 0, 0);
			sortSlots(shopStock);
		}

		if (extraSlots == null) {
			extraSlots = new int[( ( slotSizes[5][0]
					* slotSizes[5][1] ) )][3];
			
			for (int r = 0; r < extraSlots.length; r++) {
				for (int c = 0; c < extraSlots[r].length; c++) {
					extraSlots[r][c] = -1;
				}
			}
		}

		quickItems = null;
		if (quickItems == null) {
			quickItems = new int[( ( 2
					) )][2];
			// Both quick rows start as {0, 0}, then row 1 gets 1 in column 1, giving {{0, 0}, {0,
			// 1}}.
			for (int r = 0; r < quickItems.length; r++) {
				for (int c = 0; c < quickItems[r].length; c++) {
					quickItems[r][c] = 0;
					if(r==1) {
						quickItems[r][1]=1;
					}
				}
			}
		}

		initOrder();
		// Must follow the bag build, since each record stores the bag count of its task items.
		buildTaskRecords();
	}

	
	/**
	 * Reads store "rec" into the hero fields and the grids. The arrays keep the sizes initData
	 * gave them, and their lengths decide how many ints are read, so the stored layout must match
	 * those sizes. On an error, the values read so far stay.
	 */
	public void loadProgress() {
		try {
        	RecordStore store=RecordStore.openRecordStore("rec", true);
        	if(store.getNumRecords()>0) {
        		byte[] data=store.getRecord(1);
    			ByteArrayInputStream bis = new ByteArrayInputStream(data);
    			DataInputStream dis = new DataInputStream(bis);
    			
    			 // A loaded game restarts in the town, at section 0.
    			 currentStage = 0;
	    		 sectionIndex = 0; 

	    		 hintIndex=  0; 
	    		 copyPage=  0; 
	    		 copyRow=  0; 
	    		 areaIndex=  0; 
	    		 copyIndex= 0; 
	    		
    			// Order: four booleans (dungeon intro, town intro, dismissFlag, hasMirror), then
    			// look, mp, weapon, armour, money, level, exp, points and hp as ints, then
    			// playerStats, bagSlots, skillTable, storeSlots, quickItems and taskRecords cell
    			// by cell.
    			dungeonIntroPending = dis.readBoolean();
    			townIntroPending = dis.readBoolean();
    			dismissFlag = dis.readBoolean();
    			hasMirror = dis.readBoolean();
    			heroLook = dis.readInt();
    			heroMp = dis.readInt();
    			heroWeapon = dis.readInt();
    			heroArmour = dis.readInt();
    			money = dis.readInt();

    			heroLevel = dis.readInt();
    			heroExp = dis.readInt();
    			heroPoints = dis.readInt();
    			heroHp = dis.readInt();
    			
    			for (int i = 0; i < playerStats.length; i++) {
    				for (int j = 0; j < playerStats[i].length; j++) {
    					playerStats[i][j] = dis.readInt();
    				}
    			}
    			
    			for (int r = 0; r < bagSlots.length; r++) {
    				for (int c = 0; c < bagSlots[r].length; c++) {
    					bagSlots[r][c] = dis.readInt();
    				}
    			}
    			
    			for (int r = 0; r < skillTable.length; r++) {
    				for (int c = 0; c < skillTable[r].length; c++) {
    					skillTable[r][c] = dis.readInt();
    				}
    			}
    			
    			for (int r = 0; r < storeSlots.length; r++) {
    				for (int c = 0; c < storeSlots[r].length; c++) {
    					storeSlots[r][c] = dis.readInt();
    				}
    			}
    			

    			for (int r = 0; r < quickItems.length; r++) {
    				for (int c = 0; c < quickItems[r].length; c++) {
    					quickItems[r][c] = dis.readInt();
    				}
    			}
    			

    			for (int i = 0; i < taskRecords.length; i++) {
    				for (int j = 0; j < taskRecords[i].length; j++) {
    					for (int k = 0; k < taskRecords[i][j].length; k++) {
    						for (int l = 0; l < taskRecords[i][j][k].length; l++) {
    							taskRecords[i][j][k][l] = dis.readInt();
    						}
    					}
    				}
    			}
    			// Quests are stored as a count followed, for each quest, by its length and its
    			// ints. The arrays built here are new ones, not the taskRecords entries; findQuest
    			// matches them by the task id in column 1.
    			quests.removeAllElements();
    			int questCount=dis.readInt();
    			
    			for (int i = 0; i < questCount; i++) {
    				int questLength=dis.readInt();
    				int[] quest=new int[questLength];
    				for (int j= 0; j < questLength; j++) {
						quest[j]=dis.readInt();
					}
    				quests.addElement(quest);
				}
    			
    			
    			
    			bis.close();
    			dis.close();
        	}
        	store.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	
	private void initOrder() {
		order = new int[3];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	
	
	/**
	 * Builds one record per task in TOWNSFOLK_TASKS. Each record is laid out as [0, taskIdx,
	 * itemCount, targetCount, then item pairs, then target pairs]. For example, 2 items and 1
	 * target give a length of 4+2*2+1*2 = 10. Item pairs hold an id and how many of it the bag
	 * holds right now, so bagSlots must be filled before this runs. Target pairs start at a
	 * progress of 0.
	 */
	private void buildTaskRecords() {
		// Taken quests are dropped because the records they share are replaced below.
		quests.removeAllElements();
		
		taskRecords = new int[(InputListener.TOWNSFOLK_TASKS.length)][][][];
		for (int i = 0; i < taskRecords.length; i++) {
			taskRecords[i] = new int[(InputListener.TOWNSFOLK_TASKS[i].length)][][];
			for (int j = 0; j < taskRecords[i].length; j++) {
				taskRecords[i][j]= new int[(InputListener.TOWNSFOLK_TASKS[i][j].length)][];
				for (int k = 0; k < taskRecords[i][j].length; k++) {
					int task = InputListener.TOWNSFOLK_TASKS[i][j][k];
					int itemCount = countTaskItems(task);
					int targetCount = countTaskTargets(task);
					taskRecords[i][j][k] = new int[(4 + itemCount * 2 + targetCount * 2)];
					// Column 0 is the record's state: 0 open, 1 handed in.
					taskRecords[i][j][k][0] = 0;
					taskRecords[i][j][k][1] = task;
					taskRecords[i][j][k][2] = itemCount;
					taskRecords[i][j][k][3] = targetCount;
					for (int l = 0; l < itemCount; l++) {
						int itemId=InputListener.TASK_ITEMS[task][l][0];
						taskRecords[i][j][k][4 + l * 2] =itemId;
						taskRecords[i][j][k][4 + l * 2 + 1] =sumBagCounts(itemId);
					}
					
					for (int l = 0; l < targetCount; l++) {
						taskRecords[i][j][k][4 + itemCount * 2 + l * 2] =InputListener.TASK_TARGETS[task][l][0];
						taskRecords[i][j][k][4 + itemCount * 2 + l * 2 + 1] =0;
					}
				}
			}
		}
	}

	/**
	 * Number of item requirements of task. Returns 0 when task lies outside TASK_ITEMS, when its
	 * row is empty, or when its first entry has a negative id, which marks a task with no items.
	 * Otherwise returns the row's length.
	 */
	private int countTaskItems(int task) {
		if (task < 0) 
			return 0;
		
		if (task >= InputListener.TASK_ITEMS.length)
			return 0;
		
		if (InputListener.TASK_ITEMS[task].length <= 0)
			return 0;
		
		if (InputListener.TASK_ITEMS[task][0][0] < 0)
			return 0;

		return InputListener.TASK_ITEMS[task].length;
	}

	/**
	 * Same rule for TASK_TARGETS: 0 for a missing row or a negative first id, otherwise the row's
	 * length.
	 */
	private int countTaskTargets(int task) {
		if (task < 0) 
			return 0;
		
		if (task >= InputListener.TASK_TARGETS.length)
			return 0;
		
		if (InputListener.TASK_TARGETS[task].length <= 0)
			return 0;
		
		if (InputListener.TASK_TARGETS[task][0][0] < 0)
			return 0;

		return InputListener.TASK_TARGETS[task].length;
	}

	/**
	 * First bag row whose id is itemId, or -1. Called with -1, it finds the first empty row.
	 */
	private int findBagIndex(int itemId) {
		for (int i = 0; i < bagSlots.length; i++) {
				if (bagSlots[i][0] == itemId) {
				return i;
			}
		}
		return -1;
	}



	/**
	 * Sum of the counts over every bag row holding itemId, since equipment takes one row per
	 * piece; 0 when there is none. Rows of 30 and 12 give 42.
	 */
	private int sumBagCounts(int itemId) {
		int count = 0;
		for (int i = 0; i < bagSlots.length; i++) {
			if (bagSlots[i][0] == itemId)
				count += bagSlots[i][1];
		}
		return count;
	}


	/**
	 * Adds count of itemId to slots. Returns -2 for an id not in itemTable, -1 when no empty slot
	 * is left, and 0 on success. Type 0, 2 and 3 items stack onto an existing slot with the same
	 * id, while type 1 items always take a new slot.
	 */
	public int addToSlots(int[][] slots,
			int itemId, int count, int flag) {
		int itemIdx = -1;
		int retCode = -1;

		itemIdx = findItemIndex(itemId);
		if (itemIdx == -1)
			return -2;

		// Column 2 of itemTable is the item type: 1 is equipment, and 0 is the type
		// useSelectedItem applies.
		switch (Drawable.itemTable[itemIdx][2]) {
		case 0:
		case 2:
		case 3:
			// When no row with the id exists, the switch falls through into case 1, so a stackable
			// item then takes an empty row the way equipment does.
			for (int j = 0; j < slots.length; j++) {
				if (retCode == 0)
					break;
				if (slots[j][0] == itemId) {
					slots[j][1] += count;
					retCode = 0;
					return 0;
				}
			}

		case 1:
			// Locked -2 rows are not counted as empty, so a storage whose open rows are full
			// refuses a new id even when locked rows remain.
			if (countEmptySlots(slots) == 0)
				return -1;

			for (int j = 0; j < slots.length; j++) {
				// retCode becomes 0 after the first row is filled, so only one row is taken.
				if (retCode == 0)
					break;
				if (slots[j][0] == -1) {
					slots[j][0] = itemId;  
					slots[j][1] = count; 
					slots[j][2] = flag; 
					retCode = 0;
				}
			}
			break;
		}
		return retCode;
	}

	

	/**
	 * Moves each item down into the first earlier -1 row without touching locked -2 rows. Rows A,
	 * -1, -2, B become A, B, -2, -1, and the row emptied gets -1 in all three columns.
	 */
	public void compactSlots(
			int[][] slots) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == -2)
				continue;
			if (slots[i][0] == -1) {
				for (int j = i + 1; j < slots.length; j++) {
					if (slots[j][0] == -2
					|| slots[j][0] == -1)
						continue;
					slots[i][0] = slots[j][0];
					slots[i][1] = slots[j][1];
					slots[i][2] = slots[j][2];
					slots[j][0] = -1;
					slots[j][1] = -1;
					slots[j][2] = -1;
					break;
				}
			}
		}
	}

	

	/**
	 * Adds every later row with the same id into the first one, except for equipment (type 1),
	 * which keeps one row per piece. Merged rows become -1; rows of id 5 with counts 3 and 4 give
	 * one row of 7.
	 */
	public void mergeSlots(
			int[][] slots) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == -1 || slots[i][0] == -2)
				continue;

			for (int j = i + 1; j < slots.length; j++) {
				if ((slots[j][0] == -2))
					continue;
				if (slots[i][0] == slots[j][0]) {
					int itemIdx = findItemIndex(slots[i][0]);
					if (Drawable.itemTable[itemIdx][2] == 1)
						continue;
					slots[i][1] += slots[j][1];
					slots[j][0] = -1;
					slots[j][1] = -1;
					slots[j][2] = -1;
				}
			}
		}
	}

	

	/**
	 * Tidies a grid: compacts it, merges it, then runs an exchange sort by id over the filled
	 * rows. Locked and empty rows are not swapped, so holes left by the merge stay where they are.
	 */
	public void sortSlots(
			int[][] slots) {
		compactSlots(slots);
		mergeSlots(slots);
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == -2)
				continue;
			for (int j = i + 1; j < slots.length; j++) {
				// The empty statement lets unlocked rows go on to the comparison below; locked
				// rows are skipped.
				if ((slots[j][0] != -2))
						;
				else {
					continue;
				}
				if (slots[i][0] >= 0 && slots[j][0] >= 0) {
					if (slots[i][0] > slots[j][0]) {
						for (int k = 0; k < 3; k++) {
							int tempValue = slots[i][k];
							slots[i][k] = slots[j][k];
							slots[j][k] = tempValue;
						}
					}
				}
			}
		}
		// Clears the description so the slot screen rebuilds it for whatever item is now under the
		// cursor.
		cachedText = null;
	}

	

	/**
	 * Row of itemTable whose column 0 is itemId, found by linear search, or -1.
	 */
	public static int findItemIndex(int itemId) {
		
		int itemIdx = -1;
		for (int i = 0; i < Drawable.itemTable.length; i++) {

			if (itemId == Drawable.itemTable[i][0]) {
				itemIdx = i;
				break;
			}
		}
		return itemIdx;
	}

	/**
	 * Fills entityOrder with the indices of actors lying fully on screen, sorted so that higher
	 * depth comes first. The first Player found is then moved to the end, and each MonsterEntity
	 * is moved after it, so they are drawn later. entityOrder must be at least as long as actors.
	 */
	private void collectVisible() {
		actorCount = 0;

		for (int i = 0; i < this.actors.length; i++) {
			if ((this.actors[i] != null)
					&& (!this.actors[i].hidden || this.actors[i].forceDraw)
					&& (this.actors[i].getLeft() + this.tileMap.offsetX >= 0)
					&& (this.actors[i].getRight() + this.tileMap.offsetX <= this.screenWidth)
					&& (this.actors[i].getTop() + this.tileMap.offsetY >= 0)
					&& (this.actors[i].getBottom()
							+ this.tileMap.offsetY <= this.screenHeight)) {
				// Only actors whose whole box lies inside the screen after the map offset are
				// listed. A unit partly off screen is therefore neither drawn nor part of the
				// melee loop in tick.
				this.entityOrder[(this.actorCount++)] = i;
			}
		}

		// Exchange sort, descending by depth, so deeper actors come first and are drawn first.
		for (int i = 0; i < this.actorCount - 1; i++) {
			for (int j = i + 1; j < this.actorCount; j++) {
				if (this.actors[this.entityOrder[i]].depth < this.actors[this.entityOrder[j]].depth) {
					int tmp = this.entityOrder[i];
					this.entityOrder[i] = this.entityOrder[j];
					this.entityOrder[j] = tmp;
				}

			}

		}

		int i = 0;
		while (i < this.actorCount) {
			if ((this.actors[this.entityOrder[i]] instanceof Player)) {
				int temp = this.entityOrder[i];
				for (int j = i; j < this.actorCount - 1; j++) {
					this.entityOrder[j] = this.entityOrder[(j + 1)];
				}
				this.entityOrder[(this.actorCount - 1)] = temp;
				break;
			}
			i++;
		}

		// Each MonsterEntity moves to the end in turn. i steps back after a shift so the entry that
		// moves into slot i is looked at too; the moved ones at the end are not looked at again.
		int moved = 0;
		for (i = 0; i < this.actorCount - moved; i++)
			if ((this.actors[this.entityOrder[i]] instanceof MonsterEntity)) {
				int temp = this.entityOrder[i];
				for (int j = i; j < this.actorCount - 1; j++) {
					this.entityOrder[j] = this.entityOrder[(j + 1)];
				}
				this.entityOrder[(this.actorCount - 1)] = temp;
				moved++;
				i--;
			}
	}

	/**
	 * Indices outside actors are ignored and leave followedIndex unchanged.
	 */
	private void selectActor(int index) {
		if (index >= 0 && index < this.actors.length) {
			this.followedIndex = index;
		}
	}

	/**
	 * Before the splash ends, only the splash is drawn. In the game, the state's screen and the
	 * soft keys are drawn, and state 10 covers them with the 非法程序 notice.
	 */
	protected void paint(Graphics graphics) {
		if (this.inGame) {
			this.paintScreen(graphics);
			this.paintSoftKeys(graphics);
			if (this.state == 10) {
				this.paintIllegal(graphics);
			}
		} else {
			this.paintSplash(graphics);
		}

	}

	/**
	 * Draws the current state's screen; states without a case add nothing here.
	 */
	protected void paintScreen(Graphics graphics) {
		switch (this.state) {
			case 1:
				this.paintLogo(graphics);
				break;
			case 2:
				this.paintMenu(graphics);
				break;
			case 3:
				this.paintGame(graphics);
				break;
			case 4:
				this.paintIntro(graphics);
				break;
			case 808:
				this.paintLoading(graphics);
				break;
			case 966:
				// Exit screen: 确认 on the left soft key runs the platform request and stops the
				// game, while 退出 on the right soft key only stops it.
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (this.exitImage != null) {
					graphics.drawImage(this.exitImage, this.screenWidth - this.exitImage.getWidth() >> 1, this.screenHeight - this.exitImage.getHeight() >> 1, 0);
				}

				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(-1);
				graphics.drawString("退出", this.screenWidth - 44, this.screenHeight - 25, 0);
				graphics.drawString("确认", 2, this.screenHeight - 25, 0);
				break;
			case 9977:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(-1);
				// Exit question: 是 on the left soft key goes to state 966, and 否 on the right
				// returns to the title menu (state 2).
				graphics.drawString("确认退出", this.screenWidth - 80 >> 1, this.screenHeight - 25 >> 1, 0);
				graphics.drawString("否", this.screenWidth - 22, this.screenHeight - 25, 0);
				graphics.drawString("是", 2, this.screenHeight - 25, 0);
				break;
			case 99988: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(-1);
				int textY = this.screenHeight - 20 >> 1;
				graphics.drawString("游戏暂停", this.screenWidth - 80 >> 1, textY, 0);
				graphics.drawString("中键返回", this.screenWidth - 80 >> 1, textY + 25, 0);
				break;
			}
			default:
				break;
		}

		// The overlays come last and in this order, so the ticker, then an open Menu, then the
		// messageBox prompt cover whatever the state drew.
		if (this.message != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.imageLoader.drawString(graphics, Updatable.font, this.message, 0, this.messageX, 2, 20);
		}

		if (this.dialog != null && !this.dialog.closed) {
			this.dialog.paint(graphics, this.arrowImage, this.screenWidth, this.screenHeight);
		}

		if (this.messageBox != null && this.messageBox.state != 4) {
			this.messageBox.paint(graphics);
		}

	}

	/**
	 * White background with the logo centred; anchor 3 is HCENTER | VCENTER.
	 */
	public void paintLogo(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 16777215, 0, 0, this.screenWidth, this.screenHeight);
		if (this.logoImage != null) {
			graphics.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
		}

	}

	/**
	 * Title menu over black; anchor 17 is HCENTER | TOP. Sub-scene 0 shows the items, 3 to 5 the
	 * music, help and about panels, and 9 the closing letterbox.
	 */
	public void paintMenu(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		if (this.menuBackImage != null) {
			graphics.drawImage(this.menuBackImage, this.screenWidth >> 1, 0, 17);
		}

		switch (this.subState) {
			case 0:
				this.paintMenuItems(graphics);
				break;
			case 3:
			case 4:
			case 5:
				this.paintPanels(graphics);
				break;
			case 9:
				this.paintMenuItems(graphics);
				this.paintLetterbox(graphics);
				break;
			default:
				break;
		}

	}

	/**
	 * Field drawing: each listed scene draws the world first, then that scene's own overlay.
	 */
	public void paintGame(Graphics graphics) {
		switch (this.subState) {
			case 0:
				this.paintWorld(graphics);
				break;
			case 1:
			case 3:
			case 6:
			case 11:
				this.paintWorld(graphics);
				this.paintPanels(graphics);
				break;
			case 2:
				this.paintWorld(graphics);
				this.paintPanels(graphics);
				break;
			case 7:
				this.paintWorld(graphics);
				this.paintStoryDialog(graphics);
				break;
			case 8:
				this.paintWorld(graphics);
				this.paintResults(graphics);
				break;
			case 9:
				this.paintWorld(graphics);
				this.paintLetterbox(graphics);
				break;
			case 10:
				this.paintWorld(graphics);
				this.paintStatAllocation(graphics);
				break;
			case 12:
				this.paintWorld(graphics);
				break;
			case 13:
				this.paintWorld(graphics);
				break;
			case 14:
				this.paintWorld(graphics);
				break;
			case 15:
			case 16:
			case 17:
				this.paintWorld(graphics);
				this.paintSlotScreen(graphics);
				break;
			case 18:
				this.paintWorld(graphics);
				this.paintHud(graphics);
				break;
			default:
				break;
		}

	}

	public void paintIntro(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		if (this.cgImage != null) {
			// The clip is a band imageH tall, centred in the picture area, so the picture opens
			// from its middle as updateStory raises imageH.
			graphics.setClip(0, this.imageY + (this.imageAreaH - this.imageH >> 1), this.screenWidth, this.imageH);
			graphics.drawImage(this.cgImage, this.screenWidth >> 1, this.imageY, 17);
		}

		if (this.storyLines != null) {
			// Story text is clipped from y 23 down to 23 pixels above the bottom edge.
			graphics.setClip(0, 23, this.screenWidth, this.screenHeight - 6 - 40);

			for (int line = 0; line < this.storyLines.length; ++line) {
				// Only story lines whose top edge falls within the screen are drawn, with lines
				// spaced 20 pixels apart from scrollOffset2.
				if (this.scrollOffset2 + line * 20 >= 0 && this.scrollOffset2 + line * 20 <= this.screenHeight) {
					this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.storyLines[line], 16777215, this.screenWidth >> 1, this.scrollOffset2 + line * 20, 17, 9044223);
				}
			}
		}

		if (!this.cutsceneDone) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// The 跳过 label sits above the left soft key, which updateStory reads as a skip.
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, "跳过", 16777215, 3, this.screenHeight - 20 - 3, 20, 255);
		}

	}

	public void paintIllegal(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		this.imageLoader.drawString(graphics, Updatable.font, "非法程序", 16777215, this.screenWidth >> 1, this.screenHeight >> 1, 17);
	}

	public void paintLoading(Graphics graphics) {
		switch (this.loadingStyle) {
			case 1:
				this.imageLoader.fillRect(graphics, 16777215, 0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(65280);
				// Style 1: the green bar starts 50 pixels left of centre and is loadStep pixels
				// wide, so it grows to 100 pixels. The percentage text uses anchor 40, BOTTOM |
				// RIGHT.
				graphics.fillRect((this.screenWidth >> 1) - 50, (this.screenHeight >> 1) - 5, this.loadStep, 10);
				this.imageLoader.drawOutlinedText(graphics, this.loadStep + "%", 16777215, this.screenWidth - 10, this.screenHeight - 20, 40, 0);
				break;
			case 2:
				this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
				// Style 2: the spinner frame turns with angle, and the loading message is drawn at
				// anchor 33, HCENTER | BOTTOM.
				this.imageLoader.drawLoadingFrame(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 20 - 5, this.angle, 0, 0, this.progressColor);
				if (this.loadStep >= 100) {
					graphics.setColor(0, 0, this.progressColor);
				} else {
					graphics.setColor(255);
				}

				graphics.setColor(255);
				graphics.drawString(this.loadingMessage, this.screenWidth >> 1, this.screenHeight - 5, 33);
				break;
			default:
				break;
		}

	}

	protected void paintMenuItems(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.titleImage != null) {
			// The title's bottom edge sits at menuScroll (anchor 33), which updateMainMenu eases
			// down.
			graphics.drawImage(this.titleImage, this.screenWidth >> 1, this.menuScroll, 33);
		}

		if (this.arrowImage != null) {
			int width = this.arrowImage.getWidth();
			int height = this.arrowImage.getHeight();
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// Two hand arrows at the bottom corners move with animTick3 / 5; the left one is drawn
			// through drawRegion with transform 1. The current item's label goes between them.
			graphics.drawImage(this.arrowImage, this.screenWidth - 10 - width - this.animTick3 / 5, this.screenHeight - height - 2, 20);
			this.imageLoader.drawRegion(graphics, this.arrowImage, 0, 0, width, height, 1, 10 + this.animTick3 / 5, this.screenHeight - height - 2, 20);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			if (this.menuIndex != 1) {
				this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.menuItems[this.menuIndex], 16777215, this.screenWidth >> 1, this.screenHeight - 20, 17, 0);
			} else {
				this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.menuItems[this.menuIndex], 16777215, this.screenWidth >> 1, this.screenHeight - 20, 17, 16711680);
			}
		}

	}

	/**
	 * Black bars barHeight tall at the top and the bottom; at half the screen height together they
	 * cover the whole screen.
	 */
	protected void paintLetterbox(Graphics graphics) {
		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.barHeight);
		this.imageLoader.fillRect(graphics, 0, 0, this.screenHeight - this.barHeight, this.screenWidth, this.barHeight);
	}

	/**
	 * Draws the field in layers: background, map, map objects, speed lines, flash, guides, units
	 * in entityOrder, skill effect, popups, damage numbers and pickups, all shaken together. The
	 * HUD follows unshaken: bars, banner, potion counts and skill icons.
	 */
	protected void paintWorld(Graphics graphics) {
		if (this.shaking) {
			graphics.translate(this.shakeX, this.shakeY);
		}

		this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.hasBackground && this.backTiles[0] != null) {
			int tileWidth = this.backTiles[0].getWidth();
			int tileHeight = this.backTiles[0].getHeight();
			int startX = 0;
			int startY = 0;
			// the tiled background follows the map offset scaled down by these divisors
			if (this.backDivisorX > 0) {
				// The background follows the map at a fraction of its speed: offsetX -300 with
				// divisor 3 starts it at -100.
				startX = this.tileMap.offsetX / this.backDivisorX;
			}

			if (this.backDivisorY > 0) {
				startY = this.tileMap.offsetY / this.backDivisorY;
			}

			for (int x = startX; x < this.screenWidth; x += tileWidth) {
				// Tiles that end left of 0 are skipped, but the loop still starts at startX, so
				// the tile grid keeps its phase.
				if (x + tileWidth >= 0) {
					for (int y = startY; y < this.screenHeight; y += tileHeight) {
						if (y + tileHeight >= 0) {
							this.imageLoader.drawRegion(graphics, this.backTiles[0], 0, 0, tileWidth, tileHeight, 0, x, y, 20);
						}
					}
				}
			}
		}

		this.tileMap.paint(graphics, 0, 0);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.mapEffects != null) {
			// only effects that overlap the screen are drawn
			for (int i = 0; i < this.mapEffects.length; ++i) {
				if (this.mapEffects[i].sprite.right() >= 0 && this.mapEffects[i].sprite.left() <= this.screenWidth && this.mapEffects[i].sprite.bottom() >= 0 && this.mapEffects[i].sprite.top() <= this.screenHeight) {
					this.mapEffects[i].paint(graphics);
				}
			}
		}

		if (this.drawingLines) {
			// Speed lines black out everything drawn so far, then draw three-pixel bands (blue,
			// white, blue), each running from x to x + length.
			this.imageLoader.fillRect(graphics, 0, 0, 0, this.screenWidth, this.screenHeight);

			for (int i = 0; i < this.particles.size(); ++i) {
				int[] line = (int[]) this.particles.elementAt(i);
				graphics.setColor(255);
				graphics.drawLine(line[0], line[1], line[0] + line[2], line[1]);
				graphics.setColor(16777215);
				graphics.drawLine(line[0], line[1] + 1, line[0] + line[2], line[1] + 1);
				graphics.setColor(255);
				graphics.drawLine(line[0], line[1] + 2, line[0] + line[2], line[1] + 2);
			}
		}

		if (this.flashing || this.flashActive) {
			// The flash fills the whole screen with flashColor, which tick alternates between
			// white and black.
			this.imageLoader.fillRect(graphics, this.flashColor, 0, 0, this.screenWidth, this.screenHeight);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.guides != null) {
			for (int i = 0; i < this.guides.length; ++i) {
				this.guides[i].paint(graphics);
			}
		}

		// entityOrder holds the draw order, so actors are painted by index through it, not in
		// array order. Its first actorCount entries must be valid indices into actors.
		for (int i = 0; i < this.actorCount; ++i) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.actors[this.entityOrder[i]].paint(graphics);
		}

		if (this.skillEffect != null) {
			this.skillEffect.paint(graphics);
		}

		if (this.effects != null) {
			this.effects.paint(graphics, this.icons, this.tileMap.offsetX, this.tileMap.offsetY);
		}

		if (this.damageNumbers != null) {
			this.damageNumbers.paint(graphics, this.icons[0], this.hitImage);
		}

		if (this.effectManager != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.effectManager.paint(graphics);
		}

		// The shake is undone here so the HUD below stays still.
		if (this.shaking) {
			graphics.translate(-this.shakeX, -this.shakeY);
		}

		if (this.actors != null && this.playerIndex < this.actors.length) {
			this.imageLoader.drawFrame(graphics, this.icons[2], this.actors[this.playerIndex].portraitFrame, 0, 4);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(11546688);
			graphics.drawRect(20, 5, 100, 4);
			graphics.drawRect(20, 10, 100, 4);
			graphics.drawRect(20, 15, 100, 4);
			graphics.setColor(65280);
			// Each bar fills 99 pixels times the ratio, so 50 of 100 hp gives 49 pixels. The third
			// bar shows energy.
			graphics.fillRect(21, 6, 99 * this.actors[this.playerIndex].hp / this.actors[this.playerIndex].maxHp, 3);
			graphics.setColor(255);
			graphics.fillRect(21, 11, 99 * this.actors[this.playerIndex].mp / this.actors[this.playerIndex].maxMp, 3);
			graphics.setColor(16776960);
			graphics.fillRect(21, 16, 99 * this.actors[this.playerIndex].energy / this.actors[this.playerIndex].maxEnergy, 3);
		}

		if (this.banner != null) {
			this.banner.paint(graphics);
		}

		if (this.hpItemImage != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// Anchor 36 is BOTTOM | LEFT, and the 68 used below is BASELINE | LEFT.
			graphics.drawImage(this.hpItemImage, 3, this.screenHeight - 3, 36);
			// The two counters sit in the bottom corners. The item count is left-anchored past the
			// item icon, and the second count is right-anchored before the mp potion image.
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, "x" + this.sumBagCounts(this.quickItems[0][1]), 16777215, 3 + this.hpItemImage.getWidth() + 2, this.screenHeight - 3, 68, 16711680);
		}

		if (this.mpItemImage != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.mpItemImage, this.screenWidth - 3, this.screenHeight - 3, 40);
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, this.sumBagCounts(this.quickItems[1][1]) + "x", 16777215, this.screenWidth - 3 - this.mpItemImage.getWidth() - 2, this.screenHeight - 3, 72, 255);
		}

		if (this.skillImages != null) {
			for (int i = 0; i < 2; ++i) {
				int slot = 3 + i;
				// Skill slots 3 and 4 are shown only when their playerStats row is learned and
				// their image is loaded; they stand just left and right of the screen centre.
				if (slot < this.skillImages.length && this.skillImages[slot] != null && this.skillImages[slot][0] != null && this.playerStats != null && slot < this.playerStats.length && this.playerStats[slot][0] > 0) {
					int width = this.skillImages[slot][0].getWidth();
					int height = this.skillImages[slot][0].getHeight();
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.skillImages[slot][0], (this.screenWidth >> 1) - width + width * i, this.screenHeight - 3 - height, 20);
					if (this.actors[this.playerIndex].cooldowns[i] > 0 && this.coverImage != null) {
						int maxCooldown = Constants.skillCooldowns[i];
						// The cover hides, from the top, the share of the icon still cooling down:
						// 30 of 60 on a 20-pixel icon covers 10 pixels.
						int coverHeight = this.actors[this.playerIndex].cooldowns[i] * height / maxCooldown;
						graphics.setClip((this.screenWidth >> 1) - width + width * i, this.screenHeight - 3 - height, width, coverHeight);
						graphics.drawImage(this.coverImage, (this.screenWidth >> 1) - width + width * i, this.screenHeight - 3 - height, 20);
					}

					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.imageLoader.drawString(graphics, Updatable.font, Constants.skillLabels[i], 16777215, (this.screenWidth >> 1) - (width >> 1) + width * i, this.screenHeight - 3, 65);
				}
			}
		}

	}

	protected void paintStoryDialog(Graphics graphics) {
		this.paintPanels(graphics);
		if (this.storyDialog != null) {
			this.storyDialog.paint(graphics, 16777215, 255);
			if (this.faceImages != null) {
				// Portraits wait until the dialog panel has finished growing to its target width.
				if (this.panels[0].targetWidth != this.panels[0].width) {
					return;
				}

				int portrait = this.storyDialog.portraits[this.storyDialog.lineIndex][0];
				int side = this.storyDialog.portraits[this.storyDialog.lineIndex][1];
				// Portrait indices outside faceImages, or pointing at empty slots, are ignored.
				// Side 1 anchors the portrait to the right edge and mirrors it; any other value
				// anchors it left, unmirrored.
				if (portrait >= 0 && portrait < this.faceImages.length && this.faceImages[portrait] != null) {
					int x = 0;
					int y = this.panels[0].y;
					int anchor = 36;
					int transform = 0;
					// portraits on the right side are mirrored
					if (side == 1) {
						x = this.screenWidth;
						anchor = 40;
						transform = 2;
					}

					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawRegion(this.faceImages[portrait], 0, 0, this.faceImages[portrait].getWidth(), this.faceImages[portrait].getHeight(), transform, x, y, anchor);
				}
			}
		}

	}

	/**
	 * Shows the results in stages. Each line appears only when the count above it has reached its
	 * target, and the return hint appears only when the overall grade animator has played its last
	 * frame.
	 */
	protected void paintResults(Graphics graphics) {
		this.paintPanels(graphics);
		this.drawSprites(graphics);
		if (this.panels != null && this.panels[0] != null && this.panels[0].width == this.panels[0].targetWidth) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.imageLoader.drawOutlinedString(graphics, Updatable.font, "最大连击  " + this.comboShown, 16777215, this.screenWidth >> 1, 30, 17, 0);
			if (this.comboShown >= this.resultCombo) {
				this.imageLoader.drawOutlinedString(graphics, Updatable.font, "最大伤害  " + this.damageShown, 16777215, this.screenWidth >> 1, 90, 17, 0);
				if (this.damageShown >= this.resultHit) {
					this.imageLoader.drawOutlinedString(graphics, Updatable.font, "消灭怪物  " + this.killShown + "/" + this.killTarget, 16777215, this.screenWidth >> 1, 150, 17, 0);
					if (this.killShown >= this.resultKills) {
						this.imageLoader.drawOutlinedString(graphics, Updatable.font, "综合评定", 16777215, this.screenWidth >> 1, 210, 17, 0);
						if (this.animators != null && this.animators[3] != null && this.animators[3].frame == this.animators[3].lastFrame) {
							this.imageLoader.drawOutlinedString(graphics, Updatable.font, "确定键返回", 0, this.screenWidth >> 1, 270, 17, 16777215);
						}
					}
				}
			}
		}

	}

	protected void paintStatAllocation(Graphics graphics) {
		if (this.panels == null) {
			return;
		}

		this.paintPanels(graphics);
		if (this.panels != null) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

			for (int panelIndex = 0; panelIndex < this.panels.length; ++panelIndex) {
				// The panel of the selected column (panel cursorRow + 1) gets a frame in
				// blinkColor, which updateStatAllocation swaps each frame.
				if (panelIndex - 1 == this.cursorRow && this.panels[panelIndex] != null) {
					graphics.setColor(this.blinkColor);
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawRect(this.panels[panelIndex].x - 2, this.panels[panelIndex].y - 2, this.panels[panelIndex].width + 3, this.panels[panelIndex].height + 3);
				}

				// Text is drawn only once the panel has grown to its target height. It is offset
				// by the column's x and y scroll and clipped to the inner box.
				if (panelIndex - 1 >= 0 && this.panels[panelIndex] != null && this.panels[panelIndex].height == this.panels[panelIndex].targetHeight) {
					int textX = this.panels[panelIndex].x + this.panels[panelIndex].paddingX;
					int textY = this.panels[panelIndex].y + this.panels[panelIndex].paddingY;
					int innerWidth = this.panels[panelIndex].width - (this.panels[panelIndex].paddingX << 1);
					int innerHeight = this.panels[panelIndex].height - (this.panels[panelIndex].paddingY << 1);
					int innerX = textX;
					int innerY = textY;
					graphics.setClip(innerX, innerY, innerWidth, innerHeight);
					textX += 2;

					for (int line = 0; line < this.infoTexts[panelIndex - 1].length; ++line) {
						this.drawText(graphics, this.icons[3], this.infoTexts[panelIndex - 1][line], Updatable.font, textX + this.infoWidths[panelIndex - 1][2], textY + 20 * line + this.infoWidths[panelIndex - 1][3], 16777215, 0, innerX, innerY, innerWidth, innerHeight);
					}

					// scroll arrows on the sides where the text runs past the panel
					if (panelIndex - 1 == this.cursorRow) {
						graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						if (this.infoWidths[this.cursorRow][3] < 0) {
							int arrowX = innerX + (innerWidth >> 1);
							int arrowY = innerY + 5;
							this.imageLoader.fillTriangle(graphics, arrowX - 5, arrowY - this.animTick3 / 3, arrowX + 5, arrowY - this.animTick3 / 3, arrowX, arrowY - 7 - this.animTick3 / 3, 16776960);
						}

						// A down arrow shows while the text's bottom (y scroll plus 20 per line)
						// lies below the inner height. With 5 lines (100 pixels) in an 80-pixel
						// box it shows until the scroll reaches -20.
						if (this.infoWidths[this.cursorRow][3] + this.infoWidths[this.cursorRow][1] > 0 + this.panels[panelIndex].height - this.panels[panelIndex].paddingY * 2) {
							int arrowX = innerX + (innerWidth >> 1);
							int arrowY = innerY + innerHeight;
							this.imageLoader.fillTriangle(graphics, arrowX - 5, arrowY + this.animTick3 / 3, arrowX + 5, arrowY + this.animTick3 / 3, arrowX, arrowY + 7 + this.animTick3 / 3, 16776960);
						}

						if (this.infoWidths[this.cursorRow][2] < 0) {
							int arrowX = innerX;
							int arrowY = innerY + (innerHeight >> 1);
							this.imageLoader.fillTriangle(graphics, arrowX - this.animTick3 / 3, arrowY - 5, arrowX - this.animTick3 / 3, arrowY + 5, arrowX - 7 - this.animTick3 / 3, arrowY, 16776960);
						}

						if (this.infoWidths[this.cursorRow][2] + this.infoWidths[this.cursorRow][0] > 0 + this.panels[panelIndex].width - this.panels[panelIndex].paddingX * 2) {
							int arrowX = innerX + innerWidth;
							int arrowY = innerY + (innerHeight >> 1);
							this.imageLoader.fillTriangle(graphics, arrowX + this.animTick3 / 3, arrowY - 5, arrowX + this.animTick3 / 3, arrowY + 5, arrowX + 7 + this.animTick3 / 3, arrowY, 16776960);
						}
					}
				}
			}
		}

	}

	protected void paintHud(Graphics graphics) {
		this.paintPanels(graphics);
	}

	/**
	 * Draws each button. A hand goes left of the selected one (anchor 6, VCENTER | LEFT), and
	 * arrows mark a button that has options before or after its current one.
	 */
	private void paintPanels(Graphics graphics) {
		if (this.panels == null) {
			return;
		}

		for (int index = 0; index < this.panels.length && this.panels != null; ++index) {
			if (this.panels[index] != null) {
				this.panels[index].paint(graphics);
				if (this.panels[index].selected && this.arrowImage != null) {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.arrowImage, this.panels[index].x - this.arrowImage.getWidth() - 3, this.panels[index].y + (this.panels[index].height >> 1), 6);
				}

				if (this.panels[index].optionIndex > 0 && this.arrowImage != null) {
					int width = this.arrowImage.getWidth();
					int height = this.arrowImage.getHeight();
					this.imageLoader.drawRegion(graphics, this.arrowImage, 0, 0, width, height, 1, this.panels[index].x + this.panels[index].paddingX - 3 - width + this.animTick3 / 5, this.panels[index].y + (this.panels[index].height - height >> 1), 20);
				}

				if (this.panels[index].options != null && this.panels[index].optionIndex < this.panels[index].options.length - 1 && this.arrowImage != null) {
					int height = this.arrowImage.getHeight();
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.arrowImage, this.panels[index].x + this.panels[index].width - this.panels[index].paddingX + 3 - this.animTick3 / 5, this.panels[index].y + (this.panels[index].height - height >> 1), 20);
				}
			}
		}

	}

	/**
	 * 绘制精灵对象数组
	 * 
	 * @param g
	 *            画笔
	 */
	private void drawSprites(Graphics g) {
		if ( this.animators == null ) {
			return;
		}
		for ( int i = 0; i < this.animators.length; i++ ) {
			if ( this.animators[i] != null ) {
				this.animators[i].paint( g );
			}
		}
	}

	/**
	 * outlineColor -1 draws plain text; any other value draws it outlined in that colour. The text
	 * is anchored at its top-left (20).
	 */
	private void drawText(Graphics g, Image img, String str, Font font, int x,
			int y, int color, int outlineColor, int clipX, int clipY, int clipWidth,
			int clipHeight) {
		if ( outlineColor == -1 ) {
			this.imageLoader.drawText( g, font, str, color, x, y, 20 );
		} else {
			this.imageLoader.drawText( g, font, str, color, x, y, 20, outlineColor );
		}
	}

	/**
	 * Called when the canvas is hidden. Music stops, and during play scene 0 the main menu is
	 * opened under the pause. The current state or splash phase is saved and replaced by 99988,
	 * the pause screen, unless it is already paused, which would save 99988 itself.
	 */
	protected void hideNotify() {
		this.soundManager.stop();
		if ( this.state == 3 && this.subState == 0 ) {
			this.activeMenu = this.mainMenu;
			this.switchScene( 0, 6 );
		}
		if ( this.inGame ) {
			if ( this.state != 99988 ) {
				this.savedState = this.state;
			}
			this.state = 99988;
		} else {
			if ( this.splashPhase != 99988 ) {
				this.savedState = this.splashPhase;
			}
			this.splashPhase = 99988;
		}
	}

	/**
	 * Restarts music when it is on; the pause screen stays until a key ends it.
	 */
	protected void showNotify() {
		if ( this.soundOn ) {
			this.soundManager.play( 0 );
		}
	}

	/**
	 * Game loop on its own thread: one update and one repaint per pass, with a 20 ms sleep after
	 * each. An exception in an update is printed with loadStep and the loop goes on. When running
	 * turns false, the loop ends and the MIDlet is destroyed.
	 */
	public void run() {
		while ( this.running ) {
			try {
				if ( this.inGame ) {
					this.updateGame();
				} else {
					this.updateSplashAnim();
				}
			} catch ( Exception e ) {
				System.out.println( this.loadStep + ":" + e.toString() );
			}
			repaint();
			long currentTimeMillis = System.currentTimeMillis();
			// Once more than a second has passed since lastFpsTime, that second's frame count
			// becomes fpsValue.
			if ( currentTimeMillis - lastFpsTime > 1000L ) {
				fpsValue = this.frameCounter;
				this.frameCounter = 0;
				lastFpsTime = currentTimeMillis;
			} else {
				this.frameCounter++;
			}
			try {
				Thread.sleep( 20L );
			} catch ( Exception e ) {
			}
		}
		try {
			this.midlet.destroyApp( true );
		} catch ( MIDletStateChangeException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Input is routed to the yes-or-no prompt, and each flag is cleared before its handler runs so
	 * one key press triggers exactly one action.
	 */
	private void updatePrompt() {
		if ( this.messageBox == null ) {
			return;
		}
		this.messageBox.update();
		if ( this.keyRightSoftPressed == true ) {
			this.keyRightSoftPressed = false;
			this.messageBox.onCancel();
		}
		if ( this.keyLeftSoftHeld == true ) {
			this.keyLeftSoftHeld = false;
			this.messageBox.onConfirm();
		}
		if ( this.keyUpHeld == true || this.keyDigit2Held == true ) {
			this.keyDigit2Held = false;
			this.keyUpHeld = false;
			this.messageBox.onPrevious();
		}
		if ( this.keyDownHeld == true || this.keyDownReleased == true ) {
			this.keyDownReleased = false;
			this.keyDownHeld = false;
			this.messageBox.onNext();
		}
	}

	/**
	 * One game frame. A prompt takes input before a Menu dialog, and a dialog before the state, so
	 * only one of them sees keys in a frame. The release flags are cleared at the end whichever
	 * one ran.
	 */
	public void updateGame() {
		// Ends the game through reset, which shows the notice of state 10 and then counts down to
		// exit.
		if ( this.phase == 11 && this.hFlag != 2 ) {
			this.reset();
		}
		if ( this.hFlag == 3 ) {
			this.reset();
		}
		if ( this.messageBox != null && this.messageBox.state != 4 ) {
			this.updatePrompt();
		} else if ( this.dialog != null && this.dialog.closed == false ) {
			this.updateDialog();
		} else {
			switch ( state ) {
			case 808:
				updateTransition();
				break;
			case 9977:
				// Exit question: right soft returns to the title menu, left soft goes to the exit
				// screen.
				if ( keyRightSoftPressed == true ) {
					keyRightSoftPressed = false;
					state = 2;
				}
				if ( keyLeftSoftHeld == true ) {
					keyLeftSoftHeld = false;
					state = 966;
				}
				break;
			case 966:
				// The exit picture is loaded on first use.
				if ( this.exitImage == null ) {
					this.exitImage = this.imageLoader.loadImage( "/ex0.png" );
				}
				if ( keyLeftSoftHeld == true ) {
					this.running = false;
					try {
						this.midlet.platformRequest( "http://3g.moregames.example" );
					} catch ( ConnectionNotFoundException e ) {
						e.printStackTrace();
					}
				}
				if ( keyRightSoftPressed == true ) {
					this.running = false;
				}
				break;
			case 1:
				updateSplash();
				break;
			case 2:
				updateMain();
				break;
			case 3:
				updateState();
				break;
			case 4:
				updateStory();
				break;
			case 10:
				updateExitCountdown();
				break;
			case 99988:
				// Pause: the first of these keys restores the saved state.
				if ( keyLeftHeld == true || keyRightHeld == true || keyFireHeld == true
						|| keyRightSoftPressed == true || keyLeftSoftHeld == true ) {
					keyLeftHeld = false;
					keyRightHeld = false;
					keyFireHeld = false;
					keyRightSoftPressed = false;
					keyLeftSoftHeld = false;
					state = this.savedState;
					this.savedState = -1;
				}
				break;
			}
			if ( this.message != null ) {
				// Moves the ticker 3 pixels each frame until its right edge passes 0, then
				// restarts it at the right edge. A 100-pixel text starting at x 176 takes 92
				// frames per pass.
				if ( this.messageX > 0 - Updatable.font.stringWidth( this.message ) ) {
					this.messageX -= 3;
				} else {
					this.setStatusText( this.message );
				}
			}
		}
		this.clearKeyReleaseFlags();
	}

	/**
	 * Logo timer with one step every 52 frames. Step 1 loads /sp.png; step 2 frees it and loads
	 * the story with loading style 0. init starts splashStep at 2.
	 */
	public void updateSplash() {
		if ( this.animTick3++ <= 50 ) {
			return;
		}
		this.animTick3 = 0;
		this.splashStep++;
		if ( this.splashStep == 1 ) {
			this.logoImage = this.imageLoader.loadImage( "/sp.png" );
		} else if ( this.splashStep == 2 ) {
			this.logoImage = null;
			this.changeState( 1, 4, 0 );
		} else if ( this.splashStep == 3 ) {

		}
	}

	/**
	 * Title menu frame: runs animTick3 from 0 to 9, pulses alpha, then handles the current
	 * sub-scene.
	 */
	public void updateMain() {
		if ( this.animTick3++ >= 9 ) {
			this.animTick3 = 0;
		}
		if ( this.fadeDirection == 0 ) {
			if ( this.alpha < 255 ) {
				this.alpha += 5;
				if ( this.alpha >= 255 ) {
					this.alpha = 255;
				}
			} else {
				this.fadeDirection = 1;
			}
		} else {
			if ( this.alpha > 5 ) {
				this.alpha -= 5;
				if ( this.alpha <= 5 ) {
					this.alpha = 5;
				}
			} else {
				this.fadeDirection = 0;
			}
		}
		if ( this.titleImage != null ) {

		}
		// needsReinit opens the music prompt once.
		if ( this.needsReinit ) {
			this.needsReinit = false;
			this.switchScene( 0, 3 );
		} else {
			switch ( this.subState ) {
			case 0:
				this.updateMainMenu();
				break;
			case 3:
				this.updateSettings();
				break;
			case 4:
			case 5:
				this.updateTextScreen();
				break;
			case 9:
				this.updateLetterbox();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Time only adds to fieldTime while in sub-state 0 (field play). frameTime is updated on every
	 * frame anyway, so the time spent in menus is not counted when play resumes.
	 */
	public void updateState() {
		long now = System.currentTimeMillis();
		if ( subState == 0 ) {
			fieldTime += now - frameTime;
		}
		frameTime = now;
		switch ( subState ) {
		case 0:
			try {
				// Errors in tick are printed, and the defeat check below still runs.
				tick();
			} catch ( Exception ex ) {
				System.out.println( ex.toString() );
			}
			// A defeated player takes priority over the results of a won stage in the same frame.
			if ( actors[playerIndex].defeated ) {
				switchScene( 0, 2 );
				break;
			}
			if ( bossesDefeated ) {
				switchScene( 0, 8 );
			}
			break;
		case 1:
			updatePortalConfirm();
			break;
		case 2:
			updateGameOver();
			break;
		case 3:
			updateSettings();
			break;
		case 6:
			this.updateCharacterMenu();
			break;
		case 7:
			this.updateStoryDialog();
			break;
		case 8:
			this.updateResults();
			break;
		case 9:
			this.updateLetterbox();
			break;
		case 10:
			this.updateStatAllocation();
			break;
		case 11:
			this.updateReturnTownConfirm();
			break;
		case 14:
			this.updateLevelSelect();
			break;
		case 15:
		case 16:
		case 17:
			this.updateSlotScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * This routine first reveals the picture 2 px per frame, then scrolls the text 3 px per frame;
	 * it counts as read once the last of the 20 px lines has passed above the top. If there is no
	 * cgImage, finished stays false, so only a skip can advance.
	 */
	public void updateStory() {
		if ( this.frames2 != null ) {
			this.frames2 = null;
		}
		if ( this.cgImage != null ) {
			// fadeState 0 opens the picture by 2 pixels each frame, and fadeState 1 closes it the
			// same way; reaching either end sets finished.
			if ( this.fadeState == 0 ) {
				if ( this.imageH < this.imageAreaH ) {
					this.imageH += 2;
					if ( this.imageH >= this.imageAreaH ) {
						this.imageH = this.imageAreaH;
						this.finished = true;
					}
				}
			} else if ( this.imageH > 0 ) {
				this.imageH -= 2;
				if ( this.imageH <= 0 ) {
					this.imageH = 0;
					this.finished = true;
				}
			}
		} else {
			this.finished = false;
		}
		// 图片就位后滚动文字，全部滚出屏幕即视为读完
		if ( this.finished ) {
			if ( this.storyLines != null ) {
				this.scrollOffset2 -= 3;
				if ( this.scrollOffset2 + this.storyLines.length * 20 < 0 ) {
					this.confirmed = true;
				}
			} else {
				this.confirmed = true;
			}
		}
		if ( !this.cutsceneDone && this.keyLeftSoftHeld ) {
			this.keyLeftSoftHeld = false;
			this.confirmed = true;
			this.finished = true;
		}
		// Once the page has been read with fadeState 0, the picture starts closing. When it has
		// closed, pages 0 and 1 move to the next page, page 2 loads the title menu, and page 3
		// also clears cutsceneDone.
		if ( this.finished && this.confirmed ) {
			if ( this.fadeState == 0 ) {
				this.finished = false;
				this.fadeState = 1;
			} else if ( this.storyPage < 2 ) {
				this.storyPage++;
				this.loadStoryPage( this.storyPage );
			} else if ( this.storyPage == 2 ) {
				this.changeState( 4, 2, 1 );
			} else if ( this.storyPage == 3 ) {
				this.cutsceneDone = false;
				this.changeState( 4, 2, 1 );
			}
		}
	}

	/**
	 * Level select: up and down move copyPage between 0 and 2, and left and right change the value
	 * on that page, wrapping around and rebuilding cellFlags. Fire asks for confirmation, and back
	 * returns to the field with the selection zeroed.
	 */
	public void updateLevelSelect() {
		if ( this.keyLeftSoftHeld == true ) {
			this.keyLeftSoftHeld = false;
			this.areaIndex = this.copyIndex = this.copyRow = this.copyPage = 0;
			this.switchScene( 14, 0 );
		}
		if ( this.keyUpHeld || this.keyDigit2Held ) {
			this.keyDigit2Held = false;
			this.keyUpHeld = false;
			if ( this.copyPage > 0 ) {
				this.copyPage--;
			}
		}
		if ( keyDownHeld || this.keyDownReleased ) {
			this.keyDownReleased = false;
			this.keyDownHeld = false;
			if ( this.copyPage < 2 ) {
				this.copyPage++;
			}
		}
		if ( this.keyLeftHeld || this.keyDigit4Held == true ) {
			this.keyDigit4Held = false;
			this.keyLeftHeld = false;
			switch ( this.copyPage ) {
			case 0:
				if ( this.copyRow > 0 ) {
					this.copyRow--;
				} else {
					this.copyRow = 2;
				}
				this.buildCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 1:
				if ( this.areaIndex > 0 ) {
					this.areaIndex--;
				} else {
					// The area wraps over StageData.areaCounts[copyId], and choosing a new area
					// resets mode and difficulty to 0.
					this.areaIndex = StageData.areaCounts[this.copyId] - 1;
				}
				this.copyRow = this.copyIndex = 0;
				this.buildCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 2:
				if ( this.copyIndex > 0 ) {
					this.copyIndex--;
				} else {
					this.copyIndex = 2;
				}
				this.buildCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			default:
				break;
			}
		}
		if ( this.keyRightHeld == true || this.keyDigit6Held == true ) {
			this.keyDigit6Held = false;
			this.keyRightHeld = false;
			switch ( this.copyPage ) {
			case 0:
				if ( this.copyRow < 2 ) {
					this.copyRow++;
				} else {
					this.copyRow = 0;
				}
				this.buildCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 1:
				if ( this.areaIndex < StageData.areaCounts[this.copyId] - 1 ) {
					this.areaIndex++;
				} else {
					this.areaIndex = 0;
				}
				this.copyRow = this.copyIndex = 0;
				this.buildCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 2:
				if ( this.copyIndex < 2 ) {
					this.copyIndex++;
				} else {
					this.copyIndex = 0;
				}
				this.buildCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			default:
				break;
			}
		}
		if ( this.keyFireHeld == true || this.keyDigit5Held == true ) {
			this.keyDigit5Held = false;
			this.keyFireHeld = false;
			DialogAction[] actions = new DialogAction[2];
			actions[0] = new DialogAction() {
				public void execute(Menu menu, GameCanvas canvas) {
					menu.closed = true;
					// The message about being too weak is only shown when enterStage returns 1.
					if ( GameCanvas.this.enterStage() == 1 ) {
						String[] array = new String[2];
						array[0] = StageData.areaNames[GameCanvas.this.copyId][GameCanvas.this.areaIndex]
								+ StageData.difficultyNames[GameCanvas.this.copyIndex]
								+ "对于现在的你来说太过危险，还不适合进入这里，请修炼到"
								+ StageData.cellRanges[GameCanvas.this.copyId][GameCanvas.this.areaIndex][GameCanvas.this.copyIndex][1]
								+ "以上再来吧";
						array[1] = "返回";
						GameCanvas.this.showNotice( array, 2, 0 );
					}
				}
			};
			actions[1] = new DialogAction() {
				public void execute(Menu menu, GameCanvas canvas) {
					menu.closed = true;
					// 返回 clears the selection.
					GameCanvas.this.resetProgress();
				}
			};
			if ( this.dialog == null ) {
				this.dialog = new Menu();
			}
			String[] array2 = new String[3];
			array2[0] = "是否确定传入"
					+ StageData.copyNames[this.copyId]
					+ "的"
					+ StageData.modeNames[this.copyRow]
					+ StageData.areaNames[this.copyId][this.areaIndex]
					+ StageData.difficultyNames[this.copyIndex];
			array2[1] = "确定";
			array2[2] = "返回";
			this.dialog.open( 2, 0, array2, actions, this );
		}
	}

	/**
	 * Notice countdown: after 22 frames of state 10 the loop stops.
	 */
	public void updateExitCountdown() {
		if ( this.exitTicks++ > 20 ) {
			this.running = false;
		}
	}

	/**
	 * Loading runs in two passes, up to 49 unload ticks and then up to 49 load ticks. A step that
	 * reports completion early jumps straight to 50 or 100. At 100, loadingStyle 2 waits for a key
	 * press while pulsing progressColor within 0 to 255; otherwise it switches to nextState at
	 * once.
	 */
	public void updateTransition() {
		boolean skip = false;
		repaint();
		if ( this.loadingStyle == 2 ) {
			// Style 2 turns the spinner one degree each frame and pulses progressColor.
			if ( ++this.angle > 360 ) {
				this.angle = 0;
			}

			switch ( this.pulseDirection ) {
			case 0:
				if ( this.progressColor <= 245 ) {
					this.progressColor += 10;
				} else {
					pulseDirection = 1;
				}
				break;
			case 1:
				if ( this.progressColor >= 10 ) {
					this.progressColor -= 10;
				} else {
					pulseDirection = 0;
				}
				break;
			}
		}

		if ( this.loadStep >= 100 ) {
			if ( this.loadingStyle == 2 ) {
				if ( this.anyKeyHeld() == true ) {
					this.state = this.nextState;
					if ( this.state == 3 || this.state == 2 ) {
					}
					this.angle = this.loadStep = this.progressColor = 0;
					skip = true;
					// Clears every flag so the key that left the loading screen is not seen again
					// by the new state.
					this.clearAllKeyFlags();
				}
			} else {
				this.loadStep = 0;
				this.state = this.nextState;
				skip = true;
			}
		}
		if ( skip == true ) {
			return;
		}
		// When unloadLevelData reports done at step 12, loadStep jumps from 12 to 50; when
		// loadGameImages reports done at 78, it jumps to 100.
		if ( this.loadStep < 49 ) {
			++this.loadStep;
			if ( this.doUnloadStep( this.leavingState ) == true ) {
				this.loadStep = 50;
			}
		} else if ( this.loadStep < 99 ) {
			++this.loadStep;
			if ( this.doLoadStep( this.nextState ) == true ) {
				this.loadStep = 100;
			}
		}
	}

	/**
	 * Sound prompt of splash phase 1: left soft mutes and right soft plays music. Either one sets
	 * soundChosen and loads the story.
	 */
	public void handleSoundChoice() {
		if ( this.keyLeftSoftHeld == true ) {
			this.soundChosen = 1;
			this.keyLeftSoftHeld = false;
			this.soundManager.stop();
			this.soundOn = false;
			this.changeState( -1, 4, 0 );
		}
		if ( this.keyRightSoftPressed == true ) {
			this.soundChosen = 1;
			this.keyRightSoftPressed = false;
			this.soundManager.play( 0 );
			this.soundOn = true;
			this.changeState( -1, 4, 0 );
		}
	}

	protected void updateMainMenu() {
		if ( this.keyLeftHeld || this.keyDigit4Held == true ) {
			this.keyDigit4Held = false;
			this.keyLeftHeld = false;
			// Wraps downward: from 0 with 5 items, (5 + -1) % 5 = 4.
			this.menuIndex = ( this.menuItems.length + --this.menuIndex )
					% this.menuItems.length;
		}
		if ( this.keyRightHeld == true || this.keyDigit6Held == true ) {
			this.keyDigit6Held = false;
			this.keyRightHeld = false;
			this.menuIndex = ++this.menuIndex % this.menuItems.length;
		}
		if ( this.keyFireHeld == true || this.keyDigit5Held == true ) {
			this.keyDigit5Held = false;
			this.keyFireHeld = false;
			if ( this.menuItems[this.menuIndex].equals( "开始游戏" ) == true ) {
				this.startNewGame();
			} else
				if ( this.menuItems[this.menuIndex].equals( "继续游戏" ) == true ) {
				// 继续游戏 checks store "rec" and starts the letterbox only when a record exists.
				try {
					RecordStore recordStore = RecordStore.openRecordStore(
							"rec", true );
					if ( recordStore.getNumRecords() > 0 ) {
						this.pendingSave = true;
						this.switchScene( -1, 9 );
					} else {
						String[] array = new String[2];
						array[0] = "无记录档";
						array[1] = "返回";
						this.showNotice( array, 2, 0 );
					}
					recordStore.closeRecordStore();
				} catch ( RecordStoreFullException e ) {
					e.printStackTrace();
				} catch ( RecordStoreNotFoundException e ) {
					e.printStackTrace();
				} catch ( RecordStoreException e ) {
					e.printStackTrace();
				}
			} else
				if ( this.menuItems[this.menuIndex].equals( "游戏帮助" ) == true ) {
				this.switchScene( 0, 4 );
			} else
				if ( this.menuItems[this.menuIndex].equals( "关于游戏" ) == true ) {
				this.switchScene( 0, 5 );
			} else
				if ( this.menuItems[this.menuIndex].equals( "游戏设置" ) == true ) {
				this.switchScene( 0, 3 );
			} else
				if ( this.menuItems[this.menuIndex].equals( "更多游戏" ) == true ) {
				try {
					// After the platform request the game pauses, so the player comes back to the
					// pause screen.
					this.midlet.platformRequest( "http://3g.moregames.example" );
				} catch ( ConnectionNotFoundException e ) {
					e.printStackTrace();
				}
				if ( this.state != 99988 ) {
					this.savedState = this.state;
				}
				this.state = 99988;
			} else
				if ( this.menuItems[this.menuIndex].equals( "退出游戏" ) == true ) {
				this.state = 9977;
			}
		}
		int dy = this.imageLoader.computeMargin( this.screenHeight, 50, 320 );
		if ( this.titleImage != null
				&& this.menuScroll < this.titleImage.getHeight() + dy ) {
			// menuScroll moves a third of the remaining gap each frame: a gap of 90 gives steps of
			// 30, then 20, then 13. The step rounds to 0 once less than 3 pixels remain.
			this.menuScroll += ( this.titleImage.getHeight() + dy - this.menuScroll ) / 3;
		}
		if ( this.menuBarImage != null
				&& this.bottomImageY > this.screenHeight
						- this.menuBarImage.getHeight() - dy ) {
			this.bottomImageY -= ( this.bottomImageY - ( this.screenHeight
					- this.menuBarImage.getHeight() - dy ) ) / 3;
		}
	}

	/**
	 * New game: no save is read, then the letterbox runs, and its end creates the new-game data.
	 */
	private void startNewGame() {
		this.pendingSave = false;
		this.switchScene( -1, 9 );
	}

	protected void updateLetterbox() {
		// The bars grow by a third of the gap to half the screen, at least one pixel per frame. On
		// 204 pixels they go 0, 34, 56, 71 and on.
		if ( this.barHeight < this.screenHeight >> 1 ) {
			int delta = ( ( this.screenHeight >> 1 ) - this.barHeight ) / 3;
			if ( delta == 0 ) {
				delta = 1;
			}
			this.barHeight += delta;
		} else {
			// Once the bars meet: with a save, state 3 is loaded and the save is read at step 51;
			// with cutsceneDone, the story is loaded; otherwise new-game data is created and state
			// 3 is loaded.
			this.switchScene( 9, 0 );
			if ( this.pendingSave == true ) {
				this.changeState( 2, 3, 1 );
			} else if ( this.cutsceneDone == true ) {
				this.changeState( 3, 4, 0 );
			} else {
				this.prepareStage();
				this.changeState( 2, 3, 1 );
			}
		}
	}

    /**
     * Advances one game frame: screen effects, HUD, input, per-actor physics and terrain probes,
     * pickups, melee resolution, then stage-start dialogs. actors and actors[playerIndex] are
     * dereferenced unguarded in the input and actor loops, so both must be set before this runs.
     */
    protected void tick() {
        if (drawingLines) {
            // A line past the right edge is replaced by a new one starting off the left edge, with
            // a random length of 50 to 200 and a speed of 30 to 80 pixels per frame. The loop then
            // stops for that frame.
            for (int i = 0; i < particles.size(); i++) {
                int[] particle = (int[]) particles.elementAt(i);
                if (particle[0] > screenWidth) {
                    particles.removeElementAt(i);
                    int length = imageLoader.randomRange(50, 200);
                    int[] fresh = new int[]{0 - length, imageLoader.randomRange(0, screenHeight), length, imageLoader.randomRange(30, 80)};
                    particles.addElement(fresh);
                    break;
                }

                particle[0] += particle[3];
            }
        }

        if (flashing) {
            // Alternates white and black each frame and ends once flashFrame has passed 4.
            if (flashFrame % 2 == 0) {
                flashColor = 16777215;
            } else {
                flashColor = 0;
            }

            if (flashFrame++ > 4) {
                flashing = false;
                flashFrame = 0;
            }
        }

        if (flashActive) {
            if (flashFrame % 2 == 0) {
                flashColor = 16777215;
            } else {
                flashColor = 0;
            }

            if (flashFrame++ > 2) {
                flashActive = false;
                flashFrame = 0;
            }
        }

        // Screen effects follow the player's current effect type
        if (actors != null && playerIndex < actors.length && actors[playerIndex].effectActive) {
            // Effect types 1, 3 and 6 shake the screen, type 2 shows speed lines, and types 3 and
            // 6 also flash.
            if (actors[playerIndex].effectType == 1 || actors[playerIndex].effectType == 3 || actors[playerIndex].effectType == 6) {
                shaking = true;
                shakeX = imageLoader.randomRange(-4, 4);
                shakeY = imageLoader.randomRange(-4, 4);
            } else if (shaking) {
                shaking = false;
                shakeX = 0;
                shakeY = 0;
            }

            if (actors[playerIndex].effectType == 2) {
                if (!drawingLines) {
                    drawingLines = true;
                    for (int i = 0; i < 20; i++) {
                        int length = imageLoader.randomRange(50, 200);
                        int[] particle = new int[]{0 - length, imageLoader.randomRange(0, screenHeight), length, imageLoader.randomRange(30, 80)};
                        particles.addElement(particle);
                    }
                }
            } else if (drawingLines) {
                drawingLines = false;
                particles.removeAllElements();
            }

            if (actors[playerIndex].effectType == 3 || actors[playerIndex].effectType == 6) {
                if (!flashing) {
                    flashing = true;
                }
            } else if (flashing) {
                flashing = false;
            }
        } else if (actors != null && playerIndex < actors.length && !actors[playerIndex].effectActive) {
            if (shaking) {
                shaking = false;
                shakeX = 0;
                shakeY = 0;
            }

            if (drawingLines) {
                drawingLines = false;
                particles.removeAllElements();
            }
        }

        if (effects != null) {
            effects.update();
        }

        if (damageNumbers != null) {
            damageNumbers.update();
        }

        // While an intro dialog is pending on section 0 of the town or of stage 1, the player's
        // keys are ignored.
        boolean blocked = false;
        if (currentStage == 1) {
            if (sectionIndex == 0) {
                if (dungeonIntroPending) {
                    blocked = true;
                }
            }
        }

        if (currentStage == 0) {
            if (sectionIndex == 0) {
                if (townIntroPending) {
                    blocked = true;
                }
            }
        }

        if (!blocked) {
            if (keyRightSoftPressed) {
                keyRightSoftPressed = false;
                // Copies the main menu entries into a fresh array so edits to activeMenu leave
                // mainMenu unchanged.
                activeMenu = new String[mainMenu.length];

                for (int i = 0; i < activeMenu.length; i++) {
                    activeMenu[i] = mainMenu[i];
                }

                switchScene(0, 6);
            }

            if (keyLeftSoftHeld) {
                keyLeftSoftHeld = false;
            }

            // Key 7 uses quick item 0 and key 9 uses quick item 1. The bag row found becomes
            // slotCursor, which useSelectedItem reads.
            if (keyDigit7Held) {
                keyDigit7Held = false;
                // Quick-use slot 0. findBagIndex returns -1 when the item is absent, and then nothing
                // is used.
                slotCursor = findBagIndex(quickItems[0][1]);
                if (slotCursor != -1) {
                    useSelectedItem();
                }
            }

            if (keyDigit9Held) {
                keyDigit9Held = false;
                slotCursor = findBagIndex(quickItems[1][1]);
                if (slotCursor != -1) {
                    useSelectedItem();
                }
            }

            // Up or 2 jumps and drops a skill effect that has finished.
            if (keyUpHeld || keyDigit2Held) {
                keyDigit2Held = false;
                keyUpHeld = false;
                actors[playerIndex].jump();
                clearSkillEffect();
            }

            // Keys 1 and 3 jump once per press, and walk left or right unless a key for the other
            // side is held.
            if (keyDigit1Held) {
                if (diagonalJumpReady) {
                    actors[playerIndex].jump();
                    diagonalJumpReady = false;
                }

                if (!keyRightHeld && !keyDigit6Held && !keyDigit3Held) {
                    actors[playerIndex].moveLeft();
                }

                clearSkillEffect();
            }

            if (keyDigit3Held) {
                if (diagonalJumpReady) {
                    actors[playerIndex].jump();
                    diagonalJumpReady = false;
                }

                if (!keyLeftHeld && !keyDigit4Held && !keyDigit1Held) {
                    actors[playerIndex].moveRight();
                }

                clearSkillEffect();
            }

            // Releasing 1 or 3 re-arms the jump and stops walking.
            if (keyDigit1Released) {
                keyDigit1Released = false;
                diagonalJumpReady = true;
                actors[playerIndex].stopWalking();
            }

            if (keyDigit3Released) {
                keyDigit3Released = false;
                diagonalJumpReady = true;
                actors[playerIndex].stopWalking();
            }

            if (keyDownHeld || keyDownReleased) {
                keyDownReleased = false;
                keyDownHeld = false;
                actors[playerIndex].crouch();
            }

            // Holding left and right at once moves neither way.
            if (keyLeftHeld || keyDigit4Held) {
                if (!keyRightHeld && !keyDigit6Held) {
                    actors[playerIndex].moveLeft();
                }

                clearSkillEffect();
            }

            if (keyRightHeld || keyDigit6Held) {
                if (!keyLeftHeld && !keyDigit4Held) {
                    actors[playerIndex].moveRight();
                }

                clearSkillEffect();
            }

            if (keyLeftReleased || keyDigit4Released) {
                keyDigit4Released = false;
                keyLeftReleased = false;
                // The walk ends here only when no other move key (1, right, 6) is held, so letting
                // go of left does not end a walk that another key still holds.
                if (!keyDigit1Held && !keyRightHeld && !keyDigit6Held) {
                    actors[playerIndex].stopWalking();
                }
            }

            if (keyRightReleased || keyDigit6Released) {
                keyDigit6Released = false;
                keyRightReleased = false;
                if (!keyDigit3Held && !keyLeftHeld && !keyDigit4Held) {
                    actors[playerIndex].stopWalking();
                }
            }

            // In a dungeon, fire attacks on every frame it is held. In town it looks for a
            // townsperson within reach, loads that townsperson's menu and opens one of their
            // dialogs at random, which then returns to menu scene 6.
            if (keyFireHeld || keyDigit5Held) {
                if (currentStage != 0) {
                    actors[playerIndex].attack();
                } else {
                    townspersonIndex = findTownspersonAt(actors[playerIndex].worldX, actors[playerIndex].worldY);
                    if (townspersonIndex != -1) {
                        setActiveMenu(npcMenus[townspersonIndex]);
                        int pick = imageLoader.randomRange(0, StageData.dialogIds[townspersonIndex].length - 1);
                        openDialog(StageData.dialogIds[townspersonIndex][pick], 6);
                    }
                }
            }

            if (keyDigit0Held) {
                keyDigit0Held = false;
                if (currentStage != 0) {
                    // Skill results 5 and 4 show the popups -6 and -8.
                    int result = actors[playerIndex].useSkill(0);
                    if (result == 5) {
                        effects.show(-6, 0, actors[playerIndex]);
                    } else if (result == 4) {
                        effects.show(-8, 0, actors[playerIndex]);
                    }
                }
            }

            if (keyStarHeld) {
                keyStarHeld = false;
                if (currentStage != 0) {
                }
            }

            if (keyPoundHeld) {
                keyPoundHeld = false;
                if (currentStage != 0) {
                }

                // Pound goes to the next section, or reloads the last one, through a full load.
                if (sectionIndex < StageData.sections[currentStage].length - 1) {
                    ++sectionIndex;
                    changeState(state, 3, 2);
                } else {
                    changeState(state, 3, 2);
                }
            }
        }

        // Per-actor step: AI, movement update, step and tile probes, animation, removal of dead
        // units that are off screen, and position fixes against the map.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                if (actors[i] instanceof BossEntity) {
                    // BossEntity units think toward the hero. On stages 20 to 22, a kind-10
                    // MonsterEntity that is ready to respawn is moved to a random spawn point,
                    // centred in its tile column with its feet at the tile's bottom.
                    actors[i].think(actors[playerIndex]);
                    if ((currentStage == 20 || currentStage == 21 || currentStage == 22)
                            && actors[i].kind == 10
                            && actors[i] instanceof MonsterEntity
                            && actors[i].respawnMode < 2) {
                        if (actors[i].respawnMode == 0 && actors[i].respawnReady) {
                            int spawn = imageLoader.randomRange(0, Constants.spawnPoints.length - 1);
                            int spawnX = Constants.spawnPoints[spawn][0] * tileMap.tileSize + (tileMap.tileSize >> 1);
                            int spawnY = Constants.spawnPoints[spawn][1] * tileMap.tileSize + tileMap.tileSize;
                            actors[i].teleport(spawnX, spawnY);
                        } else if (actors[i].respawnMode == 1 && actors[i].respawnPending) {
                            int spawn = imageLoader.randomRange(0, Constants.spawnPoints.length - 1);
                            int spawnX = Constants.spawnPoints[spawn][0] * tileMap.tileSize + (tileMap.tileSize >> 1);
                            int spawnY = Constants.spawnPoints[spawn][1] * tileMap.tileSize + tileMap.tileSize;
                            actors[i].teleport(spawnX, spawnY);
                        }
                    }
                }

                actors[i].update();
                // Non-monsters on the ground check both sides for a one-tile step up: own tile
                // open, tile below solid, tile beside solid, and the tile above that one open.
                if (!actors[i].jumping && !(actors[i] instanceof MonsterEntity)) {
                    int side = 1;
                    if (isWalkable(actors[i].worldX, actors[i].worldY)
                            && !isWalkable(actors[i].worldX, actors[i].worldY + tileMap.tileSize)
                            && !isWalkable(actors[i].worldX + side * tileMap.tileSize, actors[i].worldY)
                            && isWalkable(
                            actors[i].worldX + side * tileMap.tileSize,
                            actors[i].worldY - tileMap.tileSize
                    )) {
                        actors[i].setOnStep(true);
                    }

                    int otherSide = -1;
                    if (isWalkable(actors[i].worldX, actors[i].worldY)
                            && !isWalkable(actors[i].worldX, actors[i].worldY + tileMap.tileSize)
                            && !isWalkable(actors[i].worldX + otherSide * tileMap.tileSize, actors[i].worldY)
                            && isWalkable(
                            actors[i].worldX + otherSide * tileMap.tileSize,
                            actors[i].worldY - tileMap.tileSize
                    )) {
                        actors[i].setOnStep(true);
                    }
                }

                if (!(actors[i] instanceof MonsterEntity)) {
                    // Sets the tile columns to the left and right of the unit, -1 where its body
                    // would not fit, and whether its head, its feet and the tile below are open.
                    actors[i].setCenterTile(columnOf(actors[i], actors[i].worldX));
                    if (actors[i].targetX < actors[i].worldX && actors[i].targetX >= 0) {
                        actors[i].setLeftTile(columnOf(actors[i], actors[i].targetX));
                    } else {
                        actors[i].setLeftTile(columnOf(actors[i], actors[i].worldX - actors[i].stepX));
                    }

                    if (actors[i].targetX > actors[i].worldX && actors[i].targetX < tileMap.columns * tileMap.tileSize) {
                        actors[i].setRightTile(columnOf(actors[i], actors[i].targetX));
                    } else {
                        actors[i].setRightTile(columnOf(actors[i], actors[i].worldX + actors[i].stepX));
                    }

                    actors[i].setHeadFree(isWalkable(actors[i].worldX, actors[i].worldY - actors[i].height));
                    actors[i].setFeetFree(isWalkable(actors[i].worldX, actors[i].worldY + 1));
                    actors[i].setBelowFree(isWalkable(actors[i].worldX, actors[i].worldY + 1 + tileMap.tileSize));
                }

                actors[i].animate();
                // Dead units that have left the screen are removed, except at the last section or
                // once the bosses are down.
                if (!bossesDefeated && sectionIndex < StageData.sections[currentStage].length - 1 && actors[i].dead && !actors[i].removed) {
                    if (actors[i].localX + tileMap.offsetX < 0 || actors[i].localX + tileMap.offsetX > screenWidth) {
                        actors[i].remove();
                    }

                    if (actors[i].localY + tileMap.offsetY < 0
                            || actors[i].localY - actors[i].height + tileMap.offsetY > screenHeight) {
                        actors[i].remove();
                    }
                }

                if (actors[i] instanceof Player) {
                    actors[i].updateTime(fieldTime);
                }

                // Lift an actor stuck inside a solid tile onto that tile's top
                int previousY = actors[i].worldY;
                while (!isWalkable(actors[i].worldX, actors[i].worldY) && !(actors[i] instanceof MonsterEntity)) {
                    actors[i].setPosition(
                            actors[i].worldX,
                            actors[i].worldY / tileMap.tileSize * tileMap.tileSize - 1
                    );
                }

                // Keep actors walking over a one-tile step attached to the ground
                if (actors[i].jumpState == 0 && !(actors[i] instanceof MonsterEntity)) {
                    int stepAhead = 0;
                    int stepBehind = 0;
                    int direction = -1;
                    if (actors[i].facing == 1) {
                        direction = 1;
                    }

                    if (isWalkable(actors[i].worldX, actors[i].worldY)
                            && !isWalkable(actors[i].worldX, actors[i].worldY + tileMap.tileSize)
                            && isWalkable(
                            actors[i].worldX + direction * tileMap.tileSize,
                            actors[i].worldY + tileMap.tileSize
                    )
                            && !isWalkable(
                            actors[i].worldX + direction * tileMap.tileSize,
                            actors[i].worldY + 2 * tileMap.tileSize
                    )) {
                        stepAhead = 1;
                    } else if (isWalkable(actors[i].worldX, actors[i].worldY)
                            && !isWalkable(actors[i].worldX, actors[i].worldY + tileMap.tileSize)
                            && isWalkable(
                            actors[i].worldX + -direction * tileMap.tileSize,
                            actors[i].worldY + tileMap.tileSize
                    )
                            && !isWalkable(
                            actors[i].worldX + -direction * tileMap.tileSize,
                            actors[i].worldY + 2 * tileMap.tileSize
                    )) {
                        stepBehind = 1;
                    }

                    if (stepAhead != 0) {
                        int offset;
                        if (actors[i].facing == 0) {
                            // Stepping down ahead: when the unit has just been lifted, it is put
                            // into the next tile row, lower the further it is across the tile.
                            // With 16-pixel tiles, x 100 facing 0 gives an offset of 16 - 4 - 1 =
                            // 11, so y 47 becomes 32 + 16 + 11 = 59.
                            offset = tileMap.tileSize - actors[i].worldX % tileMap.tileSize - 1;
                        } else {
                            offset = actors[i].worldX % tileMap.tileSize - 1;
                        }

                        if (previousY > actors[i].worldY) {
                            actors[i].setPosition(
                                    actors[i].worldX,
                                    actors[i].worldY / tileMap.tileSize * tileMap.tileSize + tileMap.tileSize + offset
                            );
                        }

                        actors[i].setOnStep(true);
                    }

                    if (stepBehind != 0) {
                        int offset;
                        if (actors[i].facing == 0) {
                            offset = actors[i].worldX % tileMap.tileSize - 1;
                        } else {
                            offset = tileMap.tileSize - actors[i].worldX % tileMap.tileSize - 1;
                        }

                        actors[i].setPosition(
                                actors[i].worldX,
                                actors[i].worldY / tileMap.tileSize * tileMap.tileSize + tileMap.tileSize + offset
                        );
                        actors[i].setOnStep(true);
                    }

                    if (stepAhead == 0 && stepBehind == 0) {
                        actors[i].setOnStep(false);
                    }
                } else {
                    actors[i].setOnStep(false);
                }
            }
        }

        // The camera follows followedIndex, then the on-screen list is rebuilt so that melee and
        // drawing use this frame's positions.
        clearActorMarkers(followedIndex);
        tileMap.scrollTo(actors[followedIndex].worldX, actors[followedIndex].worldY);
        collectVisible();
        if (backDivisorX != 0) {
            // Integer division counts how many backDivisorX widths the camera has scrolled.
            backScrollX = tileMap.offsetX / backDivisorX;
        }

        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].setOffset(tileMap.offsetX, tileMap.offsetY);
            }
        }

        if (guides != null) {
            for (int i = 0; i < guides.length; i++) {
                if (guides[i] != null) {
                    // Guides turn to face the player; setCenterTile is used here as the facing
                    // setter.
                    if (guides[i].worldX > actors[playerIndex].worldX && guides[i].facing == 0) {
                        guides[i].setCenterTile(1);
                    } else if (guides[i].worldX < actors[playerIndex].worldX && guides[i].facing == 1) {
                        guides[i].setCenterTile(0);
                    }

                    guides[i].animate();
                    guides[i].setOffset(tileMap.offsetX, tileMap.offsetY);
                }
            }
        }

        // Hero actions 4 and 5 show the skill effect at the hero's position, and action 5 points
        // it against the hero's facing. The effect restarts when it has drifted off the hero or
        // its direction differs.
        if (actors != null) {
            if (actors[playerIndex].action == 4) {
                if (skillEffect == null) {
                    skillEffect = new EntityList();
                    skillEffect.start(0, actors[playerIndex].worldX, actors[playerIndex].worldY);
                } else if (skillEffect.direction != 0 || skillEffect.x != actors[playerIndex].worldX || skillEffect.y != actors[playerIndex].worldY) {
                    skillEffect.start(0, actors[playerIndex].worldX, actors[playerIndex].worldY);
                }
            }

            if (actors[playerIndex].action == 5) {
                if (skillEffect == null) {
                    skillEffect = new EntityList();
                    int direction = 1;
                    if (actors[playerIndex].facing == 1) {
                        direction = -1;
                    }

                    skillEffect.start(direction, actors[playerIndex].worldX, actors[playerIndex].worldY);
                } else {
                    int direction = 1;
                    if (actors[playerIndex].facing == 1) {
                        direction = -1;
                    }

                    if (skillEffect.direction != direction || skillEffect.x != actors[playerIndex].worldX || skillEffect.y != actors[playerIndex].worldY) {
                        skillEffect.start(direction, actors[playerIndex].worldX, actors[playerIndex].worldY);
                    }
                }
            }
        }

        if (skillEffect != null) {
            skillEffect.setOffset(tileMap.offsetX, tileMap.offsetY);
            skillEffect.update();
        }

        updateGuides();
        if (mapEffects != null) {
            for (int i = 0; i < mapEffects.length; i++) {
                // Every mapEffects entry is dereferenced without a null check.
                mapEffects[i].setOffset(tileMap.offsetX, tileMap.offsetY);
                mapEffects[i].update();
                if (mapEffects[i].type == 0
                        && !actors[playerIndex].dead
                        && !actors[playerIndex].hurt) {
                    // portalTouched debounces the contact so the scene switch fires once per touch,
                    // re-armed only after the sprites separate.
                    if (!portalTouched) {
                        if (mapEffects[i].intersects(actors[playerIndex].sprite)) {
                            if (pendingStart) {
                                pendingStart = false;
                                switchScene(0, 1);
                            } else {
                                switchScene(0, 1);
                            }

                            portalTouched = true;
                        }
                    } else if (!mapEffects[i].intersects(actors[playerIndex].sprite)) {
                        portalTouched = false;
                    }
                }
            }
        }

        if (effectManager != null) {
            effectManager.update(this);
            // Pickups the hero touches go into the bag. On success -9 is shown with the item id
            // and the pickup is removed; with a full bag -5 is shown and the pickup stays in
            // place.
            EffectManager[] pickups = effectManager.pickUp(actors[playerIndex]);
            if (pickups != null) {
                for (int i = 0; i < pickups.length; i++) {
                    if (addToSlots(bagSlots, pickups[i].itemId, pickups[i].count, pickups[i].grade) == 0) {
                        effects.show(-9, pickups[i].itemId, actors[playerIndex]);
                        effectManager.remove(pickups[i]);
                    } else {
                        effects.show(-5, 0, actors[playerIndex]);
                    }
                }
            }
        }

        // Melee combat between every pair of living actors
        for (int i = 0; i < actorCount; i++) {
            if (!actors[entityOrder[i]].dead) {
                for (int j = 0; j < actorCount; j++) {
                    if (!actors[entityOrder[j]].dead) {
                        // wasDead is taken before the hit, so a change afterwards shows that this
                        // hit killed the target.
                        boolean wasDead = actors[entityOrder[j]].dead;
                        if (i != j
                                && (
                                !(actors[entityOrder[i]] instanceof BossEntity)
                                        || !(actors[entityOrder[j]] instanceof BossEntity)
                        )) {
                            if (actors[entityOrder[i]].canHit(actors[entityOrder[j]])) {
                                int chance = actors[entityOrder[i]].hitChance(actors[entityOrder[j]]);
                                if (imageLoader.randomRange(0, 100) > chance) {
                                    effects.show(-1, 0, actors[entityOrder[j]]);
                                } else {
                                    int roll = imageLoader.randomRange(0, 100);
                                    int damage = actors[entityOrder[i]].damageTo(actors[entityOrder[j]]);
                                    int knockback = actors[entityOrder[i]].getKnockback();
                                    int stun = actors[entityOrder[i]].getStunTime();
                                    int hitKind = 2;
                                    if (roll < actors[entityOrder[i]].getCritChance()) {
                                        hitKind = 1;
                                        damage = damage * actors[entityOrder[i]].getCritPercent() / 100;
                                        if (actors[entityOrder[i]] instanceof Player) {
                                            flashActive = true;
                                        }
                                    }

                                    effects.show(hitKind, damage, actors[entityOrder[j]]);
                                    if (actors[entityOrder[i]] instanceof Player) {
                                        damageNumbers.addHit();
                                        if (damageNumbers.count > bestCombo) {
                                            bestCombo = damageNumbers.count;
                                        }

                                        if (damage > bestHit) {
                                            bestHit = damage;
                                        }
                                    }

                                    // Bosses take the attacker's knockback and stun, from the
                                    // attacker's x. Other targets take knockback 20 and no stun,
                                    // from their own x.
                                    if (actors[entityOrder[j]] instanceof BossEntity) {
                                        actors[entityOrder[j]].takeHit(
                                                actors[entityOrder[i]].worldX,
                                                damage,
                                                knockback,
                                                stun,
                                                actors[entityOrder[i]]
                                        );
                                        if (actors[entityOrder[j]].kind == 10) {
                                            banner.show(actors[entityOrder[j]], icons[3]);
                                        }
                                    } else {
                                        actors[entityOrder[j]].takeHit(
                                                actors[entityOrder[j]].worldX,
                                                damage,
                                                20,
                                                0,
                                                actors[entityOrder[i]]
                                        );
                                    }

                                    // Kills are counted here only for BossEntity targets: the kill
                                    // total, quest kills, and experience multiplied by expSaved.
                                    if (actors[entityOrder[j]] instanceof BossEntity
                                            && actors[entityOrder[j]].dead != wasDead) {
                                        if (actors[entityOrder[j]].elite) {
                                        }

                                        ++killTotal;
                                        countKill(actors[entityOrder[j]].kind);
                                        // Experience comes from the victim scaled by the saved
                                        // exp multiplier expSaved.
                                        int reward =
                                                actors[entityOrder[j]].expFor(actors[playerIndex])
                                                        * expSaved;
                                        if (reward > 0) {
                                            effects.show(-3, reward, actors[playerIndex]);
                                        }

                                        // The level-up popup is decided before addExp, from the
                                        // current exp plus the reward.
                                        if (actors[playerIndex].exp + reward >= actors[playerIndex].expToNext) {
                                            effects.show(-2, 0, actors[playerIndex]);
                                        }

                                        actors[playerIndex].addExp(reward);
                                        // When no kind-10 unit is left alive, the battle is won.
                                        // Every other live unit except the hero and decoys then
                                        // dies, and each of those kills is counted and paid.
                                        if (hasBoss && !bossesDefeated) {
                                            boolean allDown = true;

                                            for (int k = 0; k < actors.length; k++) {
                                                if (actors[k] != null && actors[k].kind == 10 && !actors[k].dead) {
                                                    allDown = false;
                                                }
                                            }

                                            if (allDown) {
                                                bossesDefeated = true;
                                                battleWon = true;
                                            }
                                        }

                                        if (bossesDefeated) {
                                            for (int k = 0; k < actors.length; k++) {
                                                if (actors[k] != null
                                                        && !(actors[k] instanceof Player)
                                                        && !(actors[k] instanceof Decoy)
                                                        && !actors[k].dead) {
                                                    actors[k].takeHit(
                                                            actors[playerIndex].worldX,
                                                            actors[k].hp,
                                                            0,
                                                            0,
                                                            actors[playerIndex]
                                                    );
                                                    ++killTotal;
                                                    countKill(actors[k].kind);
                                                    int bonus =
                                                            actors[k].expFor(actors[playerIndex])
                                                                    * expSaved;
                                                    if (actors[playerIndex].exp + bonus >= actors[playerIndex].expToNext) {
                                                        effects.show(
                                                                -2,
                                                                0,
                                                                actors[playerIndex]
                                                        );
                                                    }

                                                    actors[playerIndex].addExp(bonus);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Touching another unit hurts the hero by that unit's damage, with
                            // knockback 20 from its x. This is checked even when no attack landed.
                            if (actors[entityOrder[i]] instanceof Player
                                    && actors[entityOrder[i]].isTouching(actors[entityOrder[j]])) {
                                int contactDamage = actors[entityOrder[j]].damageTo(actors[entityOrder[i]]);
                                effects.show(2, contactDamage, actors[entityOrder[i]]);
                                actors[entityOrder[i]].takeHit(
                                        actors[entityOrder[j]].worldX,
                                        contactDamage,
                                        20,
                                        0,
                                        actors[entityOrder[i]]
                                );
                            }
                        }
                    }
                }
            }
        }

        // Hides the banner when its unit dies.
        if (banner != null && !banner.closed) {
            int index = banner.actorIndex;
            if (index >= 0 && index < actors.length && actors[index].dead) {
                banner.hide();
            }
        }

        // The intro dialogs open once, when the hero stands idle on frame 0: dialog 0 on stage 1
        // and dialog 1 in town, both returning to scene 0.
        if (dungeonIntroPending
                && currentStage == 1
                && sectionIndex == 0
                && actors != null
                && actors[playerIndex].action == 0
                && actors[playerIndex].sprite.getFrame() == 0) {
            openDialog(0, 0);
            dungeonIntroPending = false;
        }

        if (townIntroPending
                && currentStage == 0
                && sectionIndex == 0
                && actors != null
                && actors[playerIndex].action == 0
                && actors[playerIndex].sprite.getFrame() == 0) {
            openDialog(1, 0);
            townIntroPending = false;
        }
    }

    /**
     * Portal prompt (scene 1): fire acts on 确定 or 返回, up and down move between them, and left and
     * right scroll the title.
     */
    protected void updatePortalConfirm() {

        updatePanels();

        if (keyLeftSoftHeld) { //处理按键返回
            keyLeftSoftHeld = false;
            switchScene(1, 0);
            actors[playerIndex].resetInput();
        }

        if (keyFireHeld || keyDigit5Held) { //点击确定
            keyDigit5Held = false;
            keyFireHeld = false;
            switch (selectedIndex) {
                case 0:
                {
                    switchScene(1, 0);
                    // A nonzero stage means a stage is already under way. It resumes with
                    // sectionIndex advanced instead of opening the area menu.
                    if (currentStage != 0) {
                        sectionIndex++;
                        changeState(3, 3, 1); //刷新游戏状态
                        break;
                    }

                    DialogAction[] diaActions;

                    if (reincarnationUnlocked) {
                        diaActions = new DialogAction[5];
                    } else {
                        diaActions = new DialogAction[4];
                    }

                    for (int i = 0; i < diaActions.length; i++) { //对话动作
                        final int index = i;
                        diaActions[i] = new DialogAction() {
                            public void execute(Menu menu, GameCanvas canvas) {
                                menu.closed = true;
                                actors[playerIndex].resetInput();

                                if (index < Constants.AREA_NAMES.length) {
                                    copyId = index;

                                    // 等级足够才能进入该区域
                                    if (actors[playerIndex].level >= Constants.AREA_MIN_LEVELS[copyId]) {

                                        // The picked area is kept in copyLog and copyId goes back
                                        // to 0, so the stage id is STAGE_IDS[0][0][area][0].
                                        // switchScene(14, 0) frees the level-select images and
                                        // returns to scene 0 before the load of state 3 starts.
                                        areaIndex = 0;
                                        copyLog = copyId;
                                        copyRow = 0;
                                        copyId = 0;
                                        currentStage = Constants.STAGE_IDS[copyId][areaIndex][copyLog][0];
                                        sectionIndex = 0;
                                        switchScene(14, 0);
                                        changeState(3, 3, 1); //刷新游戏状态
                                    } else {
                                        String text = Constants.AREA_NAMES[copyId] + "对于现在的你来说太过危险，还不适合进入这里，请修炼到" + Constants.AREA_MIN_LEVELS[copyId] + "级以上再来吧";
                                        showNotice(new String[]{text, "返回"}, 2, 0);
                                    }
                                } else {
                                    copyId = 0;

                                    if (reincarnationUnlocked && index == 3) {
                                        showDungeonWarning();
                                    }
                                }
                            }
                        };
                    }
                    if (dialog == null) {
                        dialog = new Menu();
                    }

                    String[] options;

                    if (!reincarnationUnlocked) {
                        options = new String[4];
                    } else {
                        options = new String[5];
                    }
                    for (int i = 0; i < options.length; i++) {
                        if (i < Constants.AREA_NAMES.length) {
                            options[i] = Constants.AREA_NAMES[i];
                        } else {
                            options[i] = "轮回幻镜";
                        }
                    }
                    // The last option is always overwritten with "返回". With 4 options that is
                    // index 3, so "轮回幻镜" only survives when there are 5, at index 3. This matches
                    // the showDungeonWarning call on index 3.
                    options[options.length - 1] = "返回";
                    dialog.open(0, 0, options, diaActions, this);
                }
                break;
                case 1: {
                    switchScene(1, 0); // 返回
                    actors[playerIndex].resetInput();
                }
                break;
            }
        }

        if (keyUpHeld || keyDigit2Held) {
            keyDigit2Held = false;
            keyUpHeld = false;

            panels[1 + selectedIndex].setSelected(false);
            // selectedIndex stays between 0 and 1, the two buttons.
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (keyDownHeld || keyDigit8Held) {
            keyDigit8Held = false;
            keyDownHeld = false;
            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex < 1) {
                selectedIndex++;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (keyLeftHeld || keyDigit4Held) {
            keyDigit4Held = false;
            keyLeftHeld = false;
            panels[0].scrollUp();
        }

        if (keyRightHeld || keyDigit6Held) {
            keyDigit6Held = false;
            keyRightHeld = false;
            panels[0].scrollDown();
        }
    }

    /**
     * 修改游戏中角色状态变化
     */
    protected void updateGameOver() {

        // Game over (scene 2): the world keeps ticking while countdownTicks runs, 20 ticks at one
        // every 4 frames as queued by switchScene, and then the panels appear.
        if (countdownTicks > 0) {
            if (tickCounter++ > tickDelay) {
                tickCounter = 0;
                try {
                    tick();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                // countdownTicks counts the remaining ticks. The end panels are built only on the tick
                // that brings it to 0.
                countdownTicks--;
                if (countdownTicks == 0) {
                    if (panels != null) {
                        panels = null;
                    }
                    panels = new Button[2];
                    // A title panel plus one 退出游戏 button that slides in from the left; fire with
                    // selectedIndex 0 goes to the title menu.
                    panels[0] = new Button(panelImages[3], Updatable.font, 1, 20, screenWidth, screenHeight);
                    panels[0].setText("您无力继续冒险", screenWidth >> 1, 10, 0);
                    panels[0].setBounds(
                            10,
                            panels[0].y,
                            screenWidth - 20,
                            panels[0].height);
                    panels[1] = new Button(panelImages[1], Updatable.font, Updatable.font.stringWidth("退出游戏")
                            + 4, 20, screenWidth, screenHeight);
                    panels[1].setText("退出游戏", 0 - panels[1].width, panels[0].targetY + panels[0].targetHeight
                            + 5, 0); //负位移是为了移入时的显示
                    panels[1].setBounds(screenWidth - panels[1].width >> 1, panels[1].y, panels[1].width,
                            panels[1].height);
                    selectedIndex = 0;
                    panels[1].setSelected(true);
                }
            }
        } else {

            updatePanels();
            if (keyFireHeld || keyDigit5Held) {
                keyDigit5Held = false;
                keyFireHeld = false;
                if (selectedIndex == 0) {
                    switchScene(2, 0);
                    changeState(3, 2, 1);
                } else if (selectedIndex == 1) {
                    DialogAction action = new DialogAction() {
                        public void execute(Menu menu, GameCanvas canvas) {
                            apply();
                        }

                        // Revival: the hero is alive again with full hp and 3000 of invincibility,
                        // and play returns to the field. It runs only if messageBox prompt 5 is
                        // accepted.
                        private void apply() {
                            actors[playerIndex].dead = false;
                            actors[playerIndex].revived = true;
                            actors[playerIndex].setHp(actors[playerIndex].maxHp);
                            actors[playerIndex].setInvincibleTime(3000);
                            switchScene(2, 0);
                        }
                    };
                    messageBox.show(5, action);

                }
            }

            if (keyLeftHeld || keyDigit4Held) {
                keyDigit4Held = false;
                keyLeftHeld = false;
                panels[0].scrollUp();
            }

            if (keyRightHeld || keyDigit6Held) {
                keyDigit6Held = false;
                keyRightHeld = false;
                panels[0].scrollDown();
            }
        }
    }

    private void setStatusText(String statusText) {
        // null turns the ticker off, since paintScreen and updateGame act only on a non-null
        // message.
        this.message = statusText;
        /* 提示文本从屏幕右边开始 */
        messageX = screenWidth;
    }

    /** 处理音效设置逻辑 */
    protected void updateSettings() {

        // Music prompt (scene 3) of the title menu and the field: 开启 plays music and 关闭 stops it.
        // Either choice, or back, returns to scene 0.
        updatePanels();

        if (keyLeftSoftHeld) {
            keyLeftSoftHeld = false;
            switchScene(1, 0);
        }

        if (keyFireHeld || keyDigit5Held) { //点击确定
            keyDigit5Held = false;
            keyFireHeld = false;
            switch (selectedIndex) {
                case 0: //开启音效
                {
                    soundManager.play(0);
                    soundOn = true;
                    switchScene(1, 0);
                }
                break;
                case 1: //关闭音效
                {
                    soundManager.stop();
                    soundOn = false;
                    switchScene(1, 0);
                }
                break;
            }
        }

        if (keyUpHeld || keyDigit2Held) {
            keyDigit2Held = false;
            keyUpHeld = false;

            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (keyDownHeld || keyDigit8Held) {
            keyDigit8Held = false;
            keyDownHeld = false;
            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex < 1) {
                selectedIndex++;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (keyLeftHeld || keyDigit4Held) {
            keyDigit4Held = false;
            keyLeftHeld = false;
            panels[0].scrollUp();
        }

        if (keyRightHeld || keyDigit6Held) {
            keyDigit6Held = false;
            keyRightHeld = false;
            panels[0].scrollDown();
        }
    }

    /** 处理帮助与关于文字画面 */
    protected void updateTextScreen() {
        // Help and about screens: fire on the only button or back returns to scene 0, and left and
        // right scroll the text.
        updatePanels();

        if (keyLeftSoftHeld) {

            keyLeftSoftHeld = false;
            switchScene(1, 0);
        }

        if (keyFireHeld || keyDigit5Held) { //点击确定
            keyDigit5Held = false;
            keyFireHeld = false;
            switch (selectedIndex) {
                case 0:
                {
                    switchScene(1, 0);
                }
                break;
            }
        }

        if (keyLeftHeld || keyDigit4Held) {
            keyDigit4Held = false;
            keyLeftHeld = false;
            panels[0].scrollUp();
        }

        if (keyRightHeld || keyDigit6Held) {
            keyDigit6Held = false;
            keyRightHeld = false;
            panels[0].scrollDown();
        }
    }

    /**
     * 修改角色菜单逻辑
     */
    protected void updateCharacterMenu() {
        // Menu scene 6: up and down wrap over activeMenu, fire runs the entry chosen by its label
        // text, and back returns to the field. 角色信息 and 系统 rebuild this scene with new labels
        // through switchScene(6, 6).
        updatePanels();

        if (keyLeftSoftHeld) { //处理按键返回
            keyLeftSoftHeld = false;
            switchScene(6, 0);
            actors[playerIndex].resetInput();
        }

        if (keyUpHeld || keyDigit2Held) { //上
            keyDigit2Held = false;
            keyUpHeld = false;
            panels[selectedIndex].setSelected(false);
            // Wraps upward: from 0 with 3 labels, (3 + -1) % 3 = 2.
            selectedIndex = (activeMenu.length + --selectedIndex)
                    % activeMenu.length; //循环向上选择
            panels[selectedIndex].setSelected(true);
        }

        if (keyDownHeld || keyDigit8Held) {//下
            keyDigit8Held = false;
            keyDownHeld = false;
            keyDigit2Held = false;
            keyUpHeld = false;
            panels[selectedIndex].setSelected(false);

            selectedIndex = ++selectedIndex % activeMenu.length;//循环向下选择

            panels[selectedIndex].setSelected(true);
        }

        if (keyFireHeld || keyDigit5Held) { //点击确定
            keyDigit5Held = false;
            keyFireHeld = false;

            if (activeMenu[selectedIndex].equals(MENU_RETURN)) {
                switchScene(6, 0);
                actors[playerIndex].resetInput();
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_INTERA)) {
                int pick = imageLoader.randomRange(0, StageData.dialogIds[townspersonIndex].length - 1);
                openDialog(StageData.dialogIds[townspersonIndex][pick], 6);
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_TREAT)) {
                actors[playerIndex].setHp(actors[playerIndex].maxHp);
                actors[playerIndex].setMp(actors[playerIndex].maxMp);
                showNotice(new String[]{"您的生命和魔法已完全恢复", "返回"}, 2, 0);
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_FORGET)) {
                forgetSkills();
                showNotice(new String[]{"您已遗忘所学的技能", "返回"}, 2, 0);
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_RESET)) {
                actors[playerIndex].resetStats();
                showNotice(new String[]{"属性已重置,可分配属性点 " + actors[playerIndex].attributePoints, "返回"}, 2, 0);
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_OPEN_STORAGE)) {
                openSlotScreen(16, 2);
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_UP_STORAGE)) {
                openSlotScreen(16, 2);
                // the panels stand in place at once under the message, which stops their slide
                for (int i = 0; i < layoutTable.length; i++) {
                    layoutTable[i][1] = layoutTable[i][3];
                    layoutTable[i][2] = layoutTable[i][4];
                }
                upgradeStore();
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_BUY)) {
                openSlotScreen(15, 0);
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_ENHANCE)) {
                openSlotScreen(17, 2);
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_QUESTION)) {
                openQuestMenu();
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_INFO)) {
                setActiveMenu(infoLabels);

                switchScene(6, 6);

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_STATE)) {
                switchScene(6, 10); //打开个人信息界面
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SKILL)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_BG)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_QUEST_LIST)) {
                switchScene(6, 0); //打开任务信息界面
                questUnread = false;
                // Clears the unread mark; with no quest taken, a notice says so.
                if (quests.size() == 0) {
                    showNotice(new String[]{"您没有接任何任务", "返回"}, 2,
                            0);
                }
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_QUEST_TOWN)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SYS)) {
                setActiveMenu(systemLabels);
                switchScene(6, 6);

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SAVE)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SYSTEM)) {
                switchScene(6, 3);

            } else if (activeMenu[selectedIndex].equals(MENU_EXIT_GAME)) {
                switchScene(6, 0);
                confirmReturnToMenu();
            } else {
                switchScene(6, 0);
                actors[playerIndex].resetInput();
            }

        }
    }

    /**
     * 遗忘技能: the skill rows of playerStats go back to how a new game starts them (initData: rows
     * 0 to 3 at 1, the others 0), and the hero reads them again.
     */
    private void forgetSkills() {
        for (int i = 0; i < Constants.skillTable.length; i++) {
            playerStats[i][0] = i < 4 ? 1 : 0;
        }
        actors[playerIndex].applyStats(playerStats);
    }

    /**
     * The task the current townsperson (townspersonIndex) gives now: the first of his records in
     * taskRecords that is not handed in yet (state 0; 1 once handed in), or null when he has none.
     */
    private int[] currentTask() {
        for (int j = 0; j < taskRecords[townspersonIndex].length; j++) {
            for (int k = 0; k < taskRecords[townspersonIndex][j].length; k++) {
                if (taskRecords[townspersonIndex][j][k][1] >= 0 && taskRecords[townspersonIndex][j][k][0] == 0) {
                    return taskRecords[townspersonIndex][j][k];
                }
            }
        }
        return null;
    }

    /** The record of a task in quests, null when it is not taken. */
    private int[] findQuest(int task) {
        for (int i = 0; i < quests.size(); i++) {
            if (((int[]) quests.elementAt(i))[1] == task) {
                return (int[]) quests.elementAt(i);
            }
        }
        return null;
    }

    /** 询问任务: the quest menu for the task of the townsperson, or says he has none. */
    private void openQuestMenu() {
        final int[] task = currentTask();
        if (task == null) {
            showNotice(new String[]{"我这里没有任务", "返回"}, 2, 0);
            return;
        }
        DialogAction[] actions = new DialogAction[questActions.length];
        for (int i = 0; i < actions.length; i++) {
            final int index = i;
            actions[i] = new DialogAction() {
                public void execute(Menu menu, GameCanvas canvas) {
                    menu.closed = true;
                    questAction(index, task);
                }
            };
        }
        if (dialog == null) {
            dialog = new Menu();
        }
        dialog.open(0, 0, questActions, actions, this);
    }

    /** Entry index of questActions (接任务 交任务 放弃任务 查看奖励道具 返回) for a task record. */
    private void questAction(int index, int[] task) {
        int[] quest = findQuest(task[1]);
        int[] reward = InputListener.TASK_REWARDS[task[1]];
        int row = findItemIndex(reward[0]);
        String text;
        if (index == 0 && quest != null) {
            text = "您已经接了这个任务";
        } else if (index == 0) {
            // Accepting a task zeroes the kill progress of each target; target progress sits at 5
            // + itemCount × 2 + 2 × target.
            for (int l = 0; l < task[3]; l++) {
                task[5 + task[2] * 2 + l * 2] = 0;
            }
            quests.addElement(task);
            questUnread = true;
            text = "您接受了任务";
        } else if (index == 3) {
            // 查看奖励道具 works without taking the task.
            text = "奖励道具: " + Drawable.itemNames[row] + " x" + reward[1] + " " + Drawable.itemTexts[row];
        } else if (index == 4) {
            return;
        } else if (quest == null) {
            text = "您还没有接这个任务";
        } else if (index == 2) {
            quests.removeElement(quest);
            text = "您放弃了任务";
        } else if (!taskMet(quest)) {
            text = "任务还没有完成";
        } else if (addToSlots(bagSlots, reward[0], reward[1], 0) != 0) {
            text = "包裹已满";
        } else {
            // Removes the required count from the first bag row of each item and marks the record
            // as handed in, so currentTask moves on to the next task.
            for (int l = 0; l < quest[2]; l++) {
                reduceSlotCount(bagSlots, findBagIndex(quest[4 + l * 2]), InputListener.TASK_ITEMS[quest[1]][l][1]);
            }
            quests.removeElement(quest);
            task[0] = 1;
            text = "任务完成,获得 " + Drawable.itemNames[row] + " x" + reward[1];
        }
        showNotice(new String[]{text, "返回"}, 2, 0);
    }

    /** True when the bag holds the items of the task and its targets are met. */
    private boolean taskMet(int[] quest) {
        // Refreshes each item's count in the record from the bag before comparing: needing 5 with
        // rows of 2 and 4 gives 6, so the item is met.
        boolean met = true;
        for (int l = 0; l < quest[2]; l++) {
            quest[5 + l * 2] = sumBagCounts(quest[4 + l * 2]);
            met &= quest[5 + l * 2] >= InputListener.TASK_ITEMS[quest[1]][l][1];
        }
        for (int l = 0; l < quest[3]; l++) {
            met &= quest[5 + quest[2] * 2 + l * 2] >= InputListener.TASK_TARGETS[quest[1]][l][1];
        }
        return met;
    }

    /** A unit of this kind died: the taken tasks that have it as a target count it. */
    private void countKill(int kind) {
        // Called once per kill from tick, with the dead unit's kind.
        for (int i = 0; i < quests.size(); i++) {
            int[] quest = (int[]) quests.elementAt(i);
            for (int l = 0; l < quest[3]; l++) {
                if (quest[4 + quest[2] * 2 + l * 2] == kind) {
                    quest[5 + quest[2] * 2 + l * 2]++;
                }
            }
        }
    }

    /**
     * 处理剧情对话
     */
    protected void updateStoryDialog() {
        updatePanels();
        /* 面板动画结束前不响应按键 */
        if (panels != null && panels[0].targetWidth != panels[0].width) {
            return;
        }

        if (storyDialog != null) {
            // A finished dialog runs callback if one is set and otherwise switches the scene.
            // Pressing back takes the same path early.
            if (storyDialog.finished) {
                if (callback != null) {
                    callback.execute(null, this);
                } else {
                    switchScene(7, 0);
                }
                return;
            }
            storyDialog.update();
            if (keyLeftSoftHeld) {
                keyLeftSoftHeld = false;
                if (callback != null) {
                    callback.execute(null, this);
                } else {
                    switchScene(7, 0);
                }
            }
            if (keyFireHeld || keyDigit5Held) { //点击确定
                keyDigit5Held = false;
                keyFireHeld = false;
                // Fire moves to the next line.
                storyDialog.next();

            }
        }
    }

    /**
     * 处理战斗评价数据流动
     */
    protected void updateResults() {

        // Results (scene 8): first the world ticks 13 times, once every 5 frames; then the
        // counters count up and the grade animators start one after another. Fire first completes
        // the current count, then leaves to the return-town prompt (scene 11).
        if (countdownTicks > 0) {
            if (tickCounter++ > tickDelay) {
                tickCounter = 0;
                try {
                    tick();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                countdownTicks--;
                if (countdownTicks == 0) {
                    if (skipRating) {
                        switchScene(-1, 9);
                    } else {
                        if (panels != null) {
                            panels = null;
                            System.gc();
                        }
                        panels = new Button[1];
                        panels[0] = new Button(panelImages[2], Updatable.font, 1, 20, screenWidth,
                                screenHeight);
                        panels[0].setText("", screenWidth >> 1, screenHeight >> 1, -1);
                        panels[0].setBounds(0, 0, screenWidth, screenHeight);
                        if (gradeAnimators != null) {
                            gradeAnimators = null;
                            System.gc();
                        }
                        gradeAnimators = new Animator[4];
                        // The screen shows the best combo, the best hit and the kills counted in
                        // the fight, against the units of the stages loaded.
                        animators = gradeAnimators;
                        gradeNames = levelNames;
                        // Snapshot of this fight's records.
                        resultCombo = bestCombo;
                        resultHit = bestHit;
                        resultKills = killTotal;
                        killTarget = bossCount;
                        comboShown = damageShown = killShown = 0;
                    }
                }
            }
        } else {
            updatePanels();

            updateAnimators();

            // Combo and kills count up by 3 each frame, while the damage figure jumps to its
            // target at once.
            if (comboShown < resultCombo) {
                comboShown += 3;
                if (comboShown >= resultCombo) {
                    comboShown = resultCombo;
                }
            } else if (gradeAnimators[0] != null && gradeAnimators[0].frame == gradeAnimators[0].lastFrame) {
                if (damageShown < resultHit) {
                    damageShown = resultHit;
                } else if (gradeAnimators[1] != null && gradeAnimators[1].frame == gradeAnimators[1].lastFrame
                        && killShown < resultKills) {
                    killShown += 3;
                    if (killShown >= resultKills) {
                        killShown = resultKills;
                    }
                }
            }

            if (keyFireHeld || keyDigit5Held) {
                keyDigit5Held = false;
                keyFireHeld = false;
                /* 跳过所有过程 */
                if (comboShown < resultCombo) {
                    comboShown = resultCombo;
                } else if (damageShown < resultHit) {
                    damageShown = resultHit;
                } else if (killShown < resultKills) {
                    killShown = resultKills;
                } else {
                    /* 结束评价，返回父画面 */
                    ratingActive = false;
                    switchScene(6, 11);
                }
            }

            /* 连击数评价 */
            if (comboShown >= resultCombo && gradeAnimators != null && gradeAnimators[0] == null) {
                gradeAnimators[0] = new Animator();
                // The combo grade goes up one step per 20 hits, capped at the last name; 45 hits
                // give 2.
                int grade = resultCombo / 20;
                if (grade >= gradeNames.length) {
                    grade = gradeNames.length - 1;
                }
                gradeAnimators[0].start(1, gradeNames[grade], screenWidth >> 1, 60, screenWidth,
                        screenHeight, Updatable.font, 0xffff00, 0xff0000);
            }

            /* 伤害评价 */
            if (damageShown >= resultHit && gradeAnimators != null && gradeAnimators[0] != null
                    && gradeAnimators[0].frame == gradeAnimators[0].lastFrame && gradeAnimators[1] == null) {
                gradeAnimators[1] = new Animator();
                // Damage grade scales resultHit against 2000 across the grade table. For
                // example, with 5 grade names and 1000 damage, 4 * 1000 / 2000 = 2.
                int grade = resultHit * (gradeNames.length - 1) / 2000;
                if (grade >= gradeNames.length) {
                    grade = gradeNames.length - 1;
                }
                gradeAnimators[1].start(1, gradeNames[grade], screenWidth >> 1, 120, screenWidth,
                        screenHeight, Updatable.font, 0xffff00, 0xff0000);
            }

            /* 击杀数评价 */
            if (killShown >= resultKills && gradeAnimators != null && gradeAnimators[1] != null
                    && gradeAnimators[1].frame == gradeAnimators[1].lastFrame && gradeAnimators[2] == null) {
                gradeAnimators[2] = new Animator();
                // The kill grade scales kills to the grade table: 3 of 4 with 5 names gives 3 × 4
                // / 4 = 3.
                int grade = resultKills * (gradeNames.length - 1) / killTarget;
                if (grade >= gradeNames.length) {
                    grade = gradeNames.length - 1;
                }
                gradeAnimators[2].start(1, gradeNames[grade], screenWidth >> 1, 180, screenWidth, screenHeight,
                        Updatable.font, 0xffff00, 0xff0000);
            }

            /* 总评价：三项评价的平均 */
            if (gradeAnimators != null && gradeAnimators[2] != null
                    && gradeAnimators[2].frame == gradeAnimators[2].lastFrame && gradeAnimators[3] == null) {
                gradeAnimators[3] = new Animator();
                int comboGrade = resultCombo / 20;
                if (comboGrade >= gradeNames.length) {
                    comboGrade = gradeNames.length - 1;
                }
                int killGrade = resultKills * (gradeNames.length - 1) / killTarget;
                if (killGrade >= gradeNames.length) {
                    killGrade = gradeNames.length - 1;
                }
                int damageGrade = resultHit * (gradeNames.length - 1) / 2000;
                if (damageGrade >= gradeNames.length) {
                    damageGrade = gradeNames.length - 1;
                }
                // The overall grade is the integer mean of the three: 2, 3 and 2 give 2.
                int overallGrade = (comboGrade + killGrade + damageGrade) / 3;
                if (overallGrade >= gradeNames.length) {
                    overallGrade = gradeNames.length - 1;
                }
                gradeAnimators[3].start(1, gradeNames[overallGrade], screenWidth >> 1, 240, screenWidth, screenHeight,
                        Updatable.font, 0xffff00, 0xff0000);
            }
        }

    }

    /**
     * 手动属性分配
     */
    protected void updateStatAllocation() {
        // Stat screen (scene 10). blinkColor swaps between red and white each frame. The panels
        // are built once: first a full-screen backing, then, when it has grown, a top panel and
        // two lower panels sliding in from the left and right, one panel per stat column.
        if (blinkColor == 0xff0000) {
            blinkColor = 0xffffff; /* 根据当前颜色切换，实现闪烁效果 */

        } else {
            blinkColor = 0xff0000;
        }
        if (panels == null) {
            panels = new Button[4];
        }
        if (panels != null && panels[0] == null) {
            panels[0] = new Button(panelImages[2], Updatable.font, 1, 20, screenWidth, screenHeight);
            panels[0].setText("", screenWidth >> 1, screenHeight >> 1, -1);
            panels[0].setBounds(0, 0, screenWidth, screenHeight);
        }
        if (panels != null && panels[0] != null) {
            if (panels[0].height == panels[0].targetHeight && panels[1] == null) {
                panels[1] = new Button(null, Updatable.font, panels[0].width - (panels[0].paddingX << 1),
                        20, screenWidth, screenHeight);
                panels[1].setText("", screenWidth - panels[1].width >> 1, 0 - panels[1].height, 0); //最初位置在头部以上
                panels[1].setBounds(panels[0].x + panels[0].paddingX + 2, panels[0].y
                        + panels[0].paddingY + 2, panels[0].width - (panels[0].paddingX << 1),
                        (screenHeight >> 1) - panels[0].paddingY - 10);
                panels[2] = new Button(null, Updatable.font, (screenWidth >> 1) - panels[0].paddingX - 18, 20, screenWidth, screenHeight);
                panels[2].setText("", 0 - panels[2].width, panels[1].targetY + panels[1].targetHeight
                        + 2, 0); //从左侧移入
                panels[2].setBounds(panels[0].x + panels[0].paddingX + 2, panels[2].y,
                        panels[2].width, screenHeight - panels[2].y
                                - panels[0].paddingY);
                panels[3] = new Button(null, Updatable.font, (screenWidth >> 1) - panels[0].paddingX - 18, 20, screenWidth, screenHeight);
                panels[3].setText("", screenWidth, panels[1].targetY + panels[1].targetHeight + 2, 0); //从右侧移入
                panels[3].setBounds((screenWidth >> 1) + 2, panels[3].y, panels[3].width,
                        screenHeight - panels[3].y - panels[0].paddingY);
            }
        }
        updatePanels();

        if (keyLeftSoftHeld) { //处理按键返回
            keyLeftSoftHeld = false;
            switchScene(10, 0);
        }

        if (keyDigit1Held) { //切换当前面板
            keyDigit1Held = false;
            // Key 1 cycles the column through 0, 1 and 2 and resets every scroll.
            activeColumn = ++activeColumn % 3;
            cursorRow = activeColumn;
            /* 滚动位置也重置 */
            for (int i = 0; i < offsetArray.length;
                 i++) {
                offsetArray[i][3] = 0;
                offsetArray[i][2] = 0;
            }
        }

        // Up scrolls back by 2 pixels, never past 0.
        if ((keyUpHeld || keyDigit2Held) && offsetArray[activeColumn][3] < 0) { //向上滚动
            offsetArray[activeColumn][3] += 2;
            if (offsetArray[activeColumn][3] >= 0) {
                offsetArray[activeColumn][3] = 0;
            }
        }

        if ((keyDownHeld || keyDigit8Held) && panels != null
                && activeColumn + 1 < panels.length
                && panels[activeColumn + 1] != null
                && offsetArray[activeColumn][3]
                + offsetArray[activeColumn][1] > 0
                + panels[activeColumn + 1].height - panels[activeColumn + 1].paddingY * 2) { //向下滚动
            offsetArray[activeColumn][3] -= 2;
        }

        if ((keyLeftHeld || keyDigit4Held) && offsetArray[activeColumn][2] < 0) { //向左滚动
            offsetArray[activeColumn][2] += 2;
            if (offsetArray[activeColumn][2] >= 0) {
                offsetArray[activeColumn][2] = 0;
            }
        }

        // Right scrolling uses the same rule with widths and paddingX.
        if ((keyRightHeld || keyDigit6Held) && panels != null
                && activeColumn + 1 < panels.length
                && panels[activeColumn + 1] != null
                && offsetArray[activeColumn][2]
                + offsetArray[activeColumn][0] > 0
                + panels[activeColumn + 1].width - panels[activeColumn + 1].paddingX * 2) { //向右滚动
            offsetArray[activeColumn][2] -= 2;
        }

        if (keyFireHeld || keyDigit5Held) { //点击确定
            keyDigit5Held = false;
            keyFireHeld = false;
            // Fire with points left asks which stat to raise, then a count from 1 up to all the
            // points.
            if (actors[playerIndex].attributePoints > 0) {
                /* 选择要加点的属性 */
                DialogAction[] diaActions = new DialogAction[4];
                for (int i = 0; i < diaActions.length; i++) { //加点
                    final int index = i;
                    diaActions[i] = new DialogAction() {
                        public void execute(Menu menu, GameCanvas canvas) {
                            menu.closed = true;
                            showCountDialog(1 + index, 1, 1, actors[playerIndex].attributePoints, "");
                        }
                    };
                }
                if (dialog == null) {
                    dialog = new Menu();
                }
                String[] options = {"加力", "加敏", "加智", "加体"};
                dialog.open(0, 0, options, diaActions, this);
            } else {
                showNotice(new String[]{"没有可用剩余属", "返回"}, 2, 0);
            }
        }

    }

    /**
     * Return-to-town prompt (scene 11): 确定 goes to town, 返回 stays, and the keys move and scroll as
     * in the other two-button prompts.
     */
    protected void updateReturnTownConfirm() {
        updatePanels();

        if (keyLeftSoftHeld) { //处理按键返回
            keyLeftSoftHeld = false;
            switchScene(11, 0);
        }

        if (keyFireHeld || keyDigit5Held) { //点击确定
            keyDigit5Held = false;
            keyFireHeld = false;
            switch (selectedIndex) {
                case 0: {
                    // Option 0 goes back to town (returnToTown), then leaves the prompt and reloads
                    // the game state. Option 1 only leaves the prompt.
                    returnToTown();
                    switchScene(11, 0);
                    changeState(3, 3, 1); //刷新游戏状态
                }
                break;
                case 1:
                    switchScene(11, 0);
                    actors[playerIndex].resetInput();
                    break;
            }
        }

        if (keyUpHeld || keyDigit2Held) {
            keyDigit2Held = false;
            keyUpHeld = false;

            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (keyDownHeld || keyDigit8Held) {
            keyDigit8Held = false;
            keyDownHeld = false;
            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex < 1) {
                selectedIndex++;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (keyLeftHeld || keyDigit4Held) {
            keyDigit4Held = false;
            keyLeftHeld = false;
            panels[0].scrollUp();
        }

        if (keyRightHeld || keyDigit6Held) {
            keyDigit6Held = false;
            keyRightHeld = false;
            panels[0].scrollDown();
        }
    }

    /**
     * Enters the shop (15), the storage (16) or the forge (17) with the cursor on the grid of
     * layoutTable row row: 0 the stock or the storage above, 2 the bag below.
     */
    private void openSlotScreen(int scene, int row) {
        switchScene(6, scene);
        slotRow = row;
        scrollOffset = 0;
        setSoftKeyLabels("", "返回");
    }

    /** The slots of a panel row: 2 the bag, 0 the shop's stock or the storage; null for the others. */
    private int[][] slotsOfRow(int row) {
        if (row == 2) {
            return bagSlots;
        }
        if (row == 0 && subState == 15) {
            return shopStock;
        }
        if (row == 0 && subState == 16) {
            return storeSlots;
        }
        return null;
    }

    /**
     * 商店、仓库、强化界面: the panels slide in, the direction keys move the cursor over the grid
     * (past its top or bottom row onto the other grid), fire opens the actions of the item under
     * the cursor and back returns to the field.
     */
    private void updateSlotScreen() {
        updatePanels();
        // Each panel covers a third of the way to its target a frame, at least one pixel.
        for (int i = 0; i < layoutTable.length; i++) {
            for (int j = 1; j <= 2; j++) {
                int step = (layoutTable[i][j + 2] - layoutTable[i][j]) / 3;
                if (step == 0 && layoutTable[i][j] != layoutTable[i][j + 2]) {
                    step = layoutTable[i][j + 2] > layoutTable[i][j] ? 1 : -1;
                }
                layoutTable[i][j] += step;
            }
        }

        if (keyLeftSoftHeld) { //处理按键返回
            keyLeftSoftHeld = false;
            setSoftKeyLabels("", "");
            switchScene(subState, 0);
            actors[playerIndex].resetInput();
            return;
        }

        int[][] slots = slotsOfRow(slotRow);
        int columns = slotSizes[0][0];
        // A panel shows three rows; the storage's eight scroll with the cursor.
        int rows = slotSizes[0][1];
        int oldCursor = slotCursor;
        int oldRow = slotRow;
        if (keyUpHeld || keyDigit2Held) { //上
            keyDigit2Held = false;
            keyUpHeld = false;
            // Up inside a grid moves one row. From the bag's top row it enters the last visible
            // row of the upper grid in the same column: cursor 2 with the storage scrolled to row
            // 4 becomes 2 + (4 + 3 - 1) × 6 = 38.
            if (slotCursor >= columns) {
                slotCursor -= columns;
            } else if (slotRow == 2 && slotsOfRow(0) != null) {
                slotRow = 0;
                slotCursor += (scrollOffset + rows - 1) * columns;
            }
        }

        if (keyDownHeld || keyDigit8Held) { //下
            keyDigit8Held = false;
            keyDownHeld = false;
            // Down past the last row of the upper grid enters the bag's top row in the same
            // column. The forge has no upper grid.
            if (slotCursor + columns < slots.length) {
                slotCursor += columns;
            } else if (slotRow == 0) {
                slotRow = 2;
                slotCursor %= columns;
            }
        }

        if (keyLeftHeld || keyDigit4Held) { //左
            keyDigit4Held = false;
            keyLeftHeld = false;
            if (slotCursor % columns > 0) {
                slotCursor--;
            }
        }

        if (keyRightHeld || keyDigit6Held) { //右
            keyDigit6Held = false;
            keyRightHeld = false;
            if (slotCursor % columns < columns - 1) {
                slotCursor++;
            }
        }

        if (slotRow == 0) {
            // Keeps the cursor's row among the three shown: cursor 40 (row 6) with scrollOffset 2
            // gives max(min(2, 6), 6 - 3 + 1) = 4.
            scrollOffset = Math.max(Math.min(scrollOffset, slotCursor / columns), slotCursor / columns - rows + 1);
        }
        slots = slotsOfRow(slotRow);
        if (slotCursor != oldCursor || slotRow != oldRow) {
            cachedText = null;
        }
        if (cachedText == null) {
            if (slots[slotCursor][0] >= 0) {
                cachedText = slotText(slots[slotCursor]);
            } else if (slots[slotCursor][0] == -2) {
                cachedText = "未开启的仓库格，升级仓库后可用";
            } else {
                cachedText = "";
            }
        }

        if (keyFireHeld || keyDigit5Held) { //点击确定
            keyDigit5Held = false;
            keyFireHeld = false;
            if (slots[slotCursor][0] >= 0) {
                if (subState == 15) {
                    openSlotActions(slotRow == 0 ? buyActions : sellActions);
                } else if (subState == 16) {
                    openSlotActions(slotRow == 0 ? withdrawActions : storeActions);
                } else {
                    openSlotActions(upgradeActions);
                }
            }
        }
    }

    /**
     * The name (with its grade), price and text of the item in slot; in the shop the bag shows
     * what its items sell for.
     */
    private String slotText(int[] slot) {
        int item = findItemIndex(slot[0]);
        String name = Drawable.itemNames[item];
        // Equipment with a grade above 0 shows +grade.
        if (Drawable.itemTable[item][2] == 1 && slot[2] > 0) {
            name += " +" + slot[2];
        }
        if (subState == 15 && slotRow == 2) {
            // In the shop, bag items show a tenth of their price: a price of 35 shows 3.
            return name + "  售价" + Drawable.itemTable[item][3] / 10 + "|" + Drawable.itemTexts[item];
        }
        return name + "  价格" + Drawable.itemTable[item][3] + "|" + Drawable.itemTexts[item];
    }

    /** The action menu of the slot under the cursor, with 返回 last, the choice back takes. */
    private void openSlotActions(String[] labels) {
        String[] texts = new String[labels.length + 1];
        DialogAction[] actions = new DialogAction[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final String label = labels[i];
            texts[i] = label;
            actions[i] = new DialogAction() {
                public void execute(Menu menu, GameCanvas canvas) {
                    menu.closed = true;
                    runSlotAction(label);
                }
            };
        }
        texts[labels.length] = "返回";
        if (dialog == null) {
            dialog = new Menu();
        }
        dialog.open(0, 0, texts, actions, this);
    }

    /** Runs an action of the slot under the cursor (slotCursor). */
    private void runSlotAction(String label) {
        int[][] slots = slotsOfRow(slotRow);
        int item = findItemIndex(slots[slotCursor][0]);
        String name = Drawable.itemNames[item];
        int count = slots[slotCursor][1];
        if (label.equals("购买")) {
            // A piece of equipment takes a slot of its own; of the rest as many as the money
            // pays for, at least one, which tryBuyItem refuses when the money is short.
            int max = Drawable.itemTable[item][2] == 1 ? 1 : Math.max(1, money / Drawable.itemTable[item][3]);
            showCountDialog(7, 1, 1, max, name);
        } else if (label.equals("出售")) {
            // Selling offers 1 up to the whole stack, starting at 1; storing and taking start at
            // the whole stack.
            showCountDialog(8, 1, 1, count, name);
        } else if (label.equals("存入")) {
            showCountDialog(5, 1, count, count, name);
        } else if (label.equals("取出")) {
            showCountDialog(6, 1, count, count, name);
        } else if (label.equals("查看")) {
            showNotice(new String[]{slotText(slots[slotCursor]), "返回"}, 2, 0);
        } else if (label.equals("整理")) {
            sortSlots(slots);
        } else if (label.equals("升级")) {
            upgradeStore();
        } else if (label.equals("强化")) {
            upgradeItem();
        }
    }

    /** A message with 确定, which runs action, and 取消. */
    private void confirmSpend(String message, DialogAction action) {
        if (dialog == null) {
            dialog = new Menu();
        }
        dialog.open(2, 0, new String[]{message, "确定", "取消"}, new DialogAction[]{action}, this);
    }

    /** 升级仓库: for 10 gold a cell already open, the next row of locked storage cells opens. */
    private void upgradeStore() {
        int open = 0;
        for (int i = 0; i < storeSlots.length; i++) {
            if (storeSlots[i][0] != -2) {
                open++;
            }
        }
        // The price is 10 per open cell: with 12 open it costs 120, and with 18 open afterwards,
        // 180.
        final int price = open * 10;
        if (open == storeSlots.length) {
            showNotice(new String[]{"仓库已全部开启", "返回"}, 2, 0);
        } else if (price > money) {
            showNotice(new String[]{"升级仓库需要" + price + "金，金钱不足", "返回"}, 2, 0);
        } else {
            confirmSpend("是否花费" + price + "金将仓库扩充" + slotSizes[3][0] + "格", new DialogAction() {
                public void execute(Menu dialog, GameCanvas outer) {
                    dialog.closed = true;
                    money -= price;
                    // Opens the first six locked rows found.
                    for (int i = 0, n = 0; i < storeSlots.length && n < slotSizes[3][0]; i++) {
                        if (storeSlots[i][0] == -2) {
                            clearSlot(storeSlots, i);
                            n++;
                        }
                    }
                    cachedText = null;
                }
            });
        }
    }

    /** What raising the grade of the equipment in slot costs: half its price a grade it will have. */
    private int upgradePrice(int[] slot) {
        // For a price of 100, raising grade 0 to 1 costs 50 and grade 2 to 3 costs 150.
        return Drawable.itemTable[findItemIndex(slot[0])][3] * (slot[2] + 1) / 2;
    }

    /** 强化: raises the grade (slot column 2, 0 to 3) of the equipment under the cursor in the bag. */
    private void upgradeItem() {
        // slot is the bag row itself, so the confirm raises the grade inside bagSlots. The row is
        // fixed here, even if the cursor moves before the player confirms.
        final int[] slot = bagSlots[slotCursor];
        int item = findItemIndex(slot[0]);
        final int price = upgradePrice(slot);
        if (Drawable.itemTable[item][2] != 1) {
            showNotice(new String[]{"只有装备可以强化", "返回"}, 2, 0);
        } else if (slot[2] >= 3) {
            showNotice(new String[]{Drawable.itemNames[item] + "已强化到最高等级", "返回"}, 2, 0);
        } else if (price > money) {
            showNotice(new String[]{"强化需要" + price + "金，金钱不足", "返回"}, 2, 0);
        } else {
            confirmSpend("是否花费" + price + "金将" + Drawable.itemNames[item] + "强化到+" + (slot[2] + 1), new DialogAction() {
                public void execute(Menu dialog, GameCanvas outer) {
                    dialog.closed = true;
                    money -= price;
                    slot[2]++;
                    cachedText = null;
                }
            });
        }
    }

    /**
     * Draws the three panels of layoutTable: the stock, the storage or the forge above, the
     * text of the item under the cursor, and the bag with the money below.
     */
    private void paintSlotScreen(Graphics g) {
        Image[] images = slotPanelImages;
        if (images == null) {
            return;
        }
        int lineHeight = Updatable.font.getHeight();
        for (int row = 0; row < layoutTable.length; row++) {
            Image panel = images[layoutTable[row][0]];
            if (panel == null) {
                continue;
            }
            int x = layoutTable[row][1];
            int y = layoutTable[row][2];
            // right is the column past the grid where the labels go: for the bag, panel x + 8 + 6
            // × 16 + 4 = x + 108.
            int right = x + layoutTable[row][5] + slotSizes[0][0] * layoutTable[row][7] + 4;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(panel, x, y, 20);
            g.setColor(0x8080c0);
            g.drawRect(x, y, panel.getWidth() - 1, panel.getHeight() - 1);
            int[][] slots = slotsOfRow(row);
            if (slots != null) {
                paintSlotGrid(g, slots, row, x + layoutTable[row][5], y + layoutTable[row][6]);
            }
            if (row == 2) {
                imageLoader.drawOutlinedString(g, Updatable.font, "包裹", 0xffffff, right, y + 6, 20, 0);
                imageLoader.drawOutlinedString(g, Updatable.font, "金钱", 0xffff00, right, y + 6 + lineHeight, 20, 0);
                imageLoader.drawOutlinedString(g, Updatable.font, String.valueOf(money), 0xffff00, right, y + 6 + lineHeight * 2, 20, 0);
            } else if (slots != null) {
                imageLoader.drawOutlinedString(g, Updatable.font, subState == 15 ? "商店" : "仓库", 0xffffff, right, y + 6, 20, 0);
                // the storage shows three of its rows: arrows where more lie above or below
                int arrowX = right + 12;
                if (scrollOffset > 0) {
                    imageLoader.fillTriangle(g, arrowX - 5, y + 34, arrowX + 5, y + 34, arrowX, y + 28, 0xffff00);
                }
                // A down arrow shows while rows lie below the three shown; with 48 storage cells,
                // that is while scrollOffset is below 5.
                if ((scrollOffset + slotSizes[0][1]) * slotSizes[0][0] < slots.length) {
                    imageLoader.fillTriangle(g, arrowX - 5, y + 44, arrowX + 5, y + 44, arrowX, y + 50, 0xffff00);
                }
            } else if (row == 0) {
                paintForge(g, x, y, panel.getWidth());
            } else if (cachedText != null) {
                String[] lines = imageLoader.wrapText(cachedText, Updatable.font, panel.getWidth() - (layoutTable[row][5] << 1));
                g.setClip(x, y, panel.getWidth(), panel.getHeight());
                for (int i = 0; i < lines.length; i++) {
                    imageLoader.drawOutlinedString(g, Updatable.font, lines[i], 0xffffff, x + layoutTable[row][5], y + layoutTable[row][6] + i * lineHeight, 20, 0);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** The forge panel: the equipment under the cursor, its grade and what raising it costs. */
    private void paintForge(Graphics g, int x, int y, int width) {
        int[] slot = bagSlots[slotCursor];
        int cellX = x + layoutTable[0][5];
        int cellY = y + layoutTable[0][6];
        imageLoader.drawOutlinedString(g, Updatable.font, "强化", 0xffffff, x + 6, y + 4, 20, 0);
        paintSlot(g, slot, cellX, cellY, layoutTable[0][7], layoutTable[0][8]);
        if (slot[0] < 0) {
            return;
        }
        String cost = "非装备";
        if (Drawable.itemTable[findItemIndex(slot[0])][2] == 1) {
            cost = slot[2] >= 3 ? "已最高" : "需" + upgradePrice(slot) + "金";
            imageLoader.drawOutlinedString(g, Updatable.font, "+" + slot[2], 0xffff00, cellX + layoutTable[0][7] + 6, cellY, 20, 0);
            // the bar of grades fills a third for each grade
            int barX = cellX + (layoutTable[0][7] >> 1) - 20;
            int barY = cellY + layoutTable[0][8] + 6;
            if (itemGradeImage != null && slot[2] > 0) {
                // The bar shows grade thirds of the image: grade 2 of a 60-pixel bar shows 40
                // pixels.
                g.drawRegion(itemGradeImage, 0, 0, itemGradeImage.getWidth() * slot[2] / 3, itemGradeImage.getHeight(), 0, barX, barY, 20);
            }
            g.setColor(0xffffff);
            g.drawRect(barX, barY, 40, 12);
        }
        imageLoader.drawOutlinedString(g, Updatable.font, cost, 0xffff00, x + width - 6, y + 4, 24, 0);
    }

    /** The rows of a grid its panel shows (the storage's from scrollOffset on) and the cursor. */
    private void paintSlotGrid(Graphics g, int[][] slots, int row, int x, int y) {
        int columns = slotSizes[0][0];
        // The upper grid starts at row scrollOffset, while the bag starts at row 0.
        int first = row == 0 ? scrollOffset * columns : 0;
        int w = layoutTable[row][7];
        int h = layoutTable[row][8];
        for (int k = first; k < slots.length && k < first + slotSizes[0][1] * columns; k++) {
            int cellX = x + k % columns * w;
            int cellY = y + (k - first) / columns * h;
            if (row == slotRow && k == slotCursor && indexImage != null) {
                g.drawImage(indexImage, cellX + (w >> 1), cellY + (h >> 1), 3);
            }
            paintSlot(g, slots[k], cellX, cellY, w, h);
        }
        if (row == slotRow && slotCursor >= first && slotCursor < first + slotSizes[0][1] * columns) {
            g.setColor(0xffff00);
            g.drawRect(x + slotCursor % columns * w - 1, y + (slotCursor - first) / columns * h - 1, w + 1, h + 1);
        }
    }

    /** One slot: its icon with the count or the grade, an empty frame, or a crossed locked cell. */
    private void paintSlot(Graphics g, int[] slot, int x, int y, int w, int h) {
        if (slot[0] == -2) { //未开启
            imageLoader.fillRect(g, 0x303030, x, y, w, h);
            g.setColor(0x808080);
            g.drawLine(x, y, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x, y + h - 1);
            return;
        }
        g.setColor(0x404070);
        g.drawRect(x, y, w - 1, h - 1);
        if (slot[0] < 0) {
            return;
        }
        int item = findItemIndex(slot[0]);
        // Column 5 of itemTable picks the icon. Equipment shows a grade badge, and other items
        // show their count at the bottom right (anchor 40).
        if (itemIcons != null && itemIcons[Drawable.itemTable[item][5]] != null) {
            g.drawImage(itemIcons[Drawable.itemTable[item][5]], x + (w >> 1), y + (h >> 1), 3);
        }
        if (Drawable.itemTable[item][2] == 1) {
            if (slot[2] > 0 && gradeImages != null && gradeImages[slot[2]] != null) {
                g.drawImage(gradeImages[slot[2]], x + w, y, 24);
            }
        } else if (slot[1] > 0) {
            imageLoader.drawOutlinedString(g, Updatable.font, String.valueOf(slot[1]), 0xffffff, x + w, y + h + 2, 40, 0);
        }
    }

	/**
	 * Warning for the fifth area option. Confirming enters stage 32 directly (world 3, mode 2) and
	 * loads state 3, where every unit gets drop type 10.
	 */
	private void showDungeonWarning() {

		DialogAction[] actions = new DialogAction[2];
		actions[0] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {
				dialog.closed = true;

				worldIndex = 3;
				areaIndex = 0;
				copyIndex = 0;
				copyRow = 2;
				currentStage = 32;
				sectionIndex = 0;
				switchScene(14, 0);
				changeState(3, 3, 1);
			}
		};
		actions[1] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {
				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String[] texts = {
			"是否确认进入幻镜之门，此地非常的危险，建议进入等级50级", "确定", "返回"
		};
		dialog.open(2, 0, texts, actions, this);
	}

	private void emptyHook() {
	}

	/**
	 * Sends the keys to the open Menu; a Menu that is already closed is left closed.
	 */
	private void updateDialog() {

		if (dialog != null && !dialog.closed) {
			dialog.update();
			// in quantity mode (3) these keys stay set so holding them keeps changing the count
			if (keyLeftHeld || keyDigit6Held) {
				if (dialog.mode != 3) {
					keyDigit6Held = false;
					keyLeftHeld = false;
				}
				dialog.onLeft();
			}
			if (keyRightHeld || keyDigit5Held) {
				if (dialog.mode != 3) {
					keyDigit5Held = false;
					keyRightHeld = false;
				}
				dialog.onRight();
			}
			if (keyUpHeld || keyDigit2Held) {
				keyDigit2Held = false;
				keyUpHeld = false;
				dialog.onUp();
			}
			if (keyDownHeld || keyDownReleased) {
				keyDownReleased = false;
				keyDownHeld = false;
				dialog.onDown();
			}
			// Fire or key 3 calls onFire, and back calls onBack.
			if (keyFireHeld || keyDigit3Held) {
				keyDigit3Held = false;
				keyFireHeld = false;
				dialog.onFire();
			}
			if (keyLeftSoftHeld) {
				keyLeftSoftHeld = false;
				dialog.onBack();
			}
		} else if (dialog != null) {
			dialog.closed = true;
		} else {
			dialog = null;
		}
	}

	/**
	 * Returns 1, changing nothing, when the hero is below the level in column 1 of stageTable.
	 * Otherwise it sets the stage from column 0, starts the load of state 3 and returns 0.
	 */
	private int enterStage() {

		if (actors[playerIndex].level < StageData.stageTable[worldIndex][areaIndex][copyIndex][1]) {
			return 1;
		}
		currentStage = StageData.stageTable[worldIndex][areaIndex][copyIndex][0];
		sectionIndex = 0;
		switchScene(14, 0);
		changeState(3, 3, 1);
		return 0;
	}

	private void resetProgress() {
		areaIndex = 0;
		copyIndex = 0;
		copyRow = 0;
		copyPage = 0;
	}

	/**
	 * 确定 loads the title menu from the field with loading style 1.
	 */
	private void confirmReturnToMenu() {
		DialogAction[] actions = new DialogAction[2];
		actions[0] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {
				dialog.closed = true;
				changeState(3, 2, 1);
			}
		};
		actions[1] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {
				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String[] texts = {
			"是否返回游戏主菜单？", "确定", "返回"
		};
		dialog.open(2, 0, texts, actions, this);
	}

	/**
	 * Copies labels so that later changes to activeMenu do not reach the source array.
	 */
	private void setActiveMenu(String[] labels) {
		activeMenu = new String[labels.length];
		for (int k = 0; k < activeMenu.length; k++) {
			activeMenu[k] = labels[k];
		}
	}

	private int findTownspersonAt(int x, int y) {
		// With 16-pixel tiles and a point at column 10, row 20, positions with x from 144 to 176
		// and y from 256 to 320 count as a hit.
		for (int k = 0; k < StageData.townsfolkPoints.length; k++) {
			// A townsperson's point is hit within one tile left or right of its column and from four tiles
			// above its row down to the row itself.
			if (x >= (StageData.townsfolkPoints[k][1] - 1) * tileMap.tileSize && x <= (StageData.townsfolkPoints[k][1] + 1) * tileMap.tileSize && y <= StageData.townsfolkPoints[k][2] * tileMap.tileSize && y >= (StageData.townsfolkPoints[k][2] - 4) * tileMap.tileSize) {
				return k;
			}
		}

		// -1 means no townsperson's point lies under the given position.
		return -1;
	}

	private int withdrawToBag(int count) {

		// Moves count of the selected store item into the bag; 1 means the bag had no room, and the
		// store slot is left as it was.
		if (addToSlots(bagSlots, storeSlots[slotCursor][0], count, storeSlots[slotCursor][2]) == -1) {
			return 1;
		} else {
			reduceSlotCount(storeSlots, slotCursor, count);
			return 0;
		}
	}

	private int depositToStore(int count) {

		// Moves count of the selected bag item into the store; 1 means the store had no room.
		if (addToSlots(storeSlots, bagSlots[slotCursor][0], count, bagSlots[slotCursor][2]) == -1) {
			return 1;
		} else {
			reduceSlotCount(bagSlots, slotCursor, count);
			return 0;
		}
	}

	/**
	 * Uses one of the bag item at slotCursor. Type 0 applies its itemEffects row (effect 0 adds hp
	 * and 1 adds mp, by the amount in column 1) and returns 0. Equipment, type 2 and any other
	 * type return 1 and nothing is used.
	 */
	private int useSelectedItem() {

		int item = findItemIndex(bagSlots[slotCursor][0]);
		if (Drawable.itemTable[item][2] == 1 || Drawable.itemTable[item][2] == 2) {
			return 1;
		} else if (Drawable.itemTable[item][2] == 0) {
			int effect = Drawable.itemTable[item][1];
			switch (Drawable.itemEffects[effect][0]) {
				case 0:
					actors[playerIndex].setHp(actors[playerIndex].hp + Drawable.itemEffects[effect][1]);
					break;
				case 1:
					actors[playerIndex].setMp(actors[playerIndex].mp + Drawable.itemEffects[effect][1]);
					break;
			}
			reduceSlotCount(bagSlots, slotCursor, 1);
			return 0;
		}
		return 1;
	}

	/**
	 * Marks a row empty, with -1 in all three columns.
	 */
	private void clearSlot(int[][] slots, int index) {

		for (int k = 0; k < 3; k++) {
			slots[index][k] = -1;
		}
	}

	/**
	 * Removes count from a row, and taking the whole stack or more empties it: 5 less 2 leaves 3,
	 * while 5 less 5 empties the row.
	 */
	private void reduceSlotCount(int[][] slots, int index, int count) {

		if (count < slots[index][1]) {
			slots[index][1] -= count;
		} else {
			clearSlot(slots, index);
		}
		cachedText = null;
	}

	/**
	 * Returns 1 and sells nothing when count is more than the stack.
	 */
	private int sellBagItem(int slot, int count) {

		if (count > bagSlots[slot][1]) {
			return 1;
		}
		int price = Drawable.itemTable[findItemIndex(bagSlots[slot][0])][3];
		reduceSlotCount(bagSlots, slot, count);
		// items sell for a tenth of their price
		money += count * price / 10;
		return 0;
	}

	/**
	 * price is already the per-item sell price; 确定 sells count from the row at slotCursor.
	 */
	private void confirmSell(final int count, int price, String name) {

		DialogAction[] actions = new DialogAction[2];
		actions[0] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				if (sellBagItem(slotCursor, count) == 1) {
					showNotice(new String[]{"您没有足够的物品出售！", "返回"}, 2, 0);
				}
			}
		};
		actions[1] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String[] texts = {
			"出售" + count + "个" + name + ",总售价为" + count * price + "金,是否确定出售", "确定", "取消"
		};
		dialog.open(2, 0, texts, actions, this);
	}

	/**
	 * Returns 2 when the money does not cover count × price, and 1 when the bag has no room.
	 * Otherwise it adds the items, pays and returns 0; the shop row keeps its count.
	 */
	private int tryBuyItem(int slot, int count) {

		int price = Drawable.itemTable[findItemIndex(shopStock[slot][0])][3];
		if (count * price > money) {
			return 2;
		}
		if (addToSlots(bagSlots, shopStock[slot][0], count, 0) == -1) {
			return 1;
		}
		money -= count * price;
		return 0;
	}

	/**
	 * 确定 tries the purchase and reports a lack of money or a full bag.
	 */
	private void confirmBuy(final int count, int price, String name) {

		DialogAction[] actions = new DialogAction[2];
		actions[0] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				int result = tryBuyItem(slotCursor, count);
				if (result == 2) {
					showNotice(new String[]{"金钱不足，无法购买", "返回"}, 2, 0);
				} else if (result == 1) {
					showNotice(new String[]{"包裹已满，无法购买", "返回"}, 2, 0);
				}
			}
		};
		actions[1] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String[] texts = {
			"是否确定花费" + price * count + "金购买" + count + "个" + name, "确定", "取消"
		};
		dialog.open(2, 0, texts, actions, this);
	}

	/**
	 * 确定 removes count from the bag row at slotCursor.
	 */
	private void confirmDiscard(final int count, String message) {

		DialogAction[] actions = new DialogAction[2];
		actions[0] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				reduceSlotCount(bagSlots, slotCursor, count);
			}
		};
		actions[1] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String[] texts = {
			message, "确定", "取消"
		};
		dialog.open(2, 0, texts, actions, this);
	}

	/**
	 * 确定 adds the points and refreshes the stat texts.
	 */
	private void confirmStatUpgrade(final int strength, final int agility, final int intelligence, final int stamina, String msg) {

		DialogAction[] actions = new DialogAction[2];
		actions[0] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				actors[playerIndex].addStats(strength, agility, intelligence, stamina);
				refreshHeroInfo();
			}
		};
		actions[1] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String[] texts = {
			msg, "确定", "取消"
		};
		dialog.open(2, 0, texts, actions, this);
	}

	/**
	 * Quantity picker from min to max, starting at count. 确定 passes the chosen count to action: 0
	 * discard, 1 to 4 strength, agility, intelligence and stamina, 5 store, 6 take, 7 buy, 8 sell,
	 * each through its own confirm or notice.
	 */
	private void showCountDialog(final int action, int min, int count, int max, final String name) {

		DialogAction[] actions = new DialogAction[2];
		actions[0] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
				switch (action) {
					case 0:
						confirmDiscard(dialog.count,
								"是否确定丢弃" + dialog.count + "个" + name);
						break;
					case 1:
						confirmStatUpgrade(dialog.count, 0, 0, 0,
								"是否加" + dialog.count + "点力");
						break;
					case 2:
						confirmStatUpgrade(0, dialog.count, 0, 0,
								"是否加" + dialog.count + "点敏");
						break;
					case 3:
						confirmStatUpgrade(0, 0, dialog.count, 0,
								"是否加" + dialog.count + "点智");
						break;
					case 4:
						confirmStatUpgrade(0, 0, 0, dialog.count,
								"是否加" + dialog.count + "点体");
						break;
					case 5:
						if (depositToStore(dialog.count) == 1) {
							showNotice(new String[]{"仓库已满", "返回"}, 2, 0);
						}
						break;
					case 6:
						if (withdrawToBag(dialog.count) == 1) {
							showNotice(new String[]{"包裹已满", "返回"}, 2, 0);
						}
						break;
					case 7: {
						int itemid = findItemIndex(shopStock[slotCursor][0]);
						int price = Drawable.itemTable[itemid][3];
						confirmBuy(dialog.count, price, name);
						break;
					}
					case 8: {
						int itemid = findItemIndex(bagSlots[slotCursor][0]);
						int price = Drawable.itemTable[itemid][3] / 10;
						confirmSell(dialog.count, price, name);
						break;
					}
					default:
						break;
				}
			}
		};
		actions[1] = new DialogAction() {

			public void execute(Menu dialog, GameCanvas outer) {

				dialog.closed = true;
			}
		};
		if (dialog == null) {
			dialog = new Menu();
		}
		String[] texts = {
			"数量", "确定", "取消"
		};
		// dialog type 3 is the quantity picker
		dialog.open(3, 0, texts, actions, this);
		dialog.setRange(min, count, max);
	}

	/**
	 * Counts -1 rows only; locked rows are not counted.
	 */
	private int countEmptySlots(int[][] slots) {

		int i = 0;
		for (int k = 0; k < slots.length; k++) {
			if (slots[k][0] == -1) {
				i++;
			}
		}

		return i;
	}

	/**
	 * lines[0] is the message and each further line is a choice that only closes the menu, so
	 * actions has one entry fewer than lines.
	 */
	private void showNotice(String[] lines, int mode, int selected) {

		DialogAction[] actions = new DialogAction[lines.length - 1];
		for (int k = 0; k < actions.length; k++) {
			actions[k] = new DialogAction() {

				public void execute(Menu dialog, GameCanvas outer) {
					dialog.closed = true;
				}
			};
		}
		if (dialog == null) {
			dialog = new Menu();
		}

		dialog.open(mode, selected, lines, actions, this);
	}

	/**
	 * A dead hero comes back with 1 hp, then the town is loaded as state 3.
	 */
	private void returnToTown() {

		currentStage = 0;
		sectionIndex = 0;
		if (actors[playerIndex].dead) {
			actors[playerIndex].dead = false;
			actors[playerIndex].setHp(1);
		}
		switchScene(2, 0);
		changeState(3, 3, 1);
	}

	private void clearSkillEffect() {

		// The skill effect is dropped only after it has gone inactive.
		if (skillEffect != null && !skillEffect.active) {
			skillEffect = null;
		}
	}

	private void updatePanels() {

		// tickCounter cycles from 0 to 9 here; the countdowns of scenes 2 and 8 use the same
		// counter.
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

	private void queueAction(int countdown, int delay) {

		// A countdown that is already running is not restarted.
		if (this.countdownTicks > 0) {
			return;
		}
		this.countdownTicks = countdown;
		this.tickDelay = delay;
	}

	/**
	 * True when column nextX is open from the feet up to the head, checked in tile steps. A
	 * jumping unit starts one tile higher, or two when the tile at its left foot is solid. With
	 * bottom 100, height 40 and 16-pixel tiles, y 100, 84 and 68 are tested, then 60 for the head.
	 */
	private boolean canOccupy(Actor hero, int nextX) {

		int top = hero.bottom;
		if (hero.jumping) {
			top = hero.bottom - tileMap.tileSize;
			if (!isWalkable(hero.left, hero.bottom)) {
				top -= tileMap.tileSize;
			}
		}
		for (int y = top; y > hero.bottom - hero.height; y -= tileMap.tileSize) {
			if (!isWalkable(nextX, y)) {
				return false;
			}
		}

		if (hero.height > tileMap.tileSize && !isWalkable(nextX, hero.bottom - hero.height)) {
			return false;
		}
		return true;
	}

	/**
	 * Converts pixels to tiles by integer division, which truncates toward zero, so x from -15 to
	 * -1 is read as column 0.
	 */
	private boolean isWalkable(int x, int y) {

		if (!tileMap.isPassable(x / tileMap.tileSize, y / tileMap.tileSize)) {
			return false;
		}
		return true;
	}

	private void clearActorMarkers(int i) {

		// Indices outside the actor array are ignored; otherwise tile layers 1 to 4 at the actor's
		// position are cleared to -1.
		if (i >= 0 && i < actors.length) {
			tileMap.setTile(1, actors[i].left, actors[i].bottom, -1);
			tileMap.setTile(2, actors[i].left, actors[i].bottom, -1);
			tileMap.setTile(3, actors[i].left, actors[i].bottom, -1);
			tileMap.setTile(4, actors[i].left, actors[i].bottom, -1);
			return;
		}
	}

	public void changeState(int leavingState, int nextState, int loadingStyle) {
		this.leavingState = leavingState;
		this.nextState = nextState;
		// Every stage change goes through here: it records what to unload, the state to enter and
		// the loading screen style, rewinds the load step to 0, and enters state 808, so loading
		// restarts from its first step.
		this.loadingStyle = loadingStyle;
		this.loadStep = 0;
		this.state = 808;
	}

	// Releases the resources of the old scene, then sets up the new one.
	public void switchScene(int oldScene, int newScene) {
		switch (oldScene) {
			case 0:
				// Leaving or entering scene 0 on the title menu restarts its slide-in.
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
				// Scenes made only of buttons need just their panels freed.
				panels = null;
				break;

			case 7:
				panels = null;
				storyDialog = null;
				faceImages = null;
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
						// Leaving the skill screen keeps only frame 0 of the learned rows 3 and
						// up, the icons the HUD shows.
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
				slotPanelImages = null;
				itemGradeImage = null;
				indexImage = null;
				cachedText = null;
				break;

			case 14:
				copyBackImages = null;
				copyButtonImage = null;
				copyLabelImages = null;
				copyImages = null;
				copyPartImages = null;

				starImage = null;
				setSoftKeyLabels("", "");
				break;

			case 18:
				panels = null;
		}

		// Collects garbage between freeing the old scene and loading the new one.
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
				// Portal prompt, whose wording differs between a dungeon and the town.
				if (currentStage != 0)
					showTitledDialog("是否进入下一场景?", "确定", "返回");
				else {
					showTitledDialog("是否传入虚空断层?", "确定", "返回");
				}
				break;

			case 8:
				// Results: 13 world ticks, one every 5 frames, before the ratings.
				queueAction(13, 3);
				animators = null;

				System.gc();
				break;

			case 2:
				// Game over: 20 world ticks, one every 4 frames, before the panels.
				queueAction(20, 2);
				centerX = (screenWidth >> 1);
				centerY = (screenHeight >> 1);
				colorR = 255;
				colorG = 255;
				colorB = 255;
				break;

			case 3:
				showTitledDialog("是否开启音乐？", "开启", "关闭");
				break;

			case 4:
				showMessageDialog(helpText);
				break;

			case 5:
				showMessageDialog(aboutText);
				break;

			case 6:
				showButtonMenu(activeMenu);
				break;

			case 7:
				if (panels != null) {
					panels = null;
					System.gc();
				}

				if (storyDialog != null) {
					storyDialog = null;
					System.gc();
				}

				// Dialog panel: full width, two text rows plus padding, placed at the bottom; the
				// Dialog text box fits inside its padding.
				panels = new Button[1];
				panels[0] = new Button(panelImages[2], Updatable.font, 1, 20, screenWidth, screenHeight);
				panels[0].setText("", 0, screenHeight, -1);
				panels[0].setBounds(0, screenHeight - ((panels[0].paddingY << 1) + (panels[0].rowHeight << 1)), screenWidth, (panels[0].paddingY << 1) + (panels[0].rowHeight << 1));
				storyDialog = new Dialog("/dialog/dia_" + dialogId + ".txt", Updatable.font, 0 + panels[0].paddingX, panels[0].targetY + panels[0].paddingY, panels[0].targetWidth - (panels[0].paddingX << 1), panels[0].targetHeight - (panels[0].paddingY << 1), 20);
				onDialogDone(storyDialog);
				faceImages = new Image[6];
				for (int i = 0; i < faceImages.length; i++)
					faceImages[i] = imageLoader.loadImage("/face/face_" + i + ".png");
				setSoftKeyLabels("", "返回");
				break;

			case 10:
				if (panels != null) {
					panels = null;
					System.gc();
				}
				// Stat screen: fresh texts, column 0 selected, and scroll state shared with
				// infoWidths.
				buildHeroInfo();
				setStatusText("按1键切换属性面板，方向键滚动查看，确定键分配属");
				cursorRow = 0;
				activeColumn = 0;
				offsetArray = infoWidths;
				setSoftKeyLabels("", "返回");
				break;

			case 11:
				showTitledDialog("是否返回城镇", "确定", "取消");
				break;

			case 12:
				String prefix = "/skill/skill_";
				// Loads every skill frame the first time; later it loads only the frames freed
				// when the screen was last left.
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
				panels[0].setText("", screenWidth >> 1, screenHeight >> 1, -1);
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
				// Level-select images: three backs, one picture per area and three parts for each,
				// all under /copy/<copyId>/.
				copyBackImages = new Image[3];
				// One image per copy entry, with three part images for each; copyId must index
				// StageData.areaCounts.
				copyImages = new Image[StageData.areaCounts[copyId]];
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
				slotRow = 2;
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
				panels[0].setText(pendingText, screenWidth >> 1, screenHeight >> 1, -1);
				panels[0].setBounds(0, 0, screenWidth, screenHeight);
		}
		// Set after the setup, so the code above still sees the scene being left.
		subState = newScene;
	}

	/**
	 * Builds the stat texts and sizes for scene 10. Regen values are in hundredths: 1234 shows
	 * 12.34 and 5 shows 0.05, with a 0 added after the point for values below 10.
	 */
	private void buildHeroInfo() {
		infoTexts = new String[3][];
		infoTexts[0] = new String[5];
		infoTexts[1] = new String[6];
		infoTexts[2] = new String[5];
		Actor hero = actors[playerIndex];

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

		// infoWidths rows: widest line plus 3, then 20 per line, then the x and y scroll, both 0.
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
	 * Same texts, rebuilt after a stat change. infoWidths is built anew, so the scroll positions
	 * return to 0 and offsetArray is pointed at the new array.
	 */
	private void refreshHeroInfo() {
		Actor hero = actors[playerIndex];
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
		offsetArray = infoWidths;
	}

	// One flag per pair of cells; with an odd cell count the last flag is set.
	private void buildCellFlags(int stageIdx, int roomIdx, int subStage, int branch) {
		// The cell count is column 2 of the stage row plus branch times column 3; 7 cells give 4
		// flags, the last of them 1.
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
		if (slotPanelImages == null) {
			slotPanelImages = new Image[6];
			for (int i = 0; i < slotPanelImages.length; i++) {
				slotPanelImages[i] = null;
			}
		}
		int panelWidth = 0;
		int totalHeight = 0;
		int firstHeight = 0;
		int secondHeight = 0;
		int extraHeight = 0;
		// Each row holds a slot index into slotPanelImages [0], start x,y [1,2], target x,y [3,4] and
		// four per-slot offsets [5..8].
		layoutTable = new int[3][9];
		switch (sceneId) {
			case 13:
				layoutTable[0][0] = 2;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				slotPanelImages[0] = imageLoader.loadImage("/ui/pack.png");
				slotPanelImages[1] = imageLoader.loadImage("/ui/intro.png");
				slotPanelImages[2] = imageLoader.loadImage("/ui/equip.png");
				indexImage = imageLoader.loadImage("/ui/index.png");
				break;
			case 15:
				layoutTable[0][0] = 3;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				slotPanelImages[0] = imageLoader.loadImage("/ui/pack.png");
				slotPanelImages[1] = imageLoader.loadImage("/ui/intro.png");
				slotPanelImages[3] = slotPanelImages[0];
				indexImage = imageLoader.loadImage("/ui/index.png");
				break;
			case 16:
				layoutTable[0][0] = 4;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				slotPanelImages[0] = imageLoader.loadImage("/ui/pack.png");
				slotPanelImages[1] = imageLoader.loadImage("/ui/intro.png");
				slotPanelImages[4] = slotPanelImages[0];
				indexImage = imageLoader.loadImage("/ui/index.png");
				break;
			case 17:
				layoutTable[0][0] = 5;
				layoutTable[1][0] = 1;
				layoutTable[2][0] = 0;
				slotPanelImages[0] = imageLoader.loadImage("/ui/pack.png");
				slotPanelImages[1] = imageLoader.loadImage("/ui/intro.png");
				slotPanelImages[5] = imageLoader.loadImage("/ui/upgrade.png");
				indexImage = imageLoader.loadImage("/ui/index.png");
				itemGradeImage = imageLoader.loadImage("/ui/upgradestate.png");
		}

		if (slotPanelImages != null) {
			if (slotPanelImages[layoutTable[0][0]] != null) {
				firstHeight = slotPanelImages[layoutTable[0][0]].getHeight();
				// The width comes from the last image present, because the three panels are drawn
				// at one x.
				panelWidth = slotPanelImages[layoutTable[0][0]].getWidth();
				totalHeight += firstHeight;
			}
			if (slotPanelImages[layoutTable[1][0]] != null) {
				secondHeight = slotPanelImages[layoutTable[1][0]].getHeight();
				panelWidth = slotPanelImages[layoutTable[1][0]].getWidth();
				totalHeight += secondHeight;
			}
			if (slotPanelImages[layoutTable[2][0]] != null) {
				int thirdHeight = slotPanelImages[layoutTable[2][0]].getHeight();
				panelWidth = slotPanelImages[layoutTable[2][0]].getWidth();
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

		// The rows start outside the screen, row 0 above it and rows 1 and 2 below, and their
		// targets stack in the middle. Heights of 60, 40 and 60 on 204 pixels give targets of 22,
		// 82 and 122.
		layoutTable[0][1] = screenWidth - panelWidth >> 1;
		layoutTable[0][2] = 0 - firstHeight;
		layoutTable[1][1] = layoutTable[0][1];
		layoutTable[1][2] = screenHeight;
		layoutTable[2][1] = layoutTable[0][1];
		layoutTable[2][2] = screenHeight + secondHeight;
		layoutTable[0][3] = screenWidth - panelWidth >> 1;
		layoutTable[0][4] = screenHeight - totalHeight >> 1;
		layoutTable[1][3] = layoutTable[0][3];
		layoutTable[1][4] = layoutTable[0][4] + firstHeight;
		layoutTable[2][3] = layoutTable[0][3];
		layoutTable[2][4] = layoutTable[1][4] + secondHeight;
		animTick2 = 0;
		slotCursor = 0;
		cachedText = null;
	}

	/**
	 * Opens dialog nextDialog in scene 7; when it ends or is cancelled, its callback switches to
	 * nextScene.
	 */
	private void openDialog(int nextDialog, final int nextScene) {
		dialogId = nextDialog;
		if (callback != null) {
			callback = null;
			System.gc();
		}
		callback = new DialogAction() {
			public void execute(Menu menu, GameCanvas canvas) {
				switchScene(7, nextScene);
			}
		};
		switchScene(0, 7);
	}

	/**
	 * Each button is as wide as the widest label plus 24, or plus 4 when the extra 20 would not
	 * fit. The buttons stack from y 10 with 4 pixels between them and slide in alternately from
	 * the left and the right; the first one is selected.
	 */
	private void showButtonMenu(String[] labels) {
		if (panels != null) {
			panels = null;
			System.gc();
		}
		this.panels = new Button[labels.length];
		
		int maxWidth = 0;
		for (int i = 0; i < labels.length; ++i) {
			int w = font.stringWidth(labels[i]);
			if (w > maxWidth)
				maxWidth = w;
		}

		if (maxWidth + 20 < screenWidth)
			maxWidth += 20;

		for (int i = 0; i < this.panels.length; ++i) {
			this.panels[i] = new Button(this.panelImages[1], font,
					maxWidth + 4, 20, screenWidth, screenHeight);
			int startX = 0 - this.panels[i].width;
			if (i % 2 != 0)
				startX = screenWidth + this.panels[i].width;

			this.panels[i].setText(labels[i], startX, 10 + i
					* (this.panels[i].height + 4), 0);
			this.panels[i].setBounds(
					screenWidth - this.panels[i].width >> 1,
					this.panels[i].y, this.panels[i].width,
					this.panels[i].height);
		}
		this.selectedIndex = 0;
		this.panels[0].setSelected(true);
	}

	/**
	 * A message panel above a single button, which is selected and slides in from the left.
	 */
	private void showMessageDialog(String message) {
		if (panels != null) {
			panels = null;
			System.gc();
		}
		panels = new Button[2];
		panels[0] = new Button(panelImages[3], font, 1, 20,
				screenWidth, screenHeight);
		panels[0].setText(message, screenWidth >> 1, screenHeight >> 1, -1);
		panels[1] = new Button(panelImages[1], font, font.stringWidth("\u8fd4\u56de") + 4, 20, screenWidth,
				screenHeight);
		panels[1].setText("\u8fd4\u56de", 0 - panels[1].width, screenHeight
				- (20 + (panels[1].paddingY << 1)) - 5, 0);
		panels[1].setBounds(screenWidth - panels[1].width >> 1, panels[1].y, panels[1].width, panels[1].height);
		panels[0].setBounds(10, 10, screenWidth - 20, panels[1].y - 10);
		selectedIndex = 0;
		panels[1].setSelected(true);
	}

	/**
	 * A title panel with two buttons below it, the first sliding in from the left and the second
	 * from the right. The first starts selected, matching selectedIndex 0.
	 */
	private void showTitledDialog(String title, String labelA, String labelB) {
		if (panels != null) {
			panels = null;
			System.gc();
		}
		panels = new Button[3];
		panels[0] = new Button(panelImages[3], font, 1, 20,
				screenWidth, screenHeight);
		panels[0].setText(title, screenWidth >> 1, 10, 0);
		panels[0].setBounds(10, panels[0].y, screenWidth - 20,
				panels[0].height);
		panels[1] = new Button(panelImages[1], font,
				font.stringWidth(labelA) + 4, 20, screenWidth,
				screenHeight);
		panels[1].setText(labelA, 0 - panels[1].width, panels[0].textY
				+ panels[0].textHeight + 5, 0);
		panels[1].setBounds(screenWidth - panels[1].width >> 1, panels[1].y, panels[1].width, panels[1].height);
		panels[2] = new Button(panelImages[1], font,
				font.stringWidth(labelB) + 4, 20, screenWidth,
				screenHeight);
		panels[2]
				.setText(labelB, screenWidth + panels[2].width, panels[1].textY
						+ panels[1].textHeight + 2, 0);
		panels[2].setBounds(screenWidth - panels[2].width >> 1, panels[2].y, panels[2].width, panels[2].height);
		selectedIndex = 0;
		panels[1].setSelected(true);
	}
	
	/**
	 * Picks the unloader for the state being left. -1 finishes at once; an unknown state returns
	 * false on every step, so the unload runs all 49 steps.
	 */
	public boolean doUnloadStep(int step)
	{
		switch(step)
		{
			case -1:
				return true;
			case 1:
				return unloadLogo();
			case 2:
				return unloadMenuImages();
			case 3:
				return unloadLevelData();
			case 4:
				return unloadStory();
		}
		return false;
	}
	
	/**
	 * Picks the loader for the state being entered; -1 finishes at once.
	 */
	public boolean doLoadStep(int step)
	{
		switch(step)
		{
			case -1:
				return true;
			case 1:
				return loadLogo();
			case 2:
				return loadMenuImages();
			case 3:
				return loadGameImages();
			case 4:
				return loadStory();
		}
		return false;
	}
	
	/**
	 * Frees the logo at step 1 and reports done at step 12, collecting garbage on each step.
	 */
	private boolean unloadLogo()
	{
		switch (loadStep) {
		case 1:
			subState = 0;
			logoImage = null;
			break;
		case 12:
			return true;		
		}
		System.gc();
		return false;
	}
	
	/**
	 * Frees the title menu images over steps 1 to 3 and reports done at step 12.
	 */
	private boolean unloadMenuImages()
	{
		switch(loadStep)
		{
			case 1:
				subState = 0;
				menuScroll = 0;
				bottomImageY = screenHeight;
				menuBackImage = null;
				break;
			case 2:
				panelImages = null;
				arrowImage = null;
				break;
			case 3:
				menuBarImage = null;
				menuItemImage = null;
				titleImage = null;
				menuExtraImage = null;
				break;		
			case 12:
				return true;
		}
		System.gc();
		return false;
	}
	
	/**
	 * Step 1 copies the player's look, carriedMp, weapon, armour, level, carriedExp, carriedPoints
	 * and carriedHp into the hero fields. They must be copied before step 8 clears actors, because
	 * loadGameImages step 18 puts them back on the new Player.
	 */
	private boolean unloadLevelData()
	{
		switch(loadStep)
		{
			case 1:
				heroLook = actors[playerIndex].look;
				heroMp = actors[playerIndex].carriedMp;
				heroWeapon = actors[playerIndex].weapon;
				heroArmour = actors[playerIndex].armour;
				heroLevel = actors[playerIndex].level;
				heroExp = actors[playerIndex].carriedExp;
				heroPoints = actors[playerIndex].carriedPoints;
				heroHp = actors[playerIndex].carriedHp;
				countdownTicks = 0;
				tickDelay = 0;
				panelImages = null;
				arrowImage = null;			
				banner.setText(null,null);
				setStatusText(null);
				// The loadingMessage texts here are what loading style 2 shows under the spinner.
				loadingMessage = "\u9884\u8bfb\u7f13\u5b58\u8d44\u6e90...";
				break;
			case 2:
				icons = null;
				hitImage = null;
				damageNumbers = null;
				hpItemImage = null;
				mpItemImage = null;
				slotPanelImages = null;
				indexImage = null;
				itemIcons = null;
				gradeImages = null;
				itemGradeImage = null;				
				// When nextState is 3, the skill images and the cover are kept. loadGameImages
				// step 25 only loads them again when they are null.
				if(nextState != 3)
				{
					skillImages = null;
					coverImage = null;									
				}				
				if(effectManager != null)
					effectManager.clear();								
				break;			
			case 3:
				hpBarImages = null;
				effects = null;
				break;
			case 4:
				tileMap = null;
				mapBackImage = null;			
				break;			
			case 5:
				backTiles = null;					
				backScrollX = 0;					
				turnIndex = 0;					
				moveCount = 0;					
				moveIndex = 0;					
				dropCount = 0;					
				dropIndex = 0;					
				spawnCount = 0;					
				spawnIndex = 0;
				break;
			case 6:
				heroLayer = null;
				monsterLayer = null;
				break;
			case 7:
				mapEffects = null;
				break;
			case 8:
				actors = null;			
				skillEffect = null;
				guides = null;					
				// Actors, guides and the cache are cleared in the same step, so no unit survives
				// pointing into a reset cache.
				ResourceCache.reset();
				playerIndex = 0;
				entityOrder = null;					
				diagonalJumpReady = true;
				loadingMessage = "\u52a0\u8f7d\u8d44\u6e90\u5217\u8868...";
				break;
			case 12:
				return true;
		}
		System.gc();
		return false;
	}

	/**
	 * Frees the story picture and text at step 1 and reports done at step 5.
	 */
	private boolean unloadStory()
	{
		switch(loadStep)
		{
			case 1:
				storyPage = 0;
				cgImage = null;
				storyLines = null;
				break;		
			case 5:
				return true;
		}
		System.gc();
		return false;
	}
	
	/**
	 * Load steps count from 50: step 51 loads /net.png and step 52 reports done.
	 */
	private boolean loadLogo()
	{
		switch(loadStep - 50)
		{
			case 1:
				subState = 0;
				logoImage = imageLoader.loadImage("/net.png");
				break;
			case 2:
				return true;
		}
		return false;
	}
	
	/**
	 * Steps 51 to 54 load the title menu, and step 62 reports done. Panel images that are already
	 * loaded are kept.
	 */
	private boolean loadMenuImages()
	{
		switch(loadStep - 50)
		{
			case 1:
				subState = 0;
				menuScroll = 0;
				bottomImageY = screenHeight;
				menuBackImage = imageLoader.loadImage("/menuBack.png");
				break;
			case 2:
				if(panelImages == null)
				{
					panelImages = new Image[4];				
					for (int i = 0; i < panelImages.length; ++i) 
						panelImages[i] = imageLoader.loadImage("/panel_" + i + ".png");
				}
				arrowImage = imageLoader.loadImage("/hand.png");
				break;			
			case 3:
				menuBarImage = imageLoader.loadImage("/menuBar.png");
				menuItemImage = imageLoader.loadImage("/menuItem.png");
				break;		
			case 4:
				titleImage = imageLoader.loadImage("/title.png");
				break;
			case 12:
				return true;
		}
		return false;
	}
	
	/**
	 * Builds a field over steps 51 to 78: save and UI (51), number and item images (53), HUD and
	 * item icons (55), map and background (57), map objects (65), units (68) and skill icons (75),
	 * then done at 78.
	 */
	private boolean loadGameImages()
	{
		switch(loadStep - 50)
		{
			case 1:
				// The saved progress (继续游戏) is read once, before any level data is built, and the
				// pending flag is cleared first.
				if (pendingSave) {
					pendingSave = false;
					loadProgress();
				}					
				cutsceneDone = false;
				bossesDefeated = false;
				hasBoss = false;						
				countdownTicks = 0;
				tickDelay = 0;					
				if(panelImages == null)
				{				
					panelImages = new Image[4];				
					for (int i = 0; i < panelImages.length; ++i) 
						panelImages[i] = imageLoader.loadImage("/panel_" + i + ".png");
				}
				arrowImage = imageLoader.loadImage("/hand.png");
				loadingMessage = "\u52a0\u8f7d\u754c\u9762\u5143\u7d20...";								
				break;			
			case 3:
				icons = new Image[4];
				for (int i = 0; i < icons.length; ++i) 
					icons[i] = imageLoader.loadImage("/num" + i + ".png");								
				hitImage = imageLoader.loadImage("/hit.png");
				damageNumbers = new DamageNumbers(30, screenWidth, 2000);
				damageNumbers.setImages(icons[0], hitImage);
				
				hpItemImage = imageLoader.loadImage("/hpItem.png");
				mpItemImage = imageLoader.loadImage("/mpItem.png");
				break;				
			case 5:
				hpBarImages = new Image[3];
				hpBarImages[0] = imageLoader.loadImage("/hpBase.png");
				hpBarImages[1] = imageLoader.loadImage("/hp.png");
				hpBarImages[2] = imageLoader.loadImage("/mp.png");
				effects = new HudFlash();

				// The item icon count comes from countItemIcons, and icons are read as item_0 up
				// to that count minus one.
				itemIcons = new Image[countItemIcons()];
				for (int i = 0; i < itemIcons.length; ++i) 
					itemIcons[i] = imageLoader.loadImage("/item_icon/item_" + i + ".png");

				gradeImages = new Image[4];
				for (int i = 0; i < gradeImages.length; ++i) 
					gradeImages[i] = imageLoader.loadImage("/item_icon/grade" + i + ".png");

				if(effectManager == null)									
					effectManager = new EffectManager();									
				
				loadingMessage = "\u8bfb\u53d6\u5730\u56fe\u7ed3\u6784...";														
				break;
			case 7:
				tileMap = new TileMap(screenWidth, screenHeight, 8);				
				String path = "/map/Map" + StageData.mapInfo[currentStage][sectionIndex][0] + "_"
					+ StageData.mapInfo[currentStage][sectionIndex][1] + ".map";																				
				// The tile image follows the mode. The town uses 0, and mode 2 uses image 3 on
				// about 30 loads in 100; a missing image falls back to _0.
				int variant = copyRow;
				if(currentStage == 0)
					variant = 0;				
				else
				{
					if(variant == 2) {
						if(imageLoader.randomInt(0, 100) < 30)					
							variant = variant + 1;							
					}	
				}											
				String tilePath = "/map/Map" + StageData.mapInfo[currentStage][sectionIndex][0] + "_" + variant + ".png";									
				Image image = imageLoader.loadImage(tilePath);			
				if(image == null) {
					String fallbackPath = "/map/Map" + StageData.mapInfo[currentStage][sectionIndex][0] + "_0.png";
					image = imageLoader.loadImage(fallbackPath);								
				}
				tileMap.load(path, image, false);				
				int backId = StageData.mapInfo[currentStage][sectionIndex][2];				
				backTiles = new Image[1];
				hasBackground = true;
				backTiles[0] = imageLoader.loadImage("/mapBack/back" + backId + ".png");				
				backDivisorX = StageData.mapInfo[currentStage][sectionIndex][3];
				backDivisorY = StageData.mapInfo[currentStage][sectionIndex][4];
				backScrollX = 0;
				turnIndex = 0;
				break;			
			case 12:
				loadingMessage = "\u9884\u8bfb\u89d2\u8272\u5217\u8868...";
				break;
			case 15:
				// The mapEffects array holds only map entries of kind 0 or 1. Step 18 takes every
				// other kind, so each entry goes to exactly one array.
				int[][] table = tileMap.getEntries();
				Vector entries = new Vector();
				for (int i = 0; i < table.length; ++i) {
					if (table[i][0] == 0 || table[i][0] == 1)
						entries.addElement(table[i]);
				}
				mapEffects = new Effect[entries
						.size()];
				for (int i = 0; i < mapEffects.length; ++i) {
					int[] entry = (int[]) entries
							.elementAt(i);
					mapEffects[i] = new Effect(entry[0], entry[1] * tileMap.tileSize + (tileMap.tileSize >> 1),
							entry[2] * tileMap.tileSize + tileMap.tileSize);
				}
				loadingMessage = "\u8bfb\u53d6\u89d2\u8272\u8d44\u6e90...";
				break;
			case 18:				
				int[][] table2 = tileMap.getEntries();
				Vector entries2 = new Vector();
				for (int i = 0; i < table2.length; ++i) {
					if (table2[i][0] != 0 && table2[i][0] != 1)
						entries2.addElement(table2[i]);
				}
				actors = new Actor[entries2
						.size()];
				for (int i = 0; i < actors.length; ++i) {
					actors[i] = null;
					int[] entry2 = (int[]) entries2
							.elementAt(i);
					int kind = entry2[0];
					int tx = entry2[1];
					int ty = entry2[2];
					// Entry kind 2 is the hero. Kind 3 is the stage's chief unit from monsterTable
					// column 4, with its class from Actor.typeOf. Kinds 4 to 8 are units of class
					// 1 to 5 chosen by findUnitKind.
					if (kind == 2) {
						playerIndex = i;
						actors[i] = new Player(0);						
						actors[i].setAutoPlay(readSavedFlag());							
						actors[i].applyStats(playerStats);
					} else if (kind == 3) {
						hasBoss = true;
						int monsterId = StageData.monsterTable[copyId][areaIndex][copyIndex][4];
						int typeId = Actor.typeOf(monsterId);
						if (typeId == 1)
							actors[i] = new PotionEntity(
									monsterId);
						else if (typeId == 2)
							actors[i] = new EquipEntity(
									monsterId);
						else if (typeId == 3)
							actors[i] = new MonsterEntity(
									monsterId);
						else if (typeId == 4)
							actors[i] = new Decoy(
									monsterId);
						else if (typeId == 5) {
							actors[i] = new BossEntity(
									monsterId);
						}
					} else if (kind == 4) {
						actors[i] = new PotionEntity(findUnitKind(copyId, areaIndex, copyIndex, 1));
					} else if (kind == 5) {
						actors[i] = new EquipEntity(findUnitKind(copyId, areaIndex, copyIndex, 2));
					} else if (kind == 6) {
						actors[i] = new MonsterEntity(findUnitKind(copyId, areaIndex, copyIndex, 3));
					} else if (kind == 7) {
						actors[i] = new Decoy(findUnitKind(copyId, areaIndex, copyIndex, 4));
					} else if (kind == 8) {
						actors[i] = new BossEntity(findUnitKind(copyId, areaIndex, copyIndex, 5));
					}
					if (actors[i] != null) {
						actors[i].init(copyId, copyRow);
						if (currentStage != 0)
							actors[i].hide();
						actors[i].setIndex(i);
						// Units are first placed at their entry tile, then at the centre of the
						// cell that snapColumn and snapRow give. Kind-10 monsters go to column 1
						// in the second-to-last row.
						actors[i].setPos(tx * tileMap.tileSize + (tileMap.tileSize >> 1),
								ty * tileMap.tileSize + tileMap.tileSize);
						int cellX = tileMap.snapColumn(tx, ty);
						int cellY = tileMap.snapRow(tx, ty);
						if (actors[i].type == 10 && (actors[i] instanceof MonsterEntity)) {
							cellX = 1;
							cellY = tileMap.rows - 2;
						}
						actors[i].setPos(cellX
								* tileMap.tileSize + (tileMap.tileSize >> 1), cellY * tileMap.tileSize
								+ (tileMap.tileSize >> 1), animFrames[actors[i].animId][3]);
						if (actors[i] instanceof Player) {
							actors[i].setProgress(heroLevel,
									heroExp, heroPoints,
									heroHp);
							actors[i].setLook(heroLook);
							actors[i].setSkills(skillTable);
							// Weapon and armour values of -1 mean the hero's defaults.
							if (heroWeapon != -1)
								actors[i].setWeapon(heroWeapon);
							else
								actors[i].setWeapon(actors[i].defaultWeapon);
							if (heroArmour != -1)
								actors[i].setArmour(heroArmour);
							else
								actors[i].setArmour(actors[i].defaultArmour);
							actors[i].restoreMp(heroMp);
						} else {
							// Other units get a random level in the stage range, and the chief
							// unit gets the top of it. The chief drops type 10; the others drop
							// type 1 to 3 with a chance of 1000 × copyId in 10000, so copyId 2
							// gives 20 in 100. On stage 32 every unit drops type 10.
							int level = imageLoader.randomInt(
									StageData.levelRanges[currentStage][0],
									StageData.levelRanges[currentStage][1]);
							if (kind == 3)
								level = StageData.levelRanges[currentStage][1];
							actors[i].setLook(level);
							int dropType = 0;
							if (kind == 3) {
								dropType = 10;
							} else {
								int chanceBase = 1000 * copyId;
								if (imageLoader.randomInt(0, 10000) < chanceBase)
									dropType = imageLoader.randomInt(1, 3);
							}
							if (currentStage == 32)
								dropType = 10;
							actors[i].setDrop(dropType);
							actors[i].setWeapon(actors[i].defaultWeapon);
							actors[i].setArmour(actors[i].defaultArmour);
						}
					}
				}
				if (currentStage == 0) {
					guides = new Actor[1];
					guides[0] = new MapEventEntity();
					guides[0].setTeam(0);
					guides[0].placeAt(StageData.entryPoints[0][1] * tileMap.tileSize
							+ (tileMap.tileSize >> 1), StageData.entryPoints[0][2]
							* tileMap.tileSize + tileMap.tileSize);
				}
				selectActor(playerIndex);
				clearActorMarkers(followedIndex);
				for (int i = 0; i < actors.length; ++i) {
					if (actors[i] instanceof BossEntity)
						bossCount = bossCount + 1;
				}
				// playerIndex is set to 0 before the camera aims, so from here actors[0] is the
				// unit that is followed and controlled.
				playerIndex = 0;
				selectActor(playerIndex);
				entityOrder = new int[actors.length];
				collectVisible();
				diagonalJumpReady = true;
				break;
			case 25:				
				String skillPrefix = "/skill/skill_";
				// Icons are loaded only for frame 0 of the learned rows 3 and up, and only when
				// none are loaded yet.
				if (skillImages == null
						&& playerStats != null
						&& (playerStats[3][0] > 0
								|| playerStats[4][0] > 0 || playerStats[5][0] > 0)) {
					skillImages = new Image[Constants.skillTable.length][];
					for (int i = 0; i < skillImages.length; ++i) {
						skillImages[i] = new Image[Constants.skillTable[i].length];
						for (int j = 0; j < skillImages[i].length; ++j) {
							if (i >= 3 && j == 0 && playerStats[i][0] > 0)
								skillImages[i][j] = imageLoader
										.loadImage(skillPrefix + i
												+ "_" + j + ".png");
							else
								skillImages[i][j] = null;
						}
					}
				}
				if (coverImage == null)
					coverImage = imageLoader.loadImage(skillPrefix
							+ "cover.png");
				loadingMessage = "\u52a0\u8f7d\u5b8c\u6bd5 \u4efb\u610f\u952e\u7ee7\u7eed";
				break;
			case 28:
				return true;
		}
		return false;
	}

	private void saveFlag(boolean flag) {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("_dj", true);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(outStream);
			dataOutputStream.writeBoolean(flag);
			byte[] data = outStream.toByteArray();
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			outStream.close();
			dataOutputStream.close();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean readSavedFlag() {
		RecordStore rs;
		boolean flag = false;
		try {
			rs = RecordStore.openRecordStore("_dj", true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream inStream = new ByteArrayInputStream(data);
				DataInputStream dataInputStream = new DataInputStream(inStream);
				flag = dataInputStream.readBoolean();
				inStream.close();
				dataInputStream.close();
			} else {
				flag = false;
			}
			rs.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	// Picks the unit kind whose class is unitClass from the stage layout (at random if several match),
	// else the first global entry of that type, else 5.
	private int findUnitKind(int copy,int area,int index,int unitClass) {
		if(copy<StageData.layouts.length && area<StageData.layouts[copy].length && index<StageData.layouts[copy][area].length) {
			Vector vector=new Vector();
			// Scanning starts at 5, so the first five values of a layout row are never matched as
			// unit kinds.
			for(int i4=5;i4<StageData.layouts[copy][area][index].length;i4++) {
				if(unitClass==Constants.unitKinds[StageData.layouts[copy][area][index][i4]][0]) {
					vector.addElement(new int[]{StageData.layouts[copy][area][index][i4]});
				}
			}
			if(vector.size()==0) {
				for(int i5=0;i5<Constants.unitKinds.length;i5++) {
					if(Constants.unitKinds[i5][0]==unitClass) {
						return i5;
					}
				}
				return 5;
			} else if(vector.size() == 1) {
				return ((int[]) vector.elementAt(0))[0];
			} 
			return ((int[]) vector.elementAt(imageLoader.randomInt(0,vector.size()-1)))[0];
		}
		return 5;
	}

	/**
	 * Returns one more than the largest value in column 5 of itemTable, or 0 when itemTable is
	 * empty. For example, values 2 and 7 give 8, which is big enough to index by any of them.
	 */
	private int countItemIcons() {
		int max=0;
		for(int i3=0;i3<Drawable.itemTable.length;i3++) {
			if(max<Drawable.itemTable[i3][5]+1) {
				max=Drawable.itemTable[i3][5]+1;
			}
		}
		return max;
	}
// Step 51 loads story page 0, or page 3 once cutsceneDone is set; step 52 returns true.
private boolean loadStory() {
	switch(loadStep-50) {
		case 1:
			storyPage=0;
			if(cutsceneDone) {
				storyPage=3;
			}
			loadStoryPage(storyPage);
			break;
		case 2:
			return true;
	}
	return false;
}
	/**
	 * Codes 48-57 are the characters '0'-'9', 35 is '#' and 42 is '*'. The negative codes are
	 * device-specific keys. Pressing only sets the "held" flag for that key; -22 (the right soft
	 * key) also sets keyRightSoftPressed.
	 */
	protected void keyPressed(int code) {
		switch(code) {
			case 48:
				keyDigit0Held=true;
				break;
			case 49:
				keyDigit1Held=true;
				break;
			case 50:
				keyDigit2Held=true;
				break;
			case 51:
				keyDigit3Held=true;
				break;
			case 52:
				keyDigit4Held=true;
				break;
			case 53:
				keyDigit5Held=true;
				break;
			case 54:
				keyDigit6Held=true;
				break;
			case 55:
				keyDigit7Held=true;
				break;
			case 56:
				keyDigit8Held=true;
				break;
			case 57:
				keyDigit9Held=true;
				break;
			case 35:
				keyPoundHeld=true;
				break;
			case 42:
				keyStarHeld=true;
				break;
			case -1:
				keyUpHeld=true;
				break;
			case -5:
				keyRightHeld=true;
				break;
			case -2:
				keyLeftHeld=true;
				break;
			case -6:
				keyDownHeld=true;
				break;
			case -20:
				keyFireHeld=true;
				break;
			case -21:
				keyLeftSoftHeld=true;
				break;
			case -22:
				keyRightSoftHeld=true;
				keyRightSoftPressed=true;
				break;	
		}
	}
	/**
	 * Releasing clears the held flag and sets a one-shot flag. That flag stays true until
	 * clearKeyReleaseFlags or clearAllKeyFlags runs, so a short press is not lost between frames.
	 * Down sets its flag only for a press that no handler took; -22 clears keyRightSoftPressed.
	 */
	protected void keyReleased(int code) {
		switch(code) {
			case 48:
				keyDigit0Held=false;
				keyDigit0Released=true;
				break;
			case 49:
				keyDigit1Held=false;
				keyDigit1Released=true;
				break;
			case 50:
				keyDigit2Held=false;
				keyDigit2Released=true;
				break;
			case 51:
				keyDigit3Held=false;
				keyDigit3Released=true;
				break;
			case 52:
				keyDigit4Held=false;
				keyDigit4Released=true;
				break;
			case 53:
				keyDigit5Held=false;
				keyDigit5Released=true;
				break;
			case 54:
				keyDigit6Held=false;
				keyDigit6Released=true;
				break;
			case 55:
				keyDigit7Held=false;
				keyDigit7Released=true;
				break;
			case 56:
				keyDigit8Held=false;
				keyDigit8Released=true;
				break;
			case 57:
				keyDigit9Held=false;
				keyDigit9Released=true;
				break;
			case 35:
				keyPoundHeld=false;
				keyPoundReleased=true;
				break;
			case 42:
				keyStarHeld=false;
				keyStarReleased=true;
				break;
			case -1:
				keyUpHeld=false;
				keyUpReleased=true;
				break;
			case -5:
				keyRightHeld=false;
				keyRightReleased=true;
				break;
			case -2:
				keyLeftHeld=false;
				keyLeftReleased=true;
				break;
			case -6:
				// Down is handled on its press or, for a press shorter than a frame, on its release;
				// a press already handled does not act again when the key is let go.
				keyDownReleased=keyDownHeld;
				keyDownHeld=false;
				break;
			case -20:
				keyFireHeld=false;
				keyFireReleased=true;
				break;
			case -21:
				keyLeftSoftHeld=false;
				keyLeftSoftReleased=true;
				break;
			case -22:
				keyRightSoftHeld=false;
				keyRightSoftPressed=false;
				keyRightSoftReleased=true;
				break;		
		}
	}
	public boolean anyKeyHeld() {
		if (keyUpHeld || keyDownHeld || keyLeftHeld || keyRightHeld || this.keyFireHeld || this.keyRightSoftHeld || this.keyRightSoftHeld || this.keyLeftSoftHeld || this.keyStarHeld || this.keyPoundHeld || this.keyDigit0Held || this.keyDigit1Held || this.keyDigit2Held || this.keyDigit3Held || this.keyDigit4Held || this.keyDigit5Held || this.keyDigit6Held || this.keyDigit7Held || this.keyDigit8Held || this.keyDigit9Held) {
			return true;
		}
		return false;
	}

	public void clearAllKeyFlags() {
		this.keyUpHeld = false;
		this.keyDownHeld = false;
		this.keyLeftHeld = false;
		this.keyRightHeld = false;
		this.keyDigit9Held = false;
		this.keyDigit8Held = false;
		this.keyDigit7Held = false;
		this.keyDigit6Held = false;
		this.keyDigit5Held = false;
		this.keyDigit4Held = false;
		this.keyDigit3Held = false;
		this.keyDigit2Held = false;
		this.keyDigit1Held = false;
		this.keyDigit0Held = false;
		this.keyPoundHeld = false;
		this.keyStarHeld = false;
		this.keyLeftSoftHeld = false;
		this.keyRightSoftHeld = false;
		this.keyFireHeld = false;
		this.keyUpReleased = false;
		this.keyDownReleased = false;
		this.keyLeftReleased = false;
		this.keyRightReleased = false;
		this.keyFireReleased = false;
		this.keyRightSoftReleased = false;
		this.keyLeftSoftReleased = false;
		this.keyDigit0Released = false;
		this.keyDigit1Released = false;
		this.keyDigit2Released = false;
		this.keyDigit3Released = false;
		this.keyDigit4Released = false;
		this.keyDigit5Released = false;
		this.keyDigit6Released = false;
		this.keyDigit7Released = false;
		this.keyDigit8Released = false;
		this.keyDigit9Released = false;
		this.keyStarReleased = false;
		this.keyPoundReleased = false;
	}

	public void clearKeyReleaseFlags() {
		this.keyUpReleased = false;
		this.keyDownReleased = false;
		this.keyLeftReleased = false;
		this.keyRightReleased = false;
		this.keyFireReleased = false;
		this.keyRightSoftReleased = false;
		this.keyLeftSoftReleased = false;
		this.keyDigit0Released = false;
		this.keyDigit1Released = false;
		this.keyDigit2Released = false;
		this.keyDigit3Released = false;
		this.keyDigit4Released = false;
		this.keyDigit5Released = false;
		this.keyDigit6Released = false;
		this.keyDigit7Released = false;
		this.keyDigit8Released = false;
		this.keyDigit9Released = false;
		this.keyStarReleased = false;
		this.keyPoundReleased = false;
	}
	public void paintSoftKeys(Graphics g) {
		if(backButtonImage==null) {
			g.setClip(0, this.screenHeight-30, this.screenWidth, 30);
			this.imageLoader.drawString(g, Updatable.font, this.leftLabel, 16777215, 2, this.screenHeight-20, 20, 0);
			this.imageLoader.drawString(g, Updatable.font, this.rightLabel, 16777215, this.screenWidth-2, this.screenHeight-20, 24, 0);
		} else {
			if(this.animTick++>10) {
				this.animTick=0;
			}
			if(this.leftLabel.equals("返回")) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(backButtonImage, 2, this.screenHeight-2-this.animTick/5%2*2, Graphics.BOTTOM|Graphics.LEFT);
				int w=backButtonImage.getWidth();
				int h=backButtonImage.getHeight();
				this.imageLoader.drawImageRegion(g, backButtonImage, 0, 0, w, h, 1, 2,this.screenHeight-2-this.animTick/5%2*2-h, 0);
			} else {
				g.setClip(0, this.screenHeight-30, this.screenWidth, 30);
				this.imageLoader.drawString(g, Updatable.font, this.leftLabel, 16777215, 2, this.screenHeight-20, 20, 0);
			}
			if(this.rightLabel.equals("返回")) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(backButtonImage, this.screenWidth-2, this.screenHeight-2-this.animTick/5%2*2, Graphics.BOTTOM|Graphics.RIGHT);
			} else {
				g.setClip(0, this.screenHeight-30, this.screenWidth, 30);
				this.imageLoader.drawString(g, Updatable.font, this.rightLabel, 16777215, this.screenWidth-2, this.screenHeight-20, 24, 0);
			}
		}
	}
	
	// The labels are swapped unless both key codes -2 and 2 map to the DOWN game action.
	public void setSoftKeyLabels(String leftLabel, String rightLabel) {
		boolean swap = false;
		try {
			int action = getGameAction(-2);
			swap = action != DOWN;
			action = getGameAction(2);
			if(action != DOWN) {
				swap = true;
			}
		} catch(Exception ex) {
		}
		if(swap==false) {
			this.leftLabel = leftLabel;
			this.rightLabel = rightLabel;
		} else {
			this.leftLabel = rightLabel;
			this.rightLabel = leftLabel;
		}
	}
	private void loadStoryPage(int page) {
		if(this.cgImage!=null) {
			this.cgImage=null;
			System.gc();
		}
		if(this.storyLines!=null) {
			this.storyLines=null;
			System.gc();
		}
		switch(page) {
			case 0:
				this.cgImage = this.imageLoader.loadImage("/cg/cg0.png");
				this.storyLines = this.imageLoader.wrapText("15年前|一座岛屿从天而降|落在了海平线上||这座岛上矗立有巨大的教堂|堂皇而华丽||然而|这里却是恶魔的巢穴...||阿卡萨|灵魂之恶魔|能够夺取众生之灵魂归其驱使|15年来|世界上有无数多的人神秘失踪|而敢于闯入恶魔岛的冒险家|也再也没有回来...|直到8年前的一次事件...|", Updatable.font, this.screenWidth-30);	
				break;
			case 1:
				this.cgImage = this.imageLoader.loadImage("/cg/cg1.png");
				this.storyLines = this.imageLoader.wrapText("琉纳斯家族|是一个古老而神秘的家族|其家族传承了恶魔的血统||凯妮是琉纳斯家族的后裔|阿卡萨夺取了凯妮的一半灵魂|因为在吸取灵魂的时候|凯妮暴走了...||凯妮的姐姐是皇家教会十字骑士团团长|得知凯妮失落恶魔之岛|率领十字骑士团前来解救||结果|全军覆没...|凯妮不知所踪...||8年过去了...|恶魔之岛仍然像一个巨大的黑洞|吞噬着众生的灵魂||而今天|突然一个少女闯进了恶魔的巢穴...|她是...|", Updatable.font, this.screenWidth-30);	
				break;
			case 2:
				this.cgImage = this.imageLoader.loadImage("/cg/cg2.png");
				this.storyLines = this.imageLoader.wrapText("恶魔|我回来了|", Updatable.font, this.screenWidth-30);
				break;
			case 3:
				this.cgImage = this.imageLoader.loadImage("/cg/cg3.png");
				this.storyLines = this.imageLoader.wrapText("阿卡萨的灵魂灭亡了|恶魔之岛也沉没了|但是|恶魔灵魂的碎片飘到了阿尔卑斯山脉|...一个纯真的孩子被恶魔附身了||也许...|恶魔并不会消逝...|", Updatable.font, this.screenWidth-30);
				break;
			case 4:
				this.cgImage = this.imageLoader.loadImage("/cg/cg4.png");
				this.storyLines = this.imageLoader.wrapText("|", Updatable.font, this.screenWidth-30);
				break;
			case 5:
				this.cgImage = this.imageLoader.loadImage("/cg/cg5.png");
				this.storyLines = this.imageLoader.wrapText("|", Updatable.font, this.screenWidth-30);
				break;
			case 6:
				this.cgImage = this.imageLoader.loadImage("/cg/cg6.png");
				this.storyLines = this.imageLoader.wrapText("|", Updatable.font, this.screenWidth-30);
				break;
		}
		// Scroll and layout state is reset even for an unknown scene number. In that case
		// cgImage and storyLines stay null.
		this.lineHeight = 5;
		this.imageH = 0;
		this.imageY = this.imageAreaH = 0;
		if(this.cgImage!=null) {
			this.imageAreaH = this.cgImage.getHeight();
			this.imageY = this.screenHeight-this.cgImage.getHeight()>>1;
		}
		if(this.storyLines!=null) {
			this.scrollOffset2 = this.screenHeight+3;
		}
		this.finished = false;
		this.confirmed = false;
		this.fadeState = 0;
	}

	/** A new game: the hero's progress made anew, then the first section of the town. */
	private void prepareStage() {
		initData();
		prepareStage(0);
	}

	/** Makes stage the current one, from its first section. */
	private void prepareStage(int stage) {
		currentStage = stage;
		sectionIndex = 0;
	}

	/** Ends the game with the 非法程序 notice of state 10. */
	private void reset() {
		state = 10;
	}

	/** Moves the units that stand beside the map, as the guide of the town. */
	private void updateGuides() {
		if (guides != null) {
			for (int i = 0; i < guides.length; i++) {
				if (guides[i] != null) {
					guides[i].update();
				}
			}
		}
	}

	/**
	 * The map column hero would stand in with his centre at x, or -1 when his body does not fit
	 * there; the body's edge on the side he moves to is tested.
	 */
	private int columnOf(Actor hero, int x) {
		int edge = x;
		if (x < hero.worldX) {
			edge = x - (hero.getRight() - hero.getLeft() >> 1);
		} else if (x > hero.worldX) {
			edge = x + (hero.getRight() - hero.getLeft() >> 1);
		}
		if (edge < 0 || !canOccupy(hero, edge)) {
			return -1;
		}
		return x / tileMap.tileSize;
	}
}
