import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The last stage of a character done: the high score is stored, the panel shows it, Select returns to the menu. */
public class ScoreTest extends GameHarness {
    static void hold(int key, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
    }

    /** New game with the first character, through the intro, then walk to the desk and use it (stat line 0 +10). */
    static void playFirstStage() throws Exception {
        startGame();
        waitForScreen(11);
        Thread.sleep(500);
        press(FIRE);
        waitForScreen(0);
        Thread.sleep(500);
        press(FIRE);
        waitForScreen(1);
        Thread.sleep(500);
        press(FIRE);
        waitForScreen(2);
        Thread.sleep(500);
        press(FIRE);
        waitFor("the room", () -> {
            if (Game.gameState != 6) {
                press(FIRE);
            }
            return Game.gameState == 6 && intField("cursorIndex") == 0;
        }, 30000);
        Thread.sleep(1000);
        hold(UP, 1500);
        hold(LEFT, 1500);
        hold(DOWN, 1500);
        hold(RIGHT, 1500);
        press(FIRE);
    }

    @Test
    public void lastStageStoresTheHighScoreAndShowsThePanel() throws Exception {
        playFirstStage();
        waitFor("the high-score panel", () -> {
            if (Game.gameState == 9) {
                press(FIRE);
            }
            return Game.gameState == 17;
        }, 10000);
        int[][] highScores = (int[][]) field("highScores");
        assertTrue("a score is stored for the first character", highScores[0][0] > 0);
        byte[] settings = ((javax.microedition.rms.RecordStore) javax.microedition.rms.RecordStore
                .openRecordStore("SPICYRMS", false)).getRecord(1);
        assertEquals("42 bytes of settings", 42, settings.length);
        assertEquals("the score is in the settings record", highScores[0][0],
                new java.io.DataInputStream(new java.io.ByteArrayInputStream(settings, 10, 8)).readInt());
        press(FIRE);
        waitForScreen(1);
        Thread.sleep(500);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForScreen(5);
    }
}
