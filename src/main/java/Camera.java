/**
 * A plain stand-in for the missing map engine: one blank map of 16-pixel tiles, and the camera
 * origin that every sprite is drawn against.
 */
public final class Camera {
    public static String mapName = "0m";
    // 地图大小（图块数）
    public static final int MAP_WIDTH = 30;
    public static final int MAP_HEIGHT = 30;
    private static int offsetX = 0;
    private static int offsetY = 0;

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    /** 0 means the tile cannot be stood on, as everywhere off the map; inside it is all ground. */
    public static int tileAt(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= MAP_WIDTH || ty >= MAP_HEIGHT) {
            return 0;
        }
        return 1;
    }
}
