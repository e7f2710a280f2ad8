import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The language chosen on the first start is kept in the settings record and read on the next start. A phone restarts
 * a MIDlet with fresh classes and the same record store, so the game runs from its own class loader here (not the
 * system one) and the second start asks the same emulator (same memory record store) to start M again.
 */
public class SaveTest extends GameHarness {
    static Class<?> game;

    static int gameInt(String name) throws Exception {
        java.lang.reflect.Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    static void waitForMenu(int screen) throws Exception {
        waitFor("menu screen " + screen, () -> gameInt("gameState") == 14 && gameInt("menuScreen") == screen, 15000);
        Thread.sleep(500);
    }

    static Object startM() throws Exception {
        waitFor("M", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("M"), 10000);
        Object m = MIDletBridge.getCurrentMIDlet();
        game = m.getClass().getClassLoader().loadClass("Game");
        return m;
    }

    @Test
    public void theChosenLanguageIsKeptAfterARestart() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes",
                "--propertiesjad", "game.jad", "M"});
        Object first = startM();
        waitForMenu(11);
        press(RIGHT);
        press(FIRE);
        waitForMenu(0);
        press(FIRE);
        waitForMenu(1);
        // Exit is the third entry from the end of the main menu
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("the game to stop", () -> MIDletBridge.getCurrentMIDlet() != first, 10000);

        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Object second = startM();
        assertNotSame("M started again", first, second);
        waitFor("the first menu", () -> gameInt("gameState") == 14, 15000);
        assertEquals("no language question: the sound question comes first", 0, gameInt("menuScreen"));
        assertEquals("the second language is read back", 1, gameInt("languageIndex"));
    }
}
