import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas
        implements Runnable, PlayerListener {

    // rows of {action, key code, key code, ...}
    public static int[][] keyMap;

    // rows of {action, repeat delay, press start, held time}
    public static int[][] keyTimings;


    /**
     * Only the first keyCount entries are current; slots past that keep values from earlier ticks.
     */
    public static int[] pressedKeys = new int[4];

    public static int keyCount;


    /**
     * Actions currently held, in press order, at most 4. An action can sit here twice if two of
     * its keys are down.
     */
    private static int[] keyStack = new int[4];

    private static int keyStackSize;

    /**
     * Running sum of the durations passed to advanceTimers since the last reset; advanceTimers
     * compares it against the press start and held time in keyTimings.
     */
    private static int elapsedTicks;

    private static boolean paused = false;

    /**
     * Swallows exactly one press. The matching release still runs, which is harmless because
     * removeKey ignores actions that are not on the stack.
     */
    private static boolean ignoreNextKey = false;

    private static void pushKey(int key) {

        // A fifth simultaneous press is dropped silently, and its later release finds nothing to
        // remove.
        if (keyStackSize < 4) {

            keyStack[keyStackSize] = key;

            keyStackSize++;

        }

    }

    /**
     * Removes every copy of the action, so releasing one of two keys bound to the same action also
     * ends the hold of the other.
     */
    private static void removeKey(int key) {

        for (int i = 0; i < keyStackSize; i++) {

            if (keyStack[i] == key) {


                // Shifts the tail left by one; when i is the last slot the copy length is 0.
                System.arraycopy(keyStack, i + 1,
                        keyStack, i,
                        keyStackSize - 1 - i);


                if (keyStackSize > 0) {

                    keyStackSize--;

                }


                // Re-examines index i, because a later copy of the same action has just moved into
                // it.
                i--;

            }

        }

    }

    private static boolean containsKey(int key) {

        return indexOfKey(key) >= 0;

    }

    private static int indexOfKey(int key) {

        for (int i = 0; i < keyStackSize; i++) {

            if (keyStack[i] == key) {

                return i;

            }

        }

        return -1;
    }

    public final void keyPressed(int keyCode) {

        int keyState = -1;
        // Checked before the pause test, so a pending skip is used up by the first press even
        // while paused.
        if ( ignoreNextKey ) {

            ignoreNextKey = false;

            return;

        }
        // While paused, any press or release clears all held state. Keys held across a pause must
        // be pressed again.
        if(paused){resetKeys();return;}


        int keyFlag = 0;
        int action = -1;
        // Before any table is set, keys are ignored.
        if (keyMap == null) return;

        // The first row that lists the code wins. A code listed in two rows only ever maps to the
        // earlier row's action.
        for (int row = 0; row < keyMap.length; row++) {

            // Column 0 is the action, so the key codes start at column 1.
            for (int col = 1; col < keyMap[row].length; col++) {

                if (keyCode == keyMap[row][col]) {

                    keyFlag = 1;

                    action = keyMap[row][0];

                    break;

                }

            }

            if (keyFlag == 1) break;

        }

        keyState = action;

        // -1 marks an unmapped key, so a row whose action is -1 could never be pushed.
        if (keyState != -1) pushKey(keyState);

    }

    public final void keyReleased(int keyCode) {

        int keyState = -1;
        // Releases are not skipped by ignoreNextKey, only presses.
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

        keyState = action;

        if (keyState != -1) {

            // Uses the same first-match lookup as keyPressed, so a release removes the action its
            // press pushed.
            removeKey(keyState);

        }

    }

    /**
     * keyTimings rows are left untouched. Stale start and held values simply stop matching once
     * the time moves on.
     */
    public static void resetKeys() {

        keyStackSize = 0;

        keyCount = 0;

        elapsedTicks = 0;

    }

    /**
     * Both tables are kept by reference. advanceTimers writes columns 2 and 3 of the timing rows
     * in place, so a table handed in twice keeps its earlier state.
     */
    public static void setKeyTables(int[][] bindings, int[][] timings) {

        keyMap = bindings;

        keyTimings = timings;

        // Clears held actions so a key pressed under the old bindings is not reported under the
        // new ones.
        resetKeys();

    }

    // Collects the held actions into pressedKeys; an action held on from the last
    // tick is only reported again once it has been held past its repeat delay.
    private static void advanceTimers(long durationOfKeyPressed) {

        // The time before this tick's duration is added. It is compared below against each row's
        // press start plus held time.
        int time = elapsedTicks;

        // The long is narrowed to int, so durations beyond the int range wrap.
        elapsedTicks += (int) durationOfKeyPressed;

        keyCount = 0;

        // With no timing table, every held action is reported on every tick, including duplicates,
        // in press order.
        if (keyTimings == null) {

            keyCount = keyStackSize;

            System.arraycopy(keyStack, 0, pressedKeys, 0, keyStackSize);

            return;

        }

        // Reports come out in table order, not press order. Once 4 are collected, later rows are
        // dropped for this tick.
        for (int i = 0; i < keyTimings.length; i++) {

            int keyCode = keyTimings[i][0];
            int threshold = keyTimings[i][1];
            int startTime = keyTimings[i][2];
            int heldTime = keyTimings[i][3];
            if (containsKey(keyCode)) {

                boolean flag;

                // The row was updated on the previous tick exactly up to that tick's start, so the
                // action has been held without a break.
                if (startTime + heldTime == time) {

                    keyTimings[i][3] = keyTimings[i][3] + (int) durationOfKeyPressed;

                    // Tests the held time from before this tick. With delay 500 and ticks of 100,
                    // the press is reported at once, and again on the sixth tick after it, then on
                    // every tick. A negative delay never repeats; a delay of 0 repeats every tick.
                    flag = heldTime >= threshold && threshold >= 0;

                } else {

                    // A new press, or a hold that was broken: the clock restarts at the end of
                    // this tick and the action is reported once.
                    keyTimings[i][2] = elapsedTicks;

                    keyTimings[i][3] = 0;

                    flag = true;

                }

                if ((flag) && (keyCount < 4)) {

                    pressedKeys[keyCount++] = keyCode;

                }

            }

        }

    }

    private static boolean clearBackground;
    private static int backColor;
    private static int firstDirtyRow = 0;
    private static boolean dataReady = false;

    private static Image backgroundImage;
    private static Graphics screenGraphics;

    private static short[][] dirtyRects = new short[30][4];
    private static byte currentMode = 0;

    private static short bufferWidth;
    private static short bufferHeight;

    private static short cursorX;
    private static short scrollY;
    private static boolean dirty;
    private static int animFrame;
    private static int animTick;
    private static long animTime;

    private static int countQ;
    private static int countR;
    private static int countS;
    private static int countT;
    private static int countU;
    private static int countV;
    private static int countW;

    private static short[][] imageInfo;
    private static Image[] icons;

    private static short[][] cellTypes;
    private static short[][] cellStates;
    private static short[][][] cellGrid;

    private static byte mapWidth;
    private static byte mapHeight;

    public static int cameraX2;
    public static int cameraY3;

    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static byte currentRoom = -1;
    private static int hp;
    private static int moveCount;
    private static int cooldown;
    private static int lives;
    private static int ammo;
    private static boolean dirty2;
    private static boolean allowShared;
    private static byte[][] missionNames;

    private static char[] charTable;
    private static int currentGlyph;
    private static int charCount;
    private static int cameraX;
    private static byte[][] cellIndex;
    private static Image[] dialogImages;
    private static int cameraY2;
    public static int dialogState;
    private static char[] punctuation = {'.',',',';',':','?','!'};

    private static short[][] enemyData;
    private static int frameCounter;
    private static byte[][] dictEntries;
    private static byte[] dictWidthCache;
    private static byte dirX;
    private static byte[][] objectRows;
    private static byte[] objectCols;
    private static byte currentLevel;
    private static byte[][] enemyRows;
    private static byte[][] itemRows;
    private static byte[][][] animFrames;
    private static byte[] animCols;
    private static byte[] animRows;
    private static int cooldown2;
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

    private static boolean dataLoaded;

    private static short[][][] animFrames2;

    private static short bossHp;
    private static short[] bossX;
    private static short[] animDelays;

    private static short[][] bossRows;
    private static int actionTimer;
    private static int bossPhase;
    private static boolean canRewind;
    private static boolean flagA;
    private static int lastAction = -1;
    private static int lastKeyTime;

    private static Piece[] npcs;
    private static boolean[] npcAlive;

    private static int maxSlot;

    private static Piece[] activeObjects;
    private static int activeCount;
    private static Piece[] debrisList;
    private static int debrisCount;

    private static int currentSprite;

    public static Player musicPlayer;
    private static boolean flagB;

    public static boolean hasSave = false;

    private static short[][] keyTableA = {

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
     * Column 0 holds Canvas key codes: digits 48 to 57, star 42, pound 35, and negative device
     * codes.
     */
    private static short[][] keyTableB = {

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
     * Same layout as keyMap: an action, then the key codes that trigger it.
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
     * Same layout as keyMap. The digit keys 49 to 57 map to actions 12 to 20.
     */
    public static int[][] menuTable = {

            {12, 49},
            {13, 50},
            {14, 51},
            {15, 52},
            {16, 53},
            {17, 54},
            {18, 55},
            {19, 56},
            {20, 57},

            {5, -7}
    };


    /**
     * Same layout as keyTimings rows, with start and held time at 0. Actions with delay 0 repeat
     * every tick while held; those with 500 repeat only after a long hold.
     */
    public static int[][] roomTable = {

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
     * keyTimings layout. The actions 0 to 3 repeat after 300 of held time.
     */
    public static int[][] itemTable = {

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
     * keyTimings layout. Action 16 appears twice, so once each of its rows has been through a tick
     * it is reported twice, in different pressedKeys slots.
     */
    public static int[][] roomInfo = {

            {12, 500, 0, 0},
            {13, 500, 0, 0},
            {14, 500, 0, 0},
            {15, 500, 0, 0},
            {16, 500, 0, 0},
            {17, 500, 0, 0},
            {18, 500, 0, 0},
            {19, 500, 0, 0},
            {20, 500, 0, 0},

            {16, 500, 0, 0},

            {5, 500, 0, 0}
    };


    public static Game canvasInstance;

    public static int gameState;
    private static int menuScroll;
    private static int deadline;

    private static boolean flagC = true;
    private static boolean flagD = true;
    private static long lastFrameTime;
    private static boolean debugMode = false;
    private static boolean flagF = false;

    public static Image logoImage;

    public static int[] speeds = {21, 21, 23, 25};
    public static int[] soundIds = {256, 262, 257, 258};
    private static int saveLevel = -1;

    private static int maxScroll;
    private static int menuHeight;

    private static boolean flagG = false;
    public static boolean isPaused = false;
    public static boolean demoMode = false;
    public static String statusText = "";
    public static boolean isGameOver = false;

    private static int healthMax = 25;
    private static int headerHeight = 50;
    private static byte[][] collisionRows;
    private static byte[][] stageIndex2;
    private static short[][] arrowTargets;
    private static short[][] arrowSteps;
    private static boolean[][] collisionMap;
    private static boolean[][] lockedRooms;
    private static int animState;
    private static int animTimer;
    public static boolean autoPlay;
    private static boolean endingFlag;
    private static int actionIndex;
    public static int fadeLevel;
    private static int actionLimit;
    private static int actionOffset;
    private static int angleStep = 0;
    private static int curRadiusX;
    private static int curRadiusY;
    private static int baseAngle;
    private static Animation[] slots;
    private static Animation currentSound;

    private static int[] keyTimers = new int[4];

    private static boolean flagI;
    private static int labelId;

    private static short[] thresholds;
    private static byte[][] lineData;

    private static final byte[] offsetDeltas = new byte[]{-3, -2, 0, 5, 8};

    private static final byte[] levelThresholds = new byte[]{1, 30, 50, 80, 100};

    private static final byte[][] transitionTable = new byte[][]{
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
     * Rows come in pairs of equal length. The first row of each pair rises to 100, and its entries
     * line up by index with the row after it.
     */
    public static final short[][] enemyTable = new short[][]{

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

    public static Random random;


    private static final int[] keyCodes2 = {0x1102, 0x1102, 0x1103, 0x1101, 0x1101};

    private static byte[][] dayFlags;
    private static byte actionType;

    public static int frameCount = 0;

    private static short[][][][] animationFrames;
    private static short[][] animData;
    private static short[][][] stageData;
    private static int stageIndex;

    private static boolean[] stageDone;
    private static short[] scriptCode;

    private static int hintY;
    private static long[] timers;
    private static byte[][] itemSlots;

    private static byte[][] counters;
    private static int columns;
    private static int[] cueBuffer;

    private static short fontHeight;
    private static short menuY;

    private static int lastItem;
    private static byte[] itemOwners;
    private static int cueCount;

    public static boolean isDebug;
    public static boolean isFullscreen;

    private static int chainIndex;
    private static boolean flagJ;

    private static int condPos;
    private static int condEnd;

    public static Piece selectedPiece;

    public static int actionTypeDummy = 0;
    public static int currentSkin = 0;
    private static int scriptStep;
    public static boolean hasAudioCue;
    public static boolean hasAudioCueDummy;
    public static int cursorIndex;

    private static Piece[] pieceList;
    private static boolean flagK;
    private static boolean[] flagsE;
    public static boolean[] actorFlags;

    public static short[] keyCodes = new short[]{0x74, 0x75, 0x72, 0x73, 0x6E, 0x6F, 0x70, 0x71};

    public static int introTimeout = -1;

    public static boolean busy = false;

    public static int keyHoldTime = 0;

    public static int savedFlag = 0;

    public static int menuCount = 0;

    public static int menuScroll2 = 0;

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
    public static int blinkCount = 0,       blinkMax             = 0;

    public static Image overlayImage = null;
    public static int[] colorTable;


    /**
     * Colours as 0xRRGGBB ints; 16777215 is 0xFFFFFF.
     */
    public static final int[] palette = {
            16777215, 12311825, 4495684, 16777181, 8947763,
            16777215, 16768494, 13408597, 16768494, 10048870,
            10066329, 7829367, 5592405, 8947848, 5592405,
            16777215, 6697915, 8934775, 15658751, 4473975,
            10079470, 7846877, 5605546, 7846877, 5601160
    };

    public static Animation[] headerSprites;

    private static Animation currentNpc;
    private static int lastEventTime;


    private static boolean flagH = false;
    private static boolean clearOnLoad;
    private static int selectionIndex;

    private static int[] menuColors = {16777181, 15628117, 11197951, 2258875, 16768494, 10048870};
    private static int[][] costTable = {
            {10000, 6000, 2},
            {10000, 6000, 2},
            {10000, 6000, 2},
            {10000, 6000, 2}
    };

    private static int layoutY;

    public static boolean hasBonus;
    public static int[][] dialogTable;

    public static int activeCount2;
    public static boolean[] defeated;
    public static int activeCount3;

    public static int clockMinutes = 0;
    public static int dayIndex     = 0;
    public static int lineWidth    = 0;

    public static boolean dayDone = false;
    public static boolean dusk = false, flagP3 = false;

    public static int currentScreen = 16;
    public static int bonusActive = 0;

    public static int lastInputTime = 0, hoverY = 0;

    public static byte eventType = 0;

    public static int textFlags = 0;

    public static int     lineHeight   = 10;

    private static int scrollOffset;

    public static Animation cursorSlot = null;

    public static int hoverIndex = 0;

    private static short focusOffset = 0;

    private static int focusTimer;

    private static int[] focusRows;
    private static int focusCount;

    private static short focusId;
    private static Piece[] focusItems;

    private static int focusState;


    public static final short[] focusKeys = {

            0x0f00, 0x0f03, 0x0f02, 0x0f01
    };


    private static Object[] focusData;

    private static int contentHeight;

    private static Animation focusTarget;

    private static int drawY;
    private static Image logoImage2;



    public static Piece[] leftItems;
    public static Piece[] effects;

    public static int leftIndex = 0;
    public static int rightIndex = 0;
    public static int lastIndex = -1;
    public static int[] currentScript;

    private static final byte[] ANIM_KIND_TABLE = {
            0,
            1, 1, 1, 1, 1, 1, 1, 1, 1
    };


    private static long gcTimer = 0L;

    /**
     * 46 entries equal to 1000 times the cosine of 2 degrees per index: index 30 is cos 60
     * degrees, giving 500, and index 45 is 0.
     */
    private static short[] timeCurve = {
            1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939,
            927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743,
            719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438,
            406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69,
            34, 0
    };

    private static long stageTimer = 0L;
    private static Image backgroundImage2 = null;

    private static int[][] highScores = {
            {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

    private static int[] defaultPage = {92, 92, 92, 92};

    public static String[] roomNames = {"/Office_entrance", "/Boss_room", "/Maketing_room", "/Network_room", "/Trainee_room"};
    public static boolean flagQ3 = false;
    public static Object[] roomObjects;


    public static int[] eventScript = new int[]{

            1, 0, 2, 4, 4, 4, 4, 3000, 10, 0, 263, 0, 2, 8, 5, 14, 0, 1025, 44, 42,
            0, 1047, 3, 4, 45, 40, 0, -1, 7, 2000, 21, 186, 7, 1000, 21, 61, 7,
            1000, 21, 187, 10, 2, -1, 0, 2, 1, 6, 11, 2, 2, 6, 13, 2,
            2, 4, 4, 2, 5, 1000, 7, 1000, 25, 7, 1000, 24, 7, 1000, 99, 4
    };


    public static int[] eventScript2 = new int[]{

            1, 1, 2, 7, 4, 4, 4, 3000, 10, 0, 256, 1, 2, 4, 4, 10, 1, 258, 0, 2,
            3, 4, 10, 2, 259, 0, 2, 5, 4, 12, 0, -33, 12, 1, -33, 12, 2, -33, 7, 5000,
            26, 301, 7, 3000, 1, 4, 2, 5, 7, 6, 6, 3000, 10, 0, 257, 0, 3, 6,
            6, 44, 42, 0, 1047, 7, 6, 42, 1, 1047, 7, 5, 42, 2, 1047, 6, 7, 42,
            3, 1047, 5, 7, 42, 4, 1047, 4, 6, 42, 5, 1047, 4, 5, 45, 40,
            0, -1, 40, 1, -2, 7, 200, 40, 2, -1, 40, 3, -2, 7, 200,
            40, 4, -1, 40, 5, -2, 7, 200, 16, 0, 4353, 7, 6000, 26, 302, 7, 3000
    };


    public static int[] eventScript3 = new int[]{

            1, 1, 2, 7, 4, 4, 4, 3000, 10, 0, 262, 1, 2, 4, 4, 10, 1, 256, 0, 2,
            3, 4, 10, 2, 256, 0, 2, 5, 4, 10, 3, 257, 0, 3, 4, 7, 12, 1, -33,
            12, 2, -33, 11, 0, 4, 5, 13, 0, 12, 0, 27, 13, 0, 7, 2000,
            26, 395, 11, 0, 4, 4, 13, 0, 12, 0, -27, 7, 1000, 26, 396, 7,
            1000, 11, 3, 1, 2, 13, 3, 15, 3, 2, 14, 3, 1037, 13, 3, 7,
            4000, 1, 4, 10, 0, 260, 0, 3, 5, 7, 10, 1, 261, 0, 2, 5,
            6, 6, 7, 500, 16, 2, 4354, 7, 500, 16, 0, 4354, 7, 500, 16,
            0, 4354, 16, 1, 4354, 16, 2, 4354, 7, 6000, 1, 3, 2, 4, 5, 4, 7,
            3000, 10, 0, 259, 0, 2, 4, 6, 44, 42, 0, 1047, 4, 7, 45, 7, 1000, 40,
            0, -1, 7, 3000, 26, 397, 7, 2000
    };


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


    public static int[] eventScript5 = new int[]{

            1, 2, 2, 8, 5, 6, 5, 2000, 10, 0, 258, 1, 3, 6, 6, 44, 42, 0, 1047, 7,
            6, 42, 1, 1047, 8, 4, 42, 2, 1047, 6, 4, 42, 3, 1047, 5, 6, 42, 4, 1047, 4,
            5, 42, 5, 1047, 4, 4, 45, 7, 1200, 26, 585, 40, 0, 1, 40, 2, -2, 7,
            200, 40, 4, -1, 40, 1, -1, 7, 200, 40, 3, -1, 40, 5, -2, 7, 3000,
            40, 0, 1, 7, 1000, 12, 0, 34, 7, 1000, 43, 0, 7, 3000
    };


}
