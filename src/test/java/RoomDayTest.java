import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The day: through the doors (each runs the clock eight times faster for two hours) until 18:00, then a new day whose
 * morning message one Select closes.
 */
public class RoomDayTest extends GameHarness {
    @Test
    public void at18TheDayEndsAndANewDayStartsInRoom0() throws Exception {
        newGame(0);
        assertEquals(540, intField("clockMinutes"));
        hold('7', 1400);   // (1,1) -> (1,4), then to the cell before the door at (9,4)
        while (intField("clockMinutes") < 18 * 60 - 30 && Game.gameState == 6) {
            int room = intField("roomIndex");
            hold('9', 3200);
            use(firstOfType(2), "the door used", () -> intField("roomIndex") != room);
            assertEquals("the next room", (room + 1) % 5, intField("roomIndex"));
            waitFor("the skip", () -> Piece.clockTicks >= Piece.timeStart + Piece.timeWindow || intField("clockMinutes") >= 1080, 20000);
        }
        waitForState(9, 40000);
        assertEquals("the end-of-day message", 133, intField("messageText"));
        press(FIRE);
        waitFor("the morning message", () -> Game.gameState == 9 && intField("messageText") == 134, 5000);
        assertEquals("a new day", 1, intField("dayIndex"));
        assertEquals("in room 0", 0, intField("roomIndex"));
        assertEquals(540, intField("clockMinutes"));
        confirm(FIRE);
        waitFor("the morning message closed and the clock running", () -> Game.gameState == 6
                && intField("clockMinutes") > 545, 15000);
    }
}
