/*
 * A single static menu screen for a handheld game, covering party status, equipment, inventory,
 * synthesis, a shop, a task log and a save/settings menu. Callers set screenMode and then call
 * open(returnCode), which picks the starting tab, focus level and images for that mode. After
 * that, update() handles keys once per frame and paint(g) draws the tab strip and the active tab.
 * paint also draws the option, message and amount overlays, and those overlays read their own keys
 * while they are open. All views share the static selection fields tabIndex, subState, listIndex,
 * itemIndex, slotIndex and scrollOffset, along with the currentItems table. Leaving always goes
 * through releaseImages and then GameCanvas.setState with the stored returnState, except for the
 * one menu row that sets state 13 directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one menu can be open at a time, and every entry point must go
 * through open() so the selection fields and images are reset for the current screenMode.
 */
public final class MenuScreen {
   /**
    * State handed back to GameCanvas.setState when the menu closes. It is stored by open and read
    * on every exit path except the menu row that switches to state 13.
    */
   private static int returnState = -1;
   /**
    * Layout selector read by open, reloadButtonImages, releaseImages, paintTabs and several input
    * handlers. It is never set in this class, so callers assign it before calling open. open
    * handles values 0 to 4.
    */
   public static int screenMode = -1;
   /**
    * Focus level. -1 means the tab strip has focus and handleTabInput runs. 0 is the first list
    * inside a tab, 1 the second-level item list in the list tabs, and 2 a detail view such as the
    * equipment picker or a settings panel.
    */
   public static int subState = -1;
   /**
    * Active tab. Values 0 to 5 are the main menu tabs and 7/8 the shop tabs. update and paint
    * dispatch on this same value, so a new tab needs a case in both.
    */
   private static int tabIndex = 0;
   /**
    * Meaning depends on the tab: the party member in tabs 0 and 1, the category row in the list
    * tabs, the task row in tab 4 and the menu row in tab 5. -1 means nothing is selected and is
    * clamped to 0 wherever it is used as an array index.
    */
   private static int listIndex = 0;
   /**
    * Equipment slot (0 to 5) in tab 1, or the selected row of currentItems in the item lists. -1
    * means no row is selected.
    */
   private static int itemIndex = 0;
   /**
    * Selected row of the candidate list in the equipment picker (tab 1, subState 2). It is -1 when
    * the picker is closed or empty.
    */
   private static int slotIndex = 0;
   // list position -> item category
   private static final byte[] indexMap = new byte[]{6, 7, 0, 1, 2, 3, 4, 5};
   /**
    * Number of tab headers that paintTabs draws. open sets it per mode: 6 for the full menu, 2 for
    * the shop and 1 for the single-list modes.
    */
   private static byte tabCount = 6;
   /**
    * Index of the first visible row in the three-row item lists. The scroll logic keeps the
    * selection inside rows scrollOffset to scrollOffset + 2.
    */
   private static byte scrollOffset = 0;
   public static Image[] images = new Image[6];
   public static Image labelImage;
   public static Image portraitImage;
   public static Image digitImage;
   public static Image iconImage;
   public static Image frameImage;
   /**
    * Draw offsets stored as x,y pairs, one pair per portrait, read at slot * 2 and slot * 2 + 1.
    * Four pairs cover listIndex 0 to 3.
    */
   private static final byte[] portraitOffsets = new byte[]{14, 34, 8, 26, 22, 31, 16, 29};
   /**
    * Frame counter that update cycles through 0 to 15. Shifting it right by 3 gives 0 for eight
    * frames and 1 for eight frames, which drives the one-pixel pulse of arrows and selected tabs.
    */
   private static byte blinkTimer = 0;
   /**
    * Maps a stat number to its row in the digitImage strip, where rows are 11 px tall. Callers
    * only index it with stat values 0 to 10.
    */
   private static final byte[] statIconIndex = new byte[]{2, 3, 10, 11, -1, 4, 5, 6, 7, 8, 9};
   /**
    * Icon row in iconImage for each party member (three rows) and each of the six equipment slots.
    * Only the first column differs between members.
    */
   private static final byte[][] slotIconTable = new byte[][]{{0, 1, 2, 3, 4, 5}, {6, 1, 2, 3, 4, 5}, {7, 1, 2, 3, 4, 5}};
   /**
    * The table shown in the item lists. Column 0 is always the item id. Inventory rows keep the
    * count in column 1. Synthesis rows keep the material id, material count, extra ingredient id
    * (or -1) and success percent in columns 1 to 4.
    */
   private static short[][] currentItems;
   /**
    * Cached length of currentItems. A value of 0 means every row is drawn as empty and selection
    * keys are ignored.
    */
   private static int itemCount;
   /**
    * Indexed by display row (listIndex), not by the mapped category, so entry order follows the
    * on-screen order of the list tabs.
    */
   private static final String[] categoryNames = new String[]{
      "丹药", "材料", "武器", "头箍", "衣服", "裤子", "鞋子", "法宝"
   };
   /**
    * Icon row in iconImage for each display row of the list tabs, drawn 19 px apart.
    */
   private static final byte[] slotIcons = new byte[]{8, 9, 7, 1, 2, 3, 4, 5};
   /**
    * First visible row of the six-row task list window.
    */
   private static byte listScroll = 0;
   /**
    * Drives the hint panel in the task tab. The panel shows while the value is below 30, and
    * updateTaskList counts it up to 30. Setting it to 30 or 100 hides the panel at once, and
    * setting it to 0 shows it again for 30 frames.
    */
   private static byte animTimer = 0;
   /**
    * False while the save dialog waits for confirmation and true once archive has run and replaced
    * dialogText with the result. The next confirming key then closes the dialog.
    */
   private static boolean confirmPending = false;
   private static String dialogText;
   /**
    * Set on the first confirm in the synthesis dialog when both material checks pass. The second
    * confirm then performs the synthesis.
    */
   private static boolean synthReady = false;
   private static boolean meetsRequirement = false;
   private static boolean hasMaterial = false;
   /**
    * While true, update ignores all input. Only paintMessage clears it, on any key press.
    */
   public static boolean messageShown = false;
   private static String messageText = "";
   private static int messageColor = 0;
   /**
    * Amount picker overlay. It is drawn and driven from paintAmount, because update stops
    * processing input while this flag is set.
    */
   private static boolean amountOpen = false;
   /**
    * 0 removes items only, 1 charges gold and adds items, 2 pays gold and removes items.
    */
   private static byte amountAction = -1;
   private static int amountMax = 99;
   private static int amountValue = 1;
   private static int amountPrice = 0;
   /**
    * Option dialog overlay. Like the amount picker it is driven from paint, and update skips all
    * input while it is open.
    */
   private static boolean actionOpen = false;
   /**
    * True when the option dialog is choosing which party member should receive an item, rather
    * than choosing an action.
    */
   private static boolean selectingMaterial = false;
   /**
    * Party member fixed by the item (column 0 of its itemStats row), or -1 when the player may
    * choose. When set, up and down are locked in the option dialog.
    */
   private static int forcedSlot = -1;
   /**
    * Action codes for the option dialog rows. Each code is also the row of frameImage that labels
    * the option.
    */
   private static byte[] optionCodes;
   private static byte optionIndex;
   private static byte optionCount;

   /**
    * Loads only the images the newly selected tab uses and nulls the rest, so memory holds one
    * tab's assets at a time. The portrait is kept for tabs 0 and 1 and dropped for the others.
    */
   private static void loadTabImages() {
      iconImage = null;
      frameImage = null;
      switch (tabIndex) {
         case 0:
            if (portraitImage == null) {
               loadPortrait();
            }

            iconImage = ResourceLoader.loadImage("/u/jqs");
            break;
         case 1:
            if (portraitImage == null) {
               loadPortrait();
            }

            iconImage = ResourceLoader.loadImage("/u/ic_" + GameConfig.themeIndex);
            frameImage = ResourceLoader.loadImage("/u/w4");
            break;
         case 2:
         case 3:
            portraitImage = null;
            iconImage = ResourceLoader.loadImage(new StringBuffer().append("/u/ic_").append(GameConfig.themeIndex).toString());
            frameImage = ResourceLoader.loadImage("/u/w4");
            break;
         case 4:
            // Entering the task tab starts with the hint hidden, because 100 is above the
            // threshold of 30.
            animTimer = 100;
            portraitImage = null;
            break;
         case 5:
            portraitImage = null;
            iconImage = ResourceLoader.loadImage("/u/w2");
      }
   }

   /**
    * Uses listIndex as the image number, clamping -1 (tab strip focus) to 0 so the first member is
    * shown.
    */
   private static void loadPortrait() {
      int idx = listIndex < 0 ? 0 : listIndex;
      portraitImage = ResourceLoader.loadImage("/u/" + idx);
   }

