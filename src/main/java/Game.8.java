import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Game
extends Canvas
implements Runnable, PlayerListener {
    public static int[][] levelGrid;
    public static int[] pressedKeys = new int[4];
    public static int keyCount;
    private static int[] keyStates = new int[4];
    private static boolean dialogStarted = false;
    private static boolean interactStarted;
    private static boolean playerBusy = false;
    private static byte eventPhase = 0;
    private static long interactTimer;
    private static Image[] cells;
    private static boolean npcMoving;
    private static byte[][] textData;
    private static byte[][] messages;
    private static short[][] enemyStats;
    private static byte dirX;
    private static byte[][][] sprites;
    private static boolean interactCooldown;
    public static Player musicPlayer;
    public static int[][] actionTable = new int[][]{{0, 51}, {1, 55}, {2, 49}, {3, 57}, {7, -1, 50}, {8, -4, 54}, {9, -3, 52}, {10, -2, 56}, {16, -6, 53, -5}, {5, 48, -7}, {30, 42}};
    public static int[][] itemTable = new int[][]{{0, 300, 0, 0}, {1, 300, 0, 0}, {3, 300, 0, 0}, {2, 300, 0, 0}, {7, 0, 0, 0}, {8, 0, 0, 0}, {9, 0, 0, 0}, {10, 0, 0, 0}, {16, 500, 0, 0}, {5, 500, 0, 0}};
    public static int gameState;
    private static int chunkGridX;
    private static int chunkGridY;
    private static int chunkGridR;
    public static boolean openLinkOnExit = false;
    public static String linkUrl = "";
    private static int limitLow = 25;
    private static int limitHigh = 50;
    private static short[][] doors;
    private static int doorCount;
    private static short[][][] messageSlots;
    private static boolean[] missionNames;
    private static long[] stageDone;
    private static int[] slotIndices;
    private static short missionHeaderId;
    public static Piece player;
    private static Piece[] actors;
    public static boolean dialogActive2 = false;
    public static int[] statColors;
    public static final int[] teamStats = new int[]{16777215, 12311825, 4495684, 16777181, 8947763, 16777215, 16768494, 13408597, 16768494, 10048870, 10066329, 7829367, 5592405, 8947848, 5592405, 16777215, 6697915, 8934775, 15658751, 4473975, 10079470, 7846877, 5605546, 7846877, 5601160};
    public static Animation[] headerSprites;
    public static boolean hasBonus;
    public static int[][] dialogTable;
    public static int statCount;
    public static boolean[] statVisible;
    public static int clockMinutes = 0;
    public static int levelIndex = 0;
    public static int currentScreen = 16;
    public static int bonusActive = 0;
    public static int hoverY = 0;
    public static int lastInputTime = 0;
    public static byte eventType = 0;
    public static int textFlags = 0;
    public static int lineHeight = 10;
    private static int layoutY;
    public static Animation arrowSlot = null;

    /**
     * Stops the game before asking the platform to open linkUrl. Any exception from the request is
     * ignored.
     */
    private static void openLink() {
        if (openLinkOnExit) {
            GameContext.stop();
            try {
                ((MIDlet)GameContext.midlet).platformRequest(linkUrl);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    private static void paintMissionMenu(Graphics graphics) {
        int n = Game.getLineSpacing();
        Game.drawMenuRow(graphics, 102, -1, 0, true);
        int n2 = 3 * n + 19 + n;
        Game.drawStringAt(graphics, missionHeaderId, 88, n2 + 2, 17);
        int n3 = n2 + 2 * n;
        int n4 = 209 - n3;
        int n5 = -hoverY;
        // n5 is the entry's line position relative to the top of the view, starting at -hoverY.
        // Entries wholly above are skipped, and an entry cut by the top is drawn from line -n5.
        // The loop stops once the 209 px budget is spent.
        for (int i = 0; i < messageSlots.length && n4 > 0; ++i) {
            boolean bl = false;
            if (missionNames[i]) continue;
            short[] sArray = messageSlots[i][4];
            short s = sArray[0];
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
            // Each entry counts its wrapped lines plus one gap line, and a completed stage adds 2
            // more. This must match the counting in prepareMissionMenu, or scrolling will stop too
            // early or run past the end.
            n5 += n6 + 1;
            if (stageDone[i] != 0L) {
                if (n5 > 0 && n4 > n) {
                    Game.drawStringAt(graphics, 99, 32, n3, 0);
                    bl = true;
                    n3 += n;
                    n4 -= n;
                }
                if (n5 > -1 && n4 > n) {
                    Game.drawNumberAligned(graphics, Piece.formatClock((int)stageDone[i]), 32, n3, 0);
                    bl = true;
                    n3 += n;
                    n4 -= n;
                }
                n5 += 2;
            }
            // The gap line is only spent when something was drawn, or when the entry ends exactly
            // at the top of the view.
            if (!bl && n5 != 1) continue;
            n3 += n;
            n4 -= n;
        }
        int n7 = 0;
        // Bit 1 shows the up arrow when scrolled down, and bit 8 the down arrow while more lines
        // remain below.
        if (hoverY > 0) {
            n7 |= 1;
        }
        if (hoverY < layoutY) {
            n7 |= 8;
        }
        Game.drawCornerIcons(graphics, n7, 32, 19 + lineHeight + 3 * n, 113, 190 - (lineHeight + 3 * n));
    }

    /**
     * layoutY becomes the furthest the list can scroll: total lines minus the lines that fit. With
     * spacing 12 the view is (190 - 48 - 24) / 12 = 9 lines, so 15 lines of content give layoutY =
     * 6. It is never below 0.
     */
    private static void prepareMissionMenu() {
        System.out.println("prepareMissionMenu");
        hoverY = 0;
        layoutY = 0;
        // Entries flagged in missionNames are skipped here and in paintMissionMenu alike.
        for (int i = 0; i < messageSlots.length; ++i) {
            if (missionNames[i]) continue;
            short[] sArray = messageSlots[i][4];
            short s = sArray[0];
            layoutY += Game.countLines(s, 113) + 1;
            if (stageDone[i] == 0L) continue;
            layoutY += 2;
        }
        int n = 190 - 4 * Game.getLineSpacing();
        int n2 = n - 2 * Game.getLineSpacing();
        System.out.println(new StringBuffer().append("Preparing : h = ").append(n2).toString());
        layoutY -= n2 / Game.getLineSpacing();
        if (layoutY < 0) {
            layoutY = 0;
        }
    }

    /**
     * Keeps hoverY within 0..layoutY, so prepareMissionMenu must run first to set layoutY.
     */
    private static void scrollMissionMenu(int n) {
        Game.hoverY += n;
        if (hoverY < 0) {
            hoverY = 0;
        }
        if (hoverY > layoutY) {
            Game.hoverY = layoutY;
        }
    }

    /**
     * lineHeight is taken from the arrow sprite's frame height, so this must run before any menu
     * layout that uses lineHeight.
     */
    private static void loadMenuImages() {
        arrowSlot = Animation.load(22);
        arrowSlot.play(5);
        lineHeight = arrowSlot.bounds[3];
        headerSprites = new Animation[5];
        short[] sArray = new short[1];
        for (int i = 0; i < 5; ++i) {
            sArray[0] = (short)(4096 + i);
            headerSprites[i] = Animation.loadVariant(22, null, sArray);
        }
    }

    /**
     * Any id other than 17, 18 or 19 falls back to the main menu (16) and resets its cursor,
     * timers and Piece state. The action and item tables are reapplied on every switch.
     */
    private static void setScreen(byte n) {
        switch (n) {
            case 17: {
                break;
            }
            case 18: {
                Game.prepareMissionMenu();
                break;
            }
            case 19: {
                bonusActive = 0;
                hoverY = 0;
                break;
            }
            default: {
                n = 16;
                textFlags = 0;
                lastInputTime = 0;
                eventType = 17;
                Piece.resetAll();
                Piece.enableItem3();
                Piece.enableItem4();
            }
        }
        currentScreen = n;
        Game.applyTables(actionTable, itemTable);
        Piece.inMiniGame = false;
    }

    /**
     * Input is processed even when gameState is not 10; only the item toggling below is skipped
     * then.
     */
    private static void updateGame(long l) {
        textFlags += (int)l;
        Piece.showLeft = false;
        Piece.showRight = false;
        Piece.inMiniGame = false;
        Game.processInput();
        if (gameState != 10) {
            return;
        }
        switch (currentScreen) {
            case 17: 
            case 18: 
            case 19: {
                Piece.disableItem3();
                break;
            }
            default: {
                Piece.enableItem3();
            }
        }
        Piece.enableItem4();
    }

    /**
     * Back on the main menu calls finishLoading; back on any sub-screen returns to the main menu.
     */
    private static void handleBackKey() {
        Piece.resetFlags();
        switch (currentScreen) {
            case 16: {
                Game.finishLoading();
                return;
            }
            case 17: 
            case 18: 
            case 19: {
                Game.setScreen((byte)16);
            }
        }
    }

    private static void processInput() {
        // textFlags accumulates elapsed time from updateGame. Input is ignored until 250 units
        // have passed since the last accepted press, which debounces held keys.
        if (textFlags - lastInputTime < 250) {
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
            // The timestamp is only set inside the loop, so a frame with no keys held does not
            // restart the debounce.
            lastInputTime = textFlags;
        }
        // Back takes precedence over every other key and ends handling for this frame.
        if (bl4) {
            Game.handleBackKey();
            return;
        }
        switch (currentScreen) {
            case 16: {
                if (bl2) {
                    eventType = (byte)(eventType - 1);
                }
                if (bl) {
                    eventType = (byte)(eventType + 1);
                }
                // The cursor is clamped to 17..19, the same values as the sub-screen ids, so
                // firing passes it straight to setScreen.
                eventType = (byte)Math.max(eventType, 17);
                eventType = (byte)Math.min(eventType, 19);
                if (!bl6) break;
                Game.setScreen(eventType);
                break;
            }
            case 17: {
                if (bl) break;
                break;
            }
            case 19: {
                int n6 = bonusActive;
                if (bl3) {
                    bonusActive = bonusActive - 1;
                }
                if (bl5) {
                    bonusActive = bonusActive + 1;
                }
                if (bl2) {
                    Game.hoverY = Game.hoverY - 1;
                }
                if (bl) {
                    Game.hoverY = Game.hoverY + 1;
                }
                // Entries 0..7 map to actors, and 8 is an extra entry with fixed text ids 162 and
                // 163. Changing the entry scrolls its text back to the top.
                bonusActive = Math.min(8, bonusActive);
                bonusActive = Math.max(0, bonusActive);
                if (n6 != bonusActive) {
                    hoverY = 0;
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

    private static void paintScreen(Graphics graphics) {
        switch (currentScreen) {
            case 16: {
                Game.drawMenuRow(graphics, 97, -1, 0, true);
                Game.drawMenuRow(graphics, 98, -1, 6, eventType == 17);
                Game.drawMenuRow(graphics, 102, -1, 10, eventType == 18);
                Game.drawMenuRow(graphics, 153, -1, 14, eventType == 19);
                break;
            }
            case 17: {
                Game.drawMenuRow(graphics, 98, -1, 0, true);
                int n = 5;
                for (int i = 0; i < statCount; ++i) {
                    if (!statVisible[i]) continue;
                    Game.clampedPercent(dialogTable[i]);
                    Game.paintStatBar(graphics, n, i);
                    n += 3;
                }
                n += 2;
                Game.drawMenuRow(graphics, 101, 1 + levelIndex, n, false);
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
                if (bonusActive != 8) {
                    piece = actors[bonusActive];
                }
                Piece.menuSprite2.play(bonusActive);
                Piece.menuSprite2.draw(graphics, 88, lineHeight + 25 + 18);
                if (bonusActive != 8) {
                    // Largest scroll offset is the text's line count minus the visible line count.
                    // The visible height is the free space below the portrait, rounded down to
                    // whole lines plus 1 px. With spacing 12 and lineHeight 16 the row unit is 9,
                    // the box starts 74 px down and is 73 px tall, so 6 lines show.
                    Game.hoverY = Math.min(Game.hoverY, Game.countLines(piece.getThirdStat(), 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing());
                    Game.hoverY = Math.max(0, Game.hoverY);
                    n = Game.hoverY > 0 ? 1 : 0;
                    n2 = Game.hoverY < Game.countLines(piece.getThirdStat(), 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing() ? 1 : 0;
                    Game.drawStringAt(graphics, piece.getFirstStat(), 88, 25 + lineHeight + 36 - Game.getLineSpacing() / 2, 3);
                    Game.drawWrappedText(graphics, piece.getThirdStat(), 16, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4), 145, (190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1, hoverY, 3);
                } else {
                    Game.hoverY = Math.min(Game.hoverY, Game.countLines(163, 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing());
                    Game.hoverY = Math.max(0, Game.hoverY);
                    n = Game.hoverY > 0 ? 1 : 0;
                    n2 = Game.hoverY < Game.countLines(163, 145) - ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1) / Game.getLineSpacing() ? 1 : 0;
                    Game.drawStringAt(graphics, 162, 88, 25 + lineHeight + 36 - Game.getLineSpacing() / 2, 3);
                    Game.drawWrappedText(graphics, 163, 16, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4), 145, (190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1, hoverY, 3);
                }
                int n9 = 0;
                if (n != 0) {
                    n9 |= 1;
                }
                if (n2 != 0) {
                    n9 |= 8;
                }
                Game.drawCornerIcons(graphics, n9, 16, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4), 145, (190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1);
                // Side arrows show only where another entry exists: right only at entry 0, left
                // only at entry 8, both in between.
                Game.drawCornerIcons(graphics, bonusActive == 0 ? 4 : (bonusActive == 8 ? 2 : 6), 70, 25 + lineHeight, 36, 36);
                // The rating line is shown only with a bonus, and never for the player's own
                // spawnX entry or entry 8.
                if (Game.hasBonus && !(Game.player.spawnX == bonusActive || bonusActive == 8)) {
                    Game.paintStatBar(graphics, -1, -1);
                    Game.drawStringAt(graphics, 164, 32, 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4 + ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1)) + 3 * (4 * Game.getLineSpacing() / 6 + 2 - 1), 4);
                    int n10 = Game.clampedPercent(actors[bonusActive].stats);
                    // The percentage picks one of six text ids in bands: below 6, 21, 46, 71 and
                    // 96, then 96 and above.
                    int n11 = n10 < 6 ? 165 : (n10 < 21 ? 166 : (n10 < 46 ? 167 : (n10 < 71 ? 168 : (n10 < 96 ? 169 : 170))));
                    Game.drawStringAt(graphics, n11, 35 + Game.measureString(164), 19 + (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4 + ((190 - (6 + lineHeight + 36 - Game.getLineSpacing() / 2 + (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2 + 4) - ((4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1) - 11) / Game.getLineSpacing() * Game.getLineSpacing() + 1)) + 3 * (4 * Game.getLineSpacing() / 6 + 2 - 1), 4);
                }
                break;
            }
        }
    }

    private static void paintStatBar(Graphics graphics, int n, int n2) {
        // The row unit is 4*spacing/6 + 1, so a spacing of 12 gives 9 px rows. Row n starts 19 +
        // n*unit px down, and the bar sits two rows below its label.
        int n3 = 19 + n * (4 * Game.getLineSpacing() / 6 + 2 - 1);
        int n4 = n3 + 2 * (4 * Game.getLineSpacing() / 6 + 2 - 1);
        // A negative n2 reads actors[bonusActive], so callers must pass a bonusActive that indexes
        // actors; entry 8 never does.
        int[] nArray = n2 >= 0 ? dialogTable[n2] : actors[bonusActive].stats;
        int n5 = Game.clampedPercent(nArray);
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
            n7 = 16777215 + 0 * statColors[7 + 3 * n2];
            n6 = statColors[8 + 3 * n2];
            n8 = statColors[9 + 3 * n2];
        }
        int n9 = n8;
        graphics.setClip(32, n3, 114, (4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1 + 1);
        Game.drawStringAt(graphics, nArray[5], 32, n3, 0);
        Game.drawNumberAligned(graphics, n5, 145, n3, 8);
        graphics.setClip(32, n3, 113, (4 * Game.getLineSpacing() / 6 + 2 - 1) * 3 - 1 + 1);
        graphics.setColor(n7);
        graphics.fillRect(32, n4, 113, 5);
        graphics.setColor(n6);
        // The fill is scaled into the 111 px inside the border: 50 percent gives a 55 px fill
        // starting at x 33.
        graphics.fillRect(33, n4, 111 * n5 / 100, 5);
        graphics.setColor(n9);
        graphics.drawRect(32, n4, 112, 5);
    }

    /**
     * Returns the y just below the drawn row. Row 0 is always the header band at y 25, and its
     * return value is based on the row formula, not on 25.
     */
    private static int drawMenuRow(Graphics graphics, int n, int n2, int n3, boolean bl) {
        byte[] byArray;
        int n4 = Game.measureString(n);
        int n5 = 0;
        int n6 = 19 + n3 * (4 * Game.getLineSpacing() / 6 + 2 - 1);
        if (n3 == 0) {
            Game.drawHeader(graphics, 3, n, 25);
            return n6 + lineHeight;
        }
        // On the main menu the row text starts at x 60. The selected row gets an arrow to its
        // left, with the clip widened to the whole 176x220 screen so the arrow can show.
        if (n3 != 0 && 16 == currentScreen) {
            arrowSlot.play(7);
            if (bl) {
                graphics.setClip(0, 0, 176, 220);
                arrowSlot.draw(graphics, 60 - arrowSlot.bounds[2] - 2, n6 + (4 * Game.getLineSpacing() / 6 + 2 - 1));
            } else {
                graphics.setClip(32, n6, 113, (4 * Game.getLineSpacing() / 6 + 2 - 1) * 2);
            }
            Game.drawStringAt(graphics, n, 60, n6, 0);
            return n6 + Game.getLineSpacing() * 3 / 2;
        }
        // When both a number and the label are drawn, they are centred together around x 88. n5
        // holds the width added to the right of the label.
        if (n2 >= 0) {
            n5 = messages[9][0] + 1 + dirX;
            Game.drawNumberAligned(graphics, n2, 88 - (n4 + n5) / 2 + n4 + dirX, n6, 0);
        }
        switch (n) {
            case 99: {
                byArray = Piece.formatDate(0, 0, 0);
                n5 = Game.measureGlyphs(byArray) + dirX;
                Game.drawAlignedGlyphs(graphics, byArray, 88 - (n4 + n5) / 2 + n4 + dirX, n6, 0);
                break;
            }
            case 100: {
                // clockMinutes is split into hours and minutes: 135 gives 2 and 15.
                int n7 = clockMinutes / 60;
                byArray = Piece.formatDate(0, n7, clockMinutes - n7 * 60);
                n5 = Game.measureGlyphs(byArray) + dirX;
                Game.drawAlignedGlyphs(graphics, byArray, 88 - (n4 + n5) / 2 + n4 + dirX, n6, 0);
                break;
            }
        }
        Game.drawStringAt(graphics, n, 88 - (n4 + n5) / 2, n6, 0);
        return n6 + Game.getLineSpacing() * 3 / 2;
    }

    /**
     * teamStats holds five colours per palette (25 entries, so palettes 0..4), matching the five
     * headerSprites loaded in loadMenuImages. Colour 3 fills the band and the others draw its top
     * and bottom edge lines.
     */
    private static void drawHeader(Graphics graphics, int n, int n2, int n3) {
        int n4 = teamStats[n * 5 + 3];
        int n5 = teamStats[n * 5 + 0];
        int n6 = teamStats[n * 5 + 1];
        int n7 = teamStats[n * 5 + 2];
        int n8 = teamStats[n * 5 + 4];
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
        // The clip is widened to full width so the end caps at x 32 and x 144 are not cut by the
        // band's clip.
        graphics.setClip(0, n3, 176, lineHeight);
        Animation animation = headerSprites[n];
        animation.play(5);
        animation.draw(graphics, 32, n3);
        animation.play(6);
        animation.draw(graphics, 144, n3);
        Game.drawStringAt(graphics, n2, 88, n3 + lineHeight / 2 - 0, 3);
    }

    // Flag bits: 2 = left edge, 4 = right edge, 1 = top edge, 8 = bottom edge.
    private static void drawCornerIcons(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        // The width and height are reduced by one so the right and bottom arrows land on the box's
        // last pixel.
        --n4;
        --n5;
        if ((n & 2) != 0) {
            int n6 = n2;
            int n7 = n3 + n5 / 2;
            // Each arrow resets the clip to the full screen because arrows are drawn on or just
            // outside the box edges.
            graphics.setClip(0, 0, 176, 220);
            arrowSlot.play(0);
            arrowSlot.draw(graphics, n6, n7);
        }
        if ((n & 4) != 0) {
            int n6 = n2 + n4;
            int n7 = n3 + n5 / 2;
            graphics.setClip(0, 0, 176, 220);
            arrowSlot.play(1);
            arrowSlot.draw(graphics, n6, n7);
        }
        if ((n & 1) != 0) {
            int n6 = n2 + n4 / 2;
            int n7 = n3 - 2;
            graphics.setClip(0, 0, 176, 220);
            arrowSlot.play(2);
            arrowSlot.draw(graphics, n6, n7);
        }
        if ((n & 8) != 0) {
            int n6 = n2 + n4 / 2;
            int n7 = n3 + n5;
            graphics.setClip(0, 0, 176, 220);
            arrowSlot.play(3);
            arrowSlot.draw(graphics, n6, n7);
        }
    }
}
