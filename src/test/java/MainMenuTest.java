/*
 * One JUnit test starts the game once at the main menu and runs the step methods in turn. Each
 * step drives the canvas with key presses and returns to the main menu. Reflection on Game's
 * static fields and the focused row of screenRows checks each step's result. The order matters:
 * the about step overwrites text 95 before the language step rebuilds it, and the exit step ends
 * the MIDlet and reads the language that the step before it saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One start (~8 s) walks every main-menu entry as a player does; each step is one job, starts on the main menu and
 * ends there. Exit comes last because it ends the MIDlet. More games ends it too: MoreGamesTest.
 * Main menu entries (me0 screen 1): 0 new game, 1 continue, 2 high scores, 3 sound, 4 controls, 5 about, 6 exit,
 * 7 language, 8 more games.
 */
public class MainMenuTest extends GameHarness {
    static final int BACK = SOFT_RIGHT;

    @Test
    public void everyMainMenuEntryDoesItsJob() throws Exception {
        // The steps share one running game, so each must start and end on screen 1 for the next to
        // work.
        startAtMainMenu();
        backOnTheMainMenuGoesNowhere();
        newGameTurnsTheCarousel();
        continueListsTheSlotsWithTheEmptyMarker();
        highScoresShowTheScoreTable();
        soundOffStopsTheThemeAndOnStartsIt();
        controlsListTheKeys();
        aboutShowsTheBuiltTextAndScrolls();
        languageReloadsTheOtherPackAtOnce();
        exitWritesTheSettingsAndEndsTheMidlet();
    }

    /**
     * Back and 0 on the main menu must change neither the screen nor historyPos.
     */
    void backOnTheMainMenuGoesNowhere() throws Exception {
        int history = intField("historyPos");
        confirm(BACK);
        confirm(KEY_0);
        assertEquals("still the main menu", 1, intField("menuScreen"));
        assertEquals("the history ring is untouched", history, intField("historyPos"));
    }

    void newGameTurnsTheCarousel() throws Exception {
        open(0, 2);
        press(LEFT);
        waitFor("the carousel to stop", () -> intField("spinAngle") == 0, 2000);
        // The focused row's second value is the carousel's current character, here 1 after one
        // LEFT turn.
        assertEquals("left turns to the next character", 1, row()[1]);
        press(RIGHT);
        waitFor("the carousel to stop", () -> intField("spinAngle") == 0, 2000);
        assertEquals("right turns back", 0, row()[1]);
        confirm(BACK);
        waitForScreen(1);
    }

    void continueListsTheSlotsWithTheEmptyMarker() throws Exception {
        open(1, 3);
        // Saves are kept in memory and start empty each run, so all four slots show the same empty
        // marker and FIRE leaves screen 3 showing.
        assertArrayEquals("four empty slots", new int[] {92, 92, 92, 92}, (int[]) field("pageItems"));
        confirm(FIRE);
        assertEquals("an empty slot cannot be chosen", 3, intField("menuScreen"));
        back();
    }

    void highScoresShowTheScoreTable() throws Exception {
        open(2, 5);
        assertEquals("the score table", 6, row()[0]);
        assertFalse("nothing to select", (Boolean) field("canSelect"));
        press(DOWN);
        assertEquals("it scrolls", 1, row()[1]);
        back();
    }

    /**
     * RIGHT moves the sound choice to off (row value 1) and FIRE applies it. The second open
     * checks that the screen shows the stored choice.
     */
    void soundOffStopsTheThemeAndOnStartsIt() throws Exception {
        open(3, 7);
        press(RIGHT);
        confirm(FIRE);
        waitForScreen(1);
        assertFalse(Game.musicEnabled);
        assertNull("the theme player is closed", Game.musicPlayer);
        open(3, 7);
        assertEquals("the screen shows the choice: off", 1, row()[1]);
        press(LEFT);
        confirm(FIRE);
        waitForScreen(1);
        assertTrue(Game.musicEnabled);
        assertNotNull("the theme plays", Game.musicPlayer);
    }

    void controlsListTheKeys() throws Exception {
        open(4, 9);
        assertEquals("the controls list", 7, row()[0]);
        press(DOWN);
        assertEquals("it scrolls", 2, row()[1]);
        back();
    }

    void aboutShowsTheBuiltTextAndScrolls() throws Exception {
        open(5, 10);
        // The row's third value is the text id that the page shows.
        assertEquals("the page shows text 95", 95, row()[2]);
        assertEquals(Game.unpackString(81) + "\n\n" + Game.unpackString(78) + "\n\n" + Game.unpackString(83)
                + "\nV1.0.0\n\n" + Game.unpackString(82) + "\n\n" + Game.unpackString(79) + "\n"
                + Game.unpackString(80), Game.unpackString(95));
        press(DOWN);
        assertEquals("it scrolls", 1, row()[1]);
        // This replaces text 95 in the running game, and the language step relies on the text
        // being built again.
        Game.packString(95, " About\n");
        assertEquals("a text that begins and ends with a separator keeps every word", " About\n",
                Game.unpackString(95));
        back();
    }

    void languageReloadsTheOtherPackAtOnce() throws Exception {
        // RIGHT picks the second language, and the exit step later expects that index in the
        // settings record.
        open(7, 11);
        press(RIGHT);
        confirm(FIRE);
        waitForScreen(1);
        assertEquals("the second language", 1, intField("languageIndex"));
        assertEquals("the menu text comes from /PACK1", "2-New game", Game.unpackString(106));
        assertTrue("the about text is built again", Game.unpackString(95).startsWith(Game.unpackString(81)));
    }

    void exitWritesTheSettingsAndEndsTheMidlet() throws Exception {
        // Exit opens no screen, hence -1. The test then waits until MIDletBridge holds no context
        // for M.instance.
        open(6, -1);
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(M.instance) == null, 5000);
        // The false argument opens the existing store without creating one. Byte 0 of record 1
        // must equal the language index 1 set earlier.
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("SPICYRMS", false);
        assertEquals("the settings record holds the language", 1, rs.getRecord(1)[0]);
    }

    /** The focused row of the current screen: {kind, state, values...}. */
    static short[] row() throws Exception {
        return ((short[][]) field("screenRows"))[intField("selectedRow")];
    }

    /** Moves the main-menu focus to entry n the short way round, selects it and waits for the screen (-1: none). */
    static void open(int n, int screen) throws Exception {
        // The nine entries form a ring, and (n - current + 9) % 9 is the distance going down.
        // Example: from entry 0 to entry 7 that gives 7, which exceeds 4, so UP is pressed
        // instead.
        while (row()[1] != n) {
            press((n - row()[1] + 9) % 9 <= 4 ? DOWN : UP);
        }
        confirm(FIRE);
        if (screen >= 0) {
            waitForScreen(screen);
        }
    }

    static void back() throws Exception {
        confirm(BACK);
        waitForScreen(1);
    }
}