   /**
    * Resets the overlays and selections, then configures tabs and images by screenMode. Modes 1 to
    * 3 also load currentItems at once, so they open directly on a list.
    */
   public static void open(int returnCode) {
      returnState = returnCode;
      actionOpen = false;
      amountOpen = false;
      messageShown = false;
      blinkTimer = 0;
      listIndex = -1;
      itemIndex = -1;
      slotIndex = -1;
      switch (screenMode) {
         case 0:
            tabCount = 6;
            subState = -1;
            tabIndex = 0;
            loadTabImages();
            images[0] = ResourceLoader.loadImage(new StringBuffer().append("/u/w0_").append(GameConfig.themeIndex).toString());
            break;
         case 1:
            subState = -1;
            tabIndex = 7;
            tabCount = 2;
            images[0] = ResourceLoader.loadImage(new StringBuffer().append("/u/w5_").append(GameConfig.themeIndex).toString());
            iconImage = ResourceLoader.loadImage(new StringBuffer().append("/u/ic_").append(GameConfig.themeIndex).toString());
            frameImage = ResourceLoader.loadImage("/u/w4");
            // listIndex is -1 here, and mapIndex(-1) falls back to indexMap[0], so the shop opens
            // on category 6.
            loadItemList(mapIndex(listIndex), false);
            break;
         case 2:
            subState = 1;
            tabIndex = 7;
            listIndex = 0;
            tabCount = 1;
            images[0] = ResourceLoader.loadImage(new StringBuffer().append("/u/w5_").append(GameConfig.themeIndex).toString());
            iconImage = ResourceLoader.loadImage(new StringBuffer().append("/u/ic_").append(GameConfig.themeIndex).toString());
            frameImage = ResourceLoader.loadImage("/u/w4");
            // The true flag makes loadItemList fall back to subState 0 with a message when the
            // list is empty.
            loadItemList(mapIndex(listIndex), true);
            break;
         case 3:
            subState = 1;
            tabIndex = 2;
            listIndex = 0;
            images[0] = ResourceLoader.loadImage(new StringBuffer().append("/u/w0_").append(GameConfig.themeIndex).toString());
            iconImage = ResourceLoader.loadImage(new StringBuffer().append("/u/ic_").append(GameConfig.themeIndex).toString());
            frameImage = ResourceLoader.loadImage("/u/w4");
            tabCount = 1;
            loadItemList(mapIndex(listIndex), true);
            break;
         case 4:
            tabCount = 1;
            // The save mode starts directly in the save panel: tab 5, row 0, subState 2.
            subState = 2;
            tabIndex = 5;
            listIndex = 0;
            itemIndex = 0;
            loadTabImages();
            images[0] = ResourceLoader.loadImage(new StringBuffer().append("/u/w0_").append(GameConfig.themeIndex).toString());
            // Column 4 of a save record is -1 for an empty slot, as paintStorageSlots also shows.
            // This picks the overwrite prompt or the plain save prompt.
            if (GameCanvas.saveData[GameCanvas.saveSlot][4] != -1) {
               dialogText = "确认覆盖存档?";
            } else {
               dialogText = "确认存档?";
            }

            confirmPending = false;
      }

      // Loaded for every mode. tryPaintMaterial draws from ResourceLoader.numberImages[2].
      digitImage = ResourceLoader.loadImage("/u/w3");
      images[1] = ResourceLoader.loadImage(new StringBuffer().append("/u/y_").append(GameConfig.themeIndex).toString());
      images[2] = ResourceLoader.loadImage(new StringBuffer().append("/u/n_").append(GameConfig.themeIndex).toString());
      images[3] = ResourceLoader.loadImage("/u/c");
      images[5] = ResourceLoader.loadImage("/u/mon");
      // Only modes 0 and 1 clear this entry again in releaseImages. The other modes leave the
      // loaded image in place after closing.
      ResourceLoader.numberImages[2] = ResourceLoader.loadImage("/u/n2");
      labelImage = ResourceLoader.loadImage("/u/nh");
   }

   /**
    * Reloads only the images whose paths depend on GameConfig.themeIndex, after the theme changes.
    * Mode 4 reloads just the two header images here.
    */
   private static void reloadButtonImages() {
      images[1] = ResourceLoader.loadImage(new StringBuffer().append("/u/y_").append(GameConfig.themeIndex).toString());
      images[2] = ResourceLoader.loadImage(new StringBuffer().append("/u/n_").append(GameConfig.themeIndex).toString());
      switch (screenMode) {
         case 0:
         case 3:
            images[0] = ResourceLoader.loadImage(new StringBuffer().append("/u/w0_").append(GameConfig.themeIndex).toString());
            break;
         case 1:
         case 2:
            images[0] = ResourceLoader.loadImage(new StringBuffer().append("/u/w5_").append(GameConfig.themeIndex).toString());
      }
   }

   /**
    * Drops every image reference so they can be collected when the menu closes. It is called right
    * before each GameCanvas.setState(returnState).
    */
   private static void releaseImages() {
      switch (screenMode) {
         case 0:
         case 1:
            for (int i = 0; i < ResourceLoader.numberImages.length; i++) {
               ResourceLoader.numberImages[i] = null;
            }
         // Modes 0 and 1 also clear ResourceLoader.numberImages, then fall through to the shared
         // cleanup.
         default:
            for (int i = 0; i < images.length; i++) {
               images[i] = null;
            }

            labelImage = null;
            portraitImage = null;
            digitImage = null;
            iconImage = null;
            frameImage = null;
      }
   }

   /**
    * Overlays are painted after the tab content so they sit on top. Each overlay painter also
    * consumes keys, so painting and input stay coupled for them.
    */
   public static void paint(Graphics g) {
      paintTabs(g);
      switch (tabIndex) {
         case 0:
            paintMainTab(g);
            break;
         case 1:
            paintItemTab(g);
            break;
         case 2:
         case 3:
         case 7:
         case 8:
            paintDetailTab(g);
            break;
         case 4:
            paintTaskList(g);
            break;
         case 5:
            paintSubMenu(g);
      }

      paintOptionDialog(g);
      paintMessage(g);
      paintAmount(g);
   }

   /**
    * Input runs in a fixed priority: an open message blocks everything, then the option dialog,
    * then the amount picker. Only when none are open does the tab strip or the active tab get the
    * keys.
    */
   public static void update() {
      if (!messageShown) {
         if (!actionOpen) {
            blinkTimer++;
            if (blinkTimer > 15) {
               blinkTimer = 0;
            }

            if (!amountOpen) {
               if (subState == -1) {
                  handleTabInput();
               } else {
                  switch (tabIndex) {
                     case 0:
                        updateMainTab();
                        break;
                     case 1:
                        updateItemTab();
                        break;
                     case 2:
                     case 3:
                     case 7:
                     case 8:
                        updateSubMenu();
                        break;
                     case 4:
                        updateTaskList();
                        break;
                     case 5:
                        updateTopMenu();
                  }
               }
            }
         }
      }
   }

   /**
    * Key handling while the tab strip has focus. Mode 0 cycles tabs 0 to 5 with wraparound, mode 1
    * swaps the two shop tabs, and the other modes cannot change tabs.
    */
   private static void handleTabInput() {
      if (GameCanvas.isKeyPressed(262144)) {
         // Closing from the tab strip releases images before switching state.
         releaseImages();
         GameCanvas.setState(returnState);
      } else if (GameCanvas.isKeyPressed(4112)) {
         switch (screenMode) {
            case 0:
               tabIndex--;
               if (tabIndex < 0) {
                  tabIndex = 5;
               }

               loadTabImages();
               // Tabs 2 and 3 show item lists, so currentItems is rebuilt for them. With listIndex
               // -1 this loads category 6.
               if (tabIndex == 2 || tabIndex == 3) {
                  loadItemList(mapIndex(listIndex), false);
               }
               break;
            case 1:
               // toggles between the buy (7) and sell (8) tabs
               tabIndex = 15 - tabIndex;
               loadItemList(mapIndex(listIndex), false);
         }
      } else if (GameCanvas.isKeyPressed(8256)) {
         switch (screenMode) {
            case 0:
               tabIndex++;
               if (tabIndex > 5) {
                  tabIndex = 0;
               }

               loadTabImages();
               if (tabIndex == 2 || tabIndex == 3) {
                  loadItemList(mapIndex(listIndex), false);
               }
               break;
            case 1:
               tabIndex = 15 - tabIndex;
               loadItemList(mapIndex(listIndex), false);
         }
      } else if (GameCanvas.isKeyPressed(229664)) {
         subState = 0;
         listIndex = 0;
         listScroll = 0;
         itemIndex = -1;
         if (tabIndex == 4) {
            animTimer = 0;
         } else if (tabIndex == 1) {
            itemIndex = 0;
         }
      }
   }

   /**
    * Maps a display row to an item category, with -1 mapping like row 0. For example, row 2 gives
    * category 0 and row 0 gives category 6.
    */
   private static int mapIndex(int idx) {
      return idx > -1 ? indexMap[idx] : indexMap[0];
   }

   /**
    * Status tab for the member in listIndex: portrait, level, stat bars, level bar and six stats
    * from maxStats, plus gold and energy.
    */
   private static void paintMainTab(Graphics g) {
      paintPortraitPanel(g, listIndex);
      paintIconRating(g, listIndex, 112, 95, 80);
      UiDrawer.drawStatBars(g, iconImage, 115, 121, listIndex, 50);
      UiDrawer.drawButton(g, 40, 162, 160, 76, 0);
      UiDrawer.drawImageRegion(g, digitImage, 0, 11, 24, 11, 0, 50, 170);
      UiDrawer.drawLevelBar(g, 81, 170, listIndex);
      paintCoinRow(g, 50, 186, (byte)0, listIndex);
      paintCoinRow(g, 125, 186, (byte)1, listIndex);
      paintCoinRow(g, 50, 202, (byte)5, listIndex);
      paintCoinRow(g, 125, 202, (byte)6, listIndex);
      paintCoinRow(g, 50, 218, (byte)7, listIndex);
      paintCoinRow(g, 125, 218, (byte)8, listIndex);
      paintCoins(g);
   }

   /**
    * Cycles the shown member through 0 to 3 with wraparound and reloads the portrait on each
    * change. Key mask 278532 returns focus to the tab strip.
    */
   private static void updateMainTab() {
      if (GameCanvas.isKeyPressed(278532)) {
         listIndex = -1;
         subState = -1;
         loadPortrait();
      } else if (GameCanvas.isKeyPressed(4112)) {
         listIndex--;
         if (listIndex < 0) {
            listIndex = 3;
         }

         loadPortrait();
      } else if (GameCanvas.isKeyPressed(8256)) {
         listIndex++;
         if (listIndex > 3) {
            listIndex = 0;
         }

         loadPortrait();
      }
   }

