import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A day in the room (state 6): the agenda, a wheel challenge, and the mission of the first character. */
public class DayTest extends GameHarness {
    /** The agenda drops a key that comes within 250 ms of the last one it took: press again until it shows. */
    static void tap(int key, Check shown) throws Exception {
        for (int i = 0; i < 5 && !shown.ok(); i++) {
            press(key);
            Thread.sleep(200);
        }
        assertTrue(shown.ok());
    }

    static int wheelState() throws Exception {
        return intField("wheelState");
    }

    @Test
    public void theAgendaTheWheelAndTheMissionOfADay() throws Exception {
        newGame(0);
        // Agenda: '*' opens it, the three pages, Back twice resumes the room.
        press(STAR);
        waitForState(10, 3000);
        assertEquals(16, intField("agendaScreen"));
        tap(FIRE, () -> intField("agendaScreen") == 17);
        tap(SOFT_RIGHT, () -> intField("agendaScreen") == 16);
        tap(DOWN, () -> intField("agendaChoice") == 18);
        tap(FIRE, () -> intField("agendaScreen") == 18);
        tap(SOFT_RIGHT, () -> intField("agendaScreen") == 16);
        tap(DOWN, () -> intField("agendaChoice") == 18);
        tap(DOWN, () -> intField("agendaChoice") == 19);
        tap(FIRE, () -> intField("agendaScreen") == 19);
        tap(RIGHT, () -> intField("agendaPerson") == 1);
        tap(SOFT_RIGHT, () -> intField("agendaScreen") == 16);
        tap(SOFT_RIGHT, () -> Game.gameState == 6);
        waitForState(6, 3000);

        // The wheel: the person's greeting, row 0, its first option, the timing gauge, a grade.
        Piece person = walkToPerson(0);
        press(FIRE);
        waitForState(9, 3000);
        press(FIRE);
        waitFor("the row selector", () -> wheelState() == 6, 3000);
        Thread.sleep(500);
        press(FIRE);
        waitFor("the spinning wheel", () -> wheelState() == 7, 3000);
        press(FIRE);
        waitForState(9, 5000);
        press(FIRE);
        waitForState(11, 3000);
        Thread.sleep(1200);
        press(FIRE);
        waitFor("the grade", () -> wheelState() == 10, 8000);
        byte[] deltas = {-3, -2, 0, 5, 8};
        int grade = ((Number) field("attemptGrade")).intValue();
        assertTrue("graded", grade >= 0);
        assertEquals("the rating moved by the grade", 50 + deltas[grade], person.getCurrent());
        assertTrue("time runs fast for a while", Piece.timeWindow > 0);
        // A good grade (3, 4) also brings the option's follow-up message.
        waitFor("the wheel again", () -> {
            if (Game.gameState == 9) {
                press(FIRE);
            }
            return wheelState() == 7;
        }, 10000);
        Thread.sleep(1000);
        assertEquals("the person is held while the wheel is open", 0, person.phase);
        confirm(SOFT_RIGHT);
        waitFor("the row selector", () -> wheelState() == 6, 3000);
        confirm(SOFT_RIGHT);
        waitFor("the wheel closed", () -> !(Boolean) field("wheelOpen"), 3000);

        // The mission of character 0: use the desks twice. Each gives +5 to stat line 0; then the slot is done and
        // its success script plays the victory cut-scene.
        useDesk();
        useDesk();
        waitFor("the mission done", () -> ((boolean[]) field("missionDone"))[0], 5000);
        assertEquals("the HUD bar's target", 30, Piece.statBars[0][0]);
        waitForState(16, 5000);
    }
}
