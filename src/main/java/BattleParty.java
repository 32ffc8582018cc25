/*
 * Holds the party's shared static state (levels, experience, stat tables, equipment, inventory,
 * gold) and moves the party sprites on the map. initBattle loads the item, synthesis, foe and boss
 * tables, then either builds a new party or re-applies level growth. Both paths write into the
 * stat arrays that resetBaseStats allocates, so it must run first. recalcStats derives maxStats
 * from baseStats, feature flags and equipped items, and currentStats follows with stats 2 and 3
 * capped. Map movement keeps a short position history so each follower replays the steps of the
 * member ahead of it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class BattleParty {
    // ────────────────────────────────────────────────────────────
    //  Battle Party: stats, equipment, movement, items, spells
    // ────────────────────────────────────────────────────────────

    // Character identity
    public static final String[] characterNames = {
        "\u5b59\u609f\u7a7a",
        "\u732a\u516b\u6212",
        "\u6c99\u548c\u5c1a",
        "\u5510\u4e09\u59b9"
    };
    /**
     * Levels per character. initDefaults sets the fourth entry to 99 and the first three to 1, and
     * checkLevelUp keeps every level at or below 99.
     */
    public static byte[] levels = new byte[4];

    // ── Experience towards the next level, per character ──
    public static int[] experience = new int[4];

    /**
     * Only changed through adjustGold and setGold. adjustGold refuses any withdrawal that would
     * take it below zero.
     */
    private static int gold = 0;                  // money.
    /**
     * Only read and written through getEnergy and setEnergy.
     */
    private static int energy = 0;

    // Stat blocks: [character][stat]
    //  Stats 2 and 3 are depletable and clamped to their maximum; stat 4 is kept apart.
    public static short[][] baseStats;         // base before equipment
    /**
     * Live values. recalcStats overwrites every stat here except 2, 3 and 4, so only those three
     * keep changes made during battle.
     */
    public static short[][] currentStats;       // current values of all stats
    /**
     * Rebuilt in full by each recalcStats call, so direct writes here last only until the next
     * recalculation.
     */
    public static short[][] maxStats;      // effective stats including equipment
    /**
     * Set to 9 by resetBaseStats and stays 0 before that. The loops in recalcStats run over this
     * many stats.
     */
    public static int statCount;

    // Stat growth per level (Wukong, Pigsy, Sha Wujing, unused)
    public static final byte[][] statGrowth = {
        { 9, 2, 7, 1 },
        { 7, 3, 9, 1 },
        { 8, 2, 8, 1 },
        { 0, 0, 0, 0 }
    };
    /**
     * Equals 4, so applyGrowth only raises stats 0 to 3 and leaves the other base stats at their
     * level-one values.
     */
    private static final byte growthCount = (byte) statGrowth[0].length;

    // Equipment: [character][equipSlot], -1 = empty
    public static byte[][] equipmentIndices = new byte[4][6]; //「装·备」配置

    // For each item category, the two stat indices its bonuses go to (-1 = none)
    public static final byte[][] slotStatMap = {
        {0,6}, {3,6}, {1,2}, {1,3}, {2,5}, {7,8}, {9,10},
        {-1,-1}
    };

    // Owned items: [category][entry]
    //  [0]=item index, [1]=count
    public static short[][][] inventory = new short[8][][];
    /**
     * Rebuilt by selectStage from the file chosen by character 0's level. Each row is an item
     * index and a value, both read as unsigned bytes.
     */
    public static short[][][] shopItems = new short[8][][];
    /**
     * Loaded once per initBattle. Each row holds five signed bytes.
     */
    public static short[][][] synthesisTable = new short[8][][];

    // Cursor state
    public static int cursorX = -1;
    /**
     * Pixel position of the leader. drawParty moves the sprites here and centres the camera on it.
     */
    public static int cursorY = -1;
    /**
     * Passed as the direction argument whenever drawParty moves the cursor or the party sprites.
     */
    public static byte cursorStyle = 1;
    /**
     * A value of -1 marks an empty slot. Slot 0 is the leader, and addMember fills slots from 1
     * upward.
     */
    public static byte[] partyOrder = new byte[4];   // [menu index] → party character
    /**
     * Every loop over party slots runs from 0 to this value inclusive. Slots are kept packed, so
     * no gaps come before it.
     */
    public static byte lastSlot = 0;       // last occupied party slot

    // State tracking
    private static byte lastState = -1;


    // Formation offsets from the cursor, per party slot
    private static final byte[][] formationOffsets = {
        {-15, -17}, {0, -19}, {15, -17}, {-6, -14}
    };

    /**
     * Indexed as [step][follower pair][x, y, dir, anim]. Step 0 is the newest entry and step 4 the
     * oldest. The member behind a pair is placed at step 4, so it trails four updates behind the
     * member ahead of it.
     */
    private static short[][][] positionHistory = new short[5][3][4];

    // Item loaded data
    public static short[][][] itemStats = null;
    /**
     * Filled by loadItemStats, parallel to itemStats: one name per item row in each category.
     */
    public static String[][] itemNames = null;

    /* Each hero's four skills, as rows of skillData. */
    public static final byte[][] heroSkills = {
        {1, 2, 3, 4},
        {6, 7, 8, 9},
        {11, 12, 13, 14},
    };

    // Each hero's special skill, a row of skillData
    public static final byte[] specialSkills = {
        0, 5, 10,
    };

    // Skill data — 8 values per entry.
    public static final byte[][] skillData = {
        {2, -1, 50, 106, -1, 0, -1, 0},
        {1, 13, 25, -1,  1,  5, -1, 0},
        {1, 13, -1, -1,  1,  4, 30, 0},
        {2, 18, 15, 109,  2,  6, -1, 0},
        {2, 18, -1, 110,  2,  7, 20, 5},
        {2, -1, 50, 107, -1,  0, -1, 0},
        {1, 13, 25, -1,  1,  4, -1, 0},
        {-1, 13, -1, 111,  0,  0, 50, 3},
        {2, 18, 15, 112,  2,  6, -1, 0},
        {1, 18, -1, -1,  1,  5, 40, 2},
        {2, -1, 50, 108, -1,  0, -1, 0},
        {1, 13, 25, -1,  1,  4, -1, 0},
        {-2, 13, -1, 113,  0,  0, 20, 3},
        {2, 18, 15,  114,  2,  5, -1, 0},
        {-1, 18, -1, 115,  0,  0, 100, 5},
    };

    // Skill names
    public static final String[] skillLabels = {
        "\u4e00\u67f1\u64ce\u5929", "\u65e0\u654c\u98ce\u706b\u8f6e",
        "\u7334\u5b50\u5077\u6843", "\u7fa4\u7334\u95f9\u5929\u5bab", "\u706b\u773c\u91d1\u775b",
        "\u5fa1\u5251\u98de\u80a0", "\u732a\u516b\u6212\u5403\u897f\u74dc", "\u5f00\u6c34\u70eb",
        "\u9739\u96f3\u81ed\u86cb", "\u732a\u516b\u6212\u7167\u955c\u5b50", "\u4e00\u95ea", "\u5251\u6c14\u6ce2",
        "\u6c34\u6676\u5899", "\u7206\u88c2\u51b0\u9525", "\u53cd\u51fb"
    };

    /**
     * One entry per skillData row, in the same order as skillLabels. Entries hold either two or
     * three strings, so readers must check each entry's length.
     */
    public static final String[][] skillDescriptions = {
        { "\u5b59\u609f\u7a7a\u5fc5\u6740", "\u654c\u5168\u4f535\u500d\u4f24\u5bb3", "\u6d88\u8017\u6012\u6c14\uff1a100" },
        { "\u91d1\u7b8d\u68d2\u65cb\u8f6c\u653b\u51fb", "\u654c\u5355\u4f532.5\u500d\u4f24\u5bb3" },
        { "\u5077\u53d6\u602a\u7269\u7269\u54c1", "\u654c\u5355\u4f5330%\u51e0\u7387" },
        { "\u62d4\u7334\u6bdb\u53ec\u5524\u7fa4\u7334", "\u654c\u5168\u4f531.5\u500d\u4f24\u5bb3" },
        { "\u91d1\u773c\u7834\u75325\u56de\u5408", "\u654c\u5168\u4f53\u9632\u5fa1-20%" },
        { "\u732a\u516b\u6212\u5fc5\u6740", "\u654c\u5168\u4f535\u500d\u4f24\u5bb3", "\u6d88\u8017\u6012\u6c14\uff1a100" },
        { "\u72c2\u5410\u897f\u74dc\u5b50", "\u654c\u5355\u4f532.5\u500d\u4f24\u5bb3" },
        { "\u72c2\u66b43\u56de\u5408", "\u6211\u5355\u4f531.5\u500d\u4f24\u5bb3" },
        { "\u6295\u63b7\u79d8\u5236\u81ed\u9e21\u86cb", "\u654c\u5168\u4f531.5\u500d\u4f24\u5bb3" },
        { "\u505c\u6b62\u884c\u52a82\u56de\u5408", "\u654c\u5355\u4f5340%\u51e0\u7387" },
        { "\u6c99\u548c\u5c1a\u5fc5\u6740", "\u654c\u5168\u4f535\u500d\u4f24\u5bb3", "\u6012\u6c14\uff1a100" },
        { "\u51b2\u950b\u5251\u6c14\u6ce2\u653b\u51fb", "\u654c\u5355\u4f532.5\u500d\u4f24\u5bb3" },
        { "\u6c34\u6676\u62a4\u4f533\u56de\u5408", "\u6211\u5168\u4f53\u9632\u5fa1+20%" },
        { "\u53ec\u5524\u7206\u88c2\u51b0\u9525", "\u654c\u5168\u4f531.5\u500d\u4f24\u5bb3" },
        { "\u53cd\u51fb\u653b\u51fb5\u56de\u5408", "\u654c\u5355\u4f53\u666e\u901a\u4f24\u5bb3" }
    };

    public static byte foePoolSize = 0;
    public static byte[] foePool;
   
    // ────────────────────────────────────────────────────────────
    //  Lifecycle
    // ────────────────────────────────────────────────────────────

    public static void initBattle() {
        // Resetting this makes the next selectStage reload the shop table even if the stage has
        // not changed.
        lastState = -1;
        // The tables are loaded before either branch below because recalcStats indexes itemStats
        // for equipped items.
        loadItemStats("i");
        loadSynthesisTable("c");
        BattleScreen.loadFoeTable("f");
        BattleScreen.loadBossTable("fb");
       
       // New party: default slots, levels and equipment are set first. With every level at 1,
       // applyGrowth adds zero growth, and recalcAndSync fills stats 2 and 3 to their maximum.
       if (GameCanvas.resumeFlag) {
            initDefaults();
            initInventory();
            for (byte i = 0; i < 3; i++) {
                experience[i] = 0;
                applyGrowth(i,levels[i] - 1);
                recalcAndSync(i);
            }
            
            // Gives the fixed level-99 character the full cost of level 99, 99 × 100 × 6 = 59,400,
            // which is the value checkLevelUp stores at the cap.
            experience[3] = experienceForLevel(levels[3]);
            setGold(500);
        }

        else if (GameCanvas.restartFlag) {
            for (byte i = 0; i < 3; i++) {
                applyGrowth(i, levels[i] - 1);
                recalcStats(i);
            }
        }
    }

    /**
     * Three tables are built from the same literals so that base, current and maximum values can
     * change independently. Calling this discards all growth and equipment effects until
     * initBattle re-applies them.
     */
    public static void resetBaseStats() {
        /* baseStats   : [charIdx][stat] — level 1 values.
           currentStats : mutable current values during battle.
           maxStats : equipment-boosted effective stats. */         
         baseStats = new short[][] {
                { 27,  6, 21, 22, 100, 18,  8, 17, 15 },   // Wukong Lv.1
                { 21,  9, 27, 18, 100, 12, 12, 17, 15 },   // Pigsy Lv.1
                { 24,  6, 24, 20, 100, 15, 10, 17, 15 },   // Sha Wujing Lv.1
                {  0,  0, 1,999,   0, 99, 99, 99, 99 },                 
         };          
         currentStats = new short[][] {
                { 27,  6, 21, 22, 100, 18,  8, 17, 15 },   // Wukong Lv.1
                { 21,  9, 27, 18, 100, 12, 12, 17, 15 },   // Pigsy Lv.1
                { 24,  6, 24, 20, 100, 15, 10, 17, 15 },   // Sha Wujing Lv.1
                {  0,  0, 1,999,   0,99,99,99, 99},                  
         };
          maxStats = new short[][] {
                { 27,  6, 21, 22, 100, 18,  8, 17, 15 },   // Wukong Lv.1
                { 21,  9, 27, 18, 100, 12, 12, 17, 15 },   // Pigsy Lv.1
                { 24,  6, 24, 20, 100, 15, 10, 17, 15 },   // Sha Wujing Lv.1
                {  0,  0,  1,999,  0,99,99,99,99},
         };
        // Every row has nine values, so the length of row 0 applies to every row.
        statCount = baseStats[0].length;            
    }

    /**
     * Chooses the shop stage from character 0's level: below 10 gives 1, 10–19 gives 2, 20–29
     * gives 3, and anything higher gives 4. Example: level 15 loads resource "s2". Staying in the
     * same stage skips the reload.
     */
    public static void selectStage() {
        int ns = 4;
        if (getLevel(0) < 10) {
            ns = 1;
        } else if (getLevel(0) < 20) {
            ns = 2;
        } else if (getLevel(0) < 30) {
            ns = 3;
        }
        if (lastState == ns) {
            return;
        }
        lastState = (byte) ns;
        loadShopItems("s" + ns);
        
    }

    /**
     * Places characters 0–3 in party slots 0–3 in order and makes slot 3 the last occupied one.
     * Equipment slots 0 and 2 get fixed item indices for the first three characters, and the
     * fourth character has nothing equipped.
     */
    private static void initDefaults() {
        partyOrder[0] = 0; partyOrder[1] = 1; partyOrder[2] = 2; partyOrder[3] = 3;
        lastSlot = 3;
        levels[0] = 1;levels[1] = 1;levels[2] = 1;levels[3] = 99;   
        equipmentIndices[0][0] = 36;equipmentIndices[0][1] = -1;equipmentIndices[0][2] = 0;equipmentIndices[0][3] = -1;equipmentIndices[0][4] = -1;equipmentIndices[0][5] = -1;
        
        equipmentIndices[1][0] = 18;equipmentIndices[1][1] = -1;equipmentIndices[1][2] = 0;equipmentIndices[1][3] = -1;equipmentIndices[1][4] = -1;equipmentIndices[1][5] = -1;
        equipmentIndices[2][0] = 0;equipmentIndices[2][1] = -1;equipmentIndices[2][2] = 0;equipmentIndices[2][3] = -1;equipmentIndices[2][4] = -1;equipmentIndices[2][5] = -1;
        
        equipmentIndices[3][0] = -1;equipmentIndices[3][1] = -1;equipmentIndices[3][2] = -1;equipmentIndices[3][3] = -1;equipmentIndices[3][4] = -1;equipmentIndices[3][5] = -1;
    }

    // ────────────────────────────────────────────────────────────
    //  Party movement and following
    // ────────────────────────────────────────────────────────────

    public static void drawParty(boolean moving) {       
        // In formation mode only the cursor moves and every member is hidden. The camera offset
        // puts the cursor 120 pixels right of and 160 below the view origin. Example: a cursor at
        // (200, 300) gives an offset of (80, 140).
        if (GameCanvas.formationMode) {
            if (moving) {
               ResourceLoader.cursor.moveTo(cursorX, cursorY, cursorStyle);
               recordLeaderPosition();
               Camera.setOffset(cursorX - 120, cursorY - 160);
            }
            for (byte i = 0; i <= lastSlot; i++) {
               ResourceLoader.partySprites[partyOrder[i]].setVisible(false);
            } 
        } else {
            // Outside formation mode every member is placed on the cursor. recordLeaderPosition
            // then fills the whole history with that spot, so followers stay stacked until new
            // steps are recorded.
            for (byte i = 0; i <= lastSlot; i++) {
                if (moving) {
                    ResourceLoader.partySprites[partyOrder[i]].moveTo(cursorX, cursorY, cursorStyle);
                }
                ResourceLoader.partySprites[partyOrder[i]].setVisible(true);
            }
            if (moving) {   
               recordLeaderPosition();
               Camera.setOffset(cursorX - 120, cursorY - 160); 
            }
        }
       
    }

    /**
     * Searches from slot 1, so the leader slot is never filled here. When all three other slots
     * are taken, nothing changes and lastSlot stays the same.
     */
    public static void addMember(byte c) {
        for (byte i = 1; i < 4; i++) {
            if (partyOrder[i] == -1) {
                partyOrder[i] = c;
                ResourceLoader.partySprites[c].setVisible(true);
                lastSlot++;
                return;
            }
        }
    }

    /**
     * Searches only up to lastSlot. When the character is found, its sprite visibility is set to
     * the active argument and the remaining slots are packed before lastSlot shrinks. A character
     * not in the party leaves everything unchanged.
     */
    public static void removeMember(byte c, boolean active) {
        for (byte i = lastSlot; i >= 0; i--) {
            if (partyOrder[i] == c) {
                partyOrder[i] = -1;
                ResourceLoader.partySprites[c].setVisible(active);
                shiftSlotsFrom(i);
                lastSlot--;
                return;
            }
        }
    }

    /**
     * Rotates leadership. Each member takes the spot of the member ahead of it, and the old leader
     * goes to the last member's spot. Then the order shifts left. Example: order A, B, C becomes
     * B, C, A, and B now stands where A stood. The sprites move first because those steps index
     * partyOrder by the old slots.
     */
    public static void rotateParty() {
        short tempX = ResourceLoader.partySprites[partyOrder[lastSlot]].x;
        short tempY = ResourceLoader.partySprites[partyOrder[lastSlot]].y;
        byte   tempDir = ResourceLoader.partySprites[partyOrder[lastSlot]].dir;
        for (byte i = lastSlot; i > 0; i--) {
            ResourceLoader.partySprites[partyOrder[i]].moveTo(ResourceLoader.partySprites[partyOrder[i-1]].x, ResourceLoader.partySprites[partyOrder[i-1]].y, ResourceLoader.partySprites[partyOrder[i-1]].dir);
        }
        ResourceLoader.partySprites[partyOrder[0]].moveTo(tempX, tempY, tempDir);
        
        byte tempOrder = partyOrder[0];
        for (byte i = 0; i < lastSlot; i++) {
           partyOrder[i] = partyOrder[i + 1];
        }                
        partyOrder[lastSlot] = tempOrder;
    }

    /**
     * Pulls each occupied later slot down by one. Example: starting at slot 1, [0, -1, 2, 3]
     * becomes [0, 2, -1, 3] and then [0, 2, 3, -1].
     */
    private static void shiftSlotsFrom(byte slot) {
        for (byte i = slot; i < 3; i++) {
            if (partyOrder[i + 1] != -1) {
                partyOrder[i] = partyOrder[i + 1];
                partyOrder[i + 1] = -1;
            }
        }
    }

    /**
     * Slots after lastSlot are not checked, which relies on removeMember keeping the party packed.
     */
    public static boolean isMember(byte c) {
        for (byte i = lastSlot; i >= 0; i--) {
            if (partyOrder[i] == c) {
                return true;
            }
        }
        return false;
    }

    // ── Formation positioning ───────────────────────────────────

    public static void moveFormation(byte dir) {
        // formationOffsets has four rows, one for each possible party slot, so lastSlot can be at
        // most 3 here.
        for (byte i = 0; i <= lastSlot; i++) {
            // The member in slot i gets formation offset row i. For example, slot 0 lands 15 left
            // of and 17 above the cursor.
            ResourceLoader.partySprites[partyOrder[i]].moveTo(
                ResourceLoader.cursor.x + formationOffsets[i][0],
                ResourceLoader.cursor.y + formationOffsets[i][1], dir);
        }
    }

    /**
     * Entering formation mode snaps the cursor to the centre of the leader's 16-pixel tile, plus 4
     * pixels down. Example: a leader at (37, 37) is in tile (2, 2), so the cursor goes to (40,
     * 44). Leaving is refused when the cursor's tile reads 0 or -2, in which case formationMode is
     * set back to true. Otherwise all members gather on the cursor's tile.
     */
    public static void toggleFormation() {  // 阵型
        GameCanvas.formationMode = !GameCanvas.formationMode;
        if (GameCanvas.formationMode) {
            int tx = ResourceLoader.partySprites[partyOrder[0]].x >> 4;
            int ty = ResourceLoader.partySprites[partyOrder[0]].y >> 4;
            ResourceLoader.cursor.moveTo((tx << 4) + 8, (ty << 4) + 8 + 4, (byte) 0);
            moveFormation((byte) 1);
            GameCanvas.selectedIndex = -1;
            ResourceLoader.cursor.setVisible(true);
        } else {
            // Detaches every sprite from index 4 upward from the cursor. Indices 0 to 3 are the
            // four characters, indexed by partyOrder.
            for (int i = 4; i < ResourceLoader.spriteCount; i++) {
               ResourceLoader.cursor.detach(ResourceLoader.partySprites[i]);
            }
            moveFormation((byte) 1);
            int cx = ResourceLoader.cursor.x >> 4;
            int cy = ResourceLoader.cursor.y >> 4;
            if (Camera.tileAt(cx, cy) == 0 || Camera.tileAt(cx, cy) == -2) {
                GameCanvas.formationMode = true;
            } else {
                for (byte i = 0; i <= lastSlot; i++) {
                    if (partyOrder[i] != -1) {
                        ResourceLoader.partySprites[partyOrder[i]].moveTo((cx << 4) + 8, (cy << 4) + 8 + 4, (byte) 1);
                        ResourceLoader.partySprites[partyOrder[i]].setVisible(true);
                    }
                }
                recordLeaderPosition();
                GameCanvas.selectedIndex = -1;
                ResourceLoader.cursor.setVisible(false);
            }
        }
    }

    /**
     * Same gathering as the leaving branch of toggleFormation, but with no tile check, so
     * formation mode always ends.
     */
    public static void exitFormation() {
        GameCanvas.formationMode = false;
        int cx = ResourceLoader.cursor.x >> 4;
        int cy = ResourceLoader.cursor.y >> 4;
        ResourceLoader.cursor.setVisible(false);
        for (byte i = 0; i <= lastSlot; i++) {
            if (partyOrder[i] != -1) {
                ResourceLoader.partySprites[partyOrder[i]].moveTo((cx << 4) + 8, (cy << 4) + 8 + 4, (byte) 1);
                ResourceLoader.partySprites[partyOrder[i]].setVisible(true);
            }
        }
        recordLeaderPosition();
        GameCanvas.selectedIndex = -1;
    }

    // ── Position history for naturally-falling-behind walking ───

    public static void restorePositions() {
        // The fall-through works from the back of the party. For lastSlot 3, pairs 2, 1 and 0
        // update in that order. Each member's spot is recorded before the member behind it moves.
        // With lastSlot 0 no case matches and nothing happens.
        switch (lastSlot) {
            case 3:  // falls through on purpose
                restoreMemberPosition(2);
            case 2:
                restoreMemberPosition(1);
            case 1:
                restoreMemberPosition(0);
                break;
        }
    }

    /**
     * Shifts the pair's history one step older, which drops the old step 4. It then stores the
     * front member's current spot at step 0 and moves the back member to the new step 4. A spot
     * recorded now is reached by the follower four calls later.
     */
    private static void restoreMemberPosition(int slot) {
        for (byte j = 4; j > 0; j--) {
            positionHistory[j][slot][0] = positionHistory[j - 1][slot][0];
            positionHistory[j][slot][1] = positionHistory[j - 1][slot][1];
            positionHistory[j][slot][2] = positionHistory[j - 1][slot][2];
            positionHistory[j][slot][3] = positionHistory[j - 1][slot][3];
        }
        positionHistory[0][slot][0] = ResourceLoader.partySprites[partyOrder[slot]].x;
        positionHistory[0][slot][1] = ResourceLoader.partySprites[partyOrder[slot]].y;
        positionHistory[0][slot][2] = ResourceLoader.partySprites[partyOrder[slot]].dir;
        positionHistory[0][slot][3] = ResourceLoader.partySprites[partyOrder[slot]].anim;
        ResourceLoader.partySprites[partyOrder[slot + 1]].moveTo(
            positionHistory[4][slot][0],
            positionHistory[4][slot][1],
            (byte)  positionHistory[4][slot][2]);
        ResourceLoader.partySprites[partyOrder[slot + 1]].anim = (byte) positionHistory[4][slot][3];
    }

    /**
     * Fills every step of all three pairs with the leader's current spot, so followers replay no
     * older steps after a jump or a regrouping.
     */
    public static void recordLeaderPosition() {
        for (byte j = 0; j < 5; j++) {
            for (byte s = 0; s < 3; s++) {
                positionHistory[j][s][0] = ResourceLoader.partySprites[partyOrder[0]].x;
                positionHistory[j][s][1] = ResourceLoader.partySprites[partyOrder[0]].y;
                positionHistory[j][s][2] = ResourceLoader.partySprites[partyOrder[0]].dir;
                positionHistory[j][s][3] = ResourceLoader.partySprites[partyOrder[0]].anim;
            }
        }
    }

    public static void resetSelection() {
        if (GameCanvas.selectedIndex != -1) {
            GameCanvas.selectedIndex = -1;
        }
    }

    // ────────────────────────────────────────────────────────────
    //  Equipment / stat computation
    // ────────────────────────────────────────────────────────────

    /** Recompute all effective stats from: base stats + flag bonuses + equipment bonuses. */
    public static void recalcStats(byte c) {
        // 1. Base: copy base stats to effective
        for (int s = 0; s < statCount; s++) {
            maxStats[c][s] = baseStats[c][s];
        }

        // 2. Unique boost flag: +500 to stat 2 if flag(15+c) is set
        if (GameCanvas.hasFeature(15 + c)) {
            // Characters 0, 1 and 2 check features 15, 16 and 17. The +500 goes into maxStats
            // only, so current stat 2 rises only through refills.
            maxStats[c][2] += 500;
        }

        // 3. Persistent bonuses: each unit adds 50 to stat 0
        maxStats[c][0] += GameCanvas.getStat(18 + c) * 50;

        // 4. Equipment bonuses
        for (int slot = 0; slot < 6; slot++) {
            // The equipment slot number is also the item category. It selects both the itemStats
            // category and the slotStatMap row, and only rows 0–5 of that map are used. Item
            // columns 2 and 3 are the bonuses, and only positive bonuses are added. Example: slot
            // 1 adds to stats 3 and 6.
            if (equipmentIndices[c][slot] > -1) {
                // Primary stat bonus
                if (slotStatMap[slot][0] > -1
                    && itemStats[slot][equipmentIndices[c][slot]][2] > 0) {
                    maxStats[c][slotStatMap[slot][0]]
                        += itemStats[slot][equipmentIndices[c][slot]][2];
                }
                // Secondary stat bonus
                if (slotStatMap[slot][1] > -1
                    && itemStats[slot][equipmentIndices[c][slot]][3] > 0) {
                    maxStats[c][slotStatMap[slot][1]]
                        += itemStats[slot][equipmentIndices[c][slot]][3];
                }
            }
        }

        // 5. Current stats 2 and 3 never exceed maximum; others follow the effective value
        for (int s = 0; s < statCount; s++) {
            // Stats 2 and 3 are only lowered to fit the new maximum, so equipment that raises
            // their maximum does not refill them. Stat 4 is never touched here. It is changed by
            // applyConsumable.
            if (s == 2 || s == 3) {
                if (currentStats[c][s] > maxStats[c][s]) {
                    currentStats[c][s] = maxStats[c][s];
                }
            } else if (s != 4) {            // stat 4 is left as is
                currentStats[c][s] = maxStats[c][s];
            }
        }
    }

    /** Recalculate effective stats and refill stats 2 and 3 to their maximum (post-level-up). */
    private static void recalcAndSync(byte c) {
        // Called after level changes, so a level-up restores stats 2 and 3 to their new maximum.
        recalcStats(c);
        currentStats[c][2] = maxStats[c][2];
        currentStats[c][3] = maxStats[c][3];
    }

    // ────────────────────────────────────────────────────────────
    //  Experience and leveling
    // ────────────────────────────────────────────────────────────

    /** Apply stat growth for N levels. */
    private static void applyGrowth(byte c, int levelDelta) {
        // Adds a per-level increment for each of the first four stats. A delta of zero changes
        // nothing. Example: three levels for character 1 raise base stat 2 by 9 × 3 = 27.
        for (int i = 0; i < growthCount; i++) {
            baseStats[c][i] += statGrowth[c][i] * levelDelta;
        }
    }

    /** Check if the character has enough experience to level up. Returns levels gained. */
    private static int checkLevelUp(byte c) {
        // At or above 99, the level is clamped and the experience is pinned to that level's cost,
        // so the level-up loop below is never entered.
        if (levels[c] >= 99) {
            levels[c] = 99;
            experience[c] = experienceForLevel(levels[c]);
            return 0;
        }
        byte prev = levels[c];
        // Experience carries over after each level. Example: at level 1 with 50 experience,
        // subtracting 12 leaves 38 at level 2. Then 38 ≥ 36, so 36 is subtracted, leaving 2 at
        // level 3. Since 2 < 72 the loop stops, and 2 levels are gained.
        while (levels[c] < 99 && getExperience(c) >= experienceForLevel(levels[c])) {
            experience[c] -= experienceForLevel(levels[c]);
            levels[c]++;
        }
        if (prev < levels[c]) {
            // Growth is applied once for all levels gained and then the stats are refilled. The
            // return value is the number of levels gained, which addExperience ignores.
            applyGrowth(c, levels[c] - prev);
            recalcAndSync(c);
            return levels[c] - prev;
        }
        return 0;
    }

    /** Grant experience to a character. Automatically levels up if enough. */
    public static void addExperience(byte c, int amount) {
        experience[c] += amount;
        checkLevelUp(c);
    }

    /** Dry-run: how many levels would be gained with the given experience delta (no state change). */
    public static int previewLevelGain(int c, int deltaXp) {
        // Runs the same loop as checkLevelUp on local copies, so the result matches what
        // addExperience would do without changing anything.
        if (levels[c] >= 99) return 0;
        byte tempLv = levels[c];
        int exp    = experience[c] + deltaXp;
        while (tempLv < 99 && exp >= experienceForLevel(tempLv)) {
            exp -= experienceForLevel(tempLv);
            tempLv++;
        }
        return (tempLv > levels[c]) ? (tempLv - levels[c]) : 0;
    }

    /** Experience cost for a given level. */
    public static int experienceForLevel(int level) {
        // Example: level 1 costs 12 experience and level 10 costs 10 × 11 × 6 = 660.
        return level * (level + 1) * 6;
    }

    public static int getExperience(int c) {
        return experience[c];
    }

    public static byte getLevel(int c) {
        return levels[c];
    }

    /** Raise the level by n and recalculate all stats. */
    public static void addLevels(int c, int n) {
        // Skips experience entirely. The level rises and growth is applied at once, then stats 2
        // and 3 are refilled.
        levels[c] += n;
        applyGrowth((byte) c, n);
        recalcAndSync((byte) c);
    }

    // ────────────────────────────────────────────────────────────
    //  Inventory
    // ────────────────────────────────────────────────────────────

    private static void initInventory() {
        // Empty arrays rather than null, so adjustItem can read their length. Only category 6
        // starts with items: index 0 and index 5, five of each.
        inventory[0] = new short[0][];
        inventory[1] = new short[0][];
        inventory[2] = new short[0][];
        inventory[3] = new short[0][];
        inventory[4] = new short[0][];
        inventory[5] = new short[0][];
        // Each row is [item index, count].
        inventory[6] = new short[][] { {0, 5}, {5, 5} };
        inventory[7] = new short[0][];
    }

    /** Add or remove an item. Positive amount adds; negative deducts. */
    public static void addItemByCode(int itemTypeAndIndex, int amount) {
        // The code packs category × 100 + index. Example: 613 means category 6, item 13.
        adjustItem((byte) (itemTypeAndIndex / 100),
                     (byte) (itemTypeAndIndex % 100),
                     amount);
    }

    /** Swap equipment: removes old item effect, adds new item effect, then recalculates stats. */
    public static void replaceEquipment(byte charIdx, byte equipSlot, byte newItem) {
        // The old item's count goes back up by one and the new item's count goes down by one. An
        // empty slot (-1) is skipped by adjustItem, so equipping into or clearing a slot changes
        // only one count.
        adjustItem(equipSlot, equipmentIndices[charIdx][equipSlot], 1);
        equipmentIndices[charIdx][equipSlot] = newItem;
        adjustItem(equipSlot, newItem, -1);
        // Runs after both count changes so the stats reflect the new item. This also clamps
        // current stats 2 and 3 if their maximum dropped.
        recalcStats(charIdx);
    }

    /** Use a consumable: remove from inventory and apply its effect. */
    public static void applyConsumable(byte charIdx, byte itemIdx) {
        // The count is reduced before the effect is applied, and adjustItem ignores removal of an
        // item that is not held.
        adjustItem((byte) 6, itemIdx, -1);
        // Item 13 refills stats 2 and 3 to full, and item 12 sets stat 4 to 100. Either one still
        // goes through the capped restores below.
        if (itemIdx == 13) {
            currentStats[charIdx][2] = maxStats[charIdx][2];
            currentStats[charIdx][3] = maxStats[charIdx][3];
        } else if (itemIdx == 12) {
            currentStats[charIdx][4] = 100;
        }
        // Restore stats 2 and 3 by the item's amounts, capped at the maximum
        if (itemStats[6][itemIdx][2] > 0) {
            currentStats[charIdx][2] += itemStats[6][itemIdx][2];
            if (currentStats[charIdx][2] > maxStats[charIdx][2]) {
                currentStats[charIdx][2] = maxStats[charIdx][2];
            }
        }
        if (itemStats[6][itemIdx][3] > 0) {
            currentStats[charIdx][3] += itemStats[6][itemIdx][3];
            if (currentStats[charIdx][3] > maxStats[charIdx][3]) {
                currentStats[charIdx][3] = maxStats[charIdx][3];
            }
        }
    }

    /** Core: change the held count of the given item type and index. */
    public static void adjustItem(byte type, byte index, int delta) {
        // A negative index, such as the -1 of an empty equipment slot, makes this a no-op, as does
        // a zero delta.
        if (index < 0 || type < 0 || delta == 0) {
            return;
        }
        int count = inventory[type].length;

        // Try to find existing entry
        for (int i = 0; i < count; i++) {
            // Item indices are unique within a category, so at most one row matches and the search
            // stops there.
            if (index == inventory[type][i][0]) {
                inventory[type][i][1] += delta;
                // A row whose count drops to zero or below is removed, so no held entry has a
                // count below 1.
                if (inventory[type][i][1] <= 0) {
                    removeItemAt(type, i, count);
                }
                return;
            }
        }

        // New entry (only if delta > 0)
        if (delta < 0) {
            return;
        }
        short[][] old = inventory[type];
        // The array is reallocated one row larger and the new item goes at the end. The count is
        // stored as a short.
        inventory[type] = new short[count + 1][2];
        System.arraycopy(old, 0, inventory[type], 0, count);
        inventory[type][count][0] = index;
        inventory[type][count][1] = (short) delta;
    }

    /** Remove entry at the given index. */
    private static void removeItemAt(byte type, int index, int count) {
        // Copies the rows before and after the removed one. Example: with count 4 and index 1,
        // rows 0, 2 and 3 remain in that order.
        short[][] old = inventory[type];
        inventory[type] = new short[count - 1][2];
        System.arraycopy(old, 0, inventory[type], 0, index);
        System.arraycopy(old, index + 1, inventory[type], index, count - index - 1);
    }

    /** Query the inventory filtered by target type. */
    public static short[][] getItemsFor(byte type, byte targetType) {
        // Returns rows whose item has column 0 equal to targetType or equal to -1, where -1
        // matches every target.
        short[][] empty = new short[0][];
        // Categories are null until initInventory runs, and then an empty result is returned.
        if (inventory[type] == null) {
            return empty;
        }
        int eLen = inventory[type].length;
        // Sized for the case where every row matches. Only the first count entries are used.
        int[] match = new int[eLen];
        for (int i = 0; i < eLen; i++) {
            match[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < eLen; i++) {
            if (itemStats[type][inventory[type][i][0]][0] == targetType
                || itemStats[type][inventory[type][i][0]][0] == -1) {
                match[count] = i;
                count++;
            }
        }
        if (count == 0) {
            return empty;
        }
        short[][] result = new short[count][2];
        for (int i = 0; i < count; i++) {
            // Rows are shared with inventory, not copied. Writing a returned count changes the
            // inventory, and later adjustItem changes show up in rows that are still held.
            result[i] = inventory[type][match[i]];
        }
        return result;
    }

    // ────────────────────────────────────────────────────────────
    //  Currency
    // ────────────────────────────────────────────────────────────

    public static boolean adjustGold(int delta) {
        // The delta is applied first and undone if a withdrawal would leave gold negative.
        // Example: with 30 gold, a delta of -50 gives -20, which is reverted to 30, and false is
        // returned. Additions always succeed.
        gold += delta;
        if (delta < 0 && gold < 0) {
            gold -= delta;
            return false;
        }
        return true;
    }

    public static int getGold() {
        return gold;
    }

    public static void setGold(int amount) {
        gold = amount;
    }

    public static int getEnergy() {
        return energy;
    }

    public static void setEnergy(int amount) {
        energy = amount;
    }

    // ────────────────────────────────────────────────────────────
    //  Skill/item tables (loaded from binary resource files)
    // ────────────────────────────────────────────────────────────

    private static void loadShopItems(String fileName) {
        // Resource /d/<name>.hy holds, for each of 8 categories, a count byte followed by that
        // many two-byte rows. On an IOException the table keeps whatever rows were read before the
        // failure.
        try {
            DataInputStream dis = new DataInputStream(
                BattleParty.class.getResourceAsStream("/d/" + fileName + ".hy"));
            // The old table is replaced before reading, so a failed read never leaves the previous
            // stage's items in place.
            shopItems = new short[8][][];

            int count = 0;
            for (int i = 0; i < 8; i++) {
                count = dis.readUnsignedByte();
                shopItems[i] = new short[count][2];
                for (int j = 0; j < count; j++) {
                    for (int k = 0; k < 2; k++) {
                        shopItems[i][j][k] = (short) dis.readUnsignedByte();
                    }
                }
            }
            dis.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    /**
     * Same layout as the shop file, but each row has five signed bytes.
     */
    private static void loadSynthesisTable(String fileName) {
        try {
            DataInputStream dis = new DataInputStream(
                BattleParty.class.getResourceAsStream("/d/" + fileName + ".hy"));
            synthesisTable = new short[8][][];
            int count = 0;
            for (int i = 0; i < 8; i++) {
                count = dis.readUnsignedByte();
                synthesisTable[i] = new short[count][5];
                for (int j = 0; j < count; j++) {
                    for (int k = 0; k < 5; k++) {
                        synthesisTable[i][j][k] = dis.readByte();
                    }
                }
            }
            dis.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    private static void loadItemStats(String fileName) {
        try {
            DataInputStream dis = new DataInputStream(
                BattleParty.class.getResourceAsStream("/d/" + fileName + ".hy"));
            // For each category the file holds a count byte, that many UTF names, an
            // attribute-count byte, and then count × attributes shorts. Column 0 is the target
            // type read by getItemsFor, and columns 2 and 3 are the stat bonuses.
            itemStats = new short[8][][];
            itemNames = new String[8][];
            int count = 0, attrs = 0;
            for (int i = 0; i < 8; i++) {
                count = dis.readUnsignedByte();
                itemNames[i] = new String[count];
                for (int j = 0; j < count; j++) {
                    itemNames[i][j] = dis.readUTF();
                }
                attrs = dis.readUnsignedByte();
                itemStats[i] = new short[count][attrs];
                for (int j = 0; j < count; j++) {
                    for (int k = 0; k < attrs; k++) {
                        itemStats[i][j][k] = dis.readShort();
                    }
                }
            }
            dis.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    /** Release static table data to reclaim memory. */
    public static void unloadTables() {
        // recalcStats, applyConsumable and getItemsFor read itemStats, so initBattle must load
        // it again first.
        itemStats = null;
        itemNames = null;
        // selectStage skips reloading while its stage is unchanged, so the shop table comes back
        // only after initBattle resets lastState.
        shopItems = null;
        synthesisTable = null;
    }
}