   /**
    * Equipment tab. In subState 2 only the candidate picker is drawn. Otherwise the member panel
    * and the six slot rows are drawn, with the current slot's item stats shown below the portrait
    * in subState 0.
    */
   private static void paintItemTab(Graphics g) {
      switch (subState) {
         case -1:
            break;
         case 0:
            paintEquipSlot(g, 40, 184, BattleParty.equipmentIndices[listIndex][itemIndex], (byte)itemIndex);
            break;
         case 2:
            UiDrawer.drawButton(g, 38, 83, 24, 24, 3);
            UiDrawer.drawImageRegion(
               g, iconImage, 0, slotIconTable[listIndex][itemIndex] * 20, 20, 20, 0, 40, 85
            );
            paintItemList(g, (byte)0);
            return;
         default:
            return;
      }

      paintPortraitPanel(g, listIndex);
      paintIconRating(g, listIndex, 40, 163, 60);

      // Six slot rows 25 px apart, each with the equipped item name and its slot icon. The row
      // matching itemIndex is highlighted.
      for (byte i = 0; i < 6; i++) {
         UiDrawer.drawButton(g, 102, 87 + i * 25, 100, 25, itemIndex == i ? 1 : 0);
         paintMaterialCellName(g, 127, 87 + i * 25 + 13 - GameConfig.halfFontHeight, i, listIndex);
         UiDrawer.drawImageRegion(
            g, iconImage, 0, 20 * slotIconTable[listIndex < 0 ? 0 : listIndex][i], 20, 20, 0, 105, 90 + i * 25
         );
      }

      paintCoins(g);
   }

   /**
    * Draws up to two stat lines for an item. If the column 2 stat was drawn, the column 3 stat
    * goes 15 px below it. Otherwise column 3 takes the first line.
    */
   private static void paintEquipSlot(Graphics g, int x, int y, byte itemId, byte category) {
      UiDrawer.drawButton(g, x, y, 60, 50, 0);
      if (itemId == -1) {
         UiDrawer.drawText(g, "空", x + 30, y + 25 - GameConfig.halfFontHeight, 17, 16777159);
      } else if (!tryPaintMaterial(g, x + 6, y + 12, category, itemId, 2)) {
         tryPaintMaterial(g, x + 6, y + 12, category, itemId, 3);
      } else {
         tryPaintMaterial(g, x + 6, y + 12 + 15, category, itemId, 3);
      }
   }

   /**
    * Equipment tab input. Moving up past slot 0 or pressing 262144 returns to the tab strip. Down
    * stops at slot 5. Left and right cycle members 0 to 2. Confirm opens the slot's option dialog.
    */
   private static void updateItemTab() {
      if (subState == 2) {
         updateItemDetail();
      } else if (GameCanvas.isKeyPressed(262144)) {
         listIndex = -1;
         itemIndex = -1;
         subState = -1;
         loadPortrait();
      } else if (GameCanvas.isKeyPressed(16388)) {
         itemIndex--;
         if (itemIndex < 0) {
            listIndex = -1;
            itemIndex = -1;
            subState = -1;
            loadPortrait();
         }
      } else if (!GameCanvas.isKeyPressed(33024)) {
         if (GameCanvas.isKeyPressed(4112)) {
            listIndex--;
            if (listIndex < 0) {
               listIndex = 2;
            }

            loadPortrait();
         } else if (GameCanvas.isKeyPressed(8256)) {
            listIndex++;
            if (listIndex > 2) {
               listIndex = 0;
            }

            loadPortrait();
         } else if (GameCanvas.isKeyPressed(196640)) {
            startOptionDialog();
         }
      } else if (itemIndex < 5) {
         itemIndex++;
      }
   }

   /**
    * Builds the picker list for slot tabType and member slot. Callers pass (itemIndex, listIndex),
    * meaning equipment slot and then member. A non-empty result switches to the picker (subState
    * 2). An empty one clears slotIndex and shows a message only when autoEnter is set.
    */
   private static void loadItems(byte tabType, byte slot, boolean autoEnter) {
      currentItems = BattleParty.getItemsFor(tabType, slot);
      itemCount = currentItems.length;
      if (itemCount > 0) {
         subState = 2;
         slotIndex = 0;
         scrollOffset = 0;
      } else {
         if (autoEnter) {
            showMessage("无可用装备", 16777159);
         }

         slotIndex = -1;
      }
   }

