import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game canvas: state machine, sound playback, record store access and settings storage.
public final class Game extends Canvas implements Runnable, PlayerListener {
    public static int[][] levelGrid;
    public static int[] pressedKeys = new int[4];
    public static int keyCount;
    private static int[] keyStack = new int[4];
    private static boolean paused = false;
    private static boolean ignoreNextKey = false;
    private static boolean flagT;
    private static Image backgroundImage;
    private static byte currentMode = 0;
    private static short bufferHeight;
    private static short scrollY;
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
    private static byte mapWidth;
    private static int offsetY = 0;
    private static int screenWidth = 176;
    private static int lives;
    private static int cameraX;
    private static byte[][] cellIndex;
    private static short[][] enemyData;
    private static int frameCounter;
    private static byte[] dictWidthCache;
    private static byte currentLevel;
    private static int[] attackBuffer;
    private static int actionTimer;
    private static int bossPhase;
    private static boolean flagA;
    private static int lastAction = -1;
    private static int lastKeyTime;
    private static Piece[] npcs;
    private static int maxSlot;
    private static int activeCount;
    private static Piece[] debrisList;
    private static int debrisCount;
    private static int currentSprite;
    public static Player musicPlayer;
    private static boolean loopPlayback;
    public static boolean hasSave = false;
    private static short[][] keyMap = {{0, 36}, {1, 37}, {2, 38}, {3, 39}, {7, 41}, {8, 40}, {9, 43}, {10, 42}, {16, 27}, {5, 25}, {6, 29}};
    public static int[][] actionTable = {{0, 51}, {1, 55}, {2, 49}, {3, 57}, {7, -1, 50}, {8, -4, 54}, {9, -3, 52}, {10, -2, 56}, {16, -6, 53, -5}, {5, 48, -7}, {30, 42}};
    public static int[][] itemTable = {{0, 300, 0, 0}, {1, 300, 0, 0}, {3, 300, 0, 0}, {2, 300, 0, 0}, {7, 0, 0, 0}, {8, 0, 0, 0}, {9, 0, 0, 0}, {10, 0, 0, 0}, {16, 500, 0, 0}, {5, 500, 0, 0}};
    public static Game canvasInstance;
    public static int gameState;

    private static int deadline;
    private static boolean flagC = true;
    private static boolean debugMode = false;
    private static boolean resumePending = false;

    public static Image logoImage;

    private static int saveLevel = -1;
    private static int maxScroll;
    private static int menuHeight;
    private static boolean showTitleBar = false;

    public static boolean isPaused = false;
    public static String statusText = "";

    private static int healthMax = 25;
    private static short[][] animationFrames;
    private static short[][] animData;
    private static boolean[][] collisionMap;
    private static boolean flagI;
    private static final int[] keyCodes2 = { 4354, 4354, 4355, 4353, 4353 };
    private static short[][][][] arrowBlocks;
    private static short[][] arrowSteps;
    private static int[] cueBuffer;
    public static int currentSkin = 0;

    public static int bonusActive = 0;
    private static short bonusCount = 0;
    private static Piece[] focusItems;
    private static Image logoImage2;
    private static long stageTimer = 0L;
    private static Image backgroundImage2 = null;
    private static int[][] highScores = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    private static int[] defaultPage = { 92, 92, 92, 92 };

    /**
     * This is the first index nextEntry will read; currentSprite is not changed.
     */
    private static int peekNextIndex() { return currentSprite + 1; }

    /**
     * Moves past currentSprite and returns the first non-null slot. Reads go up to index maxSlot,
     * so npcs must hold at least maxSlot + 1 entries. Returns null when every remaining slot is
     * empty.
     */
    private static Piece nextEntry() {
        Piece piece;
        do {
            currentSprite = currentSprite + 1;
            piece = npcs[currentSprite];
        } while (piece == null && currentSprite < maxSlot);

        return piece;
    }

