/*
 * Plays one game that is started once for the whole class, so each method begins where the one
 * before it left the player, clock and room; the methods depend on running in name order, and one
 * run alone sees a different state. Input goes in as timed key holds or presses, and each step
 * then polls the game's statics and private fields until an expected state or value appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game (Anna, the intro skipped) played in room 0 and then room 1, one job per method, in name order. Room 0
 * (/ma0): the player enters at (1,1), the desk is at (4,2), the door to room 1 at (9,4), actor 6 sits at (2,8) until
 * 11:00. Keys '9'/'7'/'3' walk +x/+y/-y; holding a key walks 22 tenths of a cell per second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest extends GameHarness {
    /**
     * Runs once before all methods; the shared game is what lets each test build on the last.
     */
    @BeforeClass
    public static void start() throws Exception {
        newGame(0);
    }

    /**
     * Reads the private actors array and indexes it by actor id.
     */
    static Piece actor(int id) throws Exception {
        return ((Piece[]) field("actors"))[id];
    }

    @Test
    public void a_walkingMovesThePlayerAlongOneAxis() throws Exception {
        assertEquals(0, intField("roomIndex"));
        assertEquals(1, player().tileX);
        assertEquals(1, player().tileY);
        // At 22 tenths of a cell per second, 900 ms covers about two cells, taking x from 1 to 3;
        // 450 ms below covers about one, taking y from 1 to 2.
        hold('9', 900);
        assertEquals("'9' walks along x only", 3, player().tileX);
        assertEquals(1, player().tileY);
        hold('7', 450);
        assertEquals("'7' walks along y only", 2, player().tileY);
    }

    @Test
    public void b_walkingIntoTheDeskStopsAtItsCell() throws Exception {
        // From (3,2), 1000 ms would cover about two cells, but the desk's cell at x 4 stops the
        // player at 3.
        hold('9', 1000);
        assertEquals("the desk at (4,2) blocks", 3, player().tileX);
        assertEquals(2, player().tileY);
    }

    @Test
    public void c_theNearestObjectIsSelected() throws Exception {
        assertEquals("the desk", 4, selected().type);
    }

    @Test
    public void e_usingTheDeskFirstExplainsItThenRaisesTheStatAndSkipsTime() throws Exception {
        assertEquals(4, selected().type);
        // The clock starts at 540 (9:00), so the desk's two hours bring it to 660, the 11:00 that
        // method f waits on.
        int clock = intField("clockMinutes");
        int stat = stat0();
        confirm(FIRE);
        waitForState(9, 3000);
        assertEquals("the first use of an object explains it", 147, intField("messageText"));
        confirm(FIRE);
        waitFor("the stat", () -> stat0() == stat + 5, 5000);
        waitFor("two hours", () -> intField("clockMinutes") >= clock + 120, 25000);
    }

    @Test
    public void f_atElevenActor6LeavesThroughTheDoorAndActor1Comes() throws Exception {
        // Up to 20 s, because the skipped two hours run on the game clock and must reach 11:00
        // first.
        waitFor("actor 6 gone", () -> actor(6).roomId != 0, 20000);
        waitFor("actor 1 here", () -> actor(1).roomId == 0, 5000);
    }

    @Test
    public void g_theDoorLeadsToRoom1() throws Exception {
        // About three cells down along y, then about five along x, ending beside the door so that
        // it becomes the selected object.
        hold('7', 1500);
        hold('9', 2600);
        assertEquals("the door", 2, selected().type);
        int clock = intField("clockMinutes");
        press(FIRE);
        waitFor("room 1", () -> intField("roomIndex") == 1 && Game.gameState == 6, 5000);
        assertEquals("the entry spot from room 0", 7, player().tileX);
        assertEquals(4, player().tileY);
        waitFor("two hours skipped", () -> intField("clockMinutes") >= clock + 120, 20000);
    }

    @Test
    public void h_backOpensTheInGameMenuAndResumeReturns() throws Exception {
        press(SOFT_RIGHT);
        waitForScreen(0);
        press(FIRE);
        waitForState(6, 3000);
        assertEquals(1, intField("roomIndex"));
        assertEquals(7, player().tileX);
        hold('3', 500);
        assertEquals("the player walks again", 3, player().tileY);
    }

    @Test
    public void i_hidingFreezesTheGameAndShowingDoesNotCountTheTimeAway() throws Exception {
        // Calls the canvas's hide callback directly, as a phone would when another screen covers
        // the game.
        Game.canvasInstance.hideNotify();
        int clock = intField("clockMinutes");
        assertNull("music stopped", field("musicPlayer"));
        Thread.sleep(3000);
        assertEquals("frozen", clock, intField("clockMinutes"));
        Game.canvasInstance.showNotify();
        // Showing again opens menu screen 0 rather than the room, so Select is needed to resume.
        waitForScreen(0);
        press(FIRE);
        waitForState(6, 3000);
        // One minute of slack covers the frames between the resume and the read.
        assertTrue("the time away is not counted", intField("clockMinutes") <= clock + 1);
    }

    @Test
    public void j_talkingToAPersonGivesTheGreeting() throws Exception {
        Piece person = walkToPerson(1);
        assertEquals(person, selected());
        press(FIRE);
        waitForState(9, 3000);
        assertEquals("the greeting is the person's third text", person.getGreetingText(), intField("messageText"));
        press(FIRE);
        waitFor("closed", () -> Game.gameState != 9, 3000);
    }

    @Test
    public void k_theSecondUseOfAnObjectExplainsNothing() throws Exception {
        // The greeting in method j opened the wheel, and it must be closed before the player can
        // walk to the desk.
        waitFor("the wheel the greeting opened", () -> intField("wheelState") == 6, 3000);
        Thread.sleep(500);
        confirm(SOFT_RIGHT);
        waitFor("the wheel closed", () -> !(Boolean) field("wheelOpen"), 3000);
        walkTo(firstOfType(4));
        int stat = stat0();
        confirm(FIRE);
        // a message would hold the walk to the desk until it is closed
        waitFor("the stat with no message", () -> stat0() == stat + 5, 10000);
    }

}
