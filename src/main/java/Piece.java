/*
 * Holds two roles in one class. Each instance is a board piece on a 10 by 10 tile grid, with a
 * fine offset of 0..9 inside its tile: it walks paths built by findPath, steps through a phase
 * machine to reach and use a partner piece, and draws an animated sprite. Pieces come from a
 * shared pool through obtain and go back through release, and their per-type data comes from
 * loadData. The static part runs four mini-games: launchMiniGame starts one, updateMiniGame and
 * drawMiniGame dispatch on currentMode, and endMiniGame turns the shared result into stat deltas
 * for applyDeltas. It also draws the HUD overlays, whose blink flags and timelines updateHud
 * advances each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are reused. obtain takes one from the pool and sets its type data, and recycle gives
 * it back and clears its path, sprite and speed. Fields that neither of them resets keep their old
 * values between uses.
 */
public final class Piece extends RingNode {
    /**
     * Registry id from Game.registerObject, or -1 while unregistered. Type 1 pieces start at -1,
     * and removeFromBoard sets it back to -1. Game.movePiece and Game.computeReach receive it.
     */
    public short objectId;
    /**
     * Milliseconds not yet turned into steps. updateMove keeps the remainder here, so a slow speed
     * still moves across several short frames.
     */
    private int moveAccumulator;
    /**
     * Step units spent pushing against an unwalkable neighbour. A successful tile change resets
     * it, and walkPath gives up through randomWait once it reaches 10.
     */
    private int stuckCount;
    /**
     * Tile that stopped the last blocked step. walkPath zeroes both before each walk and
     * stepWithCollision sets them. Being static, they hold the value from whichever piece walked
     * last.
     */
    private static int blockedX;
    private static int blockedY;
    /**
     * Direction codes that walkPath follows: 0 is -x, 3 is +x, 1 is -y and 2 is +y. For a type 4
     * piece, applyState stores its five stat deltas here instead, and the piece using it passes
     * them to Game.applyStatDeltas.
     */
    public byte[] path;
    /**
     * Index into path of the direction now being followed. startPath sets it to -1 so that the
     * first nextPathStep lands on 0.
     */
    public int pathIndex;
    /**
     * True while a path is being followed. nextPathStep clears it when the last step is done, and
     * that is what ends phases 1 and 4.
     */
    public boolean moving;
    /**
     * Second index into shapeData, paramData and textIds. A value of -1 marks a blank piece, which
     * is never reported to Game.movePiece.
     */
    public byte subtype;
    /**
     * First index into the per-type tables, 0..5 as loadData builds them, or -1 for a blank piece.
     */
    public byte type;
    /**
     * Tile column, within 0..9 of findPath's grid.
     */
    public byte tileX;
    public byte tileY;
    /**
     * Position inside the tile on the x axis, kept in 0..9, with 5 as the tile centre. Paths
     * change direction only at 5.
     */
    public byte fineX;
    public byte fineY;
    /**
     * Passed to Game.computeReach. obtain sets 2 and type 5 sets 1. A piece approaching a partner
     * sets 1 on a type 0 piece in its approach cell and puts it back to 2 when the visit ends.
     */
    public byte mode;
    /**
     * Fine units per second while moving. moveTo sets 15, or 22 for the player, and 0 stops
     * updateMove from stepping.
     */
    public short moveSpeed;
    public Animation sprite;
    /**
     * True for type 1 pieces after applyState. update then runs the phase machine in updateState,
     * and selectPiece treats such a piece as a person.
     */
    public boolean autoMove;
    /**
     * On a type 2, 3 or 4 partner, the side the user stands on: 0 at x-1, 1 at y-1, 2 at y+1, 3 at
     * x+1. On a type 5 spot, it is the kind that placeAtSpot matches.
     */
    public byte attrA;
    /**
     * Passed to Game.extendTimeWindow when a type 2 or type 4 partner is used.
     */
    public byte timeCost;
    /**
     * Track that the user's sprite plays while using this piece as a partner.
     */
    public byte userPose;
    /**
     * When 1, this piece plays frame 1 + the user's characterIndex as a partner, instead of frame
     * 1.
     */
    public byte poseByCharacter;
    /**
     * Room for a type 2 partner, mini-game mode for type 3, and, on a type 5 spot, the scheduled
     * flag that placeAtSpot tests. applyState leaves it unset for type 4.
     */
    public byte attrE;

    /**
     * Text ids per type and subtype, filled by loadData; types 0 and 5 have null rows.
     */
    public static short[][][] textIds;
    /**
     * Flag bytes per type and subtype, which applyState copies into fields.
     */
    public static byte[][][] paramData;
    /**
     * Five stat deltas per type 4 subtype, taken from shorts 5..9 of each entry.
     */
    public static byte[][] deltaData;
    /**
     * Byte block per type and subtype that buildSprite reads: animation id, look groups and packed
     * values.
     */
    public static short[][][] shapeData;
    /**
     * Piece that the marker sprite is drawn over; drawOverlay compares each piece with it.
     */
    public static Piece focus;
    public static boolean markerShown;
    /**
     * Loaded once, on the first obtain. Its rect is dirtied whenever the focus or the marker's
     * visibility changes.
     */
    public static Animation markerSprite;
    /**
     * Sprite shown above a character in phase 7; loaded once, on the first obtain.
     */
    private static Animation overheadSprite;
    /**
     * Pool that obtain takes pieces from and recycle gives them back to.
     */
    private static Pool pool = new Pool(new Piece(), 45, 5);
    /**
     * Character number from the type 1 flags. It selects the portrait track, the partner frame
     * when poseByCharacter is 1, and the mole target kind.
     */
    public byte characterIndex;
    public byte spawnY;
    /**
     * Set by startPlay. It raises the walking speed, lets steer move the piece, and makes phase 3
     * apply the partner's effect instead of the path taken by other pieces.
     */
    public boolean playerControlled;
    private static boolean walkAnimOn;
    private static boolean steeredThisFrame;
    /**
     * Room index stored by placeAtSpot. It is -1 after applyState for type 1 and after
     * removeFromBoard.
     */
    public byte roomId;
    /**
     * Stat row. addCurrent clamps slot 0 to slots 3..4, and percentOf reads slot 0 against slots
     * 1..2.
     */
    public int[] stats;
    /**
     * Countdown in milliseconds for phases 5 and 7.
     */
    private int timer;
    /**
     * Screen rect of the overhead sprite, kept so that the end of phase 7 can repaint it.
     */
    private short[] bounds;
    /* Values of the phase field:
     * 0 = idle
     * 1 = walking towards a partner
     * 2 = playing the interaction animation
     * 3 = interaction finished
     * 4 = walking to a destination
     * 5 = waiting on the timer
     * 7 = showing the overhead sprite
     */
    public int phase;
    /**
     * Piece being approached or used during phases 1 to 3. It is cleared when the visit ends or is
     * abandoned.
     */
    private Piece partner;

    /**
     * Overrides RingNode.spawn with a fresh Piece whose fields all hold their default values.
     */
    public final RingNode spawn() {
        return new Piece();
    }

    /**
     * Frees the animation before dropping it, so a pooled piece holds no sprite.
     */
    private void clearSprite() {
        if (sprite != null) {
            sprite.free();
            sprite = null;
        }
    }

    /**
     * Applies tile carries after nudge changes the fine offsets; x is settled before y.
     */
    private void updateFine() {
        fineX = advanceAxis(fineX, 1, 0);
        fineY = advanceAxis(fineY, 0, 1);
    }

    /**
     * While value is outside 0..9, moves one whole tile per 10 units, and clamps at a blocked
     * neighbour. Example on x: -3 becomes 7 with tileX - 1 if that tile is walkable, else 0; 12
     * becomes 2 with tileX + 1, else 9. dx and dy choose the axis.
     */
    private byte advanceAxis(int value, int dx, int dy) {
        while (value < 0) {
            value += 10;
            if (Game.isWalkable(tileX - dx, tileY - dy)) {
                moveBy(-dx, -dy);
                continue;
            }
            value = 0;
        }
        while (value >= 10) {
            value -= 10;
            if (Game.isWalkable(tileX + dx, tileY + dy)) {
                moveBy(dx, dy);
                continue;
            }
            value = 9;
        }
        return (byte) value;
    }

    /**
     * Advances along path by at most 5 fine units, half a tile. With that cap, a move can only
     * cross a tile edge once the piece is at or past the centre, so the centre stop in
     * stepWithCollision is never skipped. Both stepWithCollision calls return their carry argument
     * in slot 0, and the first carry is 0, so steps becomes 0 and the loop body runs once per
     * call.
     */
    private void walkPath(int steps) {
        if (steps > 5) {
            steps = 5;
        }
        // The current direction sets a delta on one axis only. The call for the other axis gets 0
        // and changes nothing.
        int dx = 0;
        int dy = 0;
        blockedX = 0;
        blockedY = 0;
        while (steps != 0 && path != null) {
            switch (path[pathIndex]) {
                case 0:
                    dx = -steps;
                    break;
                case 3:
                    dx = steps;
                    break;
                case 1:
                    dy = -steps;
                    break;
                case 2:
                    dy = steps;
                    break;
                default:
                    break;
            }
            int amount = steps;
            int[] xs = stepWithCollision(fineX, dx, 1, 0, amount, 0);
            fineX = (byte) xs[1];
            int[] ys;
            steps = (ys = stepWithCollision(fineY, dy, 0, 1, amount, xs[0]))[0];
            fineY = (byte) ys[1];
        }
        // After 10 units of pushing into a blocked tile, the walk is dropped: randomWait idles the
        // player, or makes another piece wait 200..699 ms.
        if (stuckCount >= 10) {
            randomWait();
            stuckCount = 0;
        }
    }

    /**
     * Moves one axis by delta; dx and dy choose the axis. Going below 0 or reaching 10 moves to
     * the neighbour tile and enters it at the far edge (9 or 0). A blocked neighbour leaves the
     * offset as it is and adds steps to stuckCount. Reaching or crossing the centre snaps to 5 and
     * starts the next path step, dropping any leftover. Example: fineX 3 with delta 4 stops at 5,
     * while fineX 7 with delta 4 enters the next tile at 0. Slot 1 returns the new offset.
     */
    private int[] stepWithCollision(int fine, int delta, int dx, int dy, int steps, int carry) {
        int[] result;
        (result = new int[2])[0] = carry;
        result[1] = fine;
        if (delta != 0) {
            if (fine + delta < 0) {
                if (Game.isWalkable(tileX - dx, tileY - dy)) {
                    moveBy(-dx, -dy);
                    result[1] = 9;
                    stuckCount = 0;
                } else {
                    stuckCount += steps;
                    blockedX = tileX - dx;
                    blockedY = tileY - dy;
                }
                return result;
            }
            if (fine + delta >= 10) {
                if (Game.isWalkable(tileX + dx, tileY + dy)) {
                    moveBy(dx, dy);
                    result[1] = 0;
                    stuckCount = 0;
                } else {
                    stuckCount += steps;
                    blockedX = tileX + dx;
                    blockedY = tileY + dy;
                }
                return result;
            }
            if (fine > 5 && fine + delta <= 5) {
                result[1] = 5;
                nextPathStep();
                return result;
            }
            if (fine < 5 && fine + delta >= 5) {
                result[1] = 5;
                nextPathStep();
                return result;
            }
            // Here the move stays inside 0..9, so updateFine in nudge has nothing to carry.
            // Multiplying by dx and dy reads back the offset of the axis just moved.
            nudge(delta * dx, delta * dy);
            result[1] = fineX * dx + fineY * dy;
        }
        return result;
    }

    /**
     * Requires a non-null path. At the end it clears path and moving; otherwise it turns the
     * sprite to the new direction. An empty path from findPath ends at once, because pathIndex
     * goes from -1 to 0, which equals the length 0.
     */
    private void nextPathStep() {
        ++pathIndex;
        if (path.length == pathIndex) {
            path = null;
            moving = false;
            return;
        }
        turnTo(path[pathIndex]);
    }

    /**
     * Builds the direction codes from start to target on a 10 by 10 grid filled by
     * Game.computeReach. The walk back expects each tile nearer the start to hold one more than
     * the tile after it, counting down from 21 at the start. A 0 at the target means unreachable
     * and gives an empty array.
     */
    private byte[] findPath(int startX, int startY, int targetX, int targetY) {
        byte[][] grid = new byte[10][10];
        Game.computeReach(objectId, mode, startX, startY, 21, grid, 0, 0, startX, startY, 0, false, false);
        grid[startX][startY] = 21;
        int x = targetX;
        int y = targetY;
        if (grid[x][y] == 0) {
            return new byte[0];
        }
        byte remaining;
        // The array needs 20 minus the target's value, plus 1, slots. Example: a target holding 18
        // is three tiles away and gets 3 slots, filled from the last one backwards. A target at
        // the start holds 21, which gives length 0.
        byte[] steps = new byte[(remaining = (byte) (20 - grid[x][y])) + 1];
        while (remaining >= 0 && grid[x][y] != 0) {
            byte cur = grid[x][y];
            // A neighbour holding cur + 1 is one tile nearer the start. The code stored is the
            // move from that neighbour into the current tile, so a neighbour at x - 1 gives 3
            // (+x).
            if (x != 0 && cur == grid[x - 1][y] - 1) {
                steps[remaining] = 3;
                --x;
            } else if (x != 9 && cur == grid[x + 1][y] - 1) {
                steps[remaining] = 0;
                ++x;
            } else if (y != 0 && cur == grid[x][y - 1] - 1) {
                steps[remaining] = 2;
                --y;
            } else if (y != 9 && cur == grid[x][y + 1] - 1) {
                steps[remaining] = 1;
                ++y;
            }
            --remaining;
        }
        // Reaching the centre ends the current step, so an off-centre piece can stop short. When
        // fineX lies on the side that the first x move would cross, or there is no x move, a step
        // is put in front that only brings x to 5. Example: fineX 2 with path [3] would stop at
        // the centre of its own tile; as [3, 3] it reaches the centre of the next tile.
        int extraA = -1;
        if (fineX != 5) {
            byte first = -1;
            int k = 0;
            while (k < steps.length && first != 3 && first != 0) {
                first = steps[k];
                ++k;
            }
            if (first == 3) {
                if (fineX < 5) {
                    extraA = 3;
                }
            } else if (first == 0) {
                if (fineX > 5) {
                    extraA = 0;
                }
            } else if (fineX < 5) {
                extraA = 3;
            } else if (fineX > 5) {
                extraA = 0;
            }
            if (extraA != -1) {
                byte[] grown = new byte[steps.length + 1];
                for (int idx = 0; idx < steps.length; ++idx) {
                    grown[idx + 1] = steps[idx];
                }
                grown[0] = (byte) extraA;
                steps = grown;
            }
        }
        // Same correction for y. Its step goes in front of any x step just added, so y is centred
        // first.
        int extraB = -1;
        if (fineY != 5) {
            byte first = -1;
            int k = 0;
            while (k < steps.length && first != 2 && first != 1) {
                first = steps[k];
                ++k;
            }
            if (first == 2) {
                if (fineY < 5) {
                    extraB = 2;
                }
            } else if (first == 1) {
                if (fineY > 5) {
                    extraB = 1;
                }
            } else if (fineY < 5) {
                extraB = 2;
            } else if (fineY > 5) {
                extraB = 1;
            }
            if (extraB != -1) {
                byte[] grown = new byte[steps.length + 1];
                for (int idx = 0; idx < steps.length; ++idx) {
                    grown[idx + 1] = steps[idx];
                }
                grown[0] = (byte) extraB;
                steps = grown;
            }
        }
        return steps;
    }

    /**
     * Advances the sprite and, while moving, the walk. It returns whether anything changed, after
     * refresh has marked the piece for repainting.
     */
    private boolean updateMove(long elapsed) {
        boolean changed = false;
        if (sprite != null) {
            changed = sprite.update(elapsed);
        }
        if (moving && moveSpeed != 0) {
            moveAccumulator = (int) (moveAccumulator + elapsed);
            // Example: at speed 15, 100 ms gives 15 * 100 / 1000 = 1 step; 1 * 1000 / 15 = 66 ms
            // is then taken back out, so 34 ms carry over to the next call.
            int steps = moveSpeed * moveAccumulator / 1000;
            moveAccumulator -= steps * 1000 / moveSpeed;
            if (steps != 0) {
                walkPath(steps);
                changed = true;
            }
        }
        if (changed) {
            refresh();
        }
        return changed;
    }

    /**
     * Projects the fine offset isometrically. A full tile of fine x is 12 px right and 6 px down,
     * a full tile of fine y is 12 px left and 6 px down, and a base of 12 px is added to x.
     * Example: fine (5, 5) adds 12 to x and 6 to y. Without a sprite, x and y reach drawOverlay
     * unshifted, and drawOverlay applies the same offsets itself.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (sprite != null) {
            x += 12 + 12 * fineX / 10 - 12 * fineY / 10;
            y += 6 * fineX / 10 + 6 * fineY / 10;
            sprite.draw(graphics, x, y);
        }
        drawOverlay(graphics, x, y);
    }

    /**
     * Reads a count byte of groups. Each group has an entry-count byte, and each entry has two
     * shorts (byteCount and shortCount), then byteCount signed bytes, then shortCount shorts. An
     * entry becomes [byteCount, shortCount, bytes..., shorts...], so loadData finds the shorts at
     * byteCount + 2. Returns null on IOException.
     */
    private static short[][][] readTable(DataInputStream stream) {
        try {
            int count;
            short[][][] table = new short[count = stream.read()][][];
            for (int i = 0; i < count; ++i) {
                int subCount = stream.read();
                table[i] = new short[subCount][];
                for (int j = 0; j < subCount; ++j) {
                    short byteCount = stream.readShort();
                    short shortCount = stream.readShort();
                    table[i][j] = new short[byteCount + shortCount + 2];
                    int pos = 0;
                    short[] row = table[i][j];
                    ++pos;
                    row[0] = byteCount;
                    ++pos;
                    row[1] = shortCount;
                    for (int k = 0; k < byteCount; ++k) {
                        // readByte is signed, so a stored byte of 200 comes back as -56.
                        // buildSprite masks with 0xFF where it needs the unsigned value.
                        table[i][j][pos++] = stream.readByte();
                    }
                    for (int k = 0; k < shortCount; ++k) {
                        table[i][j][pos++] = stream.readShort();
                    }
                }
            }
            return table;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Pieces that are not blank report the old and new tile to Game.movePiece before the fields
     * change.
     */
    public final void setTile(int x, int y) {
        if (subtype != -1) {
            Game.movePiece(objectId, tileX, tileY, (short) x, (short) y);
        }
        tileX = (byte) x;
        tileY = (byte) y;
        refresh();
    }

    /**
     * Sets the raw offsets with no carry, so callers must pass values in 0..9.
     */
    public final void setFine(int x, int y) {
        fineX = (byte) x;
        fineY = (byte) y;
        refresh();
    }

    /**
     * Relative form of setTile, used when a fine offset carries over a tile edge. A zero move does
     * nothing, not even a refresh.
     */
    private void moveBy(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            if (subtype != -1) {
                Game.movePiece(objectId, tileX, tileY, (short) (tileX + dx), (short) (tileY + dy));
            }
            tileX += dx;
            tileY += dy;
            refresh();
        }
    }

    /**
     * Adds the offset and lets updateFine carry it into tile moves. steer passes raw input, so one
     * large value can cross several tiles in a single call, stopping at the first blocked one.
     */
    private void nudge(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            fineX += (byte) dx;
            fineY += (byte) dy;
            updateFine();
            refresh();
        }
    }

