/*
 * Runs one turn-based battle between a party of three and one to three foes. startBattle builds
 * the foes, rewards and sprites; after that, update and paint are called each frame and both
 * branch on phase. Control moves from waiting (-1) through choosing an actor, the command menu and
 * a target, then into phase 7. Entering phase 7 makes setPhase compute the damage; sprites
 * animate, and after a short delay the numbers are applied and control returns to waiting. Ally
 * stats live in BattleParty.currentStats and foe stats in stats, while the status flags of ally i
 * and foe i share row i of statusFlags using separate bits. A battle ends in phase 11, which pays
 * rewards one confirm at a time, or in phase 12.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//战斗界面类
public final class BattleScreen {
    //phase: -1等待应战 0选择我方目标 1菜单 2选择敌方目标 3技能 4必杀 5背包 6唐三妹 7战斗中 10逃跑 11战斗胜利 12战斗失败
    private int phase;

    //行动类型 -100无 -2我方群体恢复 -1我方单体恢复 0普通攻击 1敌方单体技能 2敌方群体技能 8/9敌方恢复 10敌方普通攻击 11/12敌方技能
    public static int actionType;

    /**
     * Ally slot in play. It is the actor while the player chooses, a heal target during ally
     * targeting, and the ally being hit during a foe turn. The value 100 means every ally, and
     * code tests selectedIndex > allyCount to detect that group case.
     */
    private int selectedIndex = -1;

    /**
     * Ally whose turn is running, kept while selectedIndex moves to pick heal targets. Its
     * readyTurns entry is decremented when the action ends, and it indexes waveLength and
     * gradientColors for the special-skill streaks.
     */
    private int lastSelectedIndex = -1;

    /**
     * Foe slot being targeted, or the acting foe during a foe turn. The value 100 means all foes,
     * which code detects with targetIndex > foeCount.
     */
    private int targetIndex = -1;

    /**
     * Saved foe index. Cancelling a submenu restores targetIndex from it, and during foe turns it
     * names the acting foe whose turnsLeft entry is decremented once the action is applied.
     */
    private int lastTargetIndex = -1;

    /**
     * Frame tick that update wraps to 0..15. The target-arrow bob and the vertical gauge animation
     * read it.
     */
    private int frameCounter = 0;

    //系统信息
    private String message = "";

    //当前技能界面的滚动偏移
    private byte menuScroll;

    //当前技能界面的光标位置
    private byte menuCursor;

    //敌方技能飞行图片
    private boolean animating = false;

    //必杀特效
    private boolean effectActive = false;

    //暴击
    private boolean criticalHit = false;

    //等待后续操作
    private int delayFrames = -1;

    //等待攻击间隔
    private int waitFrames = 0;

    /**
     * Item code in use, encoded as category * 100 + index into BattleParty.itemStats and
     * itemNames; -1 means no item. setPhase clears it when entering phases -1, 1, 11 and 12.
     */
    public static int pendingItem = -1;

    /**
     * Row in BattleParty.skillData; −1 means no skill.
     */
    public int pendingSkill = -1;

    /**
     * Sprite id of the action's effect animation. playSkill builds an item effect for 105, a
     * positioned skill effect for values above 105, and no effect sprite for anything lower.
     */
    public int skillEffectId = -1;

    /**
     * 施法者动作类型 -1隐藏 0原地动作 1移向目标 2移向中央
     */
    public int effectType = -1;

    /**
     * Action number passed to the caster sprite when effectType is 0, 1 or 2; chooseSkill copies
     * it from skillData column 5.
     */
    public int effectTarget = -1;

    /**
     * Six particles whose arrays are shared by the special-skill speed streaks and the foe-skill
     * flying images. Each reset method overwrites all four arrays, so the two effects cannot run
     * on them at the same time.
     */
    private int[] particleX = new int[6];

    private int[] particleY = new int[6];

    private int[] particleWidth = new int[6];

    /**
     * Horizontal step per frame for each particle: 40..80 px for streaks, 10..25 px for flying
     * images.
     */
    private int[] particleSpeed = new int[6];

    //反击标记
    private int[] counterReady = new int[4];

    //升级显示
    private byte levelUpTimer = -1;

    /**
     * Set once the defeat purchase prompt has been shown, so updateDefeat offers it a single time
     * per defeat. setPhase(12) and reviveParty clear it.
     */
    public static boolean retryPending = false;
    /**
     * Mana cost of the highlighted skill. drawSkillPanel recomputes it on every paint, and
     * updateSkillPanel and computeDamage read it, so it reflects the cursor as last drawn.
     */
    private int skillCost = 0;

    //当前菜单项
    private int menuIndex = 0;

    /**
     * Menu slot remembered when a command is confirmed. resetMenu(false) puts it back when the
     * player backs out of a submenu.
     */
    private int savedMenuIndex = 0;

    //菜单项类型
    private final byte[] menuTypes = {
        10, 8, 2, 4, 0, 6
    };

    //菜单图标坐标
    private int[] menuOffsetX = {
        -42, -14, 14, 42, 70, -70
    };

    //敌人基础等级
    public static byte baseLevel;
    /**
     * World-space centre of the field: the screen centre (120, 160) plus the camera offset at
     * setup. Sprites are placed relative to it, while overlays use the fixed screen values 120 and
     * 160.
     */
    private int centerX;
    private int centerY;
    /**
     * Two entries of BattleParty.foePool picked at setup. Each random foe takes its id from one of
     * them, so a random battle mixes at most two foe types.
     */
    private byte enemyPoolA;
    private byte enemyPoolB;
    /**
     * One to three foes, random or taken from forcedFoeCount in scripted battles. Minus one, it
     * selects the row of formationOffsets used for foe placement.
     */
    private byte foeCount;
    private byte allyCount;
    /**
     * Images loaded by loadImages and set to null again by release.
     */
    private Image background;
    private Image[] allyHeads = new Image[3];
    private Image uiFrame;
    private Image effectImage;
    private Image hitImage;
    private Image iconSheet;
    private Image gaugeImage;

    /**
     * Table id for each foe slot. reuseFoeSprite compares these ids to share one sprite between
     * identical foes.
     */
    private byte[] enemyIds = new byte[3];
    /**
     * Kind of each foe. It picks the template column (kind % 3), the sprite id (116 + kind) and
     * the hoverHeights entry.
     */
    private byte[] enemyKinds = new byte[3];
    private byte[] enemyLevels = new byte[3];

    //回合数据
    private int[] turnsLeft = new int[3];
    /**
     * Actions left this round per ally. An ally can act while its entry is above 0, and each
     * applied action takes one off. turnsLeft does the same for foe slots; both are refilled to 1
     * in updateWaiting once nobody has an action left.
     */
    private int[] readyTurns = new int[3];
    /**
     * Pixels by which each foe's HP bar, status icons and numbers are lifted above its formation
     * point.
     */
    private byte[] hoverOffset = new byte[3];

    //伤害数值
    private int[] damageValues = new int[3];
    /**
     * Image number for a foe's skill flying image. Only scripted foes set it, from stat column 12;
     * a value of 0 means no image.
     */
    private byte[] enemySkillIds = new byte[3];

    /**
     * Ally sprites sit at 0..allyCount-1 with foe sprites after them, so foe i is
     * sprites[allyCount + i].
     */
    private Bonus[] sprites;
    /**
     * Sprite indices in paint order, sorted by y in sortDrawOrder.
     */
    private byte[] drawOrder;

    //特效精灵轮换索引
    private byte effectSlot = 0;
    /**
     * Ring of six hit-spark sprites, reused round-robin through effectSlot.
     */
    private Bonus[] effectSprites = new Bonus[6];

    //状态 [0]标志位 [1..5]各状态剩余回合
    private byte[][] statusFlags = new byte[3][6];
    /**
     * Current skill or item effect sprite. playSkill(true) creates it and playSkill(false) drops
     * it; it stays null for actions without an effect.
     */
    private Bonus effectSprite;
    /**
     * Six command icons. All of them copy the first sprite, and updateMenuIcons sets their
     * actions.
     */
    private Bonus[] menuSprites = new Bonus[6];
    private String[] enemyNames = new String[3];

    //0攻击 1防御 2气血 5闪避 6暴击 7等级 8外形 9技能几率 10技能类型 11技能倍率 12技能图片 13经验 14金钱 15掉落几率 16-18掉落品
    private int[][] stats = new int[3][];
    /**
     * HP of each foe at creation, used as the heal cap and for the HP bar ratio.
     */
    private int[] maxHp = new int[3];

    //等级合计
    private short allyLevelSum = 0;
    /**
     * Sum of ally and foe levels at setup; setupScriptedRewards resets it to 0.
     */
    private short levelSum = 0;
    /**
     * Reward list. Entries 0..allyCount-1 are experience per ally, entry allyCount is gold, and
     * later entries are item codes appended when drops succeed. The array is reallocated each time
     * it grows.
     */
    private int[] rewards;
    /**
     * Levels each ally will gain from its experience, previewed by resetReward and counted down
     * while level-ups are shown.
     */
    private byte[] rewardCounts;
    /**
     * Length of rewards after setup; the reward screen walks rewardIndex up to this value.
     */
    private byte rewardCount;

    //当前显示的奖励项
    private byte rewardIndex;
    /**
     * Experience per ally as computed at setup. resetReward restores rewards from it after a
     * revive.
     */
    private int[] baseRewards = new int[3];
    /**
     * Level shown per ally on the reward screen, raised by one for each level-up confirm.
     */
    private byte[] levels;
    /**
     * Drop chance in percent, compared with a roll in 0..100 using <=, so 110 always drops.
     */
    private byte rareChance = 0;
    /**
     * Number of foe types; loadFoeTable replaces it. createRandomFoe clamps ids to it minus one.
     */
    private static byte enemyTypeCount = 26;

    /**
     * Base foe stats per column, in stat order 0 attack, 1 defence, 2 HP, two zero slots, 5 dodge,
     * 6 critical. A foe uses row kind % 3.
     */
    private static final byte[][] enemyTemplates = {
        {18, 12, 66, 0, 0, 10, 8}, {21, 9, 66, 0, 0, 8, 6}, {15, 15, 66, 0, 0, 12, 10}
    };
    /**
     * Per-level additions to attack, defence and HP for each template row, applied for each level
     * above 1.
     */
    public static final byte[][] levelGrowth = {
        {6, 4, 22}, {7, 3, 22}, {5, 5, 22}
    };
    /**
     * Number of item choices per row of levelItemTable.
     */
    private static byte poolSize = 1;
    /**
     * Drop item codes, one row per five foe levels (row level / 5).
     */
    private static short[][] levelItemTable;
    private static String[] enemyNameTable;
    private static byte[] enemyKindTable;
    private static String[] bossNameTable;
    private static short[][] bossStatTable;
    private static byte bossStatCount;
    private static byte bossCount;
    /**
     * Boss table ids for the foe slots of a scripted battle, read by createScriptedFoe.
     */
    public static byte[] bossIds = new byte[3];
    /**
     * Foe count used in scripted battles instead of a random count.
     */
    public static byte forcedFoeCount = -1;
    /**
     * Formation offsets as [count - 1][slot] = {dx, dy}. Allies stand at centre + dx and foes at
     * centre - dx, so the two sides mirror. For example, with two foes, foe 1 stands at (centerX -
     * 30, centerY + 25). Entry [2][1] = {40, 50} also serves as the middle point for group
     * effects.
     */
    private final byte[][][] formationOffsets = {
        {
            {
                40, 50
            }
        }, {
        {
            50, 75
        }, {
            30, 25
        }
    }, {
        {
            60, 100
        }, {
            40, 50
        }, {
            20, 0
        }
    }
    };
    /**
     * Frames the speed streaks run for each hero index during that hero's special skill.
     */
    private final byte[] waveLength = { 100, 30, 20 };
    /**
     * Overlay lift in pixels for each foe kind, copied into hoverOffset.
     */
    private static final byte[] hoverHeights = { 47, 53, 61, 61, 70, 53, 57, 55, 58, 60, 43, 51, 51, 77, 94, 85, 90, 72, 89, 66, 72 };

    //菜单预览枚举
    private static final byte LABEL_ATTACK = 10;
    /**
     * These values match the menuTypes entries and each icon's idle action in updateMenuIcons. The
     * attack icon's action also depends on the hero.
     */
    private static final byte LABEL_SKILL = 8;
    private static final byte LABEL_BAG = 2;
    private static final byte LABEL_TAO = 4;
    private static final byte LABEL_SANMEI = 0;
    private static final byte LABEL_MAGIC = 6;

    //编队全局初始化
    public final void startBattle() {
        // Setup must run before the phase change, because drawing and turn logic index the stat
        // and sprite arrays it allocates. Clearing messageShown first matters because update does
        // nothing while that flag is set. Both indexes then start at slot 0.
        MenuScreen.messageShown = false;
        setupBattle();
        setPhase(-1);
        targetIndex = 0;
        selectedIndex = 0;
    }

    /**
     * Paints in layers: background or speed streaks, the top message bar, the scene (sprites,
     * bars, effects, portraits), the current phase's overlay, damage numbers, and finally any
     * MenuScreen message on top.
     */
    public final void paint(Graphics graphics) {
        //填充背景颜色
        UiDrawer.fillScreen(graphics, GameConfig.borderColor);

        //绘制背景图片
        if (!effectActive) {
            // Anchor 36 is BOTTOM|LEFT, so the background ends at y 275, where the portrait row
            // begins.
            graphics.drawImage(background, 0, 275, 36);
        } else {
            // While a special skill runs, the streaks replace the background.
            drawSpeedLines(graphics);
        }

        //绘制面板
        UiDrawer.drawPanel(graphics, 0, 0, 240, 30, 0);

        //绘制文本
        UiDrawer.drawText(graphics, message, 6, 16 - GameConfig.halfFontHeight, 0, 16777159);

        drawScene(graphics);

        //功能界面
        switch (phase) {
            // Phases with no case here (-1, 5, 6, 7, 10, 12) draw only the scene.
            case 0:
                drawTargetArrows(graphics, true, false);
                break;
            case 1:
                UiDrawer.drawPanel(graphics, 32, 245, 176, 25, 0);

                for (int i = 0; i < menuSprites.length; i++) {
                    menuSprites[i].paint(graphics);
                }
                break;
            case 2:
                drawTargetArrows(graphics, false, true);
                break;
            case 3:
                drawSkillPanel(graphics, selectedIndex);
                break;
            case 4:
                drawSpecialPanel(graphics, selectedIndex);
                break;
            case 11:
                drawRewards(graphics);
                break;
            default:
                break;
            }

        // Numbers are drawn after any overlay so they stay visible over menus.
        drawDamageNumbers(graphics);
        MenuScreen.paintMessage(graphics);
    }

    /**
     * Starts each streak 60 to 120 px left of the screen. It is placed between y 30 and 269, below
     * the 30-pixel message bar and above the portraits, with random widths and speeds.
     */
    private void resetSpeedLines() {
        for (int i = 0; i < particleX.length; i++) {
            particleX[i] = Random.range(-120, -60);
            particleY[i] = Random.range(30, 269);
            particleWidth[i] = Random.range(60, 120);
            particleSpeed[i] = Random.range(40, 80);
        }
    }

    private void drawSpeedLines(Graphics graphics) {
        // Streaks stop after waveLength[hero] frames of waitFrames, which computeDamage resets to
        // 0 and updateFighting advances. Hero 2, for example, streaks for 20 frames.
        if (waitFrames > waveLength[lastSelectedIndex]) {
            return;
        }
        //摄像机抖动
        Camera.setOffset(centerX - 120 + Random.range(-2, 2), centerY - 160 + Random.range(-2, 2));
        for (int i = 0; i < particleX.length; i++) {
            drawSpeedLine(graphics, particleX[i], particleY[i], particleWidth[i], 6);
            particleX[i] += particleSpeed[i];
            // A streak that passes the right edge at x 240 is respawned off the left edge with new
            // random values.
            if (particleX[i] > 240) {
                particleX[i] = Random.range(-120, -60);
                particleY[i] = Random.range(30, 269);
                particleWidth[i] = Random.range(60, 120);
                particleSpeed[i] = Random.range(40, 80);
            }
        }
    }

    /**
     * Draws one streak as five nested colour bands from GameConfig.gradientColors[hero]. Each band
     * is inset further; a 100-wide, 6-high streak ends with an innermost band 60 wide and 2 high.
     */
    private void drawSpeedLine(Graphics graphics, int x, int y, int width, int height) {
        // Clamps a negative hero index to 0 before it indexes the colour table.
        if (lastSelectedIndex < 0) {
            lastSelectedIndex = 0;
        }
        graphics.setColor(GameConfig.gradientColors[lastSelectedIndex][0]);
        graphics.fillRect(x, y + 2, width, height - 4);
        graphics.fillRect(x + 3, y + 1, width - 6, height - 2);
        graphics.fillRect(x + 7, y, width - 14, height);
        graphics.setColor(GameConfig.gradientColors[lastSelectedIndex][1]);
        graphics.fillRect(x + 7, y + 2, width - 14, height - 4);
        graphics.fillRect(x + 10, y + 1, width - 20, height - 2);
        graphics.setColor(GameConfig.gradientColors[lastSelectedIndex][2]);
        graphics.fillRect(x + 12, y + 2, width - 24, height - 4);
        graphics.setColor(GameConfig.gradientColors[lastSelectedIndex][3]);
        graphics.fillRect(x + 17, y + 2, width - 34, height - 4);
        graphics.setColor(GameConfig.gradientColors[lastSelectedIndex][4]);
        graphics.fillRect(x + 20, y + 2, width - 40, height - 4);
    }


    /**
     * Flying images all restart at the left edge (x 0) with random heights and slower speeds than
     * the streaks.
     */
    private void resetFlyingImages() {
        for (int i = 0; i < particleX.length; i++) {
            particleX[i] = 0;
            particleY[i] = Random.range(30, 269);
            particleSpeed[i] = Random.range(10, 25);
        }
    }

    /**
     * Runs only while animating is set. updateWaiting sets it when a foe skill image loads, and
     * waitFoeAnimation clears it. Images wrap once they pass x 300.
     */
    private void drawFlyingImages(Graphics graphics) {
        if (animating) {
            UiDrawer.resetClip(graphics);
            for (int i = 0; i < particleX.length; i++) {
                graphics.drawImage(effectImage, particleX[i], particleY[i], 0);
                particleX[i] += particleSpeed[i];
                if (particleX[i] > 300) {
                    particleX[i] = 0;
                    particleY[i] = Random.range(30, 269);
                    particleSpeed[i] = Random.range(10, 25);
                }
            }
        }
    }


    /**
     * Freezes the battle while a MenuScreen message is up, so timers and key handling wait for it
     * to close.
     */
    public final void update() {
        if (MenuScreen.messageShown) {
            return;
        }
        // Tick runs 0..15 and wraps, which gives the arrow bob a 16-frame cycle.
        frameCounter++;
        if (frameCounter > 15) {
            frameCounter = 0;
        }
        switch (phase) {
            case -1:
                updateWaiting();
                return;
            case 0:
                updateAllySelection();
                return;
            case 1:
                updateMenu();
                return;
            case 2:
                updateFoeSelection();
                return;
            case 3:
                updateSkillPanel();
                return;
            case 4:
                updateSpecialPanel();
                return;
            case 5:
                // Phase 5 is reached after the bag menu. An actionType of -1 here means a
                // single-target item was chosen. The use is set up as the item effect 105, with
                // the caster acting in place (effectType 0, action 0), and play moves on to ally
                // targeting. Otherwise the item is cleared and the command menu returns.
                if (actionType == -1) {
                    //单体物品
                    lastSelectedIndex = selectedIndex;
                    pendingSkill = -1;
                    skillEffectId = 105;
                    effectType = 0;
                    effectTarget = 0;
                    setPhase(0);
                    return;
                }
                pendingItem = -1;
                resetMenu(false);
                setPhase(1);
                return;
            case 6:
                // Returns from the phase-6 menu straight to the command menu with the saved slot.
                resetMenu(false);
                setPhase(1);
                return;
            case 7:
                updateFighting();
                return;
            case 10:
                // Scripted battles cannot be fled. The attempt fails and returns to waiting, so
                // the foes act next.
                if (GameCanvas.scriptedBattle) {
                    MenuScreen.showMessage("逃跑失败", 16777159);
                    setPhase(-1);
                    return;
                }
                MenuScreen.showMessage("成功逃跑", 16777159);
                // A successful escape leaves through GameCanvas state 14, the same state the
                // victory screen ends with.
                GameCanvas.setState((byte) 14);
                return;
            case 11:
                updateRewards();
                return;
            case 12:
                updateDefeat();
                return;
            default:
                return;
            }
    }

    /**
     * Numbers are shown only while delayFrames is 0 or more, the window between an animation
     * finishing and updateFighting applying the values. Each branch places text at the screen
     * position of the affected slot, using the same formation offsets as its sprite.
     */
    private void drawDamageNumbers(Graphics graphics) {
        if (delayFrames < 0) {
            return;
        }

        switch (actionType) {
            case -2:
            case -1:
                for (int i = 0; i < allyCount; i++) {
                    if (selectedIndex == 100 || selectedIndex == i) {
                        if (BattleParty.currentStats[i][2] > 0) {
                            //恢复数字
                            UiDrawer.drawImageRegion(graphics, ResourceLoader.numberImages[1], 90, 0, 10, 15, 0, 120 + formationOffsets[allyCount - 1][i][0], 160 + formationOffsets[allyCount - 1][i][1] - 65);
                            UiDrawer.drawNumber(graphics, damageValues[i], 120 + formationOffsets[allyCount - 1][i][0] + 10, 160 + formationOffsets[allyCount - 1][i][1] - 50, 1, 36);
                        }
                    }
                }
                return;
            case 0:
                // A 0 value means the roll in computeDamage was a dodge, so a 38-pixel region is
                // drawn in place of a number.
                if (damageValues[targetIndex] == 0) {
                    //MISS文本
                    UiDrawer.drawImageRegion(graphics, ResourceLoader.numberImages[1], 110, 0, 38, 15, 0, 120 - formationOffsets[foeCount - 1][targetIndex][0] - 38, 160 + formationOffsets[foeCount - 1][targetIndex][1] - hoverOffset[targetIndex]);
                } else {
                    //暴击与普通伤害使用不同字体
                    UiDrawer.drawNumber(graphics, damageValues[targetIndex], 120 - formationOffsets[foeCount - 1][targetIndex][0] - 20, 160 + formationOffsets[foeCount - 1][targetIndex][1] - hoverOffset[targetIndex] + Random.range(-2, 2), criticalHit ? 0 : 1, 33);
                }
                return;
            case 1:
            case 2:
                // Skill damage is shown on every foe when targetIndex is 100, or only on the
                // chosen foe otherwise.
                for (int i = 0; i < foeCount; i++) {
                    if (targetIndex == 100 || targetIndex == i) {
                        if (damageValues[i] == 0) {
                            UiDrawer.drawImageRegion(graphics, ResourceLoader.numberImages[1], 110, 0, 38, 15, 0, 120 - formationOffsets[foeCount - 1][i][0] - 38, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i]);
                        } else {
                            // Numbers are drawn only for foes still alive before the damage lands.
                            if (stats[i][2] > 0) {
                                //普通伤害
                                UiDrawer.drawNumber(graphics, damageValues[i], 120 - formationOffsets[foeCount - 1][i][0] - 20, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i] + Random.range(-2, 2), 0, 33);
                            }
                        }
                    }
                }
                break;
            case 8:
            case 9:
                // Foe heals use the same glyph as ally heals, placed left of the foe.
                for (int i = 0; i < foeCount; i++) {
                    if (targetIndex == 100 || targetIndex == i) {
                        if (stats[i][2] > 0) {
                            //气血恢复
                            UiDrawer.drawImageRegion(graphics, ResourceLoader.numberImages[1], 90, 0, 10, 15, 0, 120 - formationOffsets[foeCount - 1][i][0] - 40, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i]);
                            UiDrawer.drawNumber(graphics, damageValues[i], 120 - formationOffsets[foeCount - 1][i][0] - 30, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i], 1, 20);
                        }
                    }
                }
                break;
            case 10:
                // Foe normal attacks show on the struck ally, with the critical font chosen by
                // criticalHit.
                if (damageValues[selectedIndex] == 0) {
                    UiDrawer.drawImageRegion(graphics, ResourceLoader.numberImages[1], 110, 0, 38, 15, 0, 120 + formationOffsets[allyCount - 1][selectedIndex][0], 160 + formationOffsets[allyCount - 1][selectedIndex][1] - 40);
                } else {
                    UiDrawer.drawNumber(graphics, damageValues[selectedIndex], 120 + formationOffsets[allyCount - 1][selectedIndex][0] + 20, 160 + formationOffsets[allyCount - 1][selectedIndex][1] - 40 + Random.range(-2, 2), criticalHit ? 0 : 1, 33);
                }
                return;
            case 11:
            case 12:
                // Foe skills show on every living ally, or only on selectedIndex, depending on
                // whether it is 100.
                for (int i = 0; i < allyCount; i++) {
                    if (selectedIndex == 100 || selectedIndex == i) {
                        if (BattleParty.currentStats[i][2] > 0) {
                            UiDrawer.drawNumber(graphics, damageValues[i], 120 + formationOffsets[allyCount - 1][i][0] + 20, 160 + formationOffsets[allyCount - 1][i][1] - 40 + Random.range(-2, 2), 0, 33);
                        }
                    }
                }
                break;
            default:
                return;
            }
    }

    private void drawScene(Graphics graphics) {
        //角色精灵绘制
        for (int i = 0; i < allyCount + foeCount; i++) {
            // Sprites are painted in drawOrder so the lower ones overlap the higher ones.
            sprites[drawOrder[i]].paint(graphics);
        }

        //敌方血条
        if (phase != 7) {
            drawFoeStatus(graphics);
        } else {
            drawFlyingImages(graphics);
        }
        //状态特效动画
        for (int i = 0; i < 6; i++) {
            effectSprites[i].paint(graphics);
            if (effectSprites[i].isFinished(1)) {
                //使精灵不可用 等待回收
                effectSprites[i].setVisible(false);
            }
        }

        // The skill or item effect is drawn over all sprites and sparks.
        if (effectSprite != null) {
            effectSprite.paint(graphics);
        }

        //绘制角色头像
        for (int i = 0; i < allyCount; i++) {
            //角色头像框
            UiDrawer.drawButton(graphics, 80 * i, 275, 80, 45, BattleParty.currentStats[i][2] > 0 ? 2 : 4);
            // Each ally owns an 80-pixel column from y 275, so three columns fill the 240-pixel
            // width. The portrait is anchored at its bottom-left at y 295, and the button style
            // changes from 2 to 4 when HP is 0.
            graphics.drawImage(allyHeads[i], 1 + 80 * i, 295, 36);
            //属性槽
            UiDrawer.drawStatBars(graphics, uiFrame, 1 + 80 * i, 295, i, 63);
            //竖直槽
            UiDrawer.drawVerticalGauge(graphics, gaugeImage, 80 * i + 35, 269, i, frameCounter);
            // Ally status icons are hidden during phase 7, matching the foe side.
            if (phase != 7) {
                drawAllyStatus(graphics, i);
            }
        }

    }


    //按y坐标排序绘制顺序
    private void sortDrawOrder() {
        // Exchange sort of drawOrder by sprite y, ascending, over at most six entries. It is rerun
        // after each moveTo so the paint order follows the new positions.
        for (int i = 0; i < allyCount + foeCount - 1; i++) {
            for (int k = i + 1; k < allyCount + foeCount; k++) {
                if (sprites[drawOrder[k]].y < sprites[drawOrder[i]].y) {
                    byte temp = drawOrder[k];
                    drawOrder[k] = drawOrder[i];
                    drawOrder[i] = temp;
                }
            }
        }
    }


    /**
     * Places the next ring sprite 10 to 30 px left and 15 to 40 px above the struck sprite, with a
     * random style from Random.range(0, 3). A miss first sets the struck sprite to action 2 and
     * puts style 4 to its right. A kill uses style 5.
     */
    private void spawnHitEffect(Bonus effect, boolean hit, boolean killed) {
        int randX = effect.x + Random.range(-30, -10);
        int randY = effect.y + Random.range(-40, -15);
        byte type = (byte) Random.range(0, 3);
        if (!hit) {
            effect.setAction((byte) 2);
            randX = effect.x - Random.range(-30, -10);
            randY = effect.y + Random.range(-40, -15);
            type = 4;
        } else if (killed) {
            //击杀特效
            type = 5;
        }
        effectSprites[effectSlot].moveTo(randX, randY, type);
        effectSprites[effectSlot].setVisible(true);
        // The slot advances and wraps at 6, so a seventh spark reuses the oldest one.
        effectSlot++;
        if (effectSlot >= 6) {
            effectSlot = 0;
        }
    }

    /**
     * Draws up to three status icons above an ally, each with its remaining turns. They are bit 4
     * (attack × 3/2, count in column 2), bit 16 (defence × 6/5, column 4) and bit 32 (counter,
     * column 5). Each icon shown shifts the next one 12 px right.
     */
    private void drawAllyStatus(Graphics graphics, int member) {
        if (BattleParty.maxStats[member][2] > 0) {
            int iconCount = 0;
            if ((statusFlags[member][0] & 4) != 0) {
                UiDrawer.drawImageRegion(graphics, iconSheet, 9, 0, 9, 9, 0, 120 + formationOffsets[allyCount - 1][member][0] + 6 + iconCount * 12, 160 + formationOffsets[allyCount - 1][member][1] - 57);
                UiDrawer.drawNumber(graphics, statusFlags[member][2], 120 + formationOffsets[allyCount - 1][member][0] + 6 + iconCount * 12 + 7, 160 + formationOffsets[allyCount - 1][member][1] - 57 + 3, 2, 0);
                iconCount++;
            }
            if ((statusFlags[member][0] & 16) != 0) {
                UiDrawer.drawImageRegion(graphics, iconSheet, 27, 0, 9, 9, 0, 120 + formationOffsets[allyCount - 1][member][0] + 6 + iconCount * 12, 160 + formationOffsets[allyCount - 1][member][1] - 57);
                UiDrawer.drawNumber(graphics, statusFlags[member][4], 120 + formationOffsets[allyCount - 1][member][0] + 6 + iconCount * 12 + 7, 160 + formationOffsets[allyCount - 1][member][1] - 57 + 3, 2, 0);
                iconCount++;
            }
            if ((statusFlags[member][0] & 32) != 0) {
                UiDrawer.drawImageRegion(graphics, iconSheet, 36, 0, 9, 9, 0, 120 + formationOffsets[allyCount - 1][member][0] + 6 + iconCount * 12, 160 + formationOffsets[allyCount - 1][member][1] - 57);
                UiDrawer.drawNumber(graphics, statusFlags[member][5], 120 + formationOffsets[allyCount - 1][member][0] + 6 + iconCount * 12 + 7, 160 + formationOffsets[allyCount - 1][member][1] - 57 + 3, 2, 0);
            }
        }
    }

    private void drawFoeStatus(Graphics graphics) {
        // The HP bar is 30 px long, filled to 30 * hp / maxHp; a foe at 55 of 110 HP gets 15 px.
        for (int i = 0; i < foeCount; i++) {
            if (stats[i][2] > 0) {
                UiDrawer.drawSizedGauge(graphics, 120 - formationOffsets[foeCount - 1][i][0] - 38, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i] - 5, 5, GameConfig.paletteColors[0], GameConfig.paletteColors[1], 30 * stats[i][2] / maxHp[i], 30);
                int iconCount = 0;
                // Foe icons cover bit 2 (defence × 4/5, count in column 1) and bit 8 (stun, count
                // in column 3).
                if ((statusFlags[i][0] & 2) != 0) {
                    UiDrawer.drawImageRegion(graphics, iconSheet, 0, 0, 9, 9, 0, 120 - formationOffsets[foeCount - 1][i][0] - 7 + iconCount * 12, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i] - 5);
                    UiDrawer.drawNumber(graphics, statusFlags[i][1], 120 - formationOffsets[foeCount - 1][i][0] - 7 + iconCount * 12 + 7, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i] - 5 + 3, 2, 0);
                    iconCount++;
                }
                if ((statusFlags[i][0] & 8) != 0) {
                    UiDrawer.drawImageRegion(graphics, iconSheet, 18, 0, 9, 9, 0, 120 - formationOffsets[foeCount - 1][i][0] - 7 + iconCount * 12, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i] - 5);
                    UiDrawer.drawNumber(graphics, statusFlags[i][3], 120 - formationOffsets[foeCount - 1][i][0] - 7 + iconCount * 12 + 7, 160 + formationOffsets[foeCount - 1][i][1] - hoverOffset[i] - 5 + 3, 2, 0);
                }
            }
        }
    }

    private void drawTargetArrows(Graphics graphics, boolean allyTargets, boolean foeTargets) {
        UiDrawer.resetClip(graphics);
        if (foeTargets) {
            // A group target (index past foeCount) puts an arrow on every living foe.
            if (targetIndex >= foeCount) {
                for (int i = 0; i < foeCount; i++) {
                    if (stats[i][2] > 0) {
                        // (frameCounter >> 3) << 2 is 0 for ticks 0..7 and 4 for ticks 8..15, so
                        // the arrows step 4 px back and forth. Foe arrows step left and ally
                        // arrows step right.
                        UiDrawer.drawImageWithTransform(graphics, hitImage, 0, 120 - formationOffsets[foeCount - 1][i][0] + 5 - ((frameCounter >> 3) << 2), 160 + formationOffsets[foeCount - 1][i][1] - 13, 36);
                    }
                }
            } else {
                UiDrawer.drawImageWithTransform(graphics, hitImage, 0, 120 - formationOffsets[foeCount - 1][targetIndex][0] + 5 - ((frameCounter >> 3) << 2), 160 + formationOffsets[foeCount - 1][targetIndex][1] - 13, 36);
            }
        }
        if (allyTargets) {
            // An index inside the party marks one ally. The group value 100 falls through to mark
            // every living ally.
            if (selectedIndex < allyCount) {
                UiDrawer.drawImageWithTransform(graphics, hitImage, 8192, 120 + formationOffsets[allyCount - 1][selectedIndex][0] - 5 + ((frameCounter >> 3) << 2), 160 + formationOffsets[allyCount - 1][selectedIndex][1] - 13, 40);
                return;
            }
            for (int i = 0; i < allyCount; i++) {
                if (BattleParty.currentStats[i][2] > 0) {
                    UiDrawer.drawImageWithTransform(graphics, hitImage, 8192, 120 + formationOffsets[allyCount - 1][i][0] - 5 + ((frameCounter >> 3) << 2), 160 + formationOffsets[allyCount - 1][i][1] - 13, 40);
                }
            }
        }
    }


    /**
     * Chooses who acts next, in priority order: the first living ally with an action left goes to
     * the player; then a pending counter; then the next foe with a turn. If none of these apply, a
     * new round begins.
     */
    private void updateWaiting() {
        // Waiting holds while the delay counter is still above 0.
        if (delayFrames > 0) {
            return;
        }
        //遍历我方队列
        if (findReadyAlly()) {
            setPhase(0);
            actionType = -100;
        } else if (findCounterAlly()) {
            //反击 攻击当前敌方目标
            if (stats[targetIndex][2] > 0) {
                actionType = 0;
                // The ally moves to the foe's spot; the +1 on y sorts it just in front of the foe.
                sprites[selectedIndex].moveTo(sprites[allyCount + targetIndex].x, sprites[allyCount + targetIndex].y + 1, (byte) 1);
                sortDrawOrder();
                setPhase(7);
            }
        } else {
            for (byte i = 0; i < foeCount; i++) {
                // Foes act in slot order, each using one entry of turnsLeft.
                if (stats[i][2] > 0 && turnsLeft[i] > 0) {
                    turnsLeft[i]--;
                    //眩晕时跳过
                    if ((statusFlags[i][0] & 8) != 0) {
                        // A stunned foe still loses its turn, because turnsLeft was decremented
                        // before the check.
                        return;
                    }
                    targetIndex = i;
                    lastTargetIndex = targetIndex;
                    // The target is a random slot, moved forward by selectAlly to the next living
                    // ally.
                    selectAlly((byte) Random.range(0, allyCount - 1), 1);
                    lastSelectedIndex = selectedIndex;

                    // Only scripted foes roll for skills; random foes always use a normal attack.
                    if (GameCanvas.scriptedBattle) {
                        if (Random.range(0, 100) < stats[targetIndex][9]) {
                            // Below 4/5 of max HP the skill chance becomes 70 for the rest of the
                            // battle. With a maxHp of 500, that happens under 400 HP.
                            if (stats[targetIndex][2] < (maxHp[targetIndex] << 2) / 5) {
                                stats[targetIndex][9] = 70;
                            }
                            sprites[targetIndex + allyCount].setAction((byte) 4);
                            // The foe's skill type comes from stat column 10. Type 8 heals all
                            // foes and type 12 hits all allies; other types keep their single
                            // target.
                            actionType = stats[i][10];
                            switch (actionType) {
                                case 8:
                                    //群体目标
                                    targetIndex = 100;
                                    break;
                                case 12:
                                    selectedIndex = 100;
                                    break;
                                default:
                                    break;
                            }
                            effectImage = null;
                            // Loads the foe's skill image and starts the flying-image effect shown
                            // during phase 7.
                            if (enemySkillIds[i] > 0) {
                                effectImage = ResourceLoader.loadImage("/f/s" + enemySkillIds[i]);
                                animating = true;
                                resetFlyingImages();
                            }
                        } else {
                            //普通
                            sprites[targetIndex + allyCount].moveTo(sprites[selectedIndex].x, sprites[selectedIndex].y + 1, (byte) 1);
                            actionType = 10;
                        }
                    } else {
                        sprites[targetIndex + allyCount].moveTo(sprites[selectedIndex].x, sprites[selectedIndex].y + 1, (byte) 1);
                        actionType = 10;
                    }
                    sortDrawOrder();
                    setPhase(7);
                    return;
                }
            }

            //当我方队伍和敌方循环结束
            for (byte i = 0; i < allyCount; i++) {
                // New round. Each of the three slots gets one action in readyTurns and turnsLeft,
                // which covers foes too because both arrays have three entries. Each living ally
                // gains a third of its rage rate. Every status on row i counts down, and that row
                // holds ally i's and foe i's flags alike.
                readyTurns[i] = 1;
                turnsLeft[i] = 1;
                gainRage(i, true);
                if (statusFlags[i][0] != 0) {
                    for (int flag = 1; flag <= 5; flag++) {
                        tickStatus(i, flag);
                    }
                }
            }
        }
    }

    /**
     * Bit n keeps its turn count in column n, and the bit clears when the count reaches 0. For
     * example, a stun (value 8) with a count of 2 clears after two rounds.
     */
    private void tickStatus(int member, int bit) {
        if ((statusFlags[member][0] & (1 << bit)) != 0) {
            statusFlags[member][bit]--;
            if (statusFlags[member][bit] <= 0) {
                statusFlags[member][0] &= ~(1 << bit);
            }
        }
    }


    //战斗过程
    private void updateFighting() {
        // Works in two stages. While delayFrames is 0 or more it counts up and applies the result
        // on reaching 10, about ten frames of visible numbers. Otherwise it advances waitFrames
        // and watches for the animation that starts the delay.
        if (delayFrames > -1) {
            delayFrames++;
            switch (actionType) {
                    //我方恢复
                case -2:
                case -1:
                    if (delayFrames >= 10) {
                        recoverAllies(selectedIndex);
                        return;
                    }
                    break;
                    //我方攻击
                case 0:
                case 1:
                case 2:
                    if (delayFrames >= 10) {
                        damageFoes(targetIndex);
                        return;
                    }
                    break;
                case 8:
                case 9:
                    //敌方恢复
                    if (delayFrames >= 10) {
                        // Heals fall through without a return, but healFoes calls setPhase(-1),
                        // which puts delayFrames back to -1.
                        healFoes(targetIndex);
                    }
                    break;
                case 10: //普通
                case 11:
                case 12:
                    //敌方攻击
                    if (delayFrames >= 10) {
                        damageAllies(selectedIndex);
                        return;
                    }
                    break;
                default:
                    break;
                }
            return;
        }

        // computeDamage reset this to 0 when phase 7 began, so it counts frames since the action
        // started.
        waitFrames++;
        switch (actionType) {
            case -2:
            case -1:
            case 1:
            case 2:
                // Ally skills and items wait for the effect sprite or the caster; foe heals and
                // skills wait for the foe sprite.
                waitAllyAnimation();
                return;
            case 8:
            case 9:
            case 11:
            case 12:
                waitFoeAnimation();
                return;
            case 10:
                //敌方普通攻击
                if (waitFrames == 2 && !GameCanvas.scriptedBattle) {
                    spawnHitEffect(sprites[selectedIndex], false, false);
                }
                // When the attacking foe's animation ends, the struck ally gains full rage (not a
                // third), the number delay starts, and the foe walks back to its formation spot.
                if (sprites[allyCount + targetIndex].isFinished(1)) {
                    gainRage(selectedIndex, false);
                    delayFrames = 0;
                    sprites[allyCount + targetIndex].moveTo(centerX - formationOffsets[foeCount - 1][targetIndex][0], centerY + formationOffsets[foeCount - 1][targetIndex][1], (byte) 0);
                    sortDrawOrder();
                    return;
                }
                break;
            default:
                //我方普通攻击
                if (waitFrames == 5) {
                    spawnHitEffect(sprites[allyCount + targetIndex], true, false);
                }
                // When the attacking ally's animation ends, that ally gains a third of its rage
                // rate, the number delay starts, and the ally returns to its formation spot.
                if (sprites[selectedIndex].isFinished(1)) {
                    gainRage(selectedIndex, true);
                    delayFrames = 0;
                    sprites[selectedIndex].moveTo(formationOffsets[allyCount - 1][selectedIndex][0] + centerX, formationOffsets[allyCount - 1][selectedIndex][1] + centerY, (byte) 0);
                    sortDrawOrder();
                }
                break;
        }

    }

    /**
     * Adds column 8 to rage (column 4), capped at 100, for living allies only. When big is true
     * the gain is a third: with a rate of 30, big adds 10 and otherwise 30.
     */
    private static void gainRage(int member, boolean big) {
        if (BattleParty.currentStats[member][2] > 0) {
            int divisor = 1;
            if (big) {
                divisor = 3;
            }
            BattleParty.currentStats[member][4] += BattleParty.currentStats[member][8] / divisor;
            if (BattleParty.currentStats[member][4] > 100) {
                BattleParty.currentStats[member][4] = 100;
            }
        }
    }


    //敌方恢复气血
    private void healFoes(int target) {
        // Adds the precomputed damageValues to living foes, capped at maxHp, then ends the acting
        // foe's turn.
        for (byte i = 0; i < this.foeCount; i++) {
            if (target == 100 || target == i) {
                if (stats[i][2] > 0) {
                    stats[i][2] += damageValues[i];
                    if (stats[i][2] > maxHp[i]) {
                        stats[i][2] = maxHp[i];
                    }
                }
            }
        }
        setPhase(-1);
        turnsLeft[lastTargetIndex]--;
    }

    //敌方扣血
    private void damageFoes(int target) {
        // Subtracts damageValues from living targets. A foe reaching 0 is hidden and gets a kill
        // spark. If every foe is dead the battle goes to victory at once and the turn counter is
        // left untouched. Otherwise targetIndex moves to the next living foe.
        for (byte i = 0; i < this.foeCount; i++) {
            if (target == 100 || target == i) {
                if (stats[i][2] > 0) {
                    stats[i][2] -= damageValues[i];
                    if (stats[i][2] <= 0) {
                        stats[i][2] = 0;
                        sprites[i + this.allyCount].setVisible(false);
                        spawnHitEffect(sprites[i + this.allyCount], true, true);
                        if (allFoesDead()) {
                            setPhase(11);
                            return;
                        }
                        selectFoe(i, 1);
                    } else {
                        // Survivors return to action 0 after the hit.
                        sprites[this.allyCount + i].setAction((byte) 0);
                    }
                }
            }
        }
        setPhase(-1);
        // Ends the acting ally's turn.
        readyTurns[lastSelectedIndex]--;
    }

    //我方恢复
    private void recoverAllies(int target) {
        for (byte i = 0; i < allyCount; i++) {
            if (target == 100 || target == i) {
                // Code 613 sets both HP and MP to max, even from 0 HP. Code 612 fills rage. Other
                // items add damageValues to column 2 if the item restores HP, or else to column 3,
                // capped at max.
                if (pendingItem == 613) {
                    //复活
                    BattleParty.currentStats[i][2] = BattleParty.maxStats[i][2];
                    BattleParty.currentStats[i][3] = BattleParty.maxStats[i][3];
                } else if (pendingItem == 612) {
                    BattleParty.currentStats[i][4] = 100;
                } else if (BattleParty.itemStats[pendingItem / 100][pendingItem % 100][2] > 0) {
                    BattleParty.currentStats[i][2] += damageValues[i];
                    if (BattleParty.currentStats[i][2] > BattleParty.maxStats[i][2]) {
                        BattleParty.currentStats[i][2] = BattleParty.maxStats[i][2];
                    }
                } else if (BattleParty.itemStats[pendingItem / 100][pendingItem % 100][3] > 0) {
                    BattleParty.currentStats[i][3] += damageValues[i];
                    if (BattleParty.currentStats[i][3] > BattleParty.maxStats[i][3]) {
                        BattleParty.currentStats[i][3] = BattleParty.maxStats[i][3];
                    }
                }
            }
        }
        setPhase(-1);
        readyTurns[lastSelectedIndex]--;
    }


    //我方扣血
    private void damageAllies(int target) {
        // Subtracts damageValues from living allies. A fallen ally is set to action 3 and loses
        // its experience and previewed levels. If every ally is down, defeat follows at once;
        // otherwise selectedIndex moves to the next living ally.
        for (byte i = 0; i < this.allyCount; i++) {
            if (target == 100 || target == i) {
                if (BattleParty.currentStats[i][2] > 0) {
                    BattleParty.currentStats[i][2] -= damageValues[i];
                    if (BattleParty.currentStats[i][2] <= 0) {
                        BattleParty.currentStats[i][2] = 0;
                        this.rewards[i] = 0;
                        this.rewardCounts[i] = 0;
                        sprites[i].setAction((byte) 3);

                        if (allAlliesDead()) {
                            setPhase(12);
                            return;
                        }
                        selectAlly(i, 1);
                    } else {
                        // A survivor carrying bit 32 is marked to counter; updateWaiting handles
                        // the counter on its next pass.
                        if ((statusFlags[i][0] & 32) != 0) {
                            counterReady[i] = 1;
                        }

                        //设置状态静止
                        sprites[i].setAction((byte) 0);
                    }
                }
            }
        }

        setPhase(-1);
        // Ends the acting foe's turn.
        turnsLeft[lastTargetIndex]--;
    }

    //等待我方技能动画结束
    private void waitAllyAnimation() {
        // A skill with an effect sprite waits for that sprite, and otherwise for the caster. When
        // it finishes, the skill resolves through playSkill(false) and the caster gains a third of
        // its rage rate.
        if (effectSprite != null) {
            if (effectSprite.isFinished(1)) {
                playSkill(false);
                gainRage(lastSelectedIndex, true);
            }
        } else {
            if (sprites[lastSelectedIndex].isFinished(1)) {
                playSkill(false);
                gainRage(lastSelectedIndex, true);
            }
        }
    }

    private void waitFoeAnimation() {
        // When the foe's animation ends, the foe returns to idle, the number delay starts and the
        // flying images stop.
        if (sprites[lastTargetIndex + allyCount].isFinished(1)) {
            sprites[lastTargetIndex + allyCount].setAction((byte) 0);
            gainRage(lastSelectedIndex, true);
            delayFrames = 0;
            animating = false;
        }
    }


    //选择已方目标
    private void updateAllySelection() {
        // Two modes. With actionType -100 the player picks which ready ally acts, and the cursor
        // skips allies that are down or have already acted. Any other actionType means a heal
        // target is being chosen among living allies.
        if (actionType == -100) {
            if (GameCanvas.isKeyPressed(20500)) {
                selectedIndex++;
                if (selectedIndex > allyCount - 1) {
                    selectedIndex = 0;
                }
                selectReadyAlly(selectedIndex, 1);
                lastSelectedIndex = selectedIndex;
                // Re-entering the same phase refreshes the top message for the new ally.
                setPhase(phase);
                return;
            } else if (GameCanvas.isKeyPressed(41280)) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (allyCount - 1);
                }
                selectReadyAlly(selectedIndex, -1);
                lastSelectedIndex = selectedIndex;
                setPhase(phase);
                return;
            } else if (GameCanvas.isKeyPressed(196640)) {
                // Confirming the actor opens the command menu at its first slot.
                resetMenu(true);
                setPhase(1);
                return;
            }
        } else if (GameCanvas.isKeyPressed(41280)) {
            // A group target (100) disables the cursor keys.
            if (selectedIndex > allyCount) {
                return;
            }
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (allyCount - 1);
            }
            selectAlly(selectedIndex, -1);
            setPhase(phase);
            return;
        } else if (GameCanvas.isKeyPressed(20500)) {
            if (selectedIndex > allyCount) {
                return;
            }
            selectedIndex++;
            if (selectedIndex > allyCount - 1) {
                selectedIndex = 0;
            }
            selectAlly(selectedIndex, 1);
            setPhase(phase);
            return;
        } else if (GameCanvas.isKeyPressed(196640)) {
            // Confirming a heal target starts the effect; setPhase(7) then computes the heal
            // amounts.
            playSkill(true);
            setPhase(7);
            return;
        } else if (GameCanvas.isKeyPressed(262144)) {
            // Cancel restores the actor and target saved when the command was chosen.
            selectedIndex = lastSelectedIndex;
            targetIndex = lastTargetIndex;
            resetMenu(false);
            setPhase(1);
        }
    }

    private void updateFoeSelection() {
        if (GameCanvas.isKeyPressed(37136)) {
            // A group target (100) disables the cursor keys.
            if (targetIndex > foeCount) {
                return;
            }
            targetIndex--;
            if (targetIndex < 0) {
                targetIndex = (byte) (foeCount - 1);
            }
            selectFoe(targetIndex, -1);
            setPhase(phase);
            return;
        } else if (GameCanvas.isKeyPressed(24644)) {
            if (targetIndex > foeCount) {
                return;
            }
            targetIndex++;
            if (targetIndex > foeCount - 1) {
                targetIndex = 0;
            }
            selectFoe(targetIndex, 1);
            setPhase(phase);
            return;
        } else if (GameCanvas.isKeyPressed(196640)) {
            switch (actionType) {
                case 0:
                    // A normal attack only moves the actor to the target; the damage is rolled
                    // when setPhase(7) runs computeDamage.
                    sprites[lastSelectedIndex].moveTo(sprites[allyCount + targetIndex].x, sprites[allyCount + targetIndex].y + 1, (byte) 1);
                    sortDrawOrder();
                    break;
                case 1:
                case 2:
                    playSkill(true);
                    break;
                default:
                    break;
            }
            // The phase must change after the target is final, because setPhase(7) computes damage
            // for targetIndex.
            setPhase(7);
            return;
        } else if (GameCanvas.isKeyPressed(262144)) {
            selectedIndex = lastSelectedIndex;
            targetIndex = lastTargetIndex;
            resetMenu(false);
            setPhase(1);
        }
    }

    //奖励显示
    private void drawRewards(Graphics graphics) {
        // Draws nothing while a delay or a message is active, or after the last reward.
        if (delayFrames > 0) {
            return;
        }
        if (MenuScreen.messageShown) {
            return;
        }
        if (rewardIndex >= rewardCount) {
            return;
        }

        UiDrawer.drawPanel(graphics, 40, 160 - GameConfig.paddedFontHeight - 6, 160, (GameConfig.paddedFontHeight + 6) << 1, 1);
        // levelUpTimer above 0 means a level-up line is shown in place of the reward line.
        if (levelUpTimer > 0) {
            UiDrawer.drawText(graphics, BattleParty.characterNames[rewardIndex], 120, 159, 33, 16777159);
            UiDrawer.drawText(graphics, new StringBuffer().append("等级提升至 ").append(levels[rewardIndex]).append(" 级").toString(), 120, 161, 17, 16777159);
            return;
        }

        // Index -1, the state before the first confirm, shows the victory banner.
        if (rewardIndex == -1) {
            UiDrawer.drawText(graphics, "战斗胜利", 120, 160 + GameConfig.halfFontHeight, 33, 16777159);
            return;
        } else if (rewardIndex < allyCount) {
            UiDrawer.drawText(graphics, new StringBuffer().append(BattleParty.characterNames[rewardIndex]).append("获得经验").append(":").toString(), 120, 159, 33, 16777159);
            UiDrawer.drawText(graphics, new StringBuffer().append(rewards[rewardIndex]).append("").toString(), 120, 161, 17, 16777159);
            return;
        } else if (rewardIndex == allyCount) {
            UiDrawer.drawText(graphics, new StringBuffer().append("获得金钱: ").append(rewards[rewardIndex]).toString(), 120, 160 + GameConfig.halfFontHeight, 33, 16777159);
            return;
        } else if (rewardIndex < rewardCount) {
            UiDrawer.drawText(graphics, "获得物品:", 120, 159, 33, 16777159);
            // Item rewards are decoded as category = code / 100 and index = code % 100.
            UiDrawer.drawText(graphics, new StringBuffer().append(BattleParty.itemNames[rewards[rewardIndex] / 100][rewards[rewardIndex] % 100]).append("x1").toString(), 120, 161, 17, 16777159);
        }
    }



    //逐项发放奖励
    private void updateRewards() {
        // Each confirm either shows one more level-up for the current ally or moves to the next
        // reward and grants it. Example: an ally at level 4 who gains two levels shows experience,
        // then level 5, then level 6, then moves to the next reward. Experience is granted when
        // its line first appears, so levels shown from the levels array can trail the real level.
        if (delayFrames > 0) {
            return;
        }
        if (GameCanvas.isKeyPressed(196640)) {
            // While levelUpTimer is 0 or more the current ally still has previewed levels to show.
            if (levelUpTimer > -1) {
                if (rewardCounts[rewardIndex] > 0) {
                    levels[rewardIndex]++;
                    rewardCounts[rewardIndex]--;
                    levelUpTimer++;
                    return;
                }
                levelUpTimer = -1;
            }
            // rewardIndex starts at -1, so the first confirm moves to ally 0.
            rewardIndex++;
            if (rewardIndex < allyCount) {
                BattleParty.addExperience((byte) rewardIndex, rewards[rewardIndex]);
                if (rewardCounts[rewardIndex] > 0) {
                    levelUpTimer = 0;
                    return;
                }
                levelUpTimer = -1;
                return;
            } else if (rewardIndex == allyCount) {
                BattleParty.adjustGold(rewards[rewardIndex]);
                return;
            } else if (rewardIndex < rewardCount) {
                BattleParty.addItemByCode(rewards[rewardIndex], 1);
                return;
            }

            // After the last reward the battle ends, and allies at 0 HP are left with 1 HP.
            GameCanvas.setState((byte) 14);
            for (byte i = 0; i < allyCount; i++) {
                if (BattleParty.currentStats[i][2] <= 0) {
                    BattleParty.currentStats[i][2] = 1;
                }
            }
        }
    }

    //战斗失败后处理
    private static void updateDefeat() {
        // With SMS purchases enabled, the first defeat shows purchase prompt -2 and sets
        // retryPending. Any later call goes to GameCanvas state 13.
        if (GameCanvas.smsEnabled && !retryPending) {
            retryPending = true;
            GameCanvas.showPurchase(-2, true);
            return;
        }
        GameCanvas.setState((byte) 13);
    }

    //重置我方状态
    public final void reviveParty() {
        // Allies below level 95 gain three levels and get their rewards recomputed. Others get
        // full HP and MP with the base rewards. Every ally returns to idle with one action and
        // full rage.
        retryPending = false;
        setPhase(-1);
        for (int i = 0; i < allyCount; i++) {
            if (BattleParty.getLevel(i) < 95) {
                BattleParty.addLevels(i, 3);
                resetReward(i);
            } else {
                rewards[i] = baseRewards[i];
                BattleParty.currentStats[i][2] = BattleParty.maxStats[i][2];
                BattleParty.currentStats[i][3] = BattleParty.maxStats[i][3];
            }
            sprites[i].setAction((byte) 0);
            readyTurns[i] = 1;
            turnsLeft[i] = 1;
            BattleParty.currentStats[i][4] = 100;
        }
    }

    /**
     * Kills every living foe at once and jumps straight to the victory phase.
     */
    public final void defeatAllFoes() {
        for (int i = 0; i < foeCount; i++) {
            if (stats[i][2] > 0) {
                stats[i][2] = 0;
                sprites[allyCount + i].setVisible(false);
                spawnHitEffect(sprites[allyCount + i], true, true);
            }
        }
        setPhase(11);
    }

    public final void escape() {
        setPhase(10);
    }

    /**
     * Restores the ally's experience, previews how many levels it brings, and records the starting
     * level for the level-up display.
     */
    public final void resetReward(int member) {
        rewards[member] = baseRewards[member];
        rewardCounts[member] = (byte) BattleParty.previewLevelGain(member, rewards[member]);
        levels[member] = BattleParty.getLevel(member);
        sprites[member].setAction((byte) 0);
    }

    /**
     * Shows the hero's special skill label and three description lines.
     */
    private static void drawSpecialPanel(Graphics graphics, int hero) {

        UiDrawer.drawPanel(graphics, 40, 100, 160, 120, 0);

        UiDrawer.drawButton(graphics, 45, 132, 150, 84, 0);
        UiDrawer.drawButton(graphics, 45, 105, 150, 26, 1);

        UiDrawer.drawText(graphics, BattleParty.skillLabels[BattleParty.specialSkills[hero]], 120, 118 - GameConfig.halfFontHeight, 17, 16777159);
        for (int j = 0; j < 3; j++) {
            UiDrawer.drawText(graphics, BattleParty.skillDescriptions[BattleParty.specialSkills[hero]][j], 120, 147 - GameConfig.halfFontHeight + j * 27, 17, 16777159);
        }
    }

    private void updateSpecialPanel() {
        if (GameCanvas.isKeyPressed(196640)) {
            // A special needs rage (column 4) at 100.
            if (BattleParty.currentStats[selectedIndex][4] < 100) {
                MenuScreen.showMessage("怒气不足", 16777159);
                return;
            }
            chooseSkill(true);
            return;
        } else if (GameCanvas.isKeyPressed(262144)) {
            selectedIndex = lastSelectedIndex;
            targetIndex = lastTargetIndex;
            resetMenu(false);
            setPhase(1);

        }
    }

    /**
     * Shows three of the hero's four skills from menuScroll, the description of the highlighted
     * one, and its mana cost.
     */
    private void drawSkillPanel(Graphics graphics, int hero) {
        UiDrawer.drawPanel(graphics, 40, 73, 160, 174, 0);
        UiDrawer.drawButton(graphics, 45, 159, 150, 84, 0);
        UiDrawer.drawScrollBar(graphics, 185, 78, 8, 73, 4, menuCursor);

        for (int row = this.menuScroll; row < this.menuScroll + 3; row++) {
            UiDrawer.drawButton(graphics, 45, 78 + (row - this.menuScroll) * 27, 136, 26, this.menuCursor == row ? 1 : 0);
            UiDrawer.drawText(graphics, BattleParty.skillLabels[BattleParty.heroSkills[hero][row]], 113, 91 - GameConfig.halfFontHeight + (row - menuScroll) * 27, 17, 16777159);
        }

        for (int j = 0; j < 2; j++) {
            UiDrawer.drawText(graphics, BattleParty.skillDescriptions[BattleParty.heroSkills[hero][menuCursor]][j], 120, 176 - GameConfig.halfFontHeight + j * 27, 17, 16777159);
        }

        // Feature 14 makes every skill cost 1; otherwise the cost is skillData column 1 of the
        // highlighted skill.
        if (GameCanvas.hasFeature(14)) {
            this.skillCost = 1;
        } else {
            this.skillCost = BattleParty.skillData[BattleParty.heroSkills[selectedIndex][menuCursor]][1];
        }
        UiDrawer.drawText(graphics, new StringBuffer().append("消耗法力：").append(this.skillCost).toString(), 120, 176 - GameConfig.halfFontHeight + 54, 17, 16777159);
    }

    /**
     * The cursor runs 0..3 over a three-row window. Example: at cursor 1, scroll 0, pressing down
     * gives cursor 2 and scroll 1. Pressing up from there gives cursor 1 and scroll 0. Up from 0
     * wraps to cursor 3 with scroll 1, and down from 3 wraps to 0 with scroll 0.
     */
    private void updateSkillPanel() {
        if (GameCanvas.isKeyPressed(16388)) {
            menuCursor--;

            if (menuScroll > 0 && menuCursor - menuScroll < 1) {
                menuScroll--;
            }
            if (menuCursor < 0) {
                menuCursor = 3;
                menuScroll = 1;
                if (menuScroll < 0) {
                    menuScroll = 0;
                    return;
                }
            }

            return;
        }
        if (GameCanvas.isKeyPressed(33024)) {
            menuCursor++;

            if (menuScroll + 3 < 4 && menuCursor - menuScroll >= 2) {
                menuScroll++;

            }
            if (menuCursor > 3) {
                menuCursor = 0;
                menuScroll = 0;
                return;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(196640)) {
            // The mana check uses the skillCost left by the last paint.
            if (BattleParty.currentStats[selectedIndex][3] < this.skillCost) {
                MenuScreen.showMessage("法力不足", 16777159);
                return;
            }
            chooseSkill(false);
            return;
        } else if (GameCanvas.isKeyPressed(262144)) {
            selectedIndex = lastSelectedIndex;
            targetIndex = lastTargetIndex;
            resetMenu(false);
            setPhase(1);
            return;
        }
    }


    /**
     * Uses skillData columns 0 (action type), 3 (effect sprite), 4 (caster motion) and 5
     * (caster action), then routes to ally or foe targeting.
     */
    private void chooseSkill(boolean special) {
        if (special) {
            pendingSkill = BattleParty.specialSkills[selectedIndex];
        } else {
            pendingSkill = BattleParty.heroSkills[selectedIndex][menuCursor];
        }

        skillEffectId = BattleParty.skillData[pendingSkill][3];
        effectType = BattleParty.skillData[pendingSkill][4];
        effectTarget = BattleParty.skillData[pendingSkill][5];
        actionType = BattleParty.skillData[pendingSkill][0];

        // The actor and target are saved before targeting changes them, so cancelling and turn
        // accounting can use them.
        lastSelectedIndex = selectedIndex;
        lastTargetIndex = targetIndex;
        switch (actionType) {
            case -2: //我方群体
                selectedIndex = 100;
                setPhase(0);
                break;
            case -1: //我方单体
                selectedIndex = lastSelectedIndex;
                setPhase(0);
                return;
            case 1: //敌方单体
                targetIndex = lastTargetIndex;
                setPhase(2);
                return;
            case 2: //敌方群体
                targetIndex = 100;
                setPhase(2);
                return;
            default:
                break;
        }
    }


    /**
     * Called from setPhase(7). It fills damageValues, one entry per affected slot, and sets
     * criticalHit, before any animation plays. Item or mana costs are also paid here.
     */
    private void computeDamage() {
        criticalHit = false;
        waitFrames = 0;
        switch (actionType) {
            case -2: //群体恢复
            case -1: //单体恢复
                for (int i = 0; i < allyCount; i++) {
                    // Non-targets get 0 so the number drawing and the heal code skip them.
                    if (i != selectedIndex && selectedIndex != 100) {
                        damageValues[i] = 0;
                    } else if (pendingItem > -1) {
                        if (pendingItem == 612) {
                            damageValues[i] = 100;
                        } else {
                            damageValues[i] = BattleParty.itemStats[pendingItem / 100][pendingItem % 100][2];

                            // An item with no HP value restores by its MP column instead.
                            if (damageValues[i] < 1) {
                                //法力恢复
                                damageValues[i] = BattleParty.itemStats[pendingItem / 100][pendingItem % 100][3];
                            }
                        }
                    } else {
                        damageValues[i] = 0;
                    }
                }

                // A used item is removed from the bag; otherwise the skill's mana is paid.
                if (pendingItem > -1) {
                    BattleParty.addItemByCode(pendingItem, -1);
                } else {
                    BattleParty.currentStats[lastSelectedIndex][3] -= this.skillCost;
                }
                return;

            case 0: //单体攻击
                // The foe's dodge (column 5) is rolled first. A dodge leaves 0, which is shown as
                // a miss.
                if (Random.range(0, 100) < stats[targetIndex][5]) {
                    damageValues[targetIndex] = 0;
                } else {
                    damageValues[targetIndex] = allyDamage(selectedIndex, targetIndex);
                    // A critical roll against the ally's column 6 doubles the damage.
                    if (Random.range(0, 100) < BattleParty.currentStats[selectedIndex][6]) {
                        damageValues[targetIndex] *= 2;
                        criticalHit = true;
                    }
                }
                return;

            case 1: //单体技能
            case 2: //群体技能
                // Status skills 2, 4, 7, 9, 12 and 14 deal no damage here; applySkillEffect
                // resolves them after the animation.
                for (int i = 0; i < foeCount; i++) {
                    if (i != targetIndex && targetIndex != 100) {
                        damageValues[i] = 0;
                    } else if (pendingSkill != 2 && pendingSkill != 4 && pendingSkill != 7 && pendingSkill != 9 && pendingSkill != 12 && pendingSkill != 14) {
                        // The multiplier in skillData column 2 is in tenths: a base of 19
                        // with 15 gives 28.
                        damageValues[i] = allyDamage(lastSelectedIndex, i) * BattleParty.skillData[pendingSkill][2] / 10;
                    } else {
                        damageValues[i] = 0;
                    }
                }
                if (pendingItem > -1) {
                    BattleParty.addItemByCode(pendingItem, -1);
                } else if (pendingSkill == BattleParty.specialSkills[lastSelectedIndex]) {
                    BattleParty.currentStats[lastSelectedIndex][4] = 0;
                } else {
                    BattleParty.currentStats[lastSelectedIndex][3] -= this.skillCost;
                }
                return;

            case 8: //敌方恢复
            case 9:
                for (int i = 0; i < foeCount; i++) {
                    if (i == targetIndex || targetIndex == 100) {
                        if (stats[i][2] > 0) {
                            // Heals by stat column 11 as a percentage of maxHp, plus 1. With a
                            // maxHp of 500 and 20, each living foe gains 101.
                            damageValues[i] = maxHp[i] * stats[lastTargetIndex][11] / 100 + 1;
                        } else {
                            damageValues[i] = 0;
                        }
                    }
                }
                return;

            case 10: //敌方普通攻击
                // The ally's dodge (column 5) is rolled, then the foe's critical (column 6).
                if (Random.range(0, 100) < BattleParty.currentStats[selectedIndex][5]) {
                    damageValues[selectedIndex] = 0;
                } else {
                    damageValues[selectedIndex] = foeDamage(selectedIndex, targetIndex);
                    if (Random.range(0, 100) < stats[targetIndex][6]) {
                        damageValues[selectedIndex] *= 2;
                        criticalHit = true;
                    }
                }
                return;
            case 11: //敌方技能
            case 12:
                for (int i = 0; i < allyCount; i++) {
                    if (i != selectedIndex && selectedIndex != 100) {
                        damageValues[i] = 0;
                    } else {
                        // Foe skills scale the normal hit by stat column 11 as a percentage; a hit
                        // of 40 with 150 gives 60.
                        damageValues[i] = foeDamage(i, targetIndex) * stats[targetIndex][11] / 100;
                    }
                }
                return;

            default:
                return;
            }
    }

    //我方对敌方伤害
    private int allyDamage(int attacker, int defender) {
        // Attack minus defence, scaled by a roll of 90..100 percent, with a floor of 1. Example:
        // attack 50 against defence 30 with the foe's bit 2 set makes defence 24; with the ally's
        // bit 4, attack becomes 75; with a roll of 95, (75 - 24) * 95 / 100 = 48.
        int atk = BattleParty.currentStats[attacker][0];
        int defense = stats[defender][1];

        if ((statusFlags[defender][0] & 2) != 0) {
            defense = (defense << 2) / 5;
        }

        if ((statusFlags[attacker][0] & 4) != 0) {
            atk = atk * 3 >> 1;
        }

        int dmg;
        if ((dmg = (atk - defense) * Random.range(90, 100) / 100) < 1) {
            dmg = 1;
        }
        return dmg;
    }

    /**
     * The first argument is the ally being hit and the second the foe striking. Ally defence grows
     * by 6/5 under bit 16; then the same roll and floor as allyDamage apply.
     */
    private int foeDamage(int attacker, int defender) {
        int power = stats[defender][0];
        int resist = BattleParty.currentStats[attacker][1];
        if ((statusFlags[attacker][0] & 16) != 0) {
            resist = resist * 6 / 5;

        }
        int dmg;
        if ((dmg = (power - resist) * Random.range(90, 100) / 100) < 1) {
            dmg = 1;
        }
        return dmg;
    }

    private boolean allFoesDead() {
        for (int i = 0; i < foeCount; i++) {
            if (stats[i][2] > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean allAlliesDead() {
        for (int i = 0; i < allyCount; i++) {
            if (BattleParty.currentStats[i][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from target in direction step, wrapping at both ends, to the first living foe. For
     * example, with three foes and foe 1 dead, step 1 moves 1 to 2.
     */
    private void selectFoe(int target, int step) {
        int index = target;

        while (stats[index][2] <= 0) {
            index += step;
            if (index < 0) {
                index = (byte) (this.foeCount - 1);
            } else if (index > foeCount - 1) {
                index = 0;
            }
        }
        targetIndex = index;
    }

    /**
     * Same walk over allies, stopping at the first with HP above 0.
     */
    private void selectAlly(int index, int step) {
        int i = index;

        while (BattleParty.currentStats[i][2] <= 0) {
            i += step;
            if (i < 0) {
                i = (byte) (this.allyCount - 1);
            } else if (i > allyCount - 1) {
                i = 0;
            }
        }
        selectedIndex = i;
    }

    //遍历我方队列从头到尾
    private boolean findReadyAlly() {
        // Picks the lowest living ally with an action left, and resets the foe cursor to the first
        // living foe.
        for (byte i = 0; i < allyCount; i++) {
            if (BattleParty.currentStats[i][2] > 0 && readyTurns[i] > 0) {
                selectedIndex = i;
                lastSelectedIndex = selectedIndex;
                selectFoe(0, 1);
                return true;
            }
        }
        return false;
    }

    //反击的人物
    private boolean findCounterAlly() {
        // Takes and clears the first pending counter flag.
        for (byte i = 0; i < allyCount; i++) {
            if (counterReady[i] > 0) {
                counterReady[i] = 0;
                selectedIndex = i;
                return true;
            }
        }
        return false;
    }

    //选择可行动的我方人物
    private void selectReadyAlly(int index, int step) {
        int i = index;

        // Skips allies that are down or have already acted this round.
        while (BattleParty.currentStats[i][2] <= 0 || readyTurns[i] <= 0) {
            i += step;
            if (i < 0) {
                i = (byte) (this.allyCount - 1);
            } else if (i > allyCount - 1) {
                i = 0;
            }
        }
        selectedIndex = i;
    }

    private void updateMenuIcons() {
        //设置头像
        menuSprites[0].setAction((byte) (10 + (lastSelectedIndex << 1)));
        menuSprites[1].setAction((byte) 8);
        menuSprites[2].setAction((byte) 2);
        menuSprites[3].setAction((byte) 4);
        menuSprites[4].setAction((byte) 0);

        // The special icon changes to action 16 once rage is full.
        if (BattleParty.currentStats[lastSelectedIndex][4] >= 100) {
            menuSprites[5].setAction((byte) 16);
        } else {
            menuSprites[5].setAction((byte) 6);
        }

        switch (menuTypes[menuIndex]) {
            case LABEL_ATTACK:
                message = "攻击";
                menuSprites[menuIndex].setAction((byte) (10 + (lastSelectedIndex << 1) + 1));
                return;
            case LABEL_SKILL:
                message = "技能";
                menuSprites[menuIndex].setAction((byte) 9);
                return;
            case LABEL_BAG:
                message = "背包";
                menuSprites[menuIndex].setAction((byte) 3);
                return;
            case LABEL_TAO:
                message = "桃宝网";
                menuSprites[menuIndex].setAction((byte) 5);
                return;
            case LABEL_SANMEI:
                message = "唐三妹";
                menuSprites[menuIndex].setAction((byte) 1);
                return;
            case LABEL_MAGIC:
                message = "必杀";
                menuSprites[menuIndex].setAction((byte) 7);
                return;
            default:
                return;
            }
    }

    /**
     * A fresh menu starts at slot 0 and redraws the icons. Otherwise the saved slot returns and
     * the icons keep their last actions.
     */
    private void resetMenu(boolean fresh) {
        if (fresh) {
            menuIndex = 0;
            savedMenuIndex = 0;
            updateMenuIcons();
            return;
        }
        menuIndex = savedMenuIndex;
    }

    private void updateMenu() {
        // Left and right move through six slots with wrap-around.
        if (GameCanvas.isKeyPressed(4112)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 5;
            }
            updateMenuIcons();
        } else if (GameCanvas.isKeyPressed(8256)) {
            menuIndex++;
            if (menuIndex > 5) {
                menuIndex = 0;
            }
            updateMenuIcons();
        } else if (GameCanvas.isKeyPressed(196640)) {
            // The actor, target and slot are saved before a submenu changes them, so cancelling
            // can restore them.
            lastSelectedIndex = selectedIndex;
            lastTargetIndex = targetIndex;
            savedMenuIndex = menuIndex;

            switch (menuTypes[menuIndex]) {
                // Phase 6 and the bag open GameCanvas menu 11 in different MenuScreen modes;
                // update then leaves their phases on the next frame.
                case LABEL_SANMEI:
                    actionType = -100;
                    MenuScreen.screenMode = 2;
                    GameCanvas.openMenu(11);

                    setPhase(6);

                    return;
                case LABEL_BAG:
                    actionType = -100;
                    MenuScreen.screenMode = 3;
                    GameCanvas.openMenu(11);

                    setPhase(5);

                    return;
                case LABEL_ATTACK:
                    actionType = 0;
                    setPhase(2);
                    return;
                case LABEL_TAO:
                    actionType = -100;
                    GameCanvas.showPurchase(2, true);
                    break;
                case LABEL_SKILL:
                    actionType = -100;
                    setPhase(3);
                    break;
                case LABEL_MAGIC:
                    // The special menu presets actionType 2; chooseSkill replaces it with the
                    // skill's own type.
                    actionType = 2;
                    setPhase(4);
                    return;
                default:
                    break;
            }
        } else if (GameCanvas.isKeyPressed(262144)) {
            // Backing out of the menu returns to picking the actor.
            actionType = -100;
            setPhase(0);
            return;
        }
    }

    /**
     * Besides storing the phase, each case resets or prepares the state that phase relies on, and
     * sets the top message. Calling it with the current phase only refreshes the message.
     */
    private void setPhase(int phase) {
        this.phase = phase;
        switch (this.phase) {
            case -1:
                delayFrames = -1;
                pendingItem = -1;
                pendingSkill = -1;
                effectActive = false;
                message = "等待应战";
                return;
            case 0:
                // A group target (100) shows a generic label, since no single name applies.
                if (selectedIndex > allyCount) {
                    message = "群体技能";
                    return;
                }
                message = new StringBuffer().append(BattleParty.characterNames[selectedIndex]).append("[等级: ").append(BattleParty.getLevel(selectedIndex)).append("]").toString();
                break;
            case 1:
                pendingItem = -1;
                pendingSkill = -1;
                effectActive = false;
                return;
            case 2:
                if (targetIndex > foeCount) {
                    message = "群体技能";
                    return;
                }
                message = new StringBuffer().append(enemyNames[targetIndex]).append("[等级:").append(enemyLevels[targetIndex]).append("][生命:").append(stats[targetIndex][2]).append("]").toString();
                break;
            case 3:
                this.menuScroll = 0;
                this.menuCursor = 0;
                message = "技能攻击";
                return;
            case 4:
                message = "必杀一击";
                return;
            case 5:
                message = "背包";
                return;
            case 6:
                message = "唐三妹";
                return;
            case 7:
                // Damage is computed on entry, so actionType, the targets, pendingSkill or
                // pendingItem, and skillCost must all be set before entering phase 7.
                computeDamage();
                message = "战斗中";
                return;
            case 11:
                delayFrames = -1;
                levelUpTimer = -1;
                pendingItem = -1;
                pendingSkill = -1;
                effectActive = false;
                message = "战斗胜利";
                return;
            case 12:

                delayFrames = -1;
                retryPending = false;
                pendingItem = -1;
                pendingSkill = -1;
                effectActive = false;
                message = "战斗失败";
                MenuScreen.showMessage("全军阵亡", 16777159);
                return;
            default:
                break;
            }
    }

    //初始化战斗
    private void setupBattle() {
        // Uses the camera offset at battle start, so every later sprite position is in world
        // coordinates.
        centerX = 120 + Camera.getOffsetX();
        centerY = 160 + Camera.getOffsetY();
        //清除状态
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                statusFlags[i][j] = 0;
            }
        }
        allyCount = 3;

        if (GameCanvas.scriptedBattle) {
            // Scripted battles skip the random count, the pools and the drop chance;
            // setupScriptedRewards sets rareChance later.
            foeCount = BattleScreen.forcedFoeCount;
        } else {
            // The drop chance must be known before createRandomFoe rolls each foe's drop.
            computeDropChance();
            /* 怪物数量随机 */
            this.foeCount = (byte) Random.range(1, 3);
            //怪物种类池
            this.enemyPoolA = (byte) Random.range(0, BattleParty.foePoolSize - 1);
            this.enemyPoolB = (byte) Random.range(0, BattleParty.foePoolSize - 1);
        }
        //奖励：每人经验 金钱 掉落品
        rewards = new int[allyCount + 1];
        // These are allocated before createSprites, because foe creation adds experience and gold
        // into rewards and resetReward fills the other two arrays.
        rewardCounts = new byte[allyCount];
        levels = new byte[allyCount];
        //加载资源
        loadImages();
        //创建精灵
        createSprites();
    }

    //加载图片
    private void loadImages() {
        // Map "2m" uses another map's background path; every other map loads a file named after
        // itself.
        if (Camera.mapName.equals("2m")) {
            background = ResourceLoader.loadImage("/f/0m");
        } else {
            background = ResourceLoader.loadImage("/f/" + Camera.mapName);
        }
        uiFrame = ResourceLoader.loadImage("/u/jqs");
        ResourceLoader.numberImages[0] = ResourceLoader.loadImage("/u/n0");
        ResourceLoader.numberImages[1] = ResourceLoader.loadImage("/u/n1");

        ResourceLoader.numberImages[2] = ResourceLoader.loadImage("/u/n2");

        hitImage = ResourceLoader.loadImage("/f/ar");

        //状态图标
        iconSheet = ResourceLoader.loadImage("/f/b");
        gaugeImage = ResourceLoader.loadImage("/f/p");
        //加载我方头像
        for (int i = 0; i < allyCount; i++) {
            allyHeads[i] = ResourceLoader.loadImage("/f/h" + i);
        }
    }

    //释放战斗资源
    public final void release() {
        // Drops sprite, image and number-image references, then requests garbage collection.
        for (int i = 0; i < allyCount + foeCount; i++) {
            sprites[i] = null;
        }
        for (byte i = 0; i < 6; i++) {
            effectSprites[i] = null;
        }
        for (byte i = 0; i < menuSprites.length; i++) {
            menuSprites[i] = null;
        }
        effectSprite = null;
        for (int i = 0; i < ResourceLoader.numberImages.length; i++) {
            ResourceLoader.numberImages[i] = null;
        }
        for (int i = 0; i < allyCount; i++) {
            allyHeads[i] = null;
        }
        background = null;
        uiFrame = null;
        hitImage = null;
        iconSheet = null;
        effectImage = null;
        System.gc();
    }

    private void createSprites() {

        // The first icon is created from sprite 100 and the other five copy it, placed 28 px apart
        // along y = centerY + 100. Each starts on its menuTypes action.
        for (byte i = 0; i < menuSprites.length; i++) {
            if (i == 0) {
                menuSprites[i] = ResourceLoader.createSprite(100);
            } else {
                menuSprites[i] = Bonus.copy(menuSprites[0]);
            }
            menuSprites[i].setup(new short[] {
                (short) (centerX + menuOffsetX[i]), (short) (centerY + 160 - 45 - 15)
            }, new byte[] {
                menuTypes[i], 0
            });
            menuSprites[i].setVisible(true);
        }

        this.effectSlot = 0;
        // Six spark sprites share sprite 104 and start hidden.
        for (byte i = 0; i < 6; i++) {
            if (i == 0) {
                effectSprites[i] = ResourceLoader.createSprite(104);
            } else {
                effectSprites[i] = Bonus.copy(effectSprites[0]);
            }
            effectSprites[i].setVisible(false);
        }

        sprites = new Bonus[allyCount + foeCount];
        drawOrder = new byte[allyCount + foeCount];
        allyLevelSum = 0;
        levelSum = 0;
        for (byte i = 0; i < allyCount; i++) {
            readyTurns[i] = 1;
            // Allies use sprites 101..103 and are placed at their formation spots.
            sprites[i] = ResourceLoader.createSprite((byte) (100 + i + 1));
            sprites[i].moveTo(formationOffsets[allyCount - 1][i][0] + centerX, formationOffsets[allyCount - 1][i][1] + centerY, (byte) 0);
            sprites[i].setVisible(true);
            drawOrder[i] = i;
            allyLevelSum += BattleParty.getLevel(i);
            levelSum += BattleParty.getLevel(i);
        }

        // Loop index foe is the sprite index; foe - allyCount is the foe slot.
        for (byte foe = allyCount; foe < allyCount + foeCount; foe++) {
            turnsLeft[foe - allyCount] = 1;
            if (GameCanvas.scriptedBattle) {
                createScriptedFoe(foe - allyCount);
            } else {
                createRandomFoe(foe - allyCount);
            }
            // hoverOffset lifts this foe's HP bar, status icons and numbers by a per-kind amount
            // taken from hoverHeights.
            hoverOffset[foe - allyCount] = hoverHeights[enemyKinds[foe - allyCount]];

            // Identical foes share one sprite copy rather than loading the sprite again.
            if (!reuseFoeSprite(foe)) {
                sprites[foe] = ResourceLoader.createSprite(enemyKinds[foe - allyCount] + 116);
            }
            sprites[foe].moveTo(centerX - formationOffsets[foeCount - 1][foe - allyCount][0], centerY + formationOffsets[foeCount - 1][foe - allyCount][1], (byte) 0);
            drawOrder[foe] = foe;
            levelSum += enemyLevels[foe - allyCount];
        }

        // Scripted rewards replace the per-foe sums with the first boss's values.
        if (GameCanvas.scriptedBattle) {
            setupScriptedRewards();
        }
        // Feature 2 multiplies gold by 8.
        if (GameCanvas.hasFeature(2)) {
            //金钱 ×8
            rewards[allyCount] <<= 3;
        }

        // Feature 1 doubles experience. baseRewards keeps the doubled amount so a revive restores
        // it.
        for (int i = 0; i < allyCount; i++) {
            if (GameCanvas.hasFeature(1)) {
                rewards[i] <<= 1;
            }
            baseRewards[i] = rewards[i];
            resetReward(i);
        }

        // rewardIndex starts at -1 so the banner shows before the first reward.
        rewardCount = (byte) rewards.length;
        rewardIndex = -1;
        sortDrawOrder();
    }

    //复用相同怪物的精灵
    private boolean reuseFoeSprite(int index) {
        // Searches earlier foe slots for the same id and copies that sprite when one is found.
        for (int j = index - 1; j >= allyCount; j--) {
            if (enemyIds[index - allyCount] == enemyIds[j - allyCount]) {
                sprites[index] = Bonus.copy(sprites[j]);
                return true;
            }
        }

        return false;
    }

    private void createRandomFoe(int i) {
        // Level is baseLevel ± 1, raised to at least 1.
        enemyLevels[i] = (byte) (baseLevel + Random.range(-1, 1));
        if (enemyLevels[i] < 1) {
            enemyLevels[i] = 1;
        }

        // Each foe draws from one of the two pools chosen at setup, with an id clamped to the
        // table size.
        enemyIds[i] = BattleParty.foePool[Random.range(0, 1) == 0 ? this.enemyPoolA : this.enemyPoolB];
        if (this.enemyIds[i] > (BattleScreen.enemyTypeCount - 1)) {
            enemyIds[i] = (byte) (BattleScreen.enemyTypeCount - 1);
        }
        enemyKinds[i] = BattleScreen.enemyKindTable[enemyIds[i]];
        enemyNames[i] = BattleScreen.enemyNameTable[enemyIds[i]];
        stats[i] = new int[7];
        // Stats come from template row kind % 3, with attack, defence and HP grown per level.
        // Example: row 0 at level 3 gives 18 + 2·6 = 30 attack, 12 + 2·4 = 20 defence and 66 +
        // 2·22 = 110 HP.
        int column = enemyKinds[i] % 3;
        for (int k = 0; k < 7; k++) {
            stats[i][k] = BattleScreen.enemyTemplates[column][k];
            if (k < 3) {
                stats[i][k] += (enemyLevels[i] - 1) * levelGrowth[column][k];
            }
        }
        maxHp[i] = stats[i][2];

        //经验计算
        int bonus = 480 * enemyLevels[i] * enemyLevels[i] / (enemyLevels[i] * enemyLevels[i] + 12 * enemyLevels[i] + 72) + 1;
        //计算每个人的经验
        //等级差超过14只得1点经验
        for (int member = 0; member < this.allyCount; member++) {
            // Experience is bonus × (100 − levelDiff × 20 / 3) / 100 + 1. At foe level 5, bonus =
            // 480·25 / 157 + 1 = 77. An ally at level 8 (difference 3) gets 1 + 77·80/100 = 62,
            // and one at level 2 (difference −3) gets 93. More than 14 levels above the foe, an
            // ally gets only 1.
            int lvlDiff;
            if ((lvlDiff = BattleParty.getLevel(member) - this.enemyLevels[i]) > 14) {
                this.rewards[member]++;
            } else {
                this.rewards[member] += 1 + bonus * (100 - lvlDiff * 20 / 3) / 100;
            }
        }

        // Each foe adds 10 gold per level.
        this.rewards[this.allyCount] += 10 * enemyLevels[i];
        // A successful drop appends one item code from the row for the foe's level band.
        if (Random.range(0, 100) <= rareChance) {
            int[] old;
            int length = (old = rewards).length;
            rewards = new int[rewards.length + 1];
            System.arraycopy(old, 0, rewards, 0, length);
            // Row level / 5 is used, so levels 10..14 read row 2.
            rewards[length] = levelItemTable[enemyLevels[i] / 5][Random.range(0, BattleScreen.poolSize - 1)];
        }
    }

    private void createScriptedFoe(int i) {
        // Scripted foes copy every column of their boss row; level, kind and skill image come from
        // columns 7, 8 and 12.
        enemyIds[i] = bossIds[i];
        enemyNames[i] = bossNameTable[bossIds[i]];
        stats[i] = new int[bossStatCount];
        for (int stat = 0; stat < bossStatCount; stat++) {
            stats[i][stat] = bossStatTable[bossIds[i]][stat];

            // HP is stored in tenths in the boss table, so it is multiplied by 10 here.
            if (stat == 2) {
                stats[i][stat] *= 10;
            }
        }
        maxHp[i] = stats[i][2];
        enemyLevels[i] = (byte) stats[i][7];
        enemyKinds[i] = (byte) stats[i][8];
        enemySkillIds[i] = (byte) stats[i][12];
    }

    private void setupScriptedRewards() {
        // Every ally gets column 13 of the first boss as experience, and gold is column 14 × 10.
        for (int i = 0; i < allyCount; i++) {
            rewards[i] = stats[0][13];
        }
        rewards[allyCount] = stats[0][14] * 10;
        //掉落几率
        if (GameCanvas.hasFeature(8)) {
            // Feature 8 forces the drop.
            rareChance = 110;
        } else {
            rareChance = (byte) stats[0][15];
        }

        // A drop appends the three item codes from columns 16 to 18.
        if (Random.range(0, 100) <= rareChance) {
            int[] old;
            int length = (old = rewards).length;
            rewards = new int[rewards.length + 3];
            System.arraycopy(old, 0, rewards, 0, length);
            rewards[length] = stats[0][16];
            rewards[length + 1] = stats[0][17];
            rewards[length + 2] = stats[0][18];
        }
        levelSum = 0;
        allyLevelSum = -1;
    }

    /**
     * Drop chance is (2 + the sum of the allies' column 7) / 3; values 5, 6 and 7 give 20 / 3 = 6.
     */
    private void computeDropChance() {
        if (GameCanvas.hasFeature(8)) {
            rareChance = 110;
            return;
        }
        rareChance = 2;
        for (int i = 0; i < 3; i++) {
            rareChance += BattleParty.maxStats[i][7];
        }
        rareChance /= 3;
    }

    public static void loadFoeTable(String name) {
        try {
            DataInputStream stream;
            // The file holds a count byte, then a UTF name and a kind byte per type, then row and
            // column bytes and a short for each drop cell. On IOException the method returns and
            // keeps whatever was already read.
            enemyTypeCount = (stream = new DataInputStream(BattleScreen.class.getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readByte();
            enemyNameTable = new String[enemyTypeCount];
            enemyKindTable = new byte[enemyTypeCount];
            for (int i = 0; i < enemyTypeCount; i++) {
                enemyNameTable[i] = stream.readUTF();
                enemyKindTable[i] = stream.readByte();
            }
            // The rows byte sizes the table; poolSize sets both its width and the range of drop
            // picks.
            byte rows = stream.readByte();
            poolSize = stream.readByte();
            levelItemTable = new short[rows][poolSize];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < poolSize; j++) {
                    levelItemTable[i][j] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
            return;
        }
    }

    public static void loadBossTable(String name) {
        try {
            DataInputStream stream;
            // The file holds a count byte, a UTF name per boss, a column-count byte, then that
            // many shorts per boss.
            bossCount = (stream = new DataInputStream(BattleScreen.class.getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readByte();
            bossNameTable = new String[bossCount];
            for (int i = 0; i < bossCount; i++) {
                bossNameTable[i] = stream.readUTF();
            }
            bossStatCount = stream.readByte();
            bossStatTable = new short[bossCount][bossStatCount];
            for (int i = 0; i < bossCount; i++) {
                for (int j = 0; j < bossStatCount; j++) {
                    bossStatTable[i][j] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Releases the name and table arrays; later battles need the loaders to run again.
     */
    public static void releaseTables() {
        enemyNameTable = null;
        levelItemTable = null;
        bossNameTable = null;
        bossStatTable = null;
        System.gc();
    }

    //开始或结束技能演出
    private void playSkill(boolean start) {
        // With start false it ends the action: the effect sprite is removed, the skill or item
        // effect is applied, the camera is restored after a special, and allies return to
        // formation, idle or fallen. With start true it creates and positions the effect and moves
        // the caster.
        if (!start) {
            if (effectSprite != null) {
                effectSprite.setVisible(false);
                effectSprite = null;
                System.gc();
            }

            // applySkillEffect decides whether numbers play (delayFrames 0) or the turn ends at
            // once.
            applySkillEffect();
            if (effectActive) {
                Camera.setOffset(centerX - 120, centerY - 160);
                effectActive = false;
            }

            for (byte i = 0; i < allyCount; i++) {
                sprites[i].moveTo(formationOffsets[allyCount - 1][i][0] + centerX, formationOffsets[allyCount - 1][i][1] + centerY, BattleParty.currentStats[i][2] > 0 ? (byte) 0 : (byte) 3);
                sprites[i].setVisible(true);
            }
        } else {
            // Group skills place their effect at the middle formation point of the side they
            // affect; single-target skills place it on the target.
            if (skillEffectId > 105) {
                effectSprite = ResourceLoader.createSprite(skillEffectId);
                switch (actionType) {
                    case -2:
                        //群体恢复
                        effectSprite.moveTo(centerX + formationOffsets[2][1][0], centerY + formationOffsets[2][1][1], (byte) 0);
                        break;
                    case -1:
                        effectSprite.moveTo(sprites[selectedIndex].x, sprites[selectedIndex].y, (byte) 0);
                        break;
                    case 1:
                        //单体伤害
                        effectSprite.moveTo(sprites[allyCount + targetIndex].x, sprites[allyCount + targetIndex].y, (byte) 0);
                        break;
                    case 2:
                        //群体伤害
                        effectSprite.moveTo(centerX - formationOffsets[2][1][0], centerY + formationOffsets[2][1][1], (byte) 0);
                        break;
                    default:
                        break;
                }
                effectSprite.setVisible(true);
            } else if (skillEffectId == 105) {
                effectSprite = ResourceLoader.createSprite(skillEffectId);
                // The item effect's action is 0 for HP items, 1 for MP items and 2 otherwise; it
                // is drawn 18 px right of the target.
                int category = pendingItem / 100;
                int item = pendingItem % 100;
                int action;
                if (BattleParty.itemStats[category][item][2] > 0) {
                    action = 0;
                } else if (BattleParty.itemStats[category][item][3] > 0) {
                    action = 1;
                } else {
                    action = 2;
                }
                effectSprite.moveTo(sprites[selectedIndex].x + 18, sprites[selectedIndex].y, (byte) action);
                effectSprite.setVisible(true);
            }

            // effectType decides what the caster does: hide, act in place, move to the target, or
            // move to the foes' middle point.
            switch (effectType) {
                case -1:
                    sprites[lastSelectedIndex].setVisible(false);
                    break;
                case 0:
                    sprites[lastSelectedIndex].setAction((byte) effectTarget);
                    break;
                case 1:
                    sprites[lastSelectedIndex].moveTo(sprites[allyCount + targetIndex].x, sprites[allyCount + targetIndex].y + 1, (byte) effectTarget);
                    break;
                case 2:
                    //移向敌方中央
                    sprites[lastSelectedIndex].moveTo(centerX - formationOffsets[2][1][0], centerY + formationOffsets[2][1][1] + 1, (byte) effectTarget);
                    break;
                default:
                    break;
            }
            // A special starts the speed streaks, centres its effect and hides all three allies
            // until playSkill(false) shows them again.
            if (pendingSkill == BattleParty.specialSkills[lastSelectedIndex]) {
                resetSpeedLines();
                effectActive = true;
                effectSprite.moveTo(centerX, centerY + formationOffsets[2][1][1] + 10, (byte) 0);
                sprites[0].setVisible(false);
                sprites[1].setVisible(false);
                sprites[2].setVisible(false);
            }
        }
        sortDrawOrder();
    }

    /**
     * Status skills set their flag and take the turn count from skillData column 7, then end
     * the actor's turn at once. Any other skill sets delayFrames to 0 so its numbers play and
     * updateFighting applies them.
     */
    private void applySkillEffect() {
        delayFrames = -1;
        switch (pendingSkill) {
            case 2:
                short entry;
                // Skill 2 gives gold when the battle is scripted or the roll exceeds skillData
                // column 6; gold ranges from the target's level to 10 × that level. Otherwise it
                // gives an item from the target's level band. With a chance of 30, rolls of
                // 31..100 give gold.
                if (GameCanvas.scriptedBattle || Random.range(0, 100) > BattleParty.skillData[this.pendingSkill][6]) {
                    GameCanvas.addMoney(Random.range(this.enemyLevels[this.targetIndex], this.enemyLevels[this.targetIndex] * 10));
                } else {
                    GameCanvas.addItem((byte) ((entry = levelItemTable[this.enemyLevels[this.targetIndex] / 5][Random.range(0, BattleScreen.poolSize - 1)]) / 100), (byte) (entry % 100), (byte) 1);
                }
                setPhase(-1);
                readyTurns[lastSelectedIndex]--;
                break;
            case 4:
                // Skill 4 marks every living foe with bit 2 (defence × 4/5) for skillData column 7
                // rounds.
                for (int i = 0; i < foeCount; i++) {
                    if (stats[i][2] > 0) {
                        statusFlags[i][0] |= 2;
                        statusFlags[i][1] = BattleParty.skillData[pendingSkill][7];
                    }
                }
                setPhase(-1);
                readyTurns[lastSelectedIndex]--;
                break;
            case 7:
                statusFlags[selectedIndex][0] |= 4;
                statusFlags[selectedIndex][2] = BattleParty.skillData[pendingSkill][7];
                setPhase(-1);
                readyTurns[lastSelectedIndex]--;
                break;
            case 9:
                // Skill 9 stuns the target when the roll is at or under column 6.
                if (Random.range(0, 100) <= BattleParty.skillData[pendingSkill][6]) {
                    statusFlags[targetIndex][0] |= 8;
                    statusFlags[targetIndex][3] = BattleParty.skillData[pendingSkill][7];
                } else {
                    delayFrames = 0;
                }
                setPhase(-1);

                readyTurns[lastSelectedIndex]--;
                break;
            case 12:
                // Skill 12 marks every living ally with bit 16 (defence × 6/5).
                for (int i = 0; i < allyCount; i++) {
                    if (BattleParty.currentStats[i][2] > 0) {
                        statusFlags[i][0] |= 16;
                        statusFlags[i][4] = BattleParty.skillData[pendingSkill][7];
                    }
                }
                setPhase(-1);
                readyTurns[lastSelectedIndex]--;
                break;
            case 14:
                // Skill 14 gives the selected ally bit 32, so it counters after taking a hit.
                statusFlags[selectedIndex][0] |= 32;
                statusFlags[selectedIndex][5] = BattleParty.skillData[pendingSkill][7];
                setPhase(-1);
                readyTurns[lastSelectedIndex]--;
                break;
            default:
                delayFrames = 0;
                break;
            }
    }
}
