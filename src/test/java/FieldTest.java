/*
 * Drives the field screen by key presses and checks party sprites, the camera and the game state:
 * followers walking the leader's trail, the map edge, passing the lead, flying and landing, random
 * encounters and what each NPC opens. Most cases first fix every roll at its maximum, so the
 * result does not vary between runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest extends GameTest {

    /**
     * Looks a member up by walking position, not by id: partyOrder maps the slot to a member id
     * that indexes the sprite table, so slot 0 is whoever leads now.
     */
    static Bonus member(int slot) {
        return ResourceLoader.partySprites[BattleParty.partyOrder[slot]];
    }

    @Test
    public void followersTakeTheLeadersPlaceFourStepsLater() {
        roll(true);
        newGame();
        int[] leaderX = new int[9];
        for (int step = 1; step <= 8; step++) {
            press(LEFT);
            leaderX[step] = member(0).x;
        }
        // The leader starts at x 240 and moves 8 pixels a step, so eight steps leave him at 176.
        assertEquals(240 - 64, leaderX[8]);
        // The first follower trails by four steps and stands where the leader was after step 4;
        // the second, eight steps behind, is still at the start x of 240.
        assertEquals(leaderX[4], member(1).x);
        assertEquals(300, member(1).y);
        assertEquals(240, member(2).x);
        // The camera keeps the leader 120 pixels in, half of the 240-pixel screen.
        assertEquals(leaderX[8] - 120, Camera.getOffsetX());
    }

    @Test
    public void theLeaderStopsAtTheMapsEdge() {
        roll(true);
        newGame();
        walk(DOWN, 30);
        // Thirty steps ask for more than the map has; y stops 4 pixels short of the bottom,
        // MAP_HEIGHT tiles of 16 pixels.
        assertEquals(Camera.MAP_HEIGHT * 16 - 4, member(0).y);
    }

    @Test
    public void hashHandsTheLeadToTheNextMember() {
        newGame();
        // One step first, so the check shows the new leader taking the old one's current spot
        // rather than the start point.
        press(LEFT);
        int x = member(0).x;
        press(KEY_HASH);
        assertArrayEquals(new byte[] {1, 2, 3, 0}, BattleParty.partyOrder);
        assertEquals(x, member(0).x);
    }

    @Test
    public void theCloudFliesButLandsOnlyOnTheMap() {
        roll(true);
        newGame();
        press(KEY_9);
        assertTrue(GameCanvas.formationMode);
        walk(DOWN, 25);
        assertEquals(500, ResourceLoader.cursor.y);
        // At cursor y 500 a second KEY_9 does not land and flight stays on.
        press(KEY_9);
        assertTrue(GameCanvas.formationMode);
        walk(UP, 5);
        press(KEY_9);
        assertFalse(GameCanvas.formationMode);
        assertEquals(28 * 16 + 12, member(0).y);
        assertEquals(FIELD, GameCanvas.state);
    }

    @Test
    public void walkingMeetsFoesFromTheMapsPool() {
        BattleScreen battle = randomBattle();
        assertEquals(BATTLE, GameCanvas.state);
        assertFalse(GameCanvas.scriptedBattle);
        assertEquals(4, BattleParty.foePoolSize);
        assertEquals(1, BattleScreen.baseLevel);
        // every roll at its maximum picks the last id of the pool, three foes at level 2
        assertArrayEquals(new byte[] {3, 3, 3}, (byte[]) get(battle, "enemyIds"));
        assertArrayEquals(new byte[] {2, 2, 2}, (byte[]) get(battle, "enemyLevels"));
    }

    @Test
    public void eachNpcOpensItsScreen() {
        int[] modes = {4, 1};
        for (int npc = 4; npc <= 6; npc++) {
            // Each pass restarts from the title itself, since @Before runs once for the whole
            // test.
            toTitle();
            roll(true);
            newGame();
            walkTo(npc);
            assertEquals(npc, GameCanvas.selectedIndex);
            press(FIRE);
            if (npc < 6) {
                assertEquals(MENU, GameCanvas.state);
                assertEquals(modes[npc - 4], MenuScreen.screenMode);
                if (npc == 5) {
                    assertEquals(0, BattleParty.shopItems[6][0][0]);
                }
            } else {
                assertEquals(BATTLE, GameCanvas.state);
                assertTrue(GameCanvas.scriptedBattle);
                assertEquals(3, BattleScreen.forcedFoeCount);
            }
        }
        toTitle();
        newGame();
        press(LEFT_SOFT);
        assertEquals(MENU, GameCanvas.state);
        assertEquals(0, MenuScreen.screenMode);
    }
}
