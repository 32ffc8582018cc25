import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMIDlet once in MicroEmulator's headless device, stops its loop thread and then drives
 * the canvas frame by frame: keys go in through keyPressed, each frame is update then paint.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_5 = 53, KEY_9 = 57, KEY_HASH = 35;
    static final int FIELD = 10, BATTLE = 11, MENU = 12, TITLE = 13, PURCHASE = 15;

    static GameCanvas canvas;
    static Graphics screen;
    static int bootState;

    @BeforeClass
    public static void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        GameCanvas.running = false;
        Thread.sleep(400);
        bootState = GameCanvas.state;
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        screen = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void toTitle() {
        SmsBilling.paid = false;
        Random.source = new java.util.Random();
        MenuScreen.messageShown = false;
        GameCanvas.setState(TITLE);
        frame();
    }

    static void frame() {
        GameCanvas.update();
        canvas.paint(screen);
    }

    static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            canvas.keyPressed(keyCodes[i]);
            frame();
        }
    }

    /** Every Random.range from here on returns its maximum (high) or its minimum. */
    static void roll(final boolean high) {
        Random.source = new java.util.Random() {
            public int nextInt(int n) {
                return high ? n - 1 : 0;
            }
        };
    }

    /** The next Random.range calls return these offsets above their minimum, then their maximum. */
    static void rolls(final int... values) {
        Random.source = new java.util.Random() {
            int next = 0;

            public int nextInt(int n) {
                return next < values.length ? Math.min(values[next++], n - 1) : n - 1;
            }
        };
    }

    /** Title, 新游戏 on slot 1, and the loading frame: the party stands on the field. */
    static void newGame() {
        press(FIRE, FIRE);
        frame();
    }

    static void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            press(key);
        }
    }

    /** From the start of a new game to beside NPC 4, 5 or 6 (the Earth God, the merchant, the boss). */
    static void walkTo(int npc) {
        walk(npc == 4 ? LEFT : RIGHT, npc == 5 ? 0 : 10);
        walk(UP, 12);
    }

    /** A new game with every roll at its maximum, walked until the encounter: three foes at level 2. */
    static BattleScreen randomBattle() {
        roll(true);
        newGame();
        while (GameCanvas.state == FIELD) {
            press(LEFT, RIGHT);
        }
        frame();
        untilChoosing();
        return GameCanvas.battle;
    }

    /** A new game with every roll at its maximum, walked to the boss and into his battle. */
    static void bossBattle() {
        roll(true);
        newGame();
        walkTo(6);
        press(FIRE);
        frame();
        untilChoosing();
    }

    static int phase() {
        return ((Integer) get(GameCanvas.battle, "phase")).intValue();
    }

    /** Runs frames until an ally is to choose, the battle ends, or a message waits. */
    static void untilChoosing() {
        for (int i = 0; i < 500 && GameCanvas.state == BATTLE && !MenuScreen.messageShown; i++) {
            if (BattleScreen.actionType == -100 && phase() >= 0 || phase() >= 11) {
                return;
            }
            frame();
        }
    }

    /** The ally to choose attacks the foe under the cursor. */
    static void attack() {
        press(FIRE, FIRE, FIRE);
        untilChoosing();
    }

    static int[][] foeStats() {
        return (int[][]) get(GameCanvas.battle, "stats");
    }

    static Object get(Object owner, String name) {
        try {
            Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String message() {
        return MenuScreen.messageShown ? (String) get(MenuScreen.class, "messageText") : null;
    }
}
