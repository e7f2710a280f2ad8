import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Character 3's first stage fails after 60 minutes: the door of room 0 skips two hours. */
public class FailureTest extends GameHarness {
    @Test
    public void aStageFailureEndsTheGameAtTheMainMenu() throws Exception {
        newGame(3);
        use(firstOfType(2), "the door used", () -> intField("roomIndex") == 1);   // through the stage's messages
        waitFor("the failure message", () -> Game.gameState == 9 && intField("messageText") == 310, 30000);
        confirm(FIRE);
        waitForScreen(1);
        assertArrayEquals("no slot saved", new int[] {92, 92, 92, 92}, (int[]) field("slotLabels"));
        assertFalse("the stage not met", ((boolean[]) field("missionDone"))[0]);
    }
}
