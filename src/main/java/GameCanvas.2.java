import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends Canvas  implements Runnable,Updatable,StageData,Constants,Drawable,InputListener{
	public AppMIDlet midlet;
	public long lastTick=0;
	public int screenWidth;
	public int screenHeight;
	public TileMap tileMap;
	public GameUtils imageLoader;
	public Banner banner;
	public GameStats stats;
	public int selectedIndex;
	public boolean keyUpReleased;
	public boolean keyActionBReleased;
	public boolean keyDigit7Released;
	public boolean closing;
	public boolean dialogOpen;
	public boolean clearRequested;
	public int state;
	public int stageId;
	public int bonusCount;
	public int savedState;
	public int subState;
	public int animTick;
	public Image logoImage;
	public Image backgroundImage;
	public Image cursorImage;
	public boolean needsReinit;
	public String messageA;
	public String messageB;
	public String supportText;
	public int alpha;
	public int fadeDirection;
	public int currentStage;
	public int selectedIndex2;
	public boolean flagA;
	public boolean flagSet;
	public boolean flagB;
	public boolean flagC;
	public int itemUnit;
	public int itemSlot;
	public int itemFrame;
	public int itemExtra;
	public int totalPoints;
	public int[][] playerStats;
	public int itemLevel;
	public int itemGroup;
	public int itemValue;
	public int itemCost;
	public int[][] counts;
	public int[][] slotSizes;
	public int[][] bagSlots;

	public int[][] skillTable;

	public int[][] storeSlots;

	public int[][] equipSlots;

	public int[][] extraSlots;
	
	public String cachedText;
	public int[] statValues;
	public Actor[] heroes;
	public int[] entityOrder;
	public int actorCount;
	public int scrollX;
	public int[] order;
	public int[][][][] stageCache;
	public Vector pending;
	public Vector quests;
	public static int expSaved;
	public static int dropSaved;
	public int hintIndex;
	public int copyPage;
	public int copyRow;
	public int areaIndex;
	public int copyIndex;
	public String loadingMessage;
	public int splashStep;
	
	public void init() {
		needsReinit = false;
		state = 4;
		splashStep=2;
		prepareStage(0);
		stageId = state;
		bonusCount = state;
		savedState = state;
		subState = 0;
		animTick = 0;
		alpha = 5;
		fadeDirection = 1;
		 messageA ="【游戏帮助】|伏魔夺魂刃|版本号：1.0||【前言】|15年前|一座岛屿从天而降|落在了海平线上|这座岛屿上矗立有巨大的教堂|堂皇而华丽|然而|这里却是恶魔的巢穴...||【操作说明】||方向键控制角色的移动和跳跃|5键控制角色的攻击|连续按5键发动连续技|普通攻击时按反方向键中断当前攻击，释放后闪技能|0键发动技能|7键使用生命恢复药剂|9键使用魔法恢复药剂||【游戏说明】||人物等级提升1级将获得3点属自由分配|属可以分配到力，敏，智，体四种属性上|力影响人物的攻|敏影响人物的防，命，闪|智影响人物的魔法最大值|体影响人物的生命最大值，命|";
		messageA += "|游戏中，右软键开启菜单";
		messageB="星河游戏starplay，是一家服务于全球游戏玩家，以提供网络棋牌及手机网络游戏为主的综合网络休闲娱乐服务商。更多游戏请进：wap.starplay.example，24小时客服热线：(010)12345678，客服邮箱：support@starplay.example，提供商：蓝星工作室";
		supportText = imageLoader.loadText("/kf.txt");
		backgroundImage = imageLoader.loadImage("/back.png");
		
		
		statValues=new int[6];
		loadingMessage="";
		
		pending=new Vector();
		quests=new Vector();

		 setStage( -1, state, 1);
		banner = new Banner();
		banner.setup(
				5,
				65,
				(screenWidth - 15),
				8,
				screenWidth,screenHeight, 20);
		stats= new GameStats();

		// These three values come from separate record stores, and each one defaults to 1 when
		// nothing has been saved yet.
		expSaved= readRecordInt("_expt");
		dropSaved=readRecordInt("_dropt");
		selectedIndex=readRecordInt("_h");
		
		saveFlag(true);
		initData();
		
	}
	
	/**
	 * Returns 1 when the store has no records or cannot be read. The store is created if it is
	 * missing.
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
				
				store.closeRecordStore();
				bis.close();
				
				dis.close();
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
		return d;
	}
	
	private void initData() {
	 	currentStage = 1;
		selectedIndex2 = 0; 

		hintIndex=  0; 
		copyPage=  0; 
		copyRow=  0; 
		areaIndex=  0; 
		copyIndex= 0; 
		
		flagA = true;
		flagSet = true;
		flagB = true;
		flagC = false;
		itemUnit = 1;
		itemSlot = 0;
		itemFrame = -1;
		itemExtra = -1;
		totalPoints = 0;
		itemCost = 0;
		itemValue = 0;
		itemGroup = 0;
		itemLevel = 0;
		// Every stat row starts at 0 except column 0 of the first four rows, which starts at 1.
		playerStats = new int[Constants.STAT_TABLE.length][];
		for (int i = 0; i < playerStats.length; i++) {
			playerStats[i] = new int[Constants.STAT_TABLE[i].length];
			for (int j = 0; j < playerStats[i].length; j++) {
				playerStats[i][j] = 0;
			if (( i < 4 )
					&& (j == 0))
				playerStats[i][j] = 1;
		}
	}
		slotSizes = new int[][] { { 6, 3 }, { 2, 3 }, { 2, 3 },
				{ 6, 8 }, { 6, 3 }, {1,1} };

		bagSlots = null;
		if (bagSlots == null) {
			// Bag capacity is slotSizes[0][0] * slotSizes[0][1] = 6*3 = 18 cells, each holding
			// {id, count, flag}.
			bagSlots = new int[( ( slotSizes[0][0]* slotSizes[0][1] ) )][3];
			
			for (int r = 0; r < bagSlots.length; r++) {
				for (int c = 0; c < bagSlots[r].length; c++) {
					bagSlots[r][c] = -1;
				}
			}
			initCellFlags(bagSlots, 1, 30, 0);
			initCellFlags(bagSlots, 0, 30, 0);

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

		// Slots 0 to 11 start empty (-1) and the rest are locked (-2), so 12 of the 6x8=48 store
		// cells are usable at first.
		storeSlots = null;
		if (storeSlots == null) {
			storeSlots = new int[(slotSizes[3][0]
					* slotSizes[3][1] )][3];
			for (int r = 0; r < storeSlots.length; r++) {
				for (int c = 0; c < storeSlots[r].length; c++) {
					storeSlots[r][c] = -2;
					if(r<12) {
						storeSlots[r][c] = -1;
					}
				}
			}
		}

		if (equipSlots == null) {
			equipSlots = new int[( ( slotSizes[4][0]
					* slotSizes[4][1] ) )][3];
			
			for (int r = 0; r < equipSlots.length; r++) {
				for (int c = 0; c < equipSlots[r].length; c++) {
					equipSlots[r][c] = -1;
				}
			}
			initCellFlags(equipSlots, 0, 0, 0);
			initCellFlags(equipSlots, 1, 0, 0);
			initCellFlags(equipSlots, 2, 0, 0);
			initCellFlags(equipSlots, 3, 0, 0);
			initCellFlags(equipSlots, 4, 0, 0);
			initCellFlags(equipSlots, 5, 0, 0);
			initCellFlags(equipSlots, 6, 0, 0);
			initCellFlags(equipSlots, 7, 0, 0);
			initCellFlags(equipSlots, 8, 0, 0);
			initCellFlags(equipSlots, 9, 0, 0);
			initCellFlags(equipSlots, 10, 0, 0);
			initCellFlags(equipSlots, 11, 0, 0);
			initCellFlags(equipSlots, 100, 0, 0);
			initCellFlags(equipSlots, 200, 0, 0);
			initCellFlags(equipSlots, 300, 0, 0);
			initCellFlags(equipSlots, 400, 0, 0);
			initCellFlags(equipSlots, 500, 0, 0);
			initCellFlags(equipSlots, 600, 0, 0);
			sortSlots(equipSlots);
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

		counts = null;
		if (counts == null) {
			// Row 0 holds {0,0} and row 1 holds {0,1}.
			counts = new int[( ( 2
					) )][2];
			for (int r = 0; r < counts.length; r++) {
				for (int c = 0; c < counts[r].length; c++) {
					counts[r][c] = 0;
					if(r==1) {
						counts[r][1]=1;
					}
				}
			}
		}

		initOrder();
		buildStageCache();
	}

	
	/**
	 * Restores progress from record 1 of "rec", which must have been written with the same table
	 * sizes that initData builds. A short record throws IOException partway, leaving earlier
	 * fields overwritten and later ones at their defaults.
	 */
	public void loadProgress() {
		try {
        	RecordStore store=RecordStore.openRecordStore("rec", true);
        	if(store.getNumRecords()>0) {
        		byte[] data=store.getRecord(1);
    			ByteArrayInputStream bis = new ByteArrayInputStream(data);
    			DataInputStream dis = new DataInputStream(bis);
    			
    			 currentStage = 0;
	    		 selectedIndex2 = 0; 

	    		 hintIndex=  0; 
	    		 copyPage=  0; 
	    		 copyRow=  0; 
	    		 areaIndex=  0; 
	    		 copyIndex= 0; 
	    		
    			flagA = dis.readBoolean();
    			flagSet = dis.readBoolean();
    			flagB = dis.readBoolean();
    			flagC = dis.readBoolean();
    			itemUnit = dis.readInt();
    			itemSlot = dis.readInt();
    			itemFrame = dis.readInt();
    			itemExtra = dis.readInt();
    			totalPoints = dis.readInt();

    			itemLevel = dis.readInt();
    			itemGroup = dis.readInt();
    			itemValue = dis.readInt();
    			itemCost = dis.readInt();
    			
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
    			

    			for (int r = 0; r < counts.length; r++) {
    				for (int c = 0; c < counts[r].length; c++) {
    					counts[r][c] = dis.readInt();
    				}
    			}
    			

    			for (int i = 0; i < stageCache.length; i++) {
    				for (int j = 0; j < stageCache[i].length; j++) {
    					for (int k = 0; k < stageCache[i][j].length; k++) {
    						for (int l = 0; l < stageCache[i][j][k].length; l++) {
    							stageCache[i][j][k][l] = dis.readInt();
    						}
    					}
    				}
    			}
    			// Quests are stored as a count followed by, for each quest, its own length and
    			// that many ints. The list is cleared first so loading never appends to a previous
    			// run's quests.
    			quests.removeAllElements();
    			int size=dis.readInt();
    			
    			for (int i = 0; i < size; i++) {
    				int size2=dis.readInt();
    				int[] ar=new int[size2];
    				for (int j= 0; j < size2; j++) {
						ar[j]=dis.readInt();
					}
    				quests.addElement(ar);
				}
    			
    			
    			
    			store.closeRecordStore();
    			bis.close();
    			dis.close();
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
		
	}

	
	private void initOrder() {
		order = new int[3];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	
	
	/**
	 * Builds one record per task in STAGE_TASKS. Each record is laid out as [0, taskIdx,
	 * itemCount, targetCount, then item pairs, then target pairs]. For example, 2 items and 1
	 * target give a length of 4+2*2+1*2 = 10. Item pairs hold an id and how many of it the bag
	 * holds right now, so bagSlots must be filled before this runs. Target pairs start at a
	 * progress of 0.
	 */
	private void buildStageCache() {
		quests.removeAllElements();
		
		stageCache = new int[(InputListener.STAGE_TASKS.length)][][][];
		for (int i = 0; i < stageCache.length; i++) {
			stageCache[i] = new int[(InputListener.STAGE_TASKS[i].length)][][];
			for (int j = 0; j < stageCache[i].length; j++) {
				stageCache[i][j]= new int[(InputListener.STAGE_TASKS[i][j].length)][];
				for (int k = 0; k < stageCache[i][j].length; k++) {
					int idx = InputListener.STAGE_TASKS[i][j][k];
					int count = countEntries(InputListener.STAGE_TASKS[i][j][k]);
					int count2 = countAltEntries(InputListener.STAGE_TASKS[i][j][k]);
					stageCache[i][j][k] = new int[(4 + count * 2 + count2 * 2)];
					stageCache[i][j][k][0] = 0;
					stageCache[i][j][k][1] = idx;
					stageCache[i][j][k][2] = count;
					stageCache[i][j][k][3] = count2;
					for (int l = 0; l < count; l++) {
						int index=InputListener.TASK_ITEMS[idx][l][0];
						stageCache[i][j][k][4 + l * 2] =index;
						stageCache[i][j][k][4 + l * 2 + 1] =sumBagCounts(index);
					}
					
					for (int l = 0; l < count2; l++) {
						stageCache[i][j][k][4 + count * 2 + l * 2] =InputListener.TASK_TARGETS[idx][l][0];
						stageCache[i][j][k][4 + count * 2 + l * 2 + 1] =0;
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the index is out of range, the row is empty, or the first id is negative. A
	 * negative first id marks a task with no item requirement.
	 */
	private int countEntries(int idx) {
		if (idx < 0) 
			return 0;
		
		if (idx >= InputListener.TASK_ITEMS.length)
			return 0;
		
		if (InputListener.TASK_ITEMS[idx].length <= 0)
			return 0;
		
		if (InputListener.TASK_ITEMS[idx][0][0] < 0)
			return 0;

		return InputListener.TASK_ITEMS[idx].length;
	}

	private int countAltEntries(int idx) {
		if (idx < 0) 
			return 0;
		
		if (idx >= InputListener.TASK_TARGETS.length)
			return 0;
		
		if (InputListener.TASK_TARGETS[idx].length <= 0)
			return 0;
		
		if (InputListener.TASK_TARGETS[idx][0][0] < 0)
			return 0;

		return InputListener.TASK_TARGETS[idx].length;
	}

	private int findBagIndex(int itemId) {
		for (int i = 0; i < bagSlots.length; i++) {
				if (bagSlots[i][0] == itemId) {
				return i;
			}
		}
		return -1;
	}



	private int sumBagCounts(int itemId) {
		int count = 0;
		for (int i = 0; i < bagSlots.length; i++) {
			if (bagSlots[i][0] == itemId)
				count += bagSlots[i][1];
		}
		return count;
	}


	/**
	 * Adds count of itemId to slots. Returns -2 for an id not in ITEM_TABLE, -1 when no empty slot
	 * is left, and 0 on success. Type 0, 2 and 3 items stack onto an existing slot with the same
	 * id, while type 1 items always take a new slot.
	 */
	public int initCellFlags(int[][] slots,
			int itemId, int count, int flag) {
		int itemIdx = -1;
		int retCode = -1;

		itemIdx = findItemIndex(itemId);
		if (itemIdx == -1)
			return -2;

		switch (Drawable.ITEM_TABLE[itemIdx][2]) {
		case 0:
		case 2:
		case 3:
			for (int j = 0; j < slots.length; j++) {
				if (retCode == 0)
					break;
				if (slots[j][0] == itemId) {
					slots[j][1] += count;
					retCode = 0;
					return 0;
				}
			}

		// Types 0, 2 and 3 fall through to here when no slot with the same id exists, so they are
		// placed in the first empty slot just like type 1.
		case 1:
			if (countEmptySlots(slots) == 0)
				return -1;

			for (int j = 0; j < slots.length; j++) {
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
	 * Slides each occupied slot into the nearest earlier empty (-1) slot. Slots marked -2 are
	 * locked and are neither filled nor moved, so they keep their positions.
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
	 * Combines stacks that share an id into the first slot holding that id. Type 1 items are
	 * skipped, so they never stack.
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
					if (Drawable.ITEM_TABLE[itemIdx][2] == 1)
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
	 * Compacting first packs items forward, and merging then joins duplicates. The exchange sort
	 * after that orders only nonnegative ids ascending, and any -1 slots that merging opened are
	 * left in place. cachedText is cleared so text built from the old layout is rebuilt.
	 */
	public void sortSlots(
			int[][] slots) {
		compactSlots(slots);
		mergeSlots(slots);
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == -2)
				continue;
			for (int j = i + 1; j < slots.length; j++) {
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
		cachedText = null;
	}

	

	public static int findItemIndex(int itemId) {
		
		int itemIdx = -1;
		for (int i = 0; i < Drawable.ITEM_TABLE.length; i++) {

			if (itemId == Drawable.ITEM_TABLE[i][0]) {
				itemIdx = i;
				break;
			}
		}
		return itemIdx;
	}

	/**
	 * Fills entityOrder with the indices of actors lying fully on screen, sorted so that higher
	 * depth comes first. The first Player found is then moved to the end, and each MonsterEntity
	 * is moved after it, so they are drawn later. entityOrder must be at least as long as heroes.
	 */
	private void collectVisible() {
		actorCount = 0;

		for (int i = 0; i < this.heroes.length; i++) {
			if ((this.heroes[i] != null)
					&& (!this.heroes[i].hidden || this.heroes[i].forceDraw)
					&& (this.heroes[i].getLeft() + this.tileMap.offsetX >= 0)
					&& (this.heroes[i].getRight() + this.tileMap.offsetX <= this.screenWidth)
					&& (this.heroes[i].getTop() + this.tileMap.offsetY >= 0)
					&& (this.heroes[i].getBottom()
							+ this.tileMap.offsetY <= this.screenHeight)) {
				this.entityOrder[(this.actorCount++)] = i;
			}
		}

		for (int i = 0; i < this.actorCount - 1; i++) {
			for (int j = i + 1; j < this.actorCount; j++) {
				if (this.heroes[this.entityOrder[i]].depth < this.heroes[this.entityOrder[j]].depth) {
					int tmp = this.entityOrder[i];
					this.entityOrder[i] = this.entityOrder[j];
					this.entityOrder[j] = tmp;
				}

			}

		}

		// The loop stops at the first Player found, so only that one is moved to the end.
		int i = 0;
		while (i < this.actorCount) {
			if ((this.heroes[this.entityOrder[i]] instanceof Player)) {
				int temp = this.entityOrder[i];
				for (int j = i; j < this.actorCount - 1; j++) {
					this.entityOrder[j] = this.entityOrder[(j + 1)];
				}
				this.entityOrder[(this.actorCount - 1)] = temp;
				break;
			}
			i++;
		}

		// i is not stepped back after a shift, so a MonsterEntity that moves into slot i is
		// skipped on this pass.
		for (i = 0; i < this.actorCount; i++)
			if ((this.heroes[this.entityOrder[i]] instanceof MonsterEntity)) {
				int temp = this.entityOrder[i];
				for (int j = i; j < this.actorCount - 1; j++) {
					this.entityOrder[j] = this.entityOrder[(j + 1)];
				}
				this.entityOrder[(this.actorCount - 1)] = temp;
			}
	}


	
	
}
