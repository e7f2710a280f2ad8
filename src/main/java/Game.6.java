import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {

    public static int[][] tileGrid;
    public static int[] pressedKeys = new int[4];
    public static int keyCount;
    private static int[] keyStack = new int[4];
    private static boolean paused = false;
    private static boolean active;
    private static boolean started = false;
    private static Image backgroundImage;
    private static short scrollY;
    private static short bufferHeight;
    private static int offsetX;
    private static int offsetY;
    private static int frameCounter;
    private static int moveDx;
    private static int moveDy;
    private static int animTick;
    private static int animFrame;
    private static Image[] icons;
    private static short[][] cellTypes;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 176;
    private static int viewHeight = 220;
    private static int rectX;
    private static int rectY;
    private static int rectWidth;
    private static int rectHeight;
    private static int rectCount;
    private static byte[][] missionNames;
    private static int deadline;
    private static short[][] animData;
    private static int cursorIndex;
    private static byte stageIndex;
    private static int[] cueBuffer;
    private static boolean dataReady;
    private static boolean dataLoaded;
    public static boolean hasSave = false;
    private static short[][] keyMap = {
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
    public static int gameState;
    private static int menuScroll;
    private static int lastItem;
    private static boolean firstFrame = true;
    public static Image logoImage;
    private static boolean saving = false;
    private static short[][] arrowTargets;
    private static short[][] pathTable;
    private static boolean[][] collisionMap;
    private static boolean[][] lockedRooms;
    private static boolean endingFlag;
    private static int[] keyTimers = new int[4];
    private static boolean canHit;
    private static final int[] packedCodes = {4354, 4354, 4355, 4353, 4353};
    private static byte[][] dayFlags;
    private static short[][][][] animationFrames;
    private static short[][] layerData;
    private static int lastPick;
    private static byte[][] counters;
    private static int savedScore;
    private static int[] savedValues;
    private static short fontHeight;
    private static short menuY;
    private static int savedTime;
    public static Piece player;
    public static int currentSkin = 0;
    public static boolean completed;
    public static int chapter;
    private static Piece[] actors;
    private static boolean unlocked;
    private static boolean[] itemFlags;
    public static boolean[] eventFlags;
    public static int hoverY = -1;
    public static boolean busy = false;
    public static int keyHoldTime = 0;
    public static int hoveredItem = 0;
    public static int menuCount = 0;
    public static int menuScroll2 = 0;
    public static boolean waiting;
    public static int blinkMax = 0;
    public static Image loadingImage = null;
    public static int[] palette;
    private static Sprite titleSprite;
    private static int savedLevel;
    /**
     * Read in pairs: fill colour at colorIdx and border colour at colorIdx + 1.
     */
    private static int[] menuColors = {16777181, 15628117, 11197951, 2258875, 16768494, 10048870};
    /**
     * Per skin: base cost, target, factor; see computeRemainingCost.
     */
    private static int[][] costTable = {{10000, 6000, 2}, {10000, 6000, 2}, {10000, 6000, 2}, {10000, 6000, 2}};
    private static int cameraY;
    public static boolean alive;
    public static int[][] itemLimits;
    public static boolean[] activated;
    public static int levelCount;
    public static int eventCount = 0;
    public static int bonusCount = 0;
    public static int stepCount = 0;
    public static boolean firstOption = false;
    public static boolean secondOption = false;
    public static int bonusActive = 0;
    private static Piece[] focusItems;
    private static Image logoImage2;
    /**
     * Per slot: score, then time as passed to Piece.formatClock.
     */
    private static int[][] highScores = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * One entry per save slot, updated by saveSlot.
     */
    private static int[] defaultPage = {92, 92, 92, 92};
    public static boolean musicEnabled = false;

    /**
     * Reads fields in exactly the order writeState writes them; a stream from another layout is
     * read silently wrong. An IOException ends the read early, so fields read before it keep the
     * new values and the rest keep their old ones.
     */
    private static void readState(DataInputStream s) {
        try {
            currentSkin = s.readByte();
            chapter = s.readByte();
            savedLevel = s.readByte();
            lastPick = s.readByte();
            eventCount = s.readInt();
            bonusCount = s.readInt();
            stepCount = s.readInt();
            cameraY = s.readInt();
            Piece.eventD = s.readInt();
            firstOption = s.readBoolean();
            secondOption = s.readBoolean();
            for (int i = 0; i < lockedRooms.length; ++i) {
                for (int j = 0; j < lockedRooms[i].length; ++j) {
                    // Each cell stores two booleans, the collision flag then the locked flag, and
                    // both grids are walked with the sizes of lockedRooms, so collisionMap must be
                    // at least as large. writeState uses the same interleaving, and any change
                    // here must be made there too.
                    collisionMap[i][j] = s.readBoolean();
                    lockedRooms[i][j] = s.readBoolean();
                }
            }
            endingFlag = s.readBoolean();
            alive = s.readBoolean();
            for (int i = 0; i < itemLimits.length; ++i) {
                for (int k = 0; k < 6; ++k) {
                    itemLimits[i][k] = s.readInt();
                    if (k < 4) {
                        Piece.itemStats[i][k] = itemLimits[i][k];
                    }
                }
                // Column 3 of itemStats is finally set from column 0, not from the saved value
                // read into column 3 just above.
                Piece.itemStats[i][3] = Piece.itemStats[i][0];
            }
            levelCount = s.readByte();
            for (int i = 0; i < activated.length; ++i) {
                activated[i] = s.readBoolean();
            }
            // Each actor must be non-null with at least six stats; exactly six ints per actor are
            // consumed.
            for (int i = 0; i < actors.length; ++i) {
                int[] stats = actors[i].stats;
                for (int j = 0; j < 6; ++j) {
                    stats[j] = s.readInt();
                }
            }
            unlocked = s.readBoolean();
            for (int i = 0; i < itemFlags.length; ++i) {
                itemFlags[i] = s.readBoolean();
            }
            for (int i = 0; i < eventFlags.length; ++i) {
                eventFlags[i] = s.readBoolean();
            }
            for (int i = 0; i < dayFlags.length; ++i) {
                for (int j = 0; j < dayFlags[i].length; ++j) {
                    dayFlags[i][j] = s.readByte();
                }
            }
            for (int i = 0; i < counters.length; ++i) {
                for (int j = 0; j < counters[i].length; ++j) {
                    counters[i][j] = s.readByte();
                }
            }
            for (int i = 0; i < savedValues.length; ++i) {
                savedValues[i] = s.readInt();
            }
            savedScore = s.readInt();
            savedTime = s.readInt();
            completed = s.readBoolean();
        } catch (IOException ioexception) {
        }
    }

    /**
     * The byte fields (skin, chapter, level, pick, levelCount) are cast to byte, so values outside
     * -128..127 wrap and come back changed. A write error is swallowed, leaving a short stream
     * that saveSlot still stores.
     */
    private static void writeState(DataOutputStream s) {
        try {
            s.writeByte((byte) currentSkin);
            s.writeByte((byte) chapter);
            s.writeByte((byte) savedLevel);
            s.writeByte((byte) lastPick);
            s.writeInt(eventCount);
            s.writeInt(bonusCount);
            s.writeInt(stepCount);
            s.writeInt(cameraY);
            s.writeInt(Piece.eventD);
            s.writeBoolean(firstOption);
            s.writeBoolean(secondOption);
            for (int i = 0; i < lockedRooms.length; ++i) {
                for (int j = 0; j < lockedRooms[i].length; ++j) {
                    s.writeBoolean(collisionMap[i][j]);
                    s.writeBoolean(lockedRooms[i][j]);
                }
            }
            s.writeBoolean(endingFlag);
            s.writeBoolean(alive);
            for (int i = 0; i < itemLimits.length; ++i) {
                for (int k = 0; k < 6; ++k) {
                    s.writeInt(itemLimits[i][k]);
                }
            }
            s.writeByte((byte) levelCount);
            for (int i = 0; i < activated.length; ++i) {
                s.writeBoolean(activated[i]);
            }
            for (int i = 0; i < actors.length; ++i) {
                int[] stats = actors[i].stats;
                for (int j = 0; j < 6; ++j) {
                    s.writeInt(stats[j]);
                }
            }
            s.writeBoolean(unlocked);
            for (int i = 0; i < itemFlags.length; ++i) {
                s.writeBoolean(itemFlags[i]);
            }
            for (int i = 0; i < eventFlags.length; ++i) {
                s.writeBoolean(eventFlags[i]);
            }
            for (int i = 0; i < dayFlags.length; ++i) {
                for (int j = 0; j < dayFlags[i].length; ++j) {
                    s.writeByte(dayFlags[i][j]);
                }
            }
            for (int i = 0; i < counters.length; ++i) {
                for (int j = 0; j < counters[i].length; ++j) {
                    s.writeByte(counters[i][j]);
                }
            }
            for (int i = 0; i < savedValues.length; ++i) {
                s.writeInt(savedValues[i]);
            }
            s.writeInt(savedScore);
            s.writeInt(savedTime);
            s.writeBoolean(completed);
        } catch (IOException ioexception) {
        }
    }

    /**
     * Reads record n + 2, matching saveSlot. When there is no record, nothing changes.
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
     * paused and saving are set and a full repaint is done before writing, so the saving screen is
     * shown while the record is stored. The one-second sleep keeps it visible. paused is not
     * cleared here.
     */
    private static void saveSlot(int n) {
        paused = true;
        try {
            saving = true;
            addDirtyRect(0, 0, 176, 220);
            refreshObjects();
            repaintCanvas();
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            writeState(dos = new DataOutputStream(baos = new ByteArrayOutputStream()));
            dos.flush();
            // Slot n goes to record n + 2; record 1 holds the settings, so n must be 0..3 to fit
            // defaultPage.
            saveRecord(n + 2, baos);
            dos.close();
            baos.close();
            // The summary in the settings record is refreshed only after the slot record has been
            // written.
            defaultPage[n] = player.getFirstStat();
            saveDefaultSlot();
        } catch (IOException e) {
        }
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        saving = false;
        addDirtyRect(0, 0, 176, 220);
        refreshObjects();
        rebuildActive();
    }

    private static void loadDefaultSlot() {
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

    private static void saveDefaultSlot() {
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

    private static void drawTitleBar(Graphics g) {
        g.setClip(0, 0, 176, 220);
        Piece.drawPanel(g, 25, 102, 125, 16);
        drawStringAt(g, 77, 88, 107, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawPromptBar(Graphics g) {
        g.setClip(0, 0, 176, 220);
        Piece.drawPanel(g, 25, 102, 125, 16);
        drawStringAt(g, 67, 88, 107, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Cost = row[0] + (row[1] - cameraY) * row[2], floored at 0. With the default row and cameraY
     * 1000: 10000 + 5000*2 = 20000. With cameraY 12000: 10000 - 12000 = -2000, returned as 0.
     * currentSkin must be 0..3.
     */
    private static int computeRemainingCost() {
        int[] row = costTable[currentSkin];

        int target = row[1];
        int diff = target - cameraY;

        int factor = row[2];
        int cost = diff * factor;

        cost += row[0];

        if (cost < 0) {
            cost = 0;
        }

        return cost;
    }

    private static void drawPanelFrame(Graphics g) {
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
     * colorIdx picks the fill colour and colorIdx + 1 the border colour, so it must be 0..4.
     * slotIndex -1 draws the total row; otherwise it must be 0..3 to index highScores.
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
                    = (focusItems == null) ? player : focusItems[slotIndex];

            drawStringAt(
                    g,
                    item.getFirstStat(),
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

            drawTextFlags(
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

    private static void drawIconFrame(Graphics g, int index, int x, int y) {
        g.setColor(0x5577BB);
        g.fillRect(x, y, 18, 18);

        g.setColor(0xAAEEFF);
        g.fillRect(x + 1, y + 1, 16, 16);

        if (Piece.menuSprite2 != null) {
            Piece.menuSprite2.play(index);
            Piece.menuSprite2.draw(g, x + 9, y + 9);
        }
    }

    private static void openSlotMenu() {
        gameState = 17;
        Piece.resetAll();
        Piece.enableItem3();
    }

    private static void updateWaitScreen() {
        tickScene(0L);
        waiting = true;
        for (int i = 0; i < keyCount; ++i) {
            if (pressedKeys[i] == 16) {
                leaveWaitScreen();
                return;
            }
        }
    }

    private static void drawSlotMenu(Graphics g) {
        paintBackground(g);
        drawPanelFrame(g);
    }

    /**
     * The theme starts only on a change from off to on; turning off always pauses and closes the
     * player, even if it was already off.
     */
    private static void setMusicEnabled(boolean enabled) {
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
     * Does nothing while music is off. The name gets ".MID" appended, and a playback error is
     * ignored.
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

    private static void silenceMusic() {
        pauseMusic();
        closePlayer();
    }

    public static void resumeMusic() {
        if (musicEnabled) {
            startPlayer();
        }
    }

    public static void pauseMusic() {
        stopPlayer();
    }

    /**
     * The logo is loaded only once; if that fails it stays null and drawLoadScreen draws with it
     * anyway.
     */
    private static void showTitle(short font, short msg) {
        fontHeight = font;
        menuY = msg;
        gameState = 15;
        if (logoImage2 == null) {
            try {
                logoImage2 = Image.createImage("/GAME_LOGO.png");
            } catch (Exception e) {
            }
        }
        Piece.currentLevel = -1;
        Piece.eventB = 0;
        Piece.resetAll();
        Piece.enableItem3();

        rebuildActive();
    }

    private static void tickGame(long delta) {
        Piece.menuEnabled = false;
        Piece.showBonus = false;
        Piece.eventB = 0;
        titleSprite.advance(delta);
        // Every entry of key 16 in the pressed list calls beginRound, so a duplicate entry starts
        // the round twice.
        for (int i = 0; i < keyCount; ++i) {
            if (pressedKeys[i] == 16) {
                beginRound();
            }
        }
    }

    private static void drawLoadScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(palette[3]);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(logoImage2, 88, 10, Graphics.TOP | Graphics.HCENTER);

        Piece.drawPanel(g, 8, 134, 158, 16);
        g.setClip(0, 0, 176, 220);
        titleSprite.draw(g, 140, 134);
        g.setColor(palette[0]);
        g.fillRect(8, 166, 158, 40);
        drawStringAt(g, fontHeight, 88, 140,
                Graphics.HCENTER | Graphics.VCENTER);
        int lines = countLines(menuY, 158);
        if (lines > 1) {
            // Centres the wrapped text in the 40-pixel box starting at 166. With 3 lines at
            // spacing 12: 166 + 20 - 18 = 168.
            int startY = 166 + (20 - ((lines * getLineSpacing()) / 2));
            drawWrappedText(
                    g, menuY, 8, startY, 158, 20,
                    0, Graphics.TOP | Graphics.HCENTER
            );
        } else {
            drawStringAt(
                    g, menuY, 88, 184,
                    Graphics.HCENTER | Graphics.VCENTER
            );
        }
    }

    private static void beginRound() {
        Piece.resetAll();
        Piece.resetFlags();
        refreshHint();
        if (Piece.currentLevel != -1) {
            Piece.eventE = 200;
            Piece.gaugePercent = 100;
        }
        markFullRedraw();
        // menuScroll records the state that the move screen runs and paints beneath itself.
        menuScroll = 15;
        gameState = 6;
    }

    public static void showLoading() {
        if (loadingImage == null) {
            try {
                loadingImage = Image.createImage("/LOADING_POULPE.png");
            } catch (IOException e) {
            }
        }
        lastItem = gameState;
        gameState = 7;
        Piece.resetFlags();
        Piece.disableDraw();
        blinkMax = 0;
        repaintCanvas();
    }

    /**
     * Restores the state saved by showLoading. A second showLoading before this call overwrites
     * that saved state.
     */
    public static void hideLoading() {
        blinkMax = 100;
        rebuildActive();
        repaintCanvas();
        gameState = lastItem;
        Piece.resetFlags();
        Piece.enableDraw();
        rebuildActive();
    }

    /**
     * Progress is capped at 100 but not floored, so a negative n can lower it below 0.
     */
    public static void addProgress(int n) {
        blinkMax += n;
        if (blinkMax > 100) {
            blinkMax = 100;
        }
        repaintCanvas();
    }

    private static void drawLoadingBar(Graphics g) {
        int max = blinkMax;
        g.setColor(0x116699);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFF5500);
        int diffY;
        // fill the image area from the bottom up according to progress
        if ((diffY = ((100 - max) * loadingImage.getHeight()) / 100) <= loadingImage.getHeight() / 2) {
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
     * The agenda frame is drawn once into a 176x220 off-screen image that drawAgenda then copies
     * each frame. A failed load leaves it partly drawn or unset.
     */
    private static void buildAgendaImage() {
        try {
            Image bg = Image.createImage("/AGENDA_BASE.png");
            Image stamp = Image.createImage("/AGENDA_PINCE.PNG");
            if (logoImage == null) {
                logoImage = Image.createImage(176, 220);
            }
            Graphics g = logoImage.getGraphics();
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
        g.drawImage(logoImage, 0, 0, 0);
        paintScreen(g);
    }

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

    private static void drawEdges(Graphics g, Image bg) {
        // The 4-pixel strips keep reusing source columns 19..22 and rows 20..23, because the image
        // is shifted so the clip always starts there. Together with the corners this reads a 50x50
        // source as nine slices: left/top corners 19 wide and 20 high, right/bottom corners 27
        // wide and 26 high.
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

    private static void drawPincers(Graphics g, Image stamp) {
        g.setClip(30, 0, 29, 18);
        g.drawImage(stamp, 30, 0, 0);
        g.setClip(118, 0, 29, 18);
        g.drawImage(stamp, 118, 0, 0);
    }

    public static void beginMove(int p, int cam, int screen, boolean animate) {
        menuScroll2 = 0;
        keyHoldTime = p;
        hoveredItem = cam;
        menuCount = screen;
        resetIntroState();
        if (animate) {
            animateMove();
        }
    }

    private static void beginMoveAnimated(int p, int cam, int screen) {
        beginMove(p, cam, screen, true);
    }

    /**
     * Starts an 800 ms camera move to the player's cell. If the camera needs no move, hoverY is
     * set straight to 800 so the move counts as finished, and the camera is snapped with a 1 ms
     * move.
     */
    private static void animateMove() {
        byte cx = player.tileX;
        byte cy = player.tileY;
        moveCameraToCell(cx, cy, 800L);
        busy = (moveDx != 0 || moveDy != 0);
        if (!busy) {
            hoverY = 800;
            moveCameraToCell(cx, cy, 1L);
            return;
        }
        hoverY = 0;
    }

    private static void clearIfEnabled() {
        if (Piece.inMiniGame) {
            addDirtyRect(0, 0, 176, 220);
        }
    }

    /**
     * Paints the underlying state by the same gameState swap. The item list is drawn and drawing
     * re-enabled only once the move has ended. menuCount -1 draws nothing at all.
     */
    private static void drawMoving(Graphics g) {
        if (menuCount == -1) {
            return;
        }
        Piece.disableDraw();
        gameState = menuScroll;
        g.setClip(0, 0, 176, 220);
        paintState(g);
        gameState = 9;
        if (hoverY >= 800) {
            drawItemList(g);
            Piece.enableDraw();
        }
    }

    /**
     * hoverY accumulates elapsed time until 800. gameState is switched to the state in menuScroll
     * so that state keeps updating underneath, then set back to 9. When the move has ended, one
     * zero-delta update is still run.
     */
    private static void advanceMove(long delta) {
        hoverY += (int) delta;
        busy = hoverY < 800;
        gameState = menuScroll;
        if (busy) {
            updateState(delta);
            redrawFrame();
        } else {
            updateState(0L);
        }
        gameState = 9;
        Piece.clearInput();
        Piece.enableItem3();
    }

    private static void updateSelection() {
        if (!busy) {
            for (int i = 0; i < keyCount; ++i) {
                // Scroll and confirm act only when exactly one key is down; chords are ignored.
                if (keyCount == 1) {
                    int v = pressedKeys[i];
                    switch (v) {
                        case 7:
                            menuScroll2--;
                            break;
                        case 10:
                            menuScroll2++;
                            break;
                        case 16:
                            resetAfterIntro();
                            return;
                        default:
                            continue;
                    }
                }
            }
            int max = 70 / getLineSpacing();
            // Visible lines are 70 / line spacing, and the scroll may go up to total lines minus
            // visible. With spacing 14 that is 5 visible lines, so an 8-line text scrolls 0..3.
            // The upper clamp runs first, so text that fits (negative limit) ends at 0.
            int min = countLines(menuCount, 129) - max;
            if (menuScroll2 >= min) {
                menuScroll2 = min;
            }
            if (menuScroll2 < 0) {
                menuScroll2 = 0;
            }
        }
    }
}
