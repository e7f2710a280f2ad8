import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wheel's second row (challenge row 1) is rock-paper-scissors: a win is grade 4. */
public class RockPaperScissorsTest extends GameHarness {
    @Test
    public void aWinOnTheSecondRowGivesGradeFour() throws Exception {
        newGame(0);
        Piece person = walkToPerson(0);
        press(FIRE);
        waitForState(9, 3000);
        press(FIRE);   // the greeting
        waitFor("the row selector", () -> DayTest.wheelState() == 6 && (Boolean) field("iconVisible"), 3000);
        waitFor("row 1", () -> {
            if (intField("wheelRow") != 1 && (Boolean) field("iconVisible")) {
                press(RIGHT);   // the selector reads keys only while its icon shows
            }
            return intField("wheelRow") == 1 && (Boolean) field("iconVisible");
        }, 8000);
        press(FIRE);
        waitFor("the spinning wheel", () -> DayTest.wheelState() == 7, 3000);
        press(FIRE);
        waitFor("the hands", () -> {
            if (Game.gameState == 9) {
                press(FIRE);   // the first game's message
            }
            return Game.gameState == 11 && Piece.choiceTimer > 500;
        }, 8000);
        // one past the opponent's choice wins
        while (Game.gameState == 11 && Piece.choiceTimer < 4500 && Piece.playerChoice != (Piece.cpuChoice + 1) % 3) {
            press(RIGHT);
        }
        waitFor("the grade", () -> {
            if (Game.gameState == 9) {
                press(FIRE);
            }
            return DayTest.wheelState() == 10;
        }, 8000);
        assertEquals("a win is grade 4", 4, intField("attemptGrade"));
        assertEquals("the rating moved by grade 4", 58, person.getCurrent());
    }
}
