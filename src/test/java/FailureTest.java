import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Character 3's first stage fails after 60 minutes: the door of room 0 skips two hours. */
public class FailureTest extends GameHarness {
    @Test
    public void aStageFailureEndsTheGameAtTheMainMenu() throws Exception {
        newGame(3);
        walkTo(firstOfType(2));
        waitFor("the door used", () -> {
            if (Game.gameState == 9) {
                confirm(FIRE);   // the stage's messages
            } else if (Game.gameState == 6 && intField("cursorIndex") == 0) {
                confirm(FIRE);
            }
            return intField("cursorIndex") == 1;
        }, 20000);
        waitFor("the failure message", () -> Game.gameState == 9 && intField("menuCount") == 310, 30000);
        confirm(FIRE);
        waitForScreen(1);
        assertArrayEquals("no slot saved", new int[] {92, 92, 92, 92}, (int[]) field("defaultPage"));
        assertFalse("the stage not met", ((boolean[]) field("stageDone"))[0]);
    }
}
