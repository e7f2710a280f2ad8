import org.microemu.MIDletBridge;

/**
 * Starts the game as a player does: MIDlet M in MicroEmulator (headless, in this JVM, saves in memory), then drives it
 * with key presses on the canvas. Surefire gives every test class a JVM of its own, so each class starts afresh.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "game.jad", "M"});
        waitFor("the canvas", () -> Game.canvasInstance != null, 10000);
    }

    /** First start: the first language, sound on, then the main menu (screen 1). */
    static void startAtMainMenu() throws Exception {
        startGame();
        waitForScreen(11);
        press(FIRE);
        waitForScreen(0);
        press(FIRE);
        waitForScreen(1);
    }

    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(250);
    }

    static void waitForState(int state, long ms) throws Exception {
        waitFor("gameState " + state, () -> Game.gameState == state, ms);
    }

    /** A static field of Game, read as the running game holds it. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    /** Waits until the menu shows screen n of me0 (state 14). */
    static void waitForScreen(int n) throws Exception {
        waitFor("menu screen " + n, () -> Game.gameState == 14 && intField("actionTimer") == n, 10000);
        // The menu setup drops the keys of its first frame (paused), so give it a few frames.
        Thread.sleep(300);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + Game.gameState + ")");
            }
            Thread.sleep(50);
        }
    }
}
