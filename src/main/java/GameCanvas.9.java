import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// This file is an excerpt: one part of the class GameCanvas, whose other parts hold the rest of it.
// This part covers the button and message dialogs, saving and reading a flag in record storage,
// and the staged loading and unloading of images, the map, and the units.
// Members used here but declared in other parts:
//   public void flushSave()
//   private void buildEntityOrder()
//   private void selectHero(int index)
//   private void setStatusText(String text)
//   private void clearUnitMarks(int index)
//   private int findTileIndex(int copyId, int areaIndex, int copyIndex, int type)
//   private int computeMaxIndex()
//   private boolean handleState()
public class GameCanvas extends Canvas implements Runnable, Updatable, StageData,
		Constants, Drawable, InputListener {
	
	public AppMIDlet midlet;

	public long lastTick = 0L;
	public long frameTime = 0L;

	public int screenWidth, screenHeight;


	public TileMap tileMap;
		
	public GameUtils imageLoader;

	public Dialog dialog2;
	
	public SceneState heroLayer;
	public SceneState monsterLayer;


	public DamageNumbers damageNumbers;

	
	public HudFlash effects;
	
	public Button[] panels;

	public EntityList effectLayer;

	public EffectManager effectManager;


	public Banner banner;

	public boolean keyUpReleased;
	public boolean keyActionBReleased;
	public boolean inBattle;
	public boolean keyDigit4Released;


	public boolean keyDigit7Released;

	public boolean closing;

	public boolean dialogOpen;

	public boolean clearRequested;

	public int bonusCount;

	public int subMode;
	public Image logoImage, menuBackImage, bgImage;
	public Image menuExtraImage;

	public Image backImage, backgroundImage2, arrowImage, background;

	public Image[] frames;

	public Image mapBackImage;


	public Image[] icons;
	public Image cursorImage2;

	public Image[] panelImages;
	
	public Image[] hpBarImages;
	public Image hpItemImage, cursorImage;

	public Image[][] skillImages;
	public Image coverImage;

	public Image[] attackImages;

	public Image indexImage;

	public Image[] frameImages;
	public Image[] gradeImages;
	
	public Image itemGradeImage;

	public Image copyButtonImage;

	public int menuScroll, bottomImageY;

	public int subState;

	public boolean pendingSave;

	public boolean shaking;

	public int selectedIndex;

	public boolean flashing;

	public int currentStage;

	public int selectedIndex2;

	public boolean hasFlag;


	public boolean flagSet;


	public int countdownTicks;

	public int itemIndex;

	public int battleState;
	public int itemUnit;
	public int itemSlot;
	public int itemFrame;
	public int itemExtra;

	public int[][] playerStats;

	public int itemLevel;
	public int itemGroup;
	public int itemValue;
	public int itemCost;

	public int[][] skillTable;


	public boolean battleActive;
	public boolean cutsceneDone;
	public boolean hasMonsters;
	public int bossCount;

	public boolean entitiesReady;

	public boolean hasBackground;

	public int dropCount;

	public int dropIndex;

	public int spawnCount;

	public int spawnIndex;

	public int turnCount;


	public int turnIndex;


	public int moveCount;


	public int moveIndex;


	public Actor[] heroes;

	public int[] entityOrder;

	public Actor[] floaters;


	public Effect[] monsters;


	public int entityStart;


	public int playerIndex;


	public int menuIndex2;


	public String[] creditLines;

	public int nextScene;


	public int copyId;


	public int copyRow;

	public int areaIndex;

	public int copyIndex;

	public int loadStep;

	public String loadingMessage;

	public int changed;

	public int mapSpawnX, mapSpawnY;

	/**
	 * Builds one button per label, stacked from y = 10 in steps of button height plus 4. Any
	 * previous buttons are dropped and collected first so the old and new arrays are not both
	 * held.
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

		// Adds 20 pixels of side room only if the widest label still fits on screen with it;
		// otherwise the width stays at the bare text width.
		if (maxWidth + 20 < screenWidth)
			maxWidth += 20;

		for (int i = 0; i < this.panels.length; ++i) {
			this.panels[i] = new Button(this.panelImages[1], font,
					maxWidth + 4, 20, screenWidth, screenHeight);
			// Even rows start just off the left edge and odd rows just off the right edge. setText
			// gets this start position, and setBounds gets the centred target position.
			int startX = 0 - this.panels[i].width;
			if (i % 2 != 0)
				startX = screenWidth + this.panels[i].width;

			this.panels[i].setText(labels[i], startX, 10 + i
					* (this.panels[i].height + 4), 0);
			// Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2. For
			// example, 240 wide with a 100 wide button gives x = 70.
			this.panels[i].setBounds(
					screenWidth - this.panels[i].width >> 1,
					this.panels[i].y, this.panels[i].width,
					this.panels[i].height);
		}
		// Focus always starts on the first button, so labels must not be empty or this index
		// fails.
		this.menuIndex2 = 0;
		this.panels[0].setFocused(true);
	}

	/**
	 * Builds two panels: a text panel filling the screen above a single centred return button.
	 * Only the button takes focus.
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
		// The button's y is measured up from the bottom edge by its height, twice its padding and
		// a 5 pixel gap. The text panel's height then ends 10 pixels above that y.
		panels[1].setText("\u8fd4\u56de", 0 - panels[1].width, screenHeight
				- (20 + (panels[1].padding << 1)) - 5, 0);
		panels[1].setBounds(screenWidth - panels[1].width >> 1, panels[1].y, panels[1].width, panels[1].height);
		panels[0].setBounds(10, 10, screenWidth - 20, panels[1].y - 10);
		menuIndex2 = 0;
		panels[1].setFocused(true);
	}

	/**
	 * Builds three panels: a title panel, then two option buttons below it. Each button is placed
	 * under the text of the panel above it. The first option starts off the left edge and the
	 * second off the right edge, and both end centred.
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
		menuIndex2 = 0;
		panels[1].setFocused(true);
	}
	
	/**
	 * Runs one unload routine, chosen by step, for the current loadStep. It returns true only when
	 * that routine reaches its last step, so callers keep advancing loadStep until true. A step of
	 * -1 counts as already done, and an unknown step never finishes.
	 */
	public boolean doUnloadStep(int step)
	{
		switch(step)
		{
			case -1:
				return true;
			case 1:
				return unloadBackground();
			case 2:
				return unloadMenuImages();
			case 3:
				return unloadLevelData();
			case 4:
				return unloadMenuData();
		}
		return false;
	}
	
	/**
	 * Works like doUnloadStep, but the load routines read loadStep offset by 50. Loading therefore
	 * counts from 51 while unloading counts from 1.
	 */
	public boolean doLoadStep(int step)
	{
		switch(step)
		{
			case -1:
				return true;
			case 1:
				return loadMenuBackground();
			case 2:
				return loadMenuImages();
			case 3:
				return loadGameImages();
			case 4:
				return handleState();
		}
		return false;
	}
	
	/**
	 * Every unload routine releases one group of references per step and then asks for a
	 * collection. Steps without a case only collect. The routine finishes at its terminal step,
	 * which is 12 here.
	 */
	private boolean unloadBackground()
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
				backImage = null;
				backgroundImage2 = null;
				bgImage = null;
				menuExtraImage = null;
				break;		
			case 12:
				return true;
		}
		System.gc();
		return false;
	}
	
	/**
	 * Step 1 copies the player's look, slot, frame, extra, level, group, value and cost into the
	 * item fields. They must be copied before step 8 clears heroes, because loadGameImages step 18
	 * puts them back on the new Player.
	 */
	private boolean unloadLevelData()
	{
		switch(loadStep)
		{
			case 1:
				itemUnit = heroes[playerIndex].look;
				itemSlot = heroes[playerIndex].slot;
				itemFrame = heroes[playerIndex].frame;
				itemExtra = heroes[playerIndex].extra;
				itemLevel = heroes[playerIndex].level;
				itemGroup = heroes[playerIndex].group;
				itemValue = heroes[playerIndex].value;
				itemCost = heroes[playerIndex].cost;
				countdownTicks = 0;
				itemIndex = 0;
				panelImages = null;
				arrowImage = null;			
				banner.setText(null,null);
				setStatusText(null);
				loadingMessage = "\u9884\u8bfb\u7f13\u5b58\u8d44\u6e90...";
				break;
			case 2:
				icons = null;
				cursorImage2 = null;
				damageNumbers = null;
				hpItemImage = null;
				cursorImage = null;
				attackImages = null;
				indexImage = null;
				frameImages = null;
				gradeImages = null;
				itemGradeImage = null;				
				// When bonusCount is 3, the skill images and the cover are kept. loadGameImages
				// step 25 only loads them again when they are null.
				if(bonusCount != 3)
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
				frames = null;					
				turnCount = 0;					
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
				monsters = null;
				break;
			case 8:
				heroes = null;			
				effectLayer = null;
				floaters = null;					
				// Heroes, floaters and the cache are cleared in the same step, so no unit survives
				// pointing into a reset cache.
				ResourceCache.reset();
				playerIndex = 0;
				entityOrder = null;					
				entitiesReady = true;
				loadingMessage = "\u52a0\u8f7d\u8d44\u6e90\u5217\u8868...";
				break;
			case 12:
				return true;
		}
		System.gc();
		return false;
	}

	private boolean unloadMenuData()
	{
		switch(loadStep)
		{
			case 1:
				nextScene = 0;
				background = null;
				creditLines = null;
				break;		
			case 5:
				return true;
		}
		System.gc();
		return false;
	}
	
	/**
	 * Load routines do not force a collection between steps; only the unload routines do.
	 */
	private boolean loadMenuBackground()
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
				// The panel images may have survived an earlier stage, so they are loaded only
				// when absent.
				if(panelImages == null)
				{
					panelImages = new Image[4];				
					for (int i = 0; i < panelImages.length; ++i) 
						panelImages[i] = imageLoader.loadImage("/panel_" + i + ".png");
				}
				arrowImage = imageLoader.loadImage("/hand.png");
				break;			
			case 3:
				backImage = imageLoader.loadImage("/menuBar.png");
				backgroundImage2 = imageLoader.loadImage("/menuItem.png");
				break;		
			case 4:
				bgImage = imageLoader.loadImage("/title.png");
				break;
			case 12:
				return true;
		}
		return false;
	}
	
	private boolean loadGameImages()
	{
		switch(loadStep - 50)
		{
			case 1:
				// A pending save is written once, before any level data is built, and the pending
				// flag is cleared first.
				if (pendingSave) {
					pendingSave = false;
					flushSave();
				}					
				cutsceneDone = false;
				battleActive = false;
				hasMonsters = false;						
				countdownTicks = 0;
				itemIndex = 0;					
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
				cursorImage2 = imageLoader.loadImage("/hit.png");
				damageNumbers = new DamageNumbers(30, screenWidth, 2000);
				damageNumbers.setImages(icons[0], cursorImage2);
				
				hpItemImage = imageLoader.loadImage("/hpItem.png");
				cursorImage = imageLoader.loadImage("/mpItem.png");
				break;				
			case 5:
				hpBarImages = new Image[3];
				hpBarImages[0] = imageLoader.loadImage("/hpBase.png");
				hpBarImages[1] = imageLoader.loadImage("/hp.png");
				hpBarImages[2] = imageLoader.loadImage("/mp.png");
				effects = new HudFlash();

				// The item icon count comes from computeMaxIndex, and icons are read as item_0 up
				// to that count minus one.
				frameImages = new Image[computeMaxIndex()];
				for (int i = 0; i < frameImages.length; ++i) 
					frameImages[i] = imageLoader.loadImage("/item_icon/item_" + i + ".png");

				gradeImages = new Image[4];
				for (int i = 0; i < gradeImages.length; ++i) 
					gradeImages[i] = imageLoader.loadImage("/item_icon/grade" + i + ".png");

				if(effectManager == null)									
					effectManager = new EffectManager();									
				
				loadingMessage = "\u8bfb\u53d6\u5730\u56fe\u7ed3\u6784...";														
				break;
			case 7:
				tileMap = new TileMap(screenWidth, screenHeight, 8);				
				String path = "/map/Map" + StageData.mapInfo[currentStage][selectedIndex2][0] + "_"
					+ StageData.mapInfo[currentStage][selectedIndex2][1] + ".map";																				
				// Stage 0 always uses tile variant 0. On other stages, variant 2 switches to 3
				// with a 30 in 100 chance.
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
				String tilePath = "/map/Map" + StageData.mapInfo[currentStage][selectedIndex2][0] + "_" + variant + ".png";									
				Image image = imageLoader.loadImage(tilePath);			
				// If the chosen tile image cannot be loaded, the image for variant 0 of the same
				// map is used instead.
				if(image == null) {
					String fallbackPath = "/map/Map" + StageData.mapInfo[currentStage][selectedIndex2][0] + "_0.png";
					image = imageLoader.loadImage(fallbackPath);								
				}
				tileMap.load(path, image, false);				
				int backId = StageData.mapInfo[currentStage][selectedIndex2][2];				
				frames = new Image[1];
				hasBackground = true;
				frames[0] = imageLoader.loadImage("/mapBack/back" + backId + ".png");				
				mapSpawnX = StageData.mapInfo[currentStage][selectedIndex2][3];
				mapSpawnY = StageData.mapInfo[currentStage][selectedIndex2][4];
				turnCount = 0;
				turnIndex = 0;
				break;			
			case 12:
				loadingMessage = "\u9884\u8bfb\u89d2\u8272\u5217\u8868...";
				break;
			case 15:
				// The monsters array holds only map entries of kind 0 or 1. Step 18 takes every
				// other kind, so each entry goes to exactly one array.
				int[][] table = tileMap.getEntries();
				Vector entries = new Vector();
				for (int i = 0; i < table.length; ++i) {
					if (table[i][0] == 0 || table[i][0] == 1)
						entries.addElement(table[i]);
				}
				monsters = new Effect[entries
						.size()];
				for (int i = 0; i < monsters.length; ++i) {
					int[] entry = (int[]) entries
							.elementAt(i);
					// Entries are placed at the horizontal centre and the bottom of their tile.
					// For example, with tileSize 16, tile (3, 2) gives (56, 48).
					monsters[i] = new Effect(entry[0], entry[1] * tileMap.tileSize + (tileMap.tileSize >> 1),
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
				heroes = new Actor[entries2
						.size()];
				for (int i = 0; i < heroes.length; ++i) {
					heroes[i] = null;
					int[] entry2 = (int[]) entries2
							.elementAt(i);
					int kind = entry2[0];
					int tx = entry2[1];
					int ty = entry2[2];
					// Kind 2 is the player. Its autoplay setting comes from the stored flag, which
					// reads as false when nothing was ever saved.
					if (kind == 2) {
						playerIndex = i;
						heroes[i] = new Player(0);						
						boolean saved = readSavedFlag();					
						heroes[i].setAutoPlay(saved);							
						heroes[i].applyStats(playerStats);
					} else if (kind == 3) {
						hasMonsters = true;
						// Kind 3 takes its id from the table for the current copy, area and index.
						// Actor.typeOf picks the class for it. An unmatched type leaves the slot
						// null.
						int monsterId = StageData.monsterTable[copyId][areaIndex][copyIndex][4];
						int typeId = Actor.typeOf(monsterId);
						if (typeId == 1)
							heroes[i] = new PotionEntity(
									monsterId);
						else if (typeId == 2)
							heroes[i] = new EquipEntity(
									monsterId);
						else if (typeId == 3)
							heroes[i] = new MonsterEntity(
									monsterId);
						else if (typeId == 4)
							heroes[i] = new Decoy(
									monsterId);
						else if (typeId == 5) {
							heroes[i] = new BossEntity(
									monsterId);
						}
					} else if (kind == 4) {
						int tileIndex = findTileIndex(
								copyId, areaIndex, copyIndex,
								1);
						heroes[i] = new PotionEntity(
								tileIndex);
					} else if (kind == 5) {
						int tileIndex = findTileIndex(
								copyId, areaIndex, copyIndex,
								2);
						heroes[i] = new EquipEntity(tileIndex);
					} else if (kind == 6) {
						int tileIndex = findTileIndex(
								copyId, areaIndex, copyIndex,
								3);
						heroes[i] = new MonsterEntity(
								tileIndex);
					} else if (kind == 7) {
						int tileIndex = findTileIndex(
								copyId, areaIndex, copyIndex,
								4);
						heroes[i] = new Decoy(
								tileIndex);
					} else if (kind == 8) {
						int tileIndex = findTileIndex(
								copyId, areaIndex, copyIndex,
								5);
						heroes[i] = new BossEntity(
								tileIndex);
					}
					if (heroes != null) {
						heroes[i].init(copyId, copyRow);
						if (currentStage != 0)
							heroes[i].hide();
						heroes[i].setIndex(i);
						heroes[i].setPos(tx * tileMap.tileSize + (tileMap.tileSize >> 1),
								ty * tileMap.tileSize + tileMap.tileSize);
						// The snapped cell replaces the raw tile. Here y is the tile's vertical
						// centre, not its bottom.
						int cellX = tileMap.snapColumn(tx, ty);
						int cellY = tileMap.snapRow(tx, ty);
						// A type 10 MonsterEntity is always placed at column 1, two rows above the
						// map's last row.
						if (heroes[i].type == 10 && (heroes[i] instanceof MonsterEntity)) {
							cellX = 1;
							cellY = tileMap.rows - 2;
						}
						heroes[i].setPos(cellX
								* tileMap.tileSize + (tileMap.tileSize >> 1), cellY * tileMap.tileSize
								+ (tileMap.tileSize >> 1), animFrames[heroes[i].animId][3]);
						if (heroes[i] instanceof Player) {
							heroes[i].setItem(itemLevel,
									itemGroup, itemValue,
									itemCost);
							heroes[i].setLook(itemUnit);
							heroes[i].setSkills(skillTable);
							if (itemFrame != -1)
								heroes[i].setFrame(itemFrame);
							else
								heroes[i].setFrame(heroes[i].defaultFrame);
							if (itemExtra != -1)
								heroes[i].setExtra(itemExtra);
							else
								heroes[i].setExtra(heroes[i].defaultExtra);
							heroes[i].setLevel(itemSlot);
						} else {
							// Non-player units get a random look within the stage's range. Kind 3
							// always takes the top of that range.
							int level = imageLoader.randomInt(
									StageData.dropRanges[currentStage][0],
									StageData.dropRanges[currentStage][1]);
							if (kind == 3)
								level = StageData.dropRanges[currentStage][1];
							heroes[i].setLook(level);
							int dropType = 0;
							if (kind == 3) {
								dropType = 10;
							} else {
								// The drop chance is copyId times 1000 out of 10000. For example,
								// copyId 2 gives 20 percent, and copyId 10 or more always drops.
								// Stage 32 forces drop type 10 whatever was rolled.
								int chanceBase = 1000 * copyId;
								if (imageLoader.randomInt(0, 10000) < chanceBase)
									dropType = imageLoader.randomInt(1, 3);
							}
							if (currentStage == 32)
								dropType = 10;
							heroes[i].setDrop(dropType);
							heroes[i].setFrame(heroes[i].defaultFrame);
							heroes[i].setExtra(heroes[i].defaultExtra);
						}
					}
				}
				if (currentStage == 0) {
					floaters = new Actor[1];
					floaters[0] = new MapEventEntity();
					floaters[0].setTeam(0);
					floaters[0].placeAt(StageData.entryPoints[0][1] * tileMap.tileSize
							+ (tileMap.tileSize >> 1), StageData.entryPoints[0][2]
							* tileMap.tileSize + tileMap.tileSize);
				}
				// The player is selected where it was found so its marks can be cleared. After
				// that, playerIndex is reset to 0 and index 0 is selected, whatever slot the
				// player occupied.
				selectHero(playerIndex);
				clearUnitMarks(entityStart);
				// bossCount is only increased here, never reset. It carries over from earlier
				// loads unless cleared somewhere else.
				for (int i = 0; i < heroes.length; ++i) {
					if (heroes[i] instanceof BossEntity)
						bossCount = bossCount + 1;
				}
				playerIndex = 0;
				selectHero(playerIndex);
				entityOrder = new int[heroes.length];
				buildEntityOrder();
				entitiesReady = true;
				break;
			case 25:				
				String skillPrefix = "/skill/skill_";
				// Skill images are loaded only when none are held and at least one of rows 3 to 5
				// has a positive first stat. Only column 0 of rows 3 and up is loaded; every other
				// slot stays null.
				if (skillImages == null
						&& playerStats != null
						&& (playerStats[3][0] > 0
								|| playerStats[4][0] > 0 || playerStats[5][0] > 0)) {
					skillImages = new Image[skillSlots.length][];
					for (int i = 0; i < skillImages.length; ++i) {
						skillImages[i] = new Image[skillSlots[i].length];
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

	/**
	 * The store holds one boolean in record 1. The first save adds that record, and later saves
	 * overwrite it. Failures are only printed, so the flag can silently stay unchanged.
	 */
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

	/**
	 * Returns false when the store is empty or when opening or reading it throws.
	 */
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
				rs.closeRecordStore();
				inStream.close();
				dataInputStream.close();
			} else {
				flag = false;
			}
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
}
