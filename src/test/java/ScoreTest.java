import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * After a game of the second character, abandoned after two desks, the first character's two stages, played in order:
 * stage 0 (use the desks twice) ends with its victory cut-scene and is saved in slot 0; stage 1 (stat line 0 at 35:
 * one more desk) is the last, so its score is the high score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest extends GameHarness {
    static int abandonedMinutes;

    @BeforeClass
    public static void start() throws Exception {
        newGame(1);
        useDesk();
        useDesk();
        waitFor("three hours played", () -> intField("clockMinutes") >= 12 * 60, 60000);
        toMainMenu();
        abandonedMinutes = intField("playTime") / 1000;
        newGameFromMenu(0);
    }

    @Test
    public void a_aCompletedStageIsSavedInItsSlotBehindTheSavingBar() throws Exception {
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
        waitFor("the saving bar", () -> (Boolean) field("isSaving"), 10000);
        waitFor("the save written", () -> !(Boolean) field("isSaving"), 5000);
        assertEquals("the next stage", 1, intField("stageIndex"));
        assertNotEquals("slot 0 is used", 92, ((int[]) field("slotLabels"))[0]);
        assertNotNull("record 2 holds slot 0", RecordStore.openRecordStore("SPICYRMS", false).getRecord(2));
        waitForState(6, 10000);
        assertEquals("back in room 0 after the cut-scene", 0, intField("roomIndex"));
    }

    @Test
    public void b_theLastStageStoresTheHighScoreAndShowsThePanel() throws Exception {
        // Stage 1 has begun once its start script has played (a success met before that is not counted).
        waitFor("the stage's start", () -> intField("chainIndex") == -1, 20000);
        useDesk();
        waitFor("the high-score panel", () -> {
            if (Game.gameState == 9) {
                confirm(FIRE);   // the stage's success message
            }
            return Game.gameState == 17;
        }, 60000);
        int[][] highScores = (int[][]) field("highScores");
        assertTrue("a score is stored for the first character", highScores[0][0] > 0);
        // Its time counts this game alone (two and a half hours); the abandoned game took more than three.
        assertTrue("the time of this game alone", highScores[0][1] < abandonedMinutes);
        byte[] settings = RecordStore.openRecordStore("SPICYRMS", false).getRecord(1);
        assertEquals("42 bytes of settings", 42, settings.length);
        assertEquals("the score is in the settings record", highScores[0][0],
                new java.io.DataInputStream(new java.io.ByteArrayInputStream(settings, 10, 8)).readInt());
        confirm(FIRE);
        waitForScreen(1);
        press(DOWN);
        press(DOWN);
        confirm(FIRE);
        waitForScreen(5);
    }
}
