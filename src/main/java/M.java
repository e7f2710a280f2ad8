import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point.
public final class M extends MIDlet {
    public static M instance;
    static Thread gameThread;

    public M() {
        super();
        instance = this;
    }

    // Called when MIDlet starts or when returning from background.
    public final void startApp() {
        // Only the first start builds the canvas and the game thread; later starts reuse both, so
        // a second loop thread is never created.
        if (Game.canvasInstance == null) {
            // First-time initialization: create canvas & game thread
            Game.canvasInstance = new Game(Display.getDisplay(instance));
            Display.getDisplay(instance).setCurrent(Game.canvasInstance);
            gameThread = new Thread(Game.canvasInstance);
            gameThread.start();
        }
        else {
            // Returning to foreground: the canvas is still the current screen, so it is only told
            // it is visible (setting it current again would queue a hide after this show).
            Game.canvasInstance.showNotify();

            // Prevent large deltaTime spike when resuming
            Game.resetFrameTimer();
        }
    }

    // Called when app is about to go to background / hidden.
    public final void pauseApp() {
        if (Game.canvasInstance != null) {
            // Inform canvas to pause the update loop
            Game.canvasInstance.hideNotify();
        }
    }

    // Called when app is destroyed (e.g., from exitApp()).
    public final void destroyApp(boolean unconditional) {
        if (Game.canvasInstance != null) {
            // Ensure game thread stops
            Game.stopGame();
        }
    }

    /**
     * Any failure while shutting down is swallowed, so this never throws.
     */
    public static void exitApp() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
        catch (Exception e) {
            // Safely ignore
        }
    }

    public static void showAbout() {
        String sb = Game.unpackString(81);
        sb = sb + "\n\n";
        sb = sb + Game.unpackString(78);
        sb = sb + "\n\n";
        String v;
        // The version block is added only when the descriptor has a MIDlet-Version entry.
        if ((v = instance.getAppProperty("MIDlet-Version")) != null) {
            sb = sb + Game.unpackString(83);
            sb = sb + "\n";
            sb = sb + "V" + v;
            sb = sb + "\n\n";
        }
        sb = sb + Game.unpackString(82);
        sb = sb + "\n\n";
        sb = sb + Game.unpackString(79);
        sb = sb + "\n";
        sb = sb + Game.unpackString(80);
        Game.packString(95, sb);
    }

    public static void openLinkAndExit() {
        // With no link, nothing happens and the app keeps running.
        if (Game.hasMoreGamesLink) {
            try {
                instance.platformRequest(Game.moreGamesLink);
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
            Game.setMusicEnabled(true);
            return;
        case 2:
            Game.setMusicEnabled(false);
            return;
        case 3:
            Game.quitToMainMenu();
            return;
        case 4:
            M.openLinkAndExit();
            return;
        default:
            return;
        }
    }
}
