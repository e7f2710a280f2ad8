/*
 * Runs the game as a full-screen MIDP canvas whose run loop, on its own thread, waits while
 * paused, paces frames to at least 65 ms, passes the elapsed time to GameLogic.update and then
 * repaints synchronously. Key presses and releases go through keyMap to command codes, which are
 * pushed onto or removed from GameLogic's small command stack for the logic to read. Resource
 * helpers read room, stage-frame and level data from the jar through DataInputStream. Most state
 * lives in static fields shared with GameLogic, so this canvas and the logic work together as a
 * single instance.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Full-screen Canvas container for the game.
// - Runs a frame loop paced to at most one frame per 65 ms
// - Routes key events and paints
// - Handles pause/resume via showNotify/hideNotify
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // Repaint control flag.
    private static boolean repaintEnabled = true;

    // Timestamp for frame timing.
    public static long lastFrameTime;

    // Paused flag used by run loop.
    public static boolean paused = false;

    // Scene identifier (custom usage by game).
    public static int sceneIndex;

    // Key map: each row holds a command followed by the key codes bound to it.
    public static int[][] keyMap;

    // When true, any key triggers game reset.
    public static boolean resetRequested = false;

    // Resource paths of the rooms.
    public static String[] roomNames;

    // Reference to MIDlet and canvas singletons.
    public static M midlet;
    public static GameCanvas canvas;

    // Game loop thread.
    public static Thread gameThread;

    static {
        byte[] clockText = {48, 48, 58, 48, 48, 65, 77};
        roomNames = new String[] {"/Office_entrance", "/Boss_room", "/Maketing_room", "/Network_room", "/Trainee_room"};
    }

    /**
     * Appends a command to GameLogic's stack, which holds at most 4 entries; once it is full,
     * further pressed commands are silently dropped.
     */
    private static void pushState(int command) {
        if(GameLogic.stackSize < 4) {
            GameLogic.stack[GameLogic.stackSize] = command;
            GameLogic.stackSize++;
        }
    }

    /**
     * Removes every occurrence of the command by shifting the tail left. For example, stack
     * [3,5,3] with command 3 becomes [5,3] and then [5]. The index is decremented so the slot that
     * received the shifted value is checked again.
     */
    private static void removeState(int command) {
        for(int index = 0; index < GameLogic.stackSize; index++) {
            if(GameLogic.stack[index] == command) {
                System.arraycopy(GameLogic.stack, index + 1, GameLogic.stack, index, GameLogic.stackSize - 1 - index);
                if(GameLogic.stackSize > 0) {
                    GameLogic.stackSize--;
                }

                --index;
            }
        }
    }

    // Map key codes to commands via keyMap; support ignoreKey and reset.
    public final void keyPressed(int key) {
        boolean found = false;
        int command = -1;

        // A pending ignoreKey swallows exactly one press and clears itself, so the next press is
        // handled normally.
        if(GameLogic.ignoreKey) {
            GameLogic.ignoreKey = false;
            return;
        }

        // While a reset is requested, any key only resets the game state and is not mapped to a
        // command.
        if(GameCanvas.resetRequested) {
            GameCanvas.resetGame();
            return;
        }

        if(GameCanvas.keyMap == null) {
            return;
        }

        // Scans rows in order and stops at the first row that lists the key (column 0 is the
        // command), so a key bound in several rows maps to the earliest row.
        int i = 0;
        while(i < GameCanvas.keyMap.length) {
            for(int j = 1; j < GameCanvas.keyMap[i].length; ++j) {
                if(key == GameCanvas.keyMap[i][j]) {
                    found = true;
                    command = GameCanvas.keyMap[i][0];
                    break;
                }
            }

            if(found) {
                break;
            }

            ++i;
        }

        // Unmapped keys leave command at -1 and change nothing.
        if(command != -1) {
            GameCanvas.pushState(command);
        }
    }

    /**
     * Mirrors keyPressed with the same lookup but withdraws the command from the stack. It does
     * not check ignoreKey, so a swallowed press can still produce a release that removes an
     * existing entry.
     */
    public final void keyReleased(int key) {
        boolean found = false;
        int command = -1;

        if(GameCanvas.resetRequested) {
            GameCanvas.resetGame();
            return;
        }

        if(GameCanvas.keyMap == null) {
            return;
        }

        int i = 0;
        while(i < GameCanvas.keyMap.length) {
            for(int j = 1; j < GameCanvas.keyMap[i].length; ++j) {
                if(key == GameCanvas.keyMap[i][j]) {
                    found = true;
                    command = GameCanvas.keyMap[i][0];
                    break;
                }
            }

            if(found) {
                break;
            }

            ++i;
        }

        if(command != -1) {
            GameCanvas.removeState(command);
        }
    }

    /**
     * Empties the command stack and returns stage index and step count to zero. The run loop also
     * calls it after a stall longer than one second.
     */
    public static void resetGame() {
        GameLogic.stackSize = 0;
        GameLogic.stageIndex = 0;
        GameLogic.stepCount = 0;
    }

    // Load single room: start position and metadata.
    public static void loadLevel(String path, String stageName, int mode) {
        try {
            // The resource path is resolved relative to class M. A missing resource or a short
            // read throws, which is caught below and leaves the level partly loaded or unloaded.
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(path));
            // The room stream begins with three signed bytes (start X, start Y, goal index, each
            // -128..127), followed by the stage data that loadStage reads from the same stream.
            byte startX = stream.readByte();
            byte startY = stream.readByte();
            byte goalIndex = stream.readByte();

            GameLogic.startY = startY;
            GameLogic.startX = startX;
            GameLogic.loadStage(stageName, mode, stream);

            // The goal index read from the header is written into column 0 of the cell that
            // GameLogic.findIndex returns for ' '.
            int entryIndex = GameLogic.findIndex(' ');
            GameLogic.cells[entryIndex][0] = goalIndex;

            stream.close();
        } catch (Exception e) {
            // ignore corrupted resource
        }

        System.gc();
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        String localized = GameLogic.localize(s);
        GameLogic.drawLines(g, localized, x, y, anchor);
    }

    /**
     * Returns null instead of throwing when the string cannot be read, including at end of stream,
     * so callers must handle null.
     */
    public static String readStringSafe(DataInputStream stream) {
        String result = null;

        try {
            result = stream.readUTF();
        } catch (IOException ex) {
            // ignore missing string
        }

        return result;
    }

    /**
     * Splits on spaces and newlines but keeps each delimiter on the word before it. For example,
     * "ab cd" yields "ab " and "cd", and a string with no delimiters yields one element holding
     * the whole input.
     */
    public static String[] tokenize(String input) {
        int pos = 0;
        // The searches start at pos + 1, so a delimiter at index 0 is counted here.
        int wordCount = input.startsWith(" ") || input.startsWith("\n") ? 1 : 0;

        // Count spaces
        while(pos != -1) {
            pos = input.indexOf(" ", pos + 1);
            ++wordCount;
        }

        // Count newlines
        pos = 0;
        while(pos != -1) {
            pos = input.indexOf('\n', pos + 1);
            ++wordCount;
        }

        // Each counting loop adds one for its final -1 result, so the two loops give delimiters+2.
        // Subtracting one gives delimiters+1 pieces.
        --wordCount;
        if(wordCount == 0) {
            wordCount = 1;
        }

        String[] words = new String[wordCount];
        pos = 0;

        for(int i = 0; i < words.length; ++i) {
            int nextNewline = input.indexOf('\n', pos);
            int nextSpace = input.indexOf(" ", pos);

            if(nextNewline == -1) {
                // 9999999 marks "not found", so the smaller of the two positions picks whichever
                // delimiter comes first.
                nextNewline = 9999999;
            }

            if(nextSpace == -1) {
                nextSpace = 9999999;
            }

            int end = nextSpace;
            if(nextNewline < nextSpace) {
                end = nextNewline;
            }

            end++;

            // After end++, 10000000 means neither delimiter remains, so the last piece takes the
            // rest of the input.
            if(end == 10000000) {
                words[i] = input.substring(pos);
            } else {
                words[i] = input.substring(pos, end);
                pos = end;
            }
        }

        return words;
    }

    /**
     * Loads the "/st" frame table once; later calls return immediately while stageFrames is
     * non-null.
     */
    public static void loadStageData() {
        if(GameLogic.stageFrames != null) {
            return;
        }

        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/st"));
            // read() returns an unsigned byte, so the sheet count, the per-sheet frame count and
            // the frame size each range from 0 to 255.
            int sheetCount = stream.read();
            GameLogic.stageFrames = new byte[sheetCount][][];

            for(int sheet = 0; sheet < sheetCount; ++sheet) {
                int frameCount = stream.read();
                GameLogic.stageFrames[sheet] = new byte[frameCount][];
                int frameSize = stream.read();

                for(int f = 0; f < frameCount; ++f) {
                    int totalRead = 0;
                    GameLogic.stageFrames[sheet][f] = new byte[frameSize];
                    int remaining = frameSize;

                    // A single read may return fewer bytes than asked, so it keeps reading into
                    // the same frame until frameSize bytes have arrived.
                    while(true) {
                        int read = stream.read(GameLogic.stageFrames[sheet][f], totalRead, remaining);
                        totalRead += read;
                        if(read >= remaining) {
                            break;
                        }

                        remaining -= read;
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
            // ignore stage load errors
        }
    }

    // Sprite draw wrapper; lazily initialises the sprites.
    public static void drawSprite(int type, int frame, int x, int y, int w, int h) {
        // Sprites are created on first draw rather than at startup.
        if(GameLogic.sprites == null) {
            GameLogic.initSprites();
        }

        GameLogic.drawSpriteFrame(type, frame, x, y, w, h);
        GameLogic.update(w, h);
    }

    public final void playerUpdate(Player player, String event, Object data) {
        GameLogic.playEvent(event);
    }

    // Load all level data blocks in order.
    public static void loadData(DataInputStream stream) throws IOException {
        // The blocks come from one sequential stream, so this call order must match the order the
        // data was written in.
        GameLogic.loadHeader(stream);
        GameLogic.loadMap(stream);
        GameLogic.loadItems(stream);
        GameLogic.loadEvents(stream);
        GameLogic.loadFlags(stream);
    }

    public GameCanvas(Display display) {
        super();
        GameLogic.canvas = this;
        this.setFullScreenMode(true);
        GameLogic.running = true;
        GameCanvas.sceneIndex = 19;
    }

    // Reset the frame timer to avoid large delta-time spikes after resume.
    public static void resetFrameTimer() {
        GameCanvas.lastFrameTime = System.currentTimeMillis();
    }

    public final void run() {
        while(GameLogic.running) {
            // While paused, sleeps in 100 ms steps and keeps resetting the timer, so the first
            // frame after resume sees only a small delta.
            while(true) {
                if(!GameCanvas.paused) {
                    break;
                }

                try {
                    Thread.sleep(100);
                }
                catch(Exception exception) {
                }

                GameCanvas.resetFrameTimer();
            }

            long currentTime = System.currentTimeMillis();

            // lastFrameTime starts at 0, so the first frame gets a delta of 0 and no pacing sleep.
            if(GameCanvas.lastFrameTime == 0L) {
                GameCanvas.lastFrameTime = currentTime;
            }

            long deltaTime;

            deltaTime = currentTime - GameCanvas.lastFrameTime;
            GameCanvas.lastFrameTime = currentTime;

            // Frames shorter than 65 ms sleep for the remainder and are counted as exactly 65 ms.
            // For example, a delta of 20 sleeps 45 and passes 65 to update.
            if(deltaTime > 0L && deltaTime < 65L) {
                try {
                    Thread.sleep(65L - deltaTime);
                    GameCanvas.lastFrameTime += 65L - deltaTime;
                    deltaTime += 65L - deltaTime;
                }
                catch(Exception exception1) {
                }
            }

            // A gap above one second is treated as a stall: the logic gets a delta of 0 and the
            // game state is reset.
            if(deltaTime > 1000L) {
                deltaTime = 0L;
                GameCanvas.resetGame();
            }

            if(!GameCanvas.paused) {
                GameLogic.update(deltaTime);
            }

            // serviceRepaints blocks until paint has finished, so the next update never overlaps
            // rendering.
            if(GameLogic.running && GameCanvas.repaintEnabled) {
                this.repaint();
                this.serviceRepaints();
            }
        }
    }

    // Stop game loop and shut down the game logic.
    public static void stopGame() {
        // Clearing running ends the run loop after its current iteration; shutdown is then left to
        // GameLogic.
        GameLogic.running = false;
        GameLogic.shutdown();
    }

    // Called when canvas becomes visible.
    public final void showNotify() {
        GameLogic.onResume();
    }

    /**
     * Guarded by paused, so repeated hide notifications call onPause only once.
     */
    private static void pauseGame() {
        if(!GameCanvas.paused) {
            GameLogic.onPause();
            GameCanvas.paused = true;
        }
    }

    // Called when canvas is hidden: pause the game.
    public final void hideNotify() {
        GameCanvas.pauseGame();
    }

    // Render entry point; delegate to GameLogic renderer.
    public final void paint(Graphics g) {
        GameLogic.render(g);
    }
}
