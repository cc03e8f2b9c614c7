import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the game. Each update method below runs one scene once per frame. Key flags are
 * set elsewhere and cleared here once consumed, so each press acts only once.
 */
public class GameCanvas extends Canvas implements Runnable, Updatable, Constants, StageData, Drawable, InputListener {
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

    public AppMIDlet midlet;
    public Display display;
    public long frameStartTime = 0L;
    public long frameEndTime = 0L;
    public int screenWidth;
    public int screenHeight;
    public StoryDialog dialog2;
    public Button[] panels; //窗口
    public SoundPlayer soundPlayer;
    public boolean soundEnabled;
    public Animator[] gradeAnimators;
    /** 对话框 */
    public Menu dialog;
    public MessageBox messageBox;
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
    public Image logoImage;
    public Image[] iconImages;
    public Image[] digitImages;
    public Image cursorImage; //光标图片
    public Image[] panelImages;
    public Image arrowImage;
    public String statusText;
    public int statusTextX;
    public int currentStage;//当前第几关
    public int selectedIndex2;
    public boolean reincarnationUnlocked;
    public DialogAction diaAction;
    public int ccCount;
    public int tickDelay;
    public int tickCounter;
    public int[][] offsetArray;
    public int activeColumn;
    public int blinkColor;
    public boolean ratingActive;
    public boolean skipRating;
    public int comboCount;
    public int comboShown;
    public int killTarget;
    public int killCount;
    public int killShown;
    public int damageTotal;
    public int damageShown;
    public String[] gradeNames;
    public Player[] player;
    public int playerType;
    public String[] activeMenu;
    public String[] infoLabels;
    public String[] systemLabels;
    public int selectedIndex;  //菜单选项
    public Vector quests;     // 任务
    public boolean questUnread;
    public boolean menuLocked;
    public int copyId;         //copy数据
    public int copyRow;  //行
    public int areaIndex;  //区域索引
    public int copyLog;  //列
    public int pendingPoints;
    public int tempIndex;     //临时使用