    /**
     * Only the sprite's facing changes; direction codes are the same as in path.
     */
    public final void turnTo(byte dir) {
        if (sprite != null) {
            sprite.setDir(dir);
        }
        refresh();
    }

    /**
     * Marks the sprite rect dirty when Animation.isShown is true, and always marks the piece's
     * cell through Game.markCell.
     */
    public final void refresh() {
        if (sprite != null && Animation.isShown()) {
            short[] rect;
            Game.addDirtyRect((rect = sprite.rect)[0], rect[1], rect[2], rect[3]);
        }
        Game.markCell(tileX, tileY, false);
    }

    /**
     * Like refresh, but leaves the sprite rect alone.
     */
    public final void redraw() {
        Game.markCell(tileX, tileY, false);
    }

    /**
     * frame holds [animation id, group count N, N groups of (count, entries), value count M, M
     * byte pairs]. The selected group's entries, without duplicates, and the M values become the
     * new Animation. Each pair is a high byte then a low byte, masked with 0xFF because it was
     * read signed: 0x01 and 0x2C give 300.
     */
    public final void buildSprite(short[][][] frames, int index) {
        short[] frame = frames[type][subtype];
        short total = 0;
        short pos = 1;
        short found = 0;
        // Example: with groups (2: a b) and (1: c), pos goes 1, 4, 6, total becomes 3, index 1 is
        // found at 5, and valueStart 7 holds M.
        for (int i = 0; i < frame[1]; ++i) {
            short next = (short) (pos + 1);
            if (index == i) {
                found = next;
            }
            total += frame[next];
            pos = (short) (next + frame[next]);
        }
        short valueStart = (short) (pos + 1);
        byte[] bytes = new byte[total];
        short kinds = 0;
        short cursor = found;
        short count = frame[cursor];
        // Keeps the first occurrence of each entry in the chosen group; kinds counts the distinct
        // entries copied into distinct.
        for (int i = 0; i < count; ++i) {
            int dup = 0;
            ++cursor;
            for (int j = 0; j < kinds; ++j) {
                if (frame[cursor] == bytes[j]) {
                    dup = 1;
                    break;
                }
            }
            if (dup == 0) {
                bytes[kinds] = (byte) frame[cursor];
                ++kinds;
            }
        }
        byte[] distinct;
        System.arraycopy(bytes, 0, distinct = new byte[kinds], 0, kinds);
        short[] values = new short[frame[valueStart]];
        for (int i = 0; i < frame[valueStart]; ++i) {
            values[i] = (short) (frame[valueStart + 1 + 2 * i] << 8 & 0xFF00 | frame[valueStart + 2 * i + 2] & 0xFF);
        }
        // The old sprite is freed here before it is replaced, so callers do not free it
        // themselves.
        if (sprite != null) {
            sprite.free();
        }
        sprite = Animation.load(frame[0], distinct, values);
    }

    /**
     * Returns the sprite's hitTest for the rectangle only when the queried tile (x, y) is not
     * greater than this piece's tile on either axis. In every other case, and when there is no
     * sprite, it returns 2.
     */
    public final int queryBlock(int x1, int y1, int x2, int y2, int x, int y) {
        if (x <= tileX && y <= tileY) {
            if (sprite != null) {
                return sprite.hitTest(x1, y1, x2, y2);
            }
            return 2;
        }
        return 2;
    }

    /**
     * Replaces any current path. nextPathStep then faces the first direction, or ends at once on
     * an empty path, which leaves moving false.
     */
    private void startPath(int targetX, int targetY) {
        path = findPath(tileX, tileY, targetX, targetY);
        pathIndex = -1;
        moving = true;
        nextPathStep();
    }

    public final void release() {
        recycle();
    }

    /**
     * Gives the piece back to the pool, then frees its sprite and stops its movement. Other fields
     * keep their values until obtain and applyState overwrite the ones they set.
     */
    private void recycle() {
        pool.give(this);
        clearSprite();
        path = null;
        moving = false;
        moveSpeed = 0;
    }

    /**
     * Types 0 and 5 have no textIds rows (lens -1 in loadData), so they must return before
     * reaching the lookup below.
     */
    public final boolean isInteractive() {
        if (type <= 0) {
            return false;
        }
        if (type == 5) {
            return false;
        }
        // Characters always count as interactive; other types count when their first text id is
        // not -1.
        if (type == 1) {
            return true;
        }
        if (textIds[type][subtype][0] != -1) {
            return true;
        }
        return false;
    }

    /**
     * Characters run the phase machine, which calls updateMove in every case except an idle player
     * piece. Other pieces only animate and follow a path.
     */
    public final boolean update(long elapsed) {
        if (autoMove) {
            return updateState(elapsed);
        }
        return updateMove(elapsed);
    }

    /**
     * Type 4 uses its runtime override from setLabelOverride while that is non-zero.
     */
    private int getLabelText() {
        // Types 0 and 5, blank pieces and characters give 0; the info panel names characters
        // through getNameText instead.
        if (type > 0 && type != 1) {
            if (type == 4 && textIds[4][subtype][1] != 0) {
                return textIds[4][subtype][1];
            }
            return textIds[type][subtype][0];
        }
        return 0;
    }

    /**
     * The key puts the type in the high byte and the subtype in the low byte: type 4, subtype 3
     * gives 1027.
     */
    private void recordUse() {
        Game.recordItemUse((type << 8) + subtype);
    }

    /**
     * Loads "/ob" through the class looked up by name and splits each entry. The byte block goes
     * to shapeData; the shorts go to paramData, textIds and, for type 4, deltaData. The table must
     * hold at least six groups, one per type.
     */
    public static void loadData() {
        short[][][] table;
        try {
            DataInputStream stream;
            table = readTable(stream = new DataInputStream(Class.forName("M").getResourceAsStream("/ob")));
            stream.close();
        } catch (Exception ex) {
            return;
        }
        shapeData = new short[table.length][][];
        for (int i = 0; i < table.length; ++i) {
            shapeData[i] = new short[table[i].length][];
            for (int j = 0; j < table[i].length; ++j) {
                // The first header entry is byteCount, so only the byte block is copied, without
                // the two header entries.
                short len = table[i][j][0];
                shapeData[i][j] = new short[len];
                System.arraycopy(table[i][j], 2, shapeData[i][j], 0, len);
            }
        }
        textIds = new short[6][][];
        paramData = new byte[6][][];
        // Per-type row layout after the byte block (short positions counted from the first short).
        // Type 0: one flag. Type 1: four text ids at 0..3, then two flags at 4..5. Types 2 and 3:
        // five flags at 0..4 and one slot value at 5. Type 4: four flags at 0..3, two slot values
        // at 4..5, and five stat deltas at 5..9. Type 5: two flags. A lens of -1 leaves textIds
        // null for types 0 and 5.
        int[] sizes = {1, 2, 5, 5, 4, 2};
        // Number of text ids per type; -1 means the type has none.
        int[] lens = {-1, 4, 1, 1, 2, -1};
        // Position of the text ids after the byte block, counting the two header entries. Type 1's
        // 2 is its first short, and type 2's 7 is short 5, its slot value.
        int[] offs = {0, 2, 7, 7, 6};
        for (int i = 0; i < 6; ++i) {
            int length = table[i].length;
            paramData[i] = new byte[length][];
            textIds[i] = new short[length][];
            for (int j = 0; j < table[i].length; ++j) {
                short[] entry;
                // byteCount + 2 is the first short. Type 1 skips its four text ids to reach its
                // flags.
                int start = (entry = table[i][j])[0] + 2;
                if (i == 1) {
                    start += 4;
                }
                // Copies sizes[i] shorts, starting at start, into a new byte row.
                Game.copyShortsToBytes(entry, start, paramData[i][j] = new byte[sizes[i]], 0, sizes[i]);
                if (lens[i] != -1) {
                    int from = entry[0] + offs[i];
                    textIds[i][j] = new short[lens[i]];
                    System.arraycopy(entry, from, textIds[i][j], 0, lens[i]);
                    // Entry [1] of a type-4 slot is a runtime override. setLabelOverride sets it,
                    // clearLabelOverrides zeroes it, and getLabelText prefers it while it is
                    // non-zero.
                    if (i == 4) {
                        textIds[i][j][1] = 0;
                    }
                }
            }
        }
        // Shorts 5..9 of every type 4 entry, past its byte block and the two header entries.
        deltaData = new byte[table[4].length][];
        for (int i = 0; i < table[4].length; ++i) {
            int from = table[4][i][0] + 7;
            Game.copyShortsToBytes(table[4][i], from, deltaData[i] = new byte[5], 0, 5);
        }
    }

    /**
     * Copies the flags of this type and subtype into fields. Type 1 also clears the whole
     * character state and switches on autoMove. Type 4 reuses path to hold its deltas and leaves
     * attrE unset.
     */
    private void applyState() {
        byte[] flags = paramData[type][subtype];
        switch (type) {
            case 0:
                if (sprite != null) {
                    sprite.selectTrack(flags[0]);
                }
                break;
            case 1:
                characterIndex = flags[0];
                spawnY = flags[1];
                phase = 0;
                playerControlled = false;
                // walkAnimOn and steeredThisFrame are static, so setting up any character resets
                // the walk handshake for all of them.
                walkAnimOn = false;
                steeredThisFrame = false;
                roomId = -1;
                timer = 0;
                partner = null;
                autoMove = true;
                return;
            case 2:
            case 3:
            case 4:
                attrA = (flags[0]);
                timeCost = (flags[1]);
                userPose = (flags[2]);
                poseByCharacter = (flags[3]);
                if (type == 4) {
                    path = deltaData[subtype];
                    return;
                }
                attrE = flags[4];
                return;
            case 5:
                attrE = flags[0];
                attrA = flags[1];
                mode = 1;
                return;
        }
    }

    /**
     * Type 1 starts unregistered (objectId -1). A type or subtype of -1 gives a blank piece with no
     * frames or state. The shared camera and HUD sprites are loaded on the first call.
     */
    public static Piece obtain(int type, int subtype) {
        Piece piece = (Piece) pool.take();
        short id;
        // Characters are registered later, by placeAtSpot. Every other type gets a registry id
        // here, blank pieces included.
        if (type != 1) {
            id = Game.registerObject(piece);
        } else {
            id = -1;
        }
        piece.objectId = id;
        if (subtype == -1 || type == -1) {
            piece.type = -1;
            piece.subtype = -1;
        } else {
            piece.subtype = (byte) subtype;
            piece.type = (byte) type;
            piece.mode = 2;
            piece.autoMove = false;
            // A first value of -1 in the byte block means the piece has no animation, so no sprite
            // is built. Characters get their sprite from loadDefaultLook or setLook.
            if (type != 1 && shapeData[piece.type][piece.subtype][0] != -1) {
                piece.buildSprite(shapeData, 0);
            }
            piece.applyState();
        }
        // markerSprite is never set back to null in this class, so this block runs on the first
        // obtain only. The marker starts hidden, with no focus.
        if (markerSprite == null) {
            markerSprite = Animation.load(25);
            markerSprite.start();
            markerShown = false;
            focus = null;
        }
        if (overheadSprite == null) {
            overheadSprite = Animation.load(17);
        }
        return piece;
    }

    /**
     * Dirties the marker rect and the focus cell so the marker disappears on the next repaint;
     * focus itself is kept.
     */
    public static void hideMarker() {
        markerShown = false;
        short[] rect;
        Game.addDirtyRect((rect = markerSprite.rect)[0], rect[1], rect[2], rect[3]);
        if (focus != null) {
            Game.markCell(focus.tileX, focus.tileY, false);
        }
    }

    public static void showMarker() {
        markerShown = true;
    }

    /**
     * Dirties the old marker rect first, then either the new focus cell or, for null, hides the
     * marker.
     */
    public static void setFocus(Piece newFocus) {
        focus = newFocus;
        short[] rect;
        Game.addDirtyRect((rect = markerSprite.rect)[0], rect[1], rect[2], rect[3]);
        if (newFocus != null) {
            Game.markCell(focus.tileX, focus.tileY, false);
        } else {
            hideMarker();
        }
    }

    /**
     * In phase 7, a character draws the overhead sprite centred on the top edge of its own sprite,
     * which must exist then. The marker goes on the focus piece at the same point or, with no
     * sprite, at the tile point draw would have used.
     */
    private void drawOverlay(Graphics graphics, int x, int y) {
        if (autoMove && phase == 7) {
            short[] rect;
            x = (rect = sprite.rect)[0] + rect[2] / 2;
            y = rect[1];
            overheadSprite.draw(graphics, x, y);
            bounds = overheadSprite.rect;
        }
        if (markerShown && focus != null && equals(focus)) {
            int cx;
            int cy;
            if (sprite != null) {
                short[] rect;
                cx = (rect = sprite.rect)[0] + rect[2] / 2;
                cy = rect[1];
            } else {
                cx = x + (12 + 12 * fineX / 10 - 12 * fineY / 10);
                cy = y + (6 * fineX / 10 + 6 * fineY / 10);
            }
            markerSprite.draw(graphics, cx, cy);
        }
    }

    /**
     * Repaints the marker only when its animation reports a change.
     */
    public static void updateMarker(long elapsed) {
        // Expects focus to be set whenever markerShown is on.
        if (markerShown && markerSprite.update(elapsed)) {
            short[] rect;
            Game.addDirtyRect((rect = markerSprite.rect)[0], rect[1], rect[2], rect[3]);
            Game.markCell(focus.tileX, focus.tileY, false);
        }
    }

    /**
     * The short index is masked to 0..255, so it acts as an unsigned byte: -1 selects row 255.
     */
    public static void setLabelOverride(short type, short value) {
        textIds[4][type & 0xFF][1] = value;
    }

    /**
     * Zeroes every type 4 override, so getLabelText falls back to the first text id.
     */
    public static void clearLabelOverrides() {
        for (int i = 0; i < textIds[4].length; ++i) {
            textIds[4][i][1] = 0;
        }
    }

    /**
     * Builds look 0. In gameState 6 it shows the wait bar and repaints the whole 176 by 220 screen
     * first. Outside gameState 7, buildSprite is wrapped in Game.ensureLoaded and
     * Game.releaseData. It always clears the wait bar and dirties the screen at the end.
     */
    public final void loadDefaultLook() {
        if (Game.gameState == 6) {
            Game.waitBarShown = true;
            Game.updateAnimation(0L);
            Game.addDirtyRect(0, 0, 176, 220);
            Game.refreshObjects();
            Game.repaintCanvas();
        }
        if (Game.gameState != 7) {
            Game.ensureLoaded();
        }
        buildSprite(shapeData, 0);
        if (Game.gameState != 7) {
            Game.releaseData();
        }
        Game.resetFrameTimer();
        Game.waitBarShown = false;
        Game.addDirtyRect(0, 0, 176, 220);
    }

