import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas and game loop for one play session. All state is static, so only one instance can run at
 * a time.
 */
public final class Game extends Canvas implements Runnable, PlayerListener {
    public static int[][] sharedTable;
    public static int[] pressedKeys = new int[4];
    public static int keyCount;
    private static int[] keyBuffer = new int[4];
    private static boolean settingEnabled = false;
    private static boolean redrawAll = false;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static short[][] dirtyRects = new short[30][4];
    private static byte dirtyRectCount = 0;
    private static short viewOffsetX;
    private static short viewOffsetY;
    private static boolean viewChanged;
    private static long animTime;
    private static Image[] images;
    private static short[][] spriteFrames;
    private static short[][] spriteParts;
    private static short[][][] cellGrid;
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
    private static int menuScroll;
    private static boolean menuChanged;
    private static Piece[] npcs;
    private static boolean[] npcAlive;
    private static int maxSlot;
    public static int gameState;
    private static int healthMax = 25;
    private static int headerHeight = 50;
    private static byte[][] collisionRows;
    private static short[][] arrowTargets;
    private static short[][] arrowSteps;
    private static boolean[][] collisionMap;
    private static int animTimer;
    public static boolean autoPlay;
    private static boolean endingFlag;
    private static int actionIndex;
    public static int fadeLevel;
    private static int actionLimit;
    private static int actionOffset;
    private static int angleStep = 0;
    private static int baseAngle;
    private static Animation[] slots;
    private static Animation currentSound;
    private static int[] keyTimers = new int[4];
    private static boolean iconVisible;
    private static int labelId;
    private static short[][] pathData;
    private static int pathLength;
    private static int pathIndex;
    private static int[] rewardIds;
    private static int itemTimer;
    private static int scoreValue;
    private static int bestScore;
    private static int bonusScore;
    public static Piece player;
    private static int actionTimer;
    private static Piece[] actors;
    private static boolean hintPending;
    private static boolean[] greeted;
    private static boolean savedFlag;
    private static int savedState;
    public static int[][] statTable;
    public static int itemCount = 0;
    public static int currentSkin = 0;
    public static boolean hasItem;
    public static int cursorIndex;
    public static boolean isDebug;
    private static byte[][] stageIndex2;
    private static boolean[][] lockedRooms;
    private static int animState;
    private static byte[][] dayFlags;
    private static byte actionType;
    private static int hintY;
    private static byte[][] counters;
    private static int lastItem;
    public static boolean hasBonus;
    public static int dayIndex = 0;
    public static int bonusActive = 0;
    public static int hoverY = 0;
    public static Animation cursorSlot = null;

    /**
     * Starting a new day also restarts the event clock, so currentEventValue measures from the
     * beginning of each day.
     */
    private static void advanceTurn() {
        Piece.eventTimer = 0;
        dayIndex++;
    }

    // Value of the running event while its time window is open, 100 otherwise
    private static int currentEventValue() {
        // The window is half-open, [eventStart, eventStart + eventLength). Reading a value inside
        // it also sets eventFired.
        if (Piece.eventTimer >= Piece.eventStart && Piece.eventTimer < Piece.eventStart + Piece.eventLength) {
            Piece.eventFired = true;
            return Piece.eventValue;
        }
        return 100;
    }

