/*
 * Checks two BattleParty rules directly: which bag items getItemsFor offers each member, and which
 * shop stock selectStage picks from Wukong's level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartyTest extends GameTest {

    @Test
    public void equipmentIsOfferedOnlyToItsMemberOrToAll() {
        newGame();
        BattleParty.adjustItem((byte) 0, (byte) 37, 1);  // Wukong's
        BattleParty.adjustItem((byte) 0, (byte) 19, 1);  // Pigsy's
        BattleParty.adjustItem((byte) 2, (byte) 1, 1);   // clothes for all
        short[][] wukong = BattleParty.getItemsFor((byte) 0, (byte) 0);
        assertEquals(1, wukong.length);
        assertEquals(37, wukong[0][0]);
        assertEquals(19, BattleParty.getItemsFor((byte) 0, (byte) 1)[0][0]);
        // Member 2 has no weapon of his own, yet clothes of category 2 fit him.
        assertEquals(0, BattleParty.getItemsFor((byte) 0, (byte) 2).length);
        assertEquals(1, BattleParty.getItemsFor((byte) 2, (byte) 2).length);
    }

    @Test
    public void shopStockFollowsWukongsLevelInStepsOfTen() {
        newGame();
        int[] levels = {9, 10, 19, 20, 29, 30};
        int[] stages = {1, 2, 2, 3, 3, 4};
        for (int i = 0; i < levels.length; i++) {
            // The stage is level / 10 + 1, so 9 gives 1, 10 gives 2 and 30 gives 4.
            BattleParty.levels[0] = (byte) levels[i];
            BattleParty.selectStage();
            // the first potion of stage s's stock is potion s - 1
            assertEquals("level " + levels[i], stages[i] - 1, BattleParty.shopItems[6][0][0]);
        }
    }
}
