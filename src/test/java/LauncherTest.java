import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The launcher (room 0, (1,4)) as character 2, whose stage 0 asks for one hit. */
public class LauncherTest extends GameHarness {
    @Test
    public void theLauncherHitsTheTargetAndMeetsTheStage() throws Exception {
        newGame(2);
        MiniGameTest.startMiniGame(2);
        long end = System.currentTimeMillis() + 120000;
        // the best score is recorded when the game ends, after five throws of up to 14 s each
        while (MiniGameTest.best(2) < 1 && System.currentTimeMillis() < end) {
            if (Game.gameState == 9) {
                confirm(FIRE);   // the launcher's first message
            }
            // the target's column is a speed, its row a level: 4 - (x - 17) / 35, 3 - (y - 100) / 22
            int want = Piece.stageIndex == 1 ? 4 - (Piece.targetX - 17) / 35 : 3 - (Piece.targetY - 100) / 22;
            int now = Piece.stageIndex == 1 ? Piece.speedLevel : Piece.level;
            if (Game.gameState == 11 && (Piece.stageIndex == 1 || Piece.stageIndex == 2)) {
                // in the speed choice LEFT raises, in the level choice RIGHT raises
                press(now == want ? FIRE : (now < want) == (Piece.stageIndex == 1) ? LEFT : RIGHT);
            }
            Thread.sleep(50);
        }
        assertTrue("a hit", MiniGameTest.best(2) >= 1);
        waitFor("the stage met", () -> ((boolean[]) field("missionDone"))[0], 5000);
        assertSame("the room's key timings are back ('*' opens the agenda)", Game.roomKeyTimings, field("keyTimings"));
    }
}
