/*
 * Wires the MIDlet lifecycle to static GameCanvas state: the first start builds the canvas and its
 * game thread, and later starts reuse them. Pause and destroy are forwarded to the canvas, and
 * onCommand maps numeric command ids to GameCanvas actions.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    public GameMidlet()
    {
        // Must run before startApp, which reads GameCanvas.midlet to get the Display.
        GameCanvas.midlet = this;
    }

    public final void startApp()
    {
        // Only the first start creates the canvas and thread, so resuming never starts a second
        // thread.
        if (GameCanvas.canvasRef == null)
        {
            GameCanvas.canvasRef = new GameCanvas(Display.getDisplay(GameCanvas.midlet));
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvasRef);
            GameCanvas.gameThread = new Thread(GameCanvas.canvasRef);
            GameCanvas.gameThread.start();
        }
        else
        {
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvasRef);
            GameCanvas.canvasRef.showNotify();
            // Runs after showNotify, so the timers restart once the canvas is visible again.
            GameCanvas.resetTimers();
        }
    }

    public final void pauseApp()
    {
        if (GameCanvas.canvasRef != null)
        {
            GameCanvas.canvasRef.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        if (GameCanvas.canvasRef != null)
        {
            GameCanvas.pauseGame2();
        }
    }

    public static void onCommand(final int commandId)
    {
        switch (commandId)
        {
            case 3:
                GameCanvas.shutdownGame();
                return;

            // Ids 1 and 2, and any id without a case, do nothing.
            case 1:
                return;

            case 0:
                GameCanvas.quitGame();
                return;

            case 4:
                GameCanvas.checkScore();
                return;

            case 5:
                GameCanvas.openPlatformUrl();
                return;

            case 2:
                return;
        }
    }
}