    /**
     * Returns null when no record stores exist, when "SPICYRMS" is absent, when the record has no
     * data, or when reading fails. The list is checked first so the store is never created just to
     * be read.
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
            return stream;
        }
    }

    /**
     * Returns true only after the record is written and the store closed.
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
            store.setRecord(recordId, bytes, 0, bytes.length);

            store.closeRecordStore();
            saved = true;
        } catch (Exception ex) {
            saved = false;
        }

        return saved;
    }

    private static void playSound(String path, boolean loop) {
        String mime = mimeTypeFor(path);
        createPlayer(path, mime, loop);
    }

    /**
     * The extension is the text after the last dot, uppercased; a path with no dot uses the whole
     * path. An unrecognised extension keeps the placeholder string.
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
            // Passing null lists the content types for every protocol the device supports.
            supportedContentTypes = Manager.getSupportedContentTypes(null);

            for (int i = 0; i < supportedContentTypes.length; i++) {
                // An exact, case-insensitive match with a supported type wins.
                if (supportedContentTypes[i].toUpperCase().equals(mime.toUpperCase())) {
                    return mime;
                }
            }

            // Fall back to any supported type that mentions the extension
            for (int i = 0; i < supportedContentTypes.length; i++) {
                // indexOf must be greater than 0, so the extension has to appear after the start
                // of the type string, as in "audio/amr", where AMR is at position 6.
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
            // hasSave marks that a start was attempted. A second start first stops and deallocates
            // the player.
            if (hasSave) {
                stopPlayer();
            }

            // 400 is Player.STARTED; a player that is already running is not started again.
            if (musicPlayer.getState() != 400) {
                try {
                    musicPlayer.start();
                } catch (Exception e) {
                }
            }

            hasSave = true;
        }
    }

    private static void stopPlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
            }
        } catch (Exception e) {
        }

        hasSave = false;
    }

    private static void onDeviceEvent(String event) {
        try {
            // The player restarts when the audio device becomes available again and stops when it
            // is taken away; other events are ignored.
            if (event.equals("deviceAvailable")) {
                startPlayer();
            } else if (event.equals("deviceUnavailable")) {
                stopPlayer();
            }
        } catch (Exception e) {
        }
    }

    private static void createPlayer(String path, String mime, boolean loop) {
        try {
            // loopPlayback is updated even if creating the player then fails.
            loopPlayback = loop;
            InputStream stream = Class.forName("M").getClass().getResourceAsStream(path);
            musicPlayer = Manager.createPlayer(stream, mime);
            if (loopPlayback) {
                // A loop count of -1 makes playback repeat indefinitely.
                musicPlayer.setLoopCount(-1);
            }

            musicPlayer.realize();

            // 200 is Player.REALIZED; this waits, yielding, until realize has taken effect.
            while (musicPlayer.getState() != 200) {
                Thread.currentThread();
                Thread.yield();
            }

            VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
            // Volume levels run from 0 to 100, so this sets full volume.
            vc.setLevel(100);
            // canvasInstance must already be assigned so that device events reach playerUpdate.
            musicPlayer.addPlayerListener(canvasInstance);
        } catch (Exception e) {
        }
    }

    /**
     * Commands 1 and 8 draw the same way, as do 2 and 9; unknown command codes draw nothing.
     */
    private static void drawCommand(Graphics graphics, short[] cmd) {
        switch (cmd[0]) {
        case 0:
            drawRow(graphics, cmd);
            break;
        case 1:
            drawScrollList(graphics, cmd);
            break;
        case 2:
            drawChoiceList(graphics, cmd);
            break;
        case 3:
            drawLabelPage(graphics, cmd);
            break;
        case 4:
            drawHeader(graphics, cmd);
            break;
        case 5:
            drawCarousel(graphics, cmd);
            break;
        case 6:
            drawPageStrip(graphics, cmd);
            break;
        case 7:
            drawMatchList(graphics, cmd);
            break;
        case 8:
            drawScrollList(graphics, cmd);
            break;
        case 9:
            drawChoiceList(graphics, cmd);
            break;
        }
    }

