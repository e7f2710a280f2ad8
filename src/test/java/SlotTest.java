import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A saved slot: the first character's stage 0 is played and saved, then the in-game menu leaves for the main menu.
 * Continue on that slot goes on where the save was; New game on it asks first, then starts afresh.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotTest extends GameHarness {
    static int day, clock;

    @BeforeClass
    public static void saveStage0() throws Exception {
        newGame(0);
        useDesk();
        useDesk();
        waitFor("the save written", () -> {
            if (Game.gameState == 8 || Game.gameState == 9) {
                confirm(FIRE);   // the journal of the new day, messages
            }
            return intField("stageIndex") == 1 && !(Boolean) field("isSaving") && Game.gameState == 6;
        }, 60000);
        day = intField("dayIndex");
        clock = intField("clockMinutes");
        toMainMenu();
    }

    @Test
    public void a_continueGoesOnWhereTheSlotWasSaved() throws Exception {
        assertEquals("the main menu reset the stage", 0, intField("stageIndex"));
        press(DOWN);
        confirm(FIRE);
        waitForScreen(3);
        assertNotEquals("slot 0 shows its name", 92, ((int[]) field("pageItems"))[0]);
        confirm(FIRE);
        waitForState(6, 10000);
        assertEquals("the stage", 1, intField("stageIndex"));
        assertEquals("the stat", 30, stat0());
        assertEquals("the day", day, intField("dayIndex"));
        assertEquals("the room", 0, intField("roomIndex"));
        assertEquals("the player at the room's entry", 1, player().tileX);
        assertEquals(1, player().tileY);
        assertEquals("the clock", clock, intField("clockMinutes"), 2);
        toMainMenu();
    }

    @Test
    public void b_newGameOnAUsedSlotAsksFirstThenStartsAfresh() throws Exception {
        confirm(FIRE);
        waitForScreen(2);
        confirm(FIRE);
        waitForScreen(29);
        confirm(FIRE);
        waitForState(16, 10000);
        assertEquals("a new game", 0, intField("stageIndex"));
        assertEquals(20, stat0());
        // The intro stops at each of its messages: its next wait starts only once the message is closed.
        waitFor("the intro to end in the room", () -> {
            if (Game.gameState == 9) {
                assertTrue("no wait runs under message " + intField("messageText"), intField("scriptWait") <= 0);
                confirm(FIRE);
            }
            return Game.gameState == 6;
        }, 60000);
    }
}
