import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Updatable, StageData, Constants, Drawable, InputListener {
	// Picks the entry whose type is ch from the stage layout (at random if several match),
	// else the first global entry of that type, else 5.
	private int findTileIndex(int state,int z,int bodyType,int ch) {
		// Any index outside the layout tables falls back to entry 5 rather than throwing.
		if(state<StageData.layouts.length && z<StageData.layouts[state].length && bodyType<StageData.layouts[state][z].length) {
			Vector vector=new Vector();
			// Scanning starts at 5, so the first five values of a layout row are never matched as
			// tile entries.
			for(int i4=5;i4<StageData.layouts[state][z][bodyType].length;i4++) {
				if(ch==Constants.tileInfo[StageData.layouts[state][z][bodyType][i4]][0]) {
					// Vector stores only objects, so each index is boxed in a one-element int
					// array.
					vector.addElement(new int[]{StageData.layouts[state][z][bodyType][i4]});
				}
			}
			if(vector.size()==0) {
				for(int i5=0;i5<Constants.tileInfo.length;i5++) {
					if(Constants.tileInfo[i5][0]==ch) {
						return i5;
					}
				}
				return 5;
			} else if(vector.size() == 1) {
				return ((int[]) vector.elementAt(0))[0];
			} 
			// Several matches: the pick is drawn from the index range 0 to size-1 passed to
			// randomInt.
			return ((int[]) vector.elementAt(imageLoader.randomInt(0,vector.size()-1)))[0];
		}
		return 5;
	}

	/**
	 * Returns one more than the largest value in column 5 of spriteInfo, or 0 when spriteInfo is
	 * empty. For example, values 2 and 7 give 8, which is big enough to index by any of them.
	 */
	private int computeMaxIndex() {
		int max=0;
		for(int i3=0;i3<Drawable.spriteInfo.length;i3++) {
			if(max<Drawable.spriteInfo[i3][5]+1) {
				max=Drawable.spriteInfo[i3][5]+1;
			}
		}
		return max;
	}
// Step 51 loads scene 0, or scene 3 once cutsceneDone is set; step 52 returns true.
private boolean handleState() {
	// loadStep is offset by 50. Any step other than 51 or 52 returns false and does nothing.
	switch(loadStep-50) {
		case 1:
			nextScene=0;
			if(cutsceneDone) {
				nextScene=3;
			}
			loadScene(nextScene);
			break;
		case 2:
			return true;
	}
	return false;
}
public AppMIDlet midlet;
public long lastTick = 0;
public long frameTime = 0;
public boolean running = true;
	/**
	 * Codes 48-57 are the characters '0'-'9', 35 is '#' and 42 is '*'. The negative codes are
	 * device-specific keys. Pressing only sets the "held" flag for that key.
	 */
	protected void keyPressed(int i1) {
		switch(i1) {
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
				fireKeyHeld=true;
				break;
			case 52:
				keyDigit4Held=true;
				break;
			case 53:
				fireKeyReleased=true;
				break;
			case 54:
				downKeyReleased=true;
				break;
			case 55:
				keyCancel=true;
				break;
			case 56:
				keyDigit8Held=true;
				break;
			case 57:
				keyDigit9Held=true;
				break;
			case 35:
				backKey=true;
				break;
			case 42:
				keyStarHeld=true;
				break;
			case -1:
				fadingIn=true;
				break;
			case -5:
				downKey=true;
				break;
			case -2:
				keyDownHeld=true;
				break;
			case -6:
				keyLeftSoftHeld=true;
				break;
			case -20:
				fireKey=true;
				break;
			case -21:
				keyActionBHeld=true;
				break;
			case -22:
				keyActionAHeld=true;
				break;	
		}
	}
	/**
	 * Releasing clears the held flag and sets a one-shot flag. That flag stays true until
	 * clearKeyReleaseFlags or clearAllKeyFlags runs, so a short press is not lost between frames.
	 */
	protected void keyReleased(int i1) {
		switch(i1) {
			case 48:
				keyDigit0Held=false;
				keyDigit0Released=true;
				break;
			case 49:
				keyDigit1Held=false;
				extraFlag=true;
				break;
			case 50:
				keyDigit2Held=false;
				inBattle=true;
				break;
			case 51:
				fireKeyHeld=false;
				keyDigit3Released=true;
				break;
			case 52:
				keyDigit4Held=false;
				keyDigit4Released=true;
				break;
			case 53:
				fireKeyReleased=false;
				keyDigit5Released=true;
				break;
			case 54:
				downKeyReleased=false;
				keyDigit6Released=true;
				break;
			case 55:
				keyCancel=false;
				keyDigit7Released=true;
				break;
			case 56:
				keyDigit8Held=false;
				closing=true;
				break;
			case 57:
				keyDigit9Held=false;
				dialogOpen=true;
				break;
			case 35:
				backKey=false;
				clearRequested=true;
				break;
			case 42:
				keyStarHeld=false;
				helpFlag=true;
				break;
			case -1:
				fadingIn=false;
				keyUpReleased=true;
				break;
			case -5:
				downKey=false;
				keyFireReleased=true;
				break;
			case -2:
				keyDownHeld=false;
				cancelFlag=true;
				break;
			case -6:
				keyLeftSoftHeld=false;
				keyLeftSoftReleased=true;
				break;
			case -20:
				fireKey=false;
				confirmFlag=true;
				break;
			case -21:
				keyActionBHeld=false;
				keyActionBReleased=true;
				break;
			case -22:
				keyActionAHeld=false;
				keyActionAReleased=true;
				break;		
		}
	}
	public int screenWidth;
	public int screenHeight;
	public GameUtils imageLoader;
	public SceneState heroLayer;
	public DamageNumbers damageNumbers;
	public HudFlash effects;
	public int selectedIndex;
	/**
	 * Only held flags are tested. A key that was pressed and already released does not count here.
	 */
	public boolean anyKeyHeld() {
		if (fadingIn || keyLeftSoftHeld || keyDownHeld || downKey || this.fireKey || this.keyActionAHeld || this.keyActionAHeld || this.keyActionBHeld || this.keyStarHeld || this.backKey || this.keyDigit0Held || this.keyDigit1Held || this.keyDigit2Held || this.fireKeyHeld || this.keyDigit4Held || this.fireKeyReleased || this.downKeyReleased || this.keyCancel || this.keyDigit8Held || this.keyDigit9Held) {
			return true;
		}
		return false;
	}

	public void clearAllKeyFlags() {
		this.fadingIn = false;
		this.keyLeftSoftHeld = false;
		this.keyDownHeld = false;
		this.downKey = false;
		this.keyDigit9Held = false;
		this.keyDigit8Held = false;
		this.keyCancel = false;
		this.downKeyReleased = false;
		this.fireKeyReleased = false;
		this.keyDigit4Held = false;
		this.fireKeyHeld = false;
		this.keyDigit2Held = false;
		this.keyDigit1Held = false;
		this.keyDigit0Held = false;
		this.backKey = false;
		this.keyStarHeld = false;
		this.keyActionBHeld = false;
		this.keyActionAHeld = false;
		this.fireKey = false;
		this.keyUpReleased = false;
		this.keyLeftSoftReleased = false;
		this.cancelFlag = false;
		this.keyFireReleased = false;
		this.confirmFlag = false;
		this.keyActionAReleased = false;
		this.keyActionBReleased = false;
		this.keyDigit0Released = false;
		this.extraFlag = false;
		this.inBattle = false;
		this.keyDigit3Released = false;
		this.keyDigit4Released = false;
		this.keyDigit5Released = false;
		this.keyDigit6Released = false;
		this.keyDigit7Released = false;
		this.closing = false;
		this.dialogOpen = false;
		this.helpFlag = false;
		this.clearRequested = false;
	}

	/**
	 * Clears the one-shot release flags only, so keys still physically held stay reported as held.
	 */
	public void clearKeyReleaseFlags() {
		this.keyUpReleased = false;
		this.keyLeftSoftReleased = false;
		this.cancelFlag = false;
		this.keyFireReleased = false;
		this.confirmFlag = false;
		this.keyActionAReleased = false;
		this.keyActionBReleased = false;
		this.keyDigit0Released = false;
		this.extraFlag = false;
		this.inBattle = false;
		this.keyDigit3Released = false;
		this.keyDigit4Released = false;
		this.keyDigit5Released = false;
		this.keyDigit6Released = false;
		this.keyDigit7Released = false;
		this.closing = false;
		this.dialogOpen = false;
		this.helpFlag = false;
		this.clearRequested = false;
	}
	public boolean keyUpReleased;
	public boolean keyLeftSoftHeld;
	public boolean keyDownHeld;
	public boolean downKey;
	public boolean fireKey;
	public boolean keyActionAHeld;
	public boolean keyActionBHeld;
	public boolean keyDigit0Held;
	public boolean keyDigit1Held;
	public boolean keyDigit2Held;
	public boolean fireKeyHeld;
	public boolean keyDigit4Held;
	public boolean fireKeyReleased;
	public boolean downKeyReleased;
	public boolean keyCancel;
	public boolean keyDigit8Held;
	public boolean keyDigit9Held;
	public boolean keyStarHeld;
	public boolean backKey;
	public boolean cancelFlag;
	public boolean keyLeftSoftReleased;
	public boolean keyFireReleased;
	public boolean confirmFlag;
	public boolean keyActionAReleased;
	public boolean keyActionBReleased;
	public boolean keyDigit0Released;
	public boolean extraFlag;
	public boolean inBattle;
	public boolean keyDigit3Released;
	public boolean keyDigit4Released;
	public boolean keyDigit5Released;
	public boolean keyDigit6Released;
	public boolean keyDigit7Released;
	public boolean closing;
	public boolean dialogOpen;
	public boolean helpFlag;
	public boolean clearRequested;
	public String leftLabel;
	public String rightLabel;
	public int animTick;
	public Image bgImage;
	public Image backImage;
	public Image backgroundImage2;
	public Image backgroundImage;
	public Image background;
	public Image[] frameImages;

	public boolean cutsceneDone;
	public String[] creditLines;
	public int scrollOffset2;
	public int imageY;

	public int lineHeight;
	public int imageH;
	public int nextScene;
	public boolean finished;
	public boolean confirmed;
	public int loadStep;
	public boolean fadingIn;
	public void paintSoftKeys(Graphics g) {
		if(backgroundImage==null) {
			// Without a back image, both labels are clipped to the bottom 30-pixel strip. They are
			// drawn in white (0xFFFFFF) with TOP|LEFT (20) and TOP|RIGHT (24) anchors.
			g.setClip(0, this.screenHeight-30, this.screenWidth, 30);
			this.imageLoader.drawString(g, Updatable.font, this.leftLabel, 16777215, 2, this.screenHeight-20, 20, 0);
			this.imageLoader.drawString(g, Updatable.font, this.rightLabel, 16777215, this.screenWidth-2, this.screenHeight-20, 24, 0);
		} else {
			// animTick cycles 0..11. animTick/5%2*2 gives a 0- or 2-pixel bob: ticks 0-4 give 0,
			// 5-9 give 2 and 10-11 give 0.
			if(this.animTick++>10) {
				this.animTick=0;
			}
			if(this.leftLabel.equals("返回")) {
				// The clip is widened to the full screen because the image is bottom-anchored and
				// may reach above the 30-pixel strip.
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(backgroundImage, 2, this.screenHeight-2-this.animTick/5%2*2, Graphics.BOTTOM|Graphics.LEFT);
				int w=backgroundImage.getWidth();
				int h=backgroundImage.getHeight();
				// A second copy is drawn h pixels higher, stacked directly on top of the first,
				// with the same bob offset.
				this.imageLoader.drawImageRegion(g, backgroundImage, 0, 0, w, h, 1, 2,this.screenHeight-2-this.animTick/5%2*2-h, 0);
			} else {
				g.setClip(0, this.screenHeight-30, this.screenWidth, 30);
				this.imageLoader.drawString(g, Updatable.font, this.leftLabel, 16777215, 2, this.screenHeight-20, 20, 0);
			}
			// Each side is tested on its own, so either label can show the image while the other
			// shows text.
			if(this.rightLabel.equals("返回")) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(backgroundImage, this.screenWidth-2, this.screenHeight-2-this.animTick/5%2*2, Graphics.BOTTOM|Graphics.RIGHT);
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
			// getGameAction may throw on a code the device does not know. The catch keeps whatever
			// swap value was already set, so a failure on the first call leaves the labels
			// unswapped.
			int action = getGameAction(-2);
			swap = action != 6;
			action = getGameAction(2);
			if(action != 6) {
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
	private void loadScene(int i1) {
		// References are dropped and the collector is asked to run before the next image is
		// loaded, so the old and new scene are not held in memory together.
		if(this.background!=null) {
			this.background=null;
			System.gc();
		}
		if(this.creditLines!=null) {
			this.creditLines=null;
			System.gc();
		}
		switch(i1) {
			case 0:
				// Text is wrapped to screenWidth-30, leaving a margin around the scrolling lines.
				this.background = this.imageLoader.loadImage("/cg/cg0.png");
				this.creditLines = this.imageLoader.wrapText("15年前|一座岛屿从天而降|落在了海平线上||这座岛上矗立有巨大的教堂|堂皇而华丽||然而|这里却是恶魔的巢穴...||阿卡萨|灵魂之恶魔|能够夺取众生之灵魂归其驱使|15年来|世界上有无数多的人神秘失踪|而敢于闯入恶魔岛的冒险家|也再也没有回来...|直到8年前的一次事件...|", Updatable.font, this.screenWidth-30);	
				break;
			case 1:
				this.background = this.imageLoader.loadImage("/cg/cg1.png");
				this.creditLines = this.imageLoader.wrapText("琉纳斯家族|是一个古老而神秘的家族|其家族传承了恶魔的血统||凯妮是琉纳斯家族的后裔|阿卡萨夺取了凯妮的一半灵魂|因为在吸取灵魂的时候|凯妮暴走了...||凯妮的姐姐是皇家教会十字骑士团团长|得知凯妮失落恶魔之岛|率领十字骑士团前来解救||结果|全军覆没...|凯妮不知所踪...||8年过去了...|恶魔之岛仍然像一个巨大的黑洞|吞噬着众生的灵魂||而今天|突然一个少女闯进了恶魔的巢穴...|她是...|", Updatable.font, this.screenWidth-30);	
				break;
			case 2:
				this.background = this.imageLoader.loadImage("/cg/cg2.png");
				this.creditLines = this.imageLoader.wrapText("恶魔|我回来了|", Updatable.font, this.screenWidth-30);
				break;
			case 3:
				this.background = this.imageLoader.loadImage("/cg/cg3.png");
				this.creditLines = this.imageLoader.wrapText("阿卡萨的灵魂灭亡了|恶魔之岛也沉没了|但是|恶魔灵魂的碎片飘到了阿尔卑斯山脉|...一个纯真的孩子被恶魔附身了||也许...|恶魔并不会消逝...|", Updatable.font, this.screenWidth-30);
				break;
			case 4:
				this.background = this.imageLoader.loadImage("/cg/cg4.png");
				// Scenes 4-6 get only a separator, so the text list may contain no visible lines.
				this.creditLines = this.imageLoader.wrapText("|", Updatable.font, this.screenWidth-30);
				break;
			case 5:
				this.background = this.imageLoader.loadImage("/cg/cg5.png");
				this.creditLines = this.imageLoader.wrapText("|", Updatable.font, this.screenWidth-30);
				break;
			case 6:
				this.background = this.imageLoader.loadImage("/cg/cg6.png");
				this.creditLines = this.imageLoader.wrapText("|", Updatable.font, this.screenWidth-30);
				break;
		}
		// Scroll and layout state is reset even for an unknown scene number. In that case
		// background and creditLines stay null.
		this.lineHeight = 5;
		this.imageH = 0;
		this.imageY = this.imageAreaH = 0;
		if(this.background!=null) {
			this.imageAreaH = this.background.getHeight();
			// Subtraction binds tighter than >>, so this centres the image vertically. For
			// example, a 320-pixel screen and a 200-pixel image give (320-200)>>1 = 60.
			this.imageY = this.screenHeight-this.background.getHeight()>>1;
		}
		if(this.creditLines!=null) {
			// Text starts 3 pixels below the bottom edge so it can scroll up into view.
			this.scrollOffset2 = this.screenHeight+3;
		}
		// These flags are cleared last, so the scene is treated as fresh only after its assets and
		// offsets are set.
		this.finished = false;
		this.confirmed = false;
		this.fadeState = 0;
	}
	public int fadeState;
	public int imageAreaH;
}
