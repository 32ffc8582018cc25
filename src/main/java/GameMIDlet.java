/*
 * Starts the game: builds the canvas once, shows it full screen and runs its loop on a thread,
 * which pause and destroy stop through GameCanvas.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：建立画布，全屏显示，启动主循环。
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;
    private Thread loop;

    protected void startApp() {
        // The canvas is kept across pause and resume, so game state survives.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(canvas);
        GameCanvas.running = true;
        // 暂停后很快恢复时，旧的循环仍在运行
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(canvas);
            loop.start();
        }
    }

    protected void pauseApp() {
        GameCanvas.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }
}
