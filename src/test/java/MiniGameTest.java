import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game as character 2 (stage 0: score 1 at the launcher), in name order: the HUD bars after a desk, the
 * moles, rock-paper-scissors on the wheel, the launcher. Room 0 holds the launcher at (1,4) and the moles at (1,6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        newGame(2);
    }

    static int best(int mode) throws Exception {
        return ((int[]) field("cueBuffer"))[mode];
    }

    /** Walks to the type-3 object of that mini game, Select on it, through the messages to state 11. */
    static void startMiniGame(int attrE) throws Exception {
        Piece object = null;
        for (int i = 1; i <= intField("maxSlot") + 1; i++) {
            Piece p = Game.getObject(i);
            if (p != null && p.type == 3 && p.attrE == attrE) {
                object = p;
            }
        }
        walkTo(object);
        waitFor("the mini game", () -> {
            if (Game.gameState == 10) {
                confirm(SOFT_RIGHT);   // the agenda, when Select found nothing near
            }
            if (Game.gameState == 9 || Game.gameState == 6 && player().phase == 0) {
                // a message, or Select on the object; the moles' keys (menuTable) have Select on '5'
                confirm(field("keyMap") == Game.menuTable ? '5' : FIRE);
            }
            return Game.gameState == 11 && Piece.result == 0;
        }, 20000);
    }

    @Test
    public void a_aStatChangeSlidesTheBarInAndFillsItTowardsItsTarget() throws Exception {
        walkTo(firstOfType(4));
        useDesk();
        int[] bar = Piece.itemStats[0];
        assertEquals("the target", 25, bar[0]);
        assertEquals("the bar shows the old value", 20, bar[3]);
        waitFor("the panel in", () -> Piece.eventB == 100, 3000);
        int width = Piece.barWidth(0);
        waitFor("the bar filling", () -> Piece.barWidth(0) > width, 3000);
        waitFor("the panel out, the bar at its target", () -> Piece.eventA == -1 && bar[3] == 25, 5000);
        assertEquals(25, Piece.barWidth(0));
    }

    @Test
    public void b_theMolesScoreTargetHitsWithTheDigitKeys() throws Exception {
        int stat = stat0();
        startMiniGame(3);
        int target = 2 + Piece.moleKinds;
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
    }

    @Test
    public void c_rockPaperScissorsOnTheWheelsSecondRowGivesAGrade() throws Exception {
        // people come and go: try the ones in the room until one is selected
        Piece person = null;
        for (int i = 0; i < 4 && (person == null || selected() != person); i++) {
            person = DayTest.person();
            walkTo(person);
        }
        assertEquals("next to a person", person, selected());
        press(FIRE);
        waitForState(9, 3000);
        press(FIRE);   // the greeting
        waitFor("the row selector", () -> DayTest.animState() == 6 && (Boolean) field("iconVisible"), 3000);
        press(RIGHT);
        waitFor("row 1", () -> intField("actionIndex") == 1 && (Boolean) field("iconVisible"), 3000);
        press(FIRE);
        waitFor("the spinning wheel", () -> DayTest.animState() == 7, 3000);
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
        waitFor("the grade", () -> DayTest.animState() == 10, 8000);
        assertEquals("a win is grade 4", 4, intField("actionType"));
        assertEquals("the rating moved by grade 4", 58, person.getCurrent());
        waitFor("the wheel again", () -> {
            if (Game.gameState == 9) {
                press(FIRE);   // the option's follow-up message
            }
            return DayTest.animState() == 7;
        }, 10000);
        confirm(SOFT_RIGHT);
        waitFor("the row selector", () -> DayTest.animState() == 6, 3000);
        confirm(SOFT_RIGHT);
        waitFor("the wheel closed", () -> !(Boolean) field("autoPlay"), 3000);
    }

    @Test
    public void d_theLauncherHitsTheTargetAndMeetsTheStage() throws Exception {
        startMiniGame(2);
        while (Game.gameState == 11) {
            // the target's column is a speed, its row a level: 4 - (x - 17) / 35, 3 - (y - 100) / 22
            int want = Piece.stageIndex == 1 ? 4 - (Piece.targetX - 17) / 35 : 3 - (Piece.targetY - 100) / 22;
            int now = Piece.stageIndex == 1 ? Piece.speedLevel : Piece.level;
            if (Piece.stageIndex == 1 || Piece.stageIndex == 2) {
                // in the speed choice LEFT raises, in the level choice RIGHT raises
                press(now == want ? FIRE : (now < want) == (Piece.stageIndex == 1) ? LEFT : RIGHT);
            }
            Thread.sleep(50);
        }
        assertTrue("a hit", best(2) >= 1);
        waitFor("the stage met", () -> ((boolean[]) field("stageDone"))[0], 5000);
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
