/*
 * Opens the in-game menus by key sequences and checks what they change in the party: equipping,
 * using a potion, synthesis, the shop's buy and sell prices, saving at the Earth God and loading
 * it back, buying the save feature, volume and theme, and a task's detail. Inventory rows are
 * pairs of item id and count, read through count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTest {

    /**
     * Scans one category's rows for the item id and returns its count, or 0 when the bag holds
     * none.
     */
    static int count(int category, int item) {
        short[][] list = BattleParty.inventory[category];
        for (int i = 0; i < list.length; i++) {
            if (list[i][0] == item) {
                return list[i][1];
            }
        }
        return 0;
    }

    @Test
    public void equipAndUnequipChangeTheStats() {
        newGame();
        BattleParty.adjustItem((byte) 0, (byte) 37, 1);
        press(LEFT_SOFT, RIGHT, FIRE, FIRE, FIRE, FIRE);
        assertEquals("装备成功", message());
        assertEquals(37, BattleParty.equipmentIndices[0][0]);
        // Attack is stat 0: base 27 plus the new staff's stat [2], while the replaced staff 36
        // goes back into the bag.
        assertEquals(27 + BattleParty.itemStats[0][37][2], BattleParty.maxStats[0][0]);
        assertEquals(1, count(0, 36));
        press(RIGHT_SOFT, RIGHT_SOFT, FIRE, DOWN, FIRE);
        assertEquals(-1, BattleParty.equipmentIndices[0][0]);
        assertEquals(27, BattleParty.maxStats[0][0]);
        // neither staff fits Pigsy
        press(RIGHT, FIRE, FIRE);
        assertEquals("无可用装备", message());
    }

    @Test
    public void aPotionFromTheBagHealsUpToTheMaximum() {
        newGame();
        // Stat 2 is HP; dropping it to 10 leaves room for the potion to heal, and the bag's 5
        // potions fall to 4.
        BattleParty.currentStats[0][2] = 10;
        press(LEFT_SOFT, RIGHT, RIGHT, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(BattleParty.maxStats[0][2], BattleParty.currentStats[0][2]);
        assertEquals(4, count(6, 0));
        // a potion bound to Pigsy heals him, the member its dialog shows
        BattleParty.itemStats[6][0][0] = 1;
        BattleParty.currentStats[0][2] = 10;
        BattleParty.currentStats[1][2] = 10;
        press(FIRE, FIRE, FIRE);
        assertEquals(10, BattleParty.currentStats[0][2]);
        assertEquals(BattleParty.maxStats[1][2], BattleParty.currentStats[1][2]);
    }

    @Test
    public void synthesisSpendsTheMaterialsEitherWayAndTheExtraOnlyOnSuccess() {
        newGame();
        BattleParty.adjustItem((byte) 7, (byte) 3, 4);
        BattleParty.adjustItem((byte) 6, (byte) 1, 2);
        // A roll at its maximum fails the synthesis and one at its minimum succeeds; each try
        // spends 2 of material 3, but potion 1 goes only on success, when potion 2 is made.
        roll(true);
        press(LEFT_SOFT, RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals("合成失败", message());
        assertEquals(2, count(7, 3));
        assertEquals(2, count(6, 1));
        roll(false);
        press(RIGHT_SOFT, FIRE, FIRE, FIRE);
        assertEquals("合成成功", message());
        assertEquals(0, count(7, 3));
        assertEquals(1, count(6, 1));
        assertEquals(1, count(6, 2));
    }

    @Test
    public void theShopSellsAtFourTimesThePriceAndBuysAtThePrice() {
        // Buying two of potion 0 at 4 times its price of 10 costs 80, so 500 falls to 420 and 5
        // potions become 7; with 30 gold the next 40-gold buy is refused and changes nothing.
        roll(true);
        newGame();
        walkTo(5);
        press(FIRE, FIRE, FIRE, FIRE, RIGHT, FIRE);
        assertEquals(500 - 2 * 4 * 10, BattleParty.getGold());
        assertEquals(7, count(6, 0));
        BattleParty.setGold(30);
        press(FIRE, FIRE);
        assertEquals("金币不足", message());
        assertEquals(30, BattleParty.getGold());
        assertEquals(7, count(6, 0));
        press(RIGHT_SOFT);
        assertEquals(PURCHASE, GameCanvas.state);
        frame();
        // With the billing unpaid the purchase fails and the menu comes back.
        press(FIRE);
        assertEquals("购买失败", message());
        assertEquals(MENU, GameCanvas.state);
        // Selling one potion pays its plain price, 30 becomes 40 and the 7 potions become 6.
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT, FIRE, FIRE, FIRE, FIRE);
        assertEquals(30 + 10, BattleParty.getGold());
        assertEquals(6, count(6, 0));
    }

    @Test
    public void theEarthGodSavesASlotThatContinueReadsBack() {
        roll(true);
        newGame();
        // Fifty experience at level 1 reaches level 3 with 2 left over; gold is zeroed before
        // continuing, so the 1234 read back can only come from the save.
        BattleParty.addExperience((byte) 0, 50);
        BattleParty.setGold(1234);
        BattleParty.adjustItem((byte) 7, (byte) 2, 3);
        BattleParty.adjustItem((byte) 2, (byte) 1, 1);
        BattleParty.replaceEquipment((byte) 0, (byte) 2, (byte) 1);
        int hp = BattleParty.maxStats[0][2];
        walkTo(4);
        press(FIRE, FIRE);
        assertEquals("存档成功", get(MenuScreen.class, "dialogText"));
        press(FIRE);
        assertEquals(FIELD, GameCanvas.state);
        // the system menu's 确认返回主菜单
        press(LEFT_SOFT, LEFT, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(TITLE, GameCanvas.state);
        BattleParty.setGold(0);
        assertEquals(3, GameCanvas.saveData[0][4]);
        assertEquals(3, GameCanvas.saveData[0][5]);
        press(DOWN, FIRE, FIRE);
        frame();
        assertEquals(FIELD, GameCanvas.state);
        assertEquals(3, BattleParty.levels[0]);
        assertEquals(2, BattleParty.experience[0]);
        assertEquals(1234, BattleParty.getGold());
        assertEquals(1, BattleParty.equipmentIndices[0][2]);
        assertEquals(hp, BattleParty.maxStats[0][2]);
        assertEquals(3, count(7, 2));
        assertEquals(1, count(2, 0));
        // Ten steps left from x 240 at 8 pixels a step put the leader at 160, where he saved.
        assertEquals(160, FieldTest.member(0).x);
    }

    @Test
    public void theSystemMenuSavesOnlyOnceSavingIsBought() {
        newGame();
        press(LEFT_SOFT, LEFT, FIRE, FIRE);
        assertEquals(PURCHASE, GameCanvas.state);
        frame();
        press(FIRE);
        assertEquals("购买失败", message());
        assertEquals(MENU, GameCanvas.state);
        // Once the billing answers paid the same purchase succeeds, feature 7 is on and saving
        // goes through.
        SmsBilling.paid = true;
        press(RIGHT_SOFT, FIRE);
        frame();
        press(FIRE);
        assertEquals("购买成功", message());
        assertTrue(GameCanvas.hasFeature(7));
        press(RIGHT_SOFT, FIRE, FIRE);
        assertEquals("存档成功", get(MenuScreen.class, "dialogText"));
    }

    @Test
    public void volumeAndThemeChange() {
        newGame();
        press(LEFT_SOFT, LEFT, FIRE, DOWN, FIRE, RIGHT);
        assertEquals(5, ResourceLoader.volumeLevel);
        // The leading LEFT of this run turns the volume from 5 back down to 4, before the theme
        // row is reached.
        press(LEFT, FIRE, DOWN, FIRE, RIGHT);
        assertEquals(1, GameConfig.themeIndex);
        assertEquals(GameConfig.accentColors[1], GameConfig.fillColor);
        press(LEFT);
        assertEquals(GameConfig.accentColors[0], GameConfig.fillColor);
        assertEquals(4, ResourceLoader.volumeLevel);
    }

    @Test
    public void aTaskShowsItsDetail() {
        newGame();
        press(LEFT_SOFT, LEFT, LEFT, FIRE, FIRE);
        assertEquals(Effects.names[1], message());
    }
}
