/*
 * Runs the game on one canvas: a thread calls update and then paints about every 100 ms, and the
 * key handler gathers presses as bits that each frame takes over once. A single state number picks
 * which handler runs and which screen paints: the walking map, the battle, the menu, the title or
 * a purchase prompt. Every switch goes through setState, which also marks the next frame to show a
 * loading panel with a random tip. Saves live in record stores: a two-slot summary read at start,
 * and a full record per slot that saveGame writes and loadGame reads back in the same field order.
 * Walking counts down to random battles, and talking to the three NPCs opens the save menu, the
 * shop or a scripted boss battle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏画布：主循环、按键、状态、标题、存档与购买。
 * The field state is a plain stand-in for the missing map engine: one blank map, the walking party,
 * three NPCs and random encounters.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 状态：11 战斗、13 标题、14 离开战斗，其余为画布自用
    private static final int FIELD = 10;
    private static final int BATTLE = 11;
    private static final int MENU = 12;
    private static final int TITLE = 13;
    private static final int PURCHASE = 15;

    // 按键位 0..18 对应的键码：0..9、*、#、左、右、上、下、确认、左软键、右软键
    private static final int[] KEY_CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -3, -4, -1, -2, -5, -6, -7};

    /**
     * Cleared by the MIDlet on pause and destroy; the loop in run then ends after finishing its
     * current frame.
     */
    public static boolean running;
    static int state;
    /**
     * Bits gathered by key events between frames; both key fields are only touched under the
     * KEY_CODES lock, because events arrive on a different thread from the loop.
     */
    private static int pendingKeys;
    /**
     * The snapshot the current frame reads; a held key counts only in frames where a press or
     * repeat event arrived.
     */
    private static int keys;
    private static String tip = "";

    public static boolean resumeFlag;
    public static boolean restartFlag;
    public static boolean formationMode;
    public static boolean scriptedBattle;
    public static boolean smsEnabled = true;
    /**
     * Set by setState; while it is true, update runs no state logic, and the next paint draws the
     * loading panel and clears it.
     */
    public static boolean needsRedraw;
    public static boolean worldVisible = true;
    /**
     * partySprites index of the NPC the leader last came within reach of, or -1; talk acts on it.
     */
    public static int selectedIndex = -1;
    public static int taskCount;

    // 存档摘要：[0..3] 队员编号 [4] lastSlot（-1 为空）[k + 5] 队员 k 的等级
    public static int saveSlot;
    /**
     * One row per slot, stored as a single 18-byte record with slot 1 starting at byte 9, so byte
     * i belongs to row i / 9, column i % 9; for example, byte 13 is slot 1's lastSlot.
     */
    public static byte[][] saveData = {
        {0, 0, 0, 0, -1, 0, 0, 0, 0},
        {0, 0, 0, 0, -1, 0, 0, 0, 0}
    };
    // 已购买的功能，随存档保存
    private static byte[] features = new byte[22];

    /**
     * Non-null only while a battle exists; setState releases and clears it on the way to the title
     * or out of battle.
     */
    static BattleScreen battle;
    private static int titleChoice;
    /**
     * -1 shows the new/continue choice; 0 or 1 shows the slot picker with that slot marked.
     */
    private static int titleSlot = -1;
    private static int purchaseCode;
    /**
     * The state that was running when the purchase prompt opened; it is restored when the prompt
     * closes.
     */
    private static int purchaseReturn;

    // 地图：土地公公、商人、妖王的位置，野怪与其等级
    private static final int[] NPC_X = {160, 240, 320};
    private static final int NPC_Y = 200;
    private static final byte[] FOE_POOL = {0, 1, 2, 3};
    private static final byte FOE_LEVEL = 1;
    /**
     * Pixels per step, which is half of a 16-pixel tile.
     */
    private static final int STEP = 8;
    /**
     * Steps left before the next random battle.
     */
    private static int stepsToBattle;

    public GameCanvas() {
        GameConfig.applyTheme();
        try {
            // A missing store throws RecordStoreException, which leaves both summaries empty with
            // lastSlot -1.
            byte[] data = readRecord("xx_s");
            for (int i = 0; i < 18; i++) {
                saveData[i / 9][i % 9] = data[i];
            }
        } catch (RecordStoreException e) {
            // 还没有存档
        }
        // Starts the background tune at the stored volume level.
        ResourceLoader.applyVolume(ResourceLoader.volumeTable);
        setState(TITLE);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            // Waits for the paint to finish, so update and paint never overlap.
            serviceRepaints();
            // Sleeps out the rest of a 100 ms frame, but never less than 10 ms: 70 ms of work
            // leaves a 30 ms sleep, while 90 ms or more still sleeps 10 ms.
            long rest = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    // ---- 按键 ----

    protected void keyPressed(int keyCode) {
        synchronized (KEY_CODES) {
            // The codes in the table are distinct, so a key sets at most one bit, and unknown
            // codes are ignored.
            for (int bit = 0; bit < KEY_CODES.length; bit++) {
                if (KEY_CODES[bit] == keyCode) {
                    pendingKeys |= 1 << bit;
                }
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        // A held key sets its bit again on each repeat, so walking goes on while the key is held.
        keyPressed(keyCode);
    }

    /**
     * mask may hold several bits; the result is true if any of them was pressed this frame.
     */
    public static boolean isKeyPressed(int mask) {
        return (keys & mask) != 0;
    }

    public static boolean isAnyPressed() {
        return keys != 0;
    }

    /**
     * Drops both this frame's keys and those already gathered for the next frame.
     */
    public static void clearKeys() {
        synchronized (KEY_CODES) {
            keys = 0;
            pendingKeys = 0;
        }
    }

    // ---- 每帧 ----

    /** Takes the keys pressed since the last frame and runs the state; the loading frame runs nothing. */
    static void update() {
        // Latching and clearing together means each press is seen by exactly one frame.
        synchronized (KEY_CODES) {
            keys = pendingKeys;
            pendingKeys = 0;
        }
        // The frame after a state switch only draws the loading panel, and the keys latched in it
        // are lost.
        if (needsRedraw) {
            return;
        }
        switch (state) {
            case FIELD:
                updateField();
                break;
            case BATTLE:
                // 9 键：筋斗云逃跑，只在选择行动时
                if (isKeyPressed(512) && BattleScreen.actionType == -100 && !MenuScreen.messageShown) {
                    battle.escape();
                }
                battle.update();
                break;
            case MENU:
                MenuScreen.update();
                break;
            case TITLE:
                updateTitle();
                break;
            case PURCHASE:
                updatePurchase();
                break;
        }
    }

    protected void paint(Graphics g) {
        // Clearing the flag here lets the following frame run update and paint the state again.
        if (needsRedraw) {
            needsRedraw = false;
            paintLoading(g);
            return;
        }
        switch (state) {
            case FIELD:
                UiDrawer.fillScreen(g, 0);
                // The map floor is a 480 by 480 pixel rectangle (30 tiles of 16 pixels each way),
                // shifted by the camera origin.
                UiDrawer.fillRect(g, -Camera.getOffsetX(), -Camera.getOffsetY(), Camera.MAP_WIDTH << 4, Camera.MAP_HEIGHT << 4, 3381555);
                UiDrawer.renderWorld(g);
                break;
            // Battle and menu return before the shared paintMessage call at the end.
            case BATTLE:
                battle.paint(g);
                return;
            case MENU:
                UiDrawer.fillScreen(g, 0);
                MenuScreen.paint(g);
                return;
            case TITLE:
                paintTitle(g);
                break;
            case PURCHASE:
                UiDrawer.fillScreen(g, 0);
                UiDrawer.drawPanel(g, 20, 130, 200, 60, 1);
                UiDrawer.drawText(g, purchaseOffer(), 120, 160 - GameConfig.halfFontHeight, 17, 16777159);
                UiDrawer.drawSoftKeys(g, "购买", "返回", 16777215);
                break;
        }
        // Draws any pending message on top of the field, title and purchase screens.
        MenuScreen.paintMessage(g);
    }

    private static void paintLoading(Graphics g) {
        UiDrawer.fillScreen(g, 0);
        UiDrawer.drawPanel(g, 10, 110, 220, 100, 1);
        UiDrawer.drawText(g, "载入中...", 120, 120, 17, 16777159);
        // 提示按宽度折行
        int y = 124 + GameConfig.paddedFontHeight;
        int from = 0;
        // Breaks a line before character i when characters from..i would exceed 200 pixels: that
        // line gets from..i-1 and the next starts at i. An empty tip draws no line.
        for (int i = 1; i <= tip.length(); i++) {
            if (i == tip.length() || GameConfig.defaultFont.substringWidth(tip, from, i + 1 - from) > 200) {
                UiDrawer.drawText(g, tip.substring(from, i), 120, y, 17, 16777215);
                y += GameConfig.fontHeight;
                from = i;
            }
        }
    }

    // ---- 状态 ----

    /** The one switch between states; the next frame draws the loading panel with a tip. */
    public static void setState(int n) {
        // 14 means leaving battle; both it and the title drop the battle object, while PURCHASE
        // and MENU keep it, so a purchase opened during a battle returns to the same battle.
        if ((n == TITLE || n == 14) && battle != null) {
            battle.release();
            battle = null;
        }
        if (n == TITLE) {
            // Going to the title frees the battle tables and reloads four menu images.
            BattleParty.unloadTables();
            BattleScreen.releaseTables();
            titleSlot = -1;
            titleChoice = 0;
            MenuScreen.labelImage = ResourceLoader.loadImage("/u/nh");
            MenuScreen.digitImage = ResourceLoader.loadImage("/u/w3");
            MenuScreen.iconImage = ResourceLoader.loadImage("/u/w2");
            ResourceLoader.numberImages[2] = ResourceLoader.loadImage("/u/n2");
        } else if (n == 14) {
            // 回到地图，镜头回到领队
            n = FIELD;
            Bonus leader = ResourceLoader.partySprites[BattleParty.partyOrder[0]];
            // The offset (leader.x - 120, leader.y - 160) puts the leader at screen point (120,
            // 160), as walk does.
            Camera.setOffset(leader.x - 120, leader.y - 160);
        }
        state = n;
        needsRedraw = true;
        // Random.range includes both ends, so the tip index runs from 0 to 19.
        tip = GameConfig.getTip(Random.range(0, 19));
    }

    public static void openMenu(int returnState) {
        // 商店的货物随领队等级
        if (MenuScreen.screenMode == 1 || MenuScreen.screenMode == 2) {
            BattleParty.selectStage();
        }
        MenuScreen.open(returnState);
        // setState comes after open, so the menu starts with the loading frame.
        setState(MENU);
    }

    private static void startBattle(boolean scripted) {
        // Set before the battle is built and started, so it already holds this battle's kind when
        // BattleScreen is constructed.
        scriptedBattle = scripted;
        battle = new BattleScreen();
        battle.startBattle();
        setState(BATTLE);
    }

    // ---- 标题 ----

    private static void updateTitle() {
        // While a message is up, the title ignores keys.
        if (MenuScreen.messageShown) {
            return;
        }
        if (titleSlot < 0) {
            // Up or 2 and down or 8 flip between new and continue; fire, the left soft key or 5
            // opens the slot picker at slot 0.
            if (isKeyPressed(16388 | 33024)) {
                titleChoice = 1 - titleChoice;
            } else if (isKeyPressed(196640)) {
                titleSlot = 0;
            }
        } else if (isKeyPressed(4112 | 8256)) {
            titleSlot = 1 - titleSlot;
        } else if (isKeyPressed(262144)) {
            titleSlot = -1;
            titleChoice = 0;
        } else if (isKeyPressed(196640)) {
            if (titleChoice == 0) {
                newGame(titleSlot);
            } else if (saveData[titleSlot][4] == -1) {
                MenuScreen.showMessage("存档为空", 16777159);
            } else {
                loadGame(titleSlot);
            }
        }
    }

    private static void paintTitle(Graphics g) {
        UiDrawer.fillScreen(g, GameConfig.borderColor);
        if (titleSlot < 0) {
            for (int i = 0; i < 2; i++) {
                UiDrawer.drawButton(g, 70, 150 + i * 30, 100, 26, titleChoice == i ? 1 : 0);
                UiDrawer.drawText(g, i == 0 ? "新游戏" : "继续游戏", 120, 163 + i * 30 - GameConfig.halfFontHeight, 17, 16777159);
            }
        } else {
            MenuScreen.paintStorageSlots(g, (byte) titleSlot);
            UiDrawer.resetClip(g);
            UiDrawer.drawSoftKeys(g, "确认", "返回", 16777215);
        }
    }

    private static void newGame(int slot) {
        saveSlot = slot;
        resumeFlag = true;
        restartFlag = false;
        features = new byte[22];
        taskCount = 0;
        BattleParty.resetBaseStats();
        BattleParty.initBattle();
        // Starts at x 240, the middle of the 480-pixel map width, and y 300.
        enterField(Camera.MAP_WIDTH << 3, 300);
    }

    private static void loadGame(int slot) {
        try {
            // Fields are read in exactly the order saveGame writes them, so any change to one side
            // must be made to the other.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(slot == 0 ? "xx_l1" : "xx_l2")));
            // Base stats are reset first, and the saved values then overwrite the fields they
            // cover.
            BattleParty.resetBaseStats();
            for (int c = 0; c < 4; c++) {
                BattleParty.levels[c] = in.readByte();
                BattleParty.experience[c] = in.readInt();
                for (int s = 0; s < 6; s++) {
                    BattleParty.equipmentIndices[c][s] = in.readByte();
                }
                BattleParty.partyOrder[c] = in.readByte();
                // Only stats 2 to 4 of each member come from the record.
                for (int s = 2; s <= 4; s++) {
                    BattleParty.currentStats[c][s] = in.readShort();
                }
            }
            BattleParty.setGold(in.readInt());
            BattleParty.setEnergy(in.readInt());
            BattleParty.lastSlot = in.readByte();
            for (int t = 0; t < 8; t++) {
                // Each of the 8 categories starts with its entry count, followed by that many
                // pairs of shorts.
                BattleParty.inventory[t] = new short[in.readShort()][2];
                for (int i = 0; i < BattleParty.inventory[t].length; i++) {
                    BattleParty.inventory[t][i][0] = in.readShort();
                    BattleParty.inventory[t][i][1] = in.readShort();
                }
            }
            // Reads exactly features.length bytes (22) into the existing array.
            in.readFully(features);
            taskCount = in.readInt();
            // The saved leader position becomes the start point.
            int x = in.readShort();
            int y = in.readShort();
            saveSlot = slot;
            resumeFlag = false;
            restartFlag = true;
            BattleParty.initBattle();
            enterField(x, y);
        } catch (Exception e) {
            MenuScreen.showMessage("读档失败", 16777159);
        }
    }

    // ---- 存档 ----

    public static boolean saveGame(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int c = 0; c < 4; c++) {
                out.writeByte(BattleParty.levels[c]);
                out.writeInt(BattleParty.experience[c]);
                for (int s = 0; s < 6; s++) {
                    out.writeByte(BattleParty.equipmentIndices[c][s]);
                }
                out.writeByte(BattleParty.partyOrder[c]);
                for (int s = 2; s <= 4; s++) {
                    out.writeShort(BattleParty.currentStats[c][s]);
                }
            }
            out.writeInt(BattleParty.getGold());
            out.writeInt(BattleParty.getEnergy());
            out.writeByte(BattleParty.lastSlot);
            for (int t = 0; t < 8; t++) {
                out.writeShort(BattleParty.inventory[t].length);
                for (int i = 0; i < BattleParty.inventory[t].length; i++) {
                    out.writeShort(BattleParty.inventory[t][i][0]);
                    out.writeShort(BattleParty.inventory[t][i][1]);
                }
            }
            out.write(features);
            out.writeInt(taskCount);
            // The leader is the sprite at partyOrder[0], and its position is where loadGame
            // re-enters the field.
            Bonus leader = ResourceLoader.partySprites[BattleParty.partyOrder[0]];
            out.writeShort(leader.x);
            out.writeShort(leader.y);
            // The bytes are only stored here, so nothing is written if an earlier step throws.
            writeRecord(name, bytes.toByteArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Fills the current slot's summary from the party and stores both summaries. */
    public static void commitSaves() {
        byte[] data = new byte[18];
        for (int k = 0; k < 4; k++) {
            saveData[saveSlot][k] = BattleParty.partyOrder[k];
            saveData[saveSlot][k + 5] = BattleParty.levels[k];
        }
        // The title treats the slot as empty only while this byte is -1.
        saveData[saveSlot][4] = BattleParty.lastSlot;
        for (int i = 0; i < 18; i++) {
            data[i] = saveData[i / 9][i % 9];
        }
        // A failed write is ignored; the summaries in memory still hold the new values.
        try {
            writeRecord("xx_s", data);
        } catch (RecordStoreException e) {
        }
    }

    private static byte[] readRecord(String name) throws RecordStoreException {
        // With false, a missing store throws RecordStoreNotFoundException, a kind of
        // RecordStoreException, instead of being created.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // Each store holds one record, and the first record added to a new store gets id 1.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds record 1, and later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    // ---- 购买 ----

    public static boolean hasFeature(int n) {
        // features has 22 entries, and a nonzero entry means that feature was bought.
        return features[n] != 0;
    }

    public static int getStat(int n) {
        return features[n];
    }

    /** Opens the purchase prompt for this offer; every caller asks for it with confirm set. */
    public static void showPurchase(int code, boolean confirm) {
        // The prompt later returns to whichever state was running when it opened.
        purchaseCode = code;
        purchaseReturn = state;
        setState(PURCHASE);
    }

    private static String purchaseOffer() {
        // Codes 2, -2 and -3 are the named offers; every other code sells 5000 gold.
        switch (purchaseCode) {
            case 2:
                return "桃宝网：消灭全部敌人";
            case -2:
                return "原地复活，再战一场";
            case -3:
                return "即时保存：随时存档";
            default:
                return "购买5000金币";
        }
    }

    private static void updatePurchase() {
        // Fire, the left soft key or 5 buys, the right soft key cancels, and any other key keeps
        // the prompt open.
        if (isKeyPressed(196640)) {
            // The reward is applied only when SmsBilling.send reports success.
            if (SmsBilling.send(purchaseCode)) {
                switch (purchaseCode) {
                    case 2:
                        // Cases 2 and -2 call into battle, so those offers need an open battle.
                        battle.defeatAllFoes();
                        break;
                    case -2:
                        battle.reviveParty();
                        break;
                    case -3:
                        // features[7] is the instant-save feature that this offer buys.
                        features[7] = 1;
                        break;
                    default:
                        BattleParty.adjustGold(5000);
                        break;
                }
                MenuScreen.showMessage("购买成功", 16777159);
            } else {
                MenuScreen.showMessage("购买失败", 16777159);
            }
        } else if (!isKeyPressed(262144)) {
            return;
        }
        // 回到打开购买的地方
        setState(purchaseReturn);
        // Clearing the flag that setState just set skips the loading panel, so the earlier screen
        // comes straight back with the purchase message.
        needsRedraw = false;
    }

    // ---- 战斗与菜单回调 ----

    public static void addMoney(int n) {
        BattleParty.adjustGold(n);
    }

    public static void addItem(byte category, byte index, int count) {
        BattleParty.adjustItem(category, index, count);
    }

    /** Shows the detail of task k. */
    public static void showTask(int k) {
        // Titles sit at even indices and each detail at the odd index after its title, so task 1's
        // detail is names[3].
        MenuScreen.showMessage(Effects.names[2 * k + 1], 16777159);
    }

    // ---- 地图 ----

    private static void enterField(int x, int y) {
        // Seven sprites: ids 0..3 are the party members and 4..6 are the three NPCs, placed at
        // NPC_X on row 200.
        ResourceLoader.spriteCount = 7;
        ResourceLoader.partySprites = new Bonus[7];
        for (int i = 0; i < 7; i++) {
            ResourceLoader.partySprites[i] = ResourceLoader.createSprite(i);
        }
        for (int i = 4; i < 7; i++) {
            ResourceLoader.partySprites[i].moveTo(NPC_X[i - 4], NPC_Y, (byte) 0);
        }
        // Only the NPCs are listed in the draw order.
        ResourceLoader.drawOrder = new byte[] {4, 5, 6};
        ResourceLoader.drawOrderCount = 3;
        // Ids 7, 8 and 9 go to the cloud, the hud and the status bar, and all three start hidden.
        ResourceLoader.cursor = ResourceLoader.createSprite(7);
        ResourceLoader.hud = ResourceLoader.createSprite(8);
        ResourceLoader.statusBar = ResourceLoader.createSprite(9);
        // 筋斗云只在飞行时出现；状态栏没有图，不画
        ResourceLoader.cursor.setVisible(false);
        ResourceLoader.hud.setVisible(false);
        ResourceLoader.statusBar.setVisible(false);
        formationMode = false;
        selectedIndex = -1;
        // The start point is handed over through BattleParty.cursorX and cursorY before drawParty.
        BattleParty.cursorX = x;
        BattleParty.cursorY = y;
        BattleParty.drawParty(true);
        // 15 to 30 steps, both ends included.
        stepsToBattle = Random.range(15, 30);
        setState(FIELD);
    }

    private static void updateField() {
        if (MenuScreen.messageShown) {
            return;
        }
        // The soft keys open the main menu.
        if (isKeyPressed(393216)) {
            MenuScreen.screenMode = 0;
            openMenu(FIELD);
            return;
        }
        if (isKeyPressed(512)) {
            // 9 键：筋斗云起落
            BattleParty.toggleFormation();
            // After the toggle, the cursor sprite's position becomes the party's point.
            BattleParty.cursorX = ResourceLoader.cursor.x;
            BattleParty.cursorY = ResourceLoader.cursor.y;
            return;
        }
        int dx = 0;
        int dy = 0;
        byte dir = 0;
        // Only one direction counts per frame, checked in the order left or 4, right or 6, up or
        // 2, down or 8; down keeps facing 0.
        if (isKeyPressed(4112)) {
            dx = -STEP;
            dir = 2;
        } else if (isKeyPressed(8256)) {
            dx = STEP;
            dir = 3;
        } else if (isKeyPressed(16388)) {
            dy = -STEP;
            dir = 1;
        } else if (isKeyPressed(33024)) {
            dy = STEP;
        }
        // In formation mode the arrows move the point by STEP and redraw the party instead of
        // walking, and # and talking are off.
        if (formationMode) {
            if (dx != 0 || dy != 0) {
                BattleParty.cursorX += dx;
                BattleParty.cursorY += dy;
                BattleParty.drawParty(true);
            }
        } else if (isKeyPressed(2048)) {
            BattleParty.rotateParty();
        } else if (dx != 0 || dy != 0) {
            walk(dx, dy, dir);
        } else if (selectedIndex != -1 && isKeyPressed(65568)) {
            talk();
        }
    }

    private static void walk(int dx, int dy, byte dir) {
        Bonus leader = ResourceLoader.partySprites[BattleParty.partyOrder[0]];
        int x = leader.x + dx;
        int y = leader.y + dy;
        // The target pixel is turned into a tile at 16 pixels per tile: x 232 gives tile 14, while
        // x -8 gives -1, which is off the map, so the step is refused.
        if (Camera.tileAt(x >> 4, y >> 4) == 0) {
            return;
        }
        leader.moveTo(x, y, dir);
        BattleParty.restorePositions();
        // Keeps the leader at screen point (120, 160).
        Camera.setOffset(x - 120, y - 160);
        BattleParty.resetSelection();
        // The highest-index NPC within 24 pixels on both axes wins; this loop only sets
        // selectedIndex and never clears it.
        for (int i = 4; i < ResourceLoader.spriteCount; i++) {
            if (Math.abs(ResourceLoader.partySprites[i].x - x) < 24 && Math.abs(ResourceLoader.partySprites[i].y - y) < 24) {
                selectedIndex = i;
            }
        }
        stepsToBattle--;
        // When the count reaches 0, it is refilled with 15 to 30 steps and a level-1 battle
        // against pool 0..3 starts.
        if (stepsToBattle <= 0) {
            stepsToBattle = Random.range(15, 30);
            BattleParty.foePoolSize = (byte) FOE_POOL.length;
            BattleParty.foePool = FOE_POOL;
            BattleScreen.baseLevel = FOE_LEVEL;
            startBattle(false);
        }
    }

    private static void talk() {
        switch (selectedIndex) {
            case 4:
                // 土地公公：存档
                MenuScreen.screenMode = 4;
                openMenu(FIELD);
                break;
            case 5:
                // 商人
                MenuScreen.screenMode = 1;
                // Mode 1 makes openMenu pick the shop stage.
                openMenu(FIELD);
                break;
            default:
                // 妖王与两名手下
                BattleScreen.forcedFoeCount = 3;
                // Two fixed foes plus a third that is 2 or 3, since range includes both ends.
                BattleScreen.bossIds = new byte[] {0, 1, (byte) Random.range(2, 3)};
                startBattle(true);
                break;
        }
    }
}
