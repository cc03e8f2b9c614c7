import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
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
public class GameCanvas extends Canvas implements Runnable, Updatable,
		StageData, Constants, Drawable, InputListener {

	public AppMIDlet midlet;

	public long lastTick = 0L;

	public long frameTime = 0L;

	public boolean running = true;

	public int screenWidth, screenHeight;

	public GameUtils imageLoader;

	public Dialog dialog2;

	public SoundPlayer soundManager;

	public boolean soundOn;

	public Animator[] animators;

	public Menu dialog;

	/**
	 * 对话场景的引用
	 */
	public Scheduler messageBox;

	public int phase;

	public int selectedIndex;

	public boolean fadingIn;

	public boolean keyLeftSoftHeld;

	public boolean keyDownHeld;

	public boolean downKey;

	public boolean fireKey;

	public boolean hasDialog;

	public boolean keyActionBHeld;

	public boolean keyDigit0Held;

	public boolean keyDigit1Held;

	public boolean keyDigit2Held;

	public boolean fireKeyHeld;

	public boolean keyDigit4Held;

	public boolean fireKeyReleased;

	public boolean downKeyReleased;

	public boolean keyCancel;

	public boolean keyLeftSoftReleased;

	public boolean backKey;

	public boolean keyUpReleased;

	public boolean cancelFlag;

	public boolean confirmFlag;

	public boolean keyActionBReleased;

	public boolean extraFlag;

	public boolean inBattle;

	public boolean closing;

	public boolean dialogOpen;

	public boolean helpFlag;

	public int state;

	public int stageId;

	public int bonusCount;

	public int subState;

	public static int fpsValue;

	public int frameCounter;

	public static long lastFpsTime;

	public Image logoImage;

	public Image bgImage;

	public Image backImage;

	public Image backgroundImage2;

	public Image background;

	public Image[] frames;

	public Image[] icons;

	public Image cursorImage;

	public Image[] frameImages;

	public boolean needsReinit;

	public int menuScroll;

	public int bottomImageY;

	public int menuIndex;

	public String[] menuItems = { "开始游戏", "更多游戏", "游戏帮助", "关于游戏",
			"退出游戏" };

	public int animTick3;

	public int alpha;

	public int fadeDirection;

	public int barHeight;

	public boolean pendingSave;

	public String message;

	public int messageY;

	public boolean hasMirror;

	public boolean battleActive;

	public boolean cutsceneDone;

	public boolean hasMonsters;

	public Actor[] heroes;

	public int playerIndex;

	public String[] activeMenu;

	public String[] mainMenu;

	public int fadeState;

	public String[] creditLines;

	public int scrollOffset2;

	public int imageAreaH;

	public int imageH;

	public int nextScene;

	public boolean finished;

	public boolean confirmed;

	public int copyId;

	public int copyPage;

	public int copyRow;

	public int areaIndex;

	public int copyIndex;

	public int loadStep;

	public int angle;

	public int difficulty;

	public byte pulseDirection;

	public int progressColor;

	public Image[] frames2;

	public Image exitImage;

	public int backupState;

	public boolean inGame;

	public int changed;

	public int savedState;

	public int splashStep;

	public int ticksAlive;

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

	private void drawText(Graphics g, Image img, String str, Font font, int x,
			int y, int w, int dis, int color, int backgroundColor, int type,
			int anchor) {
		if ( dis == -1 ) {
			this.imageLoader.drawText( g, font, str, w, x, y, 20 );
		} else {
			this.imageLoader.drawText( g, font, str, w, x, y, 20, dis );
		}
	}

	/**
	 * Pausing parks the active state in 99988 and keeps the previous one in savedState; the guard
	 * stops a second hide from overwriting savedState with 99988 itself, which would leave the
	 * pause screen unable to resume.
	 */
	protected void hideNotify() {
		this.soundManager.stop();
		if ( this.inGame ) {
			if ( this.state != 99988 ) {
				this.savedState = this.state;
			}
			this.state = 99988;
		} else {
			if ( this.backupState != 99988 ) {
				this.savedState = this.backupState;
			}
			this.backupState = 99988;
		}
		// Hiding while in the field (state 3, sub-state 0) also opens the main-menu overlay, so on
		// resume the player lands in a menu rather than live play.
		if ( this.state == 3 && this.subState == 0 ) {
			this.activeMenu = this.mainMenu;
			this.switchScene( 0, 6 );
		}
	}

	protected void showNotify() {
		if ( this.soundOn ) {
			this.soundManager.play( 0 );
		}
	}

	/**
	 * Main loop: update logic, repaint, then sleep 20 ms, so the frame rate is at most about 50
	 * per second. Leaving the loop always ends the MIDlet.
	 */
	public void run() {
		while ( this.running ) {
			try {
				if ( this.inGame ) {
					this.updateGame();
				} else {
					this.updatePreGame();
				}
			} catch ( Exception e ) {
				System.out.println( this.loadStep + ":" + e.toString() );
			}
			repaint();
			long currentTimeMillis = System.currentTimeMillis();
			// frameCounter counts frames inside a window of just over one second; at the window's
			// end the count is published to fpsValue and the counter restarts.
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
	 * Input is routed to the dialogue scene, and each flag is cleared before its handler runs so
	 * one key press triggers exactly one action.
	 */
	private void updateScene() {
		if ( this.messageBox == null ) {
			return;
		}
		this.messageBox.update();
		if ( this.hasDialog == true ) {
			this.hasDialog = false;
			this.messageBox.onDialogShown();
		}
		if ( this.keyActionBHeld == true ) {
			this.keyActionBHeld = false;
			this.messageBox.onBack();
		}
		if ( this.fadingIn == true || this.keyDigit2Held == true ) {
			this.keyDigit2Held = false;
			this.fadingIn = false;
			this.messageBox.onPrevious();
		}
		if ( this.keyLeftSoftHeld == true || this.keyLeftSoftReleased == true ) {
			this.keyLeftSoftReleased = false;
			this.keyLeftSoftHeld = false;
			this.messageBox.onNext();
		}
	}

	/**
	 * Priority order: an active dialogue scene (state not 4) takes all input first, then an open
	 * menu, and only after that the state machine runs. Release flags are cleared at the end of
	 * every frame whichever branch ran.
	 */
	public void updateGame() {
		if ( this.phase == 11 && this.selectedIndex != 2 ) {
			this.reset();
		}
		if ( this.selectedIndex == 3 ) {
			this.reset();
		}
		if ( this.messageBox != null && this.messageBox.state != 4 ) {
			this.updateScene();
		} else if ( this.dialog != null && this.dialog.closed == false ) {
			this.updateDialog();
		} else {
			switch ( state ) {
			case 808:
				updateTransition();
				break;
			case 9977:
				if ( hasDialog == true ) {
					hasDialog = false;
					state = 2;
				}
				if ( keyActionBHeld == true ) {
					keyActionBHeld = false;
					state = 966;
				}
				break;
			case 966:
				if ( this.exitImage == null ) {
					this.exitImage = this.imageLoader.loadImage( "/ex0.png" );
				}
				if ( keyActionBHeld == true ) {
					this.running = false;
					try {
						this.midlet.platformRequest( "http://3g.moregames.example" );
					} catch ( ConnectionNotFoundException e ) {
						e.printStackTrace();
					}
				}
				if ( hasDialog == true ) {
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
				updateProgress();
				break;
			case 10:
				updateExitCountdown();
				break;
			// Pause screen: any of these keys resumes the state stored when play was hidden.
			// savedState is reset to -1 so a stale value cannot be restored later.
			case 99988:
				if ( keyDownHeld == true || downKey == true || fireKey == true
						|| hasDialog == true || keyActionBHeld == true ) {
					keyDownHeld = false;
					downKey = false;
					fireKey = false;
					hasDialog = false;
					keyActionBHeld = false;
					state = this.savedState;
					this.savedState = -1;
				}
				break;
			}
			// The status message scrolls left 3 px per frame until it has moved fully past its own
			// width off screen, and only then is it committed through setStatusText.
			if ( this.message != null ) {
				if ( this.messageY > 0 - Updatable.font.stringWidth( this.message ) ) {
					this.messageY -= 3;
				} else {
					this.setStatusText( this.message );
				}
			}
		}
		this.clearKeyReleaseFlags();
	}

	/**
	 * Each splash step lasts about 51 frames, since the post-increment test lets animTick3 pass 50
	 * before the step advances. Step 1 loads the logo and step 2 drops it and moves on.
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
			this.setStage( 1, 4, 0 );
		} else if ( this.splashStep == 3 ) {

		}
	}

	public void updateMain() {
		if ( this.animTick3++ >= 9 ) {
			this.animTick3 = 0;
		}
		// The alpha ping-pongs between 5 and 255 in steps of 5, clamped at both ends, and the
		// direction flips one frame after an end is reached.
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
		if ( this.bgImage != null ) {

		}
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
				this.updateTitle();
				break;
			case 9:
				this.updateSlide();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Time only adds to lastTick while in sub-state 0 (field play). frameTime is updated on every
	 * frame anyway, so the time spent in menus is not counted when play resumes.
	 */
	public void updateState() {
		long l = System.currentTimeMillis();
		if ( subState == 0 ) {
			lastTick += l - frameTime;
		}
		frameTime = l;
		switch ( subState ) {
		case 0:
			try {
				tick();
			} catch ( Exception ex ) {
				System.out.println( ex.toString() );
			}
			// A defeated player takes priority over starting a battle in the same frame.
			if ( heroes[playerIndex].defeated ) {
				switchScene( 0, 2 );
				break;
			}
			if ( battleActive ) {
				switchScene( 0, 8 );
			}
			break;
		case 1:
			handleInput();
			break;
		case 2:
			updateGameState();
			break;
		case 3:
			updateSettings();
			break;
		case 6:
			this.updateDialog2();
			break;
		case 7:
			this.updateBattleBars();
			break;
		case 8:
			this.updateCharacterMenu();
			break;
		case 9:
			this.updateSlide();
			break;
		case 10:
			this.updateStatAllocation();
			break;
		case 11:
			this.updateRecordMenu();
			break;
		case 14:
			this.updateLevelSelect();
			break;
		default:
			break;
		}
	}

	/**
	 * This routine first reveals the picture 2 px per frame, then scrolls the text 3 px per frame;
	 * it counts as read once the last of the 20 px lines has passed above the top. If there is no
	 * background, finished stays false, so only a skip can advance.
	 */
	public void updateProgress() {
		if ( this.frames2 != null ) {
			this.frames2 = null;
		}
		if ( this.background != null ) {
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
			if ( this.creditLines != null ) {
				this.scrollOffset2 -= 3;
				if ( this.scrollOffset2 + this.creditLines.length * 20 < 0 ) {
					this.confirmed = true;
				}
			} else {
				this.confirmed = true;
			}
		}
		// Skipping is only allowed while cutsceneDone is false, and it marks the page as both
		// shown and read.
		if ( !this.cutsceneDone && this.keyActionBHeld ) {
			this.keyActionBHeld = false;
			this.confirmed = true;
			this.finished = true;
		}
		// The first completion switches fadeState to 1 so that the picture closes again. The next
		// completion advances to story pages 1 and 2, and after that enters the stage.
		if ( this.finished && this.confirmed ) {
			if ( this.fadeState == 0 ) {
				this.finished = false;
				this.fadeState = 1;
			} else if ( this.nextScene < 2 ) {
				this.nextScene++;
				this.loadStoryPage( this.nextScene );
			} else if ( this.nextScene == 2 ) {
				this.setStage( 4, 2, 1 );
			} else if ( this.nextScene == 3 ) {
				this.cutsceneDone = false;
				this.setStage( 4, 2, 1 );
			}
		}
	}

	public void updateLevelSelect() {
		if ( this.keyActionBHeld == true ) {
			this.keyActionBHeld = false;
			this.areaIndex = this.copyIndex = this.copyRow = this.copyPage = 0;
			this.switchScene( 14, 0 );
		}
		if ( this.fadingIn || this.keyDigit2Held ) {
			this.keyDigit2Held = false;
			this.fadingIn = false;
			if ( this.copyPage > 0 ) {
				this.copyPage--;
			}
		}
		if ( keyLeftSoftHeld || this.keyLeftSoftReleased ) {
			this.keyLeftSoftReleased = false;
			this.keyLeftSoftHeld = false;
			// Level select has three columns (0 to 2): mode row, area and difficulty. Left and
			// right move between columns without wrapping, while up and down wrap inside the
			// focused column.
			if ( this.copyPage < 2 ) {
				this.copyPage++;
			}
		}
		if ( this.keyDownHeld || this.keyDigit4Held == true ) {
			this.keyDigit4Held = false;
			this.keyDownHeld = false;
			switch ( this.copyPage ) {
			case 0:
				if ( this.copyRow > 0 ) {
					this.copyRow--;
				} else {
					this.copyRow = 2;
				}
				this.initCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 1:
				if ( this.areaIndex > 0 ) {
					this.areaIndex--;
				} else {
					// Area bounds come from StageData.areaCounts for the current copy. Changing
					// the area resets the row and the difficulty to 0.
					this.areaIndex = StageData.areaCounts[this.copyId] - 1;
				}
				this.copyRow = this.copyIndex = 0;
				this.initCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 2:
				if ( this.copyIndex > 0 ) {
					this.copyIndex--;
				} else {
					this.copyIndex = 2;
				}
				this.initCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			default:
				break;
			}
		}
		if ( this.downKey == true || this.downKeyReleased == true ) {
			this.downKeyReleased = false;
			this.downKey = false;
			switch ( this.copyPage ) {
			case 0:
				if ( this.copyRow < 2 ) {
					this.copyRow++;
				} else {
					this.copyRow = 0;
				}
				this.initCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 1:
				if ( this.areaIndex < StageData.areaCounts[this.copyId] - 1 ) {
					this.areaIndex++;
				} else {
					this.areaIndex = 0;
				}
				this.copyRow = this.copyIndex = 0;
				this.initCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			case 2:
				if ( this.copyIndex < 2 ) {
					this.copyIndex++;
				} else {
					this.copyIndex = 0;
				}
				this.initCellFlags( this.copyId, this.areaIndex, this.copyIndex,
						this.copyRow );
				break;
			default:
				break;
			}
		}
		if ( this.fireKey == true || this.fireKeyReleased == true ) {
			this.fireKeyReleased = false;
			this.fireKey = false;
			DialogAction[] actions = new DialogAction[2];
			actions[0] = new DialogAction() {
				public void onAction(Menu menu, GameCanvas canvas) {
					menu.closed = true;
					// The message about being too weak is only shown when readSceneCode returns 1.
					if ( GameCanvas.this.readSceneCode() == 1 ) {
						String[] array = new String[2];
						array[0] = StageData.areaNames[GameCanvas.this.copyId][GameCanvas.this.areaIndex]
								+ StageData.difficultyNames[GameCanvas.this.copyIndex]
								+ "对于现在的你来说太过危险，还不适合进入这里，请修炼到"
								+ StageData.cellRanges[GameCanvas.this.copyId][GameCanvas.this.areaIndex][GameCanvas.this.copyIndex][1]
								+ "以上再来吧";
						array[1] = "返回";
						GameCanvas.this.showMessage( array, 2, 0 );
					}
				}
			};
			actions[1] = new DialogAction() {
				public void onAction(Menu menu, GameCanvas canvas) {
					menu.closed = true;
					GameCanvas.this.cancelCopyPrompt();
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
			this.dialog.show( 2, 0, array2, actions, this );
		}
	}

	public void updateExitCountdown() {
		if ( this.ticksAlive++ > 20 ) {
			this.running = false;
		}
	}

	/**
	 * Loading runs in two passes, up to 49 unload ticks and then up to 49 load ticks. A step that
	 * reports completion early jumps straight to 50 or 100. At 100, difficulty 2 waits for a key
	 * press while pulsing progressColor within 0 to 255; otherwise it switches to bonusCount at
	 * once.
	 */
	public void updateTransition() {
		boolean skip = false;
		repaint();
		if ( this.difficulty == 2 ) {
			// The angle wraps to 0 after 360, so it stays within 0 to 360.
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
			if ( this.difficulty == 2 ) {
				if ( this.anyKeyHeld() == true ) {
					this.state = this.bonusCount;
					if ( this.state == 3 || this.state == 2 ) {
					}
					this.angle = this.loadStep = this.progressColor = 0;
					skip = true;
					this.clearAllKeyFlags();
				}
			} else {
				this.loadStep = 0;
				this.state = this.bonusCount;
				skip = true;
			}
		}
		if ( skip == true ) {
			return;
		}
		if ( this.loadStep < 49 ) {
			++this.loadStep;
			if ( this.doUnloadStep( this.stageId ) == true ) {
				this.loadStep = 50;
			}
		} else if ( this.loadStep < 99 ) {
			++this.loadStep;
			if ( this.doLoadStep( this.bonusCount ) == true ) {
				this.loadStep = 100;
			}
		}
	}

	public void handleSystemKeys() {
		if ( this.keyActionBHeld == true ) {
			this.changed = 1;
			this.keyActionBHeld = false;
			this.soundManager.stop();
			this.soundOn = false;
			this.setStage( -1, 4, 0 );
		}
		if ( this.hasDialog == true ) {
			this.changed = 1;
			this.hasDialog = false;
			this.soundManager.play( 0 );
			this.soundOn = true;
			this.setStage( -1, 4, 0 );
		}
	}

	protected void updateMainMenu() {
		if ( this.keyDownHeld || this.keyDigit4Held == true ) {
			this.keyDigit4Held = false;
			this.keyDownHeld = false;
			// The length is added before taking the modulus so that moving up from index 0 wraps
			// to the last item instead of giving a negative index.
			this.menuIndex = ( this.menuItems.length + --this.menuIndex )
					% this.menuItems.length;
		}
		if ( this.downKey == true || this.downKeyReleased == true ) {
			this.downKeyReleased = false;
			this.downKey = false;
			this.menuIndex = ++this.menuIndex % this.menuItems.length;
		}
		if ( this.fireKey == true || this.fireKeyReleased == true ) {
			this.fireKeyReleased = false;
			this.fireKey = false;
			if ( this.menuItems[this.menuIndex].equals( "开始游戏" ) == true ) {
				this.startNewGame();
			} else
				if ( this.menuItems[this.menuIndex].equals( "继续游戏" ) == true ) {
				// Continuing is only offered when the store "rec" holds at least one record.
				// Opening with create set to true means a missing store is created empty instead
				// of throwing.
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
						this.showMessage( array, 2, 0 );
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
					this.midlet.platformRequest( "http://3g.moregames.example" );
				} catch ( ConnectionNotFoundException e ) {
					e.printStackTrace();
				}
				// Opening the external link parks the game on the pause screen, using the same
				// guard as hideNotify so that savedState is kept.
				if ( this.state != 99988 ) {
					this.savedState = this.state;
				}
				this.state = 99988;
			} else
				if ( this.menuItems[this.menuIndex].equals( "退出游戏" ) == true ) {
				this.state = 9977;
			}
		}
		// Both menu images ease toward their resting positions, covering a third of the remaining
		// distance each frame.
		int dy = this.imageLoader.computeMargin( this.screenHeight, 50, 320 );
		if ( this.bgImage != null
				&& this.menuScroll < this.bgImage.getHeight() + dy ) {
			this.menuScroll += ( this.bgImage.getHeight() + dy - this.menuScroll ) / 3;
		}
		if ( this.backImage != null
				&& this.bottomImageY > this.screenHeight
						- this.backImage.getHeight() - dy ) {
			this.bottomImageY -= ( this.bottomImageY - ( this.screenHeight
					- this.backImage.getHeight() - dy ) ) / 3;
		}
	}

	private void startNewGame() {
		this.pendingSave = false;
		this.switchScene( -1, 9 );
	}

	/**
	 * The bar grows by a third of the gap to half the screen height each frame, with a minimum
	 * step of 1 so it always arrives. Once it reaches full size, a saved game loads stage 2, a
	 * finished cutscene goes to stage 3, and otherwise a fresh stage is prepared first.
	 */
	protected void updateSlide() {
		if ( this.barHeight < this.screenHeight >> 1 ) {
			int delta = ( ( this.screenHeight >> 1 ) - this.barHeight ) / 3;
			if ( delta == 0 ) {
				delta = 1;
			}
			this.barHeight += delta;
		} else {
			this.switchScene( 9, 0 );
			if ( this.pendingSave == true ) {
				this.setStage( 2, 3, 1 );
			} else if ( this.cutsceneDone == true ) {
				this.setStage( 3, 4, 0 );
			} else {
				this.prepareStage();
				this.setStage( 2, 3, 1 );
			}
		}
	}
}