   /**
    * Picker input with a three-row window and wraparound. Example with 5 items: down from row 1 to
    * 2 scrolls to 1, to 3 scrolls to 2, to 4 stays at 2 because 2 + 3 is not below 5, and down
    * again wraps to row 0 with scroll 0. Up from row 0 wraps to row 4 with scroll 5 - 3 = 2.
    */
   private static void updateItemDetail() {
      if (GameCanvas.isKeyPressed(262144)) {
         subState = 0;
         slotIndex = -1;
      } else if (GameCanvas.isKeyPressed(16388)) {
         if (itemCount > 0) {
            slotIndex--;
            // Scrolls up once the selection reaches the top visible row while rows are hidden
            // above it.
            if (scrollOffset > 0 && slotIndex - scrollOffset < 1) {
               scrollOffset--;
            }

            if (slotIndex < 0) {
               slotIndex = (byte)(itemCount - 1);
               scrollOffset = (byte)(itemCount - 3);
               if (scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }
      } else if (GameCanvas.isKeyPressed(33024)) {
         if (itemCount > 0) {
            slotIndex++;
            if (scrollOffset + 3 < itemCount && slotIndex - scrollOffset >= 2) {
               scrollOffset++;
            }

            if (slotIndex > itemCount - 1) {
               slotIndex = 0;
               scrollOffset = 0;
            }
         }
      } else if (GameCanvas.isKeyPressed(196640) && itemCount > 0 && canEquip(listIndex)) {
         BattleParty.replaceEquipment((byte)listIndex, (byte)itemIndex, (byte)currentItems[slotIndex][0]);
         loadItems((byte)itemIndex, (byte)listIndex, false);
         showMessage("装备成功", 16777159);
      }
   }

   /**
    * List tabs (2, 3, 7, 8). Category icons go down the left side, the item list and info box in
    * the middle. Modes 2 and 3 show a single category icon because they stay on row 0.
    */
   private static void paintDetailTab(Graphics g) {
      if (screenMode == 3 || screenMode == 2) {
         UiDrawer.drawImageRegion(g, iconImage, 0, slotIcons[0] * 20, 20, 20, 0, 40, 85);
      } else {
         for (int i = 0; i < 8; i++) {
            UiDrawer.drawImageRegion(g, iconImage, 0, slotIcons[i] * 20, 20, 20, 0, 40, 85 + i * 19);
         }
      }

      // Info box style: 1 for inventory and synthesis in the main menu and battle mode, 2 (with
      // prices) for the shop modes.
      if (screenMode == 0 || screenMode == 3) {
         paintItemList(g, (byte)1);
      } else {
         paintItemList(g, (byte)2);
      }

      switch (subState) {
         case 0:
            if (listIndex > -1) {
               UiDrawer.drawButton(g, 38, 85 + listIndex * 19 - 2, 24, 24, 3);
               UiDrawer.drawImageRegion(g, iconImage, 0, slotIcons[listIndex] * 20, 20, 20, 0, 40, 85 + listIndex * 19);
               UiDrawer.drawButton(g, 62, 85 + listIndex * 19 - 2, 50, 25, 1);
               UiDrawer.drawText(g, categoryNames[listIndex], 87, 85 + listIndex * 19 - 2 + 13 - GameConfig.halfFontHeight, 17, 16777159);
            }
            break;
         case 1:
            UiDrawer.drawButton(g, 38, 85 + listIndex * 19 - 2, 24, 24, 3);
            UiDrawer.drawImageRegion(g, iconImage, 0, slotIcons[listIndex] * 20, 20, 20, 0, 40, 85 + listIndex * 19);
      }

      paintCoins(g);
   }

   private static void updateSubMenu() {
      switch (subState) {
         case 0:
            updateEquipList();
            break;
         case 1:
            updateMaterialList();
      }
   }

   /**
    * Category column input. Down stops at row 7 and up past row 0 returns to the tab strip. Every
    * move reloads currentItems, and confirm enters the item column only when the category has
    * items.
    */
   private static void updateEquipList() {
      if (GameCanvas.isKeyPressed(262144)) {
         if (screenMode != 2 && screenMode != 3) {
            listIndex = -1;
            itemIndex = -1;
            subState = -1;
            loadItemList(mapIndex(listIndex), false);
         } else {
            // In modes 2 and 3 this list is the whole screen, so backing out closes the menu
            // instead of returning to the tab strip.
            releaseImages();
            GameCanvas.setState(returnState);
            GameCanvas.needsRedraw = false;
         }
      } else if (GameCanvas.isKeyPressed(16388)) {
         listIndex--;
         // The reload runs before the range check. When listIndex drops to -1, currentItems is
         // loaded for category 6 through the mapIndex fallback.
         loadItemList(mapIndex(listIndex), false);
         if (listIndex < 0) {
            listIndex = -1;
            itemIndex = -1;
            subState = -1;
         }
      } else if (!GameCanvas.isKeyPressed(33024)) {
         if (GameCanvas.isKeyPressed(204896)) {
            if (itemCount > 0) {
               subState = 1;
               itemIndex = 0;
            } else {
               showMessage("无可选物品", 16777159);
            }
         }
      } else if (listIndex < 7) {
         listIndex++;
         loadItemList(mapIndex(listIndex), false);
      }
   }

   /**
    * Item column input, using the same three-row scrolling as updateItemDetail. Key mask 266256
    * steps back to the category column, or closes the menu in modes 2 and 3.
    */
   private static void updateMaterialList() {
      if (GameCanvas.isKeyPressed(266256)) {
         if (screenMode != 2 && screenMode != 3) {
            itemIndex = -1;
            subState = 0;
         } else {
            releaseImages();
            GameCanvas.setState(returnState);
            GameCanvas.needsRedraw = false;
         }
      } else if (GameCanvas.isKeyPressed(16388)) {
         itemIndex--;
         if (scrollOffset > 0 && itemIndex - scrollOffset < 1) {
            scrollOffset--;
         }

         if (itemIndex < 0) {
            itemIndex = (byte)(itemCount - 1);
            scrollOffset = (byte)(itemCount - 3);
            if (scrollOffset < 0) {
               scrollOffset = 0;
            }
         }
      } else if (!GameCanvas.isKeyPressed(33024)) {
         if (GameCanvas.isKeyPressed(196640)) {
            if (itemIndex < 0) {
               return;
            }

            // Confirm depends on the tab. Synthesis recomputes the material flags before opening
            // its dialog. The shop tabs go straight to the amount picker as buy or sell. The
            // inventory tab opens the option dialog.
            switch (tabIndex) {
               case 3:
                  checkMaterials();
                  break;
               case 7:
                  startAmount(1);
                  return;
               case 8:
                  startAmount(2);
                  return;
            }

            startOptionDialog();
         }
      } else {
         itemIndex++;
         if (scrollOffset + 3 < itemCount && itemIndex - scrollOffset >= 2) {
            scrollOffset++;
         }

         if (itemIndex > itemCount - 1) {
            itemIndex = 0;
            scrollOffset = 0;
         }
      }
   }

   /**
    * Picks the table for the tab: the shop list for tab 7, the synthesis recipes for tab 3, and
    * the party inventory otherwise, which is why tab 8 sells from inventory. With message set, the
    * selection is kept if still in range or reset to row 0. An empty list shows a message and
    * drops back to the category column.
    */
   private static void loadItemList(int idx, boolean message) {
      if (tabIndex == 7) {
         currentItems = BattleParty.shopItems[idx];
      } else if (tabIndex == 3) {
         currentItems = BattleParty.synthesisTable[idx];
      } else {
         currentItems = BattleParty.inventory[idx];
      }

      itemCount = currentItems.length;
      if (message) {
         if (itemCount > 0) {
            if (itemIndex < 0 || itemIndex > itemCount - 1) {
               itemIndex = 0;
               scrollOffset = 0;
            }
         } else {
            showMessage("无可用装备", 16777159);
            subState = 0;
            itemIndex = -1;
            scrollOffset = 0;
         }
      } else {
         itemIndex = -1;
         scrollOffset = 0;
      }
   }

   /**
    * Rows run from newest to oldest. Display position p reads Effects.names at 2 * (taskCount
    * - p), so only even indices are used.
    */
   private static void paintTaskList(Graphics g) {
      // The bar covers taskCount + 1 rows, matching the range listIndex can reach in
      // updateTaskList.
      UiDrawer.drawScrollBar(g, 188, 90, 7, 140, GameCanvas.taskCount + 1, listIndex);

      for (int i = 0; i < 6; i++) {
         UiDrawer.drawButton(g, 60, 90 + i * 27, 120, 26, listIndex - listScroll == i ? 1 : 0);
         // Example: with taskCount 4, the top row reads index 8 and position 5 reads -2,
         // which draws an empty row.
         int taskIndex = GameCanvas.taskCount - (listScroll + i);
         taskIndex <<= 1;
         if (taskIndex >= 0) {
            UiDrawer.drawText(
               g,
               Effects.names[taskIndex],
               120,
               90 + i * 27 + 14 - GameConfig.halfFontHeight,
               17,
               listScroll + i == 0 ? 16777159 : 11184810
            );
         } else {
            UiDrawer.drawText(g, "空", 120, 90 + i * 27 + 14 - GameConfig.halfFontHeight, 17, 11184810);
         }
      }

      if (animTimer < 30) {
         UiDrawer.drawPanel(g, 37, 140, 166, 40, 1);
         UiDrawer.drawText(g, "确认键查看详细", 120, 160 - GameConfig.halfFontHeight, 17, 16777159);
      }
   }

   /**
    * Task tab input. Any navigation hides the hint by setting animTimer to 30 or more. Down stops
    * at listIndex == taskCount, and up past row 0 returns to the tab strip.
    */
   private static void updateTaskList() {
      if (animTimer < 30) {
         animTimer++;
      }

      if (GameCanvas.isKeyPressed(262144)) {
         animTimer = 100;
         listIndex = -1;
         subState = -1;
      } else if (GameCanvas.isKeyPressed(196640)) {
         animTimer = 30;
         // This uses the same newest-first mapping as paintTaskList.
         GameCanvas.showTask(GameCanvas.taskCount - listIndex);
      } else if (GameCanvas.isKeyPressed(16388)) {
         animTimer = 30;
         listIndex--;
         if (listScroll > 0 && listIndex - listScroll < 1) {
            listScroll--;
         }

         if (listIndex < 0) {
            animTimer = 100;
            listIndex = -1;
            subState = -1;
         }
      } else if (GameCanvas.isKeyPressed(33024)) {
         animTimer = 30;
         if (listIndex < GameCanvas.taskCount) {
            listIndex++;
            // The list holds taskCount + 1 rows in a 6-row window. It scrolls once the
            // selection reaches the fifth visible row and more rows remain below.
            if (listScroll + 6 < GameCanvas.taskCount + 1 && listIndex - listScroll >= 5) {
               // Example with taskCount 7 (8 rows): reaching row 5 scrolls to 1, row 6 scrolls to
               // 2, and row 7 stays at 2 because 2 + 6 is not below 8, so rows 2 to 7 are visible.
               listScroll++;
            }
         }
      }
   }

   /**
    * Settings tab. In subState 2 the panel for the selected row is drawn. Otherwise the four menu
    * rows are drawn 35 px apart, each labelled from iconImage.
    */
   private static void paintSubMenu(Graphics g) {
      if (subState == 2) {
         switch (listIndex) {
            case 0:
               UiDrawer.drawButton(g, 40, 130, 160, 60, 2);
               UiDrawer.drawText(g, dialogText, 120, 160 + GameConfig.halfFontHeight, 33, 16777159);
               break;
            case 1:
               paintVolume(g);
               break;
            case 2:
               paintThemeChooser(g);
               break;
            case 3:
               UiDrawer.drawButton(g, 40, 130, 160, 60, 2);
               UiDrawer.drawText(g, "确认返回主菜单?", 120, 160 + GameConfig.halfFontHeight, 33, 16777159);
         }
      } else {
         for (byte i = 0; i < 4; i++) {
            paintMaterialCell(g, 80, 102 + i * 35, 80, iconImage, i, listIndex == i ? 1 : 0);
         }
      }
   }

   /**
    * Settings input. subState 2 handles the open panel for rows 0 to 3. Otherwise up, down and
    * confirm move through and open the four rows, and 262144 or moving above row 0 returns to the
    * tab strip.
    */
   private static void updateTopMenu() {
      if (subState == 2) {
         switch (listIndex) {
            case 0:
               // After archive has run, the result text is showing and key mask 458784 closes it.
               // Mode 4 exits the menu because the save panel is the only content there.
               if (confirmPending) {
                  if (GameCanvas.isKeyPressed(458784)) {
                     if (screenMode == 4) {
                        releaseImages();
                        GameCanvas.setState(returnState);
                     } else {
                        subState = 0;
                        itemIndex = -1;
                     }
                  }
               } else if (GameCanvas.isKeyPressed(196640)) {
                  archive((byte)GameCanvas.saveSlot);
               } else if (GameCanvas.isKeyPressed(262144)) {
                  if (screenMode == 4) {
                     releaseImages();
                     GameCanvas.setState(returnState);
                  } else {
                     subState = 0;
                     itemIndex = -1;
                  }
               }
               break;
            case 1:
               if (GameCanvas.isKeyPressed(458784)) {
                  subState = 0;
                  itemIndex = -1;
               } else if (GameCanvas.isKeyPressed(8256)) {
                  // Volume moves in steps between 0 and 8, and each change is pushed to the audio
                  // side right away through applyVolume.
                  if (ResourceLoader.volumeLevel < 8) {
                     ResourceLoader.volumeLevel++;
                     ResourceLoader.applyVolume(ResourceLoader.volumeTable);
                  }
               } else if (GameCanvas.isKeyPressed(4112) && ResourceLoader.volumeLevel > 0) {
                  ResourceLoader.volumeLevel--;
                  ResourceLoader.applyVolume(ResourceLoader.volumeTable);
               }
               break;
            case 2:
               if (GameCanvas.isKeyPressed(458784)) {
                  subState = 0;
                  itemIndex = -1;
               } else if (GameCanvas.isKeyPressed(8256)) {
                  // Theme cycles 0 to 3 with wraparound. applyTheme runs before the reload because
                  // the reloaded image paths include themeIndex.
                  GameConfig.themeIndex++;
                  if (GameConfig.themeIndex > 3) {
                     GameConfig.themeIndex = 0;
                  }

                  GameConfig.applyTheme();
                  reloadButtonImages();
               } else if (GameCanvas.isKeyPressed(4112)) {
                  GameConfig.themeIndex--;
                  if (GameConfig.themeIndex < 0) {
                     GameConfig.themeIndex = 3;
                  }

                  GameConfig.applyTheme();
                  reloadButtonImages();
               }
               break;
            case 3:
               if (!GameCanvas.isKeyPressed(262144)) {
                  if (GameCanvas.isKeyPressed(196640)) {
                     // This row leaves the menu by switching to state 13 directly instead of
                     // returnState.
                     GameCanvas.setState((byte)13);
                  }
               } else {
                  subState = 0;
                  itemIndex = -1;
               }
         }
      } else if (GameCanvas.isKeyPressed(262144)) {
         listIndex = -1;
         subState = -1;
      } else if (GameCanvas.isKeyPressed(16388)) {
         listIndex--;
         if (listIndex < 0) {
            listIndex = -1;
            subState = -1;
         }
      } else if (!GameCanvas.isKeyPressed(33024)) {
         if (GameCanvas.isKeyPressed(196640)) {
            subState = 2;
            itemIndex = 0;
            if (listIndex == 0) {
               // Saving is offered only when hasFeature(7) passes. Otherwise showPurchase(-3, true)
               // runs and the menu stays on the list.
               if (GameCanvas.hasFeature(7)) {
                  if (GameCanvas.saveData[GameCanvas.saveSlot][4] != -1) {
                     dialogText = "确认覆盖存档?";
                  } else {
                     dialogText = "确认存档?";
                  }

                  confirmPending = false;
               } else {
                  GameCanvas.showPurchase(-3, true);
                  subState = 0;
                  itemIndex = -1;
               }
            }
         }
      } else if (listIndex < 3) {
         listIndex++;
      }
   }

   /**
    * Draws the two save slots side by side, 84 px apart. Column 4 of a record is its last used
    * entry index, so entries 0 to saveData[i][4] are drawn 28 px apart. Each entry picks its
    * labelImage row from saveData[i][j] and its number from column saveData[i][j] + 5. For
    * example, a value of 1 in column 4 draws two rows, at y 120 and 148.
    */
   public static void paintStorageSlots(Graphics g, byte slotSelected) {
      for (int i = 0; i < 2; i++) {
         UiDrawer.drawButton(g, 38 + i * 84, 85, 80, 150, slotSelected == i ? 1 : 0);
         if (GameCanvas.saveData[i][4] != -1) {
            for (int j = 0; j <= GameCanvas.saveData[i][4]; j++) {
               UiDrawer.drawImageRegion(
                  g, labelImage, 0, 11 * GameCanvas.saveData[i][j], 48, 11, 0, 38 + i * 84 + 8 + 20, 120 + j * 28
               );
               UiDrawer.drawImageRegion(g, digitImage, 0, 0, 48, 11, 0, 38 + i * 84 + 8 + 20, 134 + j * 28);
               UiDrawer.drawNumber(
                  g, GameCanvas.saveData[i][GameCanvas.saveData[i][j] + 5], 38 + i * 84 + 8 + 20 + 24 + 2, 136 + j * 28, 2, 0
               );
            }
         } else {
            UiDrawer.drawText(g, "空", 38 + i * 84 + 40, 160 - GameConfig.halfFontHeight, 17, 16777159);
         }

         UiDrawer.drawImageRegion(g, iconImage, 0, 0, 24, 11, 0, 63 + 84 * i, 100);
         UiDrawer.drawNumber(g, i + 1, 88 + i * 84, 103, 2, 0);
      }
   }

   /**
    * commitSaves runs before writing, and the record name is chosen by slot. Setting
    * confirmPending makes updateTopMenu treat the next key as closing the result text instead of
    * saving again.
    */
   private static void archive(byte slot) {
      confirmPending = true;
      GameCanvas.commitSaves();
      switch (slot) {
         case 0:
            if (GameCanvas.saveGame("xx_l1")) {
               dialogText = "存档成功";
            } else {
               dialogText = "存档失败";
            }
            break;
         case 1:
            if (GameCanvas.saveGame("xx_l2")) {
               dialogText = "存档成功";
            } else {
               dialogText = "存档失败";
            }
      }
   }

   /**
    * Writes the current slot without touching the dialog state. It runs after every synthesis
    * attempt, whether it succeeds or fails.
    */
   public static void verifyArchive() {
      switch (GameCanvas.saveSlot) {
         case 0:
            GameCanvas.saveGame("xx_l1");
            break;
         case 1:
            GameCanvas.saveGame("xx_l2");
      }
   }

   /**
    * Eight bars 10 px apart with heights 2, 4, ..., 16. The top of bar i is 161 + (7 - i) * 2 and
    * its height is (1 + i) * 2, so every bar ends at y 177. Bars below volumeLevel are filled with
    * the lit color.
    */
   public static void paintVolume(Graphics g) {
      UiDrawer.drawButton(g, 50, 130, 140, 60, 2);
      UiDrawer.drawText(g, "音乐控制", 120, 159, 33, 16777159);

      for (int i = 0; i < 8; i++) {
         UiDrawer.fillFrame(
            g, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, i < ResourceLoader.volumeLevel ? 16776960 : 0
         );
      }

      paintArrows(g, 70, 160, 100, blinkTimer >> 3, false);
   }

   public static void paintThemeChooser(Graphics g) {
      UiDrawer.drawButton(g, 50, 130, 140, 60, 2);
      UiDrawer.drawText(g, "选择主题", 120, 159, 33, 16777159);
      // The highlight frame is 2 px left of swatch themeIndex, so it encloses the 20 px swatch
      // inside its 24 px box.
      UiDrawer.drawPanel(g, 76 + GameConfig.themeIndex * 22 - 2, 161, 24, 24, 0);

      for (int i = 0; i < 4; i++) {
         UiDrawer.fillFrame(g, 76 + i * 22, 163, 20, 20, GameConfig.accentColors[i]);
      }

      paintArrows(g, 70, 160, 100, blinkTimer >> 3, false);
   }

   /**
    * Draws the window frame and header, then the tab strip. Modes 3 and 4 show one fixed label and
    * return. The other modes draw tabCount tabs 28 px apart, raising the selected one and nudging
    * its label by the pulse only while the strip has focus.
    */
   private static void paintTabs(Graphics g) {
      int pulse = 0;
      if (subState == -1) {
         pulse = blinkTimer >> 3;
      }

      paintFrame(g);
      g.setColor(GameConfig.frameColor);
      g.fillRect(34, 60, 172, 21);
      paintHeader(g);
      int offset = 0;
      switch (screenMode) {
         case 1:
         case 2:
            // Shop tabs 7 and 8 are drawn as headers 0 and 1, so tabIndex - 7 gives the header
            // position.
            offset = 7;
            break;
         case 3:
            UiDrawer.fillFrame(g, 37, 61, 26, 20, GameConfig.bgColor);
            UiDrawer.drawImageRegion(g, images[0], 0, 26, 36, 13, 0, 37, 63);
            return;
         case 4:
            UiDrawer.fillFrame(g, 37, 61, 26, 20, GameConfig.bgColor);
            UiDrawer.drawImageRegion(g, images[0], 0, 65, 36, 13, 0, 37, 63);
            return;
      }

      for (int i = 0; i < tabCount; i++) {
         if (i == tabIndex - offset) {
            UiDrawer.fillFrame(g, 36 + 28 * i + 1, 61, 26, 20, GameConfig.bgColor);
            UiDrawer.drawImageRegion(g, images[0], 0, 13 * i, 36, 13, 0, 36 + 28 * i + 1, 63 + pulse);
         } else {
            UiDrawer.drawButton(g, 36 + 28 * i, 62, 28, 19, 2);
            UiDrawer.drawImageRegion(g, images[0], 0, 13 * i, 36, 13, 0, 36 + 28 * i + 1, 65);
         }
      }
   }

   /**
    * Draws three visible rows from scrollOffset plus the info box for the selected row. Mode 0 is
    * the equipment picker, which uses slotIndex as the selection and itemIndex as the category.
    * Shop and synthesis rows show names only, and inventory rows append "x" and the count.
    */
   private static void paintItemList(Graphics g, byte mode) {
      String label = "空";
      int idx = itemIndex;
      int typeIdx = mapIndex(listIndex);
      if (mode == 0) {
         idx = slotIndex;
         typeIdx = itemIndex;
      }

      for (int i = scrollOffset; i < scrollOffset + 3; i++) {
         UiDrawer.drawButton(g, 65, 85 + (i - scrollOffset) * 30, 120, 26, idx == i ? 1 : 0);
         if (i < itemCount) {
            if (tabIndex == 7 || tabIndex == 3) {
               label = BattleParty.itemNames[typeIdx][currentItems[i][0]];
            } else {
               label = new StringBuffer()
                  .append(BattleParty.itemNames[typeIdx][currentItems[i][0]])
                  .append("x")
                  .append(currentItems[i][1])
                  .toString();
            }
         } else {
            label = "空";
         }

         UiDrawer.drawText(
            g, label, 125, 85 + (i - scrollOffset) * 30 + 14 - GameConfig.halfFontHeight, 17, 16777159
         );
      }

      // An empty list reuses the last label (the empty marker) in the info box and skips the
      // scroll bar.
      if (itemCount <= 0) {
         UiDrawer.drawButton(g, 65, 177, 120, 51, 0);
         UiDrawer.drawText(g, label, 125, 203 - GameConfig.halfFontHeight, 17, 16777159);
      } else {
         // With no selection (-1), the info box describes row 0.
         paintNameRow(g, listIndex, 65, 177, typeIdx, currentItems[idx < 0 ? 0 : idx][0], mode);
         UiDrawer.drawScrollBar(g, 191, 85, 7, 90, itemCount, idx);
      }
   }

   /**
    * Synthesis recipe panel: result name, required material from category 7 with its count,
    * optional extra ingredient, and the success rate or a shortage text. Each requirement is
    * greyed out when its flag from checkMaterials is false.
    */
   private static void paintMaterialInfo(Graphics g, int startY) {
      int idx = itemIndex;
      int typeIdx = mapIndex(listIndex);
      UiDrawer.drawButton(g, 60, startY, 120, 26, 1);
      UiDrawer.drawText(
         g, BattleParty.itemNames[typeIdx][currentItems[idx][0]], 120, startY + 14 - GameConfig.halfFontHeight, 17, 16777159
      );
      startY += 27;
      UiDrawer.drawButton(g, 60, startY, 120, 78, 0);
      UiDrawer.drawText(g, "需要物品：", 65, startY + 14 - GameConfig.halfFontHeight, 20, 16777159);
      startY += 26;
      UiDrawer.drawText(
         g,
         new StringBuffer()
            .append(BattleParty.itemNames[7][currentItems[idx][1]])
            .append("x")
            .append(currentItems[idx][2])
            .toString(),
         120,
         startY + 14 - GameConfig.halfFontHeight,
         17,
         meetsRequirement ? 16777159 : 11184810
      );
      startY += 26;
      if (currentItems[idx][3] > -1) {
         UiDrawer.drawText(
            g,
            new StringBuffer().append(BattleParty.itemNames[typeIdx][currentItems[idx][3]]).append("x1").toString(),
            120,
            startY + 14 - GameConfig.halfFontHeight,
            17,
            hasMaterial ? 16777159 : 11184810
         );
      }

      startY += 27;
      UiDrawer.drawButton(g, 60, startY, 120, 26, 1);
      if (meetsRequirement && hasMaterial) {
         UiDrawer.drawText(
            g,
            new StringBuffer().append("成功率:").append(currentItems[idx][4]).append("%").toString(),
            120,
            startY + 14 - GameConfig.halfFontHeight,
            17,
            16777159
         );
      } else {
         UiDrawer.drawText(g, "材料不足", 120, startY + 14 - GameConfig.halfFontHeight, 17, 16711680);
      }

      if (synthReady) {
         UiDrawer.drawPanel(g, 40, 145, 160, 30, 1);
         UiDrawer.drawText(g, "确认合成?", 120, 160 - GameConfig.halfFontHeight, 17, 16711680);
      }
   }

   /**
    * Recomputes the flags for the selected recipe. Only the first inventory row matching the
    * material id decides meetsRequirement, and it passes when that row's count is at least the
    * required count. For example, needing id 3 x2 with a row {3, 1} fails. The extra ingredient
    * only needs to be present. A recipe without one (-1) always passes that check.
    */
   private static void checkMaterials() {
      synthReady = false;
      meetsRequirement = false;
      hasMaterial = false;
      int idx = itemIndex;
      int typeIdx = mapIndex(listIndex);
      if (BattleParty.inventory[7] != null) {
         for (int i = 0; i < BattleParty.inventory[7].length; i++) {
            if (currentItems[idx][1] == BattleParty.inventory[7][i][0]) {
               if (currentItems[idx][2] <= BattleParty.inventory[7][i][1]) {
                  meetsRequirement = true;
                  break;
               }

               meetsRequirement = false;
               break;
            }
         }
      }

      if (currentItems[idx][3] > -1) {
         if (BattleParty.inventory[typeIdx] != null) {
            for (int i = 0; i < BattleParty.inventory[typeIdx].length; i++) {
               if (currentItems[idx][3] == BattleParty.inventory[typeIdx][i][0]) {
                  hasMaterial = true;
                  break;
               }
            }
         }
      } else {
         hasMaterial = true;
      }
   }

   /**
    * Info box for one item. Mode 2 adds a price line, mode 1 a small offset, and a member label
    * row is added when the item's column 0 is set. Then it draws a stat comparison for member
    * (mode 0), a fixed text for category 7 or category 6 item 12 (mode 1), or the item's own stat
    * lines.
    */
   private static void paintNameRow(
      Graphics g, int member, int x, int y, int category, int item, byte mode
   ) {
      UiDrawer.drawButton(g, x, y, 120, 51, 0);
      byte offset = 0;
      if (mode == 2) {
         // The price matches updateAmountPrice: the base value in column 1, times 4 on the buy
         // tab. For example, a base of 25 shows 100 when buying and 25 when selling.
         int value = BattleParty.itemStats[category][item][1];
         if (tabIndex == 7) {
            value *= 4;
         }

         UiDrawer.drawImageRegion(g, images[5], 0, 0, 13, 14, 0, 48 + x + 10, y + 4);
         UiDrawer.drawImageRegion(g, images[0], 0, 13 * (tabIndex - 7), 24, 13, 0, x + 5, y + 4);
         UiDrawer.drawImageRegion(g, frameImage, 0, 66, 24, 11, 0, 24 + x + 5, y + 5);
         UiDrawer.drawNumber(g, value, 48 + x + 12 + 18, y + 8, 2, 20);
         offset = 15;
      } else if (mode == 1) {
         offset = 8;
      }

      // Column 0 holds the same value startMaterialSelect uses as forcedSlot. When it is set, the
      // matching labelImage row is drawn and later lines shift down 15 px.
      if (BattleParty.itemStats[category][item][0] != -1) {
         UiDrawer.resetClip(g);
         UiDrawer.drawImageRegion(
            g, labelImage, 0, 11 * BattleParty.itemStats[category][item][0], 36, 11, 0, x + 5, y + 5 + offset
         );
         UiDrawer.drawImageRegion(g, frameImage, 0, 55, 48, 11, 0, x + 5 + 36, y + 5 + offset);
         offset += 15;
      }

      if (mode == 0) {
         paintStatRow(g, member, category, item, x + 6, y + 5 + offset, BattleParty.slotStatMap[category][0], 2);
         paintStatRow(
            g, member, category, item, x + 6, y + 5 + (byte)(offset + 15), BattleParty.slotStatMap[category][1], 3
         );
      } else if (mode == 1 && category == 7) {
         UiDrawer.drawText(g, "合成材料", 125, 203 - GameConfig.halfFontHeight, 17, 16777159);
      } else if (mode == 1 && category == 6 && item == 12) {
         UiDrawer.drawText(g, "怒气全满", 125, 203 - GameConfig.halfFontHeight, 17, 16777159);
      } else {
         if (!tryPaintMaterial(g, x + 6, y + 5 + offset, category, item, 2)) {
            tryPaintMaterial(g, x + 6, y + 5 + offset, category, item, 3);
         } else {
            tryPaintMaterial(g, 122, y + 5 + offset, category, item, 3);
         }
      }
   }

   /**
    * Shows the current value of a stat and the value it would have with this item, plus a marker.
    * Stats 9 and 10 add the item to currentStats, capped at maxStats. Other stats swap the bonus
    * of the equipped item in this category for the new one. Example: max 120, equipped bonus 10,
    * new bonus 15 gives 125, so the marker for an increase is drawn.
    */
   private static void paintStatRow(Graphics g, int member, int category, int item, int x, int y, byte stat, int column) {
      if (stat < 0) {
         return;
      }

      // Negative bonuses count as 0 in the comparison, and so do equipped ones below.
      short compared = BattleParty.itemStats[category][item][column] < 0 ? 0 : BattleParty.itemStats[category][item][column];
      int target = 0;
      int base = 0;
      switch (stat) {
         case 9:
            target = BattleParty.currentStats[member][2] + compared;
            base = BattleParty.currentStats[member][2];
            if (target > BattleParty.maxStats[member][2]) {
               target = BattleParty.maxStats[member][2];
            }
            break;
         case 10:
            target = BattleParty.currentStats[member][3] + compared;
            base = BattleParty.currentStats[member][3];
            if (target > BattleParty.maxStats[member][3]) {
               target = BattleParty.maxStats[member][3];
            }
            break;
         default:
            // replace the currently equipped item's bonus with the compared one
            if (BattleParty.equipmentIndices[member][category] > -1) {
               short equipped = BattleParty.itemStats[category][BattleParty.equipmentIndices[member][category]][column];
               equipped = equipped < 0 ? 0 : equipped;
               target = BattleParty.maxStats[member][stat] - equipped + compared;
            } else {
               target = BattleParty.maxStats[member][stat] + compared;
            }
            base = BattleParty.maxStats[member][stat];
      }

      UiDrawer.drawImageRegion(
         g, digitImage, 0, 11 * statIconIndex[stat], 48, 11, 0, x, y
      );
      UiDrawer.drawNumber(g, base, x + 24 + 2 + 20, y + 3, 2, 24);
      // The marker is taken from images[3] at x 11 when the value drops, x 0 when it rises and x
      // 22 when it is unchanged.
      if (target < base) {
         UiDrawer.drawImageRegion(g, images[3], 11, 11, 11, 11, 0, x + 24 + 2 + 21, y);
         UiDrawer.drawNumber(g, target, x + 24 + 2 + 33, y + 3, 2, 20);
      } else if (target > base) {
         UiDrawer.drawImageRegion(g, images[3], 0, 11, 11, 11, 0, x + 24 + 2 + 21, y);
         UiDrawer.drawNumber(g, target, x + 24 + 2 + 33, y + 3, 2, 20);
      } else {
         UiDrawer.drawImageRegion(g, images[3], 22, 11, 11, 11, 0, x + 24 + 2 + 21, y);
         UiDrawer.drawNumber(g, target, x + 24 + 2 + 33, y + 3, 2, 20);
      }
   }

   /**
    * Draws the stat in column (2 or 3) only when the category maps that column to a stat and the
    * item's value is positive. The return value tells callers whether a line was used, so they can
    * place the next one.
    */
   private static boolean tryPaintMaterial(Graphics g, int x, int y, int category, int item, int column) {
      if (BattleParty.slotStatMap[category][column - 2] > -1 && BattleParty.itemStats[category][item][column] > 0) {
         UiDrawer.drawImageRegion(
            g, digitImage, 0, 11 * statIconIndex[BattleParty.slotStatMap[category][column - 2]], 48, 11, 0, x, y
         );
         UiDrawer.drawNumber(g, BattleParty.itemStats[category][item][column], x + 24 + 7, y + 3, 2, 20);
         UiDrawer.drawImageRegion(g, ResourceLoader.numberImages[2], 65, 0, 5, 7, 0, x + 24 + 2, y + 3);
         return true;
      } else {
         return false;
      }
   }

   public static void paintFrame(Graphics g) {
      UiDrawer.fillFrame(g, 32, 58, 176, 204, GameConfig.bgColor);
      g.setColor(GameConfig.frameColor);
      g.drawRect(33, 59, 173, 201);
      g.setColor(GameConfig.shadeColor);
      g.drawRect(34, 60, 171, 199);
   }

   /**
    * Member portrait box. Arrows and a raised style appear only in subState 0. In any other state
    * slot is forced to 0, so the first member is shown.
    */
   private static void paintPortraitPanel(Graphics g, int slot) {
      int pulse = 0;
      if (subState == 0) {
         pulse = 1;
         paintArrows(g, 50, 113, 42, blinkTimer >> 3, false);
      } else {
         slot = 0;
      }

      UiDrawer.drawButton(g, 50, 85, 42, 56, pulse + 2);
      if (portraitImage != null) {
         UiDrawer.drawImageWithTransform(
            g, portraitImage, 0, 32 + portraitOffsets[slot << 1], 58 + portraitOffsets[(slot << 1) + 1], 0
         );
      }

      paintIconButton(g, (byte)slot, pulse, 46, 142);
   }

   private static void paintIconButton(Graphics g, int index, int state, int x, int y) {
      UiDrawer.drawButton(g, x, y, 50, 17, state);
      UiDrawer.drawImageRegion(g, labelImage, 0, 11 * index, 36, 11, 0, x + 7, y + 3);
   }

   /**
    * The level is centred in the space right of the icon: x + 30 + ((width - 34) >> 1). With width
    * 80 that is x + 53.
    */
   private static void paintIconRating(Graphics g, int member, int x, int y, int width) {
      if (member < 0) {
         member = 0;
      }

      UiDrawer.drawButton(g, x, y, width, 17, 0);
      UiDrawer.drawImageRegion(g, digitImage, 0, 0, 24, 11, 0, x + 6, y + 3);
      UiDrawer.drawNumber(g, BattleParty.getLevel((byte)member), x + 24 + 6 + (width - 24 - 10 >> 1), y + 5, 2, 17);
   }

   /**
    * Shows maxStats for the given stat, with -1 treated as member 0.
    */
   private static void paintCoinRow(Graphics g, int x, int y, byte stat, int member) {
      if (member < 0) {
         member = 0;
      }

      UiDrawer.drawImageRegion(g, digitImage, 0, 11 * statIconIndex[stat], 24, 11, 0, x, y);
      UiDrawer.drawNumber(g, BattleParty.maxStats[member][stat], x + 24 + 6, y + 2, 2, 20);
   }

   /**
    * Draws the name of the item the member has in this slot, or the empty marker when the slot
    * holds -1.
    */
   private static void paintMaterialCellName(Graphics g, int x, int y, byte slotType, int member) {
      if (member < 0) {
         member = 0;
      }

      String label = "空";
      if (BattleParty.equipmentIndices[member][slotType] != -1) {
         label = BattleParty.itemNames[slotType][BattleParty.equipmentIndices[member][slotType]];
      }

      UiDrawer.drawText(g, label, x, y, 20, 16777159);
   }

   /**
    * Gold and energy boxes along the bottom, shared by most tabs.
    */
   public static void paintCoins(Graphics g) {
      UiDrawer.drawButton(g, 60, 238, 80, 20, 0);
      UiDrawer.drawImageRegion(g, images[5], 0, 0, 13, 14, 0, 65, 241);
      UiDrawer.drawNumber(g, BattleParty.getGold(), 108, 252, 2, 33);
      UiDrawer.drawButton(g, 140, 238, 40, 20, 0);
      UiDrawer.drawImageRegion(g, images[5], 13, 0, 13, 14, 0, 145, 241);
      UiDrawer.drawNumber(g, BattleParty.getEnergy(), 168, 252, 2, 33);
   }

   public static void paintMaterialInfoCoins(Graphics g, int y, int amount) {
      UiDrawer.drawButton(g, 80, y, 80, 19, 0);
      UiDrawer.drawImageRegion(g, images[5], 0, 0, 13, 14, 0, 90, y + 3);
      UiDrawer.drawNumber(g, amount, 130, y + 14, 2, 33);
   }

   /**
    * Opens a modal message. Because update ignores input while messageShown is true, the caller's
    * current action finishes before the message takes over. The message closes on the next key
    * press seen in paintMessage.
    */
   public static void showMessage(String msg, int color) {
      messageShown = true;
      messageText = msg;
      messageColor = color;
      GameCanvas.clearKeys();
   }

   public static void paintMessage(Graphics g) {
      if (messageShown) {
         UiDrawer.drawPanel(g, 42, 140, 156, 40, 1);
         UiDrawer.drawText(g, messageText, 120, 160 - GameConfig.halfFontHeight, 17, messageColor);
         // The message is dismissed from paint. When SMS is enabled and the text ends with this
         // suffix, dismissing it also calls showPurchase(-6, true).
         if (GameCanvas.isAnyPressed()) {
            messageShown = false;
            GameCanvas.clearKeys();
            if (GameCanvas.smsEnabled && messageText.endsWith("金币不足")) {
               GameCanvas.showPurchase(-6, true);
            }
         }
      }
   }

   /**
    * Opens the amount picker at 1. Discard and sell cap the amount at the owned count in column 1,
    * and buy caps it at 99. The prompt text is kept in messageText, which is shared with the
    * message overlay.
    */
   private static void startAmount(int type) {
      actionOpen = false;
      amountOpen = true;
      amountAction = (byte)type;
      amountValue = 1;
      switch (amountAction) {
         case 0:
            amountMax = currentItems[itemIndex][1];
            messageText = "丢弃数量";
            break;
         case 1:
            amountMax = 99;
            messageText = "购买数量";
            break;
         case 2:
            amountMax = currentItems[itemIndex][1];
            messageText = "卖出数量";
      }

      updateAmountPrice();
      GameCanvas.clearKeys();
   }

   /**
    * Draws the picker and then handles its keys. Arrows appear only when more than one amount is
    * possible.
    */
   private static void paintAmount(Graphics g) {
      if (amountOpen) {
         UiDrawer.drawPanel(g, 47, 81, 146, 158, 1);
         UiDrawer.drawText(g, messageText, 120, 150, 33, 16777159);
         if (amountMax > 1) {
            paintArrows(g, 105, 155, 30, blinkTimer >> 3, false);
         }

         UiDrawer.drawNumber(g, amountValue, 120, 160, 2, 3);
         if (amountPrice > 0) {
            paintMaterialInfoCoins(g, 180, amountPrice);
         }

         updateAmount();
      }
   }

   /**
    * Left and right wrap the amount within 1 to amountMax. On confirm, a failed buy (adjustGold
    * refuses the charge) shows a message and adds nothing. A successful buy adds amountValue
    * items. A sell pays first and then falls through with a discard to remove the items. Example:
    * selling 3 at a base of 25 pays 75 and removes 3. Each path reloads the list with the message
    * flag.
    */
   private static void updateAmount() {
      if (GameCanvas.isKeyPressed(262144)) {
         amountOpen = false;
      } else if (GameCanvas.isKeyPressed(4112)) {
         amountValue--;
         if (amountValue < 1) {
            amountValue = amountMax;
         }

         updateAmountPrice();
      } else if (GameCanvas.isKeyPressed(8256)) {
         amountValue++;
         if (amountValue > amountMax) {
            amountValue = 1;
         }

         updateAmountPrice();
      } else if (GameCanvas.isKeyPressed(196640)) {
         amountOpen = false;
         switch (amountAction) {
            case 0:
               break;
            case 1:
               if (!BattleParty.adjustGold(-amountPrice)) {
                  showMessage("金币不足", 16777159);
                  return;
               }

               BattleParty.adjustItem(
                  (byte)mapIndex(listIndex), (byte)currentItems[itemIndex][0], amountValue
               );
               loadItemList(mapIndex(listIndex), true);
               return;
            case 2:
               BattleParty.adjustGold(amountPrice);
               break;
            default:
               return;
         }

         BattleParty.adjustItem(
            (byte)mapIndex(listIndex), (byte)currentItems[itemIndex][0], -amountValue
         );
         loadItemList(mapIndex(listIndex), true);
      }
   }

   /**
    * Buying costs base * 4 * amount and selling pays base * amount. For example, a base of 25 with
    * an amount of 3 gives 300 and 75. Discards are free.
    */
   private static void updateAmountPrice() {
      switch (amountAction) {
         case 1:
            amountPrice = BattleParty.itemStats[mapIndex(listIndex)][currentItems[itemIndex][0]][1] * 4 * amountValue;
            break;
         case 2:
            amountPrice = BattleParty.itemStats[mapIndex(listIndex)][currentItems[itemIndex][0]][1] * amountValue;
            break;
         default:
            amountPrice = 0;
      }
   }

   /**
    * Builds the action list for the selected entry. An empty equipment slot gets code 3 and a
    * filled one gets 0 and 1. Inventory categories 0 to 5 get 3 and 4. Category 6 gets 2, plus 4
    * outside battle mode 3. Category 7 gets 2 in mode 3 and 4 otherwise. Synthesis gets 7.
    * forcedSlot is reset so up and down work.
    */
   private static void startOptionDialog() {
      actionOpen = true;
      selectingMaterial = false;
      optionIndex = 0;
      switch (tabIndex) {
         case 1:
            if (BattleParty.equipmentIndices[listIndex][itemIndex] == -1) {
               optionCount = 1;
               optionCodes = new byte[]{3};
            } else {
               optionCount = 2;
               optionCodes = new byte[]{0, 1};
            }
            break;
         case 2:
            switch (mapIndex(listIndex)) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                  optionCount = 2;
                  optionCodes = new byte[]{3, 4};
                  break;
               case 6:
               default:
                  if (screenMode == 3) {
                     optionCount = 1;
                     optionCodes = new byte[]{2};
                  } else {
                     optionCount = 2;
                     optionCodes = new byte[]{2, 4};
                  }
                  break;
               case 7:
                  if (screenMode == 3) {
                     optionCount = 1;
                     optionCodes = new byte[]{2};
                  } else {
                     optionCount = 1;
                     optionCodes = new byte[]{4};
                  }
            }
            break;
         case 3:
            optionCount = 1;
            optionCodes = new byte[]{7};
      }

      forcedSlot = -1;
      GameCanvas.clearKeys();
   }

   /**
    * Switches the open dialog to choosing one of three members. If the item's column 0 names a
    * member, that member is forced and selection is locked.
    */
   private static void startMaterialSelect() {
      selectingMaterial = true;
      actionOpen = true;
      optionIndex = 0;
      forcedSlot = BattleParty.itemStats[mapIndex(listIndex)][currentItems[itemIndex][0]][0];
      optionCount = 3;
      GameCanvas.clearKeys();
   }

   /**
    * Draws the option dialog and then handles its keys. It shows a member chooser with a stat
    * preview, the synthesis panel for tab 3, or the list of action codes, and redraws the header
    * on top.
    */
   private static void paintOptionDialog(Graphics g) {
      if (actionOpen) {
         UiDrawer.drawPanel(g, 47, 81, 146, 158, 1);
         if (selectingMaterial) {
            if (forcedSlot == -1) {
               for (byte i = 0; i < optionCount; i++) {
                  paintIconButton(
                     g,
                     i,
                     optionIndex == i ? 1 : 0,
                     95,
                     160
                        - (optionCount * 22 >> 1)
                        + 3
                        + i * 22
                        - 35
                  );
               }

               paintNameRow(
                  g,
                  optionIndex,
                  60,
                  177,
                  mapIndex(listIndex),
                  currentItems[itemIndex < 0 ? 0 : itemIndex][0],
                  (byte)0
               );
            } else {
               paintIconButton(g, (byte)forcedSlot, 1, 95, 117);
               paintNameRow(
                  g,
                  forcedSlot,
                  60,
                  177,
                  mapIndex(listIndex),
                  currentItems[itemIndex < 0 ? 0 : itemIndex][0],
                  (byte)0
               );
            }
         } else {
            switch (tabIndex) {
               case 3:
                  paintMaterialCell(g, 95, 85, 50, frameImage, optionCodes[0], 1);
                  paintMaterialInfo(g, 105);
                  break;
               default:
                  for (byte i = 0; i < optionCount; i++) {
                     paintMaterialCell(
                        g,
                        95,
                        160 - (optionCount * 30 >> 1) + 5 + i * 30,
                        50,
                        frameImage,
                        optionCodes[i],
                        optionIndex == i ? 1 : 0
                     );
                  }
            }
         }

         paintHeader(g);
         updateOptionDialog();
      }
   }

   /**
    * 262144 closes the dialog from any view. Up and down wrap the option and do nothing when a
    * member is forced. Confirm acts on the tab and option, and every confirm path closes the
    * dialog except those that open a follow-up view or arm synthesis.
    */
   private static void updateOptionDialog() {
      if (!GameCanvas.isKeyPressed(262144)) {
         if (GameCanvas.isKeyPressed(16388)) {
            if (forcedSlot != -1) {
               return;
            }

            optionIndex--;
            if (optionIndex < 0) {
               optionIndex = (byte)(optionCount - 1);
            }
         } else if (GameCanvas.isKeyPressed(33024)) {
            if (forcedSlot != -1) {
               return;
            }

            optionIndex++;
            if (optionIndex > optionCount - 1) {
               optionIndex = 0;
            }
         } else if (GameCanvas.isKeyPressed(196640)) {
            GameCanvas.clearKeys();
            switch (tabIndex) {
               case 1:
                  switch (optionCodes[optionIndex]) {
                     case 0:
                     case 3:
                        // Codes 0 and 3 open the equipment picker for this slot. The autoEnter
                        // flag makes an empty result show a message.
                        loadItems((byte)itemIndex, (byte)listIndex, true);
                        break;
                     case 1:
                        // Code 1 unequips the slot by setting item -1.
                        BattleParty.replaceEquipment((byte)listIndex, (byte)itemIndex, (byte)-1);
                  }
                  break;
               case 2:
                  if (selectingMaterial) {
                     actionOpen = false;
                     selectingMaterial = false;
                     switch (mapIndex(listIndex)) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                           // The target member is the chosen row unless the item forces one. The
                           // equipment slot used is the item's category, because categories 0 to 5
                           // are equipment.
                           byte member = optionIndex;
                           if (forcedSlot != -1) {
                              member = (byte)forcedSlot;
                           }

                           if (canEquip(member)) {
                              BattleParty.replaceEquipment(
                                 member,
                                 (byte)mapIndex(listIndex),
                                 (byte)currentItems[itemIndex][0]
                              );
                              loadItemList(mapIndex(listIndex), true);
                           }
                           break;
                        case 6:
                           // Consumables apply to the forced or chosen member, and the list is
                           // reloaded because counts may change.
                           BattleParty.applyConsumable(
                              forcedSlot != -1 ? (byte)forcedSlot : optionIndex, (byte)currentItems[itemIndex][0]
                           );
                           loadItemList(mapIndex(listIndex), true);
                           return;
                        default:
                           break;
                     }
                     return;
                  }

                  switch (optionCodes[optionIndex]) {
                     case 2:
                     case 3:
                        // In battle mode 3, the choice is handed to BattleScreen as category * 100
                        // + item id (category 6, item 4 gives 604), and the menu closes.
                        if (screenMode == 3) {
                           BattleScreen.actionType = -1;
                           // item code: category * 100 + item id
                           BattleScreen.pendingItem = (short)(
                              mapIndex(listIndex) * 100 + currentItems[itemIndex][0]
                           );
                           releaseImages();
                           GameCanvas.setState(returnState);
                           return;
                        }

                        // Outside battle, using or equipping first asks which member receives the
                        // item.
                        startMaterialSelect();
                        return;
                     case 4:
                        startAmount(0);
                  }
                  break;
               case 3:
                  // Synthesis takes two confirms. The first arms it when both checks pass. The
                  // second succeeds when the Random.range(0, 99) roll is below the percent in
                  // column 4. Success adds the result and uses up the extra ingredient. The
                  // required materials are removed either way, and the save is rewritten.
                  if (synthReady) {
                     if (Random.range(0, 99) < currentItems[itemIndex][4]) {
                        showMessage("合成成功", 16777159);
                        BattleParty.adjustItem(
                           (byte)mapIndex(listIndex), (byte)currentItems[itemIndex][0], 1
                        );
                        if (currentItems[itemIndex][3] > -1) {
                           BattleParty.adjustItem(
                              (byte)mapIndex(listIndex),
                              (byte)currentItems[itemIndex][3],
                              -1
                           );
                        }
                     } else {
                        showMessage("合成失败", 16711680);
                     }

                     BattleParty.adjustItem(
                        (byte)7, (byte)currentItems[itemIndex][1], -currentItems[itemIndex][2]
                     );
                     verifyArchive();
                  } else if (meetsRequirement && hasMaterial) {
                     synthReady = true;
                     return;
                  }
            }

            // All remaining confirm paths, including a synthesis that cannot be armed, close the
            // dialog.
            actionOpen = false;
            selectingMaterial = false;
            return;
         }
      } else {
         actionOpen = false;
         selectingMaterial = false;
      }
   }

