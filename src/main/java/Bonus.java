import javax.microedition.lcdui.Graphics;

/**
 * The sprite: a plain stand-in for the missing sprite and animation engine, whose art is missing.
 * It keeps a world position, the current action and its frame, and draws a blank placeholder box.
 */
public final class Bonus {
    // 每个动作的帧数
    private static final byte FRAMES = 4;

    public short x;
    public short y;
    public byte dir;   // 当前动作
    public byte anim;  // 当前帧
    private final int id;
    private boolean visible = true;
    // 当前动作已播完的次数
    private int loops;

    public Bonus(int id) {
        this.id = id;
    }

    public static Bonus copy(Bonus sprite) {
        Bonus b = new Bonus(sprite.id);
        b.setup(new short[] {sprite.x, sprite.y}, new byte[] {sprite.dir, sprite.anim});
        b.visible = sprite.visible;
        return b;
    }

    public void setup(short[] position, byte[] action) {
        x = position[0];
        y = position[1];
        dir = action[0];
        anim = action[1];
        loops = 0;
    }

    public void moveTo(int x, int y, byte action) {
        this.x = (short) x;
        this.y = (short) y;
        setAction(action);
    }

    public void setAction(byte action) {
        dir = action;
        anim = 0;
        loops = 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The stand-in carries no sprite along with another, so there is nothing to let go. */
    public void detach(Bonus sprite) {
    }

    /** True once the current action has run n times. */
    public boolean isFinished(int n) {
        return loops >= n;
    }

    /** Draws a 16x24 box standing on its world position, less the camera origin, and steps a frame. */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        UiDrawer.resetClip(g);
        // 地图人物白色，其余黄色
        g.setColor(id < 4 || id >= 100 ? 16777215 : 16776960);
        g.drawRect(x - Camera.getOffsetX() - 8, y - Camera.getOffsetY() - 24, 16, 24);
        anim++;
        if (anim >= FRAMES) {
            anim = 0;
            loops++;
        }
    }
}
