import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game as character 2, in name order: the HUD bars after a desk, then the moles. Room 0 holds the moles at
 * (1,6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        newGame(2);
    }

    static int best(int mode) throws Exception {
        return ((int[]) field("miniGameBest"))[mode];
    }

    /** Uses the mini game's object (type 3, attrE its mode) until the game is on (state 11). */
    static void startMiniGame(int attrE) throws Exception {
        use(firstOfType(3, attrE), "the mini game", () -> Game.gameState == 11 && Piece.result == 0);
    }

    @Test
    public void a_aStatChangeSlidesTheBarInAndFillsItTowardsItsTarget() throws Exception {
        useDesk();
        int[] bar = Piece.statBars[0];
        assertEquals("the target", 25, bar[0]);
        assertEquals("the bar shows the old value", 20, bar[3]);
        waitFor("the panel in", () -> Piece.statBarsSlide == 100, 3000);
        int width = Piece.barPercent(0);
        waitFor("the bar filling", () -> Piece.barPercent(0) > width, 3000);
        waitFor("the panel out, the bar at its target", () -> Piece.statBarsTimer == -1 && bar[3] == 25, 5000);
        assertEquals(25, Piece.barPercent(0));
    }

    @Test
    public void b_theMolesScoreTargetHitsWithTheDigitKeys() throws Exception {
        int stat = stat0();
        startMiniGame(3);
        int target = 2 + Piece.targetKind;
        long end = System.currentTimeMillis() + 40000;
        while (Piece.lives > 0 && System.currentTimeMillis() < end) {
            // a rising target while the score is under 5, then any empty cell
            int cell = Piece.result < 5 ? -1 : emptyCell();
            for (int k = 0; k < Piece.moleCount && cell < 0; k++) {
                int[] m = Piece.moleState[k];
                cell = m[0] == target && m[6] == 0 ? m[1] : -1;
            }
            if (cell >= 0) {
                press('1' + cell);
            }
            Thread.sleep(50);
        }
        int score = Piece.result;
        waitForState(6, 8000);
        assertTrue("five to eight hits", score >= 5 && score <= 8);
        assertEquals("the best mole score", score, best(3));
        assertEquals("a score of 5 to 8 takes 4 from stat line 0", stat - 4, stat0());
        // The game's end resets the keys, and a press in the first frame after a reset counts as held on: wait.
        Thread.sleep(500);
        press(STAR);
        waitForState(10, 3000);   // the room's keys are back
    }

    static int emptyCell() {
        for (int c = 0; c < 9; c++) {
            boolean used = false;
            for (int k = 0; k < Piece.moleCount; k++) {
                used |= Piece.moleState[k][1] == c;
            }
            if (!used) {
                return c;
            }
        }
        return 0;
    }
}
