/*
 * Checks a first start from the splashes through the language question (Right picks the second
 * language) and the sound question (Select answers yes) to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void firstStartGoesThroughTheSplashesAndQuestionsToTheMainMenu() throws Exception {
        startGame();
        waitForState(18, 8000);
        waitForScreen(11);
        press(RIGHT);
        confirm(FIRE);
        waitForScreen(0);
        assertEquals("the second language is chosen", 1, intField("languageIndex"));
        confirm(FIRE);
        waitForScreen(1);
        assertTrue("answering yes turns the music on", Game.musicEnabled);
    }
}
