import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first character's stage 0 (use the desks twice) ends with its victory cut-scene and the new day's journal, and
 * is saved in slot 0 behind the saving bar.
 */
public class StageSaveTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        newGame(0);
    }

    @Test
    public void aCompletedStageIsSavedInItsSlotBehindTheSavingBar() throws Exception {
        walkTo(firstOfType(4));
        useDesk();
        useDesk();
        waitForState(16, 5000);
        waitFor("the journal", () -> {
            if (Game.gameState == 9) {
                confirm(FIRE);   // messages in room 0 after the cut-scene
            }
            return Game.gameState == 8;
        }, 60000);
        assertEquals("after the cut-scene a new day opens with the journal", 305, intField("journalText"));
        assertEquals(1, intField("dayIndex"));
        confirm(FIRE);
        waitFor("the saving bar", () -> (Boolean) field("flagG"), 10000);
        waitFor("the save written", () -> !(Boolean) field("flagG"), 5000);
        assertEquals("the next stage", 1, intField("stageIndex"));
        assertNotEquals("slot 0 is used", 92, ((int[]) field("defaultPage"))[0]);
        assertNotNull("record 2 holds slot 0", RecordStore.openRecordStore("SPICYRMS", false).getRecord(2));
        waitForState(6, 10000);
        assertEquals("back in room 0 after the cut-scene", 0, intField("cursorIndex"));
    }
}
