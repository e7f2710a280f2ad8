import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** More games ends the MIDlet like Exit, so it needs a start of its own. */
public class MoreGamesTest extends GameHarness {
    static String requested;

    @Test
    public void moreGamesStopsTheGameThenAsksThePhoneToOpenTheLink() throws Exception {
        startAtMainMenu();
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requested = MIDletBridge.getMIDletContext(M.instance) == null ? (String) args[0] : "too early";
                    }
                    return method.invoke(phone, args);
                }));
        MainMenuTest.open(8, -1);   // the last entry, shown because /gmg turns the link on
        waitFor("the link request", () -> requested != null, 5000);
        assertEquals("the MIDlet ended first, then the link was asked for", "http://localhost/", requested);
        assertFalse("the game loop stopped", (Boolean) field("running"));
    }
}
