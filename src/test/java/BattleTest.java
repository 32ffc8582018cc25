/*
 * Drives whole battles through simulated key presses and frames, checking rewards, items, skills,
 * escape, defeat purchases, damage rules and foe healing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameTest {

    /**
     * Runs at most 500 frames until the battle phase matches; it never fails by itself, so the
     * caller must assert.
     */
    static void untilPhase(int phase) {
        for (int i = 0; i < 500 && phase() != phase; i++) {
            frame();
        }
    }

    /** A random battle in which every ally, with this stat set to this value, attacks once. */
    static void everyAllyAttacks(int stat, int value) {
        randomBattle();
        // Only members 0 to 2 are changed, and one attack is queued per ally.
        for (int c = 0; c < 3; c++) {
            BattleParty.currentStats[c][stat] = (short) value;
        }
        for (int c = 0; c < 3; c++) {
            attack();
        }
    }

    @Test
    public void victoryGrantsExperienceLevelsAndGold() {
        // With stat 0 at 999, the three attacks are expected to reach phase 11.
        everyAllyAttacks(0, 999);
        assertEquals(11, phase());
        // Up to 30 fire presses page through the result until the field returns.
        for (int i = 0; i < 30 && GameCanvas.state == BATTLE; i++) {
            press(FIRE);
        }
        assertEquals(FIELD, GameCanvas.state);
        // three level-2 foes give each member 22 experience and 20 gold: 66 takes level 1 to 3 with 18 left
        assertArrayEquals(new byte[] {3, 3, 3, 99}, BattleParty.levels);
        assertEquals(18, BattleParty.experience[0]);
        // 500 starting gold plus 20 from each of the three foes.
        assertEquals(500 + 60, BattleParty.getGold());
        assertEquals(27 + 2 * 9 + BattleParty.itemStats[0][36][2], BattleParty.maxStats[0][0]);
        assertEquals(BattleParty.maxStats[1][2], BattleParty.currentStats[1][2]);
    }

    @Test
    public void aPotionFromTheBagHealsUpToTheMaximum() {
        randomBattle();
        BattleParty.currentStats[0][2] = 5;
        press(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(MENU, GameCanvas.state);
        frame();
        press(FIRE, FIRE);
        assertEquals(BATTLE, GameCanvas.state);
        frame();
        frame();
        press(FIRE);
        untilChoosing();
        assertEquals(BattleParty.maxStats[0][2], BattleParty.currentStats[0][2]);
        // One potion used leaves 4 in the first entry of bag 6.
        assertEquals(4, BattleParty.inventory[6][0][1]);
    }

    @Test
    public void skillsNeedManaAndTheSpecialFullRage() {
        randomBattle();
        BattleParty.currentStats[0][3] = 12;
        BattleParty.currentStats[0][4] = 99;
        press(FIRE, RIGHT, FIRE, FIRE);
        assertEquals("法力不足", message());
        press(RIGHT_SOFT, RIGHT_SOFT, LEFT, LEFT, FIRE, FIRE);
        assertEquals("怒气不足", message());
        assertEquals(4, phase());
    }

    @Test
    public void nineEscapesARandomBattleButNotAScriptedOne() {
        randomBattle();
        press(KEY_9);
        assertEquals("成功逃跑", message());
        assertEquals(FIELD, GameCanvas.state);

        toTitle();
        bossBattle();
        press(KEY_9);
        assertEquals("逃跑失败", message());
        assertEquals(BATTLE, GameCanvas.state);
    }

    static void loseTheBattle() {
        // Stat 2 set to 1 for all three allies is expected to end with every ally down.
        everyAllyAttacks(2, 1);
        assertEquals("全军阵亡", message());
        press(RIGHT_SOFT);
        frame();
        assertEquals(PURCHASE, GameCanvas.state);
        frame();
    }

    @Test
    public void defeatUnpaidEndsOnTheTitle() {
        loseTheBattle();
        press(FIRE);
        // Without payment the prompt returns to the battle, and the right soft key then leads to
        // the title.
        assertEquals("购买失败", message());
        assertEquals(BATTLE, GameCanvas.state);
        press(RIGHT_SOFT);
        frame();
        assertEquals(TITLE, GameCanvas.state);
    }

    @Test
    public void defeatPaidRevivesThePartyThreeLevelsUp() {
        loseTheBattle();
        // With paid set, the same press is expected to succeed.
        SmsBilling.paid = true;
        press(FIRE);
        assertEquals("购买成功", message());
        assertEquals(BATTLE, GameCanvas.state);
        assertEquals(-1, phase());
        assertEquals(4, BattleParty.levels[2]);
        assertEquals(BattleParty.maxStats[2][2], BattleParty.currentStats[2][2]);
    }

    @Test
    public void attacksMissByEvasionAndCritsDoubleTheDamage() {
        randomBattle();
        int[][] foes = foeStats();
        int hp = foes[0][2];
        // An evasion roll of 0 is expected to make the attack miss, so the foe keeps its HP.
        rolls(0);
        press(FIRE, FIRE, FIRE);
        untilChoosing();
        assertEquals(hp, foes[0][2]);
        // not evaded, the damage roll at 100 percent, a crit
        rolls(100, 10, 0);
        press(FIRE, FIRE, FIRE);
        untilChoosing();
        // For example, attack 20 against defense 8 takes 24.
        assertEquals(hp - 2 * (BattleParty.currentStats[1][0] - foes[0][1]), foes[0][2]);
    }

    @Test
    public void defenseDownAndAttackUpChangeTheDamage() {
        randomBattle();
        int[][] foes = foeStats();
        // Defense after the 20 percent cut, in integer maths: 10 becomes 8.
        int def = foes[0][1] * 4 / 5;
        // Wukong: 火眼金睛 lowers every foe's defense for five rounds
        press(FIRE, RIGHT, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        untilChoosing();
        assertTrue(((byte[][]) get(GameCanvas.battle, "statusFlags"))[0][0] != 0);
        // Pigsy: 狂暴 on himself
        press(FIRE, RIGHT, FIRE, DOWN, FIRE, FIRE);
        untilChoosing();
        int hp = foes[0][2];
        attack();
        assertEquals(hp - (BattleParty.currentStats[2][0] - def), foes[0][2]);
        untilPhase(0);
        attack();
        hp = foes[0][2];
        attack();
        // Attack raised by half, so 20 becomes 30, less the lowered defense.
        assertEquals(hp - (BattleParty.currentStats[1][0] * 3 / 2 - def), foes[0][2]);
    }

    @Test
    public void aScriptedFoeHealsEveryFoe() {
        bossBattle();
        int[][] foes = foeStats();
        foes[1][2] = 100;
        // allies miss (every roll at its minimum), then foes use their skills
        roll(false);
        for (int i = 0; i < 3; i++) {
            attack();
        }
        // Waits up to 500 frames for foe 1's HP to move off 100.
        for (int i = 0; i < 500 && foes[1][2] == 100; i++) {
            frame();
        }
        // 护法 heals 15 percent of each foe's maximum, plus one
        assertEquals(100 + 300 * 15 / 100 + 1, foes[1][2]);
        assertEquals(600, foes[0][2]);
    }
}
