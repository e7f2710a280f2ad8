import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point.
public final class M extends MIDlet {
    public M() {
        super();
        GameCanvas.midlet = this;
    }

    // Called when MIDlet starts or when returning from background.
    public final void startApp() {
        // Only the first start builds the canvas and the game thread; later starts reuse both, so
        // a second loop thread is never created.
        if (GameCanvas.canvas == null) {
            // First-time initialization: create canvas & game thread
            GameCanvas.canvas = new GameCanvas(Display.getDisplay(GameCanvas.midlet));
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
            GameCanvas.gameThread = new Thread(GameCanvas.canvas);
            GameCanvas.gameThread.start();
        }
        else {
            // Returning to foreground
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
            // The canvas is shown again here and then told it is visible.
            GameCanvas.canvas.showNotify();

            // Prevent large deltaTime spike when resuming
            GameCanvas.resetFrameTimer();
        }
    }

    // Called when app is about to go to background / hidden.
    public final void pauseApp() {
        if (GameCanvas.canvas != null) {
            // Inform canvas to pause the update loop
            GameCanvas.canvas.hideNotify();
        }
    }

    // Called when app is destroyed (e.g., from exitApp()).
    public final void destroyApp(boolean unconditional) {
        if (GameCanvas.canvas != null) {
            // Ensure game thread stops
            GameCanvas.stopGame();
        }
    }

    /**
     * Any failure while shutting down is swallowed, so this never throws.
     */
    public static void exitApp() {
        try {
            GameCanvas.midlet.destroyApp(true);
            GameCanvas.midlet.notifyDestroyed();
        }
        catch (Exception e) {
            // Safely ignore
        }
    }

    public static void showAbout() {
        String sb = GameLogic.getText(81);
        sb = sb + "\n\n";
        sb = sb + GameLogic.getText(78);
        sb = sb + "\n\n";
        String v;
        // The version block is added only when the descriptor has a MIDlet-Version entry.
        if ((v = ((javax.microedition.midlet.MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Version")) != null) {
            sb = sb + GameLogic.getText(83);
            sb = sb + "\n";
            sb = sb + "V" + v;
            sb = sb + "\n\n";
        }
        sb = sb + GameLogic.getText(82);
        sb = sb + "\n\n";
        sb = sb + GameLogic.getText(79);
        sb = sb + "\n";
        sb = sb + GameLogic.getText(80);
        GameLogic.showDialog(95, sb);
    }

    public static void openLinkAndExit() {
        // With no link, nothing happens and the app keeps running.
        if (GameLogic.hasLink) {
            try {
                ((javax.microedition.midlet.MIDlet)GameCanvas.midlet).platformRequest(GameLogic.linkUrl);
            } catch (Exception ex) {
                // ignore device quirks
            }
            // The app exits even when the platform request throws.
            M.exitApp();
        }
    }

    /**
     * Command codes: 0 exits, 1 and 2 switch sound on and off, 3 opens the menu, 4 opens the link.
     * Other values are ignored.
     */
    public static void handleCommand(int cmdType) {
        switch(cmdType) {
        case 0:
            M.exitApp();
            return;
        case 1:
            GameLogic.setSoundEnabled(true);
            return;
        case 2:
            GameLogic.setSoundEnabled(false);
            return;
        case 3:
            GameLogic.showMenu();
            return;
        case 4:
            M.openLinkAndExit();
            return;
        default:
            return;
        }
    }
}
