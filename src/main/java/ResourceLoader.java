/*
 * Holds the shared map sprites and number images, and loads images and the background tune for the
 * rest of the game.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 资源：图片、精灵与背景音乐。
 */
public final class ResourceLoader {
    // 数字图集：大、中、小
    public static Image[] numberImages = new Image[3];
    public static Image buttonImage;

    // 地图精灵：0..3 为队员，其后为 NPC
    public static Bonus[] partySprites;
    public static int spriteCount;
    public static Bonus cursor;
    public static byte[] drawOrder;
    public static int drawOrderCount;
    public static Bonus hud;
    public static Bonus statusBar;

    // 音量 0..8
    public static int volumeLevel = 4;
    /**
     * Volume levels 0..8 map to player levels 0..100; for example, level 4 gives 50.
     */
    public static final int[] volumeTable = {0, 12, 25, 37, 50, 62, 75, 87, 100};
    private static Player music;

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // A missing image stops the game with an unchecked exception that names the path.
            throw new RuntimeException("missing image " + path);
        }
    }

    public static Bonus createSprite(int id) {
        return new Bonus(id);
    }

    /** Starts the looping background tune once, then sets its volume to table[volumeLevel]. */
    public static void applyVolume(int[] table) {
        try {
            if (music == null) {
                Player player = Manager.createPlayer(ResourceLoader.class.getResourceAsStream("/m/bg.mid"), "audio/midi");
                // A loop count of -1 repeats the tune without end; the player is created and
                // started only on the first call.
                player.setLoopCount(-1);
                player.start();
                music = player;
            }
            ((VolumeControl) music.getControl("VolumeControl")).setLevel(table[volumeLevel]);
        } catch (Exception e) {
            // 设备没有声音时不放音乐
        }
    }
}
