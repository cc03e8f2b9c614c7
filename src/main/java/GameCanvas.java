import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Updatable, StageData, Constants, Drawable, InputListener {
    public AppMIDlet midlet;
    public Display display;
    public long lastTick = 0, frameTime = 0;
    public boolean running = true;
    public int screenWidth, screenHeight;
    public TileMap tileMap;
    public GameUtils imageLoader;
    public Scheduler messageBox;
    public SceneState heroLayer, monsterLayer;
    public Dialog dialog;
    public DamageNumbers damageNumbers;
    public HudFlash[] hudFlashes;
    public SoundPlayer soundManager;
    public boolean soundOn;
    public EffectManager effectManager;
    public Banner[] banners;
    public MapLayer mapLayer;
    public NpcManager npcManager;
    public ItemStore itemStore;
    public SceneLayout sceneLayout;
    public AnimationLayer animationLayer;
    public int phase, selectedIndex;
    public boolean fadingIn, keyLeftSoftHeld, keyDownHeld, downKey, fireKey;
    public boolean hasDialog;
    public boolean keyActionBHeld, keyDigit0Held, keyDigit1Held, keyDigit2Held, fireKeyHeld, keyDigit4Held, fireKeyReleased, downKeyReleased, keyCancel;
    public boolean rightKeyFlag, keyDigit9Held, keyStarHeld, backKey, keyUpReleased, keyLeftSoftReleased, cancelFlag, keyFireReleased;
    public boolean confirmFlag, keyActionAReleased, keyActionBReleased, keyDigit0Released, extraFlag, inBattle, keyDigit3Released;
    public boolean keyDigit4Released, keyDigit5Released, keyDigit6Released, keyDigit7Released, closing, dialogOpen, helpFlag, clearRequested;
    public Graphics graphics;
    public int state, stageId, bonusCount, backIndex, subState;
    public static int fps;
    public int frameCounter;
    public static long lastFpsTime;
    public String leftLabel, rightLabel;
    public int animTick;
    public Image gameImage;
    public Image logoImage, menuBackImage, bgImage, menuExtraImage, backImage, backgroundImage2, arrowImage;
    public Image backgroundImage, background;
    public Image[] frames;
    public Image mapBackImage;
    public Image[] icons;
    public Image cursorImage2;
    public Image[] panelImages;
    public Image[] buttonImages;
    public Image[] hpBarImages;
    public Image hpItemImage;
    public Image cursorImage;
    public Image[][] skillImages;
    public Image coverImage;
    public Image[] attackImages;
    public Image indexImage;
    public Image[] frameImages;
    public Image[] gradeImages;
    public Image itemGradeImage;
    public Image[] copyBackImages;
    public Image copyButtonImage;
    public Image[] copyImages;
    public Image[][] copyPartImages;
    public Image[] copyLabelImages;
    public Image starImage;
    public boolean needsReinit;
    public int menuScroll, bottomImageY;
    public int menuIndex;
    public String[] menuItems = { "开始游戏", "更多游戏", "游戏帮助", "关于游戏", "退出游戏" };
    public int animTick3;
    public String messageA, messageB, messageC;
    public int alpha, fadeDirection, barHeight;
    public boolean pendingSave, shaking;
    public int shakeX, shakeY;
    public boolean drawingLines;
    public Vector particles = new Vector();
    public boolean flashing;
    public int flashColor, flashFrame;
    public boolean flashActive;
    public String message;
    public int messageY;
    public int currentStage;
    public int selectedIndex2;
    public boolean hasFlag, flagSet, dismissFlag, hasMirror;
    public int dialogId;
    public DialogAction callback;
    public int countdownTicks;
    public int itemIndex, battleState;
    public int itemUnit, itemSlot;
    public int itemFrame, itemExtra;
    public int totalPoints;
    public int[][] playerStats;
    public int itemLevel, itemGroup, itemValue, itemCost;
    public String[][] infoTexts;
    public int[][] infoWidths;
    public final int modeZero = 0, modeOne = 1, modeTwo = 2, modeThree = 3;
    public int cursorRow;
    public int[][] counts;
    public int focusIndex, blinkColor, scrollOffset, selectedSlot;
    public String[] itemActions = { "使用", "装备", "查看", "快捷", "整理", "丢弃" };
    public String[] equipActions = { "卸下", "查看" };
    public String[] sellActions = { "出售", "查看" };
    public String[] buyActions = { "购买", "查看" };
    public String[] storeActions = { "存入", "查看", "整理", "升级" };
    public String[] withdrawActions = { "取出", "查看", "整理", "升级" };
    public String[] upgradeActions = { "强化", "查看" };
    public int[][] bagSlots, equipSlots, shopSlots, storageSlots, forgeSlots, rewardSlots;
    public int slotCount;
    public int slotPage;
    public int[][] slotLayout;
    public int listTop;
    public int selectedSlot2;
    public String hintText;
    public boolean battleActive, cutsceneDone;
    public int[] tileFlags;
    public boolean hasMonsters;
    public int comboThreshold, maxCombo;
    public int bossCount;
    public int killThreshold;
    public int damageBase;
    public int damageThreshold;
    public int maxDamage;
    public String[] levelNames = { "极差", "一般", "优秀", "杰出", "完美" };
    public boolean entitiesReady;
    public boolean hasBackground;
    public int dropCount, dropIndex, spawnCount, actionIndex, turnCount, turnIndex, moveCount, moveIndex;
    public Actor[] heroes;
    public int[] entityOrder;
    public int actorCount;
    public Actor[] units;
    public Effect[] monsters;
    public int entityStart, playerIndex;
    public String[] pauseMenu = { "返回游戏", "角色状态", "退出游戏" };
    public String[] mainMenu = { "返回游戏", "角色状态", "退出游戏" };
    public String[] infoLabels = { "角色状态", "技能", "包裹" };
    public String[] systemLabels = { "保存进度", "游戏设置", "退出游戏" };
    public String[][] npcMenus = { { "对话", "治疗", "遗忘技能", "重置属性", "询问任务" }, { "对话", "打开仓库", "升级仓库", "询问任务" }, { "对话", "购买道具", "询问任务" },
            { "对话", "强化装备", "询问任务" } };
    public boolean mapChanged;
    public int fadeState, fadeFrame;
    public int landmarkIndex, portalIndex;
    public int menuIndex2, menuCount;
    public int[] rowLengths;
    public int pageCount;
    public int[][][][] slotGrid;
    public Vector pendingActions;
    public Vector quests;
    public String pendingText;
    public boolean questUnread;
    public String[] questActions = { "接任务", "交任务", "放弃任务", "查看奖励道具", "返回" };
    public String[] questRewardActions = { "放弃任务", "查看奖励道具", "返回" };
    public String[] buyItems = { "购买秘籍", "购买道具" };
    public String[][] itemMenus = { { "学习飞跃", "加倍经验", "双倍掉宝" }, { "购买金币", "购买天星石", "购买远古精魄" } };
    public static int requestId;
    public static int editIndex;
    public int catchChances;
    public String[] creditLines;
    public int copyId, copyPage, pageIndex, areaIndex, copyIndex, cellIndex;
    public boolean finished, confirmed;
    public int scrollOffset2, hintTicks;
    public int splashTimer, shakeCount, exitState;
    public int[] cellFlags;
    public int loadStep, angle, difficulty;
    public byte loadMode;
    public String loadingMessage;
    public int progressColor;
    public Image[] loadingFrames = null;
    public Image exitImage = null;
    public int backupState = 0;
    public int sequenceTicks = 0;
    public boolean inGame = false;
    public int changed = 0;
    public int stepTicks = 0;
    public int stepStage = 0;
    public int stepStageB = 0;
    /**
     * Frame indices start at 9, the first slot of the 9 to 11 animation range used by phase 3.
     */
    public int frameIndexA = 9;
    public int frameIndexB = 9;
    public int frameIndexC = 9;
    /**
     * -1 means no paused phase is waiting to be resumed.
     */
    public int savedState = -1;
    public int splashStep = 0;
    public int keyCode = 0;
    public int speedCap = 100;
    public int mapSpawnX, mapSpawnY;

    public GameCanvas(AppMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        setFullScreenMode(true);
        // The screen size is fixed at 176 by 204 rather than read from the canvas, so all layout
        // below assumes exactly this size.
        screenWidth = 176;
        screenHeight = 204;
        imageLoader = new GameUtils();
        soundManager = new SoundPlayer();
        gameImage = null;
        graphics = null;
        // References to the off-screen image and graphics are dropped before the collection
        // request, so memory is freed before initGame loads resources.
        System.gc();
        initGame();
        setSoftKeyLabels("", "");
        // The game thread is started only after initGame and the soft key labels are set, so run
        // always sees initialised state.
        new Thread(this).start();
        frameTime = System.currentTimeMillis();
    }

    /**
     * Loads the images for a splash phase, then makes it current. backupState is set only after
     * the loads, so a phase never becomes current before its images are loaded.
     */
    private void setSplashPhase(int s) {
        switch (s) {
        case 0:
            // Phase 0 allocates all 14 slots and fills only 0 and 6, the two images that phase 0
            // paints.
            loadingFrames = new Image[14];
            loadingFrames[0] = imageLoader.loadImage("/logo0.png");
            loadingFrames[6] = imageLoader.loadImage("/logo6.png");
            break;

        case 1:
            for (int i = 1; i < 5; i++) {
                loadingFrames[i] = imageLoader.loadImage("/logo" + i + ".png");
            }

            break;

        case 2:
            // Slots 0 to 4 are released here because phases 2 to 4 never paint them. Slot 6 is
            // loaded again by the loop below.
            for (int i = 0; i < 5; i++) {
                loadingFrames[i] = null;

            }

            for (int i = 5; i < loadingFrames.length; i++) {
                loadingFrames[i] = imageLoader.loadImage("/logo" + i + ".png");
            }

            break;
        }

        backupState = s;
    }

    /**
     * Advances the splash sequence by one tick. Each phase counts sequenceTicks up to its limit,
     * resets it to 0 and moves on, so the next phase always starts counting from zero.
     */
    private void updateSplashAnim() {
        switch (backupState) {
        case 0:

            // Phase 0 is shown for 25 ticks before the switch to phase 2.
            if (sequenceTicks < 25) {
                sequenceTicks++;

                if (sequenceTicks >= 25) {
                    sequenceTicks = 0;
                    setSplashPhase(2);
                }
            }

            break;

        case 1:
            handleSystemKeys();

            // Leaves phase 1 only once handleSystemKeys has set changed to a nonzero value.
            if (changed != 0) {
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

            // Three staggered frame cycles. stepTicks moves frameIndexA on every 2 ticks.
            // stepStage starts once stepTicks first reaches 2 and moves frameIndexB. stepStageB
            // starts once stepStage reaches 2 and moves frameIndexC. Each index runs 9, 10, 11 and
            // then wraps to 9, so it never reaches 12 and only slots 9 to 11 are painted from it.
            if (stepTicks < 2) {
                stepTicks++;

                if (stepStage == 0 && stepTicks >= 2) {
                    stepStage = 1;
                }

                if (stepTicks >= 2) {
                    stepTicks = 0;

                    if (frameIndexA < 12) {
                        frameIndexA++;

                        if (frameIndexA >= 12) {
                            frameIndexA = 9;
                        }
                    }
                }
            }

            if (stepStage != 0 && stepStage < 3) {
                stepStage++;

                if (stepStageB == 0 && stepStage >= 2) {
                    stepStageB = 1;
                }

                if (stepStage >= 3) {
                    stepStage = 1;

                    if (frameIndexB < 12) {
                        frameIndexB++;

                        if (frameIndexB >= 12) {
                            frameIndexB = 9;
                        }
                    }
                }
            }

            if (stepStageB != 0 && stepStageB < 3) {
                stepStageB++;

                if (stepStageB >= 3) {
                    stepStageB = 1;

                    if (frameIndexC < 12) {
                        frameIndexC++;

                        if (frameIndexC >= 12) {
                            frameIndexC = 9;
                        }
                    }
                }
            }

            // The phase 3 cycling lasts 15 ticks. The step counters and frame indices carry over
            // into phase 4 without being reset.
            if (sequenceTicks < 15) {
                sequenceTicks++;

                if (sequenceTicks >= 15) {
                    sequenceTicks = 0;
                    setSplashPhase(4);
                }
            }

            break;

        case 4:

            // Phase 4 repeats the phase 3 cycles, but when an index wraps back to 9 its counter is
            // set to 10. A value of 10 fails the < 2 and < 3 guards, which freezes that animation
            // on frame 9.
            if (stepTicks < 2) {
                stepTicks++;

                if (stepStage == 0 && stepTicks >= 2) {
                    stepStage = 1;
                }

                if (stepTicks >= 2) {
                    stepTicks = 0;

                    if (frameIndexA < 12) {
                        frameIndexA++;

                        if (frameIndexA >= 12) {
                            frameIndexA = 9;
                            stepTicks = 10;
                        }
                    }
                }
            }

            if (stepStage != 0 && stepStage < 3) {
                stepStage++;

                if (stepStageB == 0 && stepStage >= 2) {
                    stepStageB = 1;
                }

                if (stepStage >= 3) {
                    stepStage = 1;

                    if (frameIndexB < 12) {
                        frameIndexB++;

                        if (frameIndexB >= 12) {
                            frameIndexB = 9;
                            stepStage = 10;
                        }
                    }
                }
            }

            if (stepStageB != 0 && stepStageB < 3) {
                stepStageB++;

                if (stepStageB >= 3) {
                    stepStageB = 1;

                    if (frameIndexC < 12) {
                        frameIndexC++;

                        if (frameIndexC >= 12) {
                            frameIndexC = 9;
                            stepStageB = 10;
                        }
                    }
                }
            }

            // all three animations have finished their last cycle
            if (stepTicks == 10 && stepStage == 10 && stepStageB == 10) {
                // After all three animations have frozen, the splash waits another 15 ticks and
                // then sets inGame.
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
            if (keyDownHeld || downKey || fireKey) {
                // The keys are cleared here so that the same press is not handled again once the
                // saved phase resumes.
                keyDownHeld = false;
                downKey = false;
                fireKey = false;
                // savedState is set back to -1 after it is restored, which marks that no resume is
                // pending.
                backupState = savedState;
                savedState = -1;
            }

            break;
        }
    }

    /**
     * Clears the whole screen to black every frame, so each phase draws only its own images and
     * nothing is left over from the previous phase.
     */
    private void paintSplash(Graphics g) {
        g.setColor(0);

        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (backupState) {
        case 0:
            // Shift binds looser than minus, so this is (screenWidth - width) >> 1, which centres
            // the image; a 100-pixel-wide logo on the 176-pixel screen lands at x = 38.
            g.drawImage(loadingFrames[0], screenWidth - loadingFrames[0].getWidth() >> 1, 10, 0);

            g.drawImage(loadingFrames[6], screenWidth - loadingFrames[6].getWidth() >> 1, loadingFrames[0].getHeight() + 20, 0);

            break;

        case 1:
            g.drawImage(loadingFrames[0], screenWidth - loadingFrames[0].getWidth() >> 1, 10, 0);

            g.drawImage(loadingFrames[1], 0, screenHeight - loadingFrames[1].getHeight() - 1, 0);

            g.drawImage(loadingFrames[2], screenWidth - loadingFrames[2].getWidth() - 1, screenHeight - loadingFrames[2].getHeight() - 1, 0);

            // The vertical position uses the height of image 2, not image 3, to leave room above
            // the two bottom-corner images.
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

            g.drawImage(loadingFrames[frameIndexA], 12, 55, 0);

            g.drawImage(loadingFrames[frameIndexB], 64, 55, 0);

            g.drawImage(loadingFrames[frameIndexC], 116, 55, 0);

            break;

        case 4:
            g.drawImage(loadingFrames[5], 0, 0, 0);

            // In phase 4 each slot is drawn only while its index sits at 9, so a slot stays blank
            // during the 10 and 11 frames and then stays shown once frozen.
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
            // -1 sets every colour bit, and setColor uses only the low 24 bits of it, so the text
            // is drawn in white.
            g.setColor(-1);
            // tx is (screenHeight - 20) >> 1, which is 92 on the 204-pixel screen. The text x is
            // (176 - 80) >> 1 = 48, which centres an 80-pixel-wide line.
            int tx = screenHeight - 20 >> 1;
            g.drawString("游戏暂停", screenWidth - 80 >> 1, tx, 0);
            g.drawString("中键返回", screenWidth - 80 >> 1, tx + 25, 0);

            break;
        }
    }

}
