import org.microemu.MIDletBridge;

/**
 * Starts the game as a player does: MIDlet M in MicroEmulator (headless, in this JVM, saves in memory), then drives it
 * with key presses on the canvas. Surefire gives every test class a JVM of its own, so each class starts afresh.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_0 = 48, STAR = 42;

    static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "game.jad", "M"});
        waitFor("the canvas", () -> Game.canvasInstance != null, 10000);
    }

    /** First start: the first language, sound on, then the main menu (screen 1). */
    static void startAtMainMenu() throws Exception {
        startGame();
        waitForScreen(11);
        confirm(FIRE);
        waitForScreen(0);
        confirm(FIRE);
        waitForScreen(1);
    }

    /**
     * From the first start to the room (state 6): New game, the carousel turned left `turns` times (character
     * `turns`), Select, and the intro skipped with 0.
     */
    static void newGame(int turns) throws Exception {
        startAtMainMenu();
        newGameFromMenu(turns);
    }

    /** The same from the main menu, with no saved slot. */
    static void newGameFromMenu(int turns) throws Exception {
        confirm(FIRE);
        waitForScreen(2);
        for (int i = 0; i < turns; i++) {
            press(LEFT);
            waitFor("the carousel to stop", () -> intField("spinAngle") == 0, 2000);
        }
        confirm(FIRE);
        waitForState(16, 5000);
        press(KEY_0);
        waitForState(6, 5000);
    }

    /** Back opens the in-game menu (once the player is free); its second row leaves for the main menu. */
    static void toMainMenu() throws Exception {
        waitFor("the in-game menu", () -> {
            if (Game.gameState == 6) {
                confirm(SOFT_RIGHT);
            }
            return Game.gameState == 14;
        }, 20000);
        waitForScreen(0);
        press(DOWN);
        confirm(FIRE);
        waitForScreen(1);
    }

    /** A short tap: arrows move once. A tap released before the next frame reads the keys is not seen. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(300);
    }

    /**
     * Select and Back: the menu key timings may report them only once they have been held 500 ms (pollKeys takes a
     * press for a key still held when it comes as many frames after the last handled key as its previous press did),
     * and a handled key leaves the key stack, so holding them longer never repeats.
     */
    static void confirm(int keyCode) throws Exception {
        hold(keyCode, 700);
    }

    static void waitForState(int state, long ms) throws Exception {
        waitFor("gameState " + state, () -> Game.gameState == state, ms);
    }

    /** A static field of Game, read as the running game holds it. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    /** Waits until the menu shows screen n of the menu file (state 14). */
    static void waitForScreen(int n) throws Exception {
        waitFor("menu screen " + n, () -> Game.gameState == 14 && intField("menuScreen") == n, 15000);
        // The frames right after a load are long, and the menu setup drops the keys of its first frame.
        Thread.sleep(500);
    }

    static Piece player() throws Exception {
        return (Piece) field("player");
    }

    /** The piece the selection cursor is on, or null. */
    static Piece selected() throws Exception {
        int slot = intField("targetSlot");
        return slot == 0 ? null : Game.getObject(slot);
    }

    /** The first piece of the room of that type (1 person, 2 door, 4 desk). */
    static Piece firstOfType(int type) throws Exception {
        return firstOfType(type, -1);
    }

    /** The first piece of that type whose attrE is attrE (3 mini game: its mode), or of any attrE with -1. */
    static Piece firstOfType(int type, int attrE) throws Exception {
        for (int i = 1; i <= intField("maxSlot") + 1; i++) {
            if (Game.getObject(i) != null && Game.getObject(i).type == type && Game.getObject(i) != player()
                    && (attrE < 0 || Game.getObject(i).attrE == attrE)) {
                return Game.getObject(i);
            }
        }
        return null;
    }

    /** Walks the player with the arrows until p is the piece selected (the selection follows the player's steps). */
    static void walkTo(Piece p) throws Exception {
        Piece pl = player();
        for (int i = 0; i < 40 && (i == 0 || selected() != p); i++) {
            int dx = p.tileX - pl.tileX, dy = p.tileY - pl.tileY;
            // DOWN steps (+1,+1), LEFT (-1,+1), RIGHT (+1,-1), UP (-1,-1)
            hold(dx + dy > 0 ? (dx - dy >= 0 ? DOWN : LEFT) : (dx - dy >= 0 ? RIGHT : UP), 250);
        }
    }

    /**
     * Walks to a person in that room until the person is selected; people come and go, so another one is tried if the
     * first has moved on. Returns the person.
     */
    static Piece walkToPerson(int room) throws Exception {
        Piece person = null;
        for (int i = 0; i < 4 && (person == null || selected() != person); i++) {
            for (Piece p : (Piece[]) field("actors")) {
                if (p.roomId == room && !p.playerControlled) {
                    person = p;
                }
            }
            walkTo(person);
        }
        return person;
    }

    static int stat0() throws Exception {
        return ((int[][]) field("statLines"))[0][0];
    }

    /** Uses the room's first desk; waits for its +5 on stat line 0. */
    static void useDesk() throws Exception {
        int stat = stat0();
        use(firstOfType(4), "the desk used", () -> stat0() == stat + 5);
    }

    /**
     * Walks to the piece until it is selected and Selects it, closing the messages on the way, until done. A person
     * passing by may take the selection: the agenda or the wheel that Select opens then is closed with Back.
     */
    static void use(Piece target, String what, Check done) throws Exception {
        waitFor(what, () -> {
            if (done.ok()) {
                return true;
            }
            if (Game.gameState == 9) {
                confirm(FIRE);   // a message
            } else if (Game.gameState == 10 || (Boolean) field("wheelOpen")) {
                confirm(SOFT_RIGHT);
            } else if (Game.gameState == 6 && player().phase == 0) {
                if (selected() != target) {
                    walkTo(target);
                } else {
                    confirm(FIRE);
                }
            }
            return false;
        }, 60000);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + Game.gameState + ")");
            }
            Thread.sleep(50);
        }
    }
}
