import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：建立画布，全屏显示，启动主循环。
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(canvas);
        GameCanvas.running = true;
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        GameCanvas.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }
}