    /**
     * Returns the 1-based slot of the closest live, interactive piece other than the given one, or
     * 0 when none is within range. The radius is in tenths of a cell, so 16 covers 1.6 cells.
     */
    private static int findNearestPiece(Piece piece, int radius) {
        int nearest = -1;
        // Starting one above radius squared accepts a distance exactly equal to the radius. With
        // radius 16, any dist up to 256 qualifies.
        int bestDist = radius * radius + 1;
        // positions are compared in tenths of a cell
        int pieceX = piece.cellX * 10 + piece.fineX;
        int pieceY = piece.cellY * 10 + piece.fineY;

        for (int i = 0; i <= maxSlot; ++i) {
            if (!npcAlive[i])
                continue;
            Piece other = npcs[i];
            if (!other.equals(piece) && other.isInteractive()) {
                int dx = pieceX - (other.cellX * 10 + other.fineX);
                int dy = pieceY - (other.cellY * 10 + other.fineY);
                int dist = dx * dx + dy * dy;
                // On equal distance an autoMove piece replaces the earlier pick, so such pieces
                // win ties.
                if (dist < bestDist || (dist == bestDist && other.autoMove)) {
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
            if (npcAlive[i] && npcs[i].type == type && npcs[i].subType == subType) {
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

    private static void initActors() {
        actors = new Piece[8];
        for (byte i = 0; i < 8; i++) {
            Piece piece = Piece.create(1, i);
            // Actors are stored by their own id, not by the loop counter. currentSkin must
            // therefore name one of ids 0..7.
            actors[piece.id] = piece;
            addProgress(5);
        }
        player = actors[currentSkin];
        player.activate();
    }

    private static void updatePieceStates(int state, int column) {
        // Converts the clock to an hour column. 540 minutes gives 9 - 9 = 0, and 600 gives 1.
        // Hours past the table width fall back to column 0.
        int idx = clockMinutes / 60;
        idx -= 9;

        if (idx >= transitionTable[0].length) {
            idx = 0;
        }

        player.seekNearest(false, column);
        player.lastDir = (byte) state;

        for (byte i = 0; i < 8; i++) {
            Piece piece = actors[i];
            // Rows 0..7 hold the state for each actor at that hour, and rows 8..15 hold the column
            // it should seek. The player-controlled piece is never moved here.
            if (transitionTable[i][idx] == state && !piece.playerControlled) {
                piece.seekNearest(true, transitionTable[8 + i][idx]);
                piece.lastDir = (byte) state;
                addProgress(5);
            } else {
                piece.lastDir = -1;
            }
        }

        moveCameraToCell(player.cellX, player.cellY, 0);
        markFullRedraw();
        refreshHint();
    }

    /**
     * Arrow keys move the player only while it is idle, not in debug mode and not at dusk. Several
     * pressed keys add up, so dx and dy can reach ±2.
     */
    private static void updateMovement(long elapsed) {
        int dx;
        int dy;

        if (player.phase != 0 || isDebug || dusk)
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

            // Selection ends key handling for this frame, so keys later in the buffer are ignored.
            if (key == 16) {
                handleSelection();
                break;
            } else if (key == 30) {
                Piece.stopAll();
                savedState = gameState;
                savedFlag = Piece.overlayShown;
                gameState = 10;
                backupState();
                buildAgendaImage();
                setScreen((byte) 16);
            }

            if (key == 5) {
                enterSubState();
                hasItem = false;
            }
        }

        if (dx != 0 || dy != 0) {
            // Movement speed is 22 units per second, and leftover milliseconds carry to the next
            // frame. Example: 100 ms gives step 2200/1000 = 2, then 2*1000/22 = 90 ms is consumed
            // and 10 ms is kept.
            actionTimer += (int) elapsed;
            int step = (22 * actionTimer) / 1000;
            actionTimer -= step * 1000 / 22;
            int total = Math.abs(dx) + Math.abs(dy);
            // The step is split in proportion to the key directions. On a diagonal with step 3,
            // each axis gets 1. The unused unit (45 ms) goes back into actionTimer so no distance
            // is lost.
            int moveX = dx * step / total;
            int moveY = dy * step / total;
            int remainder = step - (Math.abs(moveX) + Math.abs(moveY));
            actionTimer += remainder * 1000 / 22;

            player.steer(moveX, moveY);
            hasItem = true;

            short[] bounds = player.sprite.bounds;
            int outside = 0;
            // The camera recentres over 1000 when the sprite leaves the inner margin of the
            // 176x220 screen.
            if (bounds[0] < 17)
                outside = 1;
            if (bounds[0] + bounds[2] > 159)
                outside = 1;
            if (bounds[1] < 22)
                outside = 1;
            if (bounds[1] + bounds[3] > 198)
                outside = 1;

            if (outside != 0) {
                moveCameraToCell(player.cellX, player.cellY, 1000);
            }
        }

        // handleSelection may have started a move, which changes phase. In that case the hint is
        // left alone.
        if (player.phase != 0)
            return;

        if (hasItem) {
            refreshHint();
            hasItem = false;
        }
    }

    private static void handleSelection() {
        // With nothing in range, selecting opens the same agenda screen as key 30. The current
        // gameState and overlay flag are saved before switching to state 10.
        if (itemCount == 0) {
            Piece.stopAll();
            backupState();
            savedState = gameState;
            savedFlag = Piece.overlayShown;
            gameState = 10;
            buildAgendaImage();
            setScreen((byte) 16);
            return;
        }

        Piece piece;

        piece = getObject(itemCount);

        byte kindId;
        int arg;
        int speed;

        if (piece.autoMove) {
            // An autoMove piece starts the wheel battle once the first stat reaches that piece's
            // threshold, unless the ending is active.
            if (statTable[0][0] >= thresholds[piece.id] && !endingFlag) {
                startBattle();
            } else {
                if (endingFlag) {
                    kindId = piece.id;
                    arg = piece.getFirstStat();
                    speed = 127;
                } else {
                    kindId = 9;
                    arg = 145;
                    speed = 128;
                }
                beginMoveAnimated(kindId, arg, speed);
            }
            // The greeting move plays only the first time each piece id is selected.
            if (!greeted[piece.id]) {
                beginMove(piece.id, piece.getFirstStat(), piece.getThirdStat(), false);
                greeted[piece.id] = true;
            }
        } else {
            if (piece.type == 3)
                animTime = -2;

            if (hintPending && (piece.type == 3 || piece.type == 4)) {
                beginMove(9, 142, 147, false);
                hintPending = false;
            }

            moveCameraToCell(piece.cellX, piece.cellY, 800);

            player.beginMove(piece);
            resetFrameTimer();
        }
    }

    public static void refreshHint() {
        // Hints are updated only in gameState 6 and never during a battle.
        if (autoPlay || gameState != 6)
            return;

        Piece piece;
        int selected;

        // 16 tenths is 1.6 cells. itemCount holds the 1-based slot, or 0 when no piece is close
        // enough.
        itemCount = findNearestPiece(player, 16);
        if (itemCount != 0) {
            piece = getObject(itemCount);
            Piece.setFocus(piece);
            Piece.enableFollow();
            selected = itemCount;
        } else {
            Piece.followPlayer();
            selected = -1;
        }

        Piece.selectItem(selected);
    }

    public static final short getCellState(int x, int y) {
        return cellGrid[y][x][4];
    }

    public static final void clearCellHit(int x, int y) {
        cellGrid[y][x][5] = 0;
        refreshHint();
    }

    private static void initWheels() {
        // The four wheel slots are created once and reused. The centre icon is released and
        // rebuilt on every call.
        if (slots == null) {
            slots = new Animation[4];
            slots[0] = Animation.create(24, null, null);
            slots[0].setFrame(1);
            slots[1] = Animation.create(24, null, null);
            slots[1].setFrame(1);
            slots[2] = Animation.create(24, null, null);
            slots[2].setFrame(1);
            slots[3] = Animation.create(24, null, null);
            slots[3].setFrame(1);
        }
        if (currentSound != null) {
            currentSound.release();
        }
        byte[] frames = { 2, 4, 1, 3 };
        byte[] params = new byte[1];
        // This table has four entries, so currentSkin must be 0..3 here.
        params[0] = frames[currentSkin];
        currentSound = Animation.create(20, params, null);
    }

    /**
     * Requires initWheels to have run, because slots and currentSound are used without checks.
     */
    private static void startBattle() {
        animState = 0;
        animTimer = 200;
        autoPlay = true;
        actionIndex = 0;
        fadeLevel = 0;
        actionLimit = 1;
        slots[0].setFrame(0);
        slots[0].reset();
        currentSound.setFrame(actionIndex);
        iconVisible = true;
        labelId = -1;
        Piece.followPlayer();
        hasItem = false;
        Piece piece;

        piece = getObject(itemCount);

        piece.hold();
        Piece.clearInput();
        Piece.enableSelect();
        Piece.enableCancel();
    }

    private static void endBattle() {
        autoPlay = false;
        // Invalidates the label panel area that paintWheels draws at 25,64,125,16.
        addDirtyRect(25, 64, 125, 16);
        Piece.followPlayer();
        Piece piece;

        piece = getObject(itemCount);

        piece.idle();
        refreshHint();
        Piece.disableSelect();
        Piece.disableCancel();
        refreshHint();
    }

    private static void processHit() {
        Piece piece;

        // actionType -1 means the attempt was not graded. A grade above 2 triggers its follow-up
        // move only the first time for each wheel cell, tracked in collisionMap.
        if (actionType == -1) {
            piece = getObject(itemCount);

            beginMove(piece.id, piece.getFirstStat(), 146, false);
        } else if (actionType > 2 && !collisionMap[actionIndex][fadeLevel]) {
            collisionMap[actionIndex][fadeLevel] = true;
            short value;
            // A step value of 64 means the cell has no follow-up move.
            if ((value = arrowSteps[actionIndex][fadeLevel]) != 64) {
                beginMoveAnimated(player.id, arrowTargets[actionIndex + 1][fadeLevel], value);
            }
        }

        animState = 11;
    }

    private static void updateWheelAnim(long elapsed) {
        // Bounds are marked dirty before any state change, so old slot positions get repainted.
        for (int i = 0; i < actionLimit; ++i) {
            short[] bounds;
            bounds = slots[i].bounds;
            addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        // Timed states count animTimer down from 450 ms. Each state moves on when the timer
        // reaches exactly 0, which decayAnimTimer guarantees by clamping.
        switch (animState) {
        case 0:
            decayAnimTimer(elapsed);
            actionLimit = 1;
            if (animTimer == 0) {
                slots[0].setFrame(0);
                slots[0].reset();
                animState = 6;
                labelId = arrowTargets[0][actionIndex];
                break;
            }
            break;
        case 1:
            decayAnimTimer(elapsed);
            if (animTimer == 0) {
                endBattle();
                break;
            }
            break;
        case 2:
            if (slots[0].isRunning()) {
                slots[0].update(elapsed);
                if (!slots[0].isRunning()) {
                    slots[0].setFrame(1);
                    break;
                }
                break;
            }
            decayAnimTimer(elapsed);
            // Opens the wheel. At animTimer 225 the radii are 25*225/450 = 12 and 50*225/450 = 25,
            // and the angle is 270*225/450 = 135.
            curRadiusX = healthMax * (450 - animTimer) / 450;
            curRadiusY = headerHeight * (450 - animTimer) / 450;
            actionOffset = 270 * (450 - animTimer) / 450;
            if (animTimer == 0) {
                animState = 7;
                slots[fadeLevel].setFrame(0);
                slots[fadeLevel].reset();
                if (lockedRooms[actionIndex][fadeLevel]) {
                    labelId = arrowTargets[actionIndex + 1][fadeLevel];
                    Piece.enableSelect();
                    break;
                }
                labelId = 213;
                break;
            }
            break;
        case 3:
            decayAnimTimer(elapsed);
            curRadiusX = healthMax * animTimer / 450;
            curRadiusY = headerHeight * animTimer / 450;
            // baseAngle was set to actionOffset - 270 on cancel, so the angle starts at the
            // current position and returns to baseAngle.
            actionOffset = baseAngle + 270 * animTimer / 450;
            if (animTimer == 0) {
                animState = 6;
                actionLimit = 1;
                Piece.enableSelect();
                break;
            }
            break;
        case 4:
            decayAnimTimer(elapsed);
            // Goes from 0 at animTimer 450 to 270 at animTimer 0.
            actionOffset = 270 - 270 * animTimer / 450;
            if (animTimer == 0) {
                animTimer = 450;
                labelId = -1;
                addDirtyRect(25, 64, 125, 16);
                if (actionIndex == 0) {
                    animState = 5;
                    break;
                }
                animState = 8;
                break;
            }
            break;
        case 5:
            decayAnimTimer(elapsed);
            curRadiusX = healthMax * animTimer / 450;
            curRadiusY = headerHeight * animTimer / 450;
            if (animTimer == 0) {
                animState = 8;
                animTimer = 450;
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
            if (animTimer == 0) {
                Piece piece;

                piece = getObject(itemCount);

                // The stored value is raised by one before the challenge uses it.
                Piece.difficulty = lineData[piece.id][stageIndex2[actionIndex][fadeLevel]];
                Piece.difficulty++;
                int mode = 0;
                if (actionIndex == 1)
                    mode = 1;
                animState = 9;
                // Only the first five attempts per piece and column start a challenge. Later ones
                // go straight to processHit without a grade.
                if (dayFlags[piece.id][stageIndex2[actionIndex][fadeLevel]] < 5) {
                    Piece.prepareChallenge();
                    Piece.startChallenge(mode);
                    break;
                }
                actionType = -1;
                processHit();
                break;
            }
            break;
        case 9:
            break;
        case 10:
            decayAnimTimer(elapsed);
            Piece.menuEnabled = true;
            if (animTimer == 0) {
                flagUpdate();
                decayAnimTimer(elapsed);
                curRadiusX = healthMax * 450 / 450;
                curRadiusY = headerHeight * 450 / 450;
                actionOffset *= fadeLevel;
                actionOffset += 270;
                actionOffset %= 360;
                animState = 12;
                slots[fadeLevel].setFrame(0);
                slots[fadeLevel].reset();
                labelId = arrowTargets[actionIndex + 1][fadeLevel];
                Piece.enableSelect();
                Piece.enableCancel();
                break;
            }
            break;
        case 11:
            // Waits for a nonzero frame time before applying the grade's effects. Grades 0..4
            // index offsetDeltas and keyCodes2.
            if (elapsed != 0) {
                if (actionType != -1) {
                    Piece piece;

                    piece = getObject(itemCount);

                    piece.play(offsetDeltas[actionType]);
                    piece.startFlash(keyCodes2[actionType]);
                    hasBonus = true;
                }
                // Holds the result for 4000 ms before the wheel reopens in state 12.
                animTimer = 4000;
                setTimeOffset(25);
                animState = 10;
                Piece.menuEnabled = true;
                break;
            }
            break;
        case 12:
            animState = 7;
            break;
        }
    }

    private static void paintWheels(Graphics graphics) {
        int i;
        int x;
        int y;
        int angle;
        switch (animState) {
        case 0:
        case 1:
        case 6:
            slots[0].draw(graphics, 88, 120);
            if (iconVisible)
                currentSound.draw(graphics, 88, 120);
            break;
        case 2:
            // Falls through to the rotating draw once the opening angle has left 0.
            if (actionOffset == 0) {
                slots[0].draw(graphics, 88, 120);
                currentSound.draw(graphics, 88, 120);
                return;
            } //  Rotating
        case 3:
        case 7:
            angle = actionOffset;
            int stepAngle = 360 / actionLimit;
            i = 0;
            while (i < actionLimit) {
                // Horizontal offset uses curRadiusY (up to 50) and vertical uses curRadiusX (up to
                // 25). The trig helpers return values scaled by 1000.
                x = 88 + curRadiusY * sine(angle) / 1000;
                y = 120 + curRadiusX * cosine(angle) / 1000;
                slots[i].draw(graphics, x, y);
                currentSound.setFrame(keyTimers[i]);
                currentSound.draw(graphics, x, y);
                angle += stepAngle;
                ++i;
            }
            break;
        case 4:
            angle = actionOffset;
            stepAngle = 360 / actionLimit;
            // Draws every slot except the chosen one, which the fall-through into case 5 draws at
            // the 270 position.
            for (int j2 = 1; j2 < actionLimit; ++j2) {
                x = 88 + curRadiusY * sine(angle) / 1000;
                y = 120 + curRadiusX * cosine(angle) / 1000;
                int slot = (fadeLevel + j2) % actionLimit;
                slots[slot].draw(graphics, x, y);
                currentSound.setFrame(keyTimers[slot]);
                currentSound.draw(graphics, x, y);
                angle += stepAngle;
                if (angle > 270) {
                    angle = 270;
                }
            }
        case 5:
        case 8:
        case 9:
            x = 88 + curRadiusY * sine(270) / 1000;
            y = 120 + curRadiusX * cosine(270) / 1000;
            slots[fadeLevel].draw(graphics, x, y);
            currentSound.setFrame(keyTimers[fadeLevel]);
            currentSound.draw(graphics, x, y);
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

    private static void unlockTile(int value) {
        for (int row = 0; row < stageIndex2.length; ++row) {
            for (int col = 0; col < stageIndex2[row].length; ++col) {
                if (stageIndex2[row][col] != value)
                    continue;
                lockedRooms[row][col] = true;
                endingFlag = false;
            }
        }
    }

    /**
     * Clamps at 0 so states can test animTimer == 0 even when a frame overshoots.
     */
    private static void decayAnimTimer(long elapsed) {
        animTimer = (int) (animTimer - elapsed);
        if (animTimer < 0) {
            animTimer = 0;
        }
    }

    private static void updateSelector(long elapsed) {
        Piece.enableCancel();
        slots[0].update(elapsed);
        // Returns to the idle pose when the current slot animation has finished. Keys are read
        // only after that, while the icon is shown.
        if (!slots[0].isRunning()) {
            slots[0].setFrame(0);
            slots[0].reset();
            currentSound.setFrame(actionIndex);
            iconVisible = true;
            labelId = arrowTargets[0][actionIndex];
            return;
        }
        if (iconVisible) {
            for (int i = 0; i < keyCount; ++i) {
                switch (pressedKeys[i]) {
                // Falls through into case 8, so key 9 steps back one and key 8 steps forward one.
                // With 3 rows, 0 - 1 wraps to 2.
                case 9:
                    actionIndex -= 2;
                case 8:
                    ++actionIndex;
                    if (actionIndex < 0) {
                        actionIndex += collisionRows.length;
                    }
                    actionIndex %= collisionRows.length;
                    slots[0].setFrame(3);
                    slots[0].setLoop(false);
                    labelId = -1;
                    iconVisible = false;
                    addDirtyRect(25, 64, 125, 16);
                    // continue skips refreshScreen, while break in the other cases reaches it.
                    continue;
                case 5: //  Cancel
                    animState = 1;
                    // With animTimer already 0, state 1 ends the battle on the next update.
                    animTimer = 0;
                    break;
                case 16:
                    animState = 2;
                    slots[0].setFrame(2);
                    slots[0].setLoop(false);
                    animTimer = 450;
                    baseAngle = 270;
                    actionOffset = 0;
                    fadeLevel = 0;
                    // The row length sets how many wheel slots are used, so it must not exceed the
                    // four slots. Locked options show their stored value, and the others show 10.
                    actionLimit = collisionRows[actionIndex].length;
                    for (int j = 0; j < actionLimit; ++j) {
                        slots[j].setFrame(1);
                        slots[j].start();
                        if (lockedRooms[actionIndex][j]) {
                            keyTimers[j] = collisionRows[actionIndex][j];
                        } else {
                            keyTimers[j] = 10;
                        }
                        Piece.disableSelect();
                    }
                    labelId = -1;
                    addDirtyRect(25, 64, 125, 16);
                    break;
                default:
                    continue;
                }
                refreshScreen();
            }
        }
    }

    // spinning
    private static void updateSpin(long elapsed) {
        // Input is taken only when the wheel rests on a multiple of 90 degrees. Otherwise it turns
        // by ±9 per frame, which takes ten frames per quarter turn.
        if (actionOffset % 90 == 0) {
            for (int i = 0; i < actionLimit; ++i)
                slots[i].update(elapsed);
            for (int i = 0; i < keyCount; ++i) {
                switch (pressedKeys[i]) {
                case 16: //  ENTER
                    if (lockedRooms[actionIndex][fadeLevel]) {
                        slots[fadeLevel].setFrame(2);
                        slots[fadeLevel].start();
                        animState = 4;
                        animTimer = 450;
                        baseAngle = 270;
                    }
                    refreshScreen();
                    break;
                case 8:
                case 9:
                    slots[fadeLevel].setFrame(1);
                    slots[fadeLevel].start();
                    // Key 9 gives a net fadeLevel of -1 and turns +9. Key 8 gives +1 and turns -9.
                    // The index wraps over the four slots.
                    --fadeLevel;
                    angleStep = 9;
                    if (pressedKeys[i] == 8) {
                        angleStep = -9;
                        fadeLevel += 2;
                    }
                    actionOffset += angleStep;
                    fadeLevel %= slots.length;
                    if (fadeLevel < 0) {
                        fadeLevel += slots.length;
                    }
                    labelId = -1;
                    addDirtyRect(25, 64, 125, 16);
                    Piece.disableSelect();
                    break;
                case 5: //  Cancel
                    slots[fadeLevel].setFrame(1);
                    slots[fadeLevel].start();
                    animState = 3;
                    animTimer = 450;
                    // Chosen so that case 3 starts drawing from the current angle.
                    baseAngle = actionOffset - 270;
                    labelId = -1;
                    addDirtyRect(25, 64, 125, 16);
                    refreshScreen();
                }
            }
            return;
        } else {
            int stepBy = angleStep;
            actionOffset += stepBy;
            if (actionOffset % 90 == 0) {
                angleStep = 0;
                slots[fadeLevel].setFrame(0);
                slots[fadeLevel].reset();
                // Once the wheel lands, a locked cell shows its label and enables select. Any
                // other cell shows label 213.
                if (lockedRooms[actionIndex][fadeLevel]) {
                    labelId = arrowTargets[actionIndex + 1][fadeLevel];
                    Piece.enableSelect();
                } else {
                    labelId = 213;
                }
            }
        }
    }

    public static void recordAttempt() {
        byte result = -1;
        Piece piece;

        piece = getObject(itemCount);

        // Counts attempts per piece and column. Only the first five are graded.
        dayFlags[piece.id][stageIndex2[actionIndex][fadeLevel]]++;
        if (dayFlags[piece.id][stageIndex2[actionIndex][fadeLevel]] <= 5)
            for (byte level = 0; result == -1; ++level) {
                // The grade is the first level whose threshold is at least the score. Score 45
                // gives level 2, and score 0 gives level 0.
                if (levelThresholds[level] >= Piece.score)
                    result = level;
            }
        actionType = result;
        processHit();
        // Only levels 3 and 4 (scores 51..100) raise the counter.
        if (result > 2) {
            byte col = stageIndex2[actionIndex][fadeLevel];
            counters[piece.id][col]++;
        }
    }

    private static int curRadiusX;
    private static int curRadiusY;
    private static short[] thresholds;
    private static byte[][] lineData;
    private static final byte[] offsetDeltas = { -3, -2, 0, 5, 8 };
    private static final byte[] levelThresholds = { 1, 30, 50, 80, 100 };
    private static final int[] keyCodes2 = { 4354, 4354, 4355, 4353, 4353 };
    public static int clockMinutes = 0;

    public static boolean dayDone = false;
    public static boolean dusk = false;

    private static void togglePause() {
        if (!dusk) {
            if (autoPlay) {
                endBattle();
            }

            dayDone = false;
            dusk = true;
            Piece.clearInput();

            beginMove(9, 214, 133, false);

        } else {
            if (gameState != 9) {
                cursorIndex = -1;

                // The clock is held at 540 during changeRoom, then restored. 540/60 - 9 = 0 is the
                // first hour column used by updatePieceStates.
                int savedX = clockMinutes;
                clockMinutes = 540;
                changeRoom(0);
                clockMinutes = savedX;

                advanceTurn();
                dusk = false;
            }
        }
    }
}