    protected void handleInput() {

        updateEffects();

        // Back is handled before confirm. If both are set in one frame, both actions run.
        if (backPressed) { //处理按键返回
            backPressed = false;
            switchScene(1, 0);
            player[playerType].resetInput();
        }

        if (firePressed || fireAltPressed) { //点击确定
            fireAltPressed = false;
            firePressed = false;
            switch (selectedIndex) {
                case 0:
                {
                    switchScene(1, 0);
                    // A nonzero stage means a stage is already under way. It resumes with
                    // selectedIndex2 advanced instead of opening the area menu.
                    if (currentStage != 0) {
                        selectedIndex2++;
                        setStage(3, 3, 1); //刷新游戏状态
                        break;
                    }

                    DialogAction[] diaActions;

                    // The action array and the option array must have the same length, so both use
                    // the reincarnation flag to pick 4 or 5 entries.
                    if (reincarnationUnlocked) {
                        diaActions = new DialogAction[5];
                    } else {
                        diaActions = new DialogAction[4];
                    }

                    for (int i = 0; i < diaActions.length; i++) { //对话动作
                        // A copy of the loop counter is needed because the anonymous action can
                        // only capture a final local.
                        final int index = i;
                        diaActions[i] = new DialogAction() {
                            public void execute(Menu menu, GameCanvas canvas) {
                                menu.closed = true;
                                player[playerType].resetInput();

                                if (index < Constants.AREA_NAMES.length) {
                                    copyId = index;

                                    // 等级足够才能进入该区域
                                    if (player[playerType].level >= Constants.AREA_MIN_LEVELS[copyId]) {

                                        areaIndex = 0;
                                        copyLog = copyId;
                                        copyRow = 0;
                                        copyId = 0;
                                        currentStage = Constants.STAGE_IDS[copyId][areaIndex][copyLog][0];
                                        selectedIndex2 = 0;
                                        switchScene(14, 0);
                                        setStage(3, 3, 1); //刷新游戏状态
                                    } else {
                                        // Shown when the player level is below AREA_MIN_LEVELS for
                                        // the chosen area; nothing about the stage changes in this
                                        // case.
                                        String text = Constants.AREA_NAMES[copyId] + "对于现在的你来说太过危险，还不适合进入这里，请修炼到" + Constants.AREA_MIN_LEVELS[copyId] + "级以上再来吧";
                                        showMessage(new String[]{text, "返回"}, 2, 0);
                                    }
                                } else {
                                    // Any index past the area names clears copyId. Only index 3
                                    // with reincarnation unlocked does more than close the menu.
                                    copyId = 0;

                                    if (reincarnationUnlocked && index == 3) {
                                        runP(GameCanvas.this);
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
                        if (i < 3) {
                            options[i] = Constants.AREA_NAMES[i];
                        } else {
                            options[i] = "轮回幻镜";
                        }
                    }
                    // The last option is always overwritten with "返回". With 4 options that is
                    // index 3, so "轮回幻镜" only survives when there are 5, at index 3. This matches
                    // the runP check on index 3.
                    options[options.length - 1] = "返回";
                    dialog.show(0, 0, options, diaActions, this);
                }
                break;
                case 1: {
                    switchScene(1, 0); // 返回
                    player[playerType].resetInput();
                }
                break;
            }
        }

        if (upPressed || upAltPressed) {
            upAltPressed = false;
            upPressed = false;

            // Panel 0 holds the text and panels 1 and 2 are the two buttons. selectedIndex stays
            // within 0 to 1.
            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (downPressed || downAltPressed) {
            downAltPressed = false;
            downPressed = false;
            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex < 1) {
                selectedIndex++;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (leftPressed || leftAltPressed) {
            leftAltPressed = false;
            leftPressed = false;
            // Left and right scroll the text of panel 0, not the selection.
            panels[0].scrollUp();
        }

        if (rightPressed || rightAltPressed) {
            rightAltPressed = false;
            rightPressed = false;
            panels[0].scrollDown();
        }
    }

    /**
     * 修改游戏中角色状态变化
     */
    protected void updateGameState() {

        if (ccCount > 0) {
            // The post-increment means tick runs once every tickDelay + 2 calls. For example, with
            // tickDelay 3 it runs on every 5th call.
            if (tickCounter++ > tickDelay) {
                tickCounter = 0;
                try {
                    tick();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                // ccCount counts the remaining ticks. The end panels are built only on the tick
                // that brings it to 0.
                ccCount--;
                if (ccCount == 0) {
                    if (panels != null) {
                        panels = null;
                    }
                    panels = new Button[2];
                    panels[0] = new Button(panelImages[3], Updatable.FONT, 1, 20, screenWidth, screenHeight);
                    panels[0].setText("您无力继续冒险", screenWidth >> 1, 10, 0);
                    panels[0].setBounds(
                            10,
                            panels[0].y,
                            screenWidth - 20,
                            panels[0].height);
                    panels[1] = new Button(panelImages[1], Updatable.FONT, Updatable.FONT.stringWidth("退出游戏")
                            + 4, 20, screenWidth, screenHeight);
                    panels[1].setText("退出游戏", 0 - panels[1].width, panels[0].targetY + panels[0].targetHeight
                            + 5, 0); //负位移是为了移入时的显示
                    // Subtraction binds tighter than the shift, so this is (screenWidth - width) /
                    // 2, which centres the button.
                    panels[1].setBounds(screenWidth - panels[1].width >> 1, panels[1].y, panels[1].width,
                            panels[1].height);
                    selectedIndex = 0;
                    panels[1].setSelected(true);
                }
            }
        } else {

            updateEffects();
            if (firePressed || fireAltPressed) {
                fireAltPressed = false;
                firePressed = false;
                // Option 0 leaves the game-over screen; option 1 asks for confirmation before
                // reviving.
                if (selectedIndex == 0) {
                    switchScene(2, 0);
                    setStage(3, 2, 1);
                } else if (selectedIndex == 1) {
                    DialogAction action = new DialogAction() {
                        public void execute(Menu menu, GameCanvas canvas) {
                            apply();
                        }

                        private void apply() {
                            // Revive clears dead, refills HP to max and grants 3000 of invincible
                            // time before returning to play.
                            player[playerType].dead = false;
                            player[playerType].revived = true;
                            // HP is set to maxHp as it is when revive is confirmed.
                            player[playerType].setHp(player[playerType].maxHp);
                            player[playerType].setInvincibleTime(3000);
                            switchScene(2, 0);
                        }
                    };
                    messageBox.show(5, action);

                }
            }

            if (leftPressed || leftAltPressed) {
                leftAltPressed = false;
                leftPressed = false;
                panels[0].scrollUp();
            }

            if (rightPressed || rightAltPressed) {
                rightAltPressed = false;
                rightPressed = false;
                panels[0].scrollDown();
            }
        }
    }

    private void setStatusText(String statusText) {
        this.statusText = statusText;
        /* 提示文本从屏幕右边开始 */
        statusTextX = screenWidth;
    }

    /** 处理音效设置逻辑 */
    protected void updateSettings() {

        updateEffects();

        if (backPressed) {
            backPressed = false;
            switchScene(1, 0);
        }

        if (firePressed || fireAltPressed) { //点击确定
            fireAltPressed = false;
            firePressed = false;
            switch (selectedIndex) {
                case 0: //开启音效
                {
                    // Turning sound on plays track 0 right away as well as setting the flag.
                    soundPlayer.play(0);
                    soundEnabled = true;
                    switchScene(1, 0);
                }
                break;
                case 1: //关闭音效
                {
                    soundPlayer.stop();
                    soundEnabled = false;
                    switchScene(1, 0);
                }
                break;
            }
        }

        if (upPressed || upAltPressed) {
            upAltPressed = false;
            upPressed = false;

            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (downPressed || downAltPressed) {
            downAltPressed = false;
            downPressed = false;
            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex < 1) {
                selectedIndex++;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (leftPressed || leftAltPressed) {
            leftAltPressed = false;
            leftPressed = false;
            panels[0].scrollUp();
        }

        if (rightPressed || rightAltPressed) {
            rightAltPressed = false;
            rightPressed = false;
            panels[0].scrollDown();
        }
    }

    /** 处理标题相关逻辑 */
    protected void updateTitle() {
        updateEffects();

        if (backPressed) {

            backPressed = false;
            switchScene(1, 0);
        }

        if (firePressed || fireAltPressed) { //点击确定
            fireAltPressed = false;
            firePressed = false;
            switch (selectedIndex) {
                case 0:
                {
                    switchScene(1, 0);
                }
                break;
            }
        }

        if (leftPressed || leftAltPressed) {
            leftAltPressed = false;
            leftPressed = false;
            panels[0].scrollUp();
        }

        if (rightPressed || rightAltPressed) {
            rightAltPressed = false;
            rightPressed = false;
            panels[0].scrollDown();
        }
    }

    /**
     * 修改角色菜单逻辑
     */
    protected void updateCharacterMenu() {
        updateEffects();

        if (backPressed) { //处理按键返回
            backPressed = false;
            switchScene(6, 0);
            player[playerType].resetInput();
        }

        if (upPressed || upAltPressed) { //上
            upAltPressed = false;
            upPressed = false;
            panels[selectedIndex].setSelected(false);
            // Adding the length before the modulo keeps the index from going negative. For
            // example, with 5 items, 0 wraps to (5 - 1) % 5 = 4.
            selectedIndex = (activeMenu.length + --selectedIndex)
                    % activeMenu.length; //循环向上选择
            panels[selectedIndex].setSelected(true);
        }

        if (downPressed || downAltPressed) {//下
            downAltPressed = false;
            downPressed = false;
            upAltPressed = false;
            upPressed = false;
            panels[selectedIndex].setSelected(false);

            // Going down wraps from the last item to 0.
            selectedIndex = ++selectedIndex % activeMenu.length;//循环向下选择

            panels[selectedIndex].setSelected(true);
        }

        if (firePressed || fireAltPressed) { //点击确定
            fireAltPressed = false;
            firePressed = false;

            // Menu entries are matched by their label text, so a label must equal one of these
            // constants exactly. MENU_CHAR_QUEST_TOWN is the same string as MENU_RETURN_TOWN, so
            // either label lands in that branch.
            if (activeMenu[selectedIndex].equals(MENU_RETURN)) {
                switchScene(6, 0);
                player[playerType].resetInput();
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_INTERA)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_TREAT)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_FORGET)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_RESET)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_OPEN_STORAGE)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_UP_STORAGE)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_BUY)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_ENHANCE)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_QUESTION)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_INFO)) {
                copyMessages(infoLabels);

                switchScene(6, 6);

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_STATE)) {
                switchScene(6, 10); //打开个人信息界面
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SKILL)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_BG)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_QUEST_LIST)) {
                switchScene(6, 0); //打开任务信息界面
                questUnread = false;
                // An empty quest list only shows a notice after the scene switch.
                if (quests.size() == 0) {
                    showMessage(new String[]{"您没有接任何任务", "返回"}, 2,
                            0);
                }
            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_QUEST_TOWN)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SYS)) {
                copyMessages(systemLabels);
                switchScene(6, 6);

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SAVE)) {

            } else if (activeMenu[selectedIndex].equals(MENU_CHAR_SYSTEM)) {
                switchScene(6, 3);

            } else if (activeMenu[selectedIndex].equals(MENU_EXIT_GAME)) {
                switchScene(6, 0);
                confirmReturnToMenu();
            } else {
                // Any label not listed falls back to closing the menu.
                switchScene(6, 0);
                player[playerType].resetInput();
            }

        }
    }

    /**
     * 处理剧情对话
     */
    protected void updateDialog2() {
        updateEffects();
        /* 面板动画结束前不响应按键 */
        if (panels != null && panels[0].targetWidth != panels[0].width) {
            return;
        }

        if (dialog2 != null) {
            // A finished dialog runs diaAction if one is set and otherwise switches the scene.
            // Pressing back takes the same path early.
            if (dialog2.finished) {
                if (diaAction != null) {
                    diaAction.execute(null, this);
                } else {
                    switchScene(7, 0);
                }
                return;
            }
            dialog2.update();
            if (backPressed) {
                backPressed = false;
                if (diaAction != null) {
                    diaAction.execute(null, this);
                } else {
                    switchScene(7, 0);
                }
            }
            if (firePressed || fireAltPressed) { //点击确定
                fireAltPressed = false;
                firePressed = false;
                dialog2.next();

            }
        }
    }

    /**
     * 处理战斗评价数据流动
     */
    protected void updateBattleBars() {

        if (ccCount > 0) {
            if (tickCounter++ > tickDelay) {
                tickCounter = 0;
                try {
                    tick();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                ccCount--;
                if (ccCount == 0) {
                    // When skipRating is set the rating screen is never built, and the scene
                    // changes directly.
                    if (skipRating) {
                        switchScene(-1, 9);
                    } else {
                        if (panels != null) {
                            panels = null;
                            // The old panels and animators are released before new ones are
                            // allocated.
                            System.gc();
                        }
                        panels = new Button[1];
                        panels[0] = new Button(panelImages[2], Updatable.FONT, 1, 20, screenWidth,
                                screenHeight);
                        panels[0].setText("", screenWidth >> 1, screenHeight >> 1, -1);
                        panels[0].setBounds(0, 0, screenWidth, screenHeight);
                        if (gradeAnimators != null) {
                            gradeAnimators = null;
                            System.gc();
                        }
                        gradeAnimators = new Animator[4];
                    }
                }
            }
        } else {
            updateEffects();

            updateAnimators();

            // Combo, then damage, then kills are revealed in order. Each stage waits for the grade
            // animation before it to reach its last frame. Combo and kills count up by 3 per
            // frame, and damage jumps straight to its total.
            if (comboShown < comboCount) {
                comboShown += 3;
                if (comboShown >= comboCount) {
                    comboShown = comboCount;
                }
            } else if (gradeAnimators[0] != null && gradeAnimators[0].frame == gradeAnimators[0].lastFrame) {
                if (damageShown < damageTotal) {
                    damageShown = damageTotal;
                } else if (gradeAnimators[1] != null && gradeAnimators[1].frame == gradeAnimators[1].lastFrame
                        && killShown < killCount) {
                    killShown += 3;
                    if (killShown >= killCount) {
                        killShown = killCount;
                    }
                }
            }

            if (firePressed || fireAltPressed) {
                fireAltPressed = false;
                firePressed = false;
                /* 跳过所有过程 */
                if (comboShown < comboCount) {
                    comboShown = comboCount;
                } else if (damageShown < damageTotal) {
                    damageShown = damageTotal;
                } else if (killShown < killCount) {
                    killShown = killCount;
                } else {
                    /* 结束评价，返回父画面 */
                    ratingActive = false;
                    switchScene(6, 11);
                }
            }

            /* 连击数评价 */
            if (comboShown >= comboCount && gradeAnimators != null && gradeAnimators[0] == null) {
                gradeAnimators[0] = new Animator();
                // One combo grade step per 20 hits. For example, 45 hits gives 45 / 20 = 2,
                // clamped to the last grade name.
                int i = comboCount / 20;
                if (i >= gradeNames.length) {
                    i = gradeNames.length - 1;
                }
                gradeAnimators[0].start(1, gradeNames[i], screenWidth >> 1, 60, screenWidth,
                        screenHeight, Updatable.FONT, 0xffff00, 0xff0000);
            }

            /* 伤害评价 */
            if (damageShown >= damageTotal && gradeAnimators != null && gradeAnimators[0] != null
                    && gradeAnimators[0].frame == gradeAnimators[0].lastFrame && gradeAnimators[1] == null) {
                gradeAnimators[1] = new Animator();
                // Damage grade scales damageTotal against 2000 across the grade table. For
                // example, with 5 grade names and 1000 damage, 4 * 1000 / 2000 = 2.
                int i = damageTotal * (gradeNames.length - 1) / 2000;
                if (i >= gradeNames.length) {
                    i = gradeNames.length - 1;
                }
                gradeAnimators[1].start(1, gradeNames[i], screenWidth >> 1, 120, screenWidth,
                        screenHeight, Updatable.FONT, 0xffff00, 0xff0000);
            }

            /* 击杀数评价 */
            if (killShown >= killCount && gradeAnimators != null && gradeAnimators[1] != null
                    && gradeAnimators[1].frame == gradeAnimators[1].lastFrame && gradeAnimators[2] == null) {
                gradeAnimators[2] = new Animator();
                // killTarget must be nonzero or this division throws. Kills equal to killTarget
                // map to the last grade.
                int i = killCount * (gradeNames.length - 1) / killTarget;
                if (i >= gradeNames.length) {
                    i = gradeNames.length - 1;
                }
                gradeAnimators[2].start(1, gradeNames[i], screenWidth >> 1, 180, screenWidth, screenHeight,
                        Updatable.FONT, 0xffff00, 0xff0000);
            }

            /* 总评价：三项评价的平均 */
            if (gradeAnimators != null && gradeAnimators[2] != null
                    && gradeAnimators[2].frame == gradeAnimators[2].lastFrame && gradeAnimators[3] == null) {
                gradeAnimators[3] = new Animator();
                // The three grades are recomputed with the same formulas used when each one was
                // shown above.
                int i = comboCount / 20;
                if (i >= gradeNames.length) {
                    i = gradeNames.length - 1;
                }
                int i1 = killCount * (gradeNames.length - 1) / killTarget;
                if (i1 >= gradeNames.length) {
                    i1 = gradeNames.length - 1;
                }
                int i2 = damageTotal * (gradeNames.length - 1) / 2000;
                if (i2 >= gradeNames.length) {
                    i2 = gradeNames.length - 1;
                }
                // The overall grade is the integer mean of the three grades. For example, grades
                // 2, 3 and 1 give (2 + 3 + 1) / 3 = 2.
                int i3 = (i + i1 + i2) / 3;
                if (i3 >= gradeNames.length) {
                    i3 = gradeNames.length - 1;
                }
                gradeAnimators[3].start(1, gradeNames[i3], screenWidth >> 1, 240, screenWidth, screenHeight,
                        Updatable.FONT, 0xffff00, 0xff0000);
            }
        }

    }

    /**
     * 手动属性分配
     */
    protected void updateStatAllocation() {
        // The colour flips every frame, so the highlight blinks at half the frame rate.
        if (blinkColor == 0xff0000) {
            blinkColor = 0xffffff; /* 根据当前颜色切换，实现闪烁效果 */

        } else {
            blinkColor = 0xff0000;
        }
        // The panels are built lazily over several frames. Panels 1 to 3 are created only once
        // panel 0 has reached its target height.
        if (panels == null) {
            panels = new Button[4];
        }
        if (panels != null && panels[0] == null) {
            panels[0] = new Button(panelImages[2], Updatable.FONT, 1, 20, screenWidth, screenHeight);
            panels[0].setText("", screenWidth >> 1, screenHeight >> 1, -1);
            panels[0].setBounds(0, 0, screenWidth, screenHeight);
        }
        if (panels != null && panels[0] != null) {
            if (panels[0].height == panels[0].targetHeight && panels[1] == null) {
                panels[1] = new Button(null, Updatable.FONT, panels[0].width - (panels[0].marginX << 1),
                        20, screenWidth, screenHeight);
                // As above, this is (screenWidth - width) / 2. The negative y starts the panel
                // above the screen so it can slide in.
                panels[1].setText("", screenWidth - panels[1].width >> 1, 0 - panels[1].height, 0); //最初位置在头部以上
                panels[1].setBounds(panels[0].x + panels[0].marginX + 2, panels[0].y
                        + panels[0].marginY + 2, panels[0].width - (panels[0].marginX << 1),
                        (screenHeight >> 1) - panels[0].marginY - 10);
                panels[2] = new Button(null, Updatable.FONT, (screenWidth >> 1) - panels[0].marginX - 18, 20, screenWidth, screenHeight);
                // Panel 2 starts left of the screen and panel 3 starts at the right edge. Both sit
                // just below panel 1's final bottom.
                panels[2].setText("", 0 - panels[2].width, panels[1].targetY + panels[1].targetHeight
                        + 2, 0); //从左侧移入
                panels[2].setBounds(panels[0].x + panels[0].marginX + 2, panels[2].y,
                        panels[2].width, screenHeight - panels[2].y
                                - panels[0].marginY);
                panels[3] = new Button(null, Updatable.FONT, (screenWidth >> 1) - panels[0].marginX - 18, 20, screenWidth, screenHeight);
                panels[3].setText("", screenWidth, panels[1].targetY + panels[1].targetHeight + 2, 0); //从右侧移入
                panels[3].setBounds((screenWidth >> 1) + 2, panels[3].y, panels[3].width,
                        screenHeight - panels[3].y - panels[0].marginY);
            }
        }
        updateEffects();

        if (backPressed) { //处理按键返回
            backPressed = false;
            switchScene(10, 0);
        }

        if (switchPressed) { //切换当前面板
            switchPressed = false;
            // The active column cycles 0, 1, 2. Switching resets the scroll of every column.
            activeColumn = ++activeColumn % 3;
            /* 滚动位置也重置 */
            for (int i = 0; i < offsetArray.length;
                 i++) {
                // offsetArray rows hold content width [0], content height [1], x scroll [2] and y
                // scroll [3]. Scroll values are 0 or negative.
                offsetArray[i][3] = 0;
                offsetArray[i][2] = 0;
            }
        }

        // These direction flags are not cleared here, so scrolling repeats 2 pixels per frame
        // while they stay set. Up and left scrolling stop at 0.
        if ((upPressed || upAltPressed) && offsetArray[activeColumn][3] < 0) { //向上滚动
            offsetArray[activeColumn][3] += 2;
            if (offsetArray[activeColumn][3] >= 0) {
                offsetArray[activeColumn][3] = 0;
            }
        }

        // Down scrolling continues only while the content bottom still lies below the visible
        // height of the column's panel, which is its height minus both margins.
        if ((downPressed || downAltPressed) && panels != null
                && activeColumn + 1 < panels.length
                && panels[activeColumn + 1] != null
                && offsetArray[activeColumn][3]
                + offsetArray[activeColumn][1] > 0
                + panels[activeColumn + 1].height - panels[activeColumn + 1].marginY * 2) { //向下滚动
            offsetArray[activeColumn][3] -= 2;
        }

        if ((leftPressed || leftAltPressed) && offsetArray[activeColumn][2] < 0) { //向左滚动
            offsetArray[activeColumn][2] += 2;
            if (offsetArray[activeColumn][2] >= 0) {
                offsetArray[activeColumn][2] = 0;
            }
        }

        // Right scrolling uses the same rule with widths and marginX.
        if ((rightPressed || rightAltPressed) && panels != null
                && activeColumn + 1 < panels.length
                && panels[activeColumn + 1] != null
                && offsetArray[activeColumn][2]
                + offsetArray[activeColumn][0] > 0
                + panels[activeColumn + 1].width - panels[activeColumn + 1].marginX * 2) { //向右滚动
            offsetArray[activeColumn][2] -= 2;
        }

        if (firePressed || fireAltPressed) { //点击确定
            fireAltPressed = false;
            firePressed = false;
            // Points can be spent only when some remain. The number input is bounded from 1 to the
            // remaining points.
            if (player[playerType].attributePoints > 0) {
                /* 选择要加点的属性 */
                DialogAction[] diaActions = new DialogAction[4];
                for (int i = 0; i < diaActions.length; i++) { //加点
                    final int index = i;
                    diaActions[i] = new DialogAction() {
                        public void execute(Menu menu, GameCanvas canvas) {
                            menu.closed = true;
                            // Attribute ids passed on are 1 to 4, in the order of the options
                            // below.
                            showNumberInput(1 + index, 1, 1, player[playerType].attributePoints, "");
                        }
                    };
                }
                if (dialog == null) {
                    dialog = new Menu();
                }
                String[] options = {"加力", "加敏", "加智", "加体"};
                dialog.show(0, 0, options, diaActions, this);
            } else {
                showMessage(new String[]{"没有可用剩余属", "返回"}, 2, 0);
            }
        }

    }

    protected void updateRecordMenu() {
        updateEffects();

        if (backPressed) { //处理按键返回
            backPressed = false;
            switchScene(11, 0);
        }

        if (firePressed || fireAltPressed) { //点击确定
            fireAltPressed = false;
            firePressed = false;
            switch (selectedIndex) {
                case 0: {
                    // Option 0 rests, then returns and refreshes the game state. Option 1 only
                    // returns.
                    rest();
                    switchScene(11, 0);
                    setStage(3, 3, 1); //刷新游戏状态
                }
                break;
                case 1:
                    switchScene(11, 0);
                    player[playerType].resetInput();
                    break;
            }
        }

        if (upPressed || upAltPressed) {
            upAltPressed = false;
            upPressed = false;

            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (downPressed || downAltPressed) {
            downAltPressed = false;
            downPressed = false;
            panels[1 + selectedIndex].setSelected(false);
            if (selectedIndex < 1) {
                selectedIndex++;
            }
            panels[1 + selectedIndex].setSelected(true);
        }

        if (leftPressed || leftAltPressed) {
            leftAltPressed = false;
            leftPressed = false;
            panels[0].scrollUp();
        }

        if (rightPressed || rightAltPressed) {
            rightAltPressed = false;
            rightPressed = false;
            panels[0].scrollDown();
        }
    }

}
