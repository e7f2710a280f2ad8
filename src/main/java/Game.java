/*
 * Runs a whole game on one full-screen canvas. The run loop keeps each frame at least 65 ms long
 * and feeds the elapsed time to updateState, which polls keys and dispatches on gameState;
 * paintState then repaints by dispatching on the same value. Nearly all state lives in static
 * fields shared by every subsystem, so methods talk to each other by setting fields such as
 * gameState, stateUnderMessage and savedState rather than by returning values. The map is an
 * isometric grid drawn into a wrapping 176x220 back buffer, with dirty rectangles and a camera
 * that eases toward a target cell. Texts are packed against a word dictionary and drawn with a
 * bitmap font, and sprites are assembled into PNG images from palette pages when they load. Menus,
 * the agenda, message boxes, mission scripts, cut-scenes and a choice wheel each add states that
 * remember the state beneath them and restore it on closing.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Display;

public final class Game extends Canvas
        implements Runnable, PlayerListener {

    // rows of {action, key code, key code, ...}
    public static int[][] keyMap;

    // rows of {action, repeat delay, press start, held time}
    public static int[][] keyTimings;


    /**
     * Actions reported by the last pollKeys call. Only the first keyCount entries are valid, and
     * there are never more than four.
     */
    public static int[] pressedKeys = new int[4];

    /**
     * Number of valid entries in pressedKeys. It is zeroed at the start of every poll and by
     * resetKeys.
     */
    public static int keyCount;


    /**
     * Actions whose keys are held down now, in press order. pushKey drops a fifth press, and
     * removeKey takes an action out on release.
     */
    private static int[] keyStack = new int[4];

    /**
     * Number of valid entries in keyStack, from 0 to 4.
     */
    private static int keyStackSize;

    /**
     * Running sum of the durations passed to pollKeys since the last reset; pollKeys
     * compares it against the press start and held time in keyTimings.
     */
    private static int elapsedTicks;

    /**
     * Set by update states that do slow or blocking work. While it is set, a key event clears the
     * held keys instead of being recorded, and the next updateState call clears it along with the
     * keys.
     */
    private static boolean paused = false;

    /**
     * When set, the next keyPressed call is swallowed and the flag is cleared. keyReleased does
     * not look at it.
     */
    private static boolean ignoreNextKey = false;

    /**
     * Appends an action to the held stack. Nothing checks for duplicates, so an action pressed
     * through two keys is stored twice, and a press that arrives while four entries are held is
     * lost.
     */
    private static void pushKey(int key) {

        if (keyStackSize < 4) {

            keyStack[keyStackSize] = key;

            keyStackSize++;

        }

    }

    /**
     * Removes every copy of the action from the held stack and shifts the later entries down to
     * close each gap.
     */
    private static void removeKey(int key) {

        for (int i = 0; i < keyStackSize; i++) {

            if (keyStack[i] == key) {


                System.arraycopy(keyStack, i + 1,
                        keyStack, i,
                        keyStackSize - 1 - i);


                if (keyStackSize > 0) {

                    keyStackSize--;

                }


                // Steps i back so that the entry just shifted into slot i is tested too. With {3,
                // 3, 5} and key 3, both copies go and {5} remains.
                i--;

            }

        }

    }

    private static boolean containsKey(int key) {

        return indexOfKey(key) >= 0;

    }

    /**
     * Linear search of the held actions; returns the position of the first copy, or -1 when the
     * action is not held.
     */
    private static int indexOfKey(int key) {

        for (int i = 0; i < keyStackSize; i++) {

            if (keyStack[i] == key) {

                return i;

            }

        }

        return -1;
    }

    /**
     * Platform callback for a key going down. It maps the key code to its action through keyMap
     * and pushes that action onto the held stack. Codes found in no row are ignored, and so is
     * every key while no table is loaded.
     */
    public final void keyPressed(int keyCode) {

        if ( ignoreNextKey ) {

            ignoreNextKey = false;

            return;

        }
        // While paused, the held keys are cleared and this press is lost, so a key that went down
        // during a load must be pressed again.
        if(paused){resetKeys();return;}


        int keyFlag = 0;
        int action = -1;
        if (keyMap == null) return;

        // Column 0 of each row is the action itself, so the search for the key code starts at
        // column 1.
        for (int row = 0; row < keyMap.length; row++) {

            for (int col = 1; col < keyMap[row].length; col++) {

                if (keyCode == keyMap[row][col]) {

                    keyFlag = 1;

                    action = keyMap[row][0];

                    break;

                }

            }

            if (keyFlag == 1) break;

        }

        // An action of -1 means no row matched the code.
        if (action != -1) pushKey(action);

    }

    /**
     * Platform callback for a key going up, mirroring keyPressed. Every held copy of the mapped
     * action is removed, so releasing one of two keys bound to the same action ends that action
     * even though the other key is still down.
     */
    public final void keyReleased(int keyCode) {

        // As in keyPressed, a release while paused only clears the keys.
        if(paused){resetKeys();return;}


        int found = 0;
        int action = -1;
        if (keyMap == null) return;

        for (int row = 0; row < keyMap.length; row++) {

            for (int col = 1; col < keyMap[row].length; col++) {

                if (keyCode == keyMap[row][col]) {

                    found = 1;

                    action = keyMap[row][0];

                    break;

                }

            }

            if (found == 1) break;

        }

        if (action != -1) {

            removeKey(action);

        }

    }

    /**
     * Forgets every held and reported action and restarts the tick sum that pollKeys compares
     * press times against. The columns in the timing rows are left as they are.
     */
    public static void resetKeys() {

        keyStackSize = 0;

        keyCount = 0;

        elapsedTicks = 0;

    }

    /**
     * Both tables are kept by reference. pollKeys writes columns 2 and 3 of the timing rows
     * in place, so a table handed in twice keeps its earlier state.
     */
    public static void setKeyTables(int[][] bindings, int[][] timings) {

        keyMap = bindings;

        keyTimings = timings;

        // Switching tables drops every held action, so a key held across the switch has to be
        // pressed again before it counts.
        resetKeys();

    }

    // Collects the held actions into pressedKeys; an action held on from the last
    // tick is only reported again once it has been held past its repeat delay.
    private static void pollKeys(long durationOfKeyPressed) {

        // time is the tick sum as it stood at the end of the previous poll. A row whose start plus
        // held time equals it was also down at that poll, so it counts as held on rather than
        // newly pressed.
        int time = elapsedTicks;

        elapsedTicks += (int) durationOfKeyPressed;

        keyCount = 0;

        // With no timing table, every held action is reported on every tick, up to four of them,
        // in press order.
        if (keyTimings == null) {

            keyCount = keyStackSize;

            System.arraycopy(keyStack, 0, pressedKeys, 0, keyStackSize);

            return;

        }

        for (int i = 0; i < keyTimings.length; i++) {

            int keyCode = keyTimings[i][0];
            int threshold = keyTimings[i][1];
            int startTime = keyTimings[i][2];
            int heldTime = keyTimings[i][3];
            // Only rows whose action is held are touched. A released action's row keeps its old
            // columns until the action is pressed again, when the start no longer matches and the
            // else branch restarts it.
            if (containsKey(keyCode)) {

                boolean flag;

                // Worked example with threshold 500 and 65 ms ticks. The first poll takes the else
                // branch, sets the start to the new sum and the held time to 0, and reports the
                // action. Each later poll finds start plus held equal to time, adds 65, and
                // reports only when the held time read before the add is at least 500. That first
                // happens on the tenth poll, when the value read is 8 x 65 = 520.
                if (startTime + heldTime == time) {

                    keyTimings[i][3] = keyTimings[i][3] + (int) durationOfKeyPressed;

                    // A negative threshold reports the action only on its first poll, and a
                    // threshold of 0 reports it on every poll while it is held.
                    flag = heldTime >= threshold && threshold >= 0;

                } else {

                    keyTimings[i][2] = elapsedTicks;

                    keyTimings[i][3] = 0;

                    flag = true;

                }

                // Reported actions follow the order of the keyTimings rows, not the press order,
                // and any beyond four are dropped. An action that has no row is never reported at
                // all.
                if ((flag) && (keyCount < 4)) {

                    pressedKeys[keyCount++] = keyCode;

                }

            }

        }

    }

    /**
     * When set, drawMap fills the whole screen with backColor and repaints every visible cell;
     * drawMap clears it again at the end of each pass.
     */
    private static boolean clearBackground;
    /**
     * Map background colour, packed as 0xRRGGBB by loadMap. drawMapRegion also fills newly exposed
     * buffer strips with it.
     */
    private static int backColor;
    /**
     * Row where drawMap starts its walk. drawMap moves it to the first row that held a visible or
     * empty cell, so rows above that with nothing to draw are skipped on later frames. Scrolling
     * sets it back to 0.
     */
    private static int firstDirtyRow = 0;
    /**
     * Set once a full-screen rectangle is queued. addDirtyRect then ignores every further
     * rectangle until drawDirtyRects empties the queue.
     */
    private static boolean fullRedrawQueued = false;

    /**
     * The 176x220 back buffer the map is drawn into. It wraps around: the screen's top-left corner
     * shows the buffer pixel at bufferOriginX, bufferOriginY.
     */
    private static Image backgroundImage;
    /**
     * Graphics of backgroundImage, used by every drawMapRegion call that updates the buffer.
     */
    private static Graphics screenGraphics;

    /**
     * Queue of up to 30 screen rectangles, each stored as {x, y, w, h} and blitted from the back
     * buffer by drawDirtyRects.
     */
    private static short[][] dirtyRects = new short[30][4];
    private static byte queuedRectCount = 0;

    /**
     * Buffer size, set by createBuffer; 176x220 here.
     */
    private static short bufferWidth;
    private static short bufferHeight;

    /**
     * Scroll position inside the wrapping buffer. scrollBy splits each move at the buffer edge so
     * the value stays within 0..bufferWidth, and the y value within 0..bufferHeight.
     */
    private static short bufferOriginX;
    private static short bufferOriginY;
    /**
     * Set by requestRecenter. updateScroll then redraws the whole buffer from scratch instead of
     * scrolling it.
     */
    private static boolean recenterPending;
    /**
     * Camera movement queued by stepCamera and consumed by updateScroll. A positive value moves
     * the map content left or up on the screen.
     */
    private static int pendingScrollX;
    private static int pendingScrollY;
    private static long cameraMoveTime;

    private static int countQ;
    private static int countR;
    private static int countS;
    private static int countT;
    private static int countU;
    private static int countV;
    private static int countW;

    /**
     * Per image id, from the /te table: [0] is the page inside the image file, [1] the transform
     * flags given to toImageTransform, and [2] and [3] a palette stream and slot, where 255 means
     * none.
     */
    private static short[][] imageInfo;
    /**
     * Map images by image id. readSpriteDefs fills the ids that the cell definitions use and sets
     * the others to null.
     */
    private static Image[] icons;

    /**
     * Cell definitions by cell value, read by readSpriteDefs: [0] is the top image id, [1] the
     * count of left column images, [2] the count of right column images, and then those image ids.
     * An id of 255 means no image.
     */
    private static short[][] cellTypes;
    /**
     * Extra overlays for each cell value, stored as triples {image id, dx, dy} and drawn after the
     * columns.
     */
    private static short[][] cellStates;
    // per cell: [0] cell value, [2] height (negative = none), [3] height steps to the next cells,
    // [4..5] pieces
    private static short[][][] cellGrid;

    /**
     * Grid extents read by loadMap. mapWidth is the size of cellGrid's first index and mapHeight
     * the size of its second.
     */
    private static byte mapWidth;
    private static byte mapHeight;

    /**
     * Screen offset of the map. drawMap and drawMapRegion add it to every cell position, and
     * scrolling subtracts the scroll delta from it.
     */
    public static int cameraPosX;
    public static int cameraPosY;

    /**
     * Position at which the back buffer is blitted on screen; it equals minus the buffer origin
     * after each scroll.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Screen position of the wrapped copy of the buffer, always one screen width or height beyond
     * offsetX or offsetY.
     */
    private static int wrapCopyX = 176;
    private static int wrapCopyY = 220;
    /**
     * Palette page given to loadSprites for map images. The value -1 makes each image use the page
     * byte stored with its own pixel data.
     */
    private static byte tilePalette = -1;
    /**
     * The reach* fields hold the parameters of the current computeReach call, so that
     * spreadReach's recursion does not have to pass them on every step.
     */
    private static int reachBlockMode;
    private static int reachIgnoredId;
    private static int reachOffsetX;
    private static int reachOffsetY;
    private static int reachMaxStep;
    private static boolean reachIgnorePieces;
    private static boolean reachPassBlockers;
    private static byte[][] reachGrid;

    /**
     * Font characters by glyph index. The digits '0' to '9' take indices 0 to 9, so a digit's
     * value is its glyph index, which drawNumberAligned relies on.
     */
    private static char[] charTable;
    /**
     * Index into appImages of the font image that drawGlyph draws from; initFont sets it to 0.
     */
    private static int currentGlyph;
    /**
     * Number of filled entries in charTable. charIndex appends a character at this position.
     */
    private static int charCount;
    /**
     * Size of charTable and glyphMetrics: the font's stored glyph count plus one.
     */
    private static int glyphCount;
    /**
     * Per glyph: {width, height, region x, region y, vertical offset}, as read by loadGlyphs.
     */
    private static byte[][] glyphMetrics;
    private static Image[] dialogImages;
    private static int cameraY2;
    public static int dialogState;
    /**
     * Characters that packString folds into the 4-bit punctuation field of a word code. index + 1
     * is stored there, so 0 means the word has no punctuation.
     */
    private static char[] punctuation = {'.',',',';',':','?','!'};

    /**
     * Texts by id. Each text is an array of word codes in the layout described at codeWidth;
     * packString fills the slots and there are 587 of them.
     */
    private static short[][] packedTexts;
    private static int frameCounter;
    /**
     * Word dictionary shared by every text: arrays of glyph indices, deduplicated by dictIndex,
     * with room for 1900 words.
     */
    private static byte[][] dictEntries;
    /**
     * Cached width of each dictionary word plus spaceWidth. A value of 0 means the word has not
     * been measured yet.
     */
    private static byte[] dictWidthCache;
    // width of the space character
    private static byte spaceWidth;
    /**
     * Glyph indices of each punctuation character, in the same order as punctuation.
     */
    private static byte[][] punctGlyphs;
    /**
     * Width of each punctuation glyph run, refreshed by rebuildWidthCache.
     */
    private static byte[] punctWidths;
    /**
     * Language number; loadPackPage opens the resource named /PACK followed by this number.
     */
    private static byte packIndex;
    private static byte[][] enemyRows;
    private static byte[][] itemRows;
    /**
     * Palette colour sets read from /st, indexed [stream][slot]; see loadPaletteSets.
     */
    private static byte[][][] paletteSets;
    private static byte[] animCols;
    private static byte[] animRows;
    /**
     * Write position in pngBuffer while buildPngImage assembles an image.
     */
    private static int pngWritePos;
    /**
     * Start of the current chunk's type field. The chunk CRC covers the bytes from here up to
     * pngWritePos.
     */
    private static int chunkStart;
    private static int[] attackBuffer;


    // PNG signature followed by an IHDR chunk template
    public static final byte[] pngHeader = new byte[]{

            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,

            0, 0, 0, 0x0D,
            0x49, 0x48, 0x44, 0x52,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0x08, 0x03, 0x00, 0x00, 0x00
    };
    // Empty IEND chunk with its CRC
    public static final byte[] IEND_CHUNK  = new byte[]{

            0, 0, 0, 0,
            0x49, 0x45, 0x4E, 0x44,
            (byte) 0xAE, 0x42, 0x60, (byte) 0x82
    };

    /**
     * Set by ensureLoaded and cleared by releaseData, so the palette data and buffers are loaded
     * at most once between the two calls.
     */
    private static boolean dataLoaded;

    /**
     * Menu screens read by readMenuFile. Each row is {type, state, entries...}. The type selects
     * the handlers in drawScreenRow, initScreenRow, selectScreenRow and moveScreenRow, and [1]
     * holds the row's cursor or scroll position.
     */
    private static short[][][] menuScreens;

    /**
     * Current position in the screenHistory ring, or -1 when the history is empty.
     */
    private static short historyPos;
    /**
     * Ring of the last eight screens opened, with -1 marking an empty slot. openMenuScreen pushes
     * onto it and pops from it.
     */
    private static short[] screenHistory;
    /**
     * Per screen, the undo target: passed to openMenuScreen, or a value below -1 that calls
     * loadStateAndResume directly.
     */
    private static short[] backTargets;

    /**
     * Rows of the screen currently shown, taken from menuScreens.
     */
    private static short[][] screenRows;
    /**
     * Index of the screen currently shown. backTargets is looked up by this index.
     */
    private static int menuScreen;
    /**
     * Row that has the focus; moves and Select act on it.
     */
    private static int selectedRow;
    /**
     * Set by each row's init method. menuBack does nothing while it is false.
     */
    private static boolean canGoBack;
    private static boolean flagA;
    private static int selectionSearchStart = -1;
    private static int objectSlotCount;

    /**
     * Registered pieces. The piece with id n lives at index n - 1, so that 0 can mean no piece in
     * cellGrid.
     */
    private static Piece[] objectSlots;
    /**
     * Marks which entries of objectSlots hold a registered piece.
     */
    private static boolean[] objectSlotUsed;

    /**
     * Highest index ever filled and not yet trimmed; loops over the slots run up to and including
     * it.
     */
    private static int maxSlot;

    /**
     * Pieces that the current frame's redraw pass has not handled yet. markOverlapping removes
     * each piece it handles, so each one is redrawn at most once per frame.
     */
    private static Piece[] activeObjects;
    private static int activeCount;
    /**
     * Pieces found overlapping a dirty area. spreadOverlaps tests their own rectangles in turn.
     */
    private static Piece[] redrawQueue;
    private static int redrawQueueSize;

    /**
     * Cursor used by nextEntry; -1 before the first slot.
     */
    private static int objectCursor;

    /**
     * The one current music player. createPlayer replaces it and closePlayer releases it.
     */
    public static Player musicPlayer;
    private static boolean flagB;

    public static boolean musicStarted = false;

    /**
     * Pairs of an action and a string id. Entry i goes with row i of keyMap, and its second value
     * is drawn as the action's name in drawKeyList.
     */
    private static short[][] actionNames = {

            {0, 36},
            {1, 37},
            {2, 38},
            {3, 39},
            {7, 41},
            {8, 40},
            {9, 43},
            {10, 42},

            {16, 27},

            {5, 25},
            {6, 29}
    };


    /**
     * Pairs of a key code and the string id that drawKeyList shows as that key's name.
     * initKeyListPage counts one line for each keyMap code it finds here.
     */
    private static short[][] keyNames = {

            {49, 44},
            {50, 45},
            {51, 46},
            {52, 47},
            {53, 48},
            {54, 49},
            {55, 50},
            {56, 51},
            {57, 52},
            {48, 53},
            {42, 30},
            {35, 54},
            {-1, 32},
            {-2, 33},
            {-3, 34},
            {-4, 35},
            {-6, 28},
            {-7, 26},
            {-5, 31}
    };


    /**
     * Default key table in the keyMap layout, {action, key codes...}, used in the menus and in
     * rooms. The last row binds action 30.
     */
    public static int[][] actionTable = {

            {0, 51},
            {1, 55},
            {2, 49},
            {3, 57},
            {7, -1, 50},
            {8, -4, 54},
            {9, -3, 52},
            {10, -2, 56},

            {16, -6, 53, -5},

            {5, 48, -7},

            {30, 42}
    };



    /**
     * Same layout as keyMap. The digit keys 49 to 57 map to actions 12 to 20; Select is action 16
     * too, as in actionTable, so it closes the moles' first message.
     */
    public static int[][] moleKeyMap = {

            {12, 49},
            {13, 50},
            {14, 51},
            {15, 52},
            {16, 53, -5},
            {17, 54},
            {18, 55},
            {19, 56},
            {20, 57},

            {5, -7}
    };


    /**
     * Timing rows for actionTable in rooms. The four direction actions updateMovement reads and 0
     * to 3 repeat on every tick (threshold 0), while actions 16, 5 and 30 repeat only after being
     * held for 500 ms.
     */
    public static int[][] roomKeyTimings = {

            {0, 0, 0, 0},
            {1, 0, 0, 0},
            {2, 0, 0, 0},
            {3, 0, 0, 0},
            {7, 0, 0, 0},
            {8, 0, 0, 0},
            {9, 0, 0, 0},
            {10, 0, 0, 0},

            {16, 500, 0, 0},

            {5, 500, 0, 0},

            {30, 500, 0, 0}
    };


    /**
     * Timing rows for the menus and the agenda. Actions 0 to 3 repeat after 300 ms, 7 to 10 on
     * every tick, and 16 and 5 after 500 ms. There is no row for action 30, so that action is
     * never reported while these rows are in use.
     */
    public static int[][] menuKeyTimings = {

            {0, 300, 0, 0},
            {1, 300, 0, 0},
            {3, 300, 0, 0},
            {2, 300, 0, 0},
            {7, 0, 0, 0},
            {8, 0, 0, 0},
            {9, 0, 0, 0},
            {10, 0, 0, 0},

            {16, 500, 0, 0},

            {5, 500, 0, 0}
    };



    /**
     * keyTimings layout for moleKeyMap, one row per action.
     */
    public static int[][] moleKeyTimings = {

            {12, 500, 0, 0},
            {13, 500, 0, 0},
            {14, 500, 0, 0},
            {15, 500, 0, 0},
            {16, 500, 0, 0},
            {17, 500, 0, 0},
            {18, 500, 0, 0},
            {19, 500, 0, 0},
            {20, 500, 0, 0},

            {5, 500, 0, 0}
    };


    /**
     * The one canvas instance, set by the constructor. The static paint and player code goes
     * through it.
     */
    public static Game canvasInstance;

    /**
     * Current state; updateState and paintState both switch on it. 19 is start-up, 2, 3 and 18 are
     * timed splash screens, 1 and 13 set up the main menu, 14 is a menu screen, 4 loads room 0, 6
     * is room play, 7 the loading screen, 8 the journal, 9 the message box, 10 the agenda, 11 a
     * mini game, 12 exit, 15 a title card, 16 a cut-scene and 17 the high score panel.
     */
    public static int gameState;
    /**
     * State that the message box, and the play started by beginRound, update and paint beneath
     * themselves.
     */
    private static int stateUnderMessage;
    /**
     * State saved by showLoading and restored by hideLoading.
     */
    private static int stateBeforeLoading;

    private static boolean flagC = true;
    private static boolean flagD = true;
    /**
     * Wall-clock time of the last frame; run measures each frame's elapsed time from it.
     */
    private static long lastFrameTime;
    /**
     * Set between hideNotify and showNotify. While it is set, updates and synchronous repaints are
     * skipped.
     */
    private static boolean canvasHidden = false;
    private static boolean flagF = false;

    /**
     * Full-screen image painted behind menus and the agenda. loadResources makes it the same image
     * as backgroundImage.
     */
    public static Image backdropImage;

    /**
     * Animation track for each characterIndex, selected on the carousel pieces.
     */
    public static int[] carouselFrames = {21, 21, 23, 25};
    public static int[] soundIds = {256, 262, 257, 258};
    /**
     * Chosen language, or -1 until one is chosen. It is stored in the settings record.
     */
    private static int languageIndex = -1;

    /**
     * Read from and written to the settings record as one byte.
     */
    private static int maxScroll;
    /**
     * Screen that the main menu opens on: 11 for the language choice on a first start, otherwise 0
     * or 1 as chooseOption leaves it.
     */
    private static int menuStartScreen;

    /**
     * While set, paintState draws the saving bar on top of everything.
     */
    private static boolean isSaving = false;
    /**
     * While set, room painting draws the wait bar on top.
     */
    public static boolean waitBarShown = false;
    /**
     * Set by loadResources when the /gmg resource gives mode 't' and a text other than "Null".
     * Menu lists show their 0x46 entry only while it is set.
     */
    public static boolean hasMoreGamesLink = false;
    public static String moreGamesLink = "";
    public static boolean moreGamesRead = false;

    /**
     * Radii the wheel options open to, 25 px vertically and 50 px horizontally, which gives a flat
     * ellipse centred at 88,120.
     */
    private static int wheelMaxHalfHeight = 25;
    private static int wheelMaxHalfWidth = 50;
    /**
     * Per wheel row, the icon frame of each option, shown once that option is unlocked.
     */
    private static byte[][] wheelOptionIcons;
    /**
     * Per wheel row and option, a column number into difficultyTable, dailyAttempts and
     * highGradeCounts.
     */
    private static byte[][] wheelOptionColumns;
    /**
     * Row 0 holds each wheel row's label, and row r + 1 holds the labels of row r's options.
     */
    private static short[][] wheelLabels;
    /**
     * Per option, the text shown the first time a grade above 2 is reached; 64 means none.
     */
    private static short[][] wheelFollowUps;
    /**
     * Per option, set once its follow-up text has been shown; saved with the slot.
     */
    private static boolean[][] followUpDone;
    /**
     * Per option, whether it can be chosen. unlockWheelOptions sets it and it is saved with the
     * slot.
     */
    private static boolean[][] wheelOptionUnlocked;
    /**
     * Phase of the wheel, handled by updateWheelAnim and paintWheels: 0 opening, 6 choosing a row,
     * 2 fanning out the options, 7 spinning to an option, 4 and 5 collapsing onto the chosen one,
     * 8 launching the challenge, 9 waiting for its result, 11 applying the grade, 10 showing it,
     * 12 back to spinning, and 1 and 3 closing or folding back.
     */
    private static int wheelState;
    /**
     * Countdown in milliseconds for the timed wheel phases; decayAnimTimer clamps it at 0.
     */
    private static int wheelTimer;
    public static boolean wheelOpen;
    /**
     * While set, a character with autoMove answers Select with a message instead of opening the
     * wheel. unlockWheelOptions clears it, and it is saved with the slot.
     */
    private static boolean endingFlag;
    /**
     * Row of the wheel being shown, between 0 and the number of rows minus 1.
     */
    private static int wheelRow;
    public static int selectedOption;
    /**
     * Number of option positions currently drawn and animated, from 1 to 4.
     */
    private static int wheelOptionCount;
    /**
     * Angle of the first option in degrees. The options are spaced 360 / wheelOptionCount apart
     * from it.
     */
    private static int wheelAngle;
    /**
     * Rotation applied per update while spinning: +9 or -9 degrees, and 0 at rest.
     */
    private static int angleStep = 0;
    private static int wheelHalfHeight;
    private static int wheelHalfWidth;
    /**
     * Angle the folding phase returns to, and 270 when collapsing onto the chosen option.
     */
    private static int baseAngle;
    /**
     * Four animations, one for each option position on the wheel.
     */
    private static Animation[] wheelSlots;
    private static Animation wheelIcon;

    /**
     * Icon frame shown in each option position: the option's own icon when unlocked, otherwise 10.
     */
    private static int[] slotIconFrames = new int[4];

    private static boolean flagI;
    /**
     * Text id shown in the wheel's label panel, or -1 for no panel.
     */
    private static int labelId;

    /**
     * Per characterIndex, the value statLines[0][0] must reach before that character's wheel
     * opens.
     */
    private static short[] wheelThresholds;
    /**
     * Base challenge difficulty, indexed [characterIndex][column]; the result plus one goes to
     * Piece.difficulty.
     */
    private static byte[][] difficultyTable;

    /**
     * Change added to the character's current value for each grade from 0 to 4.
     */
    private static final byte[] gradeDeltas = new byte[]{-3, -2, 0, 5, 8};

    /**
     * Upper bounds of Piece.result for each grade. recordAttempt picks the first grade whose bound
     * is at least the result, so results 31 to 50 give grade 2 and results of 1 or less give grade
     * 0.
     */
    private static final byte[] gradeThresholds = new byte[]{1, 30, 50, 80, 100};

    /**
     * Per actor and hour counted from 9:00, in nine columns. Rows 0 to 7 give the room the actor
     * is in, and rows 8 to 15 the spot it seeks there. scheduledRoom and placeActors use column 0
     * for hours past the table.
     */
    private static final byte[][] actorSchedule = new byte[][]{
            {4, 4, 0, 0, 3, 4, 4, 0, 0},

            {1, 1, 0, 0, 2, 1, 1, 0, 0},

            {1, 1, 2, 2, 0, 1, 1, 2, 2},

            {2, 2, 3, 3, 4, 2, 2, 3, 3},

            {3, 3, 4, 4, 1, 3, 3, 4, 4},

            {4, 4, 1, 1, 0, 4, 4, 1, 1},

            {0, 0, 3, 3, 2, 0, 0, 3, 3},

            {2, 2, 1, 1, 3, 2, 2, 1, 1},

            {0, 0, 1, 1, 1, 0, 0, 1, 1},

            {0, 0, 0, 0, 0, 0, 0, 0, 0},

            {1, 1, 0, 0, 1, 1, 1, 1, 1},

            {1, 1, 0, 0, 1, 1, 1, 1, 1},

            {1, 1, 1, 1, 0, 0, 0, 0, 0},

            {1, 1, 1, 1, 0, 1, 1, 1, 1},

            {0, 0, 1, 1, 1, 0, 0, 0, 0},

            {0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * For each characterIndex, a pair of rows: ascending percentage thresholds, then one action
     * code per threshold column. In updateActors, -40 walks to a random walkable cell, -42 waits,
     * and any other code is a piece kind (type in the high byte, subtype in the low byte) to walk
     * to.
     */
    public static final short[][] actorActionTable = new short[][]{

            {5, 10, 20, 30, 40, 50, 60, 70, 75, 85, 95, 100},

            {-40, -42,
                    1046, 1039, 1040, 1028,
                    769, 770, 1030, 1042, 1045, 1031},

            {10, 20, 30, 40, 50, 65, 70, 80, 90, 100},

            {-40, -42,
                    1026, 1033, 1047, 1032,
                    1025, 1029, 1041, 1034},

            {5, 10, 25, 30, 40, 60, 70, 80, 90, 100},

            {-40, -42,
                    768, 769, 1029, 1034,
                    1033, 1028, 1047, 1032},

            {5, 10, 18, 33, 40, 50, 60, 70, 80, 85, 95, 100},

            {-40, -42,
                    1024, 1038, 768, 770,
                    1042, 1045, 1046, 1030, 1039, 1031},


            {10, 20, 40, 50, 60, 80, 90, 100},

            {-40, -42,
                    768, 770, 1031, 1039,
                    1040, 1026},


            {1, 2, 22, 27, 37, 57, 75, 90, 100},

            {-40, -42,
                    1046, 1040, 1039,
                    1024, 1037, 1027, 1036},

            {5, 10, 20, 30, 40, 50, 55, 65, 78, 88, 100},

            {-40, -42,
                    1032, 1041, 770, 1028,
                    1025, 1034, 1036,
                    1035, 1027},


            {10, 20, 30, 40, 50, 60, 70, 90, 100},

            {-40, -42,
                    1041, 768, 1033, 1034,
                    770, 1029, 1035}
    };

    /**
     * Random source, created in initSystem and used by updateActors.
     */
    public static Random random;


    /**
     * Overhead flash shown on the character for each grade from 0 to 4.
     */
    private static final int[] gradeFlashes = {0x1102, 0x1102, 0x1103, 0x1101, 0x1101};

    /**
     * Challenges started today, indexed [characterIndex][column]. resetDay clears it every
     * morning, and once a count reaches five that challenge is skipped without a grade.
     */
    private static byte[][] dailyAttempts;
    /**
     * Grade of the last attempt from 0 to 4, or -1 when the attempt was not graded.
     */
    private static byte attemptGrade;

    /**
     * One above the largest option column; the width of every difficultyTable row.
     */
    public static int columnCount = 0;

    /**
     * Missions indexed [stage][mission], each made of five short arrays: [0] the start script, [1]
     * the success script, [2] conditions that must all hold, [3] conditions any one of which fails
     * the stage, and [4][0] the text id of the mission.
     */
    private static short[][][][] stageMissions;
    /**
     * Text shown when a mission fails, indexed [stage][mission]; a negative value shows nothing.
     */
    private static short[][] missionFailTexts;
    private static short[][][] stageData;
    private static int stageIndex;

    /**
     * Per mission of the current stage, set once its success conditions have held.
     */
    private static boolean[] missionDone;
    /**
     * Script that runScript is executing: one of the short arrays of the current missions.
     */
    private static short[] scriptCode;

    /**
     * Next instruction of scriptCode, or -1 once the script has ended.
     */
    private static int missionScriptPos;
    /**
     * Countdown for each mission in totalMinutes units; 0 means not running or expired.
     * updateMissions counts them down.
     */
    private static long[] timers;
    /**
     * Up to 30 pairs of {item id byte, use count}; -1 in the first column marks a free pair.
     */
    private static byte[][] itemSlots;

    /**
     * Grades above 2 reached, indexed [characterIndex][column].
     */
    private static byte[][] highGradeCounts;
    private static int columns;
    /**
     * Best result of each of the four mini games in the current stage.
     */
    private static int[] miniGameBest;

    private static short titleHeading;
    private static short titleBody;

    /**
     * Id of the last item used, as tested by condition code 8.
     */
    private static int lastItem;
    /**
     * characterIndex of each actor present in the room when the last item was used; cueCount gives
     * how many.
     */
    private static byte[] itemOwners;
    private static int cueCount;

    /**
     * True while a mission script is running. The player cannot move during it, and the day does
     * not end.
     */
    public static boolean missionScriptRunning;
    /**
     * Set when a fail condition fires. updateMissions then returns to the main menu once the
     * message box has closed.
     */
    public static boolean stageFailed;

    /**
     * Index of the mission whose start script is running in the stage's opening chain, or -1 once
     * every start script has run.
     */
    private static int chainIndex;
    private static boolean flagJ;

    /**
     * Read position inside the condition list being evaluated; evaluateCondition moves it past
     * each condition it reads.
     */
    private static int condPos;
    private static int condEnd;

    public static Piece selectedPiece;

    public static int actionTypeDummy = 0;
    public static int currentSkin = 0;
    /**
     * Walking time in milliseconds that has not yet been turned into whole steps, carried over
     * from frame to frame.
     */
    private static int walkCarry;
    public static boolean hasAudioCue;
    public static boolean hasAudioCueDummy;
    /**
     * Room currently loaded. It is -1 while a cut-scene room is loaded and while a new day starts,
     * so the player enters from nowhere.
     */
    public static int roomIndex;

    private static Piece[] pieceList;
    /**
     * Set until the first object hint has been shown; saved with the slot.
     */
    private static boolean objectHintPending;
    /**
     * Per characterIndex, set once that actor's greeting has been shown; saved with the slot.
     */
    private static boolean[] greetedActors;
    public static boolean[] miniGameIntroShown;

    public static short[] miniGameIntroTexts = new short[]{0x74, 0x75, 0x72, 0x73, 0x6E, 0x6F, 0x70, 0x71};

    /**
     * Time since the message box started its camera pan. The box itself is drawn only once this
     * reaches 800.
     */
    public static int messagePanTime = -1;

    /**
     * True while the message box is still panning; keys and some updates wait until it ends.
     */
    public static boolean messagePanning = false;

    /**
     * Portrait shown in the message box, or 9 for no portrait.
     */
    public static int messageSpeaker = 0;

    public static int savedFlag = 0;

    /**
     * Text id of the message body; -1 makes drawMessageState draw nothing.
     */
    public static int messageText = 0;

    /**
     * First body line shown; handleMessageKeys keeps it within the lines that do not fit the box.
     */
    public static int messageScroll = 0;

    public static boolean savedFlagHidden;


    public static final int[] sceneWidths = {
            0, 0, 32, 22, 20, 32, 0, 23,
            22, 24, 0, 22, 32, 14, 36, 32,
            22, 23, 14, 40, 55, 0, 7, 7,
            20, 55, 7, 7, 7, 36
    };
    public static Image backImage = null, frontImage = null;
    public static boolean imagesLoaded = false;
    public static int blinkX = 0, blinkY = 0, blinkTimer = 0, blinkPhase = 0;
    /**
     * Percentage drawn by drawLoadingBar; addProgress clamps it at 100.
     */
    public static int blinkCount = 0,       loadProgress             = 0;

    public static Image overlayImage = null;
    /**
     * Colours read by readColors from the stage file. The title card uses entries 0 and 3, and
     * stat line i uses entries 7 + 3i to 9 + 3i for its bar.
     */
    public static int[] colorTable;


    public static final int[] palette = {
            16777215, 12311825, 4495684, 16777181, 8947763,
            16777215, 16768494, 13408597, 16768494, 10048870,
            10066329, 7829367, 5592405, 8947848, 5592405,
            16777215, 6697915, 8934775, 15658751, 4473975,
            10079470, 7846877, 5605546, 7846877, 5601160
    };

    /**
     * Five copies of animation 22, each loaded with its own one-entry list (4096 + i).
     * drawTextBand picks the one matching its colour scheme.
     */
    public static Animation[] headerSprites;

    private static Animation currentNpc;
    private static int lastEventTime;


    private static boolean flagH = false;
    /**
     * Set by mission script opcode 12 when its argument is 0, and cleared by the same opcode with
     * any other argument.
     */
    private static boolean clearOnLoad;
    private static int selectionIndex;

    /**
     * Colours used by drawSlotRow: a row fills with entry colorIdx and draws its edge lines with
     * entry colorIdx + 1.
     */
    private static int[] menuColors = {16777181, 15628117, 11197951, 2258875, 16768494, 10048870};
    /**
     * Per skin: base score, target, factor; see computeScore.
     */
    private static int[][] scoreTable = {
            {10000, 6000, 2},
            {10000, 6000, 2},
            {10000, 6000, 2},
            {10000, 6000, 2}
    };

    /**
     * Furthest scroll of the agenda's mission page, in lines; set by prepareMissionMenu.
     */
    private static int missionMaxScroll;

    /**
     * Set once any challenge has been graded. The agenda's people page then shows ratings for the
     * other actors.
     */
    public static boolean ratingsShown;
    /**
     * Per stat line: [0] the value, [1] and [2] the range as read, [3] and [4] the current clamp
     * limits, and [5] the text id of its name.
     */
    public static int[][] statLines;

    /**
     * Set to the number of stat lines by readStatLines, and to the number of shown lines each time
     * mission opcode 4 reveals one. applyStatDeltas and the agenda loop over the indices below it.
     */
    public static int activeCount2;
    public static boolean[] statLineShown;
    /**
     * Number of shown stat lines counted by the last applyStatDeltas call; saved with the slot as
     * a byte.
     */
    public static int activeCount3;

    /**
     * Clock time in minutes since midnight; a day starts at 540 (9:00).
     */
    public static int clockMinutes = 0;
    public static int dayIndex     = 0;
    /**
     * Game minutes since the start of day 0, counting 540 per day; mission timers run on it.
     */
    public static int totalMinutes    = 0;

    /**
     * False from dusk until resetDay runs in the first minutes of the next day and clears the
     * daily attempts.
     */
    public static boolean dayDone = false;
    /**
     * Set when the clock passes 18:00 and the end-of-day message is shown. The next endDay call
     * then moves to the next day.
     */
    public static boolean dusk = false, flagP3 = false;

    /**
     * Agenda page: 16 the main page, 17 the stats, 18 the missions and 19 the people.
     */
    public static int agendaScreen = 16;
    /**
     * Person shown on the people page, from 0 to 8, where 8 is a fixed page without an actor.
     */
    public static int agendaPerson = 0;

    /**
     * agendaTime at the last key accepted by handleAgendaKeys; keys are ignored for 250 ms after
     * it.
     */
    public static int lastInputTime = 0, agendaScroll = 0;

    /**
     * Cursor on the agenda's main page, kept between 17 and 19, the ids of the sub-pages.
     */
    public static byte agendaChoice = 0;

    public static int agendaTime = 0;

    /**
     * Height of a menu text band, taken from frame 5 of uiSprite.
     */
    public static int     lineHeight   = 10;

    private static int scrollOffset;

    /**
     * Menu decoration animation. drawScrollArrows draws tracks 0 to 3 at the left, right, top and
     * bottom edges, drawMenuRow draws track 7 beside the chosen entry, and track 5 sets
     * lineHeight.
     */
    public static Animation uiSprite = null;

    public static int hoverIndex = 0;

    /**
     * Number of languages, from languageNames. A language row appears only when there is more than
     * one.
     */
    private static short languageCount = 0;

    private static int focusTimer;

    private static int[] focusRows;
    /**
     * Bound for the row that has the focus: the item count of a list, or the highest first line of
     * a scroll page.
     */
    private static int focusCount;

    /**
     * Height of the marker frame, which list pages reserve at their top and bottom.
     */
    private static short arrowHeight;
    /**
     * The four selectable characters on the main menu carousel, indexed by characterIndex; null
     * outside the menu.
     */
    private static Piece[] carouselPieces;

    private static int focusState;


    public static final short[] skinPalettes = {

            0x0f00, 0x0f03, 0x0f02, 0x0f01
    };


    private static Object[] focusData;

    /**
     * Total pixel height of the key list, as summed by initKeyListPage.
     */
    private static int contentHeight;

    private static Animation focusTarget;

    /**
     * Running y position while drawMenuScreen lays out rows. drawBackdrop resets it to 94, and
     * each row's draw method moves it down.
     */
    private static int drawY;
    private static Image gameLogoImage;



    /**
     * Up to five character pieces placed by cut-scene opcode 10 and removed by clearSprites.
     */
    public static Piece[] scriptSprites;
    /**
     * Up to ten effect pieces placed by cut-scene opcode 42.
     */
    public static Piece[] effects;

    /**
     * Next value of currentScript that runCutscene reads.
     */
    public static int scriptPos = 0;
    /**
     * Remaining wait set by cut-scene opcode 7; the script resumes once it drops to 0 or below.
     */
    public static int scriptWait = 0;
    /**
     * Slot whose animation the cut-scene waits for, or -1 when it waits for none.
     */
    public static int waitSlot = -1;
    public static int[] currentScript;

    /**
     * Indexed by row type. Rows of type 0 are skipped by stepMenuSelection; types 1 to 9 can take
     * the focus.
     */
    private static final byte[] ROW_SELECTABLE = {
            0,
            1, 1, 1, 1, 1, 1, 1, 1, 1
    };


    /**
     * Time since the last garbage collection that run requested; one is requested every second.
     */
    private static long gcTimer = 0L;

    /**
     * Cosine of 0, 2, ..., 90 degrees, scaled by 1000; 46 entries.
     */
    private static short[] cosineTable = {
            1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939,
            927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743,
            719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438,
            406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69,
            34, 0
    };

    /**
     * Time spent on the current splash screen, counted up by advanceTimer.
     */
    private static long splashTimer = 0L;
    private static Image splashImage = null;

    /**
     * For each skin: {best score, play time in minutes of that score}. Kept in the settings
     * record.
     */
    private static int[][] highScores = {
            {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

    /**
     * Name text id shown for each save slot. The menu handlers treat the value 92 (0x5c) as a free
     * slot.
     */
    private static int[] slotLabels = {92, 92, 92, 92};

    /**
     * Music track for each room index; changeRoom plays it with ".MID" appended.
     */
    public static String[] roomNames = {"/Office_entrance", "/Boss_room", "/Maketing_room", "/Network_room", "/Trainee_room"};
    public static boolean flagQ3 = false;
    public static Object[] roomObjects;


    /**
     * Intro cut-scene, made of opcodes and their arguments as runCutscene reads them. checkSkipKey
     * lets only this script be skipped.
     */
    public static int[] eventScript = new int[]{

            1, 0, 2, 4, 4, 4, 4, 3000, 10, 0, 263, 0, 2, 8, 5, 14, 0, 1025, 44, 42,
            0, 1047, 3, 4, 45, 40, 0, -1, 7, 2000, 21, 186, 7, 1000, 21, 61, 7,
            1000, 21, 187, 10, 2, -1, 0, 2, 1, 6, 11, 2, 2, 6, 13, 2,
            2, 4, 4, 2, 5, 1000, 7, 1000, 25, 7, 1000, 24, 7, 1000, 99, 4
    };


    /**
     * Cut-scene for scene 1, started by mission script opcode 3 through startCutscene.
     */
    public static int[] eventScript2 = new int[]{

            1, 1, 2, 7, 4, 4, 4, 3000, 10, 0, 256, 1, 2, 4, 4, 10, 1, 258, 0, 2,
            3, 4, 10, 2, 259, 0, 2, 5, 4, 12, 0, -33, 12, 1, -33, 12, 2, -33, 7, 5000,
            26, 301, 7, 3000, 1, 4, 2, 5, 7, 6, 6, 3000, 10, 0, 257, 0, 3, 6,
            6, 44, 42, 0, 1047, 7, 6, 42, 1, 1047, 7, 5, 42, 2, 1047, 6, 7, 42,
            3, 1047, 5, 7, 42, 4, 1047, 4, 6, 42, 5, 1047, 4, 5, 45, 40,
            0, -1, 40, 1, -2, 7, 200, 40, 2, -1, 40, 3, -2, 7, 200,
            40, 4, -1, 40, 5, -2, 7, 200, 16, 0, 4353, 7, 6000, 26, 302, 7, 3000
    };


    /**
     * Cut-scene for scene 2.
     */
    public static int[] eventScript3 = new int[]{

            1, 1, 2, 7, 4, 4, 4, 3000, 10, 0, 262, 1, 2, 4, 4, 10, 1, 256, 0, 2,
            3, 4, 10, 2, 256, 0, 2, 5, 4, 10, 3, 257, 0, 3, 4, 7, 12, 1, -33,
            12, 2, -33, 11, 0, 4, 5, 13, 0, 12, 0, 27, 13, 0, 7, 2000,
            26, 395, 11, 0, 4, 4, 13, 0, 12, 0, -27, 7, 1000, 26, 396, 7,
            1000, 11, 3, 1, 2, 13, 3, 15, 3, 2, 14, 3, 1037, 13, 3, 7,
            4000, 1, 4, 10, 0, 260, 0, 3, 5, 7, 10, 1, 261, 0, 2, 5,
            6, 6, 7, 500, 7, 500, 16, 0, 4354, 7, 500, 16,
            0, 4354, 16, 1, 4354, 7, 6000, 1, 3, 2, 4, 5, 4, 7,
            3000, 10, 0, 259, 0, 2, 4, 6, 44, 42, 0, 1047, 4, 7, 45, 7, 1000, 40,
            0, -1, 7, 3000, 26, 397, 7, 2000
    };


    /**
     * Cut-scene for scene 3.
     */
    public static int[] eventScript4 = new int[]{

            1, 1, 2, 3, 8, 3, 5, 3000, 10, 0, 257, 1, 3, 4, 2, 10, 1, 262, 0, 0,
            5, 4, 10, 2, 262, 0, 2, 1, 2, 10, 3, 262, 0, 3, 2, 8, 12, 0, -31,
            7, 500, 26, 485, 14, 3, 1026, 7, 2000, 13, 3, 7, 1000, 26, 486, 7, 1000, 14,
            2, 1037, 14, 3, 1026, 7, 2000, 12, 1, 18, 13, 1, 12, 1, 18, 7, 2000, 26,
            487, 7, 1000, 12, 0, 3, 44, 42, 0, 1047, 4, 4, 42, 1, 1047, 3, 4, 42,
            2, 1047, 2, 3, 42, 3, 1047, 6, 4, 42, 4, 1047, 2, 1, 42, 5, 1047, 4,
            1, 42, 6, 1047, 5, 1, 42, 7, 1047, 6, 2, 45, 7, 200, 40, 0, -1, 40, 2, -1,
            40, 4, -1, 7, 200, 40, 6, -1, 7, 200, 40, 3, -1, 40, 5, -1, 7, 200, 40, 1,
            -1, 40, 7, -1, 2, 3, 5, 4, 2, 3000, 7, 4000, 16, 0, 4354, 7, 4000
    };


    /**
     * Cut-scene for scene 4.
     */
    public static int[] eventScript5 = new int[]{

            1, 2, 2, 8, 5, 6, 5, 2000, 10, 0, 258, 1, 3, 6, 6, 44, 42, 0, 1047, 7,
            6, 42, 1, 1047, 8, 4, 42, 2, 1047, 6, 4, 42, 3, 1047, 5, 6, 42, 4, 1047, 4,
            5, 42, 5, 1047, 4, 4, 45, 7, 1200, 26, 585, 40, 0, 1, 40, 2, -2, 7,
            200, 40, 4, -1, 40, 1, -1, 7, 200, 40, 3, -1, 40, 5, -2, 7, 3000,
            40, 0, 1, 7, 1000, 12, 0, 34, 7, 1000, 43, 0, 7, 3000
    };



    /**
     * Moves a piece's id from one cell to another in cellGrid. Pieces of type 1 use slot 5 of a
     * cell and every other type uses slot 4, so each cell holds at most one of each.
     */
    public static void movePiece(short id, short ox, short oy, short nx, short ny) {
        int layer = getObject(id).type == 1 ? 5 : 4;
        // Clears the old cell only if it still holds this id. Cells are indexed [y][x].
        if (cellGrid[oy][ox][layer] == id) {
            cellGrid[oy][ox][layer] = 0;
        }
        // The new cell is overwritten even if it already holds a different id there.
        cellGrid[ny][nx][layer] = id;
    }

    public static int[][] levelGrid;
    /**
     * Camera position that the current move heads toward.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Camera speed in pixels per 1000 time units, set by setCameraTarget.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Time on each axis not yet turned into whole pixels of movement.
     */
    private static int elapsedX;
    private static int elapsedY;
    /**
     * Number of images listed in /te; sets the size of icons and of the used-image scan.
     */
    private static int tileCount;

    /**
     * Passes a screen rectangle to markObjectsInRect so that the pieces overlapping it are
     * redrawn.
     */
    private static void markRegion(int x, int y, int w, int h, int clipX, int clipY) {
        markObjectsInRect(x, y, w, h, clipX, clipY);
    }

    /**
     * Draws the flagged cells and the pieces of flagged cells straight onto the screen, on top of
     * what drawDirtyRects has just blitted.
     */
    private static void paintBuffer(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        drawMap(graphics, false);
    }

    /**
     * Puts the camera in its idle state (-2), ending any move without reaching the target.
     */
    private static void resetTimer() {
        cameraMoveTime = -2;
    }

    private static void initBuffer() {
        createBuffer(176, 220);
    }

    /**
     * Advances the camera ease and every registered piece by the elapsed time. The camera goes
     * first: stepCamera may queue a full redraw, and tickObjects then drops the active list so the
     * next redraw pass rebuilds it.
     */
    public static void updateAnimation(long elapsed) {
        stepCamera(elapsed);
        tickObjects(elapsed);
    }

    /**
     * Screen paint for map states: blits the dirty rectangles from the back buffer, then draws the
     * flagged cells and pieces over them.
     */
    public static void renderFrame(Graphics graphics) {
        drawDirtyRects(graphics);
        paintBuffer(graphics);
    }

    /**
     * Creates the back buffer. The loop retries Image.createImage until it returns an image, then
     * keeps its Graphics and size.
     */
    private static void createBuffer(int width, int height) {
        while (backgroundImage == null) {
            backgroundImage = Image.createImage(width, height);
        }
        screenGraphics = backgroundImage.getGraphics();
        bufferWidth = (short) width;
        bufferHeight = (short) height;
    }

    /**
     * For each queued rectangle, marks the pieces inside it for redraw and then blits the back
     * buffer, clipped to that rectangle, at offsetX and offsetY.
     */
    private static void drawDirtyRects(Graphics graphics) {
        for (int i = 0; i < queuedRectCount; i++) {
            short[] rect = dirtyRects[i];
            // x and y are the rectangle's position in buffer coordinates. right and bottom show
            // whether it runs past the buffer's edge and so needs the wrapped copies as well.
            int x = rect[0] + bufferOriginX;
            int y = rect[1] + bufferOriginY;
            short rectW = rect[2];
            short rectH = rect[3];
            // The rectangle is passed in screen coordinates with -1, -1 as the direction arguments
            // to queryBlock.
            markRegion(rect[0], rect[1], rectW, rectH, -1, -1);
            graphics.setClip(rect[0], rect[1], rectW, rectH);
            int right = x + rectW;
            int bottom = y + rectH;
            graphics.drawImage(backgroundImage, offsetX, offsetY, 20);
            // The buffer wraps around, so the rectangle may span up to four copies of it
            if (bufferOriginX != 0 || bufferOriginY != 0) {
                if (right > bufferWidth) {
                    graphics.drawImage(backgroundImage, wrapCopyX, offsetY, 20);
                }
                if (bottom > bufferHeight) {
                    graphics.drawImage(backgroundImage, offsetX, wrapCopyY, 20);
                    if (right > bufferWidth) {
                        graphics.drawImage(backgroundImage, wrapCopyX, wrapCopyY, 20);
                    }
                }
            }
        }
        // queuedRectCount holds the number of queued rectangles. The queue is emptied after every
        // blit.
        queuedRectCount = 0;
        fullRedrawQueued = false;
    }

    private static void requestRecenter() {
        recenterPending = true;
    }

    /**
     * Puts the buffer origin back at 0,0 and redraws the whole buffer from the current camera
     * position. Anything drawn into the buffer before is replaced.
     */
    private static void resetView() {
        bufferOriginX = 0;
        bufferOriginY = 0;
        offsetX = 0;
        offsetY = 0;
        wrapCopyX = offsetX + 176;
        wrapCopyY = offsetY + 220;
        drawMapRegion(screenGraphics, 0, 0, bufferWidth, bufferHeight, 0, 0);
    }

    // Scrolls the wrapping back buffer and redraws only the newly exposed strips
    private static void scrollBy(int dx, int dy) {
        int dstX;
        // Drawing after a scroll starts again from row 0.
        firstDirtyRow = 0;
        if (dx != 0) {
            if (bufferOriginX + dx > bufferWidth) {
                // The move is split at the buffer edge. The recursive call scrolls up to the edge,
                // bufferOriginX wraps to 0, and then the remainder is applied. With bufferWidth
                // 176, bufferOriginX 170 and dx 10, 6 pixels are scrolled first and bufferOriginX
                // ends at 4.
                dx += (bufferOriginX - bufferWidth);
                scrollBy(bufferWidth - bufferOriginX, 0);
                bufferOriginX = 0;
            } else if (bufferOriginX + dx < 0) {
                // A leftward move past 0 is split the same way. With bufferOriginX 3 and dx -5, 3
                // pixels are scrolled, bufferOriginX wraps to bufferWidth and ends at 174.
                dx += bufferOriginX;
                scrollBy(-bufferOriginX, 0);
                bufferOriginX = bufferWidth;
            }
            short oldX = bufferOriginX;
            bufferOriginX += dx;
            short srcX;
            int spanX;
            // The exposed strip is clipped to buffer columns srcX to srcX + spanX. dstX shifts the
            // map so that screen column 0 falls at buffer column bufferOriginX, with the
            // right-hand case offset by a buffer width as described below.
            if (dx < 0) {
                srcX = bufferOriginX;
                spanX = -dx;
                dstX = bufferOriginX;
            } else {
                srcX = oldX;
                spanX = dx;
                // This offset maps the exposed right-hand strip into buffer columns oldX to
                // bufferOriginX. The modulo turns bufferOriginX == bufferWidth into 0 rather than
                // -bufferWidth. With bufferOriginX 4 and width 176 the offset is -172.
                dstX = -((bufferWidth - bufferOriginX) % bufferWidth);
            }
            // The camera must move before drawing, since drawMapRegion places cells from
            // cameraPosX.
            cameraPosX -= dx;
            drawMapRegion(screenGraphics, srcX, bufferOriginY, spanX, bufferHeight - bufferOriginY, dstX, bufferOriginY);
            if (bufferOriginY != 0) {
                // The strip also crosses the wrapped part of the buffer above bufferOriginY, which
                // is drawn one buffer height higher.
                drawMapRegion(screenGraphics, srcX, 0, spanX, bufferOriginY, dstX, bufferOriginY - bufferHeight);
            }
        }
        // The vertical scroll works the same way as the horizontal one, with rows in place of
        // columns.
        if (dy != 0) {
            short oldY;
            short srcY;
            int spanY;
            int dstY;
            if (bufferOriginY + dy > bufferHeight) {
                dy += (bufferOriginY - bufferHeight);
                scrollBy(0, bufferHeight - bufferOriginY);
                bufferOriginY = 0;
            } else if (bufferOriginY + dy < 0) {
                dy += bufferOriginY;
                scrollBy(0, -bufferOriginY);
                bufferOriginY = bufferHeight;
            }
            oldY = bufferOriginY;
            bufferOriginY += dy;
            if (dy < 0) {
                srcY = bufferOriginY;
                spanY = -dy;
                dstY = bufferOriginY;
            } else {
                srcY = oldY;
                spanY = dy;
                dstY = -((bufferHeight - bufferOriginY) % bufferHeight);
            }
            cameraPosY -= dy;
            drawMapRegion(screenGraphics, bufferOriginX, srcY, bufferWidth - bufferOriginX, spanY, bufferOriginX, dstY);
            if (bufferOriginX != 0) {
                // The part of the strip left of bufferOriginX belongs to the wrapped copy one
                // buffer width to the left.
                drawMapRegion(screenGraphics, 0, srcY, bufferOriginX, spanY, bufferOriginX - bufferWidth, dstY);
            }
        }
    }

    /**
     * Applies the pending camera delta. A delta smaller than the buffer on both axes scrolls the
     * buffer and redraws only the exposed strips; a larger one moves the camera and asks for a
     * full rebuild. While a rebuild is pending the camera just moves, since the rebuild redraws
     * everything anyway.
     */
    public static void updateScroll() {
        if (!(pendingScrollX == 0 && pendingScrollY == 0)) {
            if (!recenterPending) {
                if (Math.abs(pendingScrollX) < bufferWidth && Math.abs(pendingScrollY) < bufferHeight) {
                    scrollBy(pendingScrollX, pendingScrollY);
                } else {
                    cameraPosX -= pendingScrollX;
                    cameraPosY -= pendingScrollY;
                    requestRecenter();
                }
                // The buffer is blitted with its origin at -bufferOriginX, -bufferOriginY, and the
                // wrapped copies lie one screen width or height further on.
                offsetX = 0 - bufferOriginX;
                offsetY = 0 - bufferOriginY;
                wrapCopyX = offsetX + 176;
                wrapCopyY = offsetY + 220;
            } else {
                cameraPosX -= pendingScrollX;
                cameraPosY -= pendingScrollY;
            }
            // pendingScrollX and pendingScrollY are pending camera deltas. They are subtracted from
            // the camera and consumed here.
            pendingScrollX = 0;
            pendingScrollY = 0;
        }
        if (recenterPending) {
            recenterPending = false;
            rebuildView();
            firstDirtyRow = 0;
        }
    }

    /**
     * Redraws the whole buffer and queues a full-screen blit with a refresh of every piece.
     */
    private static void rebuildView() {
        resetView();
        markFullRedraw();
    }

    /**
     * Queues a screen rectangle for the next drawDirtyRects call, clipped to the 176x220 screen. A
     * rectangle wholly off screen is dropped. A negative x or y is moved to 0 without shrinking
     * the width or height, and parts past the right or bottom edge are trimmed.
     */
    public static void addDirtyRect(int x, int y, int w, int h) {
        if (!fullRedrawQueued) {
            boolean valid = true;
            if (x < 0) {
                if (-x >= w) {
                    valid = false;
                }
                x = 0;
            }
            if (y < 0) {
                if (-y >= h) {
                    valid = false;
                }
                y = 0;
            }
            if (x + w > 176) {
                if (x >= 176) {
                    valid = false;
                }
                w = 176 - x;
            }
            if (y + h > 220) {
                if (y >= 220) {
                    valid = false;
                }
                h = 220 - y;
            }
            if (valid) {
                // The counter is raised before the overflow test, so the 31st rectangle becomes a
                // full-screen one.
                queuedRectCount++;
                // Too many rectangles: fall back to a full-screen redraw
                if (queuedRectCount > dirtyRects.length) {
                    x = 0;
                    y = 0;
                    w = 176;
                    h = 220;
                }
                // A full-screen rectangle replaces the whole queue as its only entry and closes it
                // to further rectangles until the next blit.
                if (x == 0 && y == 0 && w == 176 && h == 220) {
                    queuedRectCount = 1;
                    fullRedrawQueued = true;
                }
                dirtyRects[queuedRectCount - 1][0] = (short) x;
                dirtyRects[queuedRectCount - 1][1] = (short) y;
                dirtyRects[queuedRectCount - 1][2] = (short) w;
                dirtyRects[queuedRectCount - 1][3] = (short) h;
            }
        }
    }

    /**
     * Queues the whole screen and tells every piece to refresh. It does nothing if a full redraw
     * is already queued.
     */
    private static void markFullRedraw() {
        if (!fullRedrawQueued) {
            addDirtyRect(0, 0, 176, 220);
            refreshObjects();
        }
    }

    /**
     * Isometric projection of a cell's top: each step along the second argument moves 12 px left,
     * each step along the first moves 12 px right, both move 6 px down, and each height level
     * lifts the cell 11 px. Subtracting 88 and 110 centres it on the screen. For example, col 2
     * and row 1 at height 0 give tx = 24 - 12 + 12 - 88 = -64 and ty = 6 + 12 + 6 - 110 = -86, so
     * the target is 64, 86.
     */
    private static void moveCameraToCell(int col, int row, long duration) {
        int tx = ((12 * col) - (12 * row)) + 12;
        int ty = (((6 * row) + (6 * col)) - (cellGrid[row][col][2] * 11)) + 6;
        tx -= 88;
        ty -= 110;
        setCameraTarget(-tx, -ty, duration);
    }

    /**
     * Starts a camera move. It does nothing when the target is unchanged, so repeated calls for
     * the same cell keep the move that is already running.
     */
    private static void setCameraTarget(int x, int y, long duration) {
        if (targetX != x || targetY != y) {
            targetX = x;
            targetY = y;
            cameraMoveTime = duration;
            elapsedX = 0;
            elapsedY = 0;
            if (duration != 0) {
                int dx = cameraPosX - x;
                int dy = cameraPosY - y;
                // The speed is in pixels per 1000 time units: 120 pixels over a duration of 800
                // gives 150. With a duration of 0 the speeds are kept, and cameraMoveTime 0 makes
                // the next step jump straight to the target.
                velocityX = (int) (dx * 1000 / duration);
                velocityY = (int) (dy * 1000 / duration);
            }
        }
    }

    private static void stepCamera(long elapsed) {
        int stepX;
        int stepY;
        // cameraMoveTime is -2 when idle, -1 after a move ends, and otherwise holds the remaining
        // time. A move becomes idle only once the camera equals the target.
        if (cameraMoveTime == -1) {
            if (targetX == cameraPosX && targetY == cameraPosY) {
                cameraMoveTime = -2;
                velocityX = 0;
                velocityY = 0;
            } else {
                setCameraTarget(targetX, targetY, 0);
            }
        }
        if (cameraMoveTime >= 0) {
            cameraMoveTime -= elapsed;
            // When time runs out, the remaining distance is applied in one step. cameraMoveTime -1
            // then marks the move as ended.
            if (cameraMoveTime <= 0) {
                pendingScrollX = cameraPosX - targetX;
                pendingScrollY = cameraPosY - targetY;
                elapsedX = 0;
                elapsedY = 0;
                cameraMoveTime = -1;
            } else {
                elapsedX = (int) (elapsedX + elapsed);
                // Whole pixels due since the last step. The time they account for is taken out of
                // elapsedX and the rest carries over. With velocity 150 and a 65 ms frame: 150 x
                // 65 / 1000 = 9 px, and 9 x 1000 / 150 = 60 ms are used, leaving 5 ms.
                if ((stepX = (int) (((long) (velocityX * elapsedX)) / 1000)) != 0) {
                    elapsedX -= ((int) (((long) (stepX * 1000)) / ((long) velocityX)));
                    pendingScrollX += stepX;
                    // If the camera already sits on the target, or if the queued step would carry
                    // it past the target, the step is cut to land exactly on it and that axis
                    // stops.
                    if (targetX == cameraPosX) {
                        pendingScrollX = 0;
                        velocityX = 0;
                    }
                    if (targetX < cameraPosX - pendingScrollX && targetX > cameraPosX) {
                        pendingScrollX = cameraPosX - targetX;
                        velocityX = 0;
                    }
                    if (targetX > cameraPosX - pendingScrollX && targetX < cameraPosX) {
                        pendingScrollX = cameraPosX - targetX;
                        velocityX = 0;
                    }
                }
                elapsedY = (int) (elapsedY + elapsed);
                if ((stepY = (int) (((long) (velocityY * elapsedY)) / 1000)) != 0) {
                    elapsedY -= ((int) (((long) (stepY * 1000)) / ((long) velocityY)));
                    pendingScrollY += stepY;
                    if (targetY == cameraPosY) {
                        pendingScrollY = 0;
                        velocityY = 0;
                    }
                    if (targetY < cameraPosY - pendingScrollY && targetY > cameraPosY) {
                        pendingScrollY = cameraPosY - targetY;
                        velocityY = 0;
                    }
                    if (targetY > cameraPosY - pendingScrollY && targetY < cameraPosY) {
                        pendingScrollY = cameraPosY - targetY;
                        velocityY = 0;
                    }
                }
            }
            // Any camera motion moves every cell on the screen, so the whole screen is redrawn.
            if (!(pendingScrollX == 0 && pendingScrollY == 0)) {
                markFullRedraw();
            }
        }
    }

    /**
     * Reads cell definitions from a /ts stream into cellTypes and cellStates and notes every image
     * id they name. Icons that no definition needs are set to null, and the rest are loaded with
     * loadSprites. The stream is left just past the definitions.
     */
    private static void readSpriteDefs(DataInputStream stream) {
        try {
            int count = stream.readUnsignedByte();
            cellTypes = new short[count][];
            cellStates = new short[count][];
            boolean[] used = new boolean[tileCount];
            for (int i = 0; i < count; i++) {
                short first = (short) stream.readUnsignedByte();
                if (first != 255) {
                    used[first] = true;
                }
                short minus = (short) stream.readUnsignedByte();
                short plus = (short) stream.readUnsignedByte();
                // Each definition keeps its three header values (top id and the two column counts)
                // in front of its image ids.
                cellTypes[i] = new short[(minus + 3) + plus];
                cellTypes[i][0] = first;
                cellTypes[i][1] = minus;
                cellTypes[i][2] = plus;
                for (int j = 0; j < (minus + 0) + plus; j++) {
                    cellTypes[i][3 + j] = (short) stream.readUnsignedByte();
                    if (cellTypes[i][3 + j] != 255) {
                        used[cellTypes[i][3 + j]] = true;
                    }
                }
                int stateCount = stream.readUnsignedByte();
                cellStates[i] = new short[stateCount * 3];
                for (int j = 0; j < stateCount * 3; j += 3) {
                    cellStates[i][j] = (short) stream.readUnsignedByte();
                    if (cellStates[i][j] != 255) {
                        used[cellStates[i][j]] = true;
                    }
                    cellStates[i][j + 1] = (short) stream.readUnsignedByte();
                    cellStates[i][j + 2] = (short) stream.readUnsignedByte();
                }
            }
            if (icons == null) {
                icons = new Image[tileCount];
            }
            int usedCount = 0;
            for (int k = 0; k < tileCount; k++) {
                if (used[k]) {
                    usedCount++;
                } else {
                    icons[k] = null;
                }
            }
            // list holds the used ids in ascending order. That lets loadSprites read the file's
            // pages forward and reuse an image when consecutive ids share a page and palette.
            short[] list = new short[usedCount];
            short listIndex = 0;
            short idx = 0;
            while (true) {
                if (idx >= tileCount) {
                    break;
                }
                if (used[idx]) {
                    list[listIndex] = idx;
                    listIndex = (short) (listIndex + 1);
                }
                idx = (short) (idx + 1);
            }
            loadSprites((byte) 0, icons, list, imageInfo, tilePalette, null);
        } catch (IOException e) {
        }
    }

    /**
     * Drops the map images; readSpriteDefs builds a new array on the next load.
     */
    private static void releaseImages() {
        icons = null;
    }

    /**
     * Draws a cell definition clipped only to the screen.
     */
    private static void drawSprite(int x, int y, int id, Graphics graphics) {
        drawSpriteClipped(x, y, id, 0, 0, 176, 220, graphics);
    }

    /**
     * Draws cell definition id at x,y within the given clip. The top image is drawn first, then
     * the left column images from y + 6 at x and the right column images at x + 12, 11 px apart,
     * then the overlays at their own offsets. Any slot holding 255 is skipped.
     */
    private static void drawSpriteClipped(int x, int y, int id, int clipX, int clipY, int clipW, int clipH, Graphics graphics) {
        short countA;
        Image image;
        short[] def = cellTypes[id];
        // The top image is clipped to the 24x12 box of the cell's top as well as to the caller's
        // clip; the column images get only the caller's clip.
        graphics.setClip(x, y, 24, 12);
        graphics.clipRect(clipX, clipY, clipW, clipH);
        if (def[0] != 255) {
            image = icons[def[0]];
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toImageTransform(imageInfo[def[0]][1]), x, y, 20);
        }
        y += 6;
        countA = def[1];
        int spare = 0;
        graphics.setClip(clipX, clipY, clipW, clipH);
        for (int i = 0; i < countA; i++) {
            if (def[3 + i] != 255) {
                image = icons[def[3 + i]];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toImageTransform(imageInfo[def[3 + i]][1]), x, y + (i * 11), 20);
            }
        }
        short countB = def[2];
        int startB = 3 + def[1];
        for (int j = 0; j < countB; j++) {
            if (def[startB + j] != 255) {
                image = icons[def[startB + j]];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toImageTransform(imageInfo[def[startB + j]][1]), x + 12, y + (j * 11), 20);
            }
        }
        y -= 6;
        short[] states = cellStates[id];
        for (int k = 0; k < states.length; k += 3) {
            if (states[k] != 255) {
                image = icons[states[k]];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toImageTransform(imageInfo[states[k]][1]), x + states[k + 1], y + states[k + 2], 20);
            }
        }
    }

    /**
     * Flags a cell for repaint and spreads the flag to neighbours that may overlap it on screen.
     * flag true sets bit 2 (repaint the cell and its pieces) and clears bit 4; flag false sets
     * only bit 4 (repaint the pieces). The recursion ends at cells with no floor and at cells
     * already carrying bit 2, so every cell is visited a bounded number of times.
     */
    public static void markCell(int col, int row, boolean flag) {
        // col is checked against mapHeight and row against mapWidth, matching the access
        // cellGrid[row][col].
        if (col >= 0 && col < mapHeight && row >= 0 && row < mapWidth) {
            short[] cell = cellGrid[row][col];
            if (cell[2] >= 0 && (cell[1] & 2) != 2) {
                byte left;
                byte right;
                if (flag) {
                    cell[1] = (short) (cell[1] | 2);
                    cell[1] = (short) (cell[1] & -5);
                } else {
                    cell[1] = (short) (cell[1] | 4);
                }
                // left is the low byte, the height step to cellGrid[row + 1][col]; right is the
                // high byte, the step to cellGrid[row][col + 1]. A negative step means that
                // neighbour is higher, so its images may reach over this cell and it is repainted
                // too.
                left = (byte) ((cell[3] >>> 0) & 255);
                right = (byte) ((cell[3] >>> 8) & 255);
                if (right < 0) {
                    markCell(col + 1, row, true);
                    markCell(col + 1, row + 1, true);
                }
                if (left < 0) {
                    markCell(col, row + 1, true);
                    markCell(col + 1, row + 1, true);
                }
                // The diagonal neighbour is repainted when its height differs from this cell's, or
                // when a side step is positive and that side's neighbour is lower than the
                // diagonal one.
                if (col != mapHeight - 1 && row != mapWidth - 1 && (cell[2] != cellGrid[row + 1][col + 1][2] || ((left > 0 && cellGrid[row + 1][col][2] < cellGrid[row + 1][col + 1][2]) || (right > 0 && cellGrid[row][col + 1][2] < cellGrid[row + 1][col + 1][2])))) {
                    markCell(col + 1, row + 1, true);
                }
            }
        }
    }

    /**
     * Reads /te: one skipped byte, the image count, then for each image its page, its transform,
     * an optional pair of palette bytes and a list of sizes. Only imageInfo is kept; a length byte
     * of 0 leaves the palette pair at 0, 0.
     */
    private static void loadImageTable() {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/te"));
            stream.readByte();
            tileCount = stream.readUnsignedByte();
            imageInfo = new short[tileCount][4];
            short[][] sizes = new short[tileCount][];
            for (int i = 0; i < tileCount; i++) {
                imageInfo[i][0] = (short) stream.readUnsignedByte();
                imageInfo[i][1] = (short) stream.readUnsignedByte();
                byte pairBytes = stream.readByte();
                for (int j = 0; j < pairBytes; j += 2) {
                    imageInfo[i][2] = (short) stream.readUnsignedByte();
                    imageInfo[i][3] = (short) stream.readUnsignedByte();
                }
                sizes[i] = new short[stream.readShort()];
                for (int j = 0; j < sizes[i].length; j++) {
                    sizes[i][j] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Draws the flagged cells, and the pieces of cells flagged 2 or 4, straight onto the screen,
     * starting at firstDirtyRow. Each row's walk begins 12 px right of the previous row's start
     * and moves 12 px left and 6 px down per column. With noMarks false, each redrawn cell's area
     * is also passed to markRegion so the pieces overlapping it are drawn as well.
     */
    private static void drawMap(Graphics graphics, boolean noMarks) {
        int anyRowDirty = 0;
        int baseX;
        int y;
        int col;
        if (clearBackground) {
            graphics.setColor(backColor);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
        }
        for (int row = firstDirtyRow; row < mapHeight; row++) {
            int rowDirty = 0;
            baseX = (row * 12) + cameraPosX + 12;
            y = (row * 6) + cameraPosY;
            col = 0;
            while (col < mapWidth) {
                short[] cell = cellGrid[col][row];
                baseX -= 12;
                int cy = y;
                if (cell[2] >= 0) {
                    cy -= cell[2] * 11;
                } else {
                    rowDirty = 1;
                }
                y += 6;
                byte b1 = (byte) ((cell[3] >>> 0) & 255);
                byte b2 = (byte) ((cell[3] >>> 8) & 255);
                byte height;
                if (b1 > b2) {
                    height = b1;
                } else {
                    height = b2;
                }
                if (height < 0) {
                    height = 0;
                }
                int h = height * 11;
                h += 12;
                // h covers the cell's top plus its taller side step, so a cell counts as visible
                // while any part of its column can reach the screen.
                if (baseX >= 176 || cy >= 220 || baseX + 24 <= 0 || cy + h <= 0) {
                    // Off screen: skip ahead over cells that cannot be visible
                    if (baseX > 200) {
                        // Far to the right, the columns that cannot reach the screen are skipped:
                        // one fewer than the distance in 12 px steps. With baseX 260, (84 / 12) -
                        // 1 = 6 columns are skipped.
                        int skip = ((baseX - 176) / 12) - 1;
                        col += skip;
                        y += skip * 6;
                        baseX -= skip * 12;
                    } else if (baseX < -24) {
                        // Left of the screen, later columns only move further left, so the rest of
                        // the row is skipped.
                        col = mapWidth;
                    }
                } else {
                    if ((cell[1] & 2) != 0 || clearBackground) {
                        if (cell[2] >= 0) {
                            drawSprite(0 + baseX, 0 + cy, cell[0] & 255, graphics);
                            if (!clearBackground && !noMarks) {
                                markRegion(baseX, cy, 24, h, row, col);
                            }
                        }
                    }
                    if (rowDirty == 0) {
                        rowDirty = 1;
                    }
                }
                // The check col < mapWidth leaves out a row that was ended early above.
                if (!noMarks && col < mapWidth && ((cell[1] & 6) != 0 || clearBackground)) {
                    for (int k = 0; k < 2; k++) {
                        short id = cell[4 + k];
                        if (id != -1 && id != 0) {
                            Piece obj = getObject(id);
                            if (obj != null) {
                                paintActor(obj, graphics, baseX + 0, cy + 0);
                            }
                        }
                    }
                    // Both repaint bits are cleared once the cell's pieces have been drawn.
                    cell[1] = (short) (cell[1] & -7);
                }
                col++;
            }
            // The first row that held anything becomes the start row for the next pass.
            if (anyRowDirty == 0 && rowDirty != 0) {
                firstDirtyRow = row;
                anyRowDirty = 1;
            }
        }
        clearBackground = false;
    }

    /**
     * Fills the rectangle x0,y0,w0,h0 of the graphics with backColor and draws every cell that
     * reaches it, with offX and offY added to the camera position. For the back buffer, the
     * offsets place the map relative to the wrapped origin.
     */
    private static void drawMapRegion(Graphics graphics, int x0, int y0, int w0, int h0, int offX, int offY) {
        int right;
        int bottom;
        int found;
        int row;
        int col;
        graphics.setColor(backColor);
        graphics.setClip(x0, y0, w0, h0);
        graphics.fillRect(x0, y0, w0, h0);
        int left = x0;
        int top = y0;
        right = x0 + w0;
        bottom = y0 + h0;
        found = 0;
        row = 0;
        while (row < mapHeight) {
            boolean rowHit = false;
            int x = (offX + cameraPosX + (12 * row)) + 12;
            int y = offY + cameraPosY + (6 * row);
            col = 0;
            while (col < mapWidth) {
                short[] cell = cellGrid[col][row];
                x -= 12;
                short heightS = cell[2];
                if (heightS < 0) {
                    heightS = 0;
                } else {
                    rowHit = true;
                }
                int cy = y - (heightS * 11);
                y += 6;
                byte b1 = (byte) ((cell[3] >>> 0) & 255);
                byte b2 = (byte) ((cell[3] >>> 8) & 255);
                byte b3 = b1;
                if (b2 > b3) {
                    b3 = b2;
                }
                if (b3 < 0) {
                    b3 = 0;
                }
                int h = b3 * 11;
                h += 12;
                if (x > right || cy > bottom || x + 24 < left || cy + h < top) {
                    int skip;
                    // Same column skipping as in drawMap, measured against the clip's right edge
                    // instead of the screen's.
                    if (x > right + 24) {
                        skip = ((x - right) / 12) - 1;
                        col += skip;
                        x -= 12 * skip;
                        y += 6 * skip;
                    } else if (x < left - 24) {
                        col = mapWidth;
                    }
                } else if (cell[2] >= 0) {
                    drawSpriteClipped(x, cy, cell[0], x0, y0, w0, h0, graphics);
                    if (!rowHit) {
                        rowHit = true;
                    }
                } else {
                    rowHit = true;
                }
                if (cell[2] < 0) {
                    rowHit = true;
                }
                col++;
            }
            if (found == 0 && rowHit) {
                found = 1;
            }
            // Once visible rows have been found, the first empty row ends the pass
            if (found != 0 && !rowHit) {
                row = mapHeight;
            }
            row++;
        }
    }

    /**
     * Loads room levelNo: the image table, the cell definitions from /ts<n>, then the map, its
     * pieces and a trailing list of shorts from /ma<n>. variant is passed to loadRecords as its
     * slot. Progress is reported along the way, and a full rebuild of the view is requested at the
     * end.
     */
    private static void loadLevel(int levelNo, int variant) {
        loadImageTable();
        try {
            DataInputStream spriteStream = new DataInputStream(Class.forName("M").getResourceAsStream(new StringBuffer().append("/ts").append(levelNo).append("").toString()));
            spriteStream.readByte();
            readSpriteDefs(spriteStream);
            addProgress(1);
            spriteStream.close();
            System.gc();
            DataInputStream mapStream = new DataInputStream(Class.forName("M").getResourceAsStream(new StringBuffer().append("/ma").append(levelNo).append("").toString()));
            mapStream.readByte();
            loadMap(mapStream);
            addProgress(1);
            loadRecords(mapStream, variant, true);
            addProgress(2);
            short[] extra = new short[mapStream.readUnsignedByte()];
            for (int i = 0; i < extra.length; i++) {
                extra[i] = mapStream.readShort();
            }
            mapStream.close();
            System.gc();
            requestRecenter();
        } catch (Exception e) {
        }
    }

    /**
     * Forgets the map, the images and the active lists before another room loads, leaving
     * backColor at 0 until loadMap reads it again.
     */
    private static void clearMap() {
        mapWidth = 0;
        mapHeight = 0;
        backColor = 0;
        releaseImages();
        imageInfo = null;
        cellGrid = null;
        resetActive();
    }






	private static Graphics bufferGraphics;
	private static short startupTimer;
	private static long progressBarStartTime;
	private static Image[] appImages;
	// vertical offset added to y when glyphs are drawn
	private static int glyphBaseline;
	/**
	 * Line height of the current font, read by loadFont; getLineSpacing returns it.
	 */
	public static int strHeight;



	/**
	 * Number of entries in dictEntries.
	 */
	private static int dictCount;
	/**
	 * Each language's name as glyph indices, read from /I in the current font; null for a name the
	 * font cannot show.
	 */
	private static byte[][] languageNames;

	private static boolean mustFlipImage;
	private static boolean titleJustOpened;
	private static boolean readyState;
	private static boolean stateFlag;
	private static boolean musicOn = true;
	private static boolean soundOn = true;


	private static void loadRecords(DataInputStream stream, int slot, boolean isVulcani) {

		try {
			/*---- DATASTRUCTURE --------------------------------------------------------------------------
			1 byte	|	Number of records
			--------------------------------------------------------------------------------------------
			Next N records as follows:
			2 bytes	|	High byte: record mode, low byte: record type
			1 byte	|	X position
			1 byte	|	Y position
			---------------------------------------------------------------------------------------------*/

			final int count = stream.readUnsignedByte();

			// The record's high byte and low byte, followed by its two signed position bytes, are
			// passed to placePiece.
			for (int i = 0, recordType, recordMode; i < count; i++) {
					recordType = stream.readShort();
					recordMode = (recordType >> 8) & 0xff;
					recordType &= 0xff;

					short ___x = (short) stream.readByte();
					short ___y = (short) stream.readByte();
	
					placePiece(recordMode, recordType, ___x, ___y);
			}
		} catch (IOException e) {}
	}

	/**
	 * Reads the map into cellGrid[mapWidth][mapHeight]
	 * 
	 * @param stream
	 */
	private static void loadMap(DataInputStream stream) {
		
		try {
			/*---- DATASTRUCTURE --------------------------------------------------------------------------
			1 byte	|	Number of cells in Y direction
			1 byte	|	Number of cells in X direction
			3 bytes	|	Background Color
			--------------------------------------------------------------------------------------------*/
			Game.mapHeight = stream.readByte();
			Game.mapWidth = stream.readByte();

			// The three colour bytes are shifted in high byte first, which gives 0xRRGGBB.
			Game.backColor = 0;
			for (int i = 0; i < 3; i++){
				Game.backColor <<= 8;
				Game.backColor += (stream.readByte() & 0xff);				
			}
		
			Game.cellGrid = new short[Game.mapWidth][Game.mapHeight][6];
			
			/*--------------------------------------------------------------------------------------------
			Next mapWidth * mapHeight * 2 bytes, row by row: cell value and height (255 = none)
			---------------------------------------------------------------------------------------------*/
			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					final short[] __cellGrid;
					(__cellGrid = cellGrid[x][y])[0] = (short) stream.readUnsignedByte();
					__cellGrid[2] = (short) stream.readUnsignedByte();
					if (__cellGrid[2] == 255)
						__cellGrid[2] = -1;
				}
			}

			// Every empty cell ends with height -2, and the height steps below are computed
			// against that value.
			for (int x = 0; x < mapHeight; x++) {
				for (int i = 0; i < mapWidth; i++) {
					final short[] __cellGrid;
					if ((__cellGrid = cellGrid[i][x])[2] < 0) {
						__cellGrid[2] = -2;
					}
				}
			}

			// high byte: step to the next cell in y, low byte: step to the next cell in x
			for (int y = 0; y < mapHeight - 1; y++) {
				for (int x = 0; x < mapWidth - 1; x++) {
					final short[] __cellGrid = cellGrid[x][y];
					// Steps are this cell's height minus the neighbour's, so heights 3 and 1 give
					// 2. A step from height 0 toward an empty cell (-2) is 2.
					final byte	yDifference = (byte) (__cellGrid[2] - cellGrid[x][y + 1][2]),
								xDifference = (byte) (__cellGrid[2] - cellGrid[x + 1][y][2]);
					__cellGrid[3] = (short) ((yDifference & 255) << 8 | (xDifference & 255) << 0);
				}
			}

			// last row
			for (int x = 0; x < mapWidth; x++) {
				final short[] __cellGrid = cellGrid[x][mapHeight - 1];
				// Cells of the last row get a high byte of height + 2, the step toward an empty
				// cell beyond the map, and keep their low byte.
				__cellGrid[3] = (short) (((byte) (__cellGrid[2] + 2) & 255) << 8 | ((byte) (__cellGrid[3] >>> 0 & 255) & 255) << 0);
				if (x != mapWidth - 1) {
					final byte xDifference = (byte) (__cellGrid[2] - cellGrid[x + 1][mapHeight - 1][2]);
					__cellGrid[3] = (short) (((byte) (__cellGrid[3] >>> 8 & 255) & 255) << 8 | (xDifference & 255) << 0);
				}
			}

			// last column
			for (int y = 0; y < mapHeight; y++) {
				final short[] __cellGrid = cellGrid[mapWidth - 1][y];
				__cellGrid[3] = (short) (((byte) (__cellGrid[3] >>> 8 & 255) & 255) << 8 | ((byte) (__cellGrid[2] + 2) & 255) << 0);
				if (y != mapHeight - 1) {
					final byte yDifference = (byte) (__cellGrid[2] - cellGrid[mapWidth - 1][y + 1][2]);
					__cellGrid[3] = (short) ((yDifference & 255) << 8 | ((byte) (__cellGrid[3] >>> 0 & 255) & 255) << 0);
				}
			}

		} catch (final IOException e) {}
	}


	/**
	 * Fills grid with the remaining reach of each cell, spreading from the start cell.
	 * 
	 * @param ignoredId - id of the piece that never blocks the way
	 * @param blockMode - mode of the pieces that block the way
	 * @param startX - start x in grid
	 * @param startY - start y in grid
	 * @param startReach - reach at the start cell
	 * @param grid - result grid
	 * @param gridOffsetX - x offset of grid in cellGrid
	 * @param gridOffsetY - y offset of grid in cellGrid
	 * @param fromX - x of the cell the spreading comes from
	 * @param fromY - y of the cell the spreading comes from
	 * @param maxStep - max height step between cells, -1 for none
	 * @param ignorePieces - pieces never block the way
	 * @param passBlockers - blocking pieces can be passed but not stood on
	 */
	public static void computeReach(int ignoredId, int blockMode, int startX, int startY, int startReach, byte[][] grid, int gridOffsetX, int gridOffsetY, int fromX, int fromY, int maxStep, boolean ignorePieces, boolean passBlockers) {
		
		reachBlockMode = blockMode;
		reachIgnoredId = ignoredId;
		reachOffsetX = gridOffsetX;
		reachOffsetY = gridOffsetY;
		reachMaxStep = maxStep;
		reachIgnorePieces = ignorePieces;
		reachPassBlockers = passBlockers;

		reachGrid = grid;

		spreadReach(startX, startY, startReach, fromX, fromY);
		// The grid reference is dropped once the fill ends, so only the caller keeps it.
		reachGrid = null;
	}

	
	/**
	 * Depth-first fill. A cell is entered only when the new reach beats the value the grid already
	 * holds, so each cell ends with the largest reach of any path to it, and a reach of 0 stops
	 * the spread. A start reach of 3 writes 3, then 2 to each open neighbour, then 1 to theirs.
	 */
	private static void spreadReach(final int x, final int y, final int reach, final int fromX, final int fromY) {

		//guard statement for array bounds
		if (x < 0 || y < 0 || x >= reachGrid.length || y >= reachGrid[0].length || reach == 0) {
			return;
		} else {

			// grid is indexed [x][y], while cellGrid is read as [y][x] after the offsets are
			// added.
			final int scaledX = x + reachOffsetX, scaledY = y + reachOffsetY;

			//guard statement for allowed cellGrid bounds
			if (scaledX >= 0 && scaledY >= 0 && scaledX < cellGrid[0].length && scaledY < cellGrid.length) {

				if (reach > reachGrid[x][y]) {
					
					final short[] __cellGrid = cellGrid[scaledY][scaledX];
					int info = 1;
					
					// Cells with no floor (a negative height) are never entered and do not pass
					// the spread on.
					if (__cellGrid[2] >= 0) {

						// The start cell itself skips the height and piece checks.
						if (x != fromX || y != fromY) {

							//height step limit
							if (reachMaxStep != -1) {

								int a = cellGrid[reachOffsetY + fromY][reachOffsetX + fromX][2] - __cellGrid[2];

								if (a < 0)
									a = -a;

								if (a > reachMaxStep) {
									info = 0;
								}
							}

							if (!reachIgnorePieces && info != 0) {
								
								//check for blocking pieces on the cell
								for (int k = 4; k < 6; k++) {

									// Empty slots (0) and the piece whose id equals reachIgnoredId
									// never block.
									if (	__cellGrid[k] != (short) 0 
											&& reachIgnoredId != __cellGrid[k]) {

										Piece o;

										if ((o = getObject(__cellGrid[k])).mode == reachBlockMode) {

											if (!reachPassBlockers) {
												info = 0;
												break;
											} else {

												// With reachPassBlockers a blocking piece can be passed:
												// spreading goes on through the cell, but the cell's
												// reach is not written.
												info = 2;
											}
										}
									}
								}

							}
						} else {
							info = 1;
						}

						if (info > 0) {
							if (info != 2) {
								reachGrid[x][y] = (byte) reach;
							}
							if (info != 3) {
								final int next = reach - 1;
								spreadReach(x - 1, y, next, x, y);
								spreadReach(x + 1, y, next, x, y);
								spreadReach(x, y - 1, next, x, y);
								spreadReach(x, y + 1, next, x, y);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sizes the glyph metrics for glyphCount glyphs and makes one font image slot.
	 */
	private static void initGlyphTables() {
		Game.glyphMetrics = new byte[Game.glyphCount][5]; 
		Game.appImages = new Image[1];
	}

	/**
	 * Loads the font image into its slot only once; a failed load leaves the slot null.
	 */
	private static void loadFontImage(final String imagePath, final int index) {
		if (Game.appImages[index] == null) {
			try {
				Game.appImages[index] = Image.createImage(imagePath);
			} catch (final IOException e) {}
		}

	}

	private static void loadGlyphs(final String imagePath, final int index, final DataInputStream stream) {
		
		try {
			/*---- DATASTRUCTURE --------------------------------------------------------------------------
			2 bytes	|	Number of characters
			? bytes	|	Data for each character (ch, w, h, x, y, o)
			--------------------------------------------------------------------------------------------
			(ch) 	UTF Character value (2 bytes)
			(w)		Width of the region (1 byte)
			(h)		Height of the region (1 byte)
			(x) 	X offset of the region in the image (1 byte)
			(y) 	Y offset of the region in the image (1 byte)
			(o)		Vertical drawing offset (1 byte)
			---------------------------------------------------------------------------------------------*/

			Game.glyphCount = stream.readShort() + 1;
			// glyphCount is one above the stored count. initFont rebuilds charTable and
			// glyphMetrics for that size before any glyph is read.
			initFont();
			for (int i = 1; i < Game.glyphCount; i++) {
				// charIndex returns the slot of a character already known or appends a new one, so
				// each glyph's metrics land at its character's index rather than at its position
				// in the file.
				final int code = charIndex(stream.readChar()); 

				for (int j = 0; j < 5; j++)
					Game.glyphMetrics[code][j] = stream.readByte();
			}
		} catch (IOException e) {}

		loadFontImage(imagePath, index);
	}

	/**
	 * Draws a given glyph at x and y, clipped to its region of the font image
	 * 
	 * @param g
	 *            graphics instance
	 * @param glyph
	 *            source glyph
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 */
	private static void drawGlyph(final Graphics g, final int glyph, final int x, final int y) {
		// The offset byte lifts the glyph above y. The region position is read unsigned, so
		// regions up to 255 px into the image work.
		final int y1 = y - Game.glyphMetrics[glyph][4];
		final byte h = Game.glyphMetrics[glyph][1];
		final byte w = Game.glyphMetrics[glyph][0];
		final int regX = glyphMetrics[glyph][2] & 0xff;
		int regY = glyphMetrics[glyph][3] & 0xff;
		
		if(w == 0 || h == 0)
			return;
		
		//set the clipping area
		g.setClip(x, y1, w, h);
		
		//draw the whole image in specified area
		g.drawImage(Game.appImages[currentGlyph], x - regX, y1 - regY, 0x14);
		
	}

	/**
	 * Makes new font image and metric arrays; any glyph metrics read before are lost.
	 */
	private static void resetGlyphTables() {
		Game.appImages = new Image[1];
		Game.glyphMetrics = new byte[Game.glyphCount][5];
	}

	/**
	 * Places the digits first, at indices 0 to 9, but only when the font has at least ten slots.
	 */
	private static void initCharTable() {
		Game.charTable = new char[Game.glyphCount];
		if (Game.glyphCount >= 10) {
			for (int i = 0; i < 10; i++)
				Game.charTable[i] = (char) ('0' + i);
			charCount = 10;
		}
	}

	/**
	 * loads and maps a given char onto the font image as an index
	 * 
	 * @param ch
	 *            given char
	 * @return char index of a given char
	 */
	private static int charIndex(final char ch) {
		for (int i = 0; i < charCount; i++) {
			if (Game.charTable[i] == ch)
				return i;
		}

		//reached end of char array and char was not found, set a new one
		Game.charTable[Game.charCount++] = ch;
		return Game.charCount - 1;
	}

	
	
	private static void initFont() {

		// An empty font returns at once and leaves the previous tables as they are.
		if (Game.glyphCount == 0) //on empty font
			return;
		
		initGlyphTables(); //set char atlas
		initCharTable(); //set char table
		currentGlyph = 0;
		resetGlyphTables(); //init char atlas
	}

	private static void loadFont(final String datPath,final String imagePath, final int index) {
		
		try {
			/*---- DATASTRUCTURE --------------------------------------------------------------------------
			1 byte	|	Line Height
			1 byte	|	Vertical offset added to y when glyphs are drawn
			1 byte	| 	Width of the space (' ') Character.
			? bytes	|	Glyph data as read by loadGlyphs
			---------------------------------------------------------------------------------------------*/
			final DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(datPath));

			final byte lineHeight = stream.readByte();
			final byte lineSpace = stream.readByte();
			final byte charWidth = stream.readByte();
			
			glyphBaseline = lineSpace;
			strHeight = lineHeight;

			//load font glyphs
			loadGlyphs(imagePath, index, stream);
			
			// The space's width comes from the header and replaces any width stored with the glyph
			// data.
			final int charIndex = charIndex(' ');
			
			//width of the space character
			Game.glyphMetrics[charIndex][0] = charWidth;
			stream.close();
		} catch (Exception e) {}

		System.gc();
	}
	
	/**
	 * Loads font resource /fn<index> and its image into the given image slot
	 */
	private static void loadFontPage(final int index, final int spacing) {
		// The second argument picks the appImages slot, and initGlyphTables makes only slot 0.
		loadFont("/fn" + index, "/fn" + index + ".png", spacing);
	}


	/**
	 * draws a given glyph array starting at the given position
	 * 
	 * @param g
	 *            graphics instance
	 * @param indices
	 *            array of char indices
	 * @param x
	 *            x position of the targeted area
	 * @param y
	 *            y position of the targeted area
	 */
	public static void drawGlyphs(final Graphics g, final byte[] indices, final int x, final int y) {		
		int xCopy = x;
		final int lineSpacing = y + glyphBaseline;
		
		for (int i = 0; i < indices.length; i++) {
			drawGlyph(g, indices[i], xCopy, lineSpacing);
			// Each glyph moves x on by its width plus a one-pixel gap, the same sum measureGlyphs
			// uses.
			xCopy += glyphMetrics[indices[i]][0] + 1;
		}
	}

	/**
	 *  draws a given glyph array aligning texts origin to the targeted area
	 */
	public static void drawAlignedGlyphs(final Graphics g, final byte[] indices, final int x, final int y, final int align) {
		int xCopy = x, yCopy = y;
		// The flags follow the Graphics anchor bits. 64 (BASELINE) lifts by glyphBaseline, 32
		// (BOTTOM) by the line height and 2 (VCENTER) by half of it. 1 (HCENTER) and 8 (RIGHT)
		// move left by half or all of the width, so a 40 px run centred at x 88 starts at 68.
		if ((align & 64) != 0)
			yCopy -= glyphBaseline;
		else if ((align & 32) != 0)
			yCopy -= getLineSpacing();
		else if ((align & 2) != 0)
			yCopy -= getLineSpacing() >> 1;

		if ((align & 1) != 0)
			xCopy -= measureGlyphs(indices) >> 1;
		else if ((align & 8) != 0)
			xCopy -= measureGlyphs(indices);


		drawGlyphs(g, indices, xCopy, yCopy);
	}

	/**
	 * align whole number relative to targeted area
	 */
	public static void drawNumberAligned(final Graphics g, final int number, final int x, final int y, final int align) {
		
		int itemp;
		byte[] indices;
		
		//split digits
		if(number != 0){ //we need to count them

			int temp = number;
			int digitCount = 0;
			
			// Counts the decimal digits. A negative number counts none and so draws nothing.
			while(temp > 0){
				digitCount++;
				temp /= 10;
			}
			
			indices = new byte[digitCount];
			
			itemp = number;
			// Digits are written from the last index backwards, relying on glyph index d showing
			// digit d. 305 gives {3, 0, 5}.
			for(int i = digitCount - 1; i >= 0; i--){
				indices[i] = (byte)(itemp % 10);
				itemp /= 10;
			}
			
		}else{ //only 1 digit
			(indices = new byte[1])[0] = 0;
		}		
		
		//realign and draw
		drawAlignedGlyphs(g, indices, x, y, align);
	}

	/**
	 * draws whole number
	 */
	public static void drawNumber(final Graphics g, final int number, final int x, final int y) {
		// Anchor 20 is TOP | LEFT, so the number starts at x,y.
		drawNumberAligned(g, number, x, y, 20);
	}
	
	/**
	 * draw a text aligned relative to its origin
	 */
	private static void drawTextAligned(final Graphics g, final String string, final int x, final int y, final int align) {
		drawAlignedGlyphs(g, toBytes(string), x, y, align);
	}

	/**
	 * draws a text from its top left corner
	 * 
	 * @param g
	 *            graphics instance
	 * @param str
	 *            string to be drawn
	 * @param x
	 *            x position of the targeted area
	 * @param y
	 *            y position of the targeted area
	 */
	public static void drawText(final Graphics g, final String str, final int x, final int y) {
		drawTextAligned(g, str, x, y, 20);
	}

	/**
	 * Calculates glyphs array length based on individual character width plus spacing
	 * 
	 * @param indices
	 *            given glyphs array
	 * @return calculated length
	 */
	public static int measureGlyphs(final byte[] indices) {
		if(indices == null)
			return 0;
		
		// For example, glyphs 5 and 3 wide measure 6 + 4 = 10.
		int accum = 0;
		for (int i = 0, length = indices.length; i < length; i++)
				accum += (Game.glyphMetrics[indices[i]][0] + 1);
		return accum;
	}

	/**
	 * get line height of the current font
	 * @return line height
	 */
	public static int getLineSpacing() {
		return strHeight;
	}

	/**
	 * Encodes a given string on to glyph array
	 * 
	 * @param str
	 *            given string to be encoded, must consist only of chars that are mapped in this font
	 * @return an array of compatible glyphs, or null if a char is not mapped
	 */
	public static byte[] toBytes(final String str) {
		final char[] stringArray = str.toCharArray(); 
		final byte[] indices = new byte[stringArray.length];
		for (int i = 0, stringArrayLength = indices.length; i < stringArrayLength; i++) {
			final char ch = stringArray[i]; 
			int k;
			for (k = 0; k < Game.charCount; k++) {
				if (ch == Game.charTable[k]) {
					indices[i] = (byte) (k & 0xff);
					break;
				}
			}
			// char is not mapped in this font
			if (k == Game.charCount) {
				return null;
			}
		}
		return indices;
	}

	/**
	 * Turns glyph indices back into text through charTable; null gives an empty string.
	 */
	private static String decodeText(final byte[] data) {
		if(data == null)
			return "";
		
		final char[] cache = new char[data.length]; 
		for (int i = 0, length = cache.length; i < length; i++) {
			cache[i] = Game.charTable[data[i]];
		}
		return new String(cache);
	}

	
	
	/**
	 * Compares contents. A null on either side never matches, not even two nulls.
	 */
	private static boolean bytesEqual(final byte[] first, final byte[] second) {
		if((first == null || second == null))
			return false;
		
		boolean match = false;
		final int length = first.length;
		
		if (length == second.length) {
			match = true;
			for (int i = length - 1; i >= 0; i--) {
				if (first[i] != second[i]) {
					match = false;
					i = -1;
				}
			}
		}
		return match;
	}


	/**
	 * Sets up an empty dictionary of 1900 words, measures the punctuation glyphs and makes 587
	 * empty text slots. It needs the font to be loaded first, because every width is measured here
	 * or later against it.
	 */
	private static void initDictionary() {
		// measureGlyphs adds the one-pixel gap, so spaceWidth is the space width + 1.
		Game.spaceWidth = (byte) measureGlyphs(toBytes(" "));
		Game.dictEntries = new byte[1900][]; 										
		Game.dictWidthCache = new byte[1900];										
		Game.punctWidths = new byte[punctuation.length];
		Game.punctGlyphs = new byte[punctuation.length][];
		dictCount = 0;
		
		for (int j = 0; j < Game.punctWidths.length; j++){
			String text = new StringBuffer().append("").append(punctuation[j]).toString();
			Game.punctGlyphs[j] = toBytes(text);
		}

		rebuildWidthCache();
		Game.packedTexts = new short[587][];
	}

	/**
	 * Returns the 1-based position of ch in punctuation, or -1 when it is not listed.
	 */
	private static int punctIndex(final char ch) {
		int v = -1;
		for (int i = 0; i < punctuation.length; i++)
			if (punctuation[i] == ch)
				v = i + 1;
		return v;
	}

	/**
	 * Returns the index of an equal entry, or appends data as a new entry and returns that index.
	 * Null data never matches, so each unmapped word gets an entry of its own.
	 */
	private static int dictIndex(final byte[] data) {
		
		int v = -1;
		for (int i = 0; i < dictCount; i++) {
			if (bytesEqual(data, dictEntries[i])) {
				v = i;
				break;
			}
		}

		if (v == -1) {
			v = dictCount;
			dictCount++;
			Game.dictEntries[v] = data;
		}

		return v;
	}

	/**
	 * Returns null on any read error, including the end of the stream.
	 */
	private static String readUtfOrNull(final DataInputStream stream) {
		
		String str = null;
		try {
			str = stream.readUTF();
		} catch(IOException e) {
			;
		}

		return str;
	}

	/**
	 * Splits a text after each space and newline, keeping the separators
	 */
	private static String[] splitWords(final String str) {
		
		// The searches start at pos + 1, so a separator at index 0 is counted here.
		int count = str.startsWith(" ") || str.startsWith("\n") ? 1 : 0;

		// Each loop adds one per separator found plus one when indexOf returns -1, so after the
		// decrement count is spaces + newlines + 1. E.g. "a b\nc" gives 2 + 2 - 1 = 3 words: "a ",
		// "b\n", "c".
		for (int pos = 0; pos != -1; count++) {
			pos = str.indexOf(" ", pos + 1);
		}

		for (int pos = 0; pos != -1; count++) {
			pos = str.indexOf("\n", pos + 1);
		}

		if (--count == 0) count = 1;

		final String[] words = new String[count];
		int start = 0;

					// Each word runs up to and including its first space or newline. When neither
					// is found, both positions are 9999999 and end becomes 10000000 after the
					// increment, so the rest of the string is taken.
					for (int i = 0; i < words.length; ++i) {
						int space;
						int newline;

						newline = str.indexOf("\n", start);
						if (newline == -1) {
							newline = 9999999;
						}
			
						space = str.indexOf(" ", start);
						if (space == -1) {
							space = 9999999;
						}
			
						int end = space;
			
						if (newline < space) {
							end = newline;
						}
			
						if (++end == 10000000) {
							words[i] = str.substring(start);
						} else {
							words[i] = str.substring(start, end);
							start = end;
						}

		}

		return words;
	}

	/**
	 * Returns the punctuation character for a 1-based index, or an empty string for 0.
	 */
	private static String punctChar(final int index){
		String str = "";
		if(index != 0) {
			str = new StringBuffer().append(str).append(punctuation[index - 1]).toString();
		}

		return str;
	}

/**
 * Width of the punctuation for a 1-based index, and 0 for index 0.
 */
private static int punctWidth(final int index){
		byte width = 0;
		if(index != 0) {
			width = Game.punctWidths[index - 1];
		}

		return width;
	}

	// code: bits 0-9 dictionary index (1023 = none), bits 10-13 punctuation, bit 15 newline
	private static int codeWidth(final short code){
		int entry;
		// Every code counts one trailing space (spaceWidth), the last one too; measureString subtracts
		// it once.
		if((entry = code & 1023) == 1023) {
			int punct = (code & 0x3c00) >> 10;
			return punctWidth(punct) + Game.spaceWidth;
		} else {
			int width;
			// The cached width is read back unsigned from a byte, so widths up to 255 are kept.
			if((width = Game.dictWidthCache[entry] & 255) == 0) {
				int measured = measureGlyphs(dictEntries[entry]);
				width = measured + Game.spaceWidth;
				Game.dictWidthCache[entry] = (byte)width;
			}

			int punct = (code & 0x3c00) >> 10;
			// E.g. a word measuring 20 with spaceWidth 4 and a comma 3 wide gives 27.
			return width + punctWidth(punct);
		}
	}

	/**
	 * Forgets every cached word width and measures the punctuation again, so that widths follow
	 * the current font.
	 */
	private static void rebuildWidthCache() {
		int i;
		for(i = 0; i < Game.dictWidthCache.length; i++) {
			Game.dictWidthCache[i] = 0;
		}

		for(i = 0; i < Game.punctWidths.length; i++) {
			Game.punctWidths[i] = (byte)measureGlyphs(Game.punctGlyphs[i]);
		}

	}

	
	/**
	 * Reads the language names from /I: a count byte, then one UTF string per language.
	 */
	private static void loadLanguageNames() {
		try {
			final DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/I"));
			final byte count = stream.readByte();
			Game.languageNames = new byte[count][];

			for(int i = 0; i < count; i++) {
				Game.languageNames[i] = toBytes(readUtfOrNull(stream));
			}

			stream.close();
		} catch(Exception e) {
			;
		}
	}

	private static void loadPackPage(final int page) {
		
		try {
			final DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(new StringBuffer().append("/PACK").append(Game.packIndex).toString()));
			// offset table: one short per page
			stream.skip(2 * page);
			// The short just read is the page's offset, counted from the position right after that
			// short.
			stream.skip(stream.readShort());
			// A page that is empty or ends early reads no texts.
			short textCount = 0;
			int textIndex = 0;
			
			try {
				textIndex = stream.readShort();
				textCount = stream.readShort();
			} catch(IOException e) {
				;
			}

			for(int i = 0; i < textCount; i++) {
				// Texts fill consecutive packedTexts slots starting at textIndex.
				packString(textIndex, readUtfOrNull(stream));
				textIndex++;
			}

			stream.close();
			System.gc();
		} catch(Exception e) {
			;
		}
	}

	/**
	 * Encodes a text as word codes in the layout at codeWidth. Each word's trailing separator
	 * becomes either the newline bit or the space implied between codes, and one trailing
	 * punctuation character goes into the punctuation field.
	 */
	static void packString(final int index, final String str) {
		final String[] words = splitWords(str);
		
		Game.packedTexts[index] = new short[words.length];

		for(int i = 0; i < words.length; i++) {
			
			final String word = words[i];

			int code = 0;
			int entry;
			
			// A one-character word that is not last is a lone separator, e.g. the second space of
			// "a  b"; it gets no dictionary entry (1023), as does the empty last word of a text
			// that ends with a separator.
			if(word.length() == 1 && i != words.length - 1 || word.length() == 0) {
				
				// a lone separator
				if(word.endsWith("\n")) {
					code = 0x8000;
				}
				
				entry = 1023;
			} else {
				
				if(word.charAt(word.length() - 1) == '\n') {
					code = code | 0x8000;
				}
				
				// trim covers the separator plus the character before it. The last word has no
				// separator, so only 1 is used. For "Hi, " with trim 2, ',' is tested and "Hi" is
				// stored with punctuation code 2.
				int trim = 2;
				
				if(i == words.length - 1) {
					trim = 1;
				}

				final int punct;
				final String cText;
				if((punct = punctIndex(word.charAt(word.length() - trim))) != -1) {
					code = code | punct << 10 & 0x3c00;
					cText = word.substring(0, word.length() - trim);
				} else {
					// Without punctuation only the separator is cut (trim - 1 characters), and
					// nothing at all for the last word.
					cText = word.substring(0, word.length() - (trim - 1));
				}
				entry = dictIndex(toBytes(cText));
			}

			Game.packedTexts[index][i] = (short)((code | entry) & 0xffff);
		}

	}

	private static void setPackIndex(final int index) {
		Game.packIndex = (byte)index;
	}

	// number of lines the text takes when wrapped at width
	private static int countLines(final int index, final int width) {

		final short[] codes = Game.packedTexts[index];
		int lineWidth = 0;
		int lines = 1;

		int i = 0;
		// Word widths include their trailing space, so a line ends once the running total passes
		// width.
		while (i < codes.length) {
			lineWidth += codeWidth(codes[i]);

			if (lineWidth > width || (codes[i] & 32768) != 0) {
				// A forced break that still fits ends the line after its word. A word that
				// overflows starts the next line itself, unless it is alone on its line, in which
				// case it stays there. Widths 30, 30 and 30 at width 70 give 2 lines.
				if ((codes[i] & 32768) != 0 && lineWidth <= width) {
					i++;
				} else if (lineWidth == codeWidth(codes[i])) {
					i++;
				}

				lines++;
				lineWidth = 0;
			} else {
				i++;
			}

		}

		return lines;
	}

public static String unpackString(final int index){
		String text = "";
		short[] codes = Game.packedTexts[index];

		// Rebuilds the plain text: each word, then its punctuation, then a newline or a space
		// between words. A code with no word contributes only those additions.
		for(int i = 0; i < codes.length; ++i) {
			short code = codes[i];
			
			text = new StringBuffer().append(text).append(decodeText(Game.dictEntries[code & 1023])).toString();
			text = new StringBuffer().append(text).append(punctChar((code & 0x3c00) >> 10)).toString();
			
			if((code & 0x8000) != 0) {
				text = new StringBuffer().append(text).append("\n").toString();
			} else if(i < Game.packedTexts[index].length - 1) {
				text = new StringBuffer().append(text).append(" ").toString();
			}
		}

		return text;
	}

	 public static int measureString(final int index){
		int total = 0;
		short[] codes = Game.packedTexts[index];

		for(int i = 0; i < codes.length; ++i) {
			total += codeWidth(codes[i]);
		}

		// For example, words 20 and 12 wide with spaceWidth 4 give 24 + 16 - 4 = 36.
		total -= Game.spaceWidth;
		return total;
	}

	public static void drawStringAt(final Graphics g, final int index, final int x, final int y, final int align) {
		drawGlyphRun(g, index, 0, packedTexts[index].length, x, y, align);
	}


	// Loads pages 3..6 of the current language's pack; setLanguage loads pages 0, 1, 2 and 7.
	private static void loadTexts() {
		for (int page = 3; page < 7; page++)
			loadPackPage(page);
	}

	/**
	 * Paints the message box of state 9: speaker messageSpeaker (9 = none), title text messageTitle
	 * and body text messageText, wrapped at 129 px in 70 px and scrolled by messageScroll lines.
	 */
	private static void drawMessageBox(final Graphics g) {
		final int lh = getLineSpacing();
		// The box is lh + 82 tall and ends 4 px above the bottom of the screen.
		final int y = 216 - (lh + 82);
		g.setClip(0, 0, 176, 220);
		Piece.drawPanel(g, 4, y, 168, lh + 82);
		if (messageSpeaker != 9)
			drawIconFrame(g, messageSpeaker, 9, y + 4);
		drawStringAt(g, messageTitle, 34, y + 4, 20);
		drawWrappedText(g, messageText, 34, y + lh + 8, 129, 70, messageScroll, 20);
		// Flag 1 adds the top marker once scrolled down and 8 the bottom marker while lines remain
		// below the 70 px box.
		drawScrollArrows(g, (messageScroll > 0 ? 1 : 0) | (messageScroll < countLines(messageText, 129) - 70 / lh ? 8 : 0), 34, y + lh + 8, 129, 70);
	}






    private static int[] prevKeys = new int[4];

    private static int keyRepeatTimer;

    private static byte extraByte;

    private static byte[][] palettePages;


    /**
     * Output buffer for buildPngImage, 9361 bytes; one image is assembled at a time.
     */
    private static byte[] pngBuffer;

    /**
     * Page data read from an image file: width, height, a palette page byte and one more byte,
     * then the pixel rows from index 4.
     */
    private static byte[] pixelBuffer;

    /**
     * Lookup table for crc32, built once by buildCrcTable.
     */
    private static int[] crcTable;






    /**
     * Set by the row init methods; menuSelect does nothing while it is false.
     */
    private static boolean canSelect;

    private static boolean pauseRequested = false;



    private static boolean exitRequested = false;




    private static boolean keyA;



    private static boolean inputLocked;


    /**
     * Draws codes from up to to - 1 of a text on one line. Flag 1 centres the run and 8
     * right-aligns it, using its width less the trailing space; those bits are then cleared and 16
     * (TOP) is added, so each word is drawn from its left edge.
     */
    private static void drawGlyphRun(final Graphics g, final int lineIdx, final int from, final int to, int x, final int baseY, int baseFrame) {
        final short[] line = packedTexts[lineIdx];
        if ((baseFrame & 1) != 0) {
            int run_w = 0;
            for (int i = from; i < to; ++i) {
                run_w += codeWidth(line[i]);
            }
            x -= (run_w - spaceWidth) >> 1;
            baseFrame &= -2;
        } else if ((baseFrame & 8) != 0) {
            int run_w = 0;
            for (int i = from; i < to; ++i) {
                run_w += codeWidth(line[i]);
            }
            x -= run_w - spaceWidth;
            baseFrame &= -9;
        }
        final int frame = baseFrame | 0x10;
        for (int i = from; i < to; ++i) {
            final short curCode;
            if ((curCode = (short)(line[i] & 0x3FF)) != 1023 && dictEntries[curCode] != null) {
                drawAlignedGlyphs(g, dictEntries[curCode], x, baseY, frame);
            }
            // x moves past the word, its punctuation and a space, and the punctuation is then
            // drawn back to the left of that space.
            x += codeWidth(line[i]);
            final short curSub;
            if ((curSub = (short)((line[i] & 0x3C00) >> 10)) != 0) {
                drawAlignedGlyphs(g, punctGlyphs[curSub - 1], x - punctWidth(curSub) - spaceWidth, baseY, frame);
            }
        }
    }

    /**
     * Draws a text wrapped at width inside maxHeight, starting startLine lines down. Lines above
     * the start are still measured but not drawn. Returns false when the box fills before the text
     * ends.
     */
    private static boolean drawWrappedText(final Graphics g, final int index, int x, final int y, final int width, final int maxHeight, final int startLine, int frame) {
        final short[] line = packedTexts[index];
        int w = 0;
        int from = 0;
        // ty starts startLine lines above y, so lines scrolled off the top land above the box and
        // are skipped by the ty >= y tests.
        int ty = y - startLine * getLineSpacing();
        final int lineHeight = getLineSpacing();
        if ((frame & 1) != 0) {
            x += width >> 1;
        } else if ((frame & 8) != 0) {
            x += width;
        }
        int i = 0;
        while (i < line.length) {
            // wrap when the line is too wide or the code carries a forced break
            if ((w += codeWidth(line[i])) > width || (line[i] & 0x8000) != 0) {
                if ((line[i] & 0x8000) != 0 && w <= width) {
                    ++i;
                }
                if (ty >= y) {
                    drawGlyphRun(g, index, from, i, x, ty, frame);
                }
                from = i;
                w = 0;
                // Stops once the next line would not fit within maxHeight.
                if ((ty += lineHeight) + lineHeight > y + maxHeight) {
                    return false;
                }
                continue;
            } else {
                ++i;
            }
        }
        if (i != from && ty >= y) {
            drawGlyphRun(g, index, from, i, x, ty, frame);
        }
        return true;
    }

    /**
     * Builds the 256-entry table that crc32 uses, only once: each byte value is shifted right
     * eight times, and the constant is folded in whenever the low bit is set.
     */
    private static void buildCrcTable() {
        if (Game.crcTable != null) {
            return;
        }
        int c = 0;
        Game.crcTable = new int[256];
        for (int j = 0; j < 256; ++j) {
            c = j;
            for (int k = 8; --k >= 0; ) {
                if ((c & 0x1) != 0x0) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            Game.crcTable[j] = c;
        }
    }

    /**
     * Reads /pa once: a count byte, then each page as a length short followed by that many bytes.
     * The inner loop keeps reading until one read returns all the bytes that remain.
     */
    private static void loadPalettes() {
        if (Game.palettePages != null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/pa"));
            Game.palettePages = new byte[in.read()][];
            for (int i = 0; i < Game.palettePages.length; ++i) {
                final short pageBytes = in.readShort();
                Game.palettePages[i] = new byte[pageBytes];
                int readen = 0;
                int bytes_remaining = pageBytes;
                while ((readen = in.read(Game.palettePages[i], pageBytes - bytes_remaining, bytes_remaining)) < bytes_remaining) {
                    bytes_remaining -= readen;
                }
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * "/st" holds a count byte, then for each stream a slot count, a slot length in bytes, and the
     * slots. Slot 0 of each stream is the base colour set that recolorPalette matches against.
     */
    private static void loadPaletteSets() {
        if (Game.paletteSets != null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/st"));
            Game.paletteSets = new byte[in.read()][][];
            for (int i = 0; i < Game.paletteSets.length; ++i) {
                final int pal_slots = in.read();
                Game.paletteSets[i] = new byte[pal_slots][];
                final int row_bytes = in.read();
                for (int j = 0; j < pal_slots; ++j) {
                    int readen = 0;
                    int bytes_remaining = row_bytes;
                    Game.paletteSets[i][j] = new byte[row_bytes];
                    while ((readen = in.read(Game.paletteSets[i][j], row_bytes - bytes_remaining, bytes_remaining)) < bytes_remaining) {
                        bytes_remaining -= readen;
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    // Copies a palette page and replaces each base colour with the matching colour of the chosen set.
    private static byte[] recolorPalette(final byte pageIdx, final short[] palSlots) {
        // The last four bytes of the page are left out of img. Each palSlots entry packs a stream
        // in its high byte and a slot in its low byte, and each base colour triple found in img is
        // replaced by the triple at the same position in the chosen slot.
        final byte[] img = new byte[Game.palettePages[pageIdx].length - 4];
        System.arraycopy(Game.palettePages[pageIdx], 0, img, 0, img.length);
        for (int i = 0; i < palSlots.length; ++i) {
            final int palStream = palSlots[i] >>> 8 & 0xFF;
            final int palSlot = palSlots[i] & 0xFF;
            final byte[] basePal = Game.paletteSets[palStream][0];
            final byte[] targetPal = Game.paletteSets[palStream][palSlot];
            for (int j = 0; j < basePal.length; j += 3) {
                // Every base colour is compared against every colour of the page, so a colour
                // already replaced can be matched again by a later base colour.
                for (int k = 0; k < img.length; k += 3) {
                    if (img[k] == basePal[j] && img[k + 1] == basePal[j + 1] && img[k + 2] == basePal[j + 2]) {
                        System.arraycopy(targetPal, j, img, k, 3);
                    }
                }
            }
        }
        return img;
    }

    /**
     * Writes value as four big-endian bytes at pngWritePos.
     */
    private static void writePngInt(final long value) {
        Game.pngBuffer[Game.pngWritePos++] = (byte)(value >>> 24 & 0xFFL);
        Game.pngBuffer[Game.pngWritePos++] = (byte)(value >>> 16 & 0xFFL);
        Game.pngBuffer[Game.pngWritePos++] = (byte)(value >>> 8 & 0xFFL);
        Game.pngBuffer[Game.pngWritePos++] = (byte)(value & 0xFFL);
    }

    /**
     * Table-driven CRC over count bytes from offset: starts at all ones and returns the complement
     * as an unsigned 32-bit value.
     */
    private static long crc32(final byte[] data, int offset, int count) {
        int crc = -1;
        while (--count >= 0) {
            crc = Game.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }

    // Assembles an indexed-colour PNG (header, PLTE, tRNS, stored IDAT, IEND) from the loaded pixel data.
    private static Image buildPngImage(final byte newByte, final short[] palStreams) {
        // newByte -1 keeps the palette page stored with the pixel data; any other value picks a
        // different page.
        final int width = Game.pixelBuffer[0] & 0xFF;
        final int height = Game.pixelBuffer[1] & 0xFF;
        final byte paletteIndex = (newByte == -1) ? Game.pixelBuffer[2] : newByte;
        final int pixelDataSize = Game.palettePages[paletteIndex].length - 4;
        System.arraycopy(Game.pngHeader, 0, Game.pngBuffer, 0, Game.pngHeader.length);
        // Width and height go into the low bytes of the header fields, so images up to 255 px in
        // each direction work.
        Game.pngBuffer[19] = (byte)width;
        Game.pngBuffer[23] = (byte)height;
        // The header ends at byte 29. Its CRC covers 17 bytes from offset 12: the chunk type and
        // the chunk data.
        Game.pngWritePos = 29;
        writePngInt(crc32(Game.pngBuffer, 12, 17));
        // The palette chunk's length is the page length less four.
        writePngInt(pixelDataSize);
        Game.chunkStart = Game.pngWritePos;
        writePngInt(1347179589L);
        // Without recolouring, the page's last four bytes are copied as they are, taking the place
        // that the computed CRC takes in the other branch.
        if (palStreams == null) {
            System.arraycopy(Game.palettePages[paletteIndex], 0, Game.pngBuffer, Game.pngWritePos, pixelDataSize + 4);
            Game.pngWritePos += pixelDataSize + 4;
        } else {
            final byte[] recolored = recolorPalette(paletteIndex, palStreams);
            System.arraycopy(recolored, 0, Game.pngBuffer, Game.pngWritePos, pixelDataSize);
            Game.pngWritePos += pixelDataSize;
            writePngInt(crc32(Game.pngBuffer, Game.chunkStart, Game.pngWritePos - Game.chunkStart));
        }
        // A chunk of length 1 follows, with a single data byte of 0 and its own CRC.
        writePngInt(1L);
        Game.chunkStart = Game.pngWritePos;
        writePngInt(1951551059L);
        Game.pngBuffer[Game.pngWritePos++] = 0;
        writePngInt(crc32(Game.pngBuffer, Game.chunkStart, Game.pngWritePos - Game.chunkStart));
        // Each row stores a filter byte of 0 plus width pixels, so the data comes to (width + 1) *
        // height bytes. The length adds 11: the seven bytes written next, plus four of the eight
        // bytes copied after the rows; the other four follow the chunk data.
        final int adler_size = (width + 1) * height;
        writePngInt(adler_size + 11);
        Game.chunkStart = Game.pngWritePos;
        writePngInt(1229209940L);
        Game.pngBuffer[Game.pngWritePos++] = 120;
        Game.pngBuffer[Game.pngWritePos++] = -38;
        Game.pngBuffer[Game.pngWritePos++] = 1;
        Game.pngBuffer[Game.pngWritePos++] = (byte)(adler_size & 0xFF);
        Game.pngBuffer[Game.pngWritePos++] = (byte)(adler_size >>> 8 & 0xFF);
        // Each of these two bytes is the complement of the byte two places back, so the two length
        // bytes are followed by their complements. A 16x16 image gives 272, written as 16, 1, 239,
        // 254.
        Game.pngBuffer[Game.pngWritePos] = (byte)~Game.pngBuffer[Game.pngWritePos - 2];
        ++Game.pngWritePos;
        Game.pngBuffer[Game.pngWritePos] = (byte)~Game.pngBuffer[Game.pngWritePos - 2];
        ++Game.pngWritePos;
        int image_idx = 4;
        // Rows are copied from pixelBuffer in order, each behind its filter byte.
        for (int i = 0; i < height; ++i) {
            Game.pngBuffer[Game.pngWritePos++] = 0;
            System.arraycopy(Game.pixelBuffer, image_idx, Game.pngBuffer, Game.pngWritePos, width);
            Game.pngWritePos += width;
            image_idx += width;
        }
        System.arraycopy(Game.pixelBuffer, image_idx, Game.pngBuffer, Game.pngWritePos, 8);
        Game.pngWritePos += 8;
        System.arraycopy(Game.IEND_CHUNK, 0, Game.pngBuffer, Game.pngWritePos, Game.IEND_CHUNK.length);
        Game.pngWritePos += Game.IEND_CHUNK.length;
        // The image is decoded from the first pngWritePos bytes of the shared buffer, which the
        // next call overwrites.
        return Image.createImage(Game.pngBuffer, 0, Game.pngWritePos);
    }

    /**
     * Two nulls count as equal and a single null does not.
     */
    private static boolean sameSequence(final short[] param1, final short[] param2) {
        if (param1 == null && param2 == null) {
            return true;
        }
        if (param1 != null && param2 != null) {
            if (param1.length != param1.length) {
                return false;
            }
            for (int i = 0; i < param1.length; ++i) {
                if (param1[i] != param2[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Copy of a short array, or null for null.
     */
    private static short[] cloneRow(final short[] param1) {
        if (param1 == null) {
            return null;
        }
        final short[] copy = new short[param1.length];
        System.arraycopy(param1, 0, copy, 0, param1.length);
        return copy;
    }

    /**
     * Loads the palette data, allocates the PNG and pixel buffers and builds the CRC table, once.
     * releaseData undoes this, so every image build has to fall between the two calls.
     */
    public static void ensureLoaded() {
        if (!Game.dataLoaded) {
            loadPalettes();
            loadPaletteSets();
            if (Game.pngBuffer == null) {
                Game.pngBuffer = new byte[9361];
            }
            if (Game.pixelBuffer == null) {
                Game.pixelBuffer = new byte[8500];
            }
            buildCrcTable();
            Game.dataLoaded = true;
        }
    }

    /**
     * Drops the palette data and buffers so that their memory can be reclaimed; ensureLoaded has
     * to run again before the next image is built.
     */
    public static void releaseData() {
        Game.palettePages = null;
        Game.paletteSets = null;
        Game.pngBuffer = null;
        Game.pixelBuffer = null;
        Game.crcTable = null;
        Game.dataLoaded = false;
    }

    /**
     * Builds one image from slot slotIdx of /im<fileId>, where ids 1 to 9 are written with a
     * leading zero. The file starts with one byte and then one short per slot giving that slot's
     * offset from the start of the file. The slot's data is read into pixelBuffer and assembled
     * with buildPngImage.
     */
    public static Image loadSprite(final short fileSlot, final byte newByte, final short[] palStreams) {
        final int fileId = fileSlot >>> 8 & 0xFF;
        final int slotIdx = fileSlot & 0xFF;
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(((fileId > 0 && fileId < 10) ? "/im0" : "/im") + fileId + ""));
            int readen = (int)in.skip(1 + 2 * slotIdx);
            final short entryOffset = in.readShort();
            readen += 2;
            // readen counts the bytes already passed, so this skip reaches the slot's absolute
            // offset.
            in.skip(entryOffset - readen);
            final short pixelRowCount = in.readShort();
            int bytes_remaining;
            for (readen = 0, bytes_remaining = pixelRowCount; (readen = in.read(Game.pixelBuffer, pixelRowCount - bytes_remaining, bytes_remaining)) < bytes_remaining; bytes_remaining -= readen) {
            }
            in.close();
        } catch (Exception ex) {
        }
        return buildPngImage(newByte, palStreams);
    }

    /**
     * Builds the images for the given ids from one /im file, reading its pages forward in order.
     * An id of -1, or one whose image already exists, is skipped. Each id's page and palette come
     * from si_data, and si_palStreams overrides every palette when it is given. Because the stream
     * only moves forward, ids are expected in ascending page order.
     */
    public static Image[] loadSprites(final byte fileId, final Image[] si_array, final short[] si_indices, final short[][] si_data, final byte si_pageByte, final short[] si_palStreams) {
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(((fileId > 0 && fileId < 10) ? "/im0" : "/im") + fileId + ""));
            in.skip(1L);
            // Skips the leading byte and moves to page 0, whose offset is counted from the start
            // of the file.
            in.skip(in.readShort() - 3);
            int compile_pageCounter = 0;
            short compile_lastPageSeen = -1;
            Image compile_lastImage = null;
            short[] compile_lastPalette = null;
            for (int i = 0; i < si_indices.length; ++i) {
                final short peek;
                if ((peek = si_indices[i]) != -1) {
                    if (si_array[peek] == null) {
                        final short peek_page = si_data[peek][0];
                        short[] peek_palette = si_palStreams;
                        // An image whose palette stream and slot are not 255 gets a one-entry
                        // recolour list for them.
                        if (si_palStreams == null && si_data[peek][2] != 255 && si_data[peek][3] != 255) {
                            peek_palette = new short[1];
                            peek_palette[0] = (short)((si_data[peek][2] << 8) + si_data[peek][3]);
                        }
                        // same page and palette as the previous entry: reuse its image
                        if (peek_page == compile_lastPageSeen && sameSequence(peek_palette, compile_lastPalette)) {
                            si_array[peek] = compile_lastImage;
                            continue;
                        }
                        // A new page is read here. With the same page but a different palette the
                        // block is passed over, and the image is rebuilt from the page still held
                        // in pixelBuffer.
                        if (peek_page != compile_lastPageSeen || sameSequence(peek_palette, compile_lastPalette)) {
                            if (peek_page == compile_lastPageSeen) {
                                continue;
                            }
                            compile_lastPageSeen = peek_page;
                            while (compile_pageCounter != peek_page) {
                                in.skip(in.readShort());
                                ++compile_pageCounter;
                            }
                            int readen = 0;
                            final short compile_pageBytes = in.readShort();
                            int bytes_remaining = compile_pageBytes;
                            while ((readen = in.read(Game.pixelBuffer, compile_pageBytes - bytes_remaining, bytes_remaining)) < bytes_remaining) {
                                bytes_remaining -= readen;
                            }
                            ++compile_pageCounter;
                        }
                        si_array[peek] = buildPngImage(si_pageByte, peek_palette);
                        compile_lastImage = si_array[peek];
                        compile_lastPalette = cloneRow(peek_palette);
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        return si_array;
    }

    /**
     * Maps the transform flags stored in imageInfo to the transform values that drawRegion takes.
     * Any other value gives 0, no transform.
     */
    public static int toImageTransform(final int keyCode) {
        switch (keyCode) {
            case 16: {
                return 6;
            }
            case 8: {
                return 3;
            }
            case 4: {
                return 5;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 5: {
                return 4;
            }
            case 6: {
                return 7;
            }
            default: {
                return 0;
            }
        }
    }

    // Moves the selection by the given step, skipping entries that cannot be selected.
    private static void stepMenuSelection(int direction) {
        if (Game.selectionSearchStart == -1) {
            Game.selectionSearchStart = Game.selectedRow;
        }
        Game.selectedRow += direction;
        Game.selectedRow %= Game.screenRows.length;
        if (Game.selectedRow < 0) {
            Game.selectedRow += Game.screenRows.length;
        }
        // Rows whose first value maps to 0 in ROW_SELECTABLE are skipped by stepping again.
        // selectionSearchStart remembers where skipping began; reaching it again ends the search
        // with a zero step, leaving the selection there.
        if (Game.ROW_SELECTABLE[Game.screenRows[Game.selectedRow][0]] == 0) {
            if (Game.selectionSearchStart == Game.selectedRow) {
                if (direction == 0) {
                    Game.selectionSearchStart = -1;
                    return;
                }
                direction = 0;
            }
            stepMenuSelection(direction);
        }
        Game.selectionSearchStart = -1;
    }

    /**
     * Screens for the main menu come from me0 and those of the in-game menu from me1.
     */
    private static void loadMenuFile(final int id) {
        readMenuFile("me" + id);
    }

    /**
     * Layout: a screen count, then per screen its back target, a row count and rows of {type,
     * entry count, entries}. Each row gets a zeroed state slot at [1] between its type and its
     * entries. Reading also empties the screen history.
     */
    private static void readMenuFile(final String resId) {
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(resId));
            Game.menuScreens = new short[in.readShort()][][];
            Game.backTargets = new short[Game.menuScreens.length];
            Game.historyPos = -1;
            Game.screenHistory = new short[8];
            for (int i = 0; i < 8; ++i) {
                Game.screenHistory[i] = -1;
            }
            for (int i = 0; i < Game.menuScreens.length; ++i) {
                Game.backTargets[i] = in.readShort();
                final int row_count = in.readShort();
                Game.menuScreens[i] = new short[row_count][];
                for (int j = 0; j < row_count; ++j) {
                    final short id = in.readShort();
                    final short col_count = in.readShort();
                    Game.menuScreens[i][j] = new short[col_count + 2];
                    Game.menuScreens[i][j][0] = id;
                    Game.menuScreens[i][j][1] = 0;
                    for (int k = 2; k < col_count + 2; ++k) {
                        Game.menuScreens[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
        }
    }


    /**
     * Menu screens are the only state that reads input here.
     */
    private static void processInputs() {
        handleMenuScreenKeys();
    }

    /**
     * drawBackdrop resets drawY, and each row then draws itself below the one before.
     */
    private static void drawMenuScreen(final Graphics g) {
        drawBackdrop(g);
        for (int i = 0; i < Game.screenRows.length; ++i) {
            drawScreenRow(g, Game.screenRows[i]);
        }
    }

    /**
     * A non-negative value is a screen index, -1 goes back one step in the history, and any other
     * negative value calls loadStateAndResume.
     */
    private static void openMenuScreen(int screen) {
        if (screen < 0) {
            if (screen != -1) {
                loadStateAndResume();
                return;
            }
            if (Game.historyPos < 0) {
                return;
            }
            // step back through the history ring
            Game.screenHistory[Game.historyPos] = -1;
            // Steps back around the 8-slot ring. An empty slot means the history is used up, so
            // nothing is loaded and historyPos becomes -1.
            Game.historyPos = ((Game.historyPos == 0) ? 7 : (short) (Game.historyPos - 1));
            if (Game.screenHistory[Game.historyPos] == -1) {
                Game.historyPos = -1;
                return;
            }
            screen = Game.screenHistory[Game.historyPos];
        } else {
            // Opening screen 0 restarts the history at slot 0; any other screen moves the position
            // forward, wrapping after eight.
            if (screen == 0 || ++Game.historyPos == Game.screenHistory.length) {
                Game.historyPos = 0;
            }
            Game.screenHistory[Game.historyPos] = (short)screen;
        }
        // The init of every row runs each time its screen opens, setting the select and back keys
        // and the bounds for that row.
        Game.screenRows = Game.menuScreens[screen];
        Game.menuScreen = screen;
        for (int i = 0; i < Game.screenRows.length; ++i) {
            // selectedRow holds each row's index while its command runs, then is reset to -1 so
            // stepMenuSelection starts from row 0.
            Game.selectedRow = i;
            initScreenRow(Game.screenRows[i]);
        }
        Game.selectedRow = -1;
        stepMenuSelection(1);
    }

    /**
     * Every code pressed this frame is handled in order, so several moves can apply in one frame.
     * resetKeys runs only if something was pressed.
     */
    private static void handleMenuScreenKeys() {
        for (int i = 0; i < keyCount; ++i) {
            final int k = pressedKeys[i];
            if (k == 7) {
                moveInMenu(0, -1);
            }
            if (k == 10) {
                moveInMenu(0, 1);
            }
            if (k == 9) {
                moveInMenu(-1, 0);
            }
            if (k == 8) {
                moveInMenu(1, 0);
            }
            if (k == 16) {
                menuSelect();
            }
            if (k == 5) {
                menuBack();
            }
        }
        if (keyCount != 0) {
            resetKeys();
        }
    }

    /**
     * The row that has the focus decides what a move does; option rows pass a vertical move on to
     * stepMenuSelection.
     */
    private static void moveInMenu(final int dx, final int dy) {
        moveScreenRow(Game.screenRows[Game.selectedRow], dx, dy);
        System.gc();
    }

    private static void menuSelect() {
        if (Game.canSelect) {
            selectScreenRow(Game.screenRows[Game.selectedRow]);
        }
        System.gc();
    }

    private static void menuBack() {
        if (!Game.canGoBack) {
            return;
        }
        // A target below -1 clears the history before loadStateAndResume.
        if (Game.backTargets[Game.menuScreen] < -1) {
            Game.historyPos = -1;
            loadStateAndResume();
        } else {
            openMenuScreen(Game.backTargets[Game.menuScreen]);
        }
        System.gc();
    }

    /**
     * Lists every used slot in order. drawDirtyRects and drawMap then remove pieces from this list
     * as they get redrawn.
     */
    private static void rebuildActive() {
        Game.activeObjects = new Piece[Game.maxSlot + 1];
        Game.activeCount = 0;
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.objectSlotUsed[i]) {
                Game.activeObjects[Game.activeCount] = Game.objectSlots[i];
                ++Game.activeCount;
            }
        }
        // redrawQueue is sized to the active count. It cannot overflow, because an object leaves
        // activeObjects when it is queued and so is queued at most once.
        if (Game.redrawQueue == null) {
            Game.redrawQueue = new Piece[Game.activeCount];
            Game.redrawQueueSize = 0;
        }
    }

    /**
     * Asks each remaining active piece whether the rectangle touches it. A result of 1 queues the
     * piece and redraws it. Any nonzero result takes the piece out of the active list by moving
     * the last entry into its place, so i steps back to test the moved entry.
     */
    private static void markOverlapping(final int area_x, final int area_y, final int area_width, final int area_height, final int direction_x, final int direction_y) {
        int result;
        for (int i = 0; i < Game.activeCount; ++i) {
            if ((result = Game.activeObjects[i].queryBlock(area_x, area_y, area_width, area_height, direction_x, direction_y)) != 0) {
                if (result == 1) {
                    queueOverlap(Game.activeObjects[i]);
                    Game.activeObjects[i].redraw();
                }
                Game.activeObjects[i] = Game.activeObjects[Game.activeCount - 1];
                --Game.activeCount;
                --i;
            }
        }
    }

    private static void queueOverlap(final Piece npc) {
        Game.redrawQueue[Game.redrawQueueSize] = npc;
        ++Game.redrawQueueSize;
    }

    private static void spreadOverlaps(final int direction_x, final int direction_y) {
        // redrawQueueSize is reread on every pass, so objects queued during this loop get their own
        // moving rectangles tested too. The effect spreads along a chain until nothing new is hit.
        for (int i = 0; i < Game.redrawQueueSize; ++i) {
            final short[] moving_rect = Game.redrawQueue[i].sprite.rect;
            markOverlapping(moving_rect[0], moving_rect[1], moving_rect[2], moving_rect[3], direction_x, direction_y);
        }
    }

    /**
     * Only the first call sizes the table; later counts are ignored.
     */
    private static void initObjectTable(final int count) {
        if (Game.objectSlots == null) {
            Game.objectSlotCount = count;
            Game.objectSlots = new Piece[Game.objectSlotCount];
            Game.objectSlotUsed = new boolean[Game.objectSlotCount];
        }
    }

    /**
     * Takes the lowest free slot and returns its 1-based id, or -1 when every slot is used. With
     * slots 0 and 1 used, slot 2 is taken and 3 is returned.
     */
    public static short registerObject(final Piece piece) {
        short free_slot = -1;
        short fs_counter = -1;
        while (free_slot == -1) {
            if (++fs_counter == Game.objectSlotCount) {
                return -1;
            }
            if (!Game.objectSlotUsed[fs_counter]) {
                free_slot = fs_counter;
            }
        }
        Game.objectSlotUsed[free_slot] = true;
        Game.objectSlots[free_slot] = piece;
        if (free_slot > Game.maxSlot) {
            Game.maxSlot = free_slot;
        }
        return (short)(free_slot + 1);
    }

    public static Piece getObject(final int objSlot) {
        // Id 0 gives null. Other ids read slot id - 1 without a range check.
        if (objSlot == 0) {
            return null;
        }
        return Game.objectSlots[objSlot - 1];
    }

    /**
     * Takes the 1-based id from registerObject. maxSlot drops past trailing free slots but never
     * below 0, so loops up to maxSlot must still check objectSlotUsed.
     */
    public static void unregisterObject(int objSlot) {
        --objSlot;
        Game.objectSlotUsed[objSlot] = false;
        Game.objectSlots[objSlot] = null;
        if (Game.maxSlot == objSlot) {
            while (!Game.objectSlotUsed[Game.maxSlot] && Game.maxSlot != 0) {
                --Game.maxSlot;
            }
        }
    }

    /**
     * Drops the active and queued lists so the next markObjectsInRect rebuilds them from the
     * current slots.
     */
    private static void tickObjects(final long tickCount) {
        if (Game.activeObjects != null) {
            resetActive();
        }
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.objectSlotUsed[i]) {
                Game.objectSlots[i].update(tickCount);
            }
        }
    }

    /**
     * Asks every registered piece to refresh, as done on a full redraw.
     */
    public static void refreshObjects() {
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.objectSlotUsed[i]) {
                Game.objectSlots[i].refresh();
            }
        }
    }

    /**
     * Rebuilds the active list on the first call after tickObjects dropped it, then marks the
     * pieces the rectangle touches and, through spreadOverlaps, the pieces touching those.
     */
    private static void markObjectsInRect(final int area_x, final int area_y, final int area_width, final int area_height, final int direction_x, final int direction_y) {
        if (Game.activeObjects == null) {
            rebuildActive();
        }
        markOverlapping(area_x, area_y, area_width, area_height, direction_x, direction_y);
        spreadOverlaps(direction_x, direction_y);
    }

    /**
     * Drops the active list and the redraw queue, so the next markObjectsInRect rebuilds both.
     */
    private static void resetActive() {
        Game.activeObjects = null;
        Game.activeCount = 0;
        Game.redrawQueue = null;
        Game.redrawQueueSize = 0;
    }

    /**
     * 1-based ids of the used slots of the given type, in slot order, or null when there are none.
     */
    public static int[] findObjectsByType(int objType) {
        final int[] ids = new int[Game.maxSlot + 1];
        int idc = 0;
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.objectSlotUsed[i] && Game.objectSlots[i].type == objType) {
                ids[idc] = i + 1;
                ++idc;
            }
        }
        if (idc == 0) {
            return null;
        }
        final int[] target = new int[idc];
        for (int j = 0; j < idc; ++j) {
            target[j] = ids[j];
        }
        return target;
    }


    /**
     * Restarts the cursor and returns the first non-null slot.
     */
    private static Piece resetLastAndGet() {
        Game.objectCursor = -1;
        return nextEntry();
    }

    private static boolean flagT;
    private static boolean loopPlayback;

    /**
     * Set when the canvas comes back after being hidden. The next updateState call then drops keys
     * and time and may open the in-game menu.
     */
    private static boolean resumePending = false;


    private static short[][] stageFrames;
    private static short[][][][] arrowBlocks;

    /**
     * The journal page state: speaker, text, first line shown and the state to return to.
     */
    private static int journalWho;
    private static int journalText;
    private static int journalLine;
    private static int journalBack;

    /**
     * This is the first index nextEntry will read; objectCursor is not changed.
     */
    private static int peekNextIndex() { return objectCursor + 1; }

    /**
     * Moves past objectCursor and returns the first non-null slot. Reads go up to index maxSlot, so
     * objectSlots must hold at least maxSlot + 1 entries. Returns null when every remaining slot is
     * empty.
     */
    private static Piece nextEntry() {
        Piece piece;
        do {
            objectCursor = objectCursor + 1;
            piece = objectSlots[objectCursor];
        } while (piece == null && objectCursor < maxSlot);

        return piece;
    }

    /**
     * Returns record recordId of the game's record store as a stream, or null when the store does
     * not exist or the record is empty. The store is looked up by name first, so reading never
     * creates it.
     */
    private static ByteArrayInputStream openSavedRecord(int recordId) {
        ByteArrayInputStream stream = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }

        if (names == null) return null;

        RecordStore store = null;

        try {
            for (int i = 0; i < names.length; i++) {
                if (names[i].compareTo("SPICYRMS") == 0) {
                    store = RecordStore.openRecordStore("SPICYRMS", false);

                    byte[] record = store.getRecord(recordId);
                    if (record != null) {
                        stream = new ByteArrayInputStream(record);
                    }

                    store.closeRecordStore();
                    return stream;
                }
            }

            return stream;
        } catch (Exception ex) {
            // A failed read still closes the store it opened.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            return stream;
        }
    }

    /**
     * Returns whether the record was written. Record ids have to lie within 1 to 5, the records a
     * new store receives.
     */
    private static boolean saveRecord(int recordId, ByteArrayOutputStream stream) {
        boolean saved = false;
        RecordStore store = null;
        byte[] bytes = null;

        try {
            bytes = stream.toByteArray();

            store = RecordStore.openRecordStore("SPICYRMS", true);

            // A new store gets five empty records so every slot id can be set
            if (store.getNextRecordID() == 1) {
                for (int i = 0; i < 5; i++) {
                    store.addRecord(null, 0, 0);
                }
            }
            // setRecord replaces the record's whole content with the new bytes.
            store.setRecord(recordId, bytes, 0, bytes.length);

            store.closeRecordStore();
            saved = true;
        } catch (Exception ex) {
            saved = false;
            // A failed write still closes the store it opened.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return saved;
    }

    /**
     * Creates a player for the resource at path, with a MIME type chosen from its extension.
     */
    private static void playSound(String path, boolean loop) {
        String mime = mimeTypeFor(path);
        createPlayer(path, mime, loop);
    }

    /**
     * Maps the extension to a MIME type, then checks it against the types Manager reports. If none
     * of them equals it, the first reported type that contains the extension's name after its
     * first character is used instead; failing that, the guessed type is returned as it is.
     */
    private static String mimeTypeFor(String path) {
        String mime = "no mime defined";
        String ext = path.substring(path.lastIndexOf('.') + 1, path.length()).toUpperCase();

        if (ext.equals("amr".toUpperCase())) {
            mime = "audio/amr";
        } else if (ext.equals("wav".toUpperCase())) {
            mime = "audio/x-wav";
        } else if (ext.equals("mid".toUpperCase()) || ext.equals("midi".toUpperCase())) {
            mime = "audio/midi";
        } else if (ext.equals("ott".toUpperCase())) {
            mime = "audio/ott";
        } else if (ext.equals("mmf".toUpperCase())) {
            mime = "application/x-smaf";
        } else if (ext.equals("bin".toUpperCase())) {
            mime = "audio/x-tone-seq";
        } else if (ext.equals("mp3".toUpperCase())) {
            mime = "audio/mpeg";
        }

        String[] supportedContentTypes = null;

        try {
            supportedContentTypes = Manager.getSupportedContentTypes(null);

            for (int i = 0; i < supportedContentTypes.length; i++) {
                if (supportedContentTypes[i].toUpperCase().equals(mime.toUpperCase())) {
                    return mime;
                }
            }

            // Fall back to any supported type that mentions the extension
            for (int i = 0; i < supportedContentTypes.length; i++) {
                if ((ext.equals("AMR") && supportedContentTypes[i].toUpperCase().indexOf("AMR") > 0)
                || (ext.equals("WAV") && supportedContentTypes[i].toUpperCase().indexOf("WAV") > 0)
                || (ext.equals("MID") && supportedContentTypes[i].toUpperCase().indexOf("MID") > 0)
                || (ext.equals("MIDI") && supportedContentTypes[i].toUpperCase().indexOf("MIDI") > 0)
                || (ext.equals("OTT") && supportedContentTypes[i].toUpperCase().indexOf("OTT") > 0)
                || (ext.equals("MMF") && supportedContentTypes[i].toUpperCase().indexOf("MMF") > 0)
                || (ext.equals("MMF") && supportedContentTypes[i].toUpperCase().indexOf("SMAF") >  0)
                || (ext.equals("MP3") && supportedContentTypes[i].toUpperCase().indexOf("MP3") > 0)
                ) {
                    mime = supportedContentTypes[i];
                    break;
                }
            }
        } catch (Exception e) {
        }

        return mime;
    }

    /**
     * Closes and forgets the current player; errors are ignored.
     */
    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            musicPlayer = null;
        } catch (Exception e) {
        }
    }

    private static void startPlayer() {
        if (musicPlayer != null) {
            // musicStarted marks that a start was attempted. A second start first stops and
            // deallocates the player.
            if (musicStarted) {
                stopPlayer();
            }

            // A player that is already running is not started again.
            if (musicPlayer.getState() != Player.STARTED) {
                try {
                    musicPlayer.start();
                } catch (Exception e) {
                }
            }

            musicStarted = true;
        }
    }

    /**
     * Stops the player and releases its resources. musicStarted is cleared even when that fails.
     */
    private static void stopPlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
            }
        } catch (Exception e) {
        }

        musicStarted = false;
    }

    /**
     * Restarts the music when the audio device becomes available and stops it when the device is
     * lost.
     */
    private static void onDeviceEvent(String event) {
        try {
            if (event.equals("deviceAvailable")) {
                startPlayer();
            } else if (event.equals("deviceUnavailable")) {
                stopPlayer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces musicPlayer without closing the old one; playTrack closes it through silenceMusic
     * first. The new player is prepared but not started, and startPlayer starts it.
     */
    private static void createPlayer(String path, String mime, boolean loop) {
        try {
            loopPlayback = loop;
            InputStream stream = Class.forName("M").getResourceAsStream(path);
            musicPlayer = Manager.createPlayer(stream, mime);
            if (loopPlayback) {
                musicPlayer.setLoopCount(-1);
            }

            musicPlayer.realize();

            // This waits, yielding, until realize has taken effect.
            while (musicPlayer.getState() != Player.REALIZED) {
                Thread.yield();
            }

            // Volume is set to its maximum, and the canvas listens for the player's events.
            VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
            vc.setLevel(100);
            musicPlayer.addPlayerListener(canvasInstance);
        } catch (Exception e) {
        }
    }

    /**
     * Draw dispatch by row type: 0 a text band, 1 and 8 lists, 2 and 9 scrolling text, 3 the
     * language choice, 4 an option, 5 the character carousel, 6 scores and 7 the key list.
     * initScreenRow, selectScreenRow and moveScreenRow use the same numbering.
     */
    private static void drawScreenRow(Graphics graphics, short[] cmd) {
        switch (cmd[0]) {
        case 0:
            drawRowItem(graphics, cmd);
            break;
        case 1:
            drawScrollList(graphics, cmd);
            break;
        case 2:
            drawTextPage(graphics, cmd);
            break;
        case 3:
            drawLanguagePage(graphics, cmd);
            break;
        case 4:
            drawOptionPage(graphics, cmd);
            break;
        case 5:
            drawCarousel(graphics, cmd);
            break;
        case 6:
            drawScoreList(graphics, cmd);
            break;
        case 7:
            drawKeyList(graphics, cmd);
            break;
        case 8:
            drawScrollList(graphics, cmd);
            break;
        case 9:
            drawTextPage(graphics, cmd);
            break;
        }
    }

    /**
     * Init dispatch by row type, run for every row each time a screen opens.
     */
    private static void initScreenRow(short[] cmd) {
        switch (cmd[0]) {
        case 0:
            break;
        case 1:
            buildPageItems();
            break;
        case 2:
            initScrollPage(cmd);
            break;
        case 3:
            initLanguagePage();
            break;
        case 4:
            initOptionPage();
            break;
        case 5:
            initCarouselPage();
            break;
        case 6:
            initScorePage();
            break;
        case 7:
            initKeyListPage(cmd);
            break;
        case 8:
            initSlotListPage(cmd);
            break;
        case 9:
            openScroll(cmd);
            break;
        }
    }

    /**
     * Select dispatch by row type. Types 0, 2, 6 and 7 do nothing on Select.
     */
    private static void selectScreenRow(short[] cmd) {
        switch (cmd[0]) {
        case 0:
            break;
        case 1:
            activateItem(cmd);
            break;
        case 2:
            break;
        case 3:
            applyLanguage(cmd);
            break;
        case 4:
            chooseOption(cmd);
            break;
        case 5:
            openSelectedSlot(cmd);
            break;
        case 6:
            break;
        case 7:
            break;
        case 8:
            continueSlot(cmd);
            break;
        case 9:
            confirmNewGame();
            break;
        }
    }

    /**
     * Move dispatch by row type. Handlers take only the axis they use, except option rows, which
     * take both.
     */
    private static void moveScreenRow(short[] cmd, int dx, int dy) {
        switch (cmd[0]) {
        case 0:
            break;
        case 1:
            moveSelection(cmd, dy);
            break;
        case 2:
            scrollByDelta(cmd, dy);
            break;
        case 3:
            wrapSelection(cmd, dx);
            break;
        case 4:
            moveCursor(cmd, dx, dy);
            break;
        case 5:
            spinCarousel(cmd, dx, dy);
            break;
        case 6:
            clampScroll(cmd, dy);
            break;
        case 7:
            adjustSelection(cmd, dy);
            break;
        case 8:
            moveSelection(cmd, dy);
            break;
        case 9:
            scrollByDelta(cmd, dy);
            break;
        }
    }

    /**
     * Actions attached to menu entries: 0 exits, 1 and 2 turn the music on and off, 3 quits to the
     * main menu and 4 opens the link. Any other code does nothing.
     */
    private static void runActionCode(int code) {
        switch (code) {
        case 0:
            M.exitApp();
            break;
        case 1:
            setMusicEnabled(true);
            break;
        case 2:
            setMusicEnabled(false);
            break;
        case 3:
            quitToMainMenu();
            break;
        case 4:
            openLink();
            break;
        }
    }

    /**
     * One frame of logic: polls keys, handles a pending resume, then runs the current state's
     * update. States 1 and 13 drop out of the switch into the main menu set-up after it; every
     * other state leaves through break update.
     */
    private static void updateState(long elapsed) {
        // A zero-time frame (the first frame, a long stall, or a call made from updateMessage)
        // keeps the last key report rather than polling.
        if (elapsed != 0L) {
            pollKeys(elapsed);
        }

        // After the canvas was hidden, the frame counts as zero time, keys are dropped, and play
        // states open the in-game menu. In state 4 the flag stays set, so it takes effect once the
        // room has loaded and play has begun.
        if (resumePending) {
            elapsed = 0L;
            resetFrameTimer();
            resetKeys();
            if (gameState != 4) {
                resumePending = false;
            }

            if (gameState == 6
                    || gameState == 9
                    || gameState == 8
                    || gameState == 16
                    || gameState == 15
                    || gameState == 11) {
                openGameMenu();
            }

            // The high score screen gets a full repaint.
            if (gameState == 17) {
                addDirtyRect(0, 0, 176, 220);
            }
        }

        // A slow state set paused on the previous frame; keys pressed meanwhile are dropped here.
        if (paused) {
            paused = false;
            resetKeys();
        }

        update: {
            switch (gameState) {
            // First loading pass: the back buffer, a piece table of 45 slots, piece and text data,
            // menu images and language names, each followed by a progress step.
            case 1:
                paused = true;
                initBuffer();
                addProgress(1);
                initObjectTable(45);
                addProgress(1);
                Piece.loadData();
                addProgress(1);
                loadTexts();
                Piece.loadHud();
                addProgress(9);
                loadMenuImages();
                addProgress(7);
                loadLanguageNames();
                updateLangCount();
                // With no stored languageIndex and languageCount above 1, the menu opens on screen
                // 11 and languageIndex defaults to 0, which is then passed to setLanguage.
                if (languageIndex == -1 && languageCount > 1) {
                    menuStartScreen = 11;
                    languageIndex = 0;
                } else {
                    menuStartScreen = 0;
                }
                break;

            // Start-up: font, saved settings, the language's first text page, then on to the
            // splash states, which run 2, 3, 18 and then 1.
            case 19:
                initSystem();
                loadFontPage(0, 0);
                loadSettingsRecord();
                if (languageIndex != -1) {
                    setPackIndex(languageIndex);
                }
                initDictionary();
                loadPackPage(7);
                gameState = 2;
                // fall through

            case 2:
                paused = true;
                advanceTimer(elapsed, 1500, 3);
                break update;

            case 3:
                paused = true;
                advanceTimer(elapsed, 1500, 18);
                break update;

            // Loads room 0 and starts play; changeRoom sets state 6.
            case 4:
                paused = true;
                changeRoom(0);
                break update;

            case 5:
                paused = true;
                break update;

            // Room play: the frame's whole time is charged to the day clock.
            case 6:
            {
                Piece.roomHudShown = true;
                long frames = advanceFrame(elapsed);
                advanceClock(frames);
                break update;
            }

            // Loading screen. The loading routines repaint it themselves, so the frame only drops
            // keys and frees the mini-game assets.
            case 7:
                paused = true;
                Piece.roomHudShown = false;
                Piece.freeMiniAssets();
                resetKeys();
                break update;

            // Journal page.
            case 8:
                tickJournal(elapsed);
                handleJournalKeys();
                break update;

            // Message box over the state underneath.
            case 9:
                updateMessage(elapsed);
                handleMessageKeys();
                break update;

            // Agenda.
            case 10:
                updateAgenda(elapsed);
                break update;

            // Mini game, run by Piece.
            case 11:
                Piece.updateMiniGame(elapsed);
                break update;

            // Exit.
            case 12:
                paused = true;
                M.exitApp();
                break update;

            // Ends a game: falls through to the main menu set-up below.
            case 13:
                break;

            // Menu screens.
            case 14:
                Piece.clearLabelOverrides();
                updateRotation(elapsed);
                processInputs();
                break update;

            // Title card, which waits for Select.
            case 15:
                updateTitleCard(elapsed);
                break update;

            // Cut-scene.
            case 16:
                Piece.roomHudShown = true;
                updateCutscene(elapsed);
                break update;

            // High score panel.
            case 17:
                updateHighScorePanel();
                break update;

            // Second splash screen, shown for 3 seconds before loading starts.
            case 18:
                paused = true;
                advanceTimer(elapsed, 3000, 1);
                break update;

            // An unknown state goes back to the first splash screen.
            default:
                gameState = 2;
                break update;
            }

            // States 1 and 13 continue here and enter the main menu
            Piece.flagStack[0] = 0;
            Piece.flagSp = 0;
            paused = true;
            Piece.roomHudShown = false;
            ensureLoaded();
            setKeyTables(actionTable, menuKeyTimings);
            setLanguage(languageIndex);
            loadTexts();
            resetView();
            addProgress(5);
            resetProgress();
            addProgress(5);
            loadResources();
            addProgress(1);
            initCarousel();
            loadMenuFile(0);
            openMenuScreen(menuStartScreen);
            // Only the value 1 survives into later frames; every other start screen is
            // cleared.
            if (menuStartScreen != 1) {
                menuStartScreen = 0;
            }
            gameState = 14;
            Piece.clearLabelOverrides();
            playTrack("/Main_game_theme");
            resumeMusic();
        }

        // The HUD updates in every state.
        Piece.updateHud(elapsed);
        // Select, back and key 6 clear all keys once they are seen, so a press of one of them acts
        // in one frame only, even while it is held.
        if (elapsed != 0L) {
            for (int i = 0; i < keyCount; i++) {
                switch (pressedKeys[i]) {
                case 5:
                case 6:
                case 16:
                    resetKeys();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Saves the settings and stops the music; run when the game stops.
     */
    private static void saveAndMute() {
        saveSettingsRecord();
        pauseMusic();
    }

    /**
     * A resume is requested only while canvasHidden is set.
     */
    private static void requestResume() {
        if (canvasHidden) {
            resumePending = true;
        }
    }

    /**
     * Hiding the canvas stops and closes the music player.
     */
    private static void muteOnHide() {
        silenceMusic();
    }

    /**
     * PlayerListener callback; only device availability events are acted on.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        onDeviceEvent(event);
    }

    /**
     * carouselPieces must hold four non-null entries; each is released and the array is dropped
     * before the game begins.
     */
    private static void startCharacterGame(int index, boolean loop) {
        paused = true;
        byte i = 0;
        while (i < 4) {
            carouselPieces[i].release();
            carouselPieces[i] = null;
            i++;
        }
        carouselPieces = null;
        currentSkin = index;
        gameState = 5;
        beginGame(loop);
    }

    /**
     * Builds text 95 from texts 81 and 78, a version line when the MIDlet-Version property exists,
     * then texts 82, 79 and 80, separated by blank lines, and packs the result into slot 95.
     */
    private static void buildAboutText() {
        String text1 = unpackString(81);
        String text2 = new StringBuffer().append(text1).append("\n\n").toString();
        String text3 = new StringBuffer().append(text2).append(unpackString(78)).toString();
        String text4 = new StringBuffer().append(text3).append("\n\n").toString();

        // The version line is text 83 followed by "V" and the property's value.
        String appProperty = M.instance.getAppProperty("MIDlet-Version");
        if (appProperty != null) {
            String text5 = new StringBuffer().append(text4).append(unpackString(83)).toString();
            String text6 = new StringBuffer().append(text5).append("\n").toString();
            String text7 = new StringBuffer().append(text6).append("V").append(appProperty).toString();
            text4 = new StringBuffer().append(text7).append("\n\n").toString();
        }

        String text5 = new StringBuffer().append(text4).append(unpackString(82)).toString();
        String text6 = new StringBuffer().append(text5).append("\n\n").toString();
        String text7 = new StringBuffer().append(text6).append(unpackString(79)).toString();
        String text8 = new StringBuffer().append(text7).append("\n").toString();
        String aboutText = new StringBuffer().append(text8).append(unpackString(80)).toString();

        packString(95, aboutText);
    }

    /**
     * Paint dispatch mirroring updateState. Overlays and the saving bar are drawn on top in every
     * state, and states without a case (4, 5, 12 and 19) paint only those.
     */
    private static void paintState(Graphics graphics) {
        switch (gameState) {
        case 1:
        case 13:
        case 7:
            drawLoadingBar(graphics);
            break;

        case 9:
            drawMessageState(graphics);
            break;

        case 16:
        case 6:
            renderFrame(graphics);
            if (wheelOpen) {
                paintWheels(graphics);
            }
            if (waitBarShown) {
                drawWaitBar(graphics);
            }
            break;

        case 2:
        case 3:
            drawSplash(graphics, "/VIVENDI_LOGO.png", 2);
            break;

        case 18:
            drawLogo(graphics, "/SPLASH.png", "/GAME_LOGO.png");
            break;

        case 14:
            drawMenuScreen(graphics);
            break;

        case 15:
            drawTitleCard(graphics);
            break;

        case 17:
            drawHighScoreScreen(graphics);
            break;

        case 8:
            drawJournal(graphics);
            break;

        case 10:
            drawAgenda(graphics);
            paintAgendaScreen(graphics);
            break;

        case 11:
            Piece.drawMiniGame(graphics);
            break;
        }

        Piece.drawOverlays(graphics);
        if (isSaving) {
            drawSavingBar(graphics);
        }
    }

    /**
     * Sine is the cosine of the complementary angle, so it uses the same table.
     */
    public static final int sine(int angle) {
        return cosine(90 - angle);
    }

    // Table lookup with one entry per two degrees of the first quadrant
    public static int cosine(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }

        // Each quadrant is folded back onto the table, and odd angles round down to the even entry
        // below. 120 degrees gives -cosineTable[(90 - 30) / 2] = -cosineTable[30] = -500.
        if (angle < 90) {
            return cosineTable[angle / 2];
        }

        if (angle < 180) {
            angle -= 90;
            return -cosineTable[(90 - angle) / 2];
        }

        if (angle < 270) {
            angle -= 180;
            return -cosineTable[angle / 2];
        }

        angle -= 270;
        return cosineTable[(90 - angle) / 2];
    }

    /**
     * Counts splashTimer up and switches to state next once it passes limit, dropping the splash
     * image and zeroing the timer for the next screen.
     */
    private static void advanceTimer(long elapsed, int limit, int next) {
        splashTimer += elapsed;

        if (splashTimer > limit) {
            gameState = (byte) next;
            splashImage = null;
            splashTimer = 0L;
        }
    }

    /**
     * Loads the image on the first call and draws it centred over a full-screen fill; mode 18 uses
     * another fill colour. The frame timer restarts after the load, so the load time is not
     * counted as play.
     */
    private static void drawSplash(Graphics graphics, String path, int mode) {
        if (splashImage == null) {
            try {
                splashImage = Image.createImage(path);
                resetFrameTimer();
            } catch (IOException e) {
            }
        }

        graphics.setClip(0, 0, 176, 220);

        if (mode == 18) {
            graphics.setColor(1063267);
        } else {
            graphics.setColor(16777215);
        }

        graphics.fillRect(0, 0, 176, 220);

        graphics.drawImage(splashImage, 88, 110, 3);
    }

    /**
     * Draws the first image in the upper part of the screen with the logo above it, over a
     * full-screen fill.
     */
    private static void drawLogo(Graphics graphics, String path1, String path2) {
        if (splashImage == null) {
            try {
                splashImage = Image.createImage(path1);
                resetFrameTimer();
            } catch (IOException e) {
            }
        }

        if (gameLogoImage == null) {
            try {
                gameLogoImage = Image.createImage(path2);
            } catch (Exception e) {
            }
        }

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(1063267);
        graphics.fillRect(0, 0, 176, 220);

        graphics.drawImage(splashImage, 88, 55, 17);
        graphics.drawImage(gameLogoImage, 88, 27, 3);
    }

    /**
     * A count byte, then that many ints. Returns null if reading fails before the array is made.
     */
    private static int[] readIntArray(DataInputStream stream) {
        int[] values = null;
        try {
            int count = stream.readUnsignedByte();
            values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readInt();
            }
        } catch (IOException e) {
        }

        return values;
    }

    // Opens a packed resource and skips to the entry at the given index of its offset table
    public static DataInputStream openResource(String path, int index) {
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(Class.forName("M").getResourceAsStream(path));

            int[] offsets = readIntArray(stream);
            // The entry offsets are counted from the end of the table, since the skip starts
            // there.
            long offset = offsets[index];
            stream.skip(offset);
        } catch (Exception ex) {
        }

        return stream;
    }

    /**
     * Copies count shorts into bytes, keeping only each value's low byte.
     */
    public static void copyShortsToBytes(short[] source, int sourceIndex, byte[] target, int targetIndex, int count) {
        for (int i = 0; i < count; i++) {
            target[targetIndex] = (byte) source[sourceIndex];
            sourceIndex++;
            targetIndex++;
        }
    }

    /**
     * Creates a map piece. The first two values pick it through Piece.obtain and the last two give
     * its cell. It sits at fine position 5,5, the middle of the cell in the tenths
     * findNearestPiece measures.
     */
    private static void placePiece(int x, int y, int w, int h) {
        Piece piece = Piece.obtain(x, y);
        piece.setTile(w, h);
        piece.setFine(5, 5);
    }

    /**
     * Draws a piece at the given screen position.
     */
    private static void paintActor(Piece piece, Graphics graphics, int x, int y) {
        piece.draw(graphics, x, y);
    }

    /**
     * Settings record layout: language byte, scroll byte, four slot-label shorts, then four
     * {score, time} int pairs. saveSettings writes the same order, and the two have to stay in
     * step.
     */
    private static void loadSettings(DataInputStream stream) {
        try {
            languageIndex = stream.readByte();
            maxScroll = stream.readByte();

            for (int i = 0; i < slotLabels.length; i++) {
                slotLabels[i] = stream.readShort();
            }

            for (int i = 0; i < highScores.length; i++) {
                highScores[i][0] = stream.readInt();
                highScores[i][1] = stream.readInt();
            }
        } catch (IOException e) {
        }
    }

    private static void saveSettings(DataOutputStream stream) {
        try {
            // languageIndex is stored as a signed byte, so the -1 meaning "not set" survives a save
            // and load.
            stream.writeByte((byte) languageIndex);
            stream.writeByte((byte) maxScroll);

            for (int i = 0; i < slotLabels.length; i++) {
                stream.writeShort((short) slotLabels[i]);
            }

            for (int i = 0; i < highScores.length; i++) {
                stream.writeInt(highScores[i][0]);
                stream.writeInt(highScores[i][1]);
            }

        } catch (IOException e) {
        }
    }

    private static void initSystem() {
        random = new Random();
        // State 1 shows its loading progress behind the loading picture, as states 7 and 13 do.
        try {
            loadingImage = Image.createImage("/LOADING_POULPE.png");
        } catch (IOException e) {
        }
    }

    /**
     * One frame of play in a room: the player (or the wheel), the actors, the stage, the
     * camera and the selection cursor. The whole frame time is charged to the day clock.
     */
    private static long advanceFrame(long elapsed) {
        if (wheelOpen) {
            updateWheelAnim(elapsed);
        } else {
            // The zero-time update under a message (updateMessage) leaves this frame's keys to the
            // message box, and the wheel's person stays held while the wheel is open.
            if (elapsed != 0L) {
                updateMovement(elapsed);
            }
            updateActors();
        }
        // Mission logic runs even while the wheel is open, so a trigger can close the wheel.
        updateMissions(elapsed);
        updateAnimation(elapsed);
        updateScroll();
        Piece.updateMarker(elapsed);
        return elapsed;
    }

    /**
     * Opens the in-game menu (screen 0 of "me1") over the game. The state is saved as the agenda
     * does; a menu target below -1 resumes it through loadStateAndResume.
     */
    private static void openGameMenu() {
        Piece.pushHudFlags();
        savedState = gameState;
        savedRoomHudShown = Piece.roomHudShown;
        saveKeyTables();
        Piece.roomHudShown = false;
        gameState = 14;
        loadMenuFile(1);
        openMenuScreen(0);
    }

    /**
     * A new game plays the intro cut-scene; a continued one reads slot currentSkin and goes on in
     * the saved room. Both start the current stage with startStage, without saving the slot.
     */
    private static void beginGame(boolean resume) {
        ensureLoaded();
        initActors();
        initWheels();
        // releaseData frees the PNG buffers again; changeRoom and loadCutsceneRoom load them for
        // their own images.
        releaseData();
        loadStage(currentSkin);
        // Each game starts at 9:00 of day 0; a continued game then overwrites the clock from the
        // slot.
        setClock(0, 9, 0);
        playTime = 0;
        if (resume) {
            loadSlot(currentSkin);
        }
        startStage();
        // The room table also repeats action 30 ('*', the agenda).
        setKeyTables(actionTable, roomKeyTimings);
        if (resume) {
            // As on a new day, the player comes in from nowhere (the entry spot -1) of the saved room.
            int room = roomIndex;
            roomIndex = -1;
            changeRoom(room);
        } else {
            startCutscene(0);
        }
    }

    // Ends the game: state 13 sets up the main menu on the next frame.
    static void quitToMainMenu() {
        loadProgress = 0;
        gameState = 13;
    }

    /**
     * The journal page (state 8) shows a text with the speaker's portrait until Select, then
     * returns to the state it was opened from.
     */
    private static void openJournal(int who, int textId) {
        journalWho = who;
        journalText = textId;
        journalLine = 0;
        journalBack = gameState;
        gameState = 8;
    }

    /**
     * The journal page shows only the Select key.
     */
    private static void tickJournal(long elapsed) {
        Piece.hideSoftKeys();
        Piece.enableSelectKey();
    }

    /**
     * Up and down scroll and Select closes. The scroll is clamped to 0 through the number of lines
     * that do not fit the 150 px box.
     */
    private static void handleJournalKeys() {
        for (int i = 0; i < keyCount; i++) {
            switch (pressedKeys[i]) {
            case 7:
                journalLine--;
                break;
            case 10:
                journalLine++;
                break;
            case 16:
                gameState = journalBack;
                markFullRedraw();
                return;
            }
        }
        // For example, 20 lines with spacing 12 show 150 / 12 = 12 lines, so the scroll stays
        // within 0 to 8.
        journalLine = Math.max(0, Math.min(journalLine, countLines(journalText, 160) - 150 / getLineSpacing()));
    }

    /**
     * Full-screen page with the speaker's portrait at the top and the wrapped text below it.
     */
    private static void drawJournal(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(palette[0]);
        graphics.fillRect(0, 0, 176, 220);
        // Speakers from 9 up have no portrait.
        if (journalWho < 9) {
            Piece.portraitSprite.selectTrack(journalWho);
            Piece.portraitSprite.draw(graphics, 88, 30);
        }
        drawWrappedText(graphics, journalText, 8, 60, 160, 150, journalLine, 0);
    }


    public static int[][] tileGrid;
    private static boolean started = false;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 176;
    private static int viewHeight = 220;
    private static int rectX;
    private static int rectY;
    private static int rectWidth;
    private static int rectHeight;
    private static int rectCount;
    private static boolean firstFrame = true;
    private static short[][] pathTable;
    private static final int[] packedCodes = {4354, 4354, 4355, 4353, 4353};
    private static short[][] layerData;
    private static int savedTime;
    /**
     * The actor the player controls: actors[currentSkin].
     */
    public static Piece player;
    public static boolean completed;
    /**
     * The eight actors, indexed by characterIndex.
     */
    private static Piece[] actors;
    public static int messageTitle = 0;
    public static boolean waiting;
    public static Image loadingImage = null;
    private static Animation titleSprite;
    private static int savedLevel;
    /**
     * Play time in clock ticks (1000 per game minute) until checkHighScore divides it down to
     * minutes.
     */
    private static int playTime;
    public static boolean musicEnabled = false;

    /**
     * Slot layout, mirrored by writeState. Every array it fills has to have the size used when the
     * slot was saved; beginGame reads the stage file first, which sizes those arrays.
     */
    private static void readState(DataInputStream s) {
        try {
            currentSkin = s.readByte();
            roomIndex = s.readByte();
            savedLevel = s.readByte();
            stageIndex = s.readByte();
            clockMinutes = s.readInt();
            dayIndex = s.readInt();
            totalMinutes = s.readInt();
            playTime = s.readInt();
            Piece.clockTicks = s.readInt();
            dayDone = s.readBoolean();
            dusk = s.readBoolean();
            for (int i = 0; i < wheelOptionUnlocked.length; ++i) {
                for (int j = 0; j < wheelOptionUnlocked[i].length; ++j) {
                    // Each cell stores two booleans, the follow-up flag then the unlocked flag, and
                    // both grids are walked with the sizes of wheelOptionUnlocked, so followUpDone
                    // must be at least as large. writeState uses the same interleaving, and any
                    // change here must be made there too.
                    followUpDone[i][j] = s.readBoolean();
                    wheelOptionUnlocked[i][j] = s.readBoolean();
                }
            }
            endingFlag = s.readBoolean();
            ratingsShown = s.readBoolean();
            for (int i = 0; i < statLines.length; ++i) {
                for (int k = 0; k < 6; ++k) {
                    statLines[i][k] = s.readInt();
                    if (k < 4) {
                        Piece.statBars[i][k] = statLines[i][k];
                    }
                }
                // Column 3 of Piece.statBars is finally set from column 0, not from the saved value
                // read into column 3 just above.
                Piece.statBars[i][3] = Piece.statBars[i][0];
            }
            activeCount3 = s.readByte();
            for (int i = 0; i < statLineShown.length; ++i) {
                statLineShown[i] = s.readBoolean();
            }
            for (int i = 0; i < actors.length; ++i) {
                int[] stats = actors[i].stats;
                for (int j = 0; j < 6; ++j) {
                    stats[j] = s.readInt();
                }
            }
            objectHintPending = s.readBoolean();
            for (int i = 0; i < greetedActors.length; ++i) {
                greetedActors[i] = s.readBoolean();
            }
            for (int i = 0; i < miniGameIntroShown.length; ++i) {
                miniGameIntroShown[i] = s.readBoolean();
            }
            for (int i = 0; i < dailyAttempts.length; ++i) {
                for (int j = 0; j < dailyAttempts[i].length; ++j) {
                    dailyAttempts[i][j] = s.readByte();
                }
            }
            for (int i = 0; i < highGradeCounts.length; ++i) {
                for (int j = 0; j < highGradeCounts[i].length; ++j) {
                    highGradeCounts[i][j] = s.readByte();
                }
            }
            for (int i = 0; i < miniGameBest.length; ++i) {
                miniGameBest[i] = s.readInt();
            }
            columns = s.readInt();
            savedTime = s.readInt();
            completed = s.readBoolean();
        } catch (IOException ioexception) {
        }
    }

    /**
     * The byte fields (skin, roomIndex, level, pick, activeCount3) are cast to byte, so values
     * outside -128..127 wrap and come back changed. A write error is swallowed, leaving a short
     * stream that saveSlot still stores.
     */
    private static void writeState(DataOutputStream s) {
        try {
            s.writeByte((byte) currentSkin);
            s.writeByte((byte) roomIndex);
            s.writeByte((byte) savedLevel);
            s.writeByte((byte) stageIndex);
            s.writeInt(clockMinutes);
            s.writeInt(dayIndex);
            s.writeInt(totalMinutes);
            s.writeInt(playTime);
            s.writeInt(Piece.clockTicks);
            s.writeBoolean(dayDone);
            s.writeBoolean(dusk);
            for (int i = 0; i < wheelOptionUnlocked.length; ++i) {
                for (int j = 0; j < wheelOptionUnlocked[i].length; ++j) {
                    s.writeBoolean(followUpDone[i][j]);
                    s.writeBoolean(wheelOptionUnlocked[i][j]);
                }
            }
            s.writeBoolean(endingFlag);
            s.writeBoolean(ratingsShown);
            for (int i = 0; i < statLines.length; ++i) {
                for (int k = 0; k < 6; ++k) {
                    s.writeInt(statLines[i][k]);
                }
            }
            s.writeByte((byte) activeCount3);
            for (int i = 0; i < statLineShown.length; ++i) {
                s.writeBoolean(statLineShown[i]);
            }
            for (int i = 0; i < actors.length; ++i) {
                int[] stats = actors[i].stats;
                for (int j = 0; j < 6; ++j) {
                    s.writeInt(stats[j]);
                }
            }
            s.writeBoolean(objectHintPending);
            for (int i = 0; i < greetedActors.length; ++i) {
                s.writeBoolean(greetedActors[i]);
            }
            for (int i = 0; i < miniGameIntroShown.length; ++i) {
                s.writeBoolean(miniGameIntroShown[i]);
            }
            for (int i = 0; i < dailyAttempts.length; ++i) {
                for (int j = 0; j < dailyAttempts[i].length; ++j) {
                    s.writeByte(dailyAttempts[i][j]);
                }
            }
            for (int i = 0; i < highGradeCounts.length; ++i) {
                for (int j = 0; j < highGradeCounts[i].length; ++j) {
                    s.writeByte(highGradeCounts[i][j]);
                }
            }
            for (int i = 0; i < miniGameBest.length; ++i) {
                s.writeInt(miniGameBest[i]);
            }
            s.writeInt(columns);
            s.writeInt(savedTime);
            s.writeBoolean(completed);
        } catch (IOException ioexception) {
        }
    }

    /**
     * Slot n lives in record n + 2. A missing record leaves the fresh state in place.
     */
    private static void loadSlot(int n) {
        ByteArrayInputStream bais;
        try {
            if (null != (bais = openSavedRecord(n + 2))) {
                DataInputStream dis;
                readState(dis = new DataInputStream(bais));
                dis.close();
                bais.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * paused and isSaving are set and a full repaint is done before writing, so the saving screen
     * is shown while the record is stored. The one-second sleep keeps it visible. paused is not
     * cleared here.
     */
    private static void saveSlot(int n) {
        paused = true;
        try {
            isSaving = true;
            addDirtyRect(0, 0, 176, 220);
            refreshObjects();
            repaintCanvas();
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            writeState(dos = new DataOutputStream(baos = new ByteArrayOutputStream()));
            dos.flush();
            // Slot n goes to record n + 2; record 1 holds the settings, so n must be 0..3 to fit
            // slotLabels.
            saveRecord(n + 2, baos);
            dos.close();
            baos.close();
            slotLabels[n] = player.getNameText();
            saveSettingsRecord();
        } catch (IOException e) {
        }
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        isSaving = false;
        addDirtyRect(0, 0, 176, 220);
        refreshObjects();
        rebuildActive();
    }

    /**
     * Settings live in record 1; a missing record keeps the defaults.
     */
    private static void loadSettingsRecord() {
        ByteArrayInputStream bais;
        try {
            if (null != (bais = openSavedRecord(1))) {
                DataInputStream dis;
                loadSettings(dis = new DataInputStream(bais));
                dis.close();
                bais.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Writes the settings to record 1, replacing what was there.
     */
    private static void saveSettingsRecord() {
        try {
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            saveSettings(dos = new DataOutputStream(baos = new ByteArrayOutputStream()));
            dos.flush();
            saveRecord(1, baos);
            dos.close();
            baos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Panel with text 77, shown while a slot is being saved.
     */
    private static void drawSavingBar(Graphics g) {
        g.setClip(0, 0, 176, 220);
        Piece.drawPanel(g, 25, 102, 125, 16);
        drawStringAt(g, 77, 88, 107, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Panel with text 67, shown while waitBarShown is set.
     */
    private static void drawWaitBar(Graphics g) {
        g.setClip(0, 0, 176, 220);
        Piece.drawPanel(g, 25, 102, 125, 16);
        drawStringAt(g, 67, 88, 107, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Score = row[0] + (row[1] - playTime) * row[2], floored at 0. With the default row and
     * playTime 1000: 10000 + 5000*2 = 20000. With playTime 12000: 10000 - 12000 = -2000, returned
     * as 0. currentSkin must be 0..3.
     */
    private static int computeScore() {
        int[] row = scoreTable[currentSkin];

        int target = row[1];
        int diff = target - playTime;

        int factor = row[2];
        int score = diff * factor;

        score += row[0];

        if (score < 0) {
            score = 0;
        }

        return score;
    }

    /**
     * Draws the high score panel over the map: a framed box, the heading text 89, and the current
     * skin's row.
     */
    private static void drawHighScorePanel(Graphics g) {
        g.setClip(0, 0, 176, 220);

        g.setColor(0xFFCC22);
        g.fillRect(8, 85, 160, 49);

        g.setColor(0xFFEE00);
        g.fillRect(10, 85, 156, 2);
        g.fillRect(10, 132, 156, 2);
        g.fillRect(8, 87, 2, 45);
        g.fillRect(166, 87, 2, 45);

        g.setColor(0xFFFF88);
        g.fillRect(13, 91, 150, 11);

        g.setColor(0xFFFFFF);
        g.fillRect(13, 94, 150, 5);

        drawSlotRow(g, 106, currentSkin, 0);

        drawStringAt(
                g,
                89,
                88,
                94,
                Graphics.HCENTER | Graphics.VCENTER
        );
    }

    /**
     * Draws one 22 px score row. slotIndex -1 draws the total of all the high scores. Any other
     * value draws the portrait, the name (from the carousel while it exists, otherwise the
     * player's), text 23, the best score and its time.
     */
    private static void drawSlotRow(Graphics g, int y, int slotIndex, int colorIdx) {
        g.setClip(0, 0, 176, 220);
        g.setColor(menuColors[colorIdx]);
        g.fillRect(13, y, 150, 22);
        g.setColor(menuColors[colorIdx + 1]);
        g.fillRect(13, y, 150, 1);
        g.fillRect(13, y + 22 - 1, 150, 1);

        if (slotIndex != -1) {
            drawIconFrame(g, slotIndex, 16, y + 2);

            Piece item
                    = (carouselPieces == null) ? player : carouselPieces[slotIndex];

            drawStringAt(
                    g,
                    item.getNameText(),
                    38,
                    y - 1,
                    Graphics.TOP | Graphics.LEFT
            );

            drawStringAt(
                    g,
                    23,
                    38,
                    y + 18,
                    Graphics.BASELINE | Graphics.LEFT
            );

            drawNumberAligned(
                    g,
                    highScores[slotIndex][0],
                    160,
                    y - 1,
                    Graphics.TOP | Graphics.RIGHT
            );

            drawAlignedGlyphs(
                    g,
                    Piece.formatClock(highScores[slotIndex][1]),
                    160,
                    y + 18,
                    Graphics.BASELINE | Graphics.RIGHT
            );

        } else {
            // summary row: total of all slots
            drawStringAt(
                    g,
                    90,
                    16,
                    y + 2,
                    Graphics.TOP | Graphics.LEFT
            );

            // Total of the best scores of all four skins.
            int total = 0;
            for (int i = 0; i < highScores.length; i++) {
                total += highScores[i][0];
            }

            drawNumberAligned(
                    g,
                    total,
                    160, y + 18,
                    Graphics.BASELINE | Graphics.RIGHT
            );
        }
    }

    /**
     * Framed 18x18 square with the portrait for index centred in it.
     */
    private static void drawIconFrame(Graphics g, int index, int x, int y) {
        g.setColor(0x5577BB);
        g.fillRect(x, y, 18, 18);

        g.setColor(0xAAEEFF);
        g.fillRect(x + 1, y + 1, 16, 16);

        if (Piece.portraitSprite != null) {
            Piece.portraitSprite.selectTrack(index);
            Piece.portraitSprite.draw(g, x + 9, y + 9);
        }
    }

    /**
     * Shows the high score panel with only the Select key.
     */
    private static void openHighScorePanel() {
        gameState = 17;
        Piece.hideHud();
        Piece.enableSelectKey();
    }

    /**
     * Keeps the map animating and waits for Select, which returns to the main menu.
     */
    private static void updateHighScorePanel() {
        updateAnimation(0L);
        waiting = true;
        for (int i = 0; i < keyCount; ++i) {
            if (pressedKeys[i] == 16) {
                quitToMainMenu();
                return;
            }
        }
    }

    private static void drawHighScoreScreen(Graphics g) {
        renderFrame(g);
        drawHighScorePanel(g);
    }

    /**
     * Turning music on starts the main theme only when music was off before; turning it off stops
     * and closes the player.
     */
    static void setMusicEnabled(boolean enabled) {
        boolean previous = musicEnabled;
        musicEnabled = enabled;

        if (musicEnabled) {
            if (!previous) {
                playTrack("/Main_game_theme");
                resumeMusic();
            }
        } else {
            pauseMusic();
            silenceMusic();
        }
    }

    /**
     * Replaces the player with one for name + ".MID", played once. It is created but not started,
     * so callers follow with resumeMusic. Nothing happens while music is off.
     */
    public static void playTrack(String name) {
        if (musicEnabled) {
            silenceMusic();
            try {
                playSound(name + ".MID", false);
            } catch (Exception e) {
            }
            rebuildActive();
        }
    }

    /**
     * Stops the player and then closes it.
     */
    private static void silenceMusic() {
        pauseMusic();
        closePlayer();
    }

    /**
     * Starts the current player, but only while music is on.
     */
    public static void resumeMusic() {
        if (musicEnabled) {
            startPlayer();
        }
    }

    public static void pauseMusic() {
        stopPlayer();
    }

    /**
     * The logo is loaded only once; if that fails it stays null and drawTitleCard draws with it
     * anyway.
     */
    private static void showTitle(short font, short msg) {
        titleHeading = font;
        titleBody = msg;
        gameState = 15;
        if (gameLogoImage == null) {
            try {
                gameLogoImage = Image.createImage("/GAME_LOGO.png");
            } catch (Exception e) {
            }
        }
        if (titleSprite == null) {
            titleSprite = Animation.load(16);
        }
        Piece.selectedPieceId = -1;
        Piece.statBarsSlide = 0;
        Piece.hideHud();
        Piece.enableSelectKey();

        rebuildActive();
    }

    /**
     * Animates the title sprite and starts the round on Select.
     */
    private static void updateTitleCard(long delta) {
        Piece.showInfoPanel = false;
        Piece.showClock = false;
        Piece.statBarsSlide = 0;
        titleSprite.update(delta);
        for (int i = 0; i < keyCount; ++i) {
            if (pressedKeys[i] == 16) {
                beginRound();
            }
        }
    }

    /**
     * Draws the title card: logo, heading panel and body box. A body of one line is centred at
     * 184; a longer body is centred in the 40 px box by starting half its height above 186.
     */
    private static void drawTitleCard(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(colorTable[3]);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(gameLogoImage, 88, 10, Graphics.TOP | Graphics.HCENTER);

        Piece.drawPanel(g, 8, 134, 158, 16);
        g.setClip(0, 0, 176, 220);
        titleSprite.draw(g, 140, 134);
        g.setColor(colorTable[0]);
        g.fillRect(8, 166, 158, 40);
        drawStringAt(g, titleHeading, 88, 140,
                Graphics.HCENTER | Graphics.VCENTER);
        int lines = countLines(titleBody, 158);
        if (lines > 1) {
            int startY = 166 + (20 - ((lines * getLineSpacing()) / 2));
            drawWrappedText(
                    g, titleBody, 8, startY, 158, 20,
                    0, Graphics.TOP | Graphics.HCENTER
            );
        } else {
            drawStringAt(
                    g, titleBody, 88, 184,
                    Graphics.HCENTER | Graphics.VCENTER
            );
        }
    }

    private static void beginRound() {
        Piece.hideHud();
        Piece.resetFlags();
        refreshHint();
        if (Piece.selectedPieceId != -1) {
            Piece.infoPanelTimer = 200;
            Piece.infoPanelScale = 100;
        }
        markFullRedraw();
        // stateUnderMessage records the state that the move screen runs and paints beneath itself.
        stateUnderMessage = 15;
        gameState = 6;
    }

    /**
     * Switches to state 7 and paints at once, so the bar shows during the blocking load that
     * follows. hideLoading restores the state saved here.
     */
    public static void showLoading() {
        if (loadingImage == null) {
            try {
                loadingImage = Image.createImage("/LOADING_POULPE.png");
            } catch (IOException e) {
            }
        }
        stateBeforeLoading = gameState;
        gameState = 7;
        Piece.resetFlags();
        Piece.disableDraw();
        loadProgress = 0;
        repaintCanvas();
    }

    /**
     * Paints the bar full, then returns to the saved state with drawing enabled again.
     */
    public static void hideLoading() {
        loadProgress = 100;
        rebuildActive();
        repaintCanvas();
        gameState = stateBeforeLoading;
        Piece.resetFlags();
        Piece.enableDraw();
        rebuildActive();
    }

    /**
     * Adds to the loading percentage, capped at 100, and repaints at once so the step shows during
     * the load.
     */
    public static void addProgress(int n) {
        loadProgress += n;
        if (loadProgress > 100) {
            loadProgress = 100;
        }
        repaintCanvas();
    }

    private static void drawLoadingBar(Graphics g) {
        g.setColor(0x116699);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFF5500);
        int diffY;
        // fill the image area from the bottom up according to progress
        if ((diffY = ((100 - loadProgress) * loadingImage.getHeight()) / 100) <= loadingImage.getHeight() / 2) {
            g.fillRect(((176 - loadingImage.getWidth()) / 2),
                    ((220 - loadingImage.getHeight()) / 2) + diffY,
                    loadingImage.getWidth(),
                    ((loadingImage.getHeight() / 2) - diffY) + 1);

            g.fillRect(((176 - loadingImage.getWidth()) / 2),
                    (((220 - loadingImage.getHeight()) / 2) + (loadingImage.getHeight() / 2)),
                    (loadingImage.getWidth() / 2) + 1,
                    (loadingImage.getHeight() / 2));
        } else {
            g.fillRect(((176 - loadingImage.getWidth()) / 2),
                    ((220 - loadingImage.getHeight()) / 2) + diffY,
                    (loadingImage.getWidth() / 2) + 1,
                    loadingImage.getHeight() - diffY);
        }
        g.drawImage(loadingImage,
                ((176 - loadingImage.getWidth()) / 2),
                ((220 - loadingImage.getHeight()) / 2),
                0);
    }

    /**
     * Draws the agenda backdrop into backdropImage: a fill, frame corners and edges cut from the
     * base image, and two clips at the top.
     */
    private static void buildAgendaImage() {
        try {
            Image bg = Image.createImage("/AGENDA_BASE.png");
            Image stamp = Image.createImage("/AGENDA_PINCE.PNG");
            if (backdropImage == null) {
                backdropImage = Image.createImage(176, 220);
            }
            Graphics g = backdropImage.getGraphics();
            g.setColor(0xFFFFDD);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            drawCorners(g, bg);
            drawEdges(g, bg);
            drawPincers(g, stamp);
        } catch (IOException e) {
        }
    }

    private static void drawAgenda(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(backdropImage, 0, 0, 0);
        paintAgendaScreen(g);
    }

    /**
     * The 176x220 frame is built from a smaller image: each corner is clipped from the matching
     * corner of that image.
     */
    private static void drawCorners(Graphics g, Image bg) {
        g.setClip(0, 0, 19, 20);
        g.drawImage(bg, 0, 0, 0);
        g.setClip(149, 0, 27, 20);
        g.drawImage(bg, 126, 0, 0);
        g.setClip(0, 194, 19, 26);
        g.drawImage(bg, 0, 170, 0);
        g.setClip(149, 194, 27, 26);
        g.drawImage(bg, 126, 170, 0);
    }

    /**
     * Edges are tiled in 4 px strips taken from the image's matching edge.
     */
    private static void drawEdges(Graphics g, Image bg) {
        for (int x = 19; x < 149; x += 4) {
            g.setClip(x, 0, 4, 20);
            g.drawImage(bg, x - 19, 0, 0);
            g.setClip(x, 194, 4, 26);
            g.drawImage(bg, x - 19, 170, 0);
        }
        for (int y = 20; y < 194; y += 4) {
            g.setClip(0, y, 19, 4);
            g.drawImage(bg, 0, y - 20, 0);
            g.setClip(149, y, 27, 4);
            g.drawImage(bg, 126, y - 20, 0);
        }
    }

    /**
     * Draws the clip image at two places along the top edge.
     */
    private static void drawPincers(Graphics g, Image stamp) {
        g.setClip(30, 0, 29, 18);
        g.drawImage(stamp, 30, 0, 0);
        g.setClip(118, 0, 29, 18);
        g.drawImage(stamp, 118, 0, 0);
    }

    /**
     * Opens the message box with a speaker, a title and a body; animate pans the camera to the
     * player first.
     */
    public static void showMessage(int speaker, int titleText, int bodyText, boolean animate) {
        messageScroll = 0;
        messageSpeaker = speaker;
        messageTitle = titleText;
        messageText = bodyText;
        openMessageBox();
        if (animate) {
            panCameraToPlayer();
        }
    }

    /**
     * Message box with the camera panning to the player.
     */
    private static void showMessageAtPlayer(int speaker, int titleText, int bodyText) {
        showMessage(speaker, titleText, bodyText, true);
    }

    // Opens the dialog box over the current state, shown at once unless panCameraToPlayer starts a
    // pan.
    private static void openMessageBox() {
        // Reopening over an open box keeps the state that was beneath the first one.
        if (gameState != 9) {
            stateUnderMessage = gameState;
        }
        gameState = 9;
        messagePanTime = 800;
        messagePanning = false;
    }

    /**
     * Starts an 800 ms camera move to the player's cell. If the camera needs no move,
     * messagePanTime is set straight to 800 so the move counts as finished, and the camera is
     * snapped with a 1 ms move.
     */
    private static void panCameraToPlayer() {
        byte cx = player.tileX;
        byte cy = player.tileY;
        moveCameraToCell(cx, cy, 800L);
        messagePanning = (velocityX != 0 || velocityY != 0);
        if (!messagePanning) {
            messagePanTime = 800;
            moveCameraToCell(cx, cy, 1L);
            return;
        }
        messagePanTime = 0;
    }

    /**
     * Queues a full-screen blit while the room HUD is shown.
     */
    private static void clearIfEnabled() {
        if (Piece.roomHudShown) {
            addDirtyRect(0, 0, 176, 220);
        }
    }

    /**
     * Paints the underlying state by the same gameState swap. The item list is drawn and drawing
     * re-enabled only once the move has ended. messageText -1 draws nothing at all.
     */
    private static void drawMessageState(Graphics g) {
        if (messageText == -1) {
            return;
        }
        Piece.disableDraw();
        gameState = stateUnderMessage;
        g.setClip(0, 0, 176, 220);
        paintState(g);
        gameState = 9;
        if (messagePanTime >= 800) {
            drawMessageBox(g);
            Piece.enableDraw();
        }
    }

    /**
     * messagePanTime accumulates elapsed time until 800. gameState is switched to the state in
     * stateUnderMessage so that state keeps updating underneath, then set back to 9. When the move
     * has ended, one zero-delta update is still run.
     */
    private static void updateMessage(long delta) {
        messagePanTime += (int) delta;
        messagePanning = messagePanTime < 800;
        gameState = stateUnderMessage;
        if (messagePanning) {
            updateState(delta);
            updateScroll();
        } else {
            updateState(0L);
        }
        gameState = 9;
        Piece.hideSoftKeys();
        Piece.enableSelectKey();
    }

    /**
     * Keys act only once the pan has ended, and only when exactly one action is reported. Up and
     * down scroll and Select closes. The scroll is then kept within the lines that do not fit the
     * 70 px box.
     */
    private static void handleMessageKeys() {
        if (!messagePanning) {
            for (int i = 0; i < keyCount; ++i) {
                if (keyCount == 1) {
                    switch (pressedKeys[i]) {
                        case 7:
                            messageScroll--;
                            break;
                        case 10:
                            messageScroll++;
                            break;
                        case 16:
                            closeMessage();
                            return;
                        default:
                            continue;
                    }
                }
            }
            // For example, spacing 10 shows 7 lines, so a 12-line text scrolls between 0 and 5.
            int visibleLines = 70 / getLineSpacing();
            int maxScrollLine = countLines(messageText, 129) - visibleLines;
            if (messageScroll >= maxScrollLine) {
                messageScroll = maxScrollLine;
            }
            if (messageScroll < 0) {
                messageScroll = 0;
            }
        }
    }

    // Closes the dialog box and returns to the state beneath it.
    private static void closeMessage() {
        gameState = stateUnderMessage;
        messagePanning = false;
        Piece.enableDraw();
        markFullRedraw();
    }

  private static boolean clearScreenNeeded     = false;
  private static boolean navFlag;
  private static byte cueIndex;
  private static int pendingCount;
  private static int viewState;
  private static boolean redraw                 = true;

  /**
   * Piece codes of the four carousel characters, given to Piece.obtain by initCarousel.
   */
  public static int[] slotCodes                 = { 256, 262, 257, 258 };
  private static short[][] pageTable;
  private static short[][] courseData;
  /**
   * Milliseconds left of the carousel's quarter turn, counted down by updateRotation.
   */
  private static int spinTimer;
  private static final int[] eventCodes =
  { 0x1102, 0x1102, 0x1103, 0x1101, 0x1101 };
  private static short[][] levelRows;
  private static int[] effectBuffer;
  public static Piece activePiece;
  public static int selectedSlot               = 0;
  private static boolean savedRoomHudShown;
  private static int savedState;
  public static int bonusPoints                 = 0;
  public static int focusIndex                  = 0;
  private static int rowsBelow;
  /**
   * Text ids of the entries on the current list page, in display order.
   */
  private static int[] pageItems;
  private static int itemCount;
  /**
   * Offset of the carousel turn in degrees, easing from +90 or -90 back to 0.
   */
  private static int spinAngle;
  /**
   * Key tables saved when the agenda or the in-game menu opens; loadStateAndResume restores them.
   */
  private static Object[] savedKeyTables;
  private static Animation cornerSprite;

  // ---------------------------------------------------------------
  // Applies per-stat deltas to the active stats, clamped to each
  // stat's limits.
  // ---------------------------------------------------------------
  public static void applyStatDeltas( byte[] deltas )
  {
    boolean changed = false;

    // A null array leaves every stat and activeCount3 untouched. Otherwise it needs an entry for
    // every index below activeCount2.
    if( deltas != null )
    {
      activeCount3 = 0;
      for( int i = 0; i < activeCount2; i++ )
      {
        if( statLineShown[ i ] )
        {
          activeCount3++;
          int[] fs = Piece.statBars[ i ];
          int before = statLines[ i ][ 0 ];
          statLines[ i ][ 0 ] += deltas[ i ];
          int value = statLines[ i ][ 0 ];
          // value is the unclamped sum; the two tests clamp it to the line's current limits [3]
          // and [4].
          if( value < statLines[ i ][ 3 ] )
          {
            statLines[ i ][ 0 ] = statLines[ i ][ 3 ];
          }
          if( value > statLines[ i ][ 4 ] )
          {
            statLines[ i ][ 0 ] = statLines[ i ][ 4 ];
          }
          if( before != statLines[ i ][ 0 ] )
          {
            fs[ 3 ] = Piece.barPercent( i );
            // statBarsFill is raised to 100 only if it was zero, and it is zeroed again below once
            // any stat has changed.
            if( Piece.statBarsFill == 0 )
            {
              Piece.statBarsFill = 100;
            }
            fs[ 0 ] = statLines[ i ][ 0 ];
            changed = true;
          }
        }
      }

      if( changed )
      {
        Piece.resetTimeline( (byte) 0x81 );
        Piece.statBarsFill = 0;
        // statBarsTimer is statBarsSlide scaled by eight, so statBarsSlide 25 gives 200. It becomes
        // -1 only when both statBarsSlide and maxPercent are zero.
        Piece.statBarsTimer = 800 * Piece.statBarsSlide / 100;
        if( Piece.statBarsSlide == 0 && Piece.maxPercent == 0 )
        {
          Piece.statBarsTimer = -1;
          Piece.statBarsSlide = 0;
          Piece.statBarsFill = 0;
        }
        if( !wheelOpen )
        {
          requestTriggerCheck();
        }
      }
    }
  }

  /**
   * Row of type 0: a text band for entry sp[2], then drawY moves down one band height.
   */
  private static void drawRowItem( Graphics g, short[] sp )
  {
    drawTextBand( g, 1, sp[ 2 ], drawY );
    drawY += lineHeight + 2;
  }

  /**
   * List row: draws as many items as fit above y 205. Once the cursor sp[1] passes the first page,
   * it stays on the last visible line: 8 items per page with the cursor on 10 show items 3 to 10.
   * Item 92 draws in colour 2 and the cursor's item in colour 0.
   */
  private static void drawScrollList( Graphics g, short[] sp )
  {
    int rh = 205 - drawY;
    g.setClip( 7, drawY, 162, rh );
    int itemsPerPage = rh / (lineHeight + 2);
    int firstItem = 0;

    // Once the list overflows, both arrows are drawn. The space they take (arrowHeight + 3) is
    // removed before the rows per page are recomputed.
    if( itemsPerPage < focusCount )
    {
      uiSprite.selectTrack( 2 );
      uiSprite.draw( g, 88, drawY + arrowHeight );
      uiSprite.selectTrack( 3 );
      uiSprite.draw( g, 88, 205 - arrowHeight );
      drawY += (arrowHeight + 3);
      rh = 205 - drawY;
      itemsPerPage = rh / (lineHeight + 2);
    }

    if( itemsPerPage > sp[ 1 ] )
    {
      firstItem = 0;
    }
    else
    {
      firstItem = (sp[ 1 ] - itemsPerPage) + 1;
    }

    int lastItem = firstItem + itemsPerPage;
    if( lastItem >= focusCount )
    {
      lastItem = focusCount;
    }
    for( int i = firstItem; i < lastItem; i++ )
    {
      int textColor = 4;
      if( pageItems[ i ] == 0x5c )
      {
        textColor = 2;
      }

      if( i == sp[ 1 ] )
      {
        textColor = 0;
      }
      drawTextBand( g, textColor, pageItems[ i ], drawY );
      drawY += (lineHeight + 2);
    }
  }

  /**
   * Builds the entries of a list row. Entries are triples {text, target screen, action} after the
   * two header values, and pageItems takes their texts.
   */
  private static void buildPageItems()
  {
    focusCount = screenRows[ selectedRow ].length - 2;
    focusCount /= 3;
    pageItems = new int[ focusCount ];
    int queryCount = focusCount, counter = 0;
    // The loop is bounded by the original count because focusCount shrinks as entries are skipped.
    // pageItems keeps its original length, so only the first focusCount slots are filled.
    for( int i = 2; (i - 2) / 3 < queryCount; i += 3 )
    {
      if( screenRows[ selectedRow ][ i ] == 0x46 )
      {
        if( !hasMoreGamesLink )
        {
          focusCount--;
        }
        else
        {
          pageItems[ counter ] = screenRows[ selectedRow ][ i ];
          counter++;
        }
      }
      else if( screenRows[ selectedRow ][ i ] == 0x60 )
      {
        focusCount--;
      }
      else if( screenRows[ selectedRow ][ i ] == 0x55
          && languageCount <= 1 )
      {
        focusCount--;
      }
      else
      {
        pageItems[ counter ] = screenRows[ selectedRow ][ i ];
        counter++;
      }
    }
    Piece.enableSelectKey();
    Piece.enableBackKey();
    canGoBack = true;
    // Back is disabled when menuScreen equals its own entry in backTargets.
    if( menuScreen == backTargets[ menuScreen ] )
    {
      Piece.disableBackKey();
      canGoBack = false;
    }
    canSelect = true;
  }

  private static void moveSelection( short[] sp, int dir )
  {
    if( dir == 0 )
    {
      return;
    }
    int page = sp[ 1 ] + dir;
    // Java's % keeps the sign of the dividend, so the add below turns -1 into focusCount - 1.
    // focusCount must be nonzero here.
    page = page % focusCount;
    if( page < 0 )
    {
      page += focusCount;
    }

    sp[ 1 ] = (short) page;

    Piece.enableSelectKey();
    if( pageItems[ page ] == 0x5c )
    {
      Piece.disableSelectKey();
    }
  }

  /**
   * Runs the chosen entry's action, when it is not negative, and opens its target screen.
   */
  private static void activateItem( short[] sp )
  {
    short selected = sp[ 1 ];
    int offset = sp[ 1 ] * 3 + 2;

    if( !hasMoreGamesLink )
    {

      // Only the target of the originally selected entry is tested. In menuScreen 1 these targets
      // make both the action and the target come from the following entry.
      switch( sp[ offset + 1 ] )
      {
      case 4:
      case 6:
      case 8:
      case 13:
      case 14:
      case 15:
        if( menuScreen == 1 )
        {
          selected++;
        }
        break;
      }
    }

    offset = selected * 3 + 2;
    if( sp[ offset + 2 ] >= 0 )
    {
      runActionCode( sp[ offset + 2 ] );
    }
    openMenuScreen( sp[ offset + 1 ] );
  }

  private static void initSlotListPage( short[] sp )
  {
    // pageItems now refers to the same array as slotLabels, not a copy.
    pageItems = slotLabels;
    focusCount = slotLabels.length;
    short state1 = sp[ 1 ];
    Piece.enableSelectKey();
    Piece.enableBackKey();
    canGoBack = true;
    if( pageItems[ state1 ] == 0x5c )
    {
      Piece.disableSelectKey();
    }
  }

  /**
   * A free slot (92) does nothing; any other slot continues the saved game of that character.
   */
  private static void continueSlot( short[] sp )
  {
    int selected = sp[ 1 ];
    if( pageItems[ selected ] != 0x5c )
    {
      startCharacterGame( selected, true );
    }
  }

  /**
   * Scrolling text row. The box is the space above y 205 less two marker rows, and at least two
   * lines high; sp[1] is the first line shown. The top marker shows once scrolled and the bottom
   * one while sp[1] is below focusCount.
   */
  private static void drawTextPage( Graphics g, short[] sp )
  {
    g.setClip( 7, 0, 162, 220 );
    int h1 = 205 - drawY - 2 * (arrowHeight + 3);
    if( h1 < 2 * getLineSpacing() )
    {
      h1 = 2 * getLineSpacing();
    }

    if( sp[ 1 ] != 0 )
    {
      uiSprite.selectTrack( 2 );
      uiSprite.draw( g, 88, drawY + arrowHeight );
    }

    if( sp[ 1 ] < focusCount )
    {
      uiSprite.selectTrack( 3 );
      uiSprite.draw( g, 88, h1 + drawY + arrowHeight + 6 );
    }
    drawY += (arrowHeight + 3);
    g.setClip( 7, drawY, 162, h1 );
    g.setColor( 0xaaddff );
    g.fillRect( 7, drawY, 162, h1 );
    drawWrappedText( g, sp[ 2 ], 7, drawY, 162, h1,
        sp[ 1 ], Graphics.TOP | Graphics.HCENTER );
  }

  private static void initScrollPage( short[] sp )
  {
    // This is the height left for text after the title row and both arrows, kept at two lines or
    // more. focusCount then becomes the highest first line that still fills the box, so 20 lines
    // with 6 visible gives 14.
    int h1 = 111 - (lineHeight + 2) - 2 * (arrowHeight + 3);
    if( h1 < 2 * getLineSpacing() )
    {
      h1 = 2 * getLineSpacing();
    }

    focusCount = h1;
    focusCount /= getLineSpacing();

    focusCount = countLines( sp[ 2 ], 162 ) - focusCount;

    if( focusCount < 0 )
    {
      focusCount = 0;
    }
    sp[ 1 ] = 0;

    Piece.disableSelectKey();
    Piece.enableBackKey();

    canSelect = false;

    canGoBack = true;
  }

  private static void scrollByDelta( short[] sp, int delta )
  {
    if( delta != 0 )
    {
      sp[ 1 ] += delta;
      if( sp[ 1 ] < 0 )
      {
        sp[ 1 ] = 0;
      }
      // The scroll position stays within 0..focusCount, the limit set in initScrollPage.
      if( sp[ 1 ] > focusCount )
      {
        sp[ 1 ] = (short) focusCount;
      }
    }
  }

  /**
   * Same as a text page, but Select stays enabled, since this row type confirms a new game on
   * Select.
   */
  private static void openScroll( short[] sp )
  {
    initScrollPage( sp );

    Piece.enableSelectKey();
    canSelect = true;
  }

  /**
   * Starts a new game with the character chosen on the carousel.
   */
  private static void confirmNewGame()
  {
    startCharacterGame( selectedSlot, false );
  }

  private static void drawCarousel( Graphics g, short[] sp )
  {
    drawTextBand( g, 0, 74, drawY );
    drawY += (lineHeight + 2);
    g.setClip( 7, 94, 162, 111 );

    int h = getLineSpacing();
    int finalY = 205 - 2 * h - 6;
    drawY = finalY + 6;
    // Walks the four characters, starting with the one after the selection, 90 degrees apart from
    // 180 plus the spin, on an ellipse 61 px wide and 6 px deep. The spin's sign decides the
    // direction round. At rest the selection ends at the lowest point, so the sort draws it last,
    // in front.
    int i = sp[ 1 ] + 1;
    int angle = 180 + spinAngle;
    int dir = 1;
    if( spinAngle < 0 )
    {
      dir = -1;
    }
    // Four carouselPieces entries, plus a fifth row that the sort below uses only as swap space.
    int[][] posList = new int[ 5 ][ 3 ];

    for( int k = 0; k < 4; k++ )
    {
      int nextI = i % 4;
      if( nextI < 0 )
      {
        nextI += 4;
      }

      int nextX = 88 + 61 * cosine( angle ) / 1000;
      int nextY = finalY + 6 * sine( angle ) / 1000;
      angle += 90 * dir;

      int[] nextPos = posList[ k ];
      nextPos[ 0 ] = nextI;
      nextPos[ 1 ] = nextX;
      nextPos[ 2 ] = nextY;

      i = nextI + dir;
    }

    // Order the entries by y so the front one is drawn last
    boolean sorted = true;
    while( sorted )
    {
      sorted = false;
      for( int k = 0; k < 3; k++ )
      {
        if( posList[ k ][ 2 ] > posList[ k + 1 ][ 2 ] )
        {
          // Swap:
          posList[ 4 ] = posList[ k ];
          posList[ k ] = posList[ k + 1 ];
          posList[ k + 1 ] = posList[ 4 ];
          sorted = true;
        }
      }
    }

    for( int k = 0; k < 4; k++ )
    {
      int nextI = posList[ k ][ 0 ];
      int nextX = posList[ k ][ 1 ];
      int nextY = posList[ k ][ 2 ];
      carouselPieces[ nextI ].sprite.draw( g, nextX, nextY );
    }

    // The front entry after the sort is the one that animates in updateRotation.
    focusIndex = posList[ 3 ][ 0 ];

    // The outline and stats are drawn only while the carouselPieces is at rest.
    if( spinAngle == 0 )
    {
      short[] frameSpec = carouselPieces[ sp[ 1 ] ].sprite.rect;

      drawScrollArrows( g, 6, frameSpec[ 0 ] - 4, frameSpec[ 1 ],
          frameSpec[ 2 ] + 8, frameSpec[ 3 ] );

      drawStringAt( g, carouselPieces[ sp[ 1 ] ].getNameText(), 88, drawY,
          Graphics.TOP | Graphics.HCENTER );
      drawY += h;
      drawStringAt( g, carouselPieces[ sp[ 1 ] ].getSubtitleText(), 88, drawY,
          Graphics.TOP | Graphics.HCENTER );
    }
  }

  /**
   * Carousel pages allow Select and back.
   */
  private static void initCarouselPage()
  {
    Piece.enableSelectKey();
    Piece.enableBackKey();
    canGoBack = true;
    canSelect = true;
  }

  /**
   * Starts a 450 ms quarter turn in the direction pressed; it is ignored while a turn runs and on
   * any vertical move. The selection changes at once, and spinAngle eases back to 0 in
   * updateRotation.
   */
  private static void spinCarousel( short[] sp, int direction, int namePage )
  {
    if( spinAngle != 0 || namePage != 0 )
    {
      return;
    }
    sp[ 1 ] -= direction;
    sp[ 1 ] %= 4;
    if( sp[ 1 ] < 0 )
    {
      sp[ 1 ] += 4;
    }

    spinAngle = direction > 0 ? -90 : 90;
    spinTimer = 450;
  }

  /**
   * A free slot (92) starts a new game with that character, and a used one opens screen 29.
   */
  private static void openSelectedSlot( short[] sp )
  {
    selectedSlot = sp[ 1 ];
    if( slotLabels[ selectedSlot ] == 0x5c )
    {
      startCharacterGame( selectedSlot, false );
    }
    else
    {
      openMenuScreen( 29 );
    }
  }

  /**
   * Shows the current option's text centred, with markers on both sides of it (flags 6).
   */
  private static void drawOptionPage( Graphics g, short[] sp )
  {
    drawY += (lineHeight + 2);
    g.setClip( 7, 94, 162, 111 );

    int itemOff = sp[ 1 ] * 3 + 2;
    drawStringAt( g, sp[ itemOff ], 88, drawY, Graphics.TOP | Graphics.HCENTER );

    int w = measureString( sp[ itemOff ] ) + 10;

    drawScrollArrows( g, 6, 88 - w / 2, drawY, w, lineHeight + 2 );

    drawY += (lineHeight + 2);
  }

  private static void initOptionPage()
  {
    Piece.enableSelectKey();
    Piece.enableBackKey();
    canSelect = true;
    canGoBack = true;
    if( menuScreen == backTargets[ menuScreen ] )
    {
      Piece.disableBackKey();
      canGoBack = false;
    }
  }

  /**
   * Left and right cycle through the options, wrapping at both ends; a vertical move goes on to
   * stepMenuSelection.
   */
  private static void moveCursor( short[] sp, int delta, int updateUi )
  {

    sp[ 1 ] += delta;
    int pages = (sp.length - 2) / 3;
    sp[ 1 ] %= pages;
    if( sp[ 1 ] < 0 )
    {
      sp[ 1 ] += pages;
    }

    if( updateUi != 0 )
    {
      stepMenuSelection( updateUi );
    }
  }

  private static void chooseOption( short[] sp )
  {
    int offset = sp[ 1 ] * 3 + 2;
    if( sp[ offset + 2 ] >= 0 )
    {
      runActionCode( sp[ offset + 2 ] );
    }

    int nextState;
    // The first activation always goes to state 1 and records menuStartScreen as 1. Later
    // activations use the entry's target.
    if( menuStartScreen == 0 )
    {
      menuStartScreen = 1;
      nextState = 1;
    }
    else
    {

      nextState = sp[ offset + 1 ];
    }
    openMenuScreen( nextState );
  }

  /**
   * Draws slot rows from sp[1] down, 25 px apart, stopping past y 183. The total row follows when
   * there is room, otherwise a bottom marker. rowsBelow records how many rows are still hidden
   * below, for clampScroll.
   */
  private static void drawScoreList( Graphics g, short[] sp )
  {
    if( sp[ 1 ] != 0 )
    {
      g.setClip( 0, 0, 176, 220 );
      uiSprite.selectTrack( 2 );
      uiSprite.draw( g, 88, drawY + arrowHeight );
    }

    drawY += arrowHeight;
    int rowIndex = 4;
    int lastRow = 1 + (rowIndex - sp[ 1 ]);

    for( int i = sp[ 1 ]; i < rowIndex; i++ )
    {
      drawSlotRow( g, drawY, i, 2 );
      drawY += 25;
      if( drawY > 183 )
      {
        break;
      }
      lastRow = 1 + (rowIndex - (i + 1));
    }

    if( drawY <= 183 )
    {
      drawSlotRow( g, drawY, -1, 4 );
      lastRow = 0;
    }
    else
    {
      g.setClip( 0, 0, 176, 220 );
      uiSprite.selectTrack( 3 );
      uiSprite.draw( g, 88, drawY );
    }

    rowsBelow = lastRow;
  }

  /**
   * The score page can only be scrolled and left.
   */
  private static void initScorePage()
  {
    Piece.disableSelectKey();
    Piece.enableBackKey();
    canGoBack = true;
    canSelect = false;
  }

  /**
   * A downward move is capped at rowsBelow, so the list stops once the total row is visible.
   */
  private static void clampScroll( short[] sp, int delta )
  {
    if( delta > rowsBelow )
    {
      delta = rowsBelow;
    }
    sp[ 1 ] += delta;
    if( sp[ 1 ] < 0 )
    {
      sp[ 1 ] = 0;
    }

  }

  private static void initKeyListPage( short[] sp )
  {
    Piece.disableSelectKey();
    Piece.enableBackKey();
    canGoBack = true;
    canSelect = false;
    contentHeight = 0;

    int h = getLineSpacing() + 2;
    int indexL = actionNames.length;
    focusCount = 0;
    // Row i of keyMap belongs to actionNames entry i, so keyMap needs at least actionNames.length
    // rows. Each group adds two lines of height, and each id found in keyNames adds one, counted
    // again for every matching label.
    for( int i = 0; i < indexL; i++ )
    {
      contentHeight += 2 * h;

      int indexC = keyMap[ i ].length;
      for( int j = 0; j < indexC; j++ )
      {
        int id = keyMap[ i ][ j ];
        for( int k = 0; k < keyNames.length; k++ )
        {
          if( keyNames[ k ][ 0 ] == id )
          {
            focusCount++;
            contentHeight += h;
          }
        }
      }
    }

    // The selection here is 1-based, as in drawKeyList and adjustSelection.
    sp[ 1 ] = 1;
    if( contentHeight < 0 )
    {
      contentHeight = 0;
    }
  }

  /**
   * Lists a "key name  action name" line for every bound key found in keyNames, skipping the first
   * sp[1] - 1 lines, until the box is full.
   */
  private static void drawKeyList( Graphics g, short[] sp )
  {
    g.setClip( 7, 0, 162, 220 );

    int h1 = 205 - drawY - (arrowHeight + 3);
    if( h1 < 2 * getLineSpacing() )
    {
      h1 = 2 * getLineSpacing();
    }

    if( sp[ 1 ] > 1 )
    {
      uiSprite.selectTrack( 2 );
      uiSprite.draw( g, 88, drawY + arrowHeight );
    }
    // The bottom marker shows while lines remain below the box.
    if( sp[ 1 ] < focusCount - h1 / getLineSpacing() + 1 )
    {
      uiSprite.selectTrack( 3 );
      uiSprite.draw( g, 88, drawY + arrowHeight + h1 + 6 );
    }
    drawY += (arrowHeight + 3);
    g.setClip( 7, drawY, 162, h1 );
    g.setColor( 0xaaddff );
    g.fillRect( 7, drawY, 162, h1 );

    int dl = drawY;
    int h = getLineSpacing();
    int indx = 1;
    int indxL = actionNames.length;
    for( int i = 0; i < indxL; i++ )
    {
      if( dl > drawY + h1 - h )
      {
        break;
      }
      int indxC = keyMap[ i ].length;
      for( int j = 0; j < indxC; j++ )
      {
        int id = keyMap[ i ][ j ];
        int vf = -1;
        for( int k = 0; vf == -1 && k < keyNames.length; k++ )
        {
          if( keyNames[ k ][ 0 ] == id )
          {
            vf = k;
          }
        }

        if( vf != -1 )
        {
          if( dl > drawY + h1 - h )
          {
            break;
          }

          if( indx < sp[ 1 ] )
          {
            indx++;
            continue;
          }

          drawStringAt( g, keyNames[ vf ][ 1 ], 8, dl, Graphics.TOP
              | Graphics.LEFT );

          drawStringAt( g, actionNames[ i ][ 1 ], 8 + measureString( keyNames[ vf ][ 1 ] )
              + 5, dl, Graphics.TOP | Graphics.LEFT );
          dl += h;
        }
      }
    }
  }

  private static void adjustSelection( short[] sp, int delta )
  {
    if( delta != 0 )
    {
      sp[ 1 ] += delta;
      if( sp[ 1 ] < 1 )
      {
        sp[ 1 ] = 1;
      }

      int h = getLineSpacing();
      int h1 = 205 - drawY;
      if( h1 < 2 * getLineSpacing() )
      {
        h1 = 2 * getLineSpacing();
      }

      short max = (short) (h1 / h);

      // The first shown entry may not pass focusCount minus the visible lines plus one, the last
      // position that still fills the box.
      if( sp[ 1 ] > ((short) (focusCount - max + 1)) )
      {
        sp[ 1 ] = (short) (focusCount - max + 1);
      }
    }
  }

  /**
   * Shows the chosen language's name centred, with markers on both sides.
   */
  private static void drawLanguagePage( Graphics g, short[] keep )
  {
    drawY += (lineHeight + 2);
    g.setClip( 7, 94, 162, 111 );
    drawAlignedGlyphs( g, languageNames[ keep[ 1 ] ], 88, drawY,
        Graphics.TOP | Graphics.HCENTER );

    int w = measureGlyphs( languageNames[ keep[ 1 ] ] ) + 10;

    drawScrollArrows( g, 6, 88 - w / 2, drawY + 0, w, lineHeight + 2 );

    drawY += (lineHeight + 2 + 0);
  }

  /**
   * languageNames has to be loaded before this runs.
   */
  private static void updateLangCount()
  {
    languageCount = (short) languageNames.length;
  }

  private static void initLanguagePage()
  {
    updateLangCount();
    Piece.enableSelectKey();
    Piece.enableBackKey();
    canGoBack = true;
    canSelect = true;
    // Back stays off on the first entry while the last screenHistory value is -1.
    if( historyPos == 0 && screenHistory[ screenHistory.length - 1 ] == -1 )
    {
      Piece.disableBackKey();
      canGoBack = false;
    }
  }

  private static void wrapSelection( short[] state, int delta )
  {
    state[ 1 ] += delta;
    // languageCount is set from languageNames.length and must be nonzero here.
    state[ 1 ] %= languageCount;
    if( state[ 1 ] < 0 )
    {
      state[ 1 ] += languageCount;
    }
  }

  /**
   * Loads the chosen language's texts behind the loading screen, then reopens the menu's start
   * screen.
   */
  private static void applyLanguage( short[] state )
  {
    System.out.println( "validLanguage: " + state[ 1 ] );

    showLoading();

    setLanguage( state[ 1 ] );

    hideLoading();

    openMenuScreen( menuStartScreen );
  }

  /**
   * Paints the menu backdrop and restarts the row layout at y 94.
   */
  private static void drawBackdrop( Graphics g )
  {
    g.setClip( 0, 0, 176, 220 );
    g.drawImage( backdropImage, 0, 0, 0 );
    drawY = 94;
  }

  /**
   * Eases the carousel's turn: spinAngle shrinks from 90 to 0 over 450 ms, so 225 ms left gives
   * 45. At rest only the front character animates.
   */
  private static void updateRotation( long dt )
  {
    if( spinAngle != 0 )
    {
      spinTimer -= dt;
      if( spinTimer < 0 )
      {
        spinTimer = 0;
      }
      int da = 90 * spinTimer / 450;
      spinAngle = spinAngle < 0 ? -da : da;

      if( carouselPieces != null )
      {
        for( int i = 0; i < 4; i++ )
        {
          carouselPieces[ i ].sprite.selectTrack( carouselFrames[ carouselPieces[ i ].characterIndex ] );
        }
      }
    }
    else if( carouselPieces != null )
    {
      carouselPieces[ focusIndex ].sprite.update( dt );
    }
  }

  private static void loadStateAndResume()
  {
    gameState = savedState;
    // The room stays loaded under the menu or agenda: only the view it drew over is rebuilt.
    resetView();
    requestRecenter();
    // savedKeyTables must hold two int[][] arrays or the casts throw. It is cleared afterwards, so
    // it has to be set again before the next call.
    setKeyTables( (int[][]) savedKeyTables[ 0 ], (int[][]) savedKeyTables[ 1 ] );
    savedKeyTables = null;
    Piece.roomHudShown = savedRoomHudShown;
    Piece.popHudFlags();
    refreshHint();
    pauseMusic();
  }

  /**
   * Draws the menu backdrop: a fill with a stripe every 6 px, four nested frame lines of different
   * colours, the logo and the four corner pieces.
   */
  private static void drawLogoBackground( Graphics g )
  {
    g.setClip( 0, 0, 176, 220 );
    g.setColor( 0x22bbff );
    g.fillRect( 0, 0, 176, 220 );

    g.setColor( 0x44ccff );
    for( int i = 0; i < 220; i += 6 )
    {
      g.fillRect( 0, i, 176, 2 );
    }

    int[] colors =
    { 0x444455, 0x000000, 0xFFFFFF, 0x5577BB };
    int[] thicknesses =
    { 1, 1, 2, 1 };

    int x = 0;
    for( int i = 0; i < 4; i++ )
    {
      g.setColor( colors[ i ] );
      // Each frame line is drawn as four bars, and x moves inward by the line's thickness.
      g.fillRect( x, x, 176 - 2 * x, thicknesses[ i ] );
      g.fillRect( x, x, thicknesses[ i ], 220 - 2 * x );
      g.fillRect( x, 220 - x - thicknesses[ i ], 176 - 2 * x, thicknesses[ i ] );
      g.fillRect( 176 - x - thicknesses[ i ], x, thicknesses[ i ], 220 - 2 * x );

      x += thicknesses[ i ];
    }
    g.drawImage( gameLogoImage, 176 / 2, 10, Graphics.TOP | Graphics.HCENTER );

    cornerSprite.selectTrack( 0 );
    cornerSprite.draw( g, 0, 0 );

    cornerSprite.selectTrack( 1 );
    cornerSprite.draw( g, 176, 0 );

    cornerSprite.selectTrack( 2 );
    cornerSprite.draw( g, 0, 220 );

    cornerSprite.selectTrack( 3 );
    cornerSprite.draw( g, 176, 220 );
  }

  /**
   * Prepares the menu: reads the link resource once, loads the corner sprite, draws the backdrop
   * into the shared image, frees the corner sprite again, and measures the marker height.
   */
  private static void loadResources()
  {
    if( !moreGamesRead )
    {
      DataInputStream inputStream = null;
      try
      {
        moreGamesRead = true;

        inputStream = new DataInputStream( Class.forName( "M" )
            .getResourceAsStream( "/gmg" ) );
        InputStreamReader reader = new InputStreamReader( inputStream );

        // The layout is one mode character, two skipped characters, then the status text. When
        // available() reports 0, up to 100 characters are read one at a time. Lengths 1 to 3 leave
        // moreGamesLink unchanged.
        int len = inputStream.available();
        int mode = reader.read();
        reader.skip( 2 );
        int c = 0;
        if( len > 3 )
        {
          char[] dataValue = new char[ len - 3 ];

          if( reader.read( dataValue, 0, len - 3 ) != -1 )
          {
            moreGamesLink = new String( dataValue, 0, len - 3 );
            // hasMoreGamesLink is set only for mode 't' with any text other than "Null".
            if( mode == 't' && moreGamesLink.compareTo( "Null" ) != 0 )
            {
              hasMoreGamesLink = true;
            }
          }
        }
        else if( len == 0 )
        {

          char[] sd = new char[ 100 ];
          c = 0;
          while( reader.read( sd, c++, 1 ) != -1 )
          {
          }

          if( c > 1 )
          {
            moreGamesLink = new String( sd, 0, c - 1 );
            if( mode == 't' && moreGamesLink.compareTo( "Null" ) != 0 )
            {
              hasMoreGamesLink = true;
            }
          }
        }
        inputStream.close();

      } catch( Exception e )
      {
        // A failed read still closes the resource.
        try
        {
          inputStream.close();
        } catch( Exception e2 )
        {
        }
      }
    }

    if( cornerSprite == null )
    {
      cornerSprite = Animation.load( 23 );
    }

    try
    {
      gameLogoImage = Image.createImage( "/GAME_LOGO.png" );
    } catch( Exception ex )
    {
    }

    // backdropImage and backgroundImage share one 176x220 image. It is created only on the first
    // call and redrawn on each call.
    backdropImage = backgroundImage;
    if( backdropImage == null )
    {
      backdropImage = Image.createImage( 176, 220 );
      backgroundImage = backdropImage;
    }

    Graphics logoBuffer = backdropImage.getGraphics();
    logoBuffer.setClip( 0, 0, 176, 220 );

    drawLogoBackground( logoBuffer );

    cornerSprite.free();
    cornerSprite = null;

    // uiSprite must already be loaded. arrowHeight takes rect[3] of the arrow frame and is the
    // space list pages reserve for each arrow.
    uiSprite.selectTrack( 2 );

    arrowHeight = uiSprite.rect[ 3 ];
  }

  /**
   * Builds the four carousel characters and starts their animations, with a progress step for
   * each.
   */
  private static void initCarousel()
  {
    carouselPieces = new Piece[ 4 ];
    for( int s = 0; s < 4; s = (byte) (s + 1) )
    {
      Piece sl = Piece.obtain( 1, slotCodes[ s ] );
      // Slots are stored by characterIndex, not by loop order, so the four pieces need distinct
      // characterIndex values in 0..3 or some entries stay null.
      carouselPieces[ sl.characterIndex ] = sl;
      sl.buildSprite( Piece.shapeData, 0 );
      sl.sprite.selectTrack( carouselFrames[ sl.characterIndex ] );
      sl.sprite.start();
      addProgress( 10 );
    }
  }

  /**
   * Loads every text page of a language apart from pages 3 to 6, which loadTexts loads, and
   * rebuilds the about text. Progress is reported in steps adding up to 60.
   */
  private static void setLanguage( int locale )
  {
    setPackIndex( locale );
    buildAboutText();

    addProgress( 6 );

    System.gc();
    loadPackPage( 0 );

    addProgress( 12 );
    loadPackPage( 1 );

    addProgress( 6 );
    loadPackPage( 2 );

    addProgress( 26 );

    loadPackPage( 7 );

    markFullRedraw();

    addProgress( 10 );

    // languageIndex takes the locale only after every slot is loaded.
    languageIndex = locale;
  }

    private static int[] keyStates = new int[4];
    private static boolean dialogStarted = false;
    private static boolean interactStarted;
    private static boolean playerBusy = false;
    private static byte eventPhase = 0;
    private static long interactTimer;
    private static Image[] cells;
    private static boolean npcMoving;
    private static byte[][] textData;
    private static short[][] enemyStats;
    private static byte[][][] sprites;
    private static boolean interactCooldown;
    private static int chunkGridX;
    private static int chunkGridY;
    private static int chunkGridR;
    private static int limitLow = 25;
    private static int limitHigh = 50;
    private static short[][] doors;
    private static int doorCount;
    private static int[] slotIndices;
    public static boolean dialogActive2 = false;
    public static final int[] bandColors = new int[]{16777215, 12311825, 4495684, 16777181, 8947763, 16777215, 16768494, 13408597, 16768494, 10048870, 10066329, 7829367, 5592405, 8947848, 5592405, 16777215, 6697915, 8934775, 15658751, 4473975, 10079470, 7846877, 5605546, 7846877, 5601160};

    /**
     * Stops the game before asking the platform to open moreGamesLink. Any exception from the
     * request is ignored.
     */
    private static void openLink() {
        if (hasMoreGamesLink) {
            M.exitApp();
            try {
                M.instance.platformRequest(moreGamesLink);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Agenda mission page: the heading, then for each open mission its wrapped text and, for timed
     * ones, a label and the time left, scrolled by agendaScroll lines.
     */
    private static void paintMissionMenu(Graphics graphics) {
        int n = Game.getLineSpacing();
        Game.drawMenuRow(graphics, 102, -1, 0, true);
        // n2 is the heading's y: three lines of row pitch plus 19 and one more line.
        int n2 = 3 * n + 19 + n;
        Game.drawStringAt(graphics, titleHeading, 88, n2 + 2, 17);
        int n3 = n2 + 2 * n;
        // n4 is the pixel budget left down to y 209, and n3 the y of the next line.
        int n4 = 209 - n3;
        int n5 = -agendaScroll;
        // n5 is the entry's line position relative to the top of the view, starting at
        // -agendaScroll. Entries wholly above are skipped, and an entry cut by the top is drawn
        // from line -n5. The loop stops once the 209 px budget is spent.
        for (int i = 0; i < missionSlots.length && n4 > 0; ++i) {
            boolean bl = false;
            if (missionDone[i]) continue;
            short s = missionSlots[i][4][0];
            int n6 = Game.countLines(s, 113);
            if (n5 >= 0 && n4 > n) {
                Game.drawWrappedText(graphics, s, 32, n3, 113, n4, 0, 20);
                bl = true;
                n3 += n * n6;
                n4 -= n * n6;
            } else if (n5 > -n6 && n4 > n) {
                Game.drawWrappedText(graphics, s, 32, n3, 113, n4, -n5, 20);
                bl = true;
                n3 += n * (n6 + n5);
                n4 -= n * (n6 + n5);
            }
            n5 += n6 + 1;
            if (timers[i] != 0L) {
                if (n5 > 0 && n4 > n) {
                    Game.drawStringAt(graphics, 99, 32, n3, 0);
                    bl = true;
                    n3 += n;
                    n4 -= n;
                }
                if (n5 > -1 && n4 > n) {
                    Game.drawAlignedGlyphs(graphics, Piece.formatClock((int)timers[i]), 32, n3, 0);
                    bl = true;
                    n3 += n;
                    n4 -= n;
                }
                n5 += 2;
            }
            // A blank line follows each entry that was drawn, and also one whose end lines up with
            // the top of the view.
            if (!bl && n5 != 1) continue;
            n3 += n;
            n4 -= n;
        }
        int n7 = 0;
        if (agendaScroll > 0) {
            n7 |= 1;
        }
        if (agendaScroll < missionMaxScroll) {
            n7 |= 8;
        }
        Game.drawScrollArrows(graphics, n7, 32, 19 + lineHeight + 3 * n, 113, 190 - (lineHeight + 3 * n));
    }

    /**
     * missionMaxScroll becomes the furthest the list can scroll: total lines minus the lines that
     * fit. With spacing 12 the view is (190 - 48 - 24) / 12 = 9 lines, so 15 lines of content give
     * missionMaxScroll = 6. It is never below 0.
     */
    private static void prepareMissionMenu() {
        System.out.println("prepareMissionMenu");
        agendaScroll = 0;
        missionMaxScroll = 0;
        // Entries flagged in missionDone are skipped here and in paintMissionMenu alike.
        for (int i = 0; i < missionSlots.length; ++i) {
            if (missionDone[i]) continue;
            short s = missionSlots[i][4][0];
            missionMaxScroll += Game.countLines(s, 113) + 1;
            if (timers[i] == 0L) continue;
            missionMaxScroll += 2;
        }
        int n = 190 - 4 * Game.getLineSpacing();
        int n2 = n - 2 * Game.getLineSpacing();
        System.out.println(new StringBuffer().append("Preparing : h = ").append(n2).toString());
        missionMaxScroll -= n2 / Game.getLineSpacing();
        if (missionMaxScroll < 0) {
            missionMaxScroll = 0;
        }
    }

    /**
     * Keeps agendaScroll within 0..missionMaxScroll, so prepareMissionMenu must run first to set
     * missionMaxScroll.
     */
    private static void scrollMissionMenu(int n) {
        Game.agendaScroll += n;
        if (agendaScroll < 0) {
            agendaScroll = 0;
        }
        if (agendaScroll > missionMaxScroll) {
            Game.agendaScroll = missionMaxScroll;
        }
    }

    /**
     * Loads the menu decoration: uiSprite, whose frame 5 sets lineHeight, and the five band
     * sprites.
     */
    private static void loadMenuImages() {
        uiSprite = Animation.load(22);
        uiSprite.selectTrack(5);
        lineHeight = uiSprite.rect[3];
        headerSprites = new Animation[5];
        short[] sArray = new short[1];
        for (int i = 0; i < 5; ++i) {
            sArray[0] = (short)(4096 + i);
            headerSprites[i] = Animation.load(22, null, sArray);
        }
    }

    /**
     * Opening page 18 prepares the mission list and page 19 resets the people page; any other
     * value opens the main page 16 with the cursor on 17. Every page uses the menu key timings.
     */
    private static void setAgendaScreen(byte n) {
        switch (n) {
            case 17: {
                break;
            }
            case 18: {
                Game.prepareMissionMenu();
                break;
            }
            case 19: {
                agendaPerson = 0;
                agendaScroll = 0;
                break;
            }
            default: {
                n = 16;
                agendaTime = 0;
                lastInputTime = 0;
                agendaChoice = 17;
                Piece.hideHud();
                Piece.enableSelectKey();
                Piece.enableBackKey();
            }
        }
        agendaScreen = n;
        Game.setKeyTables(actionTable, menuKeyTimings);
        Piece.roomHudShown = false;
    }

    /**
     * Counts agenda time for the input wait and handles keys. Select is offered only on the main
     * page.
     */
    private static void updateAgenda(long l) {
        agendaTime += (int)l;
        Piece.showMenuKey = false;
        Piece.showAgendaKey = false;
        Piece.roomHudShown = false;
        Game.handleAgendaKeys();
        // A key may have closed the agenda; nothing else is then updated.
        if (gameState != 10) {
            return;
        }
        switch (agendaScreen) {
            case 17: 
            case 18: 
            case 19: {
                Piece.disableSelectKey();
                break;
            }
            default: {
                Piece.enableSelectKey();
            }
        }
        Piece.enableBackKey();
    }

    /**
     * Back on the main menu calls loadStateAndResume; back on any sub-screen returns to the main menu.
     */
    private static void handleBackKey() {
        Piece.resetFlags();
        switch (agendaScreen) {
            case 16: {
                Game.loadStateAndResume();
                return;
            }
            case 17: 
            case 18: 
            case 19: {
                Game.setAgendaScreen((byte)16);
            }
        }
    }

    private static void handleAgendaKeys() {
        // agendaTime accumulates elapsed time from updateAgenda. Input is ignored until 250 units
        // have passed since the last accepted press, which debounces held keys.
        if (agendaTime - lastInputTime < 250) {
            return;
        }
        boolean bl = false;
        boolean bl2 = false;
        boolean bl3 = false;
        boolean bl4 = false;
        boolean bl5 = false;
        boolean bl6 = false;
        for (int n = 0; n < keyCount; ++n) {
            switch (pressedKeys[n]) {
                case 16: {
                    bl6 = true;
                    break;
                }
                case 5: {
                    bl4 = true;
                    break;
                }
                case 7: {
                    bl2 = true;
                    break;
                }
                case 10: {
                    bl = true;
                    break;
                }
                case 9: {
                    bl3 = true;
                    break;
                }
                case 8: {
                    bl5 = true;
                }
            }
            // Any reported action, even one the current page does not use, restarts the 250 wait.
            lastInputTime = agendaTime;
        }
        if (bl4) {
            Game.handleBackKey();
            return;
        }
        switch (agendaScreen) {
            case 16: {
                if (bl2) {
                    agendaChoice = (byte)(agendaChoice - 1);
                }
                if (bl) {
                    agendaChoice = (byte)(agendaChoice + 1);
                }
                // The cursor is clamped to 17..19, the same values as the sub-screen ids, so
                // firing passes it straight to setAgendaScreen.
                agendaChoice = (byte)Math.max(agendaChoice, 17);
                agendaChoice = (byte)Math.min(agendaChoice, 19);
                if (!bl6) break;
                Game.setAgendaScreen(agendaChoice);
                break;
            }
            case 17: {
                break;
            }
            case 19: {
                int n6 = agendaPerson;
                if (bl3) {
                    agendaPerson = agendaPerson - 1;
                }
                if (bl5) {
                    agendaPerson = agendaPerson + 1;
                }
                if (bl2) {
                    Game.agendaScroll = Game.agendaScroll - 1;
                }
                if (bl) {
                    Game.agendaScroll = Game.agendaScroll + 1;
                }
                // The people page runs from person 0 to 8; changing the person resets the scroll.
                agendaPerson = Math.min(8, agendaPerson);
                agendaPerson = Math.max(0, agendaPerson);
                if (n6 != agendaPerson) {
                    agendaScroll = 0;
                }
                break;
            }
            case 18: {
                if (bl2) {
                    Game.scrollMissionMenu(-1);
                }
                if (!bl) break;
                Game.scrollMissionMenu(1);
                break;
            }
        }
    }

    /**
     * Draws the current agenda page over the backdrop.
     */
    private static void paintAgendaScreen(Graphics graphics) {
        switch (agendaScreen) {
            case 16: {
                Game.drawMenuRow(graphics, 97, -1, 0, true);
                Game.drawMenuRow(graphics, 98, -1, 6, agendaChoice == 17);
                Game.drawMenuRow(graphics, 102, -1, 10, agendaChoice == 18);
                Game.drawMenuRow(graphics, 153, -1, 14, agendaChoice == 19);
                break;
            }
            case 17: {
                Game.drawMenuRow(graphics, 98, -1, 0, true);
                // n counts rows of the pitch 4 * spacing / 6 + 1; each stat bar takes three rows.
                int n = 5;
                for (int i = 0; i < activeCount2; ++i) {
                    if (!statLineShown[i]) continue;
                    Piece.percentOf(statLines[i]);
                    Game.paintStatBar(graphics, n, i);
                    n += 3;
                }
                n += 2;
                Game.drawMenuRow(graphics, 101, 1 + dayIndex, n, false);
                n += 2;
                Game.drawMenuRow(graphics, 100, -1, n, false);
                break;
            }
            case 18: {
                Game.paintMissionMenu(graphics);
                break;
            }
            case 19: {
                int n;
                int n2;
                Game.drawMenuRow(graphics, 153, -1, 0, true);
                graphics.setClip(16, 19, 145, 186);
                Piece piece = null;
                if (agendaPerson != 8) {
                    piece = actors[agendaPerson];
                }
                Piece.portraitSprite.selectTrack(agendaPerson);
                Piece.portraitSprite.draw(graphics, 88, lineHeight + 25 + 18);
                if (agendaPerson != 8) {
                    // The limit is the greeting's line count less the lines that fit its box. The
                    // long expression is that box's height in pixels: the space below the name,
                    // rounded down to whole lines plus one pixel.
                    Game.agendaScroll = Math.min(Game.agendaScroll, Game.countLines(piece.getGreetingText(), 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing());
                    Game.agendaScroll = Math.max(0, Game.agendaScroll);
                    n = Game.agendaScroll > 0 ? 1 : 0;
                    n2 = Game.agendaScroll < Game.countLines(piece.getGreetingText(), 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing() ? 1 : 0;
                    Game.drawStringAt(graphics, piece.getNameText(), 88, 25 + lineHeight + 36 - Game.getLineSpacing() / 2, 3);
                    Game.drawWrappedText(graphics, piece.getGreetingText(), 16, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4), 145, (190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1, agendaScroll, 3);
                } else {
                    Game.agendaScroll = Math.min(Game.agendaScroll, Game.countLines(163, 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing());
                    Game.agendaScroll = Math.max(0, Game.agendaScroll);
                    n = Game.agendaScroll > 0 ? 1 : 0;
                    n2 = Game.agendaScroll < Game.countLines(163, 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing() ? 1 : 0;
                    Game.drawStringAt(graphics, 162, 88, 25 + lineHeight + 36 - Game.getLineSpacing() / 2, 3);
                    Game.drawWrappedText(graphics, 163, 16, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4), 145, (190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1, agendaScroll, 3);
                }
                int n9 = 0;
                if (n != 0) {
                    n9 |= 1;
                }
                if (n2 != 0) {
                    n9 |= 8;
                }
                Game.drawScrollArrows(graphics, n9, 16, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4), 145, (190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1);
                // The person markers hide the left one on person 0 and the right one on person 8.
                Game.drawScrollArrows(graphics, agendaPerson == 0 ? 4 : (agendaPerson == 8 ? 2 : 6), 70, 25 + lineHeight, 36, 36);
                // The rating line is shown only with a bonus, and never for the player's own
                // characterIndex entry or entry 8.
                if (Game.ratingsShown && !(Game.player.characterIndex == agendaPerson || agendaPerson == 8)) {
                    Game.paintStatBar(graphics, -1, -1);
                    Game.drawStringAt(graphics, 164, 32, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4 + ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1)) + 3 * (4 * Game.getLineSpacing() / 6 + 2 - 1), 4);
                    int n10 = Piece.percentOf(actors[agendaPerson].stats);
                    // Rating text ids 165 to 170 by percentage band: below 6, below 21, below 46,
                    // below 71, below 96, and the rest.
                    int n11 = n10 < 6 ? 165 : (n10 < 21 ? 166 : (n10 < 46 ? 167 : (n10 < 71 ? 168 : (n10 < 96 ? 169 : 170))));
                    Game.drawStringAt(graphics, n11, 35 + Game.measureString(164), 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4 + ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1)) + 3 * (4 * Game.getLineSpacing() / 6 + 2 - 1), 4);
                }
                break;
            }
        }
    }

    /**
     * Draws a labelled percentage bar for stat line n2 at row n, or below the greeting box when n2
     * is -1, where it shows the current person's rating. The fill is 111 * percent / 100 wide, so
     * 50 percent gives 55 px.
     */
    private static void paintStatBar(Graphics graphics, int n, int n2) {
        int n3 = 19 + n * (4 * Game.getLineSpacing() / 6 + 2 - 1);
        int n4 = n3 + 2 * (4 * Game.getLineSpacing() / 6 + 2 - 1);
        // A negative n2 reads actors[agendaPerson], so callers must pass a agendaPerson that
        // indexes actors; entry 8 never does.
        int[] nArray = n2 >= 0 ? statLines[n2] : actors[agendaPerson].stats;
        int n5 = Piece.percentOf(nArray);
        int n6;
        int n7;
        int n8;
        if (n2 == -1) {
            n3 = 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4 + ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1));
            n4 = 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4 + ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1)) + 2 * (4 * Game.getLineSpacing() / 6 + 2 - 1);
            n7 = 16777215;
            n6 = 16749340;
            n8 = 10914412;
        } else {
            n7 = 16777215 + 0 * colorTable[7 + 3 * n2];
            n6 = colorTable[8 + 3 * n2];
            n8 = colorTable[9 + 3 * n2];
        }
        graphics.setClip(32, n3, 114, (4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1 + 1);
        Game.drawStringAt(graphics, nArray[5], 32, n3, 0);
        Game.drawNumberAligned(graphics, n5, 145, n3, 8);
        graphics.setClip(32, n3, 113, (4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1 + 1);
        graphics.setColor(n7);
        graphics.fillRect(32, n4, 113, 5);
        graphics.setColor(n6);
        graphics.fillRect(33, n4, 111 * n5 / 100, 5);
        graphics.setColor(n8);
        graphics.drawRect(32, n4, 112, 5);
    }

    /**
     * Draws an agenda row at row n3 of the pitch 4 * spacing / 6 + 1. Row 0 is a heading band at y
     * 25. On the main page, rows are entries with the cursor beside the chosen one. Elsewhere the
     * text is centred, followed by a number when n2 >= 0, or by a clock value for texts 99 and
     * 100. Returns the y below the row.
     */
    private static int drawMenuRow(Graphics graphics, int n, int n2, int n3, boolean bl) {
        byte[] byArray;
        int n4 = Game.measureString(n);
        int n5 = 0;
        int n6 = 19 + n3 * (4 * Game.getLineSpacing() / 6 + 2 - 1);
        if (n3 == 0) {
            Game.drawTextBand(graphics, 3, n, 25);
            return n6 + lineHeight;
        }
        if (n3 != 0 && 16 == agendaScreen) {
            uiSprite.selectTrack(7);
            if (bl) {
                graphics.setClip(0, 0, 176, 220);
                uiSprite.draw(graphics, 60 - uiSprite.rect[2] - 2, n6 + (4 * Game.getLineSpacing() / 6 + 2 - 1));
            } else {
                graphics.setClip(32, n6, 113, (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2);
            }
            Game.drawStringAt(graphics, n, 60, n6, 0);
            return n6 + Game.getLineSpacing() * 3 / 2;
        }
        if (n2 >= 0) {
            // The number's width is counted as one digit 9 wide plus the gap and a space, and the
            // text plus number is centred as one.
            n5 = glyphMetrics[9][0] + 1 + spaceWidth;
            Game.drawNumberAligned(graphics, n2, 88 - (n4 + n5) / 2 + n4 + spaceWidth, n6, 0);
        }
        switch (n) {
            case 99: {
                byArray = Piece.formatAmPm(0, 0, 0);
                n5 = Game.measureGlyphs(byArray) + spaceWidth;
                Game.drawAlignedGlyphs(graphics, byArray, 88 - (n4 + n5) / 2 + n4 + spaceWidth, n6, 0);
                break;
            }
            case 100: {
                // Text 100 is followed by the current clock time.
                int n7 = clockMinutes / 60;
                byArray = Piece.formatAmPm(0, n7, clockMinutes - n7 * 60);
                n5 = Game.measureGlyphs(byArray) + spaceWidth;
                Game.drawAlignedGlyphs(graphics, byArray, 88 - (n4 + n5) / 2 + n4 + spaceWidth, n6, 0);
                break;
            }
        }
        Game.drawStringAt(graphics, n, 88 - (n4 + n5) / 2, n6, 0);
        return n6 + Game.getLineSpacing() * 3 / 2;
    }

    /**
     * bandColors holds five colours per palette (25 entries, so palettes 0..4), matching the five
     * headerSprites loaded in loadMenuImages. Colour 3 fills the band and the others draw its top
     * and bottom edge lines.
     */
    private static void drawTextBand(Graphics graphics, int n, int n2, int n3) {
        int n4 = bandColors[n * 5 + 3];
        int n5 = bandColors[n * 5 + 0];
        int n6 = bandColors[n * 5 + 1];
        int n7 = bandColors[n * 5 + 2];
        int n8 = bandColors[n * 5 + 4];
        graphics.setClip(32, n3, 113, lineHeight);
        graphics.setColor(n4);
        graphics.fillRect(32, n3, 113, lineHeight);
        graphics.setColor(n5);
        graphics.fillRect(32, n3, 113, 1);
        graphics.setColor(n6);
        graphics.fillRect(32, n3 + 1, 113, 2);
        graphics.setColor(n7);
        graphics.fillRect(32, n3 + 3, 113, 1);
        graphics.setColor(n8);
        graphics.fillRect(32, n3 + lineHeight - 1, 113, 1);
        graphics.setClip(0, n3, 176, lineHeight);
        Animation animation = headerSprites[n];
        animation.selectTrack(5);
        animation.draw(graphics, 32, n3);
        animation.selectTrack(6);
        animation.draw(graphics, 144, n3);
        Game.drawStringAt(graphics, n2, 88, n3 + lineHeight / 2 - 0, 3);
    }

    // Flag bits: 2 = left edge, 4 = right edge, 1 = top edge, 8 = bottom edge.
    private static void drawScrollArrows(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        --n4;
        --n5;
        if ((n & 2) != 0) {
            int n6 = n2;
            int n7 = n3 + n5 / 2;
            graphics.setClip(0, 0, 176, 220);
            uiSprite.selectTrack(0);
            uiSprite.draw(graphics, n6, n7);
        }
        if ((n & 4) != 0) {
            int n6 = n2 + n4;
            int n7 = n3 + n5 / 2;
            graphics.setClip(0, 0, 176, 220);
            uiSprite.selectTrack(1);
            uiSprite.draw(graphics, n6, n7);
        }
        if ((n & 1) != 0) {
            int n6 = n2 + n4 / 2;
            int n7 = n3 - 2;
            graphics.setClip(0, 0, 176, 220);
            uiSprite.selectTrack(2);
            uiSprite.draw(graphics, n6, n7);
        }
        if ((n & 8) != 0) {
            int n6 = n2 + n4 / 2;
            int n7 = n3 + n5;
            graphics.setClip(0, 0, 176, 220);
            uiSprite.selectTrack(3);
            uiSprite.draw(graphics, n6, n7);
        }
    }

  /**
   * changingDay is set while mission opcode 2 moves to the next day, so resetDay shows no greeting
   * message.
   */
  public static boolean busy2, changingDay = false;
  /**
   * totalMinutes when mission timers were last counted down; 0 means the next count starts fresh
   * from the current value.
   */
  private static int lastTick;
  private static int[] scratch = new int[4];
  /**
   * checkPending is set by requestTriggerCheck and consumed by updateMissions on the next frame.
   */
  private static boolean suspended, checkPending;
  private static short[][] spawnRows, pathRows;
  /**
   * Missions of the current stage, taken from stageMissions by startStage.
   */
  private static short[][][] missionSlots;
  private static boolean isNight = false, dark;
  private static byte stepType;
  public static int[][] valueTable;
  
  public static int timeOffset;
  public static byte eventType2 = 0;
  
  /**
   * Fresh mission and progress state for a new session. It runs in the main menu set-up, before
   * any slot is read into these arrays.
   */
  private static void resetProgress() {
    missionScriptRunning = false;
    stageFailed = false;
    ratingsShown = false;
    stageIndex = 0;
    columns = 8;
    miniGameBest = new int[4];
    itemSlots = new byte[30][2];
    highGradeCounts = new byte[8][9];
    dailyAttempts = new byte[8][8];
    itemOwners = new byte[8];
    objectHintPending = true;
    greetedActors = new boolean[8];
    miniGameIntroShown = new boolean[4];
    checkPending = false;
    lastTick = 0;
    timers = new long[5];
  }



  /**
   * Reads the stage data of skin i from entry i of /sc.
   */
  private static void loadStage(int i) {
    try {
      DataInputStream scFile = openResource("/sc", i);
      readLevel(scFile);
      scFile.close();
    } catch (IOException e) {
    }
    // highGradeCounts is rebuilt after the load even when reading failed, using whatever columns
    // holds at that point.
    highGradeCounts = new byte[8][columns + 1];
  }
  
  
  /**
   * Per frame: ends the game after a failure, runs a queued trigger check, steps the running
   * script, and otherwise counts mission timers down by the game minutes that passed. A pending
   * check runs even in a zero-time frame, and a script it starts then runs in that same frame.
   */
  private static void updateMissions(long d) {
    if (stageFailed && d != 0 && !messagePanning)
      quitToMainMenu();

    if (stageIndex >= stageMissions.length)
      checkHighScore();

    if (checkPending) {
      checkTriggers();
      checkPending = false;
      if (stageFailed)
        return;
      if (d == 0)
        d = 1;
    }

    if (d == 0 || messagePanning)
      return;

    if (missionScriptRunning) {
      runScript();
      
      if (missionScriptPos == -1) {
        missionScriptRunning = false;

        // While the opening chain runs, each mission's start script runs in turn, and the hint is
        // refreshed after the last one.
        if (chainIndex != -1) {
          chainIndex++;
          if (chainIndex >= missionSlots.length) {
            chainIndex = -1;
            refreshHint();
          } else {
            startScript(missionSlots[chainIndex][0]);
          }
        } else {
          if (stageFailed)
            checkHighScore();
          else {
            // When a success script finishes, either another check is requested or, once every
            // mission is done, the slot is saved and the next stage starts.
            boolean allDone = true;
            for (int i = 0; i < missionDone.length; i++)
              allDone &= missionDone[i];

            if (!allDone)
              requestTriggerCheck();
            else {
              stageIndex++;
              if (stageIndex < stageMissions.length) {
                saveSlot(currentSkin);
                startStage();
              } else {
                checkHighScore();
              }
            }
          }
        }
      }
    } else {
      if (lastTick == 0)
        lastTick = totalMinutes;
      // Timers count game minutes, so time spent in other states is not charged, and a negative
      // difference (a new day) counts as none.
      long delta = totalMinutes - lastTick;
      lastTick = totalMinutes;
      if (delta < 0)
        delta = 0;
      for (int i = 0; i < timers.length; i++) {
        if (timers[i] != 0) {
          timers[i] -= delta;
          if (timers[i] <= 0) {
            timers[i] = 0;
            requestTriggerCheck();
          }
        }
      }
    }
  }

  public static void requestTriggerCheck() {
    checkPending = true;
  }

  /**
   * Checks the open missions in order and acts on the first that succeeds or fails. Success marks
   * the mission done, runs its script and stops its timer. Failure ends the stage with its text
   * and a jingle.
   */
  private static void checkTriggers() {
    for (int i = 0; i < missionSlots.length; i++) {
      if (missionDone[i])
        continue;
      if (evaluateConditions(missionSlots[i][2], true, i)) {
        missionDone[i] = true;
        startScript(missionSlots[i][1]);
        timers[i] = 0;
        return;
      } else if (evaluateConditions(missionSlots[i][3], false, i)) {
        stageFailed = true;
        missionScriptRunning = true;
        if (wheelOpen)
          closeWheel();
        if (missionFailTexts[stageIndex][i] >= 0) {
          showMessageAtPlayer(9, 151, missionFailTexts[stageIndex][i]);
          playTrack("/Defeat_jingle");
          resumeMusic();
        }
        return;
      }
    }
  }

  /**
   * Runs each condition of the list. all true needs every condition to hold; all false needs any
   * one, and result then starts false. An empty or missing list never fires.
   */
  private static boolean evaluateConditions(short[] spec, boolean all, int scriptIndex) {
    if (spec == null || spec.length == 0)
      return false;

    boolean result = all;
    for (condPos = 0; condPos < spec.length;) {
      boolean condition = evaluateCondition(spec, scriptIndex);
      if (all)
        result &= condition;
      else
        result |= condition;
    }
    return result;
  }

  /**
   * Reads one condition at condPos. The first short holds the code in its high byte and a small
   * argument in its low byte, the second a value. Codes up to 4 read a third short whose high byte
   * is the comparison (0 equal, 1 at least, 2 at most). Code 5 reads its own third short as the
   * value to compare with.
   */
  private static boolean evaluateCondition(short[] spec, int scriptIndex) {
    boolean result = false;

    byte code = (byte) (spec[condPos] >> 8 & 0xFF);
    byte from = (byte) (spec[condPos++] & 0xFF);
    short arg1 = spec[condPos++];
    byte arg2 = 0;
    if (code <= 4)
      arg2 = (byte) (spec[condPos++] >> 8 & 0xFF);

    switch (code) {
    // Code 1: stat line from against value arg1.
    case 1:
      result = compareValues(statLines[from][0], arg1, arg2);
      break;
    // Code 2: some actor of character from passes the comparison.
    case 2:
      return countMatching(from, -1, arg2, arg1) > 0;
    // Code 3: at least from actors pass the comparison.
    case 3:
      return countMatching(-1, -1, arg2, arg1) >= from;
    // Code 4: as code 3, limited to actors whose spawnY equals the low byte of the third short.
    case 4:
      return countMatching(-1, (byte) (spec[condPos - 1] & 0xFF), arg2, arg1) >= from;
    // Code 5: use count of item arg1 against arg3, with from as the comparison.
    case 5:
      short arg3 = spec[condPos++];
      result = compareValues(getItemCount(arg1), arg3, from);
      break;
    // Code 6: best result of mini game from is at least arg1.
    case 6:
      return miniGameBest[from] >= arg1;
    // Code 7: some grade above 2 for character from in the column given by the high byte of arg1.
    case 7:
      return highGradeCounts[from][(byte) (spec[condPos - 1] >> 8 & 0xFF)] > 0;
    // Code 8: item arg1 was the last used, with character from in the room at the time.
    case 8:
      result = false;
      if (lastItem == arg1)
        for (int i = 0; i < cueCount; i++)
          if (itemOwners[i] == from)
            result = true;
      break;
    // Code 9: this mission's timer has run out.
    case 9:
      result = timers[scriptIndex] == 0;
      break;
    }

    return result;
  }

  // runs the current script until an action that has to wait, or its end
  private static void runScript() {
    while (missionScriptPos >= 0 && missionScriptPos < scriptCode.length) {
      // Each instruction is one short, with the opcode in the high byte and a signed argument in
      // the low byte, followed by operand shorts for some opcodes.
      byte op = (byte) (scriptCode[missionScriptPos] >> 8 & 0xFF);
      short arg = (byte) (scriptCode[missionScriptPos] & 0xFF);
      missionScriptPos++;

      switch (op) {
      case 3:
        if (arg != 0) {
          busy2 = true;
          startCutscene(arg);
          playTrack("/Victory_jingle");
          resumeMusic();
        }
        // Returning leaves missionScriptPos on the next instruction, so a later tick resumes the
        // script there. An arg of 0 only pauses.
        return;

      // Opcode 4 reveals stat line arg and recounts the shown lines.
      case 4:
        statLineShown[arg] = true;
        activeCount2 = 0;
        for (int i = 0; i < statLineShown.length; i++) {
          if (statLineShown[i]) {
            activeCount2++;
          }
        }
        continue;

      // Opcode 1 shows a message from speaker arg over room play, with the next two shorts as
      // title and body.
      case 1:
        short newRoom = scriptCode[missionScriptPos++];
        short newPos = scriptCode[missionScriptPos++];
        gameState = 6;
        showMessageAtPlayer(arg, newRoom, newPos);
        return;

      case 2:
        changingDay = true;
        // Zero makes updateMissions re-seed lastTick from the new day's totalMinutes, so the jump
        // across days is not charged to running timers.
        lastTick = 0;
        startNextDay();
        setClock(dayIndex, 9, 0);
        dayDone = true;
        changingDay = false;

        short mapCode = scriptCode[missionScriptPos++];
        openJournal(arg, mapCode);
        return;

      // Opcode 5 sets the clamp limits [3] and [4] of stat line arg, or of every actor's stats
      // when arg is -1.
      case 5:
        short current_x = scriptCode[missionScriptPos++];
        short current_y = scriptCode[missionScriptPos++];

        if (arg == -1) {
          for (int i = 0; i < 8; i++) {
            actors[i].stats[3] = current_x;
            actors[i].stats[4] = current_y;
          }
        } else {
          statLines[arg][3] = current_x;
          statLines[arg][4] = current_y;
        }

        continue;

      // Opcode 6 unlocks the wheel options of column arg.
      case 6:
        unlockWheelOptions(arg);
        continue;

      // Opcode 7 changes the player's look.
      case 7:
        player.setLook(arg);
        hasAudioCue = true;
        continue;

      // Opcode 9 clears a label override; opcode 8 sets one from the next two shorts.
      case 9:
        Piece.setLabelOverride(scriptCode[missionScriptPos], (short) 0);
        missionScriptPos++;
        continue;

      case 8:
        Piece.setLabelOverride(scriptCode[missionScriptPos++], scriptCode[missionScriptPos++]);
        continue;

      // Opcode 10 shows a title card from the next two shorts and waits until it is closed.
      case 10:
        showTitle(scriptCode[missionScriptPos], scriptCode[missionScriptPos + 1]);
        Piece.statBarsSlide = 0;

        playTrack("/SFX_phone_ring");
        resumeMusic();

        Piece.enableSelectKey();
        missionScriptPos += 2;
        return;

      // Opcode 11 sets the blink of a piece; its second operand equal to 1 turns it on.
      case 11:
        Piece.setBlinkById(scriptCode[missionScriptPos++], scriptCode[missionScriptPos++] == 1);
        continue;

      case 12:
        setClearOnLoad(arg == 0);
        continue;
      }
    }

    // -1 tells updateMissions that the script ran off its end. An unknown opcode consumes only its
    // own short.
    missionScriptPos = -1;
  }

  /**
   * Starts a script from its first instruction, closing the wheel if it is open.
   */
  private static void startScript(short[] ev) {
    missionScriptPos = 0;
    missionScriptRunning = true;
    scriptCode = ev;
    if (wheelOpen)
      closeWheel();
  }

  private static void setClearOnLoad(boolean b) {
    clearOnLoad = b;
  }

  /**
   * Begins stage stageIndex: clears missions, timers, counters, items and mini-game records, seeds
   * timers from type 9 conditions, then runs the first start script of the chain.
   */
  private static void startStage() {
    missionSlots = stageMissions[stageIndex];
    missionDone = new boolean[missionSlots.length];
    for (int i = 0; i < missionDone.length; i++) {
      missionDone[i] = false;
    }
    timers = new long[missionSlots.length];
    for (int i = 0; i < timers.length; i++) {
      timers[i] = 0;
    }
    clearCounters();
    clearItems();
    for (int i = 0; i < 4; i++) {
      miniGameBest[i] = 0;
    }
    for (int i = 0; i < missionSlots.length; i++) {
      scanWaits(missionSlots[i][2], i);
      scanWaits(missionSlots[i][3], i);
    }
    chainIndex = 0;
    startScript(missionSlots[0][0]);
  }

  private static void checkHighScore() {
    if (stageFailed)
      return;
    // playTime builds up in ticks of 1000 per game minute, so it is stored in minutes. Scores are
    // kept per currentSkin.
    playTime /= 1000;
    int resultScore = computeScore();
    // Only a new best score for the skin is stored, played with a jingle and shown; otherwise the
    // game returns to the main menu.
    if (resultScore > highScores[currentSkin][0]) {
      highScores[currentSkin][0] = resultScore;
      highScores[currentSkin][1] = playTime;
      saveSettingsRecord();
      playTrack("/High_score");
      resumeMusic();
      openHighScorePanel();
    } else {
      quitToMainMenu();
    }
  }
  /**
   * Keeps the best value for each mini game; only a new best in games 2 and up requests a mission
   * check.
   */
  public static void updateRecord(int i1, int val) {
    if (miniGameBest[i1] < val) {
      miniGameBest[i1] = val;

      if (i1 >= 2) {
        requestTriggerCheck();
      }
    }
  }


  // counts actors that are not player controlled, match [typeId] and [groupId]
  // (-1 matches any) and whose current value passes [op] against [value]
  private static int countMatching(int typeId, int groupId, int op, int value) {
    int result = 0;

    for (int i = 0; i < 8; i++) {
      Piece p = actors[i];
      boolean matches = true;

      if (p.playerControlled)
        matches = false;
      if (typeId != -1)
        if (p.characterIndex != typeId)
          matches = false;
      if (groupId != -1)
        if (p.spawnY != groupId)
          matches = false;

      if (matches)
        if (compareValues(p.getCurrent(), value, op))
          result++;
    }

    return result;
  }

  /**
   * mode 0 tests equality, 1 at least, 2 at most; any other mode gives false.
   */
  private static boolean compareValues(int cur, int target, int mode) {
    boolean result = false;
    switch (mode) {
    case 0:
      result = cur == target;
      break;
    case 1:
      result = cur >= target;
      break;
    case 2:
      result = cur <= target;
      break;
    }

    return result;
  }

  /**
   * Counts a use of item itemId (its low byte) in itemSlots, taking the first free pair when the
   * item is new; a new item is not counted when every pair is in use. It then records the
   * characterIndex of each actor in the current room in itemOwners and requests a mission check.
   */
  public static void recordItemUse(int itemId) {
    lastItem = itemId;
    int spaceFound = -1;
    boolean update = true;
    int itemByte = itemId & 255;
    for (int i = 0; i < itemSlots.length && update; i++) {
      if (itemSlots[i][0] == itemByte) {
        itemSlots[i][1]++;
        update = false;
      }
      if (itemSlots[i][0] == -1 && spaceFound == -1)
        spaceFound = i;
    }
    if (update && spaceFound != -1) {
      itemSlots[spaceFound][0] = (byte) itemByte;
      itemSlots[spaceFound][1] = 1;
    }
    cueCount = 0;
    for (int i = 0; i < 8; i++) {
      Piece p = actors[i];
      if (p.roomId == roomIndex) {
        itemOwners[cueCount] = p.characterIndex;
        cueCount++;
      }
    }
    requestTriggerCheck();
  }

  /**
   * Use count of the item, or 0 when it has not been used.
   */
  private static int getItemCount(int itemId) {
    int count = 0;
    int itemByte = itemId & 255;
    for (int i = 0; i < itemSlots.length; i++)
      if (itemSlots[i][0] == itemByte)
        count = itemSlots[i][1];
    return count;
  }

  /**
   * Frees every item pair and forgets the last item and its witnesses.
   */
  private static void clearItems() {
    for (int i = 0; i < itemSlots.length; i++) {
      itemSlots[i][0] = -1;
      itemSlots[i][1] = 0;
    }
    lastItem = 0;
    cueCount = 0;
  }

  /**
   * Clears the grade counts for the first columns entries of each character.
   */
  private static void clearCounters() {
    for (int i = 0; i < 8; i++)
      for (int j = 0; j < columns; j++)
        highGradeCounts[i][j] = 0;
  }

  // condition type 9 sets the script's timer
  private static void scanWaits(short[] ev, int scriptIndex) {
    if (ev == null || ev.length == 0)
      return;

    // Each step covers two shorts, plus one more for codes of 5 or less. For example, {0x0103, x,
    // y, 0x0900, 30} sets this slot's timer to 30 totalMinutes units.
    for (int i = 0; i < ev.length; i += 2) {
      byte op = (byte) (ev[i] >> 8 & 0xFF);
      if (op == 9)
        timers[scriptIndex] = ev[i + 1];
      if (op <= 5)
        i++;
    }
  }

  /**
   * Smallest running timer, or 0 when none is running.
   */
  public static int minRemaining() {
    int min = 0;
    for (int i = 0; i < timers.length; i++) {
      if (timers[i] != 0)
        min = (min == 0) ? (int) timers[i] : Math.min(min, (int) timers[i]);
    }

    return min;
  }

  private static void readLevel(DataInputStream in) throws IOException {
    // The calls follow the file layout. readTables also depends on columnCount set by
    // readWheelOptions.
    readWheelOptions(in);

    readColors(in);

    readStatLines(in);

    readTables(in);

    readStages(in);
  }

  /**
   * Layout per wheel row: a label short, one skipped byte and an option count, then per option a
   * column byte, a label short, an icon byte and a follow-up short.
   */
  private static void readWheelOptions(DataInputStream in) throws IOException {
    int items = in.readUnsignedByte();
    wheelOptionIcons = new byte[items][];
    wheelOptionColumns = new byte[items][];
    wheelLabels = new short[items + 1][];
    wheelFollowUps = new short[items][];
    followUpDone = new boolean[items][];
    columnCount = 0;
    wheelOptionUnlocked = new boolean[items][];
    wheelLabels[0] = new short[items];
    for (int i = 0; i < items; i++) {
      short count = in.readShort();
      in.readByte();
      int arLen = in.readUnsignedShort();
      wheelOptionIcons[i] = new byte[arLen];
      wheelOptionColumns[i] = new byte[arLen];
      wheelLabels[i + 1] = new short[arLen];
      wheelOptionUnlocked[i] = new boolean[arLen];
      wheelFollowUps[i] = new short[arLen];
      followUpDone[i] = new boolean[arLen];
      wheelLabels[0][i] = count;
      for (int j = 0; j < arLen; j++) {
        wheelOptionColumns[i][j] = in.readByte();
        wheelLabels[i + 1][j] = in.readShort();
        wheelOptionIcons[i][j] = in.readByte();
        wheelFollowUps[i][j] = in.readShort();
        followUpDone[i][j] = false;
        // columnCount ends one above the largest unsigned value seen. For example, values 0, 3 and
        // 7 give 8, so any of them can index a difficultyTable row.
        columnCount = Math.max(((wheelOptionColumns[i][j] & 255) + 1), columnCount);
      }
    }
  }

  /**
   * Eight rows of difficulty bytes, columnCount each, then eight wheel thresholds, then each
   * actor's starting value as a short. The actors have to exist already.
   */
  private static void readTables(DataInputStream in) throws IOException {
    difficultyTable = new byte[8][columnCount];
    wheelThresholds = new short[8];
    for (int i = 0; i < 8; i++) {
      in.readFully(difficultyTable[i], 0, columnCount);
    }
    for (int i = 0; i < 8; i++) {
      wheelThresholds[i] = in.readShort();
    }
    for (int i = 0; i < 8; i++) {
      actors[i].setCurrent((byte) in.readShort());
    }
  }

  /**
   * A count byte, then that many ints, kept as colorTable.
   */
  private static void readColors(DataInputStream in) throws IOException {
    int items = in.readUnsignedByte();
    int[] times = new int[items];
    for (int i = 0; i < items; i++) {
      times[i] = in.readInt();
    }
    colorTable = times;
  }

  /**
   * Reads one {name, lower, upper, start} group per stat line plus one more group, which seeds the
   * stats of every actor. The start value is clamped into range, so lower 0, upper 100 and start
   * 120 give 100.
   */
  private static void readStatLines(DataInputStream in) throws IOException {
    int items = activeCount2 = in.readUnsignedByte();
    statLineShown = new boolean[items];
    statLines = new int[items][6];
    Piece.statBars = new int[items][4];

    int[] stats, encounterStats = null;
    for (int i = 0; i < items + 8; i++) {
      if (i < items) {
        stats = statLines[i];
      } else {
        int guardian = i - items;
        stats = new int[6];
        actors[guardian].stats = stats;
        if (encounterStats == null) {
          encounterStats = stats;
        }
      }

      if (i <= items) {
        int guard = in.readShort();
        int lower = in.readShort();
        int upper = in.readShort();
        int want = in.readShort();
        if (want < lower) {
          want = lower;
        }
        if (want > upper) {
          want = upper;
        }
        stats[5] = guard;
        stats[1] = lower;
        stats[3] = lower;
        stats[2] = upper;
        stats[4] = upper;
        stats[0] = want;
        if (i < items) {
          Piece.statBars[i][1] = lower;
          Piece.statBars[i][2] = upper;
          Piece.statBars[i][0] = want;
          Piece.statBars[i][3] = want;
        }
      } else {
        // Actors after the first get a copy of the first actor's stats, not a shared array.
        System.arraycopy(encounterStats, 0, stats, 0, 6);
      }
    }
  }

  // read all stage script data
  private static void readStages(DataInputStream in) throws IOException {
    int numLevels = in.readUnsignedByte();
    stageMissions = new short[numLevels][][][];
    missionFailTexts = new short[numLevels][];
    for (int i = 0; i < numLevels; i++) {
      int numStages = in.readUnsignedByte();
      stageMissions[i] = new short[numStages][][];
      missionFailTexts[i] = new short[numStages];
      for (int j = 0; j < numStages; j++) {
        // Each mission has a fail text and five short arrays, in the order described at
        // stageMissions.
        short code = in.readShort();
        missionFailTexts[i][j] = code;
        stageMissions[i][j] = new short[5][];
        for (int c = 0; c < 5; c++) {
          int items = in.readUnsignedByte();
          stageMissions[i][j][c] = new short[items];
          for (int k = 0; k < items; k++) {
            stageMissions[i][j][c][k] = in.readShort();
          }
        }
      }
    }
  }

  /**
   * Inside an open window, the window grows by len game minutes. Otherwise a new window starts
   * now, len minutes long, at rate 800. Either way the window never runs past tick 4280000.
   */
  public static void extendTimeWindow(int len) {
    if (Piece.clockTicks >= Piece.timeStart && Piece.clockTicks < Piece.timeStart + Piece.timeWindow)
      Piece.timeWindow += len * 1000;
    else {
      Piece.timeStart = Piece.clockTicks;
      Piece.timeWindow = len * 1000;
      Piece.windowRate = 800;
    }
    Piece.timeWindow = Math.min(535000 * 800 / 100 - Piece.timeStart,
        Piece.timeWindow);
  }

  private static void setClock(int day, int time24, int minutes) {
    dayIndex = day;
    // Hours count from 9:00, so setClock(d, 9, 0) gives Piece.clockTicks 0 and clockMinutes 540.
    time24 -= 9;
    Piece.clockTicks = (time24 * 60 + minutes) * 1000;
    clockMinutes = 9 * 60 + (time24 * 60 + minutes);
    // Day 1 at 9:00 gives totalMinutes 540; dayDone is true only on day 0.
    totalMinutes = dayIndex * 9 * 60 + time24 * 60 + minutes;
    dayDone = dayIndex == 0;
    dusk = false;
    Piece.timeWindow = 0;
    Piece.timeStart = 0;
  }

  /**
   * Only room play runs the clock, and an open wheel holds it except while a grade shows (wheel
   * states 10 and 12).
   */
  private static void advanceClock(long delta) {
    if (delta == 0 || (gameState != 6 && gameState != 5))
      return;
    if (wheelOpen && wheelState != 10 && wheelState != 12)
      return;
    // clockRatePercent() acts as a percentage, so 50 halves the time step.
    delta = clockRatePercent() * delta / 100;
    Piece.clockTicks += delta;
    playTime += delta;
    int prevClockMinutes = clockMinutes;
    clockMinutes = 9 * 60 + Piece.clockTicks / 1000;
    // Within the first minutes of a day (up to 9:05), resetDay runs while the minute has not
    // changed. From 18:00 the day ends once the player is idle and no script or check is pending.
    if (clockMinutes <= 545 && prevClockMinutes == clockMinutes)
      resetDay();
    else if (clockMinutes >= 18 * 60 && player.phase == 0 && !checkPending && !missionScriptRunning && (!wheelOpen || wheelState != 10)) {
      endDay();
      return;
    }
    int hour = clockMinutes / 60;
    int minute = clockMinutes - hour * 60;
    // A day spans 540 minutes, so totalMinutes runs on across days; day 2 at 10:30 gives 1080+90 =
    // 1170.
    totalMinutes = dayIndex * 9 * 60
        + (hour - 9) * 60 + minute;
  }

  /**
   * Closes any time window and sets the rate back to normal.
   */
  private static void resetTimeWindow() {
    Piece.timeStart = 0;
    Piece.timeWindow = 0;
    Piece.windowRate = 100;
  }

  /**
   * Runs once per day: clears the daily attempts and the time window and, unless a script is
   * changing the day, greets the new day with a message.
   */
  private static void resetDay() {
    if (!dayDone) {
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          dailyAttempts[i][j] = 0;
        }
      }
      resetTimeWindow();
      dayDone = true;
      Piece.enableDraw();
      if (!changingDay)
        showMessageAtPlayer(9, 214, 134);
    }
    dusk = false;
  }


    public static int[][] sharedTable;
    private static int[] keyBuffer = new int[4];
    private static boolean settingEnabled = false;
    private static boolean redrawAll = false;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static byte dirtyRectCount = 0;
    private static short viewOffsetX;
    private static short viewOffsetY;
    private static boolean viewChanged;
    private static Image[] images;
    private static short[][] spriteFrames;
    private static short[][] spriteParts;
    private static byte mapLayer;
    private static byte selectedLayer = -1;
    private static int scrollTimer;
    private static boolean inputBlocked;
    private static boolean textVisible;
    private static char[] textChars;
    private static byte[][] textLines;
    private static Image[] fontImages;
    private static short[][] glyphData;
    private static byte fontStyle;
    private static byte textColor;
    private static int menuIndex;
    private static int[] menuItems;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static boolean iconVisible;
    private static short[][] pathData;
    private static int pathLength;
    private static int pathIndex;
    private static int[] rewardIds;
    private static int itemTimer;
    private static int scoreValue;
    private static int bestScore;
    private static int bonusScore;
    /**
     * 1-based slot of the piece near enough to interact with, or 0 when none is.
     */
    public static int targetSlot = 0;
    /**
     * Set when the player moves, so the hint is refreshed once the move settles.
     */
    public static boolean hintDirty;

    /**
     * Starting a new day also restarts the event clock, so clockRatePercent measures from the
     * beginning of each day.
     */
    private static void startNextDay() {
        Piece.clockTicks = 0;
        dayIndex++;
    }

    // Value of the running event while its time window is open, 100 otherwise
    private static int clockRatePercent() {
        // The window is half-open, [timeStart, timeStart + timeWindow). Reading a value inside
        // it also sets Piece.showClock.
        if (Piece.clockTicks >= Piece.timeStart && Piece.clockTicks < Piece.timeStart + Piece.timeWindow) {
            Piece.showClock = true;
            return Piece.windowRate;
        }
        return 100;
    }

    /**
     * Returns the 1-based slot of the nearest interactive piece within radius tenths of a cell, or
     * 0 when none is that close. A piece one cell away lies at distance 100, inside radius 16's
     * limit of 257. On a tie, a piece with autoMove wins once some piece has been found.
     */
    private static int findNearestPiece(Piece piece, int radius) {
        int nearest = -1;
        int bestDist = radius * radius + 1;
        // positions are compared in tenths of a cell
        int pieceX = piece.tileX * 10 + piece.fineX;
        int pieceY = piece.tileY * 10 + piece.fineY;

        for (int i = 0; i <= maxSlot; ++i) {
            if (!objectSlotUsed[i])
                continue;
            Piece other = objectSlots[i];
            if (!other.equals(piece) && other.isInteractive()) {
                int dx = pieceX - (other.tileX * 10 + other.fineX);
                int dy = pieceY - (other.tileY * 10 + other.fineY);
                int dist = dx * dx + dy * dy;
                if (dist < bestDist || (dist == bestDist && other.autoMove && nearest >= 0)) {
                    nearest = i;
                    bestDist = dist;
                }
            }
        }
        return nearest + 1;
    }

    // kind holds the type in its high byte and the subtype in its low byte; returns 1-based slots
    private static int[] findPiecesByKind(int kind) {
        int[] found = new int[maxSlot + 1];
        int count = 0;
        byte type = (byte) (kind >> 8 & 0xff);
        byte subType = (byte) (kind & 0xff);
        for (int i = 0; i <= maxSlot; ++i) {
            if (objectSlotUsed[i] && objectSlots[i].type == type && objectSlots[i].subtype == subType) {
                found[count] = i + 1;
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Creates the eight actors, stores them by characterIndex, and makes the one matching
     * currentSkin the player.
     */
    private static void initActors() {
        actors = new Piece[8];
        for (byte i = 0; i < 8; i++) {
            Piece piece = Piece.obtain(1, i);
            actors[piece.characterIndex] = piece;
            addProgress(5);
        }
        player = actors[currentSkin];
        player.startPlay();
    }

    /**
     * Places the player at the entry for fromRoom and every other actor scheduled for this room
     * and hour at its spot; the rest leave (roomId -1). The camera then jumps to the player.
     */
    private static void placeActors(int room, int fromRoom) {
        int idx = clockMinutes / 60;
        idx -= 9;

        if (idx >= actorSchedule[0].length) {
            idx = 0;
        }

        player.placeAtSpot(false, fromRoom);
        player.roomId = (byte) room;

        for (byte i = 0; i < 8; i++) {
            Piece piece = actors[i];
            // Rows 0..7 hold the room for each actor at that hour, and rows 8..15 hold the spot
            // it should seek. The player-controlled piece is never moved here.
            if (actorSchedule[i][idx] == room && !piece.playerControlled) {
                piece.placeAtSpot(true, actorSchedule[8 + i][idx]);
                piece.roomId = (byte) room;
                addProgress(5);
            } else {
                piece.roomId = -1;
            }
        }

        moveCameraToCell(player.tileX, player.tileY, 0);
        markFullRedraw();
        refreshHint();
    }

    /**
     * Reads direction actions into an isometric step: 7, 9 and 2 move x back and 7, 8 and 0 move y
     * back, so 7 moves both. Walking covers 22 units per second. Select, action 30 (the agenda)
     * and back are handled in the same loop.
     */
    private static void updateMovement(long elapsed) {
        int dx;
        int dy;

        if (player.phase != 0 || missionScriptRunning || dusk)
            return;

        dx = 0;
        dy = 0;

        for (int i = 0; i < keyCount; ++i) {
            int key = pressedKeys[i];
            if (key == 7 || key == 9 || key == 2)
                dx--;
            if (key == 7 || key == 8 || key == 0)
                dy--;
            if (key == 8 || key == 10 || key == 3)
                dx++;
            if (key == 9 || key == 10 || key == 1)
                dy++;

            if (key == 16) {
                handleSelection();
                break;
            } else if (key == 30) {
                Piece.pushHudFlags();
                savedState = gameState;
                savedRoomHudShown = Piece.roomHudShown;
                gameState = 10;
                saveKeyTables();
                buildAgendaImage();
                setAgendaScreen((byte) 16);
            }

            if (key == 5) {
                openGameMenu();
                hintDirty = false;
            }
        }

        if (dx != 0 || dy != 0) {
            walkCarry += (int) elapsed;
            // walkCarry keeps the time not yet spent on a whole unit, so 65 ms gives 1 unit and
            // carries about 20 ms.
            int step = (22 * walkCarry) / 1000;
            walkCarry -= step * 1000 / 22;
            int total = Math.abs(dx) + Math.abs(dy);
            // The step is split in proportion to the key directions. On a diagonal with step 3,
            // each axis gets 1. The unused unit (45 ms) goes back into walkCarry so no distance
            // is lost.
            int moveX = dx * step / total;
            int moveY = dy * step / total;
            int remainder = step - (Math.abs(moveX) + Math.abs(moveY));
            walkCarry += remainder * 1000 / 22;

            player.steer(moveX, moveY);
            hintDirty = true;

            // When the player's sprite leaves the box from 17 to 159 by 22 to 198, the camera
            // recentres on the player over one second.
            short[] bounds = player.sprite.rect;
            int outside = 0;
            if (bounds[0] < 17)
                outside = 1;
            if (bounds[0] + bounds[2] > 159)
                outside = 1;
            if (bounds[1] < 22)
                outside = 1;
            if (bounds[1] + bounds[3] > 198)
                outside = 1;

            if (outside != 0) {
                moveCameraToCell(player.tileX, player.tileY, 1000);
            }
        }

        if (player.phase != 0)
            return;

        if (hintDirty) {
            refreshHint();
            hintDirty = false;
        }
    }

    /**
     * Select with nothing near opens the agenda. Near a character it opens the wheel or says why
     * not; near an object the player walks to it.
     */
    private static void handleSelection() {
        if (targetSlot == 0) {
            Piece.pushHudFlags();
            saveKeyTables();
            savedState = gameState;
            savedRoomHudShown = Piece.roomHudShown;
            gameState = 10;
            buildAgendaImage();
            setAgendaScreen((byte) 16);
            return;
        }

        Piece piece;

        piece = getObject(targetSlot);

        byte kindId;
        int arg;
        int speed;

        if (piece.autoMove) {
            // An autoMove piece opens the wheel once the first stat reaches that piece's
            // threshold, unless the ending is active.
            if (statLines[0][0] >= wheelThresholds[piece.characterIndex] && !endingFlag) {
                openWheel();
            } else {
                if (endingFlag) {
                    kindId = piece.characterIndex;
                    arg = piece.getNameText();
                    speed = 127;
                } else {
                    kindId = 9;
                    arg = 145;
                    speed = 128;
                }
                showMessageAtPlayer(kindId, arg, speed);
            }
            if (!greetedActors[piece.characterIndex]) {
                showMessage(piece.characterIndex, piece.getNameText(), piece.getGreetingText(), false);
                greetedActors[piece.characterIndex] = true;
            }
        } else {
            if (piece.type == 3)
                cameraMoveTime = -2;

            // The first object of type 3 or 4 chosen shows a hint once.
            if (objectHintPending && (piece.type == 3 || piece.type == 4)) {
                showMessage(9, 142, 147, false);
                objectHintPending = false;
            }

            moveCameraToCell(piece.tileX, piece.tileY, 800);

            player.beginMove(piece);
            resetFrameTimer();
        }
    }

    public static void refreshHint() {
        // Hints are updated only in gameState 6 and never while the wheel is open.
        if (wheelOpen || gameState != 6)
            return;

        Piece piece;
        int selected;

        // 16 tenths is 1.6 cells. targetSlot holds the 1-based slot, or 0 when no piece is close
        // enough.
        targetSlot = findNearestPiece(player, 16);
        if (targetSlot != 0) {
            piece = getObject(targetSlot);
            Piece.setFocus(piece);
            Piece.showMarker();
            selected = targetSlot;
        } else {
            Piece.hideMarker();
            selected = -1;
        }

        Piece.selectPiece(selected);
    }

    /**
     * Object id in slot 4 of the cell at x,y, or 0.
     */
    public static final short getCellObject(int x, int y) {
        return cellGrid[y][x][4];
    }

    /**
     * Empties the actor slot of a cell and refreshes the hint.
     */
    public static final void clearCellActor(int x, int y) {
        cellGrid[y][x][5] = 0;
        refreshHint();
    }

    /**
     * Loads the four option animations once, and the centre icon for the current skin every time,
     * freeing the old one first.
     */
    private static void initWheels() {
        if (wheelSlots == null) {
            wheelSlots = new Animation[4];
            wheelSlots[0] = Animation.load(24, null, null);
            wheelSlots[0].selectTrack(1);
            wheelSlots[1] = Animation.load(24, null, null);
            wheelSlots[1].selectTrack(1);
            wheelSlots[2] = Animation.load(24, null, null);
            wheelSlots[2].selectTrack(1);
            wheelSlots[3] = Animation.load(24, null, null);
            wheelSlots[3].selectTrack(1);
        }
        if (wheelIcon != null) {
            wheelIcon.free();
        }
        byte[] frames = { 2, 4, 1, 3 };
        byte[] params = new byte[1];
        params[0] = frames[currentSkin];
        wheelIcon = Animation.load(20, params, null);
    }

    /**
     * Requires initWheels to have run, because slots and wheelIcon are used without checks.
     */
    private static void openWheel() {
        wheelState = 0;
        wheelTimer = 200;
        wheelOpen = true;
        wheelRow = 0;
        selectedOption = 0;
        wheelOptionCount = 1;
        wheelSlots[0].selectTrack(0);
        wheelSlots[0].start();
        wheelIcon.selectTrack(wheelRow);
        iconVisible = true;
        labelId = -1;
        Piece.hideMarker();
        hintDirty = false;
        Piece piece;

        piece = getObject(targetSlot);

        piece.hold();
        Piece.hideSoftKeys();
        Piece.enableSelectKey();
        Piece.enableBackKey();
    }

    /**
     * Closes the wheel, clears its label panel and lets the character go.
     */
    private static void closeWheel() {
        wheelOpen = false;
        addDirtyRect(25, 64, 125, 16);
        Piece.hideMarker();
        Piece piece;

        piece = getObject(targetSlot);

        piece.idle();
        refreshHint();
        Piece.disableSelectKey();
        Piece.disableBackKey();
        refreshHint();
    }

    private static void finishAttempt() {
        Piece piece;

        // attemptGrade -1 means the attempt was not graded. A grade above 2 triggers its follow-up
        // move only the first time for each wheel cell, tracked in followUpDone.
        if (attemptGrade == -1) {
            piece = getObject(targetSlot);

            showMessage(piece.characterIndex, piece.getNameText(), 146, false);
        } else if (attemptGrade > 2 && !followUpDone[wheelRow][selectedOption]) {
            followUpDone[wheelRow][selectedOption] = true;
            short value;
            if ((value = wheelFollowUps[wheelRow][selectedOption]) != 64) {
                showMessageAtPlayer(player.characterIndex, wheelLabels[wheelRow + 1][selectedOption], value);
            }
        }

        wheelState = 11;
    }

    private static void updateWheelAnim(long elapsed) {
        // Every option position is queued for a repaint, since the wheel moves on every frame.
        for (int i = 0; i < wheelOptionCount; ++i) {
            short[] bounds;
            bounds = wheelSlots[i].rect;
            addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        // Timed states count wheelTimer down from 450 ms. Each state moves on when the timer
        // reaches exactly 0, which decayAnimTimer guarantees by clamping.
        switch (wheelState) {
        case 0:
            decayAnimTimer(elapsed);
            wheelOptionCount = 1;
            if (wheelTimer == 0) {
                wheelSlots[0].selectTrack(0);
                wheelSlots[0].start();
                wheelState = 6;
                labelId = wheelLabels[0][wheelRow];
                break;
            }
            break;
        case 1:
            decayAnimTimer(elapsed);
            if (wheelTimer == 0) {
                closeWheel();
                break;
            }
            break;
        case 2:
            if (wheelSlots[0].isPlaying()) {
                wheelSlots[0].update(elapsed);
                if (!wheelSlots[0].isPlaying()) {
                    wheelSlots[0].selectTrack(1);
                    break;
                }
                break;
            }
            decayAnimTimer(elapsed);
            // Opens the wheel. At wheelTimer 225 the radii are 25*225/450 = 12 and 50*225/450 = 25,
            // and the angle is 270*225/450 = 135.
            wheelHalfHeight = wheelMaxHalfHeight * (450 - wheelTimer) / 450;
            wheelHalfWidth = wheelMaxHalfWidth * (450 - wheelTimer) / 450;
            wheelAngle = 270 * (450 - wheelTimer) / 450;
            if (wheelTimer == 0) {
                wheelState = 7;
                wheelSlots[selectedOption].selectTrack(0);
                wheelSlots[selectedOption].start();
                if (wheelOptionUnlocked[wheelRow][selectedOption]) {
                    labelId = wheelLabels[wheelRow + 1][selectedOption];
                    Piece.enableSelectKey();
                    break;
                }
                labelId = 213;
                break;
            }
            break;
        case 3:
            decayAnimTimer(elapsed);
            wheelHalfHeight = wheelMaxHalfHeight * wheelTimer / 450;
            wheelHalfWidth = wheelMaxHalfWidth * wheelTimer / 450;
            // baseAngle was set to wheelAngle - 270 on cancel, so the angle starts at the
            // current position and returns to baseAngle.
            wheelAngle = baseAngle + 270 * wheelTimer / 450;
            if (wheelTimer == 0) {
                wheelState = 6;
                wheelOptionCount = 1;
                Piece.enableSelectKey();
                break;
            }
            break;
        case 4:
            decayAnimTimer(elapsed);
            // Goes from 0 at wheelTimer 450 to 270 at wheelTimer 0.
            wheelAngle = 270 - 270 * wheelTimer / 450;
            if (wheelTimer == 0) {
                wheelTimer = 450;
                labelId = -1;
                addDirtyRect(25, 64, 125, 16);
                if (wheelRow == 0) {
                    wheelState = 5;
                    break;
                }
                wheelState = 8;
                break;
            }
            break;
        case 5:
            decayAnimTimer(elapsed);
            wheelHalfHeight = wheelMaxHalfHeight * wheelTimer / 450;
            wheelHalfWidth = wheelMaxHalfWidth * wheelTimer / 450;
            if (wheelTimer == 0) {
                wheelState = 8;
                wheelTimer = 450;
                break;
            }
            break;
        case 6:
            updateSelector(elapsed);
            break;
        case 7:
            updateSpin(elapsed);
            break;
        case 8:
            decayAnimTimer(elapsed);
            if (wheelTimer == 0) {
                Piece piece;

                piece = getObject(targetSlot);

                Piece.difficulty = difficultyTable[piece.characterIndex][wheelOptionColumns[wheelRow][selectedOption]];
                Piece.difficulty++;
                int mode = 0;
                if (wheelRow == 1)
                    mode = 1;
                wheelState = 9;
                // Only the first five attempts per piece and column start a challenge. Later ones
                // go straight to finishAttempt without a grade.
                if (dailyAttempts[piece.characterIndex][wheelOptionColumns[wheelRow][selectedOption]] < 5) {
                    Piece.loadMiniAssets();
                    Piece.launchMiniGame(mode);
                    break;
                }
                attemptGrade = -1;
                finishAttempt();
                break;
            }
            break;
        case 9:
            break;
        case 10:
            decayAnimTimer(elapsed);
            Piece.showInfoPanel = true;
            if (wheelTimer == 0) {
                requestTriggerCheck();
                decayAnimTimer(elapsed);
                wheelHalfHeight = wheelMaxHalfHeight * 450 / 450;
                wheelHalfWidth = wheelMaxHalfWidth * 450 / 450;
                wheelAngle *= selectedOption;
                wheelAngle += 270;
                wheelAngle %= 360;
                wheelState = 12;
                wheelSlots[selectedOption].selectTrack(0);
                wheelSlots[selectedOption].start();
                labelId = wheelLabels[wheelRow + 1][selectedOption];
                Piece.enableSelectKey();
                Piece.enableBackKey();
                break;
            }
            break;
        case 11:
            // Waits for a nonzero frame time before applying the grade's effects. Grades 0..4
            // index gradeDeltas and gradeFlashes.
            if (elapsed != 0) {
                if (attemptGrade != -1) {
                    Piece piece;

                    piece = getObject(targetSlot);

                    piece.addCurrent(gradeDeltas[attemptGrade]);
                    piece.showOverhead(gradeFlashes[attemptGrade]);
                    ratingsShown = true;
                }
                wheelTimer = 4000;
                extendTimeWindow(25);
                wheelState = 10;
                Piece.showInfoPanel = true;
                break;
            }
            break;
        case 12:
            wheelState = 7;
            break;
        }
    }

    private static void paintWheels(Graphics graphics) {
        int i;
        int x;
        int y;
        int angle;
        switch (wheelState) {
        case 0:
        case 1:
        case 6:
            wheelSlots[0].draw(graphics, 88, 120);
            if (iconVisible)
                wheelIcon.draw(graphics, 88, 120);
            break;
        case 2:
            if (wheelAngle == 0) {
                wheelSlots[0].draw(graphics, 88, 120);
                wheelIcon.draw(graphics, 88, 120);
                return;
            } //  Rotating
        case 3:
        case 7:
            angle = wheelAngle;
            int stepAngle = 360 / wheelOptionCount;
            i = 0;
            while (i < wheelOptionCount) {
                // Horizontal offset uses wheelHalfWidth (up to 50) and vertical uses
                // wheelHalfHeight (up to 25). The trig helpers return values scaled by 1000.
                x = 88 + wheelHalfWidth * cosine(angle) / 1000;
                y = 120 + wheelHalfHeight * sine(angle) / 1000;
                wheelSlots[i].draw(graphics, x, y);
                wheelIcon.selectTrack(slotIconFrames[i]);
                wheelIcon.draw(graphics, x, y);
                angle += stepAngle;
                ++i;
            }
            break;
        case 4:
            angle = wheelAngle;
            stepAngle = 360 / wheelOptionCount;
            for (int j2 = 1; j2 < wheelOptionCount; ++j2) {
                x = 88 + wheelHalfWidth * cosine(angle) / 1000;
                y = 120 + wheelHalfHeight * sine(angle) / 1000;
                int slot = (selectedOption + j2) % wheelOptionCount;
                wheelSlots[slot].draw(graphics, x, y);
                wheelIcon.selectTrack(slotIconFrames[slot]);
                wheelIcon.draw(graphics, x, y);
                angle += stepAngle;
                if (angle > 270) {
                    angle = 270;
                }
            }
        case 5:
        case 8:
        case 9:
            x = 88 + wheelHalfWidth * cosine(270) / 1000;
            y = 120 + wheelHalfHeight * sine(270) / 1000;
            wheelSlots[selectedOption].draw(graphics, x, y);
            wheelIcon.selectTrack(slotIconFrames[selectedOption]);
            wheelIcon.draw(graphics, x, y);
            break;
        default:
            break;
        }
        if (labelId != -1) {
            graphics.setClip(0, 0, 176, 220);
            Piece.drawPanel(graphics, 25, 64, 125, 16);
            drawStringAt(graphics, labelId, 88, 70, 3);
        }
    }

    private static void unlockWheelOptions(int value) {
        for (int row = 0; row < wheelOptionColumns.length; ++row) {
            for (int col = 0; col < wheelOptionColumns[row].length; ++col) {
                if (wheelOptionColumns[row][col] != value)
                    continue;
                wheelOptionUnlocked[row][col] = true;
                endingFlag = false;
            }
        }
    }

    /**
     * Clamps at 0 so states can test wheelTimer == 0 even when a frame overshoots.
     */
    private static void decayAnimTimer(long elapsed) {
        wheelTimer = (int) (wheelTimer - elapsed);
        if (wheelTimer < 0) {
            wheelTimer = 0;
        }
    }

    private static void updateSelector(long elapsed) {
        Piece.enableBackKey();
        wheelSlots[0].update(elapsed);
        if (!wheelSlots[0].isPlaying()) {
            wheelSlots[0].selectTrack(0);
            wheelSlots[0].start();
            wheelIcon.selectTrack(wheelRow);
            iconVisible = true;
            labelId = wheelLabels[0][wheelRow];
            return;
        }
        if (iconVisible) {
            for (int i = 0; i < keyCount; ++i) {
                switch (pressedKeys[i]) {
                case 9:
                    wheelRow -= 2;
                case 8:
                    ++wheelRow;
                    if (wheelRow < 0) {
                        wheelRow += wheelOptionIcons.length;
                    }
                    wheelRow %= wheelOptionIcons.length;
                    wheelSlots[0].selectTrack(3);
                    wheelSlots[0].playOnce(false);
                    labelId = -1;
                    iconVisible = false;
                    addDirtyRect(25, 64, 125, 16);
                    // continue skips resetKeys, while break in the other cases reaches it.
                    continue;
                case 5: //  Cancel
                    wheelState = 1;
                    // With wheelTimer already 0, state 1 closes the wheel on the next update.
                    wheelTimer = 0;
                    break;
                case 16:
                    wheelState = 2;
                    wheelSlots[0].selectTrack(2);
                    wheelSlots[0].playOnce(false);
                    wheelTimer = 450;
                    baseAngle = 270;
                    wheelAngle = 0;
                    selectedOption = 0;
                    // The row length sets how many wheel slots are used, so it must not exceed the
                    // four slots. Unlocked options show their stored icon, and the others show 10.
                    wheelOptionCount = wheelOptionIcons[wheelRow].length;
                    for (int j = 0; j < wheelOptionCount; ++j) {
                        wheelSlots[j].selectTrack(1);
                        wheelSlots[j].restart();
                        if (wheelOptionUnlocked[wheelRow][j]) {
                            slotIconFrames[j] = wheelOptionIcons[wheelRow][j];
                        } else {
                            slotIconFrames[j] = 10;
                        }
                        Piece.disableSelectKey();
                    }
                    labelId = -1;
                    addDirtyRect(25, 64, 125, 16);
                    break;
                default:
                    continue;
                }
                resetKeys();
            }
        }
    }

    // spinning
    private static void updateSpin(long elapsed) {
        if (wheelAngle % 90 == 0) {
            for (int i = 0; i < wheelOptionCount; ++i)
                wheelSlots[i].update(elapsed);
            for (int i = 0; i < keyCount; ++i) {
                switch (pressedKeys[i]) {
                case 16: //  ENTER
                    if (wheelOptionUnlocked[wheelRow][selectedOption]) {
                        wheelSlots[selectedOption].selectTrack(2);
                        wheelSlots[selectedOption].restart();
                        wheelState = 4;
                        wheelTimer = 450;
                        baseAngle = 270;
                    }
                    resetKeys();
                    break;
                case 8:
                case 9:
                    wheelSlots[selectedOption].selectTrack(1);
                    wheelSlots[selectedOption].restart();
                    // Key 9 gives a net selectedOption of -1 and turns +9. Key 8 gives +1 and turns
                    // -9. The index wraps over the four slots.
                    --selectedOption;
                    angleStep = 9;
                    if (pressedKeys[i] == 8) {
                        angleStep = -9;
                        selectedOption += 2;
                    }
                    wheelAngle += angleStep;
                    selectedOption %= wheelSlots.length;
                    if (selectedOption < 0) {
                        selectedOption += wheelSlots.length;
                    }
                    labelId = -1;
                    addDirtyRect(25, 64, 125, 16);
                    Piece.disableSelectKey();
                    break;
                case 5: //  Cancel
                    wheelSlots[selectedOption].selectTrack(1);
                    wheelSlots[selectedOption].restart();
                    wheelState = 3;
                    wheelTimer = 450;
                    baseAngle = wheelAngle - 270;
                    labelId = -1;
                    addDirtyRect(25, 64, 125, 16);
                    resetKeys();
                }
            }
            return;
        } else {
            wheelAngle += angleStep;
            if (wheelAngle % 90 == 0) {
                angleStep = 0;
                wheelSlots[selectedOption].selectTrack(0);
                wheelSlots[selectedOption].start();
                // Once the wheel lands, an unlocked cell shows its label and enables select. Any
                // other cell shows label 213.
                if (wheelOptionUnlocked[wheelRow][selectedOption]) {
                    labelId = wheelLabels[wheelRow + 1][selectedOption];
                    Piece.enableSelectKey();
                } else {
                    labelId = 213;
                }
            }
        }
    }

    public static void recordAttempt() {
        byte result = -1;
        Piece piece;

        piece = getObject(targetSlot);

        dailyAttempts[piece.characterIndex][wheelOptionColumns[wheelRow][selectedOption]]++;
        if (dailyAttempts[piece.characterIndex][wheelOptionColumns[wheelRow][selectedOption]] <= 5)
            for (byte level = 0; result == -1; ++level) {
                if (gradeThresholds[level] >= Piece.result)
                    result = level;
            }
        attemptGrade = result;
        finishAttempt();
        if (result > 2) {
            byte col = wheelOptionColumns[wheelRow][selectedOption];
            highGradeCounts[piece.characterIndex][col]++;
        }
    }



    private static void endDay() {
        if (!dusk) {
            if (wheelOpen) {
                closeWheel();
            }

            dayDone = false;
            dusk = true;
            Piece.hideSoftKeys();

            showMessage(9, 214, 133, false);

        } else {
            if (gameState != 9) {
                roomIndex = -1;

                // The clock is held at 540 during changeRoom, then restored. 540/60 - 9 = 0 is the
                // first hour column used by placeActors.
                int savedClock = clockMinutes;
                clockMinutes = 540;
                changeRoom(0);
                clockMinutes = savedClock;

                startNextDay();
                dusk = false;
            }
        }
    }

    // The agenda swaps the key tables; loadStateAndResume puts these back.
    private static void saveKeyTables() {
        savedKeyTables = new Object[]{keyMap, keyTimings};
    }

    /**
     * Loads room n as loadCutsceneRoom does and places the actors for the hour. The room left (-1
     * at the start or on a new day) is the entry spot the player takes.
     */
    public static void changeRoom(int n) {
        // The pieces of the room left behind give up their slots before the new map takes some.
        for (int i = 0; i <= maxSlot; i++) {
            if (objectSlotUsed[i]) {
                Piece piece = objectSlots[i];
                unregisterObject(i + 1);
                if (piece.type != 1)
                    piece.release();
            }
        }
        showLoading();
        ensureLoaded();
        clearMap();
        addProgress(10);
        loadLevel(n, 0);
        setKeyTables(actionTable, roomKeyTimings);
        placeActors(n, roomIndex);
        roomIndex = n;
        releaseData();
        hideLoading();
        playTrack(roomNames[n]);
        resumeMusic();
        gameState = 6;
        resetFrameTimer();
    }







 private static int primaryCount;
 private static int secondaryCount;
 private static int tertiaryCount;
 private static boolean viewDirty;







 private static boolean running = true;

 private static boolean repaintEnabled = true;

 private static void updateActors() {
  Piece target = null;
  for(int i = 0; i < 8; i++) {
   Piece actor;
   if(!(actor = actors[i]).playerControlled && !actor.isBusy()) {
    byte wanted;
    if((wanted = scheduledRoom(actor.characterIndex)) != roomIndex && actor.roomId == roomIndex) {
     int[] ids;
     if((ids = findObjectsByType(2)) != null) {
      int j;
      for(j = 0; j < ids.length; j++) {
       target = getObject(ids[j]);
       // Setting j to ids.length ends the loop, and the loop's j++ then leaves it one past the
       // end, so the test below falls back to the first object only when no attrE matched.
       if(wanted == target.attrE) 
        j = ids.length;
      }
      // no matching target found: fall back to the first one
      if(j == ids.length)
       target = getObject(ids[0]);
      actor.beginMove(target);
     } 
    } else if(wanted == roomIndex && actor.roomId != roomIndex) {
     // Counts actors already at roomIndex; at most two are sent there.
     int j = 0;
     for(int k = 0; k < 8; k++)
      if(actors[k].roomId == roomIndex)
       j++;
     if(j < 2)
      actor.placeAtSpot(false, -2);
    } else if(actor.roomId == roomIndex) {
     int roll;
     if((roll = random.nextInt() % 100) < 0)
      roll = -roll;
     int col = 0;
     int row = -1;
     // Row characterIndex*2 of actorActionTable holds ascending thresholds; the first column whose
     // threshold is at least the roll (0..99) is chosen, and row characterIndex*2+1 gives that
     // column's action code.
     while(row == -1) {
      if(actorActionTable[actor.characterIndex * 2][col] >= roll) {
       row = col;
       continue;
      }
      col++;
     }
     int done = 0;
     while(done == 0) {
      short code;
      if((code = actorActionTable[actor.characterIndex * 2 + 1][row]) == -42) {
       actor.waitFor((random.nextInt() % 3 + 7) * 1000);
       done = 1;
      } else if(code == -41) {
       done = 1;
      } else if(code == -40) {
       while(done == 0) {
        int x = random.nextInt() % mapHeight;
        int y = random.nextInt() % mapWidth;
        if(x < 0)
         x = 0;
        if(y < 0)
         y = 0;
        if(isWalkable(x, y)) {
         try {
          actor.moveTo(x, y);
         } catch(Exception e) {}
          done = 1;
        }
       }
      } else {
       int[] ids;
       if((ids = findPiecesByKind(code)) != null && ids.length != 0) {
        target = getObject(ids[0]);
        try {
         actor.beginMove(target);
        } catch(Exception e) {}
         done = 1;
       }
      }
      if(done == 0 && --row < 0) {
       actor.waitFor((random.nextInt() % 3 + 7) * 1000);
       done = 1;
      }
     }
    }
   }
  }
 }

 // A piece may enter a cell of the map that has a floor and holds no blocking (mode 2) piece.
 public static boolean isWalkable(int x, int y) {
  if(x < 0 || y < 0 || y >= cellGrid.length || x >= cellGrid[0].length || cellGrid[y][x][2] < 0)
   return false;
  for(int k = 4; k < 6; k++)
   if(cellGrid[y][x][k] != 0 && getObject(cellGrid[y][x][k]).mode == 2)
    return false;
  return true;
 }

 private static byte scheduledRoom(int index) {
  int col = clockMinutes / 60;
  col -= 9;
  if(col >= actorSchedule[0].length)
   col = 0;
  return actorSchedule[index][col];
 }

 private static void spawnSprite(int slot, int type, int shape, int track, int tileX, int tileY) {
  if(type == -1)
   type = player.subtype;
  Piece piece;
  if((piece = Piece.obtain(1, type & 255)).sprite == null)
   piece.loadDefaultLook();
  piece.objectId = registerObject(piece);
  piece.setLook(shape);
  piece.setTile(tileX, tileY);
  piece.setFine(5, 5);
  piece.sprite.selectTrack(track);
  scriptSprites[slot] = piece;
 }

 private static void moveSprite(int slot, int x, int y) {
  scriptSprites[slot].moveTo(x, y);
 }

 private static void playSpriteAnim(int slot, int track) {
  Piece piece = scriptSprites[slot];
  piece.sprite.selectTrack(Math.abs(track));
  // A negative value runs track -value looping; a non-negative one plays it once.
  if(track < 0) {
   piece.sprite.start();
   return;
  }
  piece.sprite.playOnce(false);
 }

 private static void waitForSprite(int slot) {
  Piece piece = scriptSprites[slot];
  waitSlot = slot;
  if(!piece.sprite.isPlaying() || piece.sprite.getTrack() < 4)
   waitSlot = -1;
 }

 private static void walkSpriteTo(int slot, int id) {
  Piece piece = scriptSprites[slot];
  int[] ids;
  if((ids = findPiecesByKind(id)) == null)
   return;
  piece.beginMove(getObject(ids[0]));
 }

 private static void setSpriteDir(int slot, int state) {
  scriptSprites[slot].turnTo((byte)state);
 }

 private static void flashSprite(int slot, int value) {
  scriptSprites[slot].showOverhead(value);
 }

 private static void setAnimLoop(boolean loop) {
  startAnimation(1047, loop);
 }

 private static void startAnimation(int id, boolean loop) {
  int[] ids;
  Piece piece;
  if(!(piece = getObject((ids = findPiecesByKind(id))[0])).sprite.isPlaying()) {
   piece.sprite.selectTrack(1);
   piece.sprite.playOnce(loop);
  }
 }

 private static void spawnEffect(int slot, int code, int x, int y) {
  Piece piece = Piece.obtain(code >> 8 & 255, code & 255);
  effects[slot] = piece;
  piece.setTile(x, y);
  piece.setFine(5, 5);
 }

 private static void playEffectAnim(int slot, int track) {
  Piece piece;
  (piece = effects[slot]).sprite.selectTrack(Math.abs(track));
  if(track < 0) {
   piece.sprite.start();
   return;
  }
  piece.sprite.playOnce(false);
 }

 private static void removeEffect(int slot) {
  Piece piece;
  unregisterObject((piece = effects[slot]).objectId);
  cellGrid[piece.tileY][piece.tileX][4] = 0;
  piece.release();
  effects[slot] = null;
 }

 private static void startCutscene(int scene) {
  scriptPos = 0;
  scriptWait = 0;
  gameState = 16;
  waitSlot = -1;
  scriptSprites = new Piece[5];
  effects = new Piece[10];
  currentScript = null;
  Piece.showClock = false;
  Piece.hideHud();
  Piece.setFocus(null);
  Piece.hideMarker();
  // Only scenes 0..4 pick a script; any other scene leaves currentScript null, and runCutscene then
  // fails on its length.
  switch(scene) {
   case 0:
    currentScript = eventScript;
    break;
   case 1:
    currentScript = eventScript2;
    break;
   case 2:
    currentScript = eventScript3;
    break;
   case 3:
    currentScript = eventScript4;
    break;
   case 4:
    currentScript = eventScript5;
    break;
  }
  runCutscene(1);
 }

 private static void updateCutscene(long elapsed) {
  runCutscene((int)elapsed);
 }

 // Runs the current script: each opcode is followed by its arguments.
 private static void runCutscene(int elapsed) {
  scriptWait -= elapsed;
  updateAnimation(elapsed);
  updateScroll();
  // A zero-time call only refreshes the state and view; it never advances the script.
  if(elapsed == 0)
   return;
  if(currentScript == eventScript)
   checkSkipKey();
  // A positive scriptWait is a wait set by opcode 7; each call counts it down by the elapsed
  // time.
  if(scriptWait > 0)
   return;
  // While waitForSprite keeps waitSlot, the script stays blocked until that sprite stops playing
  // or is back below frame 4.
  if(waitSlot >= 0) {
   waitForSprite(waitSlot);
   return;
  }
  // A script without a closing 99 (the stage cut-scenes) goes back to room 0 as the intro's 99,4
  // does: its own room is not the player's.
  if(scriptPos >= currentScript.length) {
   clearSprites(false);
   gameState = 4;
   return;
  }
  // Opcodes that return hand control back until the next call, either to wait out scriptWait, to
  // wait for a sprite picked by waitForSprite, or to show a message. Opcodes that continue run at
  // once. Each case must advance scriptPos past exactly its own arguments.
  while(scriptPos < currentScript.length - 1) {
   int op;
   switch(op = currentScript[scriptPos++]) {
    case 1:
     clearSprites(true);
     loadCutsceneRoom(currentScript[scriptPos + 0]);
     scriptPos++;
     continue;
    case 44:
     ensureLoaded();
     continue;
    case 45:
     releaseData();
     continue;
    case 31:
     setAnimLoop(false);
     continue;
    case 21:
     showMessage(8, 162, currentScript[scriptPos + 0], false);
     scriptPos++;
     return;
     case 20:
      showMessage(9, 63, currentScript[scriptPos + 0], false);
      scriptPos++;
     return;
    case 26:
     showMessage(9, 197, currentScript[scriptPos + 0], false);
     scriptPos++;
     return;
    case 99:
     clearSprites(true);
     gameState = currentScript[scriptPos + 0];
     scriptPos++;
     return;
    case 22:
     showMessage(player.characterIndex, player.getNameText(), currentScript[scriptPos + 0], false);
     scriptPos++;
     return;
    case 24:
     showMessage(8, 162, player.getGreetingText(), false);
     return;
    case 23:
     openJournal(player.characterIndex, currentScript[scriptPos + 0]);
     scriptPos++;
     return;
    case 25:
     showMessage(8, 162, player.getFourthText(), false);
     return;
    case 7:
     setWaitTicks(currentScript[scriptPos + 0]);
     scriptPos++;
     return;
    case 2:
     panCamera(currentScript[scriptPos + 0], currentScript[scriptPos + 1], currentScript[scriptPos + 2], currentScript[scriptPos + 3], currentScript[scriptPos + 4]);
     scriptPos += 5;
     continue;
    case 10:
     spawnSprite(currentScript[scriptPos + 0], currentScript[scriptPos + 1], currentScript[scriptPos + 2], currentScript[scriptPos + 3], currentScript[scriptPos + 4], currentScript[scriptPos + 5]);
     scriptPos += 6;
     continue;
    case 11:
     moveSprite(currentScript[scriptPos + 0], currentScript[scriptPos + 1], currentScript[scriptPos + 2]);
     scriptPos += 3;
     continue;
    case 12:
     playSpriteAnim(currentScript[scriptPos + 0], currentScript[scriptPos + 1]);
     scriptPos += 2;
     continue;
    case 15:
     setSpriteDir(currentScript[scriptPos + 0], currentScript[scriptPos + 1]);
     scriptPos += 2;
     continue;
    case 14:
     walkSpriteTo(currentScript[scriptPos + 0], currentScript[scriptPos + 1]);
     scriptPos += 2;
     continue;
    case 16:
     flashSprite(currentScript[scriptPos + 0], currentScript[scriptPos + 1]);
     scriptPos += 2;
     continue;
    case 13:
     waitForSprite(currentScript[scriptPos + 0]);
     scriptPos++;
     return;
    case 42:
     spawnEffect(currentScript[scriptPos + 0], currentScript[scriptPos + 1], currentScript[scriptPos + 2], currentScript[scriptPos + 3]);
     scriptPos += 4;
     continue;
    case 40:
     playEffectAnim(currentScript[scriptPos + 0], currentScript[scriptPos + 1]);
     scriptPos += 2;
     continue;
    case 43:
     removeEffect(currentScript[scriptPos + 0]);
     scriptPos++;
     continue;
    default:
     continue;
   }
  }
 }

 private static void panCamera(int cellX, int cellY, int toCellX, int toCellY, long time) {
  moveCameraToCell(cellX, cellY, 10L);
  updateAnimation(10L);
  updateScroll();
  moveCameraToCell(toCellX, toCellY, time);
 }

 private static void loadCutsceneRoom(int room) {
  paused = true;
  roomIndex = -1;
  showLoading();
  ensureLoaded();
  clearMap();
  addProgress(10);
  loadLevel(room, 0);
  addProgress(90);
  releaseData();
  hideLoading();
  gameState = 16;
  Piece.hideHud();
  requestRecenter();
  updateScroll();
  markFullRedraw();
  resetFrameTimer();
 }

 private static void setWaitTicks(int ticks) {
  scriptWait = ticks;
 }

 private static void clearSprites(boolean keepEffects) {
  for(int i = 0; i < scriptSprites.length; i++) {
   Piece piece = scriptSprites[i];
   scriptSprites[i] = null;
   if(piece != null) {
    unregisterObject(piece.objectId);
    cellGrid[piece.tileY][piece.tileX][5] = 0;
    piece.release();
   }
  }
  for(int i = 0; i < effects.length; i++) {
   Piece piece = effects[i];
   effects[i] = null;
   if(keepEffects && piece != null) {
    cellGrid[piece.tileY][piece.tileX][4] = 0;
    unregisterObject(piece.objectId);
    piece.release();
   }
  }
  if(keepEffects)
   clearMap();
 }

 private static void skipCutscene() {
  scriptPos = currentScript.length - 2;
  scriptWait = -1;
  waitSlot = -1;
 }

 private static void checkSkipKey() {
  Piece.hideSoftKeys();
  for(int i = 0; i < keyCount; i++)
   if(pressedKeys[i] == 5) {
    skipCutscene();
    return;
   }
 }

 public Game(Display display) {
  canvasInstance = this;
  setFullScreenMode(true);
  running = true;
  gameState = 19;
 }
 public static void resetFrameTimer() {
  lastFrameTime = System.currentTimeMillis();
 }

 public final void run() {
  while(running) {
   long now = System.currentTimeMillis();
   if(lastFrameTime == 0L)
    lastFrameTime = now;
   long elapsed = now - lastFrameTime;
   lastFrameTime = now;
   // keep each frame at least 65 ms long
   if(elapsed > 0L)
    if(elapsed < 65L) {
     try {
      Thread.sleep(65L - elapsed);
      lastFrameTime += 65L - elapsed;
      elapsed += 65L - elapsed;
     } catch(Exception e) {}
    }
   gcTimer += elapsed;
   if(gcTimer >= 1000L) {
    gcTimer = 0L;
    System.gc();
   }
   // A gap over one second, as after a stall, is not simulated; held keys are dropped and the
   // update gets zero time.
   if(elapsed > 1000L) {
    elapsed = 0L;
    resetKeys();
   } 
   // canvasHidden is set while the canvas is hidden, which freezes state updates.
   if(!canvasHidden) 
    updateState(elapsed);
   if(running && repaintEnabled) {
    repaint();
    serviceRepaints();
   }
  }
 }
 public static void repaintCanvas() {
  if(canvasHidden)
   return;
  canvasInstance.repaint();
  canvasInstance.serviceRepaints();
 }

 public static void stopGame() {
  running = false;
  saveAndMute();
 }

 private static void resumeGame() {
  if(canvasHidden) {
   requestResume();
   canvasHidden = false;
  }
  resetFrameTimer();
 }

 public final void showNotify() {
  resumeGame();
 }

 private static void pauseGame() {
  if(!canvasHidden) {
   muteOnHide();
   canvasHidden = true;
  }
 }

 public final void hideNotify() {
  pauseGame();
 }

 public final void paint(Graphics graphics) {
  paintState(graphics);
 }
}
