import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back while the wheel is open closes it, and the room takes the arrows again. */
public class DayBackTest extends GameHarness {
    @Test
    public void backWhileTheWheelIsOpenClosesIt() throws Exception {
        newGame(0);
        walkToPerson(0);
        press(FIRE);
        waitForState(9, 3000);
        press(FIRE);
        waitFor("the row selector", () -> DayTest.wheelState() == 6, 3000);
        assertTrue((Boolean) field("wheelOpen"));
        Thread.sleep(500);
        confirm(SOFT_RIGHT);
        waitFor("the wheel closed", () -> !(Boolean) field("wheelOpen"), 3000);
        assertEquals(6, Game.gameState);
        Piece player = player();
        int x = player.tileX, y = player.tileY;
        // the person or a wall may stand on one side
        for (int key : new int[] {UP, DOWN, LEFT, RIGHT}) {
            if (player.tileX == x && player.tileY == y) {
                hold(key, 600);
            }
        }
        assertFalse("the player walks again", player.tileX == x && player.tileY == y);
    }
}
