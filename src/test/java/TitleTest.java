/*
 * Checks the boot and title screen: the canvas is shown on the title, which keys confirm or go
 * back on titleSlot, the party a new game starts with, and that continuing from an empty save slot
 * is refused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest extends GameTest {

    @Test
    public void bootShowsTheCanvasOnTheTitle() {
        assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        assertEquals(TITLE, bootState);
    }

    @Test
    public void confirmAnswersToFiveFireAndLeftSoftButNotRightSoft() {
        // RIGHT_SOFT backs out and leaves titleSlot at -1; each confirm key opens slot choice at 0
        // and RIGHT_SOFT backs out again.
        press(RIGHT_SOFT);
        assertEquals(-1, get(GameCanvas.class, "titleSlot"));
        int[] confirms = {KEY_5, FIRE, LEFT_SOFT};
        for (int i = 0; i < confirms.length; i++) {
            press(confirms[i]);
            assertEquals(0, get(GameCanvas.class, "titleSlot"));
            press(RIGHT_SOFT);
            assertEquals(-1, get(GameCanvas.class, "titleSlot"));
        }
    }

    @Test
    public void newGameStartsAtLevelOneWithGearAndPotions() {
        newGame();
        assertEquals(FIELD, GameCanvas.state);
        assertEquals(0, GameCanvas.saveSlot);
        // Levels of the three members and of the fourth entry, which starts at 99.
        assertArrayEquals(new byte[] {1, 1, 1, 99}, BattleParty.levels);
        assertEquals(500, BattleParty.getGold());
        // Wukong: base attack 27 plus his staff (index 36), defense 6 and HP 21 plus the cloth (index 0)
        short[] staff = BattleParty.itemStats[0][36];
        short[] cloth = BattleParty.itemStats[2][0];
        assertEquals(27 + staff[2], BattleParty.maxStats[0][0]);
        assertEquals(8 + staff[3], BattleParty.maxStats[0][6]);
        assertEquals(6 + cloth[2], BattleParty.maxStats[0][1]);
        assertEquals(21 + cloth[3], BattleParty.maxStats[0][2]);
        assertEquals(BattleParty.maxStats[0][2], BattleParty.currentStats[0][2]);
        assertArrayEquals(new short[] {0, 5}, BattleParty.inventory[6][0]);
        assertArrayEquals(new short[] {5, 5}, BattleParty.inventory[6][1]);
        // The start staff is worn, so the weapon bag is empty; only potions 0 and 5 sit in the
        // bag, five of each.
        assertEquals(0, BattleParty.inventory[0].length);
    }

    @Test
    public void continueOnAnEmptySlotIsRefused() {
        // A -1 in field 4 marks the second slot empty; DOWN picks continue and RIGHT moves to that
        // slot.
        GameCanvas.saveData[1][4] = -1;
        press(DOWN, FIRE, RIGHT, FIRE);
        assertEquals("存档为空", message());
        assertEquals(TITLE, GameCanvas.state);
    }
}