   /**
    * Only current party members can take equipment. Otherwise a message is shown and callers skip
    * the change.
    */
   private static boolean canEquip(int member) {
      if (!BattleParty.isMember((byte)member)) {
         showMessage("不在队伍中", 16777159);
         return false;
      } else {
         return true;
      }
   }

   /**
    * A button with a 48 px label taken from row idx of the given strip (rows are 11 px), placed 12
    * px left of the button centre.
    */
   private static void paintMaterialCell(Graphics g, int x, int y, int width, Image icon, byte idx, int state) {
      UiDrawer.drawButton(g, x, y, width, 19, state);
      UiDrawer.drawImageRegion(g, icon, 0, 11 * idx, 48, 11, 0, x + (width >> 1) - 12, y + 4);
   }

   /**
    * Draws one arrow before x and one after x + width, each moved outward by offset so the pulse
    * spreads them. The second arrow uses transform 8192, and flipped swaps which arrow gets it.
    */
   private static void paintArrows(Graphics g, int x, int y, int width, int offset, boolean flipped) {
      UiDrawer.drawImageRegion(
         g, images[3], 0, 0, 14, 11, flipped ? 8192 : 0, x - 14 - offset, y
      );
      UiDrawer.drawImageRegion(
         g, images[3], 0, 0, 14, 11, flipped ? 0 : 8192, x + width + offset, y
      );
   }

   /**
    * Also called at the end of paintOptionDialog, so the two header images stay on top of the
    * dialog panel.
    */
   public static void paintHeader(Graphics g) {
      UiDrawer.resetClip(g);
      UiDrawer.drawImageWithTransform(g, images[1], 0, 36, 258, 36);
      UiDrawer.drawImageWithTransform(g, images[2], 0, 204, 258, 40);
   }
}
