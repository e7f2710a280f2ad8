/*
 * Runs the MIDlet lifecycle through static fields on GameCanvas. The constructor records the
 * MIDlet. The first startApp builds the canvas and its thread, and later starts show it again.
 * Pause and destroy hand off to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public MainMidlet() {
        GameCanvas.midlet = this;
    }

    public final void startApp() {
        // Only the first start creates the canvas and thread; a resume after pauseApp reuses them
        // and resets the timers.
        if (GameCanvas.canvas == null) {
            GameCanvas.canvas = new GameCanvas(Display.getDisplay(GameCanvas.midlet));
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
            GameCanvas.thread = new Thread(GameCanvas.canvas);
            GameCanvas.thread.start();
        } else {
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
            GameCanvas.canvas.showNotify();
            GameCanvas.resetTimers();
        }
    }

    public final void pauseApp() {
        if (GameCanvas.canvas != null) {
            GameCanvas.canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (GameCanvas.canvas != null) {
            GameCanvas.stopGame();
        }
    }

    public static void exit() {
        try {
            GameCanvas.midlet.destroyApp(true);
            // notifyDestroyed runs only if destroyApp does not throw, and any exception is
            // swallowed.
            GameCanvas.midlet.notifyDestroyed();
        } catch (Exception ignored) {
        }
    }

    public static void openLinkThenExit() {
        // When no link is available this does nothing, and it does not exit either.
        if (GameState.linkAvailable) {
            // The request is made while the MIDlet still runs; it exits even when the request throws.
            try {
                GameCanvas.midlet.platformRequest(GameState.linkUrl);
            } catch (Exception ignored) {
            }
            exit();
        }
    }
}