    /**
     * Returns true when the piece needs repainting. An idle player piece only animates and reacts
     * to steer. Every other case moves along the path through updateMove, then advances the phase
     * described at the phase field.
     */
    private boolean updateState(long elapsed) {
        boolean result = false;
        if (playerControlled && phase == 0) {
            // Handshake with steer: steer sets steeredThisFrame on every input. An update with time
            // passed and no input since the last update switches back to track 0. Both flags are
            // static and so shared by all pieces.
            if (elapsed != 0L && walkAnimOn && !steeredThisFrame) {
                walkAnimOn = false;
                sprite.setGroup(0);
                sprite.start();
                result = true;
            }
            sprite.update(elapsed);
            steeredThisFrame = false;
        } else {
            result = updateMove(elapsed);
            // Phase 1 ends when the path runs out. Both pieces switch to their interaction frames
            // with looping off, so phase 2 can wait until both finish. A partner with
            // poseByCharacter 1 uses frame 1 + characterIndex.
            switch (phase) {
                // While Game.messagePanning is true, nothing happens. Otherwise hintDirty is
                // raised on every update of this phase.
                case 1:
                    if (!Game.messagePanning) {
                        if (!moving) {
                            refresh();
                            sprite.selectTrack(partner.userPose);
                            if (partner.sprite != null) {
                                int frameNo = 1;
                                if (partner.poseByCharacter == 1) {
                                    frameNo = 1 + characterIndex;
                                }
                                partner.refresh();
                                partner.sprite.selectTrack(frameNo);
                                partner.sprite.playOnce(false);
                            }
                            sprite.playOnce(false);
                            moveSpeed = 0;
                            phase = 2;
                        }
                        Game.hintDirty = true;
                    }
                    break;
                // Phase 2 ends when neither sprite is playing. The partner returns to track 0 and
                // the user turns to face it: attrA 0 puts the user at x - 1, so it faces 3 (+x),
                // and likewise for the other sides.
                case 2:
                    if (!sprite.isPlaying() && (partner.sprite == null || !partner.sprite.isPlaying())) {
                        if (partner.sprite != null) {
                            partner.refresh();
                            partner.sprite.selectTrack(0);
                        }
                        phase = 3;
                        int dir = 0;
                        switch (partner.attrA) {
                            case 0:
                                dir = 3;
                                break;
                            case 1:
                                dir = 2;
                                break;
                            case 2:
                                dir = 1;
                                break;
                            case 3:
                                dir = 0;
                                break;
                            default:
                                break;
                        }
                        refresh();
                        sprite.setGroup(0);
                        turnTo((byte) dir);
                        sprite.start();
                    }
                    break;
                // steeredThisFrame is cleared on every update of this phase. The effect runs only
                // once Game.messagePanning is false, and the phase goes back to 0 before it runs.
                case 3: {
                    steeredThisFrame = false;
                    if (!Game.messagePanning) {
                        phase = 0;
                        // The effect depends on the partner type: 2 skips timeCost minutes and
                        // enters room attrE, 3 starts mini-game attrE, 4 applies its stat deltas,
                        // skips timeCost minutes and records the use. A piece not under player
                        // control that reaches a type-2 partner is taken off the board.
                        if (playerControlled) {
                            switch (partner.type) {
                                case 2: {
                                    byte room = partner.attrE;
                                    Game.extendTimeWindow(partner.timeCost);
                                    Game.changeRoom(room);
                                    break;
                                }
                                case 3:
                                    launchMiniGame(partner.attrE);
                                    break;
                                case 4:
                                    Game.applyStatDeltas(partner.path);
                                    Game.extendTimeWindow(partner.timeCost);
                                    partner.recordUse();
                                    break;
                                default:
                                    break;
                            }
                            Game.refreshHint();
                        } else if (partner.type == 2) {
                            removeFromBoard();
                        }
                        partner = null;
                    }
                    // Sets mode 2 on a type 0 piece in the cell the user stands on, undoing the
                    // mode 1 from beginMove. This check runs on every update of phase 3.
                    short hitValue;
                    Piece piece;
                    if ((hitValue = Game.getCellObject(tileX, tileY)) != 0 && (piece = Game.getObject(hitValue)).type == 0) {
                        piece.mode = 2;
                    }
                    break;
                }
                // The walk to a destination is over once moving drops. The sprite goes back to
                // group 0 and plays once.
                case 4:
                    if (!moving) {
                        phase = 0;
                        sprite.setGroup(0);
                        sprite.playOnce(true);
                        moveSpeed = 0;
                    }
                    Game.hintDirty = true;
                    break;
                // Counts down. Once timer is 0 or below, any update, even one with zero elapsed
                // time, returns the piece to idle.
                case 5:
                    timer = (int) (timer - elapsed);
                    if (timer <= 0) {
                        timer = 0;
                        phase = 0;
                    }
                    break;
                case 7:
                    // The overhead sprite stays for the 3800 ms that showOverhead sets.
                    timer = (int) (timer - elapsed);
                    if (timer <= 0) {
                        timer = 0;
                        phase = 0;
                        result = true;
                        // Repaints where the overhead sprite was; showOverhead and drawOverlay kept
                        // that rect in bounds.
                        Game.addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                        bounds = null;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Marks this piece as the one the player steers; steer and the faster speed in moveTo depend
     * on it.
     */
    public final void startPlay() {
        playerControlled = true;
    }

    /**
     * Any phase other than 0 counts as busy, including a wait with timer 0 until the next update
     * clears it.
     */
    public final boolean isBusy() {
        if (phase != 0) {
            return true;
        }
        return false;
    }

    /**
     * The text getters read the type 1 row (slot 0 name, 1 subtitle, 2 greeting, 3 fourth text),
     * so they assume a type 1 piece.
     */
    public final int getNameText() {
        return textIds[1][subtype][0];
    }

    public final int getGreetingText() {
        return textIds[1][subtype][2];
    }

    public final int getSubtitleText() {
        return textIds[1][subtype][1];
    }

    public final int getFourthText() {
        return textIds[1][subtype][3];
    }

    /**
     * Replaces the overhead cards with the given one and holds phase 7 for 3800 ms. bounds starts
     * as the sprite rect, so the end of phase 7 can repaint even if nothing was drawn.
     */
    public final void showOverhead(int index) {
        timer = 3800;
        phase = 7;
        overheadSprite.setCards(null);
        overheadSprite.addCard(index);
        bounds = overheadSprite.rect;
    }

    /**
     * Walks to the side of partner that its attrA names and starts phase 1. A busy player piece
     * ignores the call. A type 0 piece in the approach cell gets mode 1. If no path results and
     * the piece is not already in that cell, the attempt is dropped through randomWait; if it is
     * already there, phase 1 starts at once with no walk.
     */
    public final void beginMove(Piece partner) {
        if (playerControlled && phase != 0) {
            return;
        }
        int nextX = partner.tileX;
        int nextY = partner.tileY;
        switch (partner.attrA) {
            case 0:
                nextX--;
                break;
            case 1:
                nextY--;
                break;
            case 2:
                nextY++;
                break;
            case 3:
                nextX++;
                break;
            default:
                break;
        }
        short id;
        Piece other;
        if ((id = Game.getCellObject(nextX, nextY)) != 0 && (other = Game.getObject(id)).type == 0) {
            other.mode = 1;
        }
        // moveTo does nothing unless phase is 0. Otherwise it sets phase 4, which is replaced by 1
        // below.
        moveTo(nextX, nextY);
        this.partner = partner;
        if (path == null) {
            if (tileX != nextX || tileY != nextY) {
                randomWait();
                return;
            }
        }
        phase = 1;
        if (playerControlled) {
            hideMarker();
        }
    }

    /**
     * Only an idle piece starts a walk. Phase 4 is set even when no path results; moving is then
     * false, and the next updateState returns the piece to phase 0.
     */
    public final void moveTo(int x, int y) {
        if (phase != 0) {
            return;
        }
        startPath(x, y);
        phase = 4;
        if (moving) {
            moveSpeed = 15;
            if (playerControlled) {
                moveSpeed = 22;
            }
            sprite.setGroup(1);
            sprite.start();
        }
    }

    /**
     * Drops any path and holds phase 5 for time milliseconds; speed 0 stops updateMove from
     * stepping.
     */
    public final void waitFor(int time) {
        timer = time;
        moveSpeed = 0;
        phase = 5;
        pathIndex = 0;
        path = null;
        moving = false;
    }

    /**
     * Holds phase 5 with 999999 ms left, so the piece waits until something else changes its phase
     * or timer. The partner's sprite goes back to track 0. A call while already in phase 5 changes
     * nothing.
     */
    public final void hold() {
        if (phase != 5) {
            phase = 5;
            timer = 999999;
            sprite.setGroup(0);
            sprite.start();
            moveSpeed = 0;
            if (partner != null && partner.sprite != null) {
                partner.sprite.selectTrack(0);
            }
        }
    }

    /**
     * Sets phase 5 with timer 0; the next updateState sees the zero timer and sets phase 0.
     */
    public final void idle() {
        waitFor(0);
    }

    /**
     * Only an idle player piece moves. The facing checks run in order, so when both axes are set
     * the y direction wins. steeredThisFrame and walkAnimOn feed the handshake in updateState.
     */
    public final void steer(int dx, int dy) {
        if (playerControlled && phase == 0) {
            if (dx < 0) {
                sprite.setDir(0);
            }
            if (dx > 0) {
                sprite.setDir(3);
            }
            if (dy < 0) {
                sprite.setDir(1);
            }
            if (dy > 0) {
                sprite.setDir(2);
            }
            nudge(dx, dy);
            steeredThisFrame = true;
            if (!walkAnimOn) {
                walkAnimOn = true;
                sprite.setGroup(1);
                sprite.start();
            }
            refresh();
        }
    }

    /**
     * Same load sequence as loadDefaultLook, for the given look index, followed by refresh. The
     * wait bar is cleared and the screen dirtied only in gameState 6.
     */
    public final void setLook(int index) {
        if (Game.gameState == 6) {
            Game.waitBarShown = true;
            Game.updateAnimation(0L);
            Game.refreshObjects();
            Game.addDirtyRect(0, 0, 176, 220);
            Game.repaintCanvas();
        }
        if (Game.gameState != 7) {
            Game.ensureLoaded();
        }
        buildSprite(shapeData, index);
        refresh();
        if (Game.gameState != 7) {
            Game.releaseData();
        }
        if (Game.gameState == 6) {
            Game.waitBarShown = false;
            Game.addDirtyRect(0, 0, 176, 220);
        }
        Game.resetFrameTimer();
    }

    /**
     * Example: with bounds 0 and 100, a current value of 95 plus 10 gives 100.
     */
    public final void addCurrent(byte value) {
        stats[0] += value;
        if (stats[0] < stats[3]) {
            stats[0] = stats[3];
        }
        if (stats[0] > stats[4]) {
            stats[0] = stats[4];
        }
    }

    public final int getCurrent() {
        return stats[0];
    }

    /**
     * Stored without the clamp that addCurrent applies.
     */
    public final void setCurrent(byte value) {
        stats[0] = value;
    }

    /**
     * unregisterObject needs objectId, so it must run before objectId is cleared. refresh reads the
     * sprite rect, so the sprite is freed last.
     */
    private void removeFromBoard() {
        Game.unregisterObject(objectId);
        objectId = -1;
        roomId = -1;
        phase = 0;
        refresh();
        Game.clearCellActor(tileX, tileY);
        partner = null;
        pathIndex = 0;
        path = null;
        moving = false;
        sprite.free();
        sprite = null;
    }

    /**
     * kind -2 matches any kind, but only when scheduled is false. The first match on a tile that
     * Game.isWalkable accepts wins. The piece then gets a registered id, since type 1 starts with -1,
     * and lands centred on that tile.
     */
    public final void placeAtSpot(boolean scheduled, int kind) {
        int[] ids = Game.findObjectsByType(5);
        int found = -1;
        if (ids != null) {
            for (int k = 0; k < ids.length && found == -1; ++k) {
                boolean match = false;
                Piece other = Game.getObject(ids[k]);
                if (scheduled ? other.attrE == 1 && other.attrA == kind : other.attrE == 0 && (kind == -2 || other.attrA == kind)) {
                    match = true;
                }
                // The single & calls Game.isWalkable for every spot, matching or not; only a spot
                // that matches and is walkable is taken.
                if (match & Game.isWalkable(other.tileX, other.tileY)) {
                    found = k;
                }
            }
        }
        if (found != -1) {
            Piece other = Game.getObject(ids[found]);
            objectId = Game.registerObject(this);
            setTile(other.tileX, other.tileY);
            // Centres the piece on the spot's tile.
            setFine(5, 5);
            roomId = (byte) Game.roomIndex;
            phase = 0;
            if (sprite == null) {
                loadDefaultLook();
            }
            sprite.setGroup(0);
            sprite.start();
            moveSpeed = 0;
            path = null;
            refresh();
            // Leaves phase 5 with timer 0, which the next updateState turns into phase 0.
            waitFor(0);
        }
    }

    /**
     * The player piece just goes idle. Any other piece waits: nextInt() % 500 lies in -499..499,
     * the sign is dropped and 200 is added, giving 200..699 ms. Either way the partner is
     * forgotten and the sprite returns to group 0.
     */
    private void randomWait() {
        if (playerControlled) {
            phase = 0;
        } else {
            int wait;
            if ((wait = Game.random.nextInt() % 500) < 0) {
                wait = -wait;
            }
            wait += 200;
            waitFor(wait);
        }
        partner = null;
        if (sprite != null) {
            sprite.setGroup(0);
            sprite.start();
        }
    }
    /**
     * Index 0..2 into the cursor round tables, and the rule for how shifumi shows the computer's
     * hand.
     */
    public static byte difficulty = 1;
    /**
     * Score of the mini-game in play. endMiniGame passes it to Game.updateRecord and derives the
     * stat deltas from it.
     */
    public static byte result = 0;
    /**
     * Mode given to launchMiniGame: 0 swinging cursor, 1 shifumi, 2 launcher, 3 mole.
     */
    private static byte currentMode;
    /**
     * Hit effect used by the launcher and by mole; each game loads and frees its own copy.
     */
    private static Animation effectSprite;
    /**
     * In the launcher, the current target has been hit; in mole, the hit effect is playing.
     */
    private static boolean hit;
    public static Image background;
    public static Image cursorImage;
    /**
     * Cursor offset from the arm's pivot, recomputed from pendulumAngle.
     */
    private static int swingX;
    private static int swingY;
    /**
     * Top-left of the round's background image; loadImages sets it to 67, 95.
     */
    private static int baseX;
    private static int baseY;
    /**
     * Cursor angle in degrees, counting down from 305 to 70 during a sweep.
     */
    private static int pendulumAngle;
    /**
     * Time since the sweep or the pause began, in ms.
     */
    private static int elapsedMs;
    private static int pendulumSpeed;
    /**
     * Sweeps missed so far in this round.
     */
    private static byte roundCount;
    /**
     * Misses allowed per difficulty before the round ends with score 0.
     */
    private static byte[] roundLimits = new byte[]{5, 5, 5};
    /**
     * Whether the sweep speeds up over time, per difficulty.
     */
    private static byte[] accelerates = new byte[]{1, 1, 0};
    /**
     * Start speed in degrees per second, per difficulty.
     */
    private static int[] roundSpeed = new int[]{450, 300, 250};
    /**
     * Speed gained per second of sweep, per difficulty.
     */
    private static int[] speedAccel = new int[]{550, 175, 0};
    /**
     * Pause between sweeps in ms, per difficulty.
     */
    private static int[] roundTimeout = new int[]{300, 300, 300};

    /**
     * The background uses the current skin's palette; both images come from Game.loadSprite.
     */
    private static void loadImages() {
        short[] ids;
        (ids = new short[1])[0] = (Game.skinPalettes[Game.currentSkin]);
        background = Game.loadSprite((short) 25344, (byte) -1, ids);
        cursorImage = Game.loadSprite((short) 25345, (byte) -1, null);
        baseX = 67;
        baseY = 95;
    }

    private static void freeImages() {
        cursorImage = null;
        background = null;
    }

    /**
     * Starts a round at angle 305 in stage 0 with the difficulty's start speed. Both soft keys
     * stay hidden until updateRound shows select.
     */
    private static void resetRound() {
        pendulumAngle = 305;
        // The cursor sits on a 19 px arm around (baseX+21, baseY+22). Game.sine and Game.cosine
        // results are divided by 1000 here, as everywhere they are used.
        swingX = 19 * Game.cosine(pendulumAngle) / 1000;
        swingY = -(19 * Game.sine(pendulumAngle)) / 1000;
        stage = 0;
        elapsedMs = 0;
        pendulumSpeed = roundSpeed[difficulty];
        roundCount = 0;
        roomHudShown = true;
        disableSelectKey();
        disableBackKey();
    }

    private static void restoreInput() {
        disableSelectKey();
        disableBackKey();
    }

    /**
     * Stage 0 sweeps the cursor, stage 1 blinks the result for 1200 ms and then ends the game, and
     * stage 2 pauses between sweeps. Key code 16 in stage 0 or 2 locks in the score.
     */
    private static void updateRound(long elapsed) {
        switch (stage) {
            case 0: {
                enableSelectKey();
                disableBackKey();
                for (int i = 0; i < Game.keyCount; ++i) {
                    if (Game.pressedKeys[i] == 16) {
                        elapsedMs = 0;
                        // The score maps the angle travelled onto 0..100: 305 gives 0, 70 gives
                        // 100, and 188 gives 117 * 100 / 235 = 49.
                        result = (byte) ((305 - pendulumAngle) * 100 / 235);
                        stage = 1;
                        return;
                    }
                }
                int nextY;
                // With accelerates 0 the angle moves at a steady roundSpeed per second: 250 per
                // second over 40 ms moves it 10.
                if (accelerates[difficulty] == 0) {
                    nextY = (int) (pendulumAngle - roundSpeed[difficulty] * elapsed / 1000L);
                } else {
                    // The accelerating sweep recomputes the angle from the total time, not step by
                    // step. Example, difficulty 0 after 200 ms: speed 450 + 550 * 200 / 1000 =
                    // 560, angle 305 - 560 * 200 / 1000 = 193.
                    elapsedMs = (int) (elapsedMs + elapsed);
                    pendulumSpeed = roundSpeed[difficulty] + speedAccel[difficulty] * elapsedMs / 1000;
                    nextY = 305 - pendulumSpeed * elapsedMs / 1000;
                }
                pendulumAngle = nextY;
                // A sweep that goes below 70 without key 16 is a miss. After roundLimits misses
                // the game ends with score 0; otherwise stage 2 pauses before the next sweep.
                if (pendulumAngle < 70) {
                    pendulumSpeed = roundSpeed[difficulty];
                    elapsedMs = 0;
                    pendulumAngle = 305;
                    ++roundCount;
                    if ((roundCount) >= roundLimits[difficulty]) {
                        stage = 1;
                        result = 0;
                    } else {
                        stage = 2;
                    }
                }
                int x = baseX + 21 + swingX;
                int y = baseY + 22 + swingY;
                // Dirties an area twice the cursor's size around its old position, before the
                // offsets move to the new angle.
                Game.addDirtyRect(x - cursorImage.getWidth(), y - cursorImage.getHeight(), cursorImage.getWidth() * 2, cursorImage.getHeight() * 2);
                swingX = 19 * Game.cosine(pendulumAngle) / 1000;
                swingY = -(19 * Game.sine(pendulumAngle)) / 1000;
                return;
            }
            case 1: {
                disableSelectKey();
                disableBackKey();
                elapsedMs = (int) (elapsedMs + elapsed);
                int x = baseX + 21 + swingX;
                int y = baseY + 22 + swingY;
                // After 1200 ms of blinking, the board and cursor areas are dirtied and the game
                // ends.
                if (elapsedMs > 1200) {
                    Game.addDirtyRect(baseX, baseY, background.getWidth(), background.getHeight());
                    Game.addDirtyRect(x - cursorImage.getWidth(), y - cursorImage.getHeight(), cursorImage.getWidth() * 2, cursorImage.getHeight() * 2);
                    endMiniGame();
                    return;
                }
                Game.addDirtyRect(x - cursorImage.getWidth(), y - cursorImage.getHeight(), cursorImage.getWidth() * 2, cursorImage.getHeight() * 2);
                break;
            }
            case 2:
                enableSelectKey();
                disableBackKey();
                for (int i = 0; i < Game.keyCount; ++i) {
                    if (Game.pressedKeys[i] == 16) {
                        elapsedMs = 0;
                        result = (byte) ((305 - pendulumAngle) * 100 / 235);
                        stage = 1;
                        return;
                    }
                }
                elapsedMs = (int) (elapsedMs + elapsed);
                // After roundTimeout ms the next sweep starts from 305, which the miss branch has
                // already restored.
                if (elapsedMs > roundTimeout[difficulty]) {
                    elapsedMs = 0;
                    stage = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Anchor 20 is TOP|LEFT and 3 is HCENTER|VCENTER in MIDP Graphics. In stage 1 the cursor is
     * hidden for the second half of every 200 ms, so it blinks.
     */
    private static void drawRound(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(background, baseX, baseY, 20);
        int show = 1;
        int blinkPhase;
        if (stage == 1) {
            blinkPhase = elapsedMs % 200;
            if (blinkPhase > 100) {
                show = 0;
            }
        }
        if (show != 0) {
            int x = baseX + 21 + swingX;
            int y = baseY + 22 + swingY;
            graphics.drawImage(cursorImage, x, y, 3);
        }
    }
    /**
     * Hand sprite: tracks 0..2 are the three choices, and the player's 3..5 are drawn during the
     * off half of the blink.
     */
    public static Animation choiceSprite;
    /**
     * Shifumi clock in ms: 0..500 intro wipe, 500..4500 choosing, then the reveal; past 8500 the
     * round resolves. -1 while stopped.
     */
    public static int choiceTimer = -1;
    public static int playerChoice = 0;
    public static int cpuChoice = 0;

    private static void loadHand() {
        choiceSprite = Animation.load(21);
    }

    private static void freeHand() {
        if (choiceSprite != null) {
            choiceSprite.free();
        }
        choiceSprite = null;
    }

    /**
     * cpuChoice is 0..2 from randomRange, and the player starts on choice 0.
     */
    private static void startShifumi() {
        choiceTimer = 0;
        playerChoice = 0;
        cpuChoice = randomRange(0, 3);
        System.out.println(new StringBuffer().append("iMgShifumiOpponentChoiceID_ ").append((cpuChoice)).toString());
    }

    /**
     * -1 marks shifumi as stopped.
     */
    private static void stopShifumi() {
        choiceTimer = -1;
    }

    /**
     * Keys 8 and 9 change the choice only while choosing, wrapped into 0..2, so key 9 from 0 gives
     * 2. Past 8500 ms a tie starts a new round at 500 with a new computer pick. Otherwise the
     * choice (cpuChoice + 1) % 3 scores 100 and any other scores 0. Example: against computer 2,
     * the player wins with 0.
     */
    private static void updateShifumi(int elapsed) {
        choiceTimer += elapsed;
        choiceSprite.update(elapsed);
        if (choiceTimer >= 500 && choiceTimer < 4500) {
            for (int k = 0; k < Game.keyCount; ++k) {
                switch (Game.pressedKeys[k]) {
                    case 8:
                        ++playerChoice;
                        break;
                    case 9:
                        --playerChoice;
                        break;
                    default:
                        break;
                }
            }
            Game.resetKeys();
            playerChoice %= 3;
            if (playerChoice < 0) {
                playerChoice += 3;
            }
        } else if (choiceTimer > 8500) {
            if (playerChoice == cpuChoice) {
                startShifumi();
                choiceTimer = 500;
                return;
            }
            result = playerChoice == (cpuChoice + 1) % 3 ? (byte) 100 : (byte) 0;
            choiceTimer = 8500;
            Game.addDirtyRect(0, 0, 176, 220);
            endMiniGame();
        }
    }

    /**
     * Clears and redraws the whole screen each time. During the intro, two bands wipe in from the
     * edges and reach 85 px at 500 ms. After that, both characters are drawn with their hands
     * above them.
     */
    private static void drawShifumi(Graphics graphics) {
        int blink = (choiceTimer / 200 & 1) == 0 ? 1 : 0;
        graphics.setColor(65793);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 220);
        if (choiceTimer >= 0 && choiceTimer < 500) {
            int w = choiceTimer * 171 / 2 / 500;
            graphics.setColor(16777215);
            graphics.fillRect(0, 64, w, 72);
            graphics.setColor(Game.palette[1]);
            graphics.fillRect(0, 64, w, 5);
            graphics.setColor(Game.palette[2]);
            graphics.fillRect(0, 131, w, 5);
            graphics.setColor(Game.palette[0]);
            graphics.fillRect(0, 121, w, 10);
            int x2 = 176 - w;
            graphics.setColor(16777215);
            graphics.fillRect(x2, 84, w, 72);
            graphics.setColor(Game.palette[5]);
            graphics.fillRect(x2, 84, w, 5);
            graphics.setColor(Game.palette[6]);
            graphics.fillRect(x2, 151, w, 5);
            graphics.setColor(Game.palette[4]);
            graphics.fillRect(x2, 141, w, 10);
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 64, 105, 20);
        graphics.fillRect(0, 84, 176, 52);
        graphics.fillRect(73, 136, 103, 20);
        graphics.setColor(Game.palette[1]);
        graphics.fillRect(0, 64, 108, 5);
        graphics.setColor(Game.palette[2]);
        graphics.fillRect(0, 131, 73, 5);
        graphics.setColor(Game.palette[0]);
        graphics.fillRect(0, 121, 78, 10);
        graphics.setColor(Game.palette[5]);
        graphics.fillRect(102, 84, 74, 5);
        graphics.setColor(Game.palette[6]);
        graphics.fillRect(68, 151, 108, 5);
        graphics.setColor(Game.palette[4]);
        graphics.fillRect(69, 141, 106, 10);
        graphics.setColor(65793);
        graphics.fillRect(102, 83, 73, 1);
        for (int k = -1; k <= 5; ++k) {
            graphics.drawLine(108 + k, 64, 108 + k - 46, 156);
        }
        graphics.setColor(65793);
        graphics.fillRect(104, 80, 4, 4);
        Animation leftAnim = Game.player.sprite;
        Animation rightAnim = Game.getObject(Game.targetSlot).sprite;
        leftAnim.setDir(3);
        leftAnim.draw(graphics, 44, 123);
        rightAnim.setDir(2);
        rightAnim.draw(graphics, 132, 143);
        int leftY = 123 - leftAnim.rect[3];
        int rightY = 143 - rightAnim.rect[3];
        int shownPlayer = playerChoice;
        if (choiceTimer >= 500 && choiceTimer < 4500) {
            // blink alternates every 200 ms, so while choosing the player's hand switches between
            // tracks n and n + 3.
            if (blink == 0) {
                shownPlayer += 3;
            }
        }
        choiceSprite.selectTrack(shownPlayer);
        choiceSprite.draw(graphics, 44, leftY);
        int shownCpu = cpuChoice;
        // Until 3500 ms the computer's hand is shown cycling. Difficulty 1 shows the real pick
        // plus 2 every other 500 ms, difficulty 2 steps through all three, and difficulty 0 shows
        // the real pick throughout.
        if (choiceTimer >= 500 && choiceTimer < 3500) {
            int stepIdx = choiceTimer / 500;
            switch (difficulty) {
                case 1:
                    if (stepIdx % 2 == 0) {
                        shownCpu += 2;
                    }
                    shownCpu %= 3;
                    break;
                case 2:
                    shownCpu = (shownCpu + stepIdx + 2) % 3;
                    break;
                default:
                    break;
            }
        }
        int frameIdx;
        if (choiceTimer >= 500 && choiceTimer < 4500) {
            frameIdx = shownCpu;
        } else {
            frameIdx = cpuChoice;
        }
        choiceSprite.selectTrack(frameIdx);
        choiceSprite.draw(graphics, 132, rightY);
        if (choiceTimer >= 500 && choiceTimer < 4500) {
            int lh1 = Game.getLineSpacing();
            int lh2 = Game.getLineSpacing();
            int w = lh1 + 4 + 3 + 3;
            int h = lh2 + 5 + 5;
            drawPanel(graphics, 88 - w / 2, 25, w, h);
            // Counts down from 5 to 1: at 500 ms (4000 / 1000) + 1 = 5, and at 4499 ms 0 + 1 = 1.
            int remaining = 4500 - choiceTimer;
            Game.drawNumberAligned(graphics, (remaining < 0 ? 0 : remaining / 1000) + 1, 88, 25 + h / 2, 3);
        }
        if (choiceTimer >= 5500 && choiceTimer < 8500) {
            int iconId;
            // Text 120 for a tie, 118 when the player wins and 119 when the computer wins, shown
            // from 5500 to 8500 ms.
            int textWidth = Game.measureString(iconId = playerChoice == cpuChoice ? 120 : (playerChoice == (cpuChoice + 1) % 3 ? 118 : 119));
            int lh = Game.getLineSpacing();
            int w = textWidth + 4 + 3 + 3;
            int h = lh + 5 + 5;
            drawPanel(graphics, 88 - w / 2, 25, w, h);
            Game.drawStringAt(graphics, iconId, 88, 25 + h / 2, 3);
        }
    }
    /**
     * Sub-stage of the cursor round: 0 sweep, 1 result blink, 2 pause.
     */
    private static byte stage;
    /**
     * Launcher slot chosen by the player, 0..4.
     */
    public static int level = 2;
    /**
     * Launcher zone chosen by the player, 0..4.
     */
    public static int speedLevel = 2;
    /**
     * First slot and slot count for each zone; the lengths are 1, 3, 4, 3, 1.
     */
    public static int[][] zoneTable = new int[][]{{1, 1}, {0, 3}, {0, 4}, {0, 3}, {1, 1}};
    /**
     * Launcher timeline in ms, -1 when stopped.
     */
    public static int timelineMs = -1;
    /**
     * Targets rolled so far; the sixth roll ends the game.
     */
    public static int attempts;
    public static Animation dialSprite;
    public static Animation needleSprite;
    public static int stageElapsed;
    public static int stageIndex;
    public static byte[] scoreDigits;
    /**
     * Targets and on-grid landings share one formula: x = 17 + (4 - zone) * 35 and y = 100 + (3 -
     * slot) * 22.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Turn point used in place of the computed arc when offGrid is set.
     */
    public static int apexX;
    public static int apexY;
    public static int landingX;
    public static int landingY;
    /**
     * Medal values, indexed by the launcher score or by the mole tier.
     */
    public static byte[] rewardDeltas = new byte[]{-2, 0, 5, 7, 10, 12};
    public static boolean offGrid = false;
    /**
     * Animation value per room index for the dial and the needle.
     */
    public static final int[] dialFrames = new int[]{0, 2050, 2049, 2051, 2052};
    public static final int[] needleFrames = new int[]{0, 1537, 1544, 1542, 1540};
    /**
     * Four colours per room index; drawBackground reads the first, third and fourth.
     */
    public static final int[] themeColors = new int[]{0, 0, 0, 0, 16746615, 16742246, 16772812, 16768426, 16759671, 16755302, 16772812, 16768426, 11193582, 14540270, 14540270, 13421789, 6724027, 5605563, 6715272, 4482679};
    public static boolean pastFirstThird = false;
    public static Animation cellSprite;
    public static Animation swingSprite;
    public static Animation targetPortrait;
    public static int remainingTime;
    public static int elapsedTime;
    public static boolean timeUp;
    public static byte[] triesDigits;
    /**
     * Mole board, indexed [screen column][screen row]. A negative entry shows a hidden mole and 0
     * an empty cell.
     */
    public static int[][] moleGrid;
    public static int swingCol;
    public static int swingRow;
    /**
     * Mole kind to hit, 0..7; the board stores it as 2 plus this value.
     */
    public static int targetKind = 2;
    public static int targetCount;
    public static int decoyCount;
    /**
     * Swings left in the mole game.
     */
    public static int lives = 20;
    /**
     * Up to nine moles, each [kind, cell, age ms, wait before showing, time shown, third-phase
     * time, hit flag]. Live moles are kept in the first moleCount rows.
     */
    public static int[][] moleState = new int[9][8];
    public static int moleCount = 0;
    private static int lastCol;
    private static int lastRow;
    /**
     * Clock visibility window used by tickTimeline(-126), compared against clockTicks.
     */
    public static int timeStart = 0;
    public static int timeWindow = 0;
    public static int windowRate = 0;
    /**
     * Registry id of the piece shown in the info panel, -1 for none.
     */
    public static int selectedPieceId = -1;
    public static int selectedLabel = -1;
    public static boolean selectedIsPerson = false;
    public static boolean showClock;
    public static boolean showMenuKey;
    public static boolean showAgendaKey;
    public static boolean showSelectKey;
    public static boolean showBackKey;
    public static boolean clockBlinks = false;
    public static boolean infoPanelBlinks = false;
    public static boolean menuKeyBlinks = false;
    public static boolean agendaKeyBlinks = false;
    public static boolean selectKeyBlinks = false;
    public static boolean backKeyBlinks = false;
    public static boolean statBarsBlink = false;
    /**
     * Each *Lit flag flips every 400 ms while its *Blinks flag is on, and is held true otherwise.
     */
    public static boolean clockLit = true;
    public static boolean infoPanelLit = true;
    public static boolean menuKeyLit = true;
    public static boolean agendaKeyLit = true;
    public static boolean selectKeyLit = true;
    public static boolean backKeyLit = true;
    public static boolean statBarsLit = true;
    public static long clockBlinkTimer = 0L;
    public static long infoPanelBlinkTimer = 0L;
    public static long menuKeyBlinkTimer = 0L;
    public static long agendaKeyBlinkTimer = 0L;
    public static long selectKeyBlinkTimer = 0L;
    public static long backKeyBlinkTimer = 0L;
    public static long statBarsBlinkTimer = 0L;
    /**
     * Largest info panel size drawn so far, which repaintIcon(6) uses.
     */
    public static int panelWidth = 0;
    public static int panelHeight = 0;
    /**
     * Digit buffers shared by the format helpers; each call overwrites them.
     */
    public static byte[][] digitBuf = null;
    public static byte[] digitChars = null;
    public static byte[][] clockBuf = null;
    /**
     * Stat bar timeline in ms, -1 when idle.
     */
    public static int statBarsTimer = -1;
    /**
     * Stat bar slide 0..100 and fill 0..100, both set by tickTimeline(-127).
     */
    public static int statBarsSlide = 0;
    public static int statBarsFill = 0;
    /**
     * Largest pending bar change, as a percent of that bar's range.
     */
    public static int maxPercent = 0;
    public static int clockTicks = 0;
    /**
     * Info panel gauge timeline in ms; infoPanelScale holds its 0..100 value.
     */
    public static int infoPanelTimer = 0;
    public static int infoPanelScale = 0;
    public static Animation softKeySprite = null;
    public static Animation portraitSprite = null;
    public static Image menuImage;
    /**
     * Per stat line: [target, low, high, shown].
     */
    public static int[][] statBars;
    public static boolean roomHudShown = true;
    public static boolean showInfoPanel = true;
    /**
     * Saved HUD visibility states used by pushHudFlags and popHudFlags.
     */
    public static int[] flagStack = new int[8];
    public static int flagSp = 0;
    /**
     * Master switch for drawOverlays.
     */
    public static boolean drawEnabled;

    /**
     * Turns the chosen speedLevel (zone) and level (slot) into a landing point. If the slot lies
     * inside that zone, the landing uses the same grid formula as rollTarget, so a hit needs
     * speedLevel equal to the target's zone and level equal to its slot. Example: speed 2, level 2
     * gives (87, 122). Otherwise offGrid is set and fixed positions are used.
     */
    private static void computeLanding() {
        int speed = speedLevel;
        int i = level;
        // At level 0, only zones 1 to 3 contain the slot, so speed 0 or 4 moves one zone inward
        // and the shot stays on the grid.
        if (i == 0) {
            if (speed == 0) {
                ++speed;
            }
            if (speed == 4) {
                --speed;
            }
        }
        int zoneStart = zoneTable[speed][0];
        int zoneLen = zoneTable[speed][1];
        if (i >= zoneStart && i < zoneStart + zoneLen) {
            offGrid = false;
            landingX = 17 + (4 - speed) * 35;
            landingY = 100 + (3 - i) * 22;
            return;
        }
        offGrid = true;
        if (speed != 3 && speed != 4) {
            if (speed == 0 || speed == 1) {
                landingX = 104;
                landingY = 122;
                apexX = 141;
                apexY = 51;
            } else {
                if (speed != 2) {
                    return;
                }
                landingX = 104;
                landingY = 111;
                apexX = 87;
                apexY = 55;
            }
        } else {
            landingX = 69;
            landingY = 122;
            apexX = 35;
            apexY = 51;
        }
    }

    /**
     * Five targets per game: initLauncher uses the first roll, and the sixth roll ends the game.
     * zoneTable lengths sum to 1 + 3 + 4 + 3 + 1 = 12, so any pick 0..11 lands in a zone. Example:
     * pick 5 skips zone 0 (1 slot) and zone 1 (3 slots), leaving 1 in zone 2. That gives slot 1,
     * target (87, 144).
     */
    private static boolean rollTarget() {
        ++attempts;
        if (attempts > 5) {
            landingX = -1;
            landingY = -1;
            endMiniGame();
            return false;
        }
        int pick;
        // nextInt() % 12 lies in -11..11, so a negative pick is shifted up by 12.
        if ((pick = Game.random.nextInt() % 12) < 0) {
            pick += 12;
        }
        int remaining = pick;
        int zone = 0;
        int slot = -1;
        while (slot < 0) {
            int zoneX = zoneTable[zone][0];
            int zoneLen = zoneTable[zone][1];
            if (remaining < zoneLen) {
                slot = zoneX + remaining;
            } else {
                remaining -= zoneLen;
                ++zone;
            }
        }
        // Same formula as computeLanding, so an on-grid landing equals the target exactly when
        // zone and slot both match.
        targetX = 17 + (4 - zone) * 35;
        targetY = 100 + (3 - slot) * 22;
        return true;
    }

    /**
     * Draws the target with needle track 0; while hit is set, the effect plays 35 px above it.
     */
    private static void drawTarget(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        needleSprite.selectTrack(0);
        needleSprite.draw(graphics, targetX, targetY);
        if (hit) {
            effectSprite.draw(graphics, targetX, targetY - 35);
        }
    }

    /**
     * angle is the time into the flight, and the sprite's update also receives it. Track 1 is used
     * before a third of the flight has passed and track 2 after.
     */
    private static void drawNeedle(Graphics graphics, int angle) {
        needleSprite.selectTrack(0);
        short w = needleSprite.rect[2];
        int nx = needleX(angle);
        int ny = needleY(angle);
        int frame;
        if (pastFirstThird) {
            frame = 2;
        } else {
            frame = 1;
        }
        needleSprite.selectTrack(frame);
        needleSprite.update(angle);
        needleSprite.draw(graphics, nx, ny - w);
    }

    /**
     * Draws the landing needle at the landing point.
     */
    private static void drawResult(Graphics graphics) {
        needleSprite.selectTrack(2);
        needleSprite.draw(graphics, landingX, landingY);
    }

    /**
     * Loads the dial and needle for the current room, resets score, tries and timeline, and rolls
     * the first target, so attempts starts at 1.
     */
    private static void initLauncher() {
        Game.showLoading();
        Game.ensureLoaded();
        Game.addProgress(40);
        short[] ss;
        (ss = new short[1])[0] = (short) (dialFrames[Game.roomIndex]);
        dialSprite = Animation.load(30, null, ss);
        Game.addProgress(40);
        ss[0] = (short) (needleFrames[Game.roomIndex]);
        needleSprite = Animation.load(29, null, ss);
        effectSprite = Animation.load(26);
        Game.hideLoading();
        timelineMs = 0;
        result = 0;
        attempts = 0;
        loadDigits();
        stageIndex = 0;
        stageElapsed = 0;
        rollTarget();
        landingX = 0;
        Game.setKeyTables(Game.actionTable, Game.roomKeyTimings);
        hit = false;
        enableBackKey();
    }

    /**
     * Frees all three sprites, stops the timeline and restores the room key tables.
     */
    private static void freeLauncher() {
        dialSprite.free();
        dialSprite = null;
        needleSprite.free();
        needleSprite = null;
        effectSprite.free();
        effectSprite = null;
        Game.addDirtyRect(0, 0, 176, 220);
        timelineMs = -1;
        Game.setKeyTables(Game.actionTable, Game.roomKeyTimings);
    }

    /**
     * Jumps the timeline to the start of stage 0..3; entering stage 3 computes the landing first.
     * Other values are ignored.
     */
    private static void setStage(int value) {
        stageIndex = value;
        int startMs;
        switch (value) {
            case 0:
                startMs = 0;
                break;
            case 1:
                startMs = 800;
                break;
            case 2:
                startMs = 5800;
                break;
            case 3:
                computeLanding();
                startMs = 10800;
                break;
            default:
                return;
        }
        timelineMs = startMs;
    }

    /**
     * Maps timelineMs to a stage and the time within it: 0-800 intro; 800-5800 speed choice;
     * 5800-10800 level choice; 800 ms stage 3, whose first entry runs computeLanding; then the
     * flight; then 800 ms result. After that the timeline restarts at 1 with a new target, or ends
     * with -1 once rollTarget refuses.
     */
    private static int stageForTime() {
        int t;
        if ((t = timelineMs) < 0) {
            return -1;
        }
        if (t < 800) {
            stageIndex = 0;
            return t;
        }
        t -= 800;
        if (t < 5000) {
            stageIndex = 1;
            return t;
        }
        t -= 5000;
        if (t < 5000) {
            stageIndex = 2;
            return t;
        }
        t -= 5000;
        if (t < 800) {
            // Reaching stage 3 by time rather than by key still runs setStage(3), which computes
            // the landing and sets timelineMs back to 10800.
            if (stageIndex != 3) {
                setStage(3);
            }
            stageIndex = 3;
            return t;
        }
        t -= 800;
        // Flight time is 1400 ms off the grid, otherwise 1400*(1+level)/5: 280 ms at level 0,
        // 840 ms at level 2, 1400 ms at level 4.
        if (t < (offGrid ? 1400 : 1400 * (1 + level) / 5)) {
            stageIndex = 4;
            return t;
        }
        int rem;
        // On the first update in stage 5, a landing on the target adds one point and restarts the
        // effect; hit stops it from counting twice.
        if ((rem = t - (offGrid ? 1400 : 1400 * (1 + level) / 5)) < 800) {
            if (!hit && landingX == targetX && landingY == targetY) {
                ++result;
                hit = true;
                effectSprite.restart();
            }
            stageIndex = 5;
            return rem;
        }
        // Clears hit before the next target.
        if (landingX == targetX && landingY == targetY) {
            hit = false;
        }
        // A new target restarts the timeline at 1 ms in the intro stage, and 1 is returned as the
        // stage time.
        timelineMs = 1;
        int next = 1;
        stageIndex = 0;
        if (!rollTarget()) {
            stageIndex = -1;
            next = -1;
            timelineMs = -1;
        }
        return next;
    }

    /**
     * Zero-time updates are ignored. Key 5 quits with score 0, key 16 in stage 1 or 2 moves on at
     * once, and keys 8 and 9 adjust the current choice. Game.resetKeys runs after each key that
     * does not end the update.
     */
    private static void updateLauncher(int elapsed) {
        if (elapsed == 0) {
            return;
        }
        if (timelineMs < 0) {
            endMiniGame();
            return;
        }
        timelineMs += elapsed;
        int dirLeft = 0;
        int dirRight = 0;
        for (int k = 0; k < Game.keyCount; ++k) {
            switch (Game.pressedKeys[k]) {
                case 5:
                    result = 0;
                    endMiniGame();
                    return;
                case 8:
                    dirRight = 1;
                    break;
                case 9:
                    dirLeft = 1;
                    break;
                case 16:
                    if (stageIndex != 2 && stageIndex != 1) {
                        break;
                    }
                    setStage(stageIndex + 1);
                    return;
                default:
                    break;
            }
            Game.resetKeys();
        }
        switch (stageIndex) {
            case 1:
                // In stage 1, key 9 raises speedLevel and key 8 lowers it. Higher zones lie
                // further left on screen, and the dial needle moves left as the value grows.
                if (dirLeft != 0) {
                    ++speedLevel;
                }
                if (dirRight != 0) {
                    --speedLevel;
                }
                break;
            case 2:
                // In stage 2, key 9 lowers level and key 8 raises it.
                if (dirLeft != 0) {
                    --level;
                }
                if (dirRight != 0) {
                    ++level;
                }
                break;
            default:
                break;
        }
        // level and speedLevel are kept in 0..4 because computeLanding indexes zoneTable and
        // computes positions from them.
        level = Math.max(0, level);
        level = Math.min(4, level);
        speedLevel = Math.max(0, speedLevel);
        speedLevel = Math.min(4, speedLevel);
        if (hit) {
            effectSprite.update(elapsed);
        }
        stageElapsed = stageForTime();
    }

    /**
     * Draws nothing until initLauncher has loaded the dial. In stage 4 the needle flies. In stage
     * 5 a missed landing shows a second needle, and the target is drawn again on top when it lies
     * at or below the landing.
     */
    private static void drawLauncher(Graphics graphics) {
        if (null == dialSprite) {
            return;
        }
        drawBackground(graphics);
        graphics.setClip(0, 0, 176, 220);
        int stageTime = stageElapsed;
        if (stageIndex == 4) {
            drawTarget(graphics);
            drawNeedle(graphics, stageTime);
        } else {
            drawTarget(graphics);
        }
        if (stageIndex == 5) {
            needleSprite.selectTrack(0);
            if (targetY != landingY || targetX != landingX) {
                drawResult(graphics);
            }
            if (targetY >= landingY) {
                drawTarget(graphics);
            }
        }
        int levelPct = level * 100 / 4;
        int speedPct = speedLevel * 100 / 4;
        // Stage 2 falls through into stage 1, so the level bar is added to the speed dial, the
        // countdown and the select icon.
        switch (stageIndex) {
            case 2:
                drawGauge(graphics, (byte) 2, levelPct);
            case 1:
                drawGauge(graphics, (byte) 0, speedPct);
                // stageTime runs 0..5000 in these stages, so the countdown shows 5 down to 0: 1500
                // ms in, it shows 3500 / 1000 = 3.
                drawCountdown(graphics, 5000 - stageTime);
                graphics.setClip(0, 0, 176, 220);
                drawIcon(graphics, (short) 3);
                break;
            default:
                break;
        }
        drawHud(graphics);
    }

    /**
     * Negative values draw nothing.
     */
    private static void drawCountdown(Graphics graphics, int value) {
        if (value >= 0) {
            int lh1 = Game.getLineSpacing();
            int lh2 = Game.getLineSpacing();
            int w = lh1 + 4 + 3 + 3;
            int h = lh2 + 4 + 5 + 5;
            graphics.setClip(0, 0, 176, 220);
            drawPanel(graphics, 88 - w / 2, Game.getLineSpacing() * 3, w, h);
            Game.drawNumberAligned(graphics, value / 1000, 88, Game.getLineSpacing() * 3 + h / 2 - 2, 3);
        }
    }

    /**
     * Score right-aligned at the top right, tries left-aligned at the top left. Tries shows 6 -
     * attempts, which is 5 for the first target.
     */
    private static void drawHud(Graphics graphics) {
        int h = Game.getLineSpacing() * 2;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, h + 1);
        graphics.fillRect(0, 0, 176, h);
        graphics.setColor(0);
        graphics.fillRect(0, h - 2, 176, 2);
        Game.drawAlignedGlyphs(graphics, formatScore(result), 176 - Game.getLineSpacing() / 2, Game.getLineSpacing() / 2 - 2, 24);
        Game.drawAlignedGlyphs(graphics, formatTries(6 - attempts), Game.getLineSpacing() / 2, Game.getLineSpacing() / 2 - 2, 20);
    }

    /**
     * Maps flight time to x. angleDeg runs 0..180 over the flight. The first half of the arc is
     * centred between the launch x (88) and the landing x; off the grid apexX is used as the
     * turn point. pastFirstThird becomes true after the first third of the flight, and drawNeedle
     * picks its frame from it.
     */
    private static int needleX(int angle) {
        int n = landingX;
        int angleDeg = angle * 180 / (offGrid ? 1400 : 1400 * (1 + level) / 5);
        int center = (88 + n) / 2;
        int span = -1 * (88 - n) / 2;
        pastFirstThird = angle > (offGrid ? 1400 : 1400 * (1 + level) / 5) / 3;
        if (offGrid) {
            center = apexX;
            int n2 = landingX;
            int from;
            int to;
            if (angle < (offGrid ? 1400 : 1400 * (1 + level) / 5) / 2) {
                from = center;
                to = 88;
            } else {
                from = n2;
                to = center;
            }
            span = from - to;
        }
        // Example on the grid, landing x 17: centre 52 and span -35. At the start, cos 0 gives 52
        // + 35 = 87; at the end, cos 360 gives 52 - 35 = 17.
        if (angle < (offGrid ? 1400 : 1400 * (1 + level) / 5) / 2) {
            return center - span * Game.cosine(angleDeg) / 1000;
        }
        return center + span * Game.cosine(angleDeg + 180) / 1000;
    }

    /**
     * Arc height grows with level: (1+level)*220/9 gives 24 px at level 0 and 122 px at level 4.
     * Off the grid it is a fixed 73.
     */
    private static int arcRadius() {
        if (offGrid) {
            return 73;
        }
        return (1 + level) * 220 / 9;
    }

    /**
     * In the first half, rises by sine from the bottom of the play area to the peak; in the second
     * half, falls from the peak to landingY. Example with line spacing 17, landing y 122 and level
     * 2: bottom 200, radius 3 * 220 / 9 = 73, peak 161 - 73 = 88.
     */
    private static int needleY(int angle) {
        int radius = arcRadius();
        int bottom = 220 - Game.getLineSpacing() - 1 - 2;
        int endY = landingY;
        int peak = (bottom + endY) / 2 - radius;
        int angleDeg = angle * 180 / (offGrid ? 1400 : 1400 * (1 + level) / 5);
        pastFirstThird = angle > (offGrid ? 1400 : 1400 * (1 + level) / 5) / 3;
        if (offGrid) {
            peak = apexY;
        }
        if (angle < (offGrid ? 1400 : 1400 * (1 + level) / 5) / 2) {
            return bottom - Math.abs(bottom - peak) * Game.sine(angleDeg) / 1000;
        }
        return endY + Math.abs(endY - peak) * Game.sine(180 + angleDeg) / 1000;
    }

    /**
     * Kind 2 is a bar 28 px long at full value. Kind 0 is a dial arc from 45 to 135 degrees whose
     * needle sits at 45 + value * 90 / 100, so 0 points right and 100 points left. In stage 2 only
     * the dial takes the brighter green and shifts 29 px left; in stages 0 and 1 both gauges keep
     * the plain green.
     */
    private static void drawGauge(Graphics graphics, byte kind, int value) {
        int white = 16777215;
        int green = 43520;
        int isBar = 0;
        int useFlag;
        // active stage highlights the gauge in a brighter color
        switch (stageIndex) {
            default:
                isBar = kind == 2 ? 1 : 0;
            case 2:
                useFlag = isBar != 0 || kind == 0 ? 1 : 0;
                break;
            case 0:
            case 1:
                useFlag = 0;
                break;
        }
        if (useFlag != 0) {
            green = 65306;
        }
        if (kind == 2) {
            int barY = 220 - Game.getLineSpacing() - 1 - 2 - 7 + 1;
            graphics.setColor(21777);
            graphics.setClip(101, barY, 33, 8);
            graphics.fillRect(101, barY, 32, 7);
            graphics.setColor(white);
            graphics.drawRect(101, barY, 31, 6);
            graphics.setColor(green);
            graphics.fillRect(103, barY + 2, value * 28 / 100, 3);
            Game.drawStringAt(graphics, 125, 117, 220 - Game.getLineSpacing() - 1 - 2, 17);
            return;
        }
        if (kind == 0) {
            // If Game.cosine(45) is near 707, this gives a radius of 25 and a 47 px box.
            int radius = 18000 / Game.cosine(45);
            int diam = radius * 2 - 3;
            int h = Math.max(diam, 33);
            int w = h;
            int x = 88;
            int y = 220 - Game.getLineSpacing() - 1 - 2;
            if (useFlag != 0) {
                x -= 29;
            }
            int left = x - w / 2;
            int top = y - h / 2;
            Game.drawStringAt(graphics, 124, x, 220 - Game.getLineSpacing() - 1 - 2, 17);
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(21777);
            graphics.fillArc(left, top, w, h, 45, 90);
            graphics.setColor(white);
            graphics.drawArc(left, top, w, h, 45, 90);
            int len = (2 + w * 2) / 3;
            int ang = 45 + value * 90 / 100;
            int tipX = x + Game.cosine(ang) * len / 1000;
            int tipY = y - Game.sine(ang) * len / 1000;
            graphics.setColor(green);
            graphics.drawLine(x, y, tipX, tipY);
            int x1;
            int y1;
            int x2;
            if (ang <= 90) {
                x1 = x - 1;
                y1 = y;
                x2 = tipX - 1;
            } else {
                x1 = x + 1;
                y1 = y;
                x2 = tipX + 1;
            }
            graphics.drawLine(x1, y1, x2, tipY);
            int ex1 = x + Game.cosine(45) * len / 1000;
            int ey1 = y - Game.sine(45) * len / 1000;
            int ex2 = x + Game.cosine(135) * len / 1000;
            int ey2 = y - Game.sine(135) * len / 1000;
            graphics.setColor(white);
            graphics.drawLine(x, y, ex1, ey1);
            graphics.drawLine(x + 2, y - 1, ex1 + 1, ey1);
            graphics.drawLine(x, y, ex2, ey2);
            graphics.drawLine(x - 1, y, ex2 - 1, ey2);
            graphics.setColor(green);
            graphics.drawLine(x, y, tipX, tipY);
            graphics.setColor(white);
            graphics.fillRect(x - 1, y - 1, 3, 2);
        }
    }

    /**
     * Fills the lower band with the first room colour and the two upper halves with the third and
     * fourth colours. It then adds a staircase of 10 px steps, each 1 px taller, running outward
     * from both sides of the dial, and draws the dial at 88, 88.
     */
    private static void drawBackground(Graphics graphics) {
        int bg = themeColors[Game.roomIndex * 4 + 0];
        int c2 = themeColors[Game.roomIndex * 4 + 2];
        int c3 = themeColors[Game.roomIndex * 4 + 3];
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(bg);
        graphics.fillRect(0, 95, 176, 125);
        graphics.setColor(c2);
        graphics.fillRect(0, 0, 88, 95);
        graphics.setColor(c3);
        graphics.fillRect(88, 0, 88, 95);
        short w = dialSprite.rect[2];
        int margin = (176 - w) / 2;
        int rightEdge = margin + w;
        for (int step = 0; step <= margin / 10; ++step) {
            int lx = margin - (step + 1) * 10;
            int rx = rightEdge + step * 10;
            int stepH = step + 1;
            graphics.setColor(c2);
            graphics.fillRect(lx, 95, 10, stepH);
            graphics.setColor(c3);
            graphics.fillRect(rx, 95, 10, stepH);
        }
        dialSprite.draw(graphics, 88, 88);
    }

    /**
     * Writes two digits over the last two bytes, after the label that loadDigits put in front: 7
     * shows as "07". Values above 99 keep only their last two digits.
     */
    private static byte[] formatScore(int value) {
        int last = scoreDigits.length - 1;
        writeDigits(scoreDigits, last - 1, 2, value);
        return scoreDigits;
    }

    /**
     * Fills precision digits from right to left, starting at offset. A negative remainder is
     * shifted up by 10 so it still indexes digitChars 0..9.
     */
    private static void writeDigits(byte[] dest, int offset, int precision, int value) {
        for (int k = 0; k < precision; ++k) {
            int digit;
            int idx = (digit = value % 10) < 0 ? digit + 10 : digit;
            dest[offset + precision - k - 1] = digitChars[idx];
            value /= 10;
        }
    }

    /**
     * Label text followed by " 00"; the two digits are later overwritten in place.
     */
    private static void loadDigits() {
        scoreDigits = Game.toBytes(new StringBuffer().append(Game.unpackString(121)).append(" 00").toString());
        triesDigits = Game.toBytes(new StringBuffer().append(Game.unpackString(122)).append(" 00").toString());
    }

    private static byte[] formatTries(int value) {
        int last = triesDigits.length - 1;
        writeDigits(triesDigits, last - 1, 2, value);
        return triesDigits;
    }

    /**
     * Spawns only while moleCount is under a cap drawn anew from 5..8 on each call. Times:
     * 1000..1499 ms waiting before showing, 1000..2499 ms shown, then a 1000 ms third phase.
     */
    private static void spawnMole() {
        if (moleCount < randomRange(5, 9)) {
            int[] mole = moleState[moleCount];
            int cell = pickEmptyCell();
            mole[0] = (2 + pickNewKind());
            mole[1] = cell;
            mole[2] = 0;
            mole[3] = randomRange(1000, 1500);
            mole[4] = randomRange(1000, 2500);
            mole[5] = 1000;
            mole[6] = 0;
            int col = cell / 3;
            int row = cell % 3;
            moleGrid[row][col] = mole[0];
            ++moleCount;
        }
    }

    /**
     * Rebuilds the board from each mole's age: the kind is negative while waiting, positive while
     * shown, and negative again in the third phase. A mole that leaves its last phase is swapped
     * with the last live row, moleCount drops, and the same index is examined again.
     */
    private static void updateMoles(int elapsed) {
        clearGrid();
        targetCount = 0;
        decoyCount = 0;
        for (int k = 0; k < moleCount; ++k) {
            int[] mole;
            int abs = Math.abs((mole = moleState[k])[0]);
            int cell = mole[1];
            int age = mole[2] + elapsed;
            int hideTime = mole[3];
            int showTime = mole[4];
            int fadeTime = mole[5];
            mole[2] = age;
            if (age < hideTime) {
                mole[0] = (abs * -1);
            } else if (age < hideTime + showTime) {
                mole[0] = abs;
            } else if (age < hideTime + showTime + fadeTime) {
                mole[0] = (abs * -1);
                mole[5] = 0;
                // A hit is scored when the mole reaches this phase. The target kind (2 +
                // targetKind) adds 1, any other kind takes 1, and the score is held at 0 or above.
                // The flag is cleared so the same mole is not scored again.
                if (mole[6] > 0) {
                    if (abs == 2 + targetKind) {
                        ++result;
                        hit = true;
                        effectSprite.selectTrack(0);
                        effectSprite.restart();
                    } else {
                        hit = true;
                        effectSprite.selectTrack(1);
                        effectSprite.restart();
                        --result;
                    }
                    lastCol = cell % 3;
                    lastRow = cell / 3;
                    result = (byte) Math.max(0, result);
                    mole[6] = 0;
                    mole[5] = 200;
                    mole[2] = hideTime + showTime + fadeTime - 200;
                } else {
                    // A mole that was not hit is removed as soon as it enters its third phase.
                    mole[0] = 0;
                    mole[6] = 0;
                    mole[1] = -1;
                    mole[2] = 0;
                    --moleCount;
                    moleState[k] = moleState[moleCount];
                    moleState[moleCount] = mole;
                    --k;
                }
            } else {
                mole[0] = 0;
                mole[6] = 0;
                mole[1] = -1;
                mole[2] = 0;
                moleState[k] = moleState[moleCount - 1];
                moleState[moleCount - 1] = mole;
                --k;
                --moleCount;
            }
            int col = cell / 3;
            int row = cell % 3;
            moleGrid[row][col] = mole[0];
            // targetCount counts target moles and decoyCount counts all other kinds, hidden ones
            // included. pickNewKind uses both on the next spawn.
            if (abs == 2 + targetKind) {
                ++targetCount;
            } else if (abs >= 2) {
                ++decoyCount;
            }
        }
    }

    /**
     * Swaps the kinds of two different moles and restarts both ages within the first half of the
     * first mole's wait. Skipped while a hit effect or a swing is playing.
     */
    private static void shuffleMoles() {
        if (!hit && !swingSprite.isPlaying()) {
            if (moleCount >= 2) {
                int pick;
                // The offset added is 1..moleCount-1, so the second index always differs from the
                // first.
                int abs = Math.abs(((pick = randomRange(0, moleCount)) + randomRange(1, moleCount)) % moleCount);
                int tmp = moleState[pick][0];
                moleState[pick][0] = moleState[abs][0];
                moleState[abs][0] = tmp;
                moleState[pick][2] = randomRange(0, moleState[pick][3] / 2);
                moleState[abs][2] = randomRange(0, moleState[pick][3] / 2);
            }
        }
    }

    /**
     * Loads the four mole sprites and picks targetKind from the player's characterIndex;
     * Game.releaseData runs before play starts.
     */
    private static void initMole() {
        Game.showLoading();
        Game.ensureLoaded();
        cellSprite = Animation.load(28);
        Game.addProgress(30);
        swingSprite = Animation.load(27);
        Game.addProgress(30);
        effectSprite = Animation.load(26);
        Game.addProgress(30);
        targetPortrait = Animation.load(18);
        targetKind = 2;
        // The player's characterIndex picks the target kind: 3 when characterIndex is 2, 7 when it
        // is 1, otherwise 2. The HUD portrait shows the same value.
        if (Game.player.characterIndex == 2) {
            targetKind = 3;
        }
        if (Game.player.characterIndex == 1) {
            targetKind = 7;
        }
        Game.releaseData();
        Game.hideLoading();
    }

    /**
     * Frees everything initMole loaded and drops the board.
     */
    private static void freeMole() {
        cellSprite.free();
        swingSprite.free();
        cellSprite = null;
        swingSprite = null;
        moleGrid = null;
        effectSprite.free();
        effectSprite = null;
        targetPortrait.free();
        targetPortrait = null;
    }

    /**
     * Fresh game: score 0, 20 swings, an empty 3 by 3 board and the mole key tables.
     */
    private static void resetMole() {
        result = 0;
        elapsedTime = 0;
        moleCount = 0;
        targetCount = 0;
        decoyCount = 0;
        lives = 20;
        timeUp = false;
        moleGrid = new int[3][3];
        hideHud();
        enableBackKey();
        loadDigits();
        Game.setKeyTables(Game.moleKeyMap, Game.moleKeyTimings);
    }

    /**
     * Starts the final 3500 ms only once; later calls leave the running countdown alone.
     */
    private static void startEndgame() {
        if (!timeUp) {
            remainingTime = 3500;
            timeUp = true;
        }
    }

    /**
     * elapsedTime -1 makes updateMole ignore all further calls.
     */
    private static void resetMoleScreen() {
        Game.setKeyTables(Game.actionTable, Game.roomKeyTimings);
        Game.addDirtyRect(0, 0, 176, 220);
        elapsedTime = -1;
    }

    /**
     * Ignored after resetMoleScreen or when no time has passed. Time runs out once the swings are
     * used up and the last swing animation finishes; the game ends 3500 ms later.
     */
    private static void updateMole(int elapsed) {
        if (elapsedTime < 0 || elapsed == 0) {
            return;
        }
        elapsedTime += elapsed;
        remainingTime -= elapsed;
        if (hit) {
            effectSprite.update(elapsed);
            if (!effectSprite.isPlaying()) {
                effectSprite.selectTrack(0);
                hit = false;
            }
        }
        disableSelectKey();
        enableBackKey();
        swingSprite.update(elapsed);
        if (!swingSprite.isPlaying() && lives <= 0) {
            startEndgame();
        }
        if (timeUp && remainingTime < 0) {
            endMiniGame();
            return;
        }
        handleSwings();
        if (elapsedTime != -1) {
            // act once every 200 ms boundary
            if ((elapsedTime - elapsed) / 200 != elapsedTime / 200 && !timeUp) {
                // Example: elapsed 50 taking elapsedTime from 180 to 230 crosses 200 and acts. One
                // time in five it shuffles; otherwise it tries to spawn.
                if (0 == randomRange(0, 5)) {
                    shuffleMoles();
                } else {
                    spawnMole();
                }
            }
            updateMoles(elapsed);
        }
    }

    /**
     * For the first 500 ms the swing is held at frame 0. Keys 12..20 swing at cell key - 12 when
     * no swing is playing, and each swing costs a life. Key 5 quits with score 0.
     */
    private static void handleSwings() {
        if (timeUp || lives <= 0) {
            return;
        }
        if (elapsedTime > 0 && elapsedTime < 500) {
            swingSprite.selectTrack(0);
            swingSprite.halt();
            return;
        }
        for (int i = 0; i < Game.keyCount; ++i) {
            int key = Game.pressedKeys[i];
            if (!swingSprite.isPlaying() && key >= 12 && key <= 20) {
                int code;
                // Example: key 16 gives cell 4, the centre, which the board labels 5.
                int row = (code = key - 12) / 3;
                swingCol = code % 3;
                swingRow = row;
                --lives;
                swingSprite.selectTrack(0);
                swingSprite.playOnce(false);
                hit = false;
                for (int m = 0; m < moleCount; ++m) {
                    int[] mole;
                    int cellIdx = (mole = moleState[m])[1];
                    int age = mole[2];
                    int hideTime = mole[3];
                    int showTime = mole[4];
                    // A mole in that cell that is within 700 ms of showing, or already out, is
                    // marked hit. Its age is moved so that it reaches its third phase, where
                    // updateMoles scores it, 700 ms later.
                    if (cellIdx == code && age + 700 > hideTime) {
                        mole[6] = 1;
                        mole[2] = hideTime + showTime - 700;
                    }
                }
                result = (byte) Math.max(result, 0);
                Game.resetKeys();
                continue;
            }
            if (key == 5) {
                result = 0;
                timeUp = true;
                endMiniGame();
            }
        }
    }

    private static void clearGrid() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                moleGrid[i][j] = 0;
            }
        }
    }

    /**
     * The hit effect is drawn over the cell last scored.
     */
    private static void drawMole(Graphics graphics) {
        drawBoard(graphics);
        drawSwing(graphics);
        if (hit) {
            effectSprite.draw(graphics, 29 + lastCol * 59, 4 * Game.getLineSpacing() / 3 + 36 + lastRow * ((220 - 4 * Game.getLineSpacing()) / 3) + 3);
        }
        drawMoleHud(graphics);
    }

    /**
     * White bands at top and bottom with black rules. The bottom band shows text 123 beside the
     * target kind's portrait; the top band shows the score and the swings left.
     */
    private static void drawMoleHud(Graphics graphics) {
        int h = Game.getLineSpacing() * 2;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, h);
        graphics.fillRect(0, 220 - h - 3, 176, h + 3);
        graphics.setColor(0);
        graphics.fillRect(0, h, 176, 2);
        graphics.fillRect(0, 220 - h - 5, 176, 2);
        int y = 220 - h + h / 4 - 2;
        int textW = Game.measureString(123);
        targetPortrait.selectTrack(targetKind);
        short w = targetPortrait.rect[2];
        targetPortrait.draw(graphics, (176 - (textW + 2 * w)) / 2 + textW + w, y + h / 2 - 2);
        Game.drawStringAt(graphics, 123, (176 - (textW + 2 * w)) / 2, y, 20);
        Game.drawAlignedGlyphs(graphics, formatScore(result), 176 - Game.getLineSpacing() / 2, Game.getLineSpacing() / 2 - 2, 24);
        Game.drawAlignedGlyphs(graphics, formatTries(lives), Game.getLineSpacing() / 2, Game.getLineSpacing() / 2 - 2, 20);
    }

    /**
     * The label 3 * col + row + 1 equals cell + 1 for the cell stored at moleGrid[cell % 3][cell /
     * 3], so key 12 + cell matches the number drawn. Hidden moles use track 1.
     */
    private static void drawBoard(Graphics graphics) {
        int h = Game.getLineSpacing() * 2;
        graphics.setColor(3359880);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(9810650);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(58, 0, 2, 220);
        graphics.fillRect(117, 0, 2, 220);
        graphics.fillRect(0, h + (220 - 2 * h - 5) / 3, 176, 2);
        graphics.fillRect(0, h + 2 * (220 - 2 * h - 5) / 3, 176, 2);
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                int kind;
                if ((kind = moleGrid[row][col]) < 0) {
                    kind = 1;
                }
                int x = 29 + row * 59;
                int y = 4 * Game.getLineSpacing() / 3 + 36 + col * ((220 - 4 * Game.getLineSpacing()) / 3);
                cellSprite.selectTrack(kind);
                cellSprite.draw(graphics, x, y);
                int lh = Game.getLineSpacing();
                graphics.setColor(9810650);
                graphics.fillRect((row + 1) * 176 / 3 - lh, h + (col + 1) * (220 - 2 * h - 5) / 3 - lh, lh, lh);
                Game.drawNumberAligned(graphics, 3 * (col) + (row) + 1, (row + 1) * 176 / 3 - 1, h + (col + 1) * (220 - 2 * h - 5) / 3 - 1, 40);
                graphics.setClip(0, 0, 176, 220);
            }
        }
    }

    /**
     * Scans all nine cells from a random start, wrapping round; returns -1 when the board is full.
     */
    private static int pickEmptyCell() {
        int start = Math.abs(Game.random.nextInt() % 9);
        for (int k = 0; k < 9; ++k) {
            int cell;
            int col = (cell = (start + k) % 9) / 3;
            int row = cell % 3;
            if (moleGrid[row][col] == 0) {
                return cell;
            }
        }
        return -1;
    }

    /**
     * Picks a kind 0..7 not already on the board, scanning from a random start, and skips the
     * target kind once two targets are out. With seven or more decoys, the target kind is returned
     * with no checks. Returns -1 when nothing fits.
     */
    private static int pickNewKind() {
        if (decoyCount >= 7) {
            return targetKind;
        }
        int start = randomRange(0, 8);
        for (int k = 0; k < 8; ++k) {
            int ok = 1;
            int kind = Math.abs((start + k) % 8);
            for (int j = 0; j < moleCount; ++j) {
                int[] mole;
                if (2 + kind == Math.abs((mole = moleState[j])[0])) {
                    ok = 0;
                }
            }
            if ((kind != targetKind || targetCount < 2) && ok != 0) {
                return kind;
            }
        }
        return -1;
    }

    /**
     * Uses the same cell placement as drawBoard, so the swing lands on the cell its key names.
     */
    private static void drawSwing(Graphics graphics) {
        if (swingSprite.isPlaying()) {
            swingSprite.draw(graphics, 29 + swingCol * 59, 4 * Game.getLineSpacing() / 3 + 36 + swingRow * ((220 - 4 * Game.getLineSpacing()) / 3));
        }
    }

    /**
     * Returns lo..hi-1. hi must be greater than lo, since hi - lo is the divisor.
     */
    private static int randomRange(int lo, int hi) {
        return lo + Math.abs(Game.random.nextInt() % (hi - lo));
    }

    /**
     * Loads the assets for the cursor round and for shifumi: the two images and the hand sprite.
     */
    public static void loadMiniAssets() {
        Game.ensureLoaded();
        loadImages();
        loadHand();
    }

    public static void freeMiniAssets() {
        freeImages();
        freeHand();
    }

    /**
     * Sets up the chosen mode and switches to gameState 11; modes 2 and 3 also start the mini-game
     * music. The room HUD icons are shown only in mode 0.
     */
    public static void launchMiniGame(int mode) {
        currentMode = (byte) mode;
        switch (mode) {
            case 0:
                roomHudShown = true;
                resetRound();
                System.out.println("MgLaunch MG_TAQUETMASTER");
                break;
            case 1:
                roomHudShown = false;
                startShifumi();
                System.out.println("MgLaunch MG_SHIFUMI");
                break;
            case 2:
                roomHudShown = false;
                initLauncher();
                System.out.println("MgLaunch MG_LAUNCHER");
                Game.playTrack("/Mini_games");
                Game.resumeMusic();
                break;
            case 3:
                roomHudShown = false;
                initMole();
                resetMole();
                System.out.println("MgLaunch MG_MOLE");
                Game.playTrack("/Mini_games");
                Game.resumeMusic();
                break;
            default:
                break;
        }
        Game.resetKeys();
        Game.gameState = 11;
        // On the first launch of each mode, one zero-time update runs first so the state exists,
        // then message 9 is shown at that mode's pair in Game.miniGameIntroTexts.
        if (!Game.miniGameIntroShown[mode]) {
            Game.miniGameIntroShown[mode] = true;
            int idx = mode * 2;
            updateMiniGame(0L);
            Game.showMessage(9, Game.miniGameIntroTexts[idx], Game.miniGameIntroTexts[idx + 1], false);
        }
    }

    /**
     * Returns to gameState 6, records the score and turns it into two stat deltas, one per stat
     * line. Mode 0 gives [0, -4] or [0, -3] for option 0 or 1, [-2, 0] for option 2 and [0, -2]
     * otherwise. Mode 1 gives [-3, 0] or [-2, 0], then [0, -1], then [-1, 0]. Launcher and mole
     * also extend the time window by 25.
     */
    private static void endMiniGame() {
        Game.gameState = 6;
        Game.updateRecord(currentMode, result);
        byte second = 0;
        byte first = 0;
        switch (currentMode) {
            case 0: {
                Game.pauseMusic();
                restoreInput();
                Game.recordAttempt();
                disableBackKey();
                byte delta;
                if (Game.selectedOption < 2) {
                    first = 0;
                    delta = (byte) (Game.selectedOption - 4);
                    second = delta;
                } else if (Game.selectedOption == 2) {
                    first = -2;
                } else {
                    delta = -2;
                    second = delta;
                }
                applyDeltas(new byte[]{first, second});
                break;
            }
            case 1: {
                Game.pauseMusic();
                stopShifumi();
                Game.recordAttempt();
                byte delta;
                if (Game.selectedOption < 2) {
                    delta = (byte) (Game.selectedOption - 3);
                    first = delta;
                } else if (Game.selectedOption == 2) {
                    second = -1;
                } else {
                    delta = -1;
                    first = delta;
                }
                applyDeltas(new byte[]{first, second});
                break;
            }
            case 2: {
                Game.pauseMusic();
                freeLauncher();
                byte delta = (byte) (result - 5);
                // The launcher allows at most 5 hits, so result is 0..5 and always indexes
                // rewardDeltas. Example: result 3 gives medal value 7 and delta -2.
                byte medal = rewardDeltas[result];
                applyDeltas(new byte[]{medal, delta});
                Game.extendTimeWindow(25);
                break;
            }
            case 3: {
                Game.pauseMusic();
                resetMoleScreen();
                freeMole();
                Game.resetKeys();
                byte delta;
                // Mole scoring: under 5 gives [-5, -2], 5..8 gives [-4, 0], and 9 or more uses
                // tier (result - 9) / 3 + 2. Example: 12 gives tier 3 and deltas [-2, 7].
                if (result < 5) {
                    second = rewardDeltas[0];
                    delta = -5;
                } else if (result > 8) {
                    byte tier = (byte) ((result - 9) / 3 + 2);
                    second = rewardDeltas[tier];
                    delta = (byte) (tier - 5);
                } else {
                    delta = -4;
                }
                applyDeltas(new byte[]{delta, second});
                Game.extendTimeWindow(25);
                break;
            }
            default:
                break;
        }
        hideHud();
        Game.resetFrameTimer();
    }

    /**
     * Mode 0 calls Game.updateAnimation and updateHud with zero time on every call, and steps the
     * round only when time has passed. Modes 1 to 3 receive the elapsed time cast to int.
     */
    public static void updateMiniGame(long elapsed) {
        switch (currentMode) {
            case 0: {
                Game.updateAnimation(0L);
                // With elapsed 0 this mode only ticks timers and overlays; launchMiniGame relies on
                // that for its first update.
                updateHud(0L);
                if (elapsed != 0L) {
                    updateRound((int) elapsed);
                    return;
                }
                break;
            }
            case 1:
                updateShifumi((int) elapsed);
                return;
            case 2:
                updateLauncher((int) elapsed);
                return;
            case 3:
                updateMole((int) elapsed);
                enableBackKey();
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 draws over the normal board frame; the other modes draw full screens of their own.
     */
    public static void drawMiniGame(Graphics graphics) {
        switch (currentMode) {
            case 0:
                Game.renderFrame(graphics);
                drawRound(graphics);
                return;
            case 1:
                drawShifumi(graphics);
                return;
            case 2:
                drawLauncher(graphics);
                return;
            case 3:
                drawMole(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Icons 1 and 4 sit at the bottom right and 2 and 3 at the bottom left. Icon 5 is the clock
     * panel at the top left, 6 the info panel at the top right, and 16 and 17 the two stat bars.
     * The select icon is hidden while the room HUD is up and the agenda key blinks.
     */
    private static void drawIcon(Graphics graphics, short icon) {
        graphics.setClip(0, 0, 176, 220);
        switch (icon) {
            case 1:
                if (menuKeyLit) {
                    softKeySprite.selectTrack(1);
                    softKeySprite.draw(graphics, 173, 216);
                    return;
                }
                return;
            case 2:
                if (agendaKeyLit) {
                    softKeySprite.selectTrack(0);
                    softKeySprite.draw(graphics, 1, 216);
                    return;
                }
                return;
            case 3:
                if (selectKeyLit && (!roomHudShown || !agendaKeyBlinks)) {
                    softKeySprite.selectTrack(2);
                    softKeySprite.draw(graphics, 1, 216);
                    return;
                }
                return;
            case 4:
                softKeySprite.selectTrack(3);
                softKeySprite.draw(graphics, 173, 216);
                return;
            case 5: {
                byte[] bytes = formatHourMinute(0, 0);
                int clock;
                if ((clock = Game.minRemaining()) > 0 && clock < 540) {
                    bytes = formatHourMinute(0, 0);
                }
                int textW = Game.measureGlyphs(bytes);
                int lh = Game.getLineSpacing();
                int w2;
                int h;
                byte[] text;
                int textIdx;
                // With time remaining, or while blinking, the panel shows an icon and the
                // remaining time split by 60. Otherwise, when lit with no time remaining, it shows
                // Game.clockMinutes as a 12-hour time: 870 minutes shows 02:30PM.
                if (clock > 0 && clockLit || clockBlinks && clockLit) {
                    Game.uiSprite.selectTrack(4);
                    w2 = textW + 4 + 3 + 3 + (Game.uiSprite.rect[2] + 2);
                    h = lh + 4 + 5 + 5;
                    drawPanel(graphics, 1, 2, w2, h);
                    Game.uiSprite.draw(graphics, 6 + Game.uiSprite.rect[2] / 2 + 1, 2 + h / 2 + 1);
                    byte[] timeText = formatClock(clock);
                    text = timeText;
                    textIdx = 8 + Game.uiSprite.rect[2];
                } else {
                    if (clock != 0 || clockLit == false) {
                        if (clockBlinks == false || clockLit == false) {
                            return;
                        }
                    }
                    int minutes = Game.clockMinutes / 60;
                    byte[] timeText = formatAmPm(0, minutes, Game.clockMinutes - minutes * 60);
                    int cw;
                    w2 = (cw = Game.measureGlyphs(formatHourMinute(0, 0)) + 10) + 4 + 3 + 3;
                    h = lh + 4 + 5 + 5;
                    drawPanel(graphics, 1, 2, w2, h);
                    text = timeText;
                    textIdx = 6;
                }
                Game.drawAlignedGlyphs(graphics, text, textIdx, 9, 20);
                Game.addDirtyRect(1, 2, w2 + 1, h + 1);
                return;
            }
            case 6: {
                int extra = 0;
                int rowH = Game.strHeight + 4 + 5 + 5;
                // A person shows portrait, name and, when ratings are on, a stat percent. Other
                // pieces show their label text. While the panel blinks it shows the player with a
                // fixed 50%.
                if (selectedPieceId >= 0 && infoPanelLit || infoPanelBlinks && infoPanelLit) {
                    Piece piece = infoPanelBlinks ? Game.player : (selectedIsPerson ? Game.getObject(selectedPieceId) : null);
                    int contentW;
                    if (selectedIsPerson || infoPanelBlinks) {
                        extra = percentOf(piece.stats);
                        if (infoPanelBlinks) {
                            extra = 50;
                        }
                        portraitSprite.selectTrack(piece.characterIndex);
                        contentW = Game.ratingsShown || infoPanelBlinks ? portraitSprite.rect[2] + Game.measureString(piece.getNameText()) + 4 + Game.measureGlyphs(formatPercent(extra)) : portraitSprite.rect[2] + Game.measureString(piece.getNameText()) + 3;
                    } else {
                        contentW = Game.measureString(selectedLabel);
                    }
                    int pw = contentW + 4 + 3 + 3;
                    // The remembered size only grows, so repaintIcon(6) always repaints an area
                    // large enough for the widest panel drawn so far.
                    panelWidth = Math.max(panelWidth, 1 + pw);
                    panelHeight = Math.max(panelHeight, 1 + rowH);
                    if (!infoPanelBlinks) {
                        // The panel scales with the gauge: at infoPanelScale 50 a 60 px panel is
                        // drawn 30 px wide.
                        pw = pw * infoPanelScale / 100;
                        rowH = rowH * infoPanelScale / 100;
                    }
                    drawPanel(graphics, 174 - pw, 2, pw, rowH - 1);
                    if (selectedIsPerson && infoPanelScale == 100 || infoPanelBlinks) {
                        short[] rect = portraitSprite.rect;
                        portraitSprite.draw(graphics, 180 + rect[2] / 2 - pw, 2 + rowH / 2);
                        Game.drawText(graphics, Game.unpackString(piece.getNameText()), 182 - pw + rect[2], 9);
                        if (Game.ratingsShown || infoPanelBlinks) {
                            Game.drawGlyphs(graphics, formatPercent(extra), 183 - pw + Game.measureString(piece.getNameText()) + rect[2], 9);
                        }
                    }
                    if (!selectedIsPerson && infoPanelScale == 100 && !infoPanelBlinks && selectedLabel >= 0) {
                        Game.drawStringAt(graphics, selectedLabel, 169 - contentW, 9, 0);
                    }
                }
                repaintIcon((short) 6);
                return;
            }
            case 16:
            case 17: {
                int idx = icon - 16;
                if (statBarsBlink) {
                    idx = 0;
                }
                if (idx < Game.activeCount2 && statBarsLit || statBarsBlink && statBarsLit) {
                    int slide = 220 - (210 - (Game.activeCount2 - 1) * 10);
                    int numW = Game.measureGlyphs(Game.toBytes("000"));
                    if (Game.statLineShown[idx] || statBarsBlink) {
                        int scaled;
                        // statBarsSlide slides the bars up from below the screen. With two lines
                        // the travel is 20 px: statBarsSlide 0 puts a bar at 230 (not drawn) and
                        // statBarsSlide 100 at 210, or 200 for line 0 when line 1 is active.
                        int barTop = (scaled = slide * (100 - statBarsSlide)) / 100;
                        int shift = 0;
                        if (Game.statLineShown[1]) {
                            shift = 1 - idx;
                        }
                        int barY = barTop + 2 + 208 - shift * 10;
                        if (statBarsBlink) {
                            barY = 210;
                        }
                        if (barY < 220) {
                            graphics.setColor(Game.palette[7 + 3 * idx]);
                            graphics.fillRect(34, barY + 1, 88, 6);
                            graphics.setColor(Game.palette[9 + 3 * idx]);
                            graphics.drawRect(33, barY, 89, 7);
                            // The fill is percent * 89 / 100 px wide; palette entries 7..9 and
                            // 16..17 are chosen per line.
                            int percent = barPercent(idx);
                            graphics.setColor(Game.palette[8 + 3 * idx]);
                            graphics.fillRect(34, barY + 1, percent * 89 / 100 - 1, 6);
                            graphics.setColor(Game.palette[16 + 2 * idx]);
                            graphics.fillRect(34, barY + 5, percent * 89 / 100 - 1, 2);
                            graphics.setColor(Game.palette[17 + 2 * idx]);
                            graphics.fillRect(33 + percent * 89 / 100, barY + 1, 1, 6);
                            graphics.setColor(Game.palette[8 + 3 * idx]);
                            graphics.fillRect(124, barY, numW, 8);
                            graphics.setColor(Game.palette[7 + 3 * idx]);
                            graphics.fillRect(36, barY + 2, percent * 89 / 100 - 3, 1);
                            int lh = Game.getLineSpacing();
                            int tw = Game.measureGlyphs(Game.toBytes(String.valueOf(percent)));
                            Game.drawNumber(graphics, percent, 124 + numW / 2 - tw / 2, barY + 3 - lh / 2 - 2);
                        }
                        Game.addDirtyRect(33, barTop, 90 + numW + 1, 220 - barTop);
                        return;
                    }
                    return;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws nothing while drawEnabled is false. The room icons need roomHudShown, and the stat
     * bars are hidden while a mission script runs unless they blink. Select and back are drawn
     * whenever their flags are on.
     */
    public static void drawOverlays(Graphics graphics) {
        if (drawEnabled) {
            if (roomHudShown) {
                if (!Game.missionScriptRunning || statBarsBlink) {
                    drawIcon(graphics, (short) 16);
                    drawIcon(graphics, (short) 17);
                }
                if (showClock) {
                    drawIcon(graphics, (short) 5);
                }
                if (showInfoPanel || infoPanelBlinks) {
                    drawIcon(graphics, (short) 6);
                }
                if (showAgendaKey || agendaKeyBlinks) {
                    drawIcon(graphics, (short) 2);
                }
                if (showMenuKey || menuKeyBlinks) {
                    drawIcon(graphics, (short) 1);
                }
            }
            if (showSelectKey || selectKeyBlinks) {
                drawIcon(graphics, (short) 3);
            }
            if (showBackKey) {
                drawIcon(graphics, (short) 4);
            }
        }
    }

    /**
     * Panels narrower or shorter than 4 px are skipped. The fill is palette 0 with a 2 px border
     * in palette 1, and the corners are cut with palette 0 and palette 22.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        if (w >= 4 && h >= 4) {
            graphics.setClip(x, y, w, h);
            graphics.setColor(Game.palette[0]);
            graphics.fillRect(x, y, w, h);
            graphics.setColor(Game.palette[1]);
            graphics.fillRect(x + 1, y, w - 1, 2);
            graphics.fillRect(x + 1, y + h - 2, w - 1, 2);
            graphics.fillRect(x, y + 1, 2, h - 1);
            graphics.fillRect(x + w - 2, y + 1, 2, h - 1);
            graphics.setColor(Game.palette[0]);
            graphics.fillRect(x, y, 2, 2);
            graphics.fillRect(x, y + h - 2, 2, 2);
            graphics.fillRect(x + w - 2, y, 2, 2);
            graphics.fillRect(x + w - 2, y + h - 2, 2, 2);
            graphics.setColor(Game.palette[22]);
            graphics.fillRect(x + 2, y, 2, 2);
            graphics.fillRect(x, y + 2, 2, 2);
            graphics.fillRect(x + 2, y + h - 2, 2, 2);
            graphics.fillRect(x + w - 4, y + h - 2, 2, 2);
            graphics.fillRect(x, y + h - 4, 2, 2);
            graphics.fillRect(x + w - 2, y + h - 4, 2, 2);
            graphics.fillRect(x + w - 4, y, 2, 2);
            graphics.fillRect(x + w - 2, y + 2, 2, 2);
        }
    }

    /**
     * 0..9 fill "N%" and 10..99 fill "NN%". Larger values return the "100%" buffer as loadHud set
     * it. The buffers are shared, so each call overwrites the last result.
     */
    private static byte[] formatPercent(int value) {
        int len;
        if (value <= 9) {
            len = 1;
            digitBuf[0][0] = digitChars[value];
        } else if (value <= 99) {
            len = 2;
            digitBuf[1][0] = digitChars[value / 10];
            digitBuf[1][1] = digitChars[value - 10 * (value / 10)];
        } else {
            len = 3;
        }
        return digitBuf[len - 1];
    }

    /**
     * Splits a count by 60 into the two fields: 125 gives 02:05.
     */
    public static byte[] formatClock(int seconds) {
        return formatHourMinute(seconds / 60, seconds - 60 * (seconds / 60));
    }

    /**
     * Writes digits into the shared "HH:MM" buffer around its colon; first fields of three digits
     * use the "HHH:MM" buffer, shifted by one. Only the digit bytes are written.
     */
    private static byte[] formatHourMinute(int hour, int minute) {
        byte[] bytes = clockBuf[2];
        int off = 0;
        if (hour >= 100) {
            (bytes = clockBuf[1])[0] = digitChars[hour / 100];
            hour %= 100;
            ++off;
        }
        bytes[off + 0] = digitChars[hour / 10];
        bytes[off + 1] = digitChars[hour - 10 * (hour / 10)];
        bytes[off + 3] = digitChars[minute / 10];
        bytes[off + 4] = digitChars[minute - 10 * (minute / 10)];
        return bytes;
    }

    /**
     * With prefix 0, writes "HH:MM" followed by A or P and M into the "99:99AM" buffer; hours over
     * 12 lose 12. Example: hour 14, minute 5 gives 02:05PM.
     */
    public static byte[] formatAmPm(int prefix, int hour, int minute) {
        byte[] bytes = clockBuf[prefix != 0 ? 1 : 0];
        int off = prefix != 0 ? 3 : 0;
        int am;
        if ((am = hour <= 12 ? 1 : 0) == 0) {
            hour -= 12;
        }
        bytes[off + 0] = digitChars[hour / 10];
        bytes[off + 1] = digitChars[hour - 10 * (hour / 10)];
        bytes[off + 2] = digitChars[10];
        bytes[off + 3] = digitChars[minute / 10];
        bytes[off + 4] = digitChars[minute - 10 * (minute / 10)];
        if (prefix != 0) {
            bytes[0] = digitChars[prefix / 10];
            bytes[1] = digitChars[prefix - 10 * (prefix / 10)];
        } else {
            bytes[5] = digitChars[am != 0 ? 11 : 13];
            bytes[6] = digitChars[12];
        }
        return bytes;
    }

    /**
     * Bits: 2 menu key, 4 agenda key, 8 select key, 16 back key, 32 clock, 64 info panel. The stack
     * holds at most 8 saved states.
     */
    public static void pushHudFlags() {
        int flags = 0;
        if (showSelectKey) {
            flags = 8;
        }
        if (showBackKey) {
            flags |= 16;
        }
        if (showMenuKey) {
            flags |= 2;
        }
        if (showAgendaKey) {
            flags |= 4;
        }
        if (showClock) {
            flags |= 32;
        }
        if (showInfoPanel) {
            flags |= 64;
        }
        flagStack[flagSp++] = flags;
    }

    /**
     * An empty stack sets all six flags to false.
     */
    public static void popHudFlags() {
        int flags;
        showSelectKey = ((flags = flagSp == 0 ? 0 : flagStack[--flagSp]) & 8) != 0;
        showBackKey = (flags & 16) != 0;
        showMenuKey = (flags & 2) != 0;
        showAgendaKey = (flags & 4) != 0;
        showClock = (flags & 32) != 0;
        showInfoPanel = (flags & 64) != 0;
    }

    public static void resetFlags() {
        showSelectKey = false;
        showBackKey = false;
        showMenuKey = false;
        showAgendaKey = false;
        showClock = false;
        showInfoPanel = false;
        resetBlinks();
    }

    /**
     * With every blink flag off, updateBlinks(1000) forces every lit flag back to true.
     */
    public static void resetBlinks() {
        setMenuKeyBlinks(false);
        setAgendaKeyBlinks(false);
        setSelectKeyBlinks(false);
        setBackKeyBlinks(false);
        setClockBlinks(false);
        setInfoPanelBlinks(false);
        setStatBarsBlink(false);
        updateBlinks(1000L);
        backKeyBlinks = false;
        backKeyLit = true;
    }

    /**
     * Does nothing in gameStates 7, 8 and 16. Blinks advance in every other state, but the stat
     * bars, the info gauge and the clock visibility advance only in gameState 6. A stat bar panel
     * that is not animating is kept off screen.
     */
    public static void updateHud(long elapsed) {
        if (Game.gameState == 8 || Game.gameState == 7 || Game.gameState == 16) {
            return;
        }
        updateBlinks(elapsed);
        if (Game.gameState == 6) {
            if (statBarsTimer >= 0) {
                tickTimeline((byte) -127, elapsed);
            } else {
                statBarsSlide = 0;
            }
            tickTimeline((byte) -125, elapsed);
            if (infoPanelTimer < 0) {
                // A finished gauge, with timer -1, restarts from 0 here.
                resetTimeline((byte) -125);
            }
            tickTimeline((byte) -126, 0L);
        }
    }

    /**
     * Icons 1 and 4 share the bottom-right slot and icons 2 and 3 the bottom-left one, so setting
     * either icon of a pair clears both first. Hiding an icon dirties its slot.
     */
    private static void setIconShown(short id, boolean value) {
        switch (id) {
            case 1:
            case 4:
                showMenuKey = false;
                showBackKey = false;
                if (id == 4) {
                    showBackKey = value;
                    break;
                } else {
                    showMenuKey = value;
                    break;
                }
            case 2:
            case 3:
                showSelectKey = false;
                showAgendaKey = false;
                if (id == 3) {
                    showSelectKey = value;
                    break;
                } else {
                    showAgendaKey = value;
                    break;
                }
            case 5:
                showClock = value;
                break;
            case 6:
                showInfoPanel = value;
                break;
            default:
                break;
        }
        if (!value) {
            repaintIcon(id);
        }
    }

    /**
     * Each blinking element toggles once per 400 ms of accumulated time and keeps the remainder:
     * 500 ms toggles once and leaves 100. Elements that are not blinking are held lit.
     */
    private static void updateBlinks(long elapsed) {
        if (clockBlinks) {
            clockBlinkTimer += elapsed;
            if (clockBlinkTimer >= 400L) {
                clockBlinkTimer -= 400L;
                clockLit = !clockLit;
            }
        } else {
            clockLit = true;
        }
        if (infoPanelBlinks) {
            infoPanelBlinkTimer += elapsed;
            if (infoPanelBlinkTimer >= 400L) {
                infoPanelBlinkTimer -= 400L;
                infoPanelLit = !infoPanelLit;
            }
        } else {
            infoPanelLit = true;
        }
        if (menuKeyBlinks) {
            menuKeyBlinkTimer += elapsed;
            if (menuKeyBlinkTimer >= 400L) {
                menuKeyBlinkTimer -= 400L;
                menuKeyLit = !menuKeyLit;
            }
        } else {
            menuKeyLit = true;
        }
        if (agendaKeyBlinks) {
            agendaKeyBlinkTimer += elapsed;
            if (agendaKeyBlinkTimer >= 400L) {
                agendaKeyBlinkTimer -= 400L;
                agendaKeyLit = !agendaKeyLit;
            }
        } else {
            agendaKeyLit = true;
        }
        if (selectKeyBlinks) {
            selectKeyBlinkTimer += elapsed;
            if (selectKeyBlinkTimer >= 400L) {
                selectKeyBlinkTimer -= 400L;
                selectKeyLit = !selectKeyLit;
            }
        } else {
            selectKeyLit = true;
        }
        if (backKeyBlinks) {
            backKeyBlinkTimer += elapsed;
            if (backKeyBlinkTimer >= 400L) {
                backKeyBlinkTimer -= 400L;
                backKeyLit = !backKeyLit;
            }
        } else {
            backKeyLit = true;
        }
        if (statBarsBlink) {
            statBarsBlinkTimer += elapsed;
            if (statBarsBlinkTimer >= 400L) {
                statBarsBlinkTimer -= 400L;
                statBarsLit = !statBarsLit;
                return;
            }
        } else {
            statBarsLit = true;
        }
    }

    /**
     * Nothing is dirtied while the room HUD is hidden. Icon 6 uses the largest panel size drawn so
     * far.
     */
    private static void repaintIcon(short id) {
        if (!roomHudShown) {
            return;
        }
        int x;
        int y;
        int w;
        int h;
        switch (id) {
            case 1:
            case 4:
                x = 153;
                y = 194;
                w = 20;
                h = 22;
                break;
            case 2:
            case 3:
                x = 1;
                y = 194;
                w = 20;
                h = 22;
                break;
            case 6:
                x = 174 - panelWidth;
                y = 2;
                w = panelWidth;
                h = panelHeight;
                break;
            default:
                return;
        }
        Game.addDirtyRect(x, y, w, h);
    }

    /**
     * -127 sizes the stat bar animation, stopping it at once and dirtying the bar area when there
     * is nothing to show. -126 restarts the clock ticks, and -125 restarts the info gauge.
     */
    public static void resetTimeline(byte event) {
        switch (event) {
            case -127: {
                maxPercent = 0;
                for (int i = 0; i < Game.activeCount2; ++i) {
                    if (Game.statLineShown[i]) {
                        int[] row;
                        int low = (row = statBars[i])[1];
                        int high = row[2];
                        int shown = row[3];
                        int diff = row[0] - shown;
                        int range = Math.max(1, high - low);
                        // Example: low 0, high 50, shown 10, target 30 gives 20 * 100 / 50 = 40. A
                        // zero range counts as 1.
                        maxPercent = Math.max(maxPercent, Math.abs(diff) * 100 / range);
                    }
                }
                if (maxPercent != 0) {
                    break;
                }
                statBarsTimer = -1;
                int top = 220 - (210 - (Game.activeCount2 - 1) * 10);
                Game.addDirtyRect(33, top, 90 + Game.measureGlyphs(Game.toBytes("000")), 220 - top);
                Game.updateAnimation(0L);
                Game.updateScroll();
                break;
            }
            case -126:
                clockTicks = 0;
                windowRate = 800;
                break;
            case -125:
                infoPanelScale = 0;
                infoPanelTimer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Only -125 is handled.
     */
    private static void endTimelineHold(byte event) {
        switch (event) {
            case -125:
                // 1000000199 is 200 + 999999999, the exact end of the hold phase in
                // tickTimeline(-125). The next tick therefore goes straight to the 2000 ms shrink
                // instead of resetting the gauge.
                infoPanelTimer = 1000000199;
                break;
            default:
                break;
        }
    }

    private static void tickTimeline(byte event, long elapsed) {
        switch (event) {
            case -127:
                if (statBarsTimer >= 0) {
                    statBarsTimer += (int) elapsed;
                    // Bar-panel timeline: 800 ms slide in (statBarsSlide 0 to 100), then a fill
                    // time of 250 ms per percent of the largest change (maxPercent 20 gives 5000
                    // ms) while statBarsFill runs 0 to 100, then 800 ms slide out. Phase 3 copies
                    // each target into the shown value, so the next run starts from it.
                    int phase1 = phaseOf(statBarsTimer, 800, 25000 * maxPercent / 100, 800);
                    int prog = phaseProgress(statBarsTimer, 800, 25000 * maxPercent / 100, 800);
                    switch (phase1) {
                        case 0:
                            statBarsSlide = 0;
                            statBarsFill = 100;
                            statBarsTimer = -1;
                            break;
                        case 1:
                            statBarsSlide = prog;
                            statBarsFill = 0;
                            break;
                        case 2:
                            statBarsSlide = 100;
                            statBarsFill = prog;
                            break;
                        case 3:
                            statBarsSlide = 100 - prog;
                            statBarsFill = 100;
                            for (int i = 0; i < Game.activeCount2; ++i) {
                                if (Game.statLineShown[i]) {
                                    int[] row;
                                    (row = statBars[i])[3] = row[0];
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    int top = 220 - (210 - (Game.activeCount2 - 1) * 10);
                    Game.addDirtyRect(33, top, 91 + Game.measureGlyphs(Game.toBytes("000")), 220 - top);
                    Game.updateAnimation(0L);
                    Game.updateScroll();
                    return;
                }
                break;
            case -126:
                // The clock shows inside the time window plus 1500, under 5000 ticks or over
                // 535000 ticks, and always while Game.minRemaining is not 0.
                showClock = clockTicks >= timeStart && clockTicks < timeStart + timeWindow + 1500;
                showClock = showClock || clockTicks < 5000;
                showClock = showClock || clockTicks > 535000;
                if (Game.minRemaining() != 0) {
                    showClock = true;
                    return;
                }
                break;
            case -125: {
                if (infoPanelTimer >= 0) {
                    infoPanelTimer += (int) elapsed;
                }
                // Gauge timeline: 200 ms grow, a hold long enough to be endless, then 2000 ms
                // shrink. Past the end, infoPanelTimer becomes -1, and updateHud then calls
                // resetTimeline(-125) to restart it from 0.
                int phase1 = phaseOf(infoPanelTimer, 200, 999999999, 2000);
                int prog = phaseProgress(infoPanelTimer, 200, 999999999, 2000);
                int value;
                switch (phase1) {
                    case 0:
                        infoPanelTimer = -1;
                        value = 0;
                        break;
                    case 1:
                        if (selectedPieceId != -1) {
                            value = prog;
                            break;
                        }
                        return;
                    case 2:
                        if (selectedPieceId != -1) {
                            value = 100;
                            break;
                        }
                        return;
                    case 3:
                        infoPanelScale = 100 - prog;
                        repaintIcon((short) 6);
                        return;
                    default:
                        return;
                }
                infoPanelScale = value;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits value into three consecutive phases of lengths a, b and c, numbered 1, 2 and 3, with
     * 0 before and after. Example with 800, 5000, 800: 400 is in phase 1 and 3300 in phase 2.
     */
    private static int phaseOf(int value, int a, int b, int c) {
        if (value < 0) {
            return 0;
        }
        if (value <= a) {
            return 1;
        }
        if (value <= a + b) {
            return 2;
        }
        if (value <= a + b + c) {
            return 3;
        }
        return 0;
    }

    /**
     * Percent through the current phase. With 800, 5000, 800, a value of 400 gives 50 and 3300
     * gives 2500 * 100 / 5000 = 50. A zero-length middle phase is never reached, so b is never a
     * zero divisor; a and c must be positive.
     */
    private static int phaseProgress(int value, int a, int b, int c) {
        if (value < 0) {
            return 0;
        }
        if (value <= a) {
            return value * 100 / a;
        }
        if (value <= a + b) {
            return (value - a) * 100 / b;
        }
        if (value <= a + b + c) {
            return (value - a - b) * 100 / c;
        }
        return 100;
    }

    /**
     * Returns the percent to draw for a bar. The shown value is moved toward the target by
     * statBarsFill percent of the difference and clamped between the two, so the bar never
     * overshoots. Example: low 0, high 100, shown 20, target 60, statBarsFill 50 gives 40. A zero
     * range is treated as 100 to avoid dividing by zero.
     */
    public static int barPercent(int idx) {
        int[] row;
        int low = (row = statBars[idx])[1];
        int high = row[2];
        int cur = row[3];
        int target = row[0];
        int diff = target - cur;
        int step = statBarsFill * diff / 100;
        int range;
        if ((range = high - low) == 0) {
            range = 100;
        }
        int pos = low + (cur - low) * 100 / range + step;
        int targetPct = (target - low) * 100 / range;
        int curPct = (cur - low) * 100 / range;
        if (diff >= 0) {
            if (pos > targetPct) {
                pos = targetPct;
            }
            if (pos >= curPct) {
                return pos;
            }
            return curPct;
        }
        if (pos < targetPct) {
            pos = targetPct;
        }
        if (pos <= curPct) {
            return pos;
        }
        return curPct;
    }

    /**
     * Result is clamped to 0..100, and high must differ from low. Example: low 0, high 200,
     * current 50 gives 25.
     */
    static int percentOf(int[] row) {
        int low = row[1];
        int high = row[2];
        int cur = row[0];
        return Math.max(Math.min((cur - low) * 100 / (high - low), 100), 0);
    }

    /**
     * Each active line k takes deltas[k], so the array needs an entry for every line. The new value
     * is clamped to Game.statLines[k][3]..Game.statLines[k][4]. Only lines whose value actually
     * changed start the bar animation.
     */
    private static void applyDeltas(byte[] deltas) {
        int changed = 0;
        if (deltas != null) {
            Game.activeCount3 = 0;
            for (int k = 0; k < Game.activeCount2; ++k) {
                if (Game.statLineShown[k]) {
                    ++Game.activeCount3;
                    int[] row = statBars[k];
                    int before = Game.statLines[k][0];
                    Game.statLines[k][0] += deltas[k];
                    int now;
                    if ((now = Game.statLines[k][0]) < Game.statLines[k][3]) {
                        Game.statLines[k][0] = Game.statLines[k][3];
                    }
                    if (now > Game.statLines[k][4]) {
                        Game.statLines[k][0] = Game.statLines[k][4];
                    }
                    if (before != Game.statLines[k][0]) {
                        // row[3] takes the percent that barPercent draws now, before row[0]
                        // changes, so the bar restarts from where it stands on screen.
                        row[3] = barPercent(k);
                        if (statBarsFill == 0) {
                            statBarsFill = 100;
                        }
                        row[0] = Game.statLines[k][0];
                        changed = 1;
                    }
                }
            }
            if (changed != 0) {
                resetTimeline((byte) -127);
                statBarsFill = 0;
                // Restarts the slide-in at the point that matches the panel's current position. A
                // panel half on screen (statBarsSlide 50) resumes at statBarsTimer 400 instead of
                // sliding in again from the edge.
                statBarsTimer = 800 * statBarsSlide / 100;
                if (statBarsSlide == 0 && maxPercent == 0) {
                    statBarsTimer = -1;
                    statBarsSlide = 0;
                    statBarsFill = 0;
                }
                if (!Game.wheelOpen) {
                    Game.requestTriggerCheck();
                }
            }
        }
    }

    /**
     * Shows the menu key, which clears the back key from the shared slot.
     */
    private static void enableMenuKey() {
        setIconShown((short) 1, true);
    }

    /**
     * Clears both the menu and back keys and dirties their slot.
     */
    public static void disableMenuKey() {
        setIconShown((short) 1, false);
    }

    /**
     * Shows the agenda key, which clears the select key from the shared slot.
     */
    private static void enableAgendaKey() {
        setIconShown((short) 2, true);
    }

    /**
     * Clears both the agenda and select keys and dirties their slot.
     */
    public static void disableAgendaKey() {
        setIconShown((short) 2, false);
    }

    /**
     * Shows the select key, which clears the agenda key from the shared slot.
     */
    public static void enableSelectKey() {
        setIconShown((short) 3, true);
    }

    /**
     * Clears both the select and agenda keys and dirties their slot.
     */
    public static void disableSelectKey() {
        setIconShown((short) 3, false);
    }

    /**
     * Shows the back key, which clears the menu key from the shared slot.
     */
    public static void enableBackKey() {
        setIconShown((short) 4, true);
    }

    /**
     * Clears both the back and menu keys and dirties their slot.
     */
    public static void disableBackKey() {
        setIconShown((short) 4, false);
    }

    private static void setClockBlinks(boolean value) {
        clockBlinks = value;
    }

    private static void setInfoPanelBlinks(boolean value) {
        infoPanelBlinks = value;
    }

    private static void setSelectKeyBlinks(boolean value) {
        selectKeyBlinks = value;
    }

    private static void setBackKeyBlinks(boolean value) {
        backKeyBlinks = value;
    }

    private static void setMenuKeyBlinks(boolean value) {
        menuKeyBlinks = value;
    }

    private static void setAgendaKeyBlinks(boolean value) {
        agendaKeyBlinks = value;
    }

    private static void setStatBarsBlink(boolean value) {
        statBarsBlink = value;
    }

    /**
     * Ids here match drawIcon's icon ids: id 1 drives menuKeyBlinks, which icon 1 reads through
     * menuKeyLit, and so on.
     */
    public static void setBlinkById(int id, boolean value) {
        switch (id) {
            case 1:
                setMenuKeyBlinks(value);
                return;
            case 2:
                setAgendaKeyBlinks(value);
                return;
            case 3:
                setSelectKeyBlinks(value);
                return;
            case 4:
                setBackKeyBlinks(value);
                return;
            case 5:
                setClockBlinks(value);
                return;
            case 6:
                setInfoPanelBlinks(value);
                return;
            case 16:
                setStatBarsBlink(value);
                break;
            default:
                break;
        }
    }

    /**
     * Removes all four soft keys; unlike hideHud, it leaves the clock, info panel and bars alone.
     */
    public static void hideSoftKeys() {
        disableSelectKey();
        disableBackKey();
        disableAgendaKey();
        disableMenuKey();
    }

    /**
     * Also hides the clock and the info panel and sets the stat bar slide to 0.
     */
    public static void hideHud() {
        disableSelectKey();
        disableBackKey();
        disableAgendaKey();
        disableMenuKey();
        showInfoPanel = false;
        showClock = false;
        statBarsSlide = 0;
    }

    /**
     * An id of 0 or more selects that piece, and its getLabelText becomes the text id shown in
     * the panel. Selecting from nothing restarts the gauge. A negative id starts the gauge's
     * shrink through endTimelineHold.
     */
    public static void selectPiece(int id) {
        if (id >= 0) {
            Piece piece;
            selectedIsPerson = (piece = Game.getObject(id)).autoMove;
            selectedLabel = piece.getLabelText();
            if (selectedPieceId != id && selectedPieceId == -1) {
                resetTimeline((byte) -125);
                repaintIcon((short) 6);
            }
            // Selecting a piece leaves the select and menu keys shown; deselecting leaves the menu
            // and agenda keys shown.
            disableAgendaKey();
            disableBackKey();
            enableSelectKey();
            enableMenuKey();
        } else {
            endTimelineHold((byte) -125);
            disableSelectKey();
            disableBackKey();
            enableMenuKey();
            enableAgendaKey();
        }
        showInfoPanel = true;
        selectedPieceId = id;
    }

    /**
     * Sprites load only once, but the text buffers are rebuilt on each call. digitChars holds 0..9
     * at 0..9, then ":", "A", "M", "P" and "%" at 10..14. The HUD ends with nothing selected and
     * all icons hidden.
     */
    public static void loadHud() {
        Game.ensureLoaded();
        if (softKeySprite == null) {
            softKeySprite = Animation.load(19);
        }
        if (portraitSprite == null) {
            portraitSprite = Animation.load(18);
        }
        digitChars = Game.toBytes("0123456789:AMP%");
        digitBuf = new byte[3][];
        digitBuf[0] = Game.toBytes("0%");
        digitBuf[1] = Game.toBytes("00%");
        digitBuf[2] = Game.toBytes("100%");
        clockBuf = new byte[3][];
        clockBuf[0] = Game.toBytes("99:99AM");
        clockBuf[1] = Game.toBytes("HHH:MM");
        clockBuf[2] = Game.toBytes("HH:MM");
        short[] ids;
        (ids = new short[1])[0] = (Game.skinPalettes[Game.currentSkin]);
        menuImage = Game.loadSprite((short) 25088, (byte) -1, ids);
        selectPiece(-1);
        hideHud();
        selectedPieceId = -1;
    }

    public static void enableDraw() {
        drawEnabled = true;
    }

    public static void disableDraw() {
        drawEnabled = false;
    }
}