    private static void runScriptCommand(short[] cmd) {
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
            refreshLangs();
            break;
        case 4:
            refreshAfterLayout();
            break;
        case 5:
            refreshView();
            break;
        case 6:
            hideView();
            break;
        case 7:
            initPanel(cmd);
            break;
        case 8:
            resetDefaultPage(cmd);
            break;
        case 9:
            enterPage(cmd);
            break;
        }
    }

    private static void runMenuCommand(short[] cmd) {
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
            activateNext(cmd);
            break;
        case 5:
            openSelectedLevel(cmd);
            break;
        case 6:
            break;
        case 7:
            break;
        case 8:
            selectIfEnabled(cmd);
            break;
        case 9:
            reselectCurrent();
            break;
        }
    }

    private static void runSpriteCommand(short[] cmd, int index, int amount) {
        switch (cmd[0]) {
        case 0:
            break;
        case 1:
            moveSelection(cmd, amount);
            break;
        case 2:
            scrollBy(cmd, amount);
            break;
        case 3:
            wrapSelection(cmd, index);
            break;
        case 4:
            moveCursor(cmd, index, amount);
            break;
        case 5:
            spinCarousel(cmd, index, amount);
            break;
        case 6:
            clampScroll(cmd, amount);
            break;
        case 7:
            adjustSelection(cmd, amount);
            break;
        case 8:
            moveSelection(cmd, amount);
            break;
        case 9:
            scrollBy(cmd, amount);
            break;
        }
    }

    /**
     * Codes without a case are ignored.
     */
    private static void runActionCode(int code) {
        switch (code) {
        case 0:
            M.quit();
            break;
        case 1:
            setMusicEnabled(true);
            break;
        case 2:
            setMusicEnabled(false);
            break;
        case 3:
            disposeSprites();
            break;
        case 4:
            launchUrl();
            break;
        }
    }

    /**
     * The per-frame update. Global timers advance first, then one branch runs for the current
     * gameState, then every Piece is updated with the same elapsed value.
     */
    private static void updateState(long elapsed) {
        if (elapsed != 0L) {
            advanceTimers(elapsed);
        }

        if (resumePending) {
            // On the resume frame, elapsed is zeroed after the global timers have advanced, so the
            // per-state logic below sees no time passing and pressed keys are dropped.
            elapsed = 0L;
            resetFrameTimer();
            clearKeys();
            // The resume stays pending while gameState is 4, so this reset repeats on every frame
            // of that state.
            if (gameState != 4) {
                resumePending = false;
            }

            if (gameState == 6
                    || gameState == 9
                    || gameState == 8
                    || gameState == 16
                    || gameState == 15
                    || gameState == 11) {
                enterSubState();
            }

            if (gameState == 17) {
                // The whole 176x220 screen is redrawn when resuming into state 17.
                addDirtyRect(0, 0, 176, 220);
            }
        }

        // Loading and splash states set paused each frame; on the following frame the flag is
        // cleared and any keys pressed during that state are discarded.
        if (paused) {
            paused = false;
            clearKeys();
        }

        update: {
            switch (gameState) {
            case 1:
                paused = true;
                initFont();
                addProgress(1);
                initSlots(45);
                addProgress(1);
                Piece.loadData();
                addProgress(1);
                loadTexts();
                Piece.prepare();
                // Progress steps in this state add up to 19 (1+1+1+9+7); the menu setup below adds
                // 11 more, giving 30 in total.
                addProgress(9);
                loadMenuImages();
                addProgress(7);
                loadKeyTable();
                updateLangCount();
                // With no stored saveLevel and bonusCount above 1, the menu opens with animation
                // 11 and saveLevel defaults to 0, which is then passed to setLanguage.
                if (saveLevel == -1 && bonusCount > 1) {
                    menuHeight = 11;
                    saveLevel = 0;
                } else {
                    menuHeight = 0;
                }
                break;

            case 19:
                initSystem();
                loadFontPage(0, 0);
                loadDefaultSlot();
                if (saveLevel != -1) {
                    setPackIndex(saveLevel);
                }
                initDictionary();
                // gameState is set to 2 so this initialisation runs only once before falling into
                // the splash timer.
                loadPackPage(7);
                gameState = 2;
                // fall through

            case 2:
                paused = true;
                // Splash chain: state 2 lasts 1500 ms and moves to 3, state 3 lasts 1500 ms and
                // moves to 18, and state 18 lasts 3000 ms and moves to 1.
                advanceTimer(elapsed, 1500, 3);
                break update;

            case 3:
                paused = true;
                advanceTimer(elapsed, 1500, 18);
                break update;

            case 4:
                paused = true;
                changeRoom(0);
                break update;

            case 5:
                paused = true;
                break update;

            case 6:
            {
                Piece.inGame = true;
                long frames = advanceFrame(elapsed);
                advanceClock(frames);
                break update;
            }

            case 7:
                paused = true;
                Piece.inGame = false;
                Piece.reset();
                clearKeys();
                break update;

            case 8:
                advanceMove(elapsed);
                handleMenuKeys();
                break update;

            case 9:
                tickJournal(elapsed);
                updateSelection();
                break update;

            case 10:
                updateGame(elapsed);
                break update;

            case 11:
                Piece.updateGame(elapsed);
                break update;

            case 12:
                paused = true;
                M.quit();
                break update;

            case 13:
                // This is a plain break rather than break update, so state 13 (like state 1) drops
                // into the main-menu setup below.
                break;

            case 14:
                Piece.refresh();
                updateRotation(elapsed);
                checkConfirmKey();
                break update;

            case 15:
                tickGame(elapsed);
                break update;

            case 16:
                Piece.inGame = true;
                advanceTicks(elapsed);
                break update;

            case 17:
                loadResources();
                break update;

            case 18:
                paused = true;
                advanceTimer(elapsed, 3000, 1);
                break update;

            default:
                // Any unknown state restarts the splash sequence.
                gameState = 2;
                break update;
            }

            // States 1 and 13 continue here and enter the main menu
            Piece.stack[0] = 0;
            Piece.stackSize = 0;
            paused = true;
            Piece.inGame = false;
            loadTables(actionTable, itemTable);
            setLanguage(saveLevel);
            loadTexts();
            resetView();
            addProgress(5);
            resetStage();
            addProgress(5);
            initMenus();
            addProgress(1);
            resetMenus();
            loadAnimById(0);
            playAnim(menuHeight);
            // Only the value 1 survives into later frames; every other intro animation index is
            // cleared.
            if (menuHeight != 1) {
                menuHeight = 0;
            }
            gameState = 14;
            Piece.refresh();
            playTrack("/Main_game_theme");
            resumeMusic();
        }

        Piece.updateAll(elapsed);
        // Codes 5, 6 and 16 are handled for one frame only: any of them clears the whole key
        // buffer so it cannot repeat on the next frame.
        if (elapsed != 0L) {
            for (int i = 0; i < keyCount; i++) {
                switch (pressedKeys[i]) {
                case 5:
                case 6:
                case 16:
                    clearKeys();
                    break;
                default:
                    break;
                }
            }
        }
    }

    private static void saveAndMute() {
        saveDefaultSlot();
        pauseMusic();
    }

    /**
     * A resume is requested only while debugMode is set.
     */
    private static void requestPauseIfEnabled() {
        if (debugMode) {
            resumePending = true;
        }
    }

    private static void tickHandle() {
        silenceMusic();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        onDeviceEvent(event);
    }

    /**
     * focusItems must hold four non-null entries; each is released and the array is dropped before
     * the game begins.
     */
    private static void enterStage(int index, boolean loop) {
        paused = true;
        byte i = 0;
        while (i < 4) {
            focusItems[i].release();
            focusItems[i] = null;
            i++;
        }
        focusItems = null;
        currentSkin = index;
        gameState = 5;
        beginGame(loop);
    }

    private static void buildAboutText() {
        String text1 = unpackString(81);
        String text2 = new StringBuffer().append(text1).append("\n\n").toString();
        String text3 = new StringBuffer().append(text2).append(unpackString(78)).toString();
        String text4 = new StringBuffer().append(text3).append("\n\n").toString();

        // The version line is added only when the MIDlet-Version attribute is present.
        String appProperty = ((MIDlet) M.instance).getAppProperty("MIDlet-Version");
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

        // The assembled text replaces string slot 95.
        packString(95, aboutText);
    }

    private static void paintState(Graphics graphics) {
        switch (gameState) {
        case 13:
        case 7:
            drawLoadingBar(graphics);
            break;

        case 9:
            drawMoving(graphics);
            break;

        case 16:
        case 6:
            paintGame(graphics);
            if (isPaused) {
                drawPromptBar(graphics);
            }
            break;

        case 2:
        case 3:
            // States 2 and 3 share one splash image. advanceTimer clears it on each transition, so
            // it is loaded again for state 3.
            drawSplash(graphics, "/VIVENDI_LOGO.png", 2);
            break;

        case 18:
            drawLogo(graphics, "/SPLASH.png", "/GAME_LOGO.png");
            break;

        case 14:
            renderAll(graphics);
            break;

        case 15:
            drawLoadScreen(graphics);
            break;

        case 17:
            drawScene(graphics);
            break;

        case 8:
            drawJournal(graphics);
            break;

        case 10:
            drawAgenda(graphics);
            paintScreen(graphics);
            break;

        case 11:
            Piece.drawGame(graphics);
            break;
        }

        // Overlays and the optional title bar are drawn after every state, so they always appear
        // on top.
        Piece.drawOverlays(graphics);
        if (showTitleBar) {
            drawTitleBar(graphics);
        }
    }

    /**
     * Cosine is the sine of the complementary angle, so it uses the same table.
     */
    public static final int cosine(int angle) {
        return sine(90 - angle);
    }

    // Table lookup with one entry per two degrees of the first quadrant
    public static int sine(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }

        if (angle < 90) {
            return timeCurve[angle / 2];
        }

        if (angle < 180) {
            angle -= 90;
            return -timeCurve[(90 - angle) / 2];
        }

        if (angle < 270) {
            angle -= 180;
            return -timeCurve[angle / 2];
        }

        angle -= 270;
        return timeCurve[(90 - angle) / 2];
    }

    /**
     * The transition fires only when the total is strictly above the limit. With 50 ms frames and
     * a limit of 1500, it happens on the 31st frame (1550 ms).
     */
    private static void advanceTimer(long elapsed, int limit, int next) {
        stageTimer += elapsed;

        if (stageTimer > limit) {
            // The next state is stored through a byte cast, so it must fit in a byte.
            gameState = (byte) next;
            // Clearing the image makes the next splash state load its own picture instead of
            // reusing this one.
            backgroundImage2 = null;
            stageTimer = 0L;
        }
    }

    private static void drawSplash(Graphics graphics, String path, int mode) {
        if (backgroundImage2 == null) {
            try {
                backgroundImage2 = Image.createImage(path);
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

        // Anchor 3 centres the image; 88,110 is the middle of the 176x220 screen.
        graphics.drawImage(backgroundImage2, 88, 110, 3);
    }

    private static void drawLogo(Graphics graphics, String path1, String path2) {
        if (backgroundImage2 == null) {
            try {
                backgroundImage2 = Image.createImage(path1);
                resetFrameTimer();
            } catch (IOException e) {
            }
        }

        if (logoImage2 == null) {
            try {
                logoImage2 = Image.createImage(path2);
            } catch (Exception e) {
            }
        }

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(1063267);
        graphics.fillRect(0, 0, 176, 220);

        // Anchor 17 places the top edge at y 55, centred horizontally.
        graphics.drawImage(backgroundImage2, 88, 55, 17);
        graphics.drawImage(logoImage2, 88, 27, 3);
    }

    /**
     * The count is read as unsigned, so 0 to 255 values. A truncated stream leaves the remaining
     * entries at 0, and a missing count byte gives null.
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
            long offset = offsets[index];
            stream.skip(offset);
        } catch (Exception ex) {
        }

        return stream;
    }

    /**
     * Only the low 8 bits of each short are kept, so 300 becomes 44.
     */
    public static void copyShortsToBytes(short[] source, int sourceIndex, byte[] target, int targetIndex, int count) {
        for (int i = 0; i < count; i++) {
            target[targetIndex] = (byte) source[sourceIndex];
            sourceIndex++;
            targetIndex++;
        }
    }

    private static void placeActor(int x, int y, int w, int h) {
        Piece piece = Piece.obtain(x, y);
        piece.setTile(w, h);
        piece.setFine(5, 5);
    }

    private static void paintActor(Piece piece, Graphics graphics, int x, int y) {
        piece.draw(graphics, x, y);
    }

    /**
     * The layout must match saveSettings: two bytes, four shorts, then four pairs of ints, 42
     * bytes in total. A short stream leaves the unread fields at their current values.
     */
    private static void loadSettings(DataInputStream stream) {
        try {
            saveLevel = stream.readByte();
            maxScroll = stream.readByte();

            for (int i = 0; i < defaultPage.length; i++) {
                defaultPage[i] = stream.readShort();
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
            // saveLevel is stored as a signed byte, so the -1 meaning "not set" survives a save
            // and load.
            stream.writeByte((byte) saveLevel);
            stream.writeByte((byte) maxScroll);

            for (int i = 0; i < defaultPage.length; i++) {
                stream.writeShort((short) defaultPage[i]);
            }

            for (int i = 0; i < highScores.length; i++) {
                stream.writeInt(highScores[i][0]);
                stream.writeInt(highScores[i][1]);
            }

        } catch (IOException e) {
        }
    }
}
