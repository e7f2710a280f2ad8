import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
    public static int[][] levelGrid;
    private static boolean paused = false;
    private static boolean ignoreNextKey = false;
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
    private static int targetX;
    private static int targetY;
    private static int velocityX;
    private static int velocityY;
    private static int elapsedX;
    private static int elapsedY;
    private static int tileCount;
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
    private static byte currentRoom = (byte) -1;
    private static boolean dirty2;
    private static boolean allowShared;
    private static char[] charTable;
    private static int cameraY2;
    private static final int[] keyCodes2 = new int[]{4354, 4354, 4355, 4353, 4353};
    private static int[] cueBuffer;

    private static void markRegion(int x, int y, int w, int h, int clipX, int clipY) {
        updateAndApply(x, y, w, h, clipX, clipY);
    }

    private static void paintBuffer(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        drawMap(graphics, false);
    }

    private static void resetTimer() {
        animTime = -2;
    }

    private static void initBuffer() {
        createBuffer(176, 220);
    }

    public static void updateAnimation(long elapsed) {
        stepAnimation(elapsed);
        tickObjects(elapsed);
    }

    /**
     * Order matters: the buffer is copied to the dirty areas first, and then the flagged cells and
     * objects are painted over it.
     */
    private static void renderFrame(Graphics graphics) {
        drawDirtyRects(graphics);
        paintBuffer(graphics);
    }

    private static void createBuffer(int width, int height) {
        while (backgroundImage == null) {
            backgroundImage = Image.createImage(width, height);
        }
        // The buffer is the size of the screen, and its Graphics is kept for all later strip
        // redraws.
        screenGraphics = backgroundImage.getGraphics();
        bufferWidth = (short) width;
        bufferHeight = (short) height;
    }

    private static void drawDirtyRects(Graphics graphics) {
        for (int i = 0; i < currentMode; i++) {
            short[] rect = dirtyRects[i];
            int x = rect[0] + cursorX;
            int y = rect[1] + scrollY;
            short rectW = rect[2];
            short rectH = rect[3];
            markRegion(rect[0], rect[1], (int) rectW, (int) rectH, -1, -1);
            graphics.setClip(rect[0] + 0, rect[1] + 0, (int) rectW, (int) rectH);
            int right = x + rectW;
            int bottom = y + rectH;
            graphics.drawImage(backgroundImage, offsetX, offsetY, 20);
            // The buffer wraps around, so the rectangle may span up to four copies of it
            if (cursorX != 0 || scrollY != 0) {
                if (right > bufferWidth) {
                    graphics.drawImage(backgroundImage, screenWidth, offsetY, 20);
                }
                if (bottom > bufferHeight) {
                    graphics.drawImage(backgroundImage, offsetX, screenHeight, 20);
                    if (right > bufferWidth) {
                        graphics.drawImage(backgroundImage, screenWidth, screenHeight, 20);
                    }
                }
            }
        }
        // currentMode holds the number of queued rectangles. The queue is emptied after every
        // blit.
        currentMode = 0;
        dataReady = false;
    }

    private static void requestRecenter() {
        dirty = true;
    }

    private static void resetView() {
        cursorX = 0;
        scrollY = 0;
        offsetX = 0;
        offsetY = 0;
        screenWidth = offsetX + 176;
        screenHeight = offsetY + 220;
        // The origin returns to the buffer corner and the whole buffer is redrawn.
        drawMapRegion(screenGraphics, 0, 0, bufferWidth, bufferHeight, 0, 0);
    }

    // Scrolls the wrapping back buffer and redraws only the newly exposed strips
    private static void scrollBy(int dx, int dy) {
        int dstX;
        firstDirtyRow = 0;
        if (dx != 0) {
            if (cursorX + dx > bufferWidth) {
                // The move is split at the buffer edge. The recursive call scrolls up to the edge,
                // cursorX wraps to 0, and then the remainder is applied. With bufferWidth 176,
                // cursorX 170 and dx 10, 6 pixels are scrolled first and cursorX ends at 4.
                dx += (cursorX - bufferWidth);
                scrollBy((int) (bufferWidth - cursorX), 0);
                cursorX = 0;
            } else if (cursorX + dx < 0) {
                // A leftward move past 0 is split the same way. With cursorX 3 and dx -5, 3 pixels
                // are scrolled, cursorX wraps to bufferWidth and ends at 174.
                dx += cursorX;
                scrollBy((int) (-cursorX), 0);
                cursorX = bufferWidth;
            }
            short oldX = cursorX;
            cursorX += dx;
            short srcX;
            int spanX;
            if (dx < 0) {
                srcX = cursorX;
                spanX = -dx;
                dstX = cursorX;
            } else {
                srcX = oldX;
                spanX = dx;
                // This offset maps the exposed right-hand strip into buffer columns oldX to
                // cursorX. The modulo turns cursorX == bufferWidth into 0 rather than
                // -bufferWidth. With cursorX 4 and width 176 the offset is -172.
                dstX = -((bufferWidth - cursorX) % bufferWidth);
            }
            // The camera must move before drawing, since drawMapRegion places cells from cameraX2.
            cameraX2 -= dx;
            drawMapRegion(screenGraphics, srcX, scrollY, spanX, bufferHeight - scrollY, dstX, scrollY);
            if (scrollY != 0) {
                // The strip also crosses the wrapped part of the buffer above scrollY, which is
                // drawn one buffer height higher.
                drawMapRegion(screenGraphics, srcX, 0, spanX, scrollY, dstX, scrollY - bufferHeight);
            }
        }
        if (dy != 0) {
            short oldY;
            short srcY;
            int spanY;
            int dstY;
            if (scrollY + dy > bufferHeight) {
                dy += (scrollY - bufferHeight);
                scrollBy(0, (int) (bufferHeight - scrollY));
                scrollY = 0;
            } else if (scrollY + dy < 0) {
                dy += scrollY;
                scrollBy(0, (int) (-scrollY));
                scrollY = bufferHeight;
            }
            oldY = scrollY;
            scrollY += dy;
            if (dy < 0) {
                srcY = scrollY;
                spanY = -dy;
                dstY = scrollY;
            } else {
                srcY = oldY;
                spanY = dy;
                dstY = -((bufferHeight - scrollY) % bufferHeight);
            }
            cameraY3 -= dy;
            drawMapRegion(screenGraphics, cursorX, srcY, bufferWidth - cursorX, spanY, cursorX, dstY);
            if (cursorX != 0) {
                // The part of the strip left of cursorX belongs to the wrapped copy one buffer
                // width to the left.
                drawMapRegion(screenGraphics, 0, srcY, cursorX, spanY, cursorX - bufferWidth, dstY);
            }
        }
    }

    public static void updateScroll() {
        if (!(animFrame == 0 && animTick == 0)) {
            if (!dirty) {
                // Only a move smaller than the buffer can be redrawn as strips. A larger one jumps
                // the camera and rebuilds the whole buffer.
                if (Math.abs(animFrame * 1) < bufferWidth && Math.abs(animTick * 1) < bufferHeight) {
                    scrollBy(animFrame * 1, animTick * 1);
                } else {
                    cameraX2 -= animFrame * 1;
                    cameraY3 -= animTick * 1;
                    requestRecenter();
                }
                // The buffer is blitted with its origin at -cursorX, -scrollY, and the wrapped
                // copies lie one screen width or height further on.
                offsetX = 0 - cursorX;
                offsetY = 0 - scrollY;
                screenWidth = offsetX + 176;
                screenHeight = offsetY + 220;
            } else {
                // A full rebuild is already pending, so only the camera moves.
                cameraX2 -= animFrame * 1;
                cameraY3 -= animTick * 1;
            }
            // animFrame and animTick are pending camera deltas. They are subtracted from the
            // camera and consumed here.
            animFrame = 0;
            animTick = 0;
        }
        if (dirty) {
            dirty = false;
            refreshView2();
            // After a full rebuild, drawing restarts at row 0.
            firstDirtyRow = 0;
        }
    }

    private static void refreshView2() {
        resetView();
        markFullRedraw();
    }

    public static void addDirtyRect(int x, int y, int w, int h) {
        if (!dataReady) {
            boolean valid = true;
            // Rectangles are clipped to the 176x220 screen. One lying wholly outside it is
            // dropped.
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
                currentMode++;
                // Too many rectangles: fall back to a full-screen redraw
                if (currentMode > dirtyRects.length) {
                    x = 0;
                    y = 0;
                    w = 176;
                    h = 220;
                }
                if (x == 0 && y == 0 && w == 176 && h == 220) {
                    currentMode = 1;
                    dataReady = true;
                }
                dirtyRects[currentMode - 1][0] = (short) x;
                dirtyRects[currentMode - 1][1] = (short) y;
                dirtyRects[currentMode - 1][2] = (short) w;
                dirtyRects[currentMode - 1][3] = (short) h;
            }
        }
    }

    private static void markFullRedraw() {
        // Skipped when a full-screen redraw is already queued.
        if (!dataReady) {
            addDirtyRect(0, 0, 176, 220);
            refreshObjects();
        }
    }

    private static void moveCameraToCell(int col, int row, long duration) {
        // Isometric projection: each column moves a cell 12 pixels right and 6 down, each row 12
        // left and 6 down, and each height step 11 up. Subtracting 88 and 110, half of 176 and
        // 220, centres the cell. For column 3, row 1 and height 0 the target is (52, 80).
        int tx = ((12 * col) - (12 * row)) + 12;
        int ty = (((6 * row) + (6 * col)) - (cellGrid[row][col][2] * 11)) + 6;
        tx -= 88;
        ty -= 110;
        setTarget(-tx, -ty, duration);
    }

    private static void setTarget(int x, int y, long duration) {
        // Setting the same target again does not restart the move.
        if (targetX != x || targetY != y) {
            targetX = x;
            targetY = y;
            animTime = duration;
            elapsedX = 0;
            elapsedY = 0;
            if (duration != 0) {
                int dx = cameraX2 - x;
                int dy = cameraY3 - y;
                // The speed is in pixels per 1000 time units: 120 pixels over a duration of 800
                // gives 150. With a duration of 0 the speeds are kept, and animTime 0 makes the
                // next step jump straight to the target.
                velocityX = (int) (((long) (dx * 1000)) / duration);
                velocityY = (int) (((long) (dy * 1000)) / duration);
            }
        }
    }

    private static void stepAnimation(long elapsed) {
        int stepX;
        int stepY;
        // animTime is -2 when idle, -1 after a move ends, and otherwise holds the remaining time.
        // A move becomes idle only once the camera equals the target.
        if (animTime == -1) {
            if (targetX == cameraX2 && targetY == cameraY3) {
                animTime = -2;
                velocityX = 0;
                velocityY = 0;
            } else {
                setTarget(targetX, targetY, 0);
            }
        }
        if (animTime >= 0) {
            animTime -= elapsed;
            // When time runs out, the remaining distance is applied in one step. animTime -1 then
            // marks the move as ended.
            if (animTime <= 0) {
                animFrame = cameraX2 - targetX;
                animTick = cameraY3 - targetY;
                elapsedX = 0;
                elapsedY = 0;
                animTime = -1;
            } else {
                elapsedX = (int) (((long) elapsedX) + elapsed);
                // Leftover time is carried between calls so that slow speeds still move. With
                // velocityX 150 and 16 elapsed, the step is 2 pixels, the 13 units they account
                // for are removed, and 3 carry over.
                if ((stepX = (int) (((long) (velocityX * elapsedX)) / 1000)) != 0) {
                    elapsedX -= ((int) (((long) (stepX * 1000)) / ((long) velocityX)));
                    animFrame += stepX;
                    // This axis is already on target, so its step is dropped.
                    if (targetX == cameraX2) {
                        animFrame = 0;
                        velocityX = 0;
                    }
                    // If the target lies between the current and the new position, the delta is
                    // cut to land on it exactly and this axis stops.
                    if (targetX < cameraX2 - animFrame && targetX > cameraX2) {
                        animFrame = cameraX2 - targetX;
                        velocityX = 0;
                    }
                    if (targetX > cameraX2 - animFrame && targetX < cameraX2) {
                        animFrame = cameraX2 - targetX;
                        velocityX = 0;
                    }
                }
                elapsedY = (int) (((long) elapsedY) + elapsed);
                if ((stepY = (int) (((long) (velocityY * elapsedY)) / 1000)) != 0) {
                    elapsedY -= ((int) (((long) (stepY * 1000)) / ((long) velocityY)));
                    animTick += stepY;
                    if (targetY == cameraY3) {
                        animTick = 0;
                        velocityY = 0;
                    }
                    if (targetY < cameraY3 - animTick && targetY > cameraY3) {
                        animTick = cameraY3 - targetY;
                        velocityY = 0;
                    }
                    if (targetY > cameraY3 - animTick && targetY < cameraY3) {
                        animTick = cameraY3 - targetY;
                        velocityY = 0;
                    }
                }
            }
            // Any pending camera delta shifts the whole screen.
            if (!(animFrame == 0 && animTick == 0)) {
                markFullRedraw();
            }
        }
    }

    /**
     * Each definition holds a top tile, two counts, the tile ids for both counts, and then a count
     * of triples (tile, x offset, y offset). 255 means no tile. Every other id must be below
     * tileCount, which loadImageTable sets, so that table has to be read first.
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
            // Images that no definition refers to are released.
            for (int k = 0; k < tileCount; k++) {
                if (used[k]) {
                    usedCount++;
                } else {
                    icons[k] = null;
                }
            }
            // list holds the used tile ids in ascending order.
            short[] list = new short[usedCount];
            short listIndex = (short) 0;
            short idx = (short) 0;
            while (true) {
                short cur = idx;
                if (cur >= tileCount) {
                    break;
                }
                if (used[cur]) {
                    list[listIndex] = cur;
                    listIndex = (short) (listIndex + 1);
                }
                idx = (short) (cur + 1);
            }
            loadSprites((byte) 0, icons, list, imageInfo, currentRoom, null);
        } catch (IOException e) {
        }
    }

    private static void releaseImages() {
        icons = null;
    }

    private static void drawSprite(int x, int y, int id, Graphics graphics) {
        drawSpriteClipped(x, y, id, 0, 0, 176, 220, graphics);
    }

    /**
     * A cell sprite has a top image cut to the 24x12 cell box. Wall images follow from 6 pixels
     * lower in 11-pixel steps, the first count at x and the second at x + 12. Extra images are
     * drawn last at their stored offsets. The id 255 means no image.
     */
    private static void drawSpriteClipped(int x, int y, int id, int clipX, int clipY, int clipW, int clipH, Graphics graphics) {
        short countA;
        Image image;
        short[] def = cellTypes[id];
        graphics.setClip(x, y, 24, 12);
        graphics.clipRect(clipX, clipY, clipW, clipH);
        if (def[0] != 255) {
            image = icons[def[0]];
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mapKeyBits(imageInfo[def[0]][1]), x, y, 20);
        }
        y += 6;
        countA = def[1];
        int spare = 0;
        // Walls are clipped only to the caller's area.
        graphics.setClip(clipX, clipY, clipW, clipH);
        for (int i = 0; i < countA; i++) {
            if (def[3 + i] != 255) {
                image = icons[def[3 + i]];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mapKeyBits(imageInfo[def[3 + i]][1]), x, y + (i * 11), 20);
            }
        }
        short countB = def[2];
        int startB = 3 + def[1];
        for (int j = 0; j < countB; j++) {
            if (def[startB + j] != 255) {
                image = icons[def[startB + j]];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mapKeyBits(imageInfo[def[startB + j]][1]), x + 12, y + (j * 11), 20);
            }
        }
        y -= 6;
        short[] states = cellStates[id];
        for (int k = 0; k < states.length; k += 3) {
            if (states[k] != 255) {
                image = icons[states[k]];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mapKeyBits(imageInfo[states[k]][1]), x + states[k + 1], y + states[k + 2], 20);
            }
        }
    }

    public static void markCell(int col, int row, boolean flag) {
        // The first grid index is bounded by mapWidth and the second by mapHeight, as in drawMap.
        if (col >= 0 && col < mapHeight && row >= 0 && row < mapWidth) {
            short[] cell = cellGrid[row][col];
            // Cells with negative height are empty and skipped. A cell already holding bit 2 is
            // not revisited, and the recursion only moves to higher indices, so it ends.
            if (cell[2] >= 0 && (cell[1] & 2) != 2) {
                byte left;
                byte right;
                if (flag) {
                    // Bit 2 redraws the tile, and the objects with it, so bit 4, which only
                    // repaints objects, is cleared.
                    cell[1] = (short) (cell[1] | 2);
                    cell[1] = (short) (cell[1] & -5);
                } else {
                    cell[1] = (short) (cell[1] | 4);
                }
                // cell[3] holds two signed bytes. A negative low byte also flags (col, row+1) and
                // (col+1, row+1). A negative high byte flags (col+1, row) and (col+1, row+1).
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
                // The cell directly below on screen overlaps this one, so it is redrawn when its
                // height differs or a raised side meets a lower neighbour.
                if (col != mapHeight - 1 && row != mapWidth - 1 && (cell[2] != cellGrid[row + 1][col + 1][2] || ((left > 0 && cellGrid[row + 1][col][2] < cellGrid[row + 1][col + 1][2]) || (right > 0 && cellGrid[row][col + 1][2] < cellGrid[row + 1][col + 1][2])))) {
                    markCell(col + 1, row + 1, true);
                }
            }
        }
    }

    /**
     * The table holds a skipped byte and tileCount, then for each tile two bytes, a byte count of
     * bytes read in pairs, and a count of shorts.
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
                // Each pair overwrites the previous one, so slots 2 and 3 keep the last pair.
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

    private static void drawMap(Graphics graphics, boolean noMarks) {
        int anyRowDirty = 0;
        int rowCopy;
        int baseX;
        int rowCopy2;
        int y;
        int col;
        if (clearBackground) {
            graphics.setColor(backColor);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
        }
        for (int row = firstDirtyRow; row < mapHeight; row++) {
            int rowDirty = 0;
            rowCopy = row;
            baseX = (row * 12) + cameraX2 + 12;
            rowCopy2 = row;
            y = (row * 6) + cameraY3;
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
                // The cell box is 24 wide and 12 high, plus 11 per step of the larger of the two
                // bytes of cell[3].
                if (baseX >= 176 || cy >= 220 || baseX + 24 <= 0 || cy + h <= 0) {
                    // Off screen: skip ahead over cells that cannot be visible
                    if (baseX > 200) {
                        // Each next column in a row lies 12 pixels further left, so columns far
                        // right of the screen are skipped in one jump. With baseX 260, 6 columns
                        // are skipped and baseX becomes 188.
                        int skip = ((baseX - 176) / 12) - 1;
                        col += skip;
                        y += skip * 6;
                        baseX -= skip * 12;
                    } else if (baseX < -24) {
                        // Later columns only lie further left, so the row ends here.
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
                // col may have been set to mapWidth above. This cell's objects are then not
                // painted and its flags stay set.
                if (!noMarks && col < mapWidth && ((cell[1] & 6) != 0 || clearBackground)) {
                    for (int k = 0; k < 2; k++) {
                        short id = cell[4 + k];
                        if (id != (short) -1 && id != 0) {
                            Piece obj = getObject(id);
                            if (obj != null) {
                                paintActor(obj, graphics, baseX + 0, cy + 0);
                            }
                        }
                    }
                    // Clears bits 2 and 4 once the cell has been handled.
                    cell[1] = (short) (cell[1] & -7);
                }
                col++;
            }
            // The next pass starts at the first row that held a visible or empty cell.
            if (anyRowDirty == 0 && rowDirty != 0) {
                firstDirtyRow = row;
                anyRowDirty = 1;
            }
        }
        clearBackground = false;
    }

    /**
     * Fills a buffer area with the background colour and draws every cell that overlaps it. offX
     * and offY shift map positions into buffer coordinates.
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
            int x = (offX + cameraX2 + (12 * row)) + 12;
            int y = offY + cameraY3 + (6 * row);
            col = 0;
            while (col < mapWidth) {
                short[] cell = cellGrid[col][row];
                x -= 12;
                short heightS = cell[2];
                if (heightS < 0) {
                    heightS = (short) 0;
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
                    if (x > right + 24) {
                        skip = ((x - right) / 12) - 1;
                        col += skip;
                        x -= 12 * skip;
                        y += 6 * skip;
                    } else if (x < left - 24) {
                        col = mapWidth;
                    }
                } else if (cell[2] >= 0) {
                    // Passing the area as the clip keeps sprites out of buffer parts that are not
                    // being redrawn.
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

    private static void loadLevel(int levelNo, int variant) {
        // Order matters: the image table sets tileCount and imageInfo, which readSpriteDefs needs,
        // and the sprite definitions are read before the map.
        loadImageTable();
        try {
            // Resource names are built from the level number, so level 3 reads /ts3 and /ma3.
            DataInputStream spriteStream = new DataInputStream(Class.forName("M").getResourceAsStream(new StringBuffer().append("/ts").append(levelNo).append("").toString()));
            spriteStream.readByte();
            readSpriteDefs(spriteStream);
            queueDelay(1);
            spriteStream.close();
            System.gc();
            DataInputStream mapStream = new DataInputStream(Class.forName("M").getResourceAsStream(new StringBuffer().append("/ma").append(levelNo).append("").toString()));
            mapStream.readByte();
            loadMap(mapStream);
            queueDelay(1);
            loadRecords(mapStream, variant, true);
            queueDelay(2);
            short[] extra = new short[mapStream.readUnsignedByte()];
            for (int i = 0; i < extra.length; i++) {
                extra[i] = mapStream.readShort();
            }
            mapStream.close();
            System.gc();
            // The next updateScroll rebuilds the whole buffer for the new map.
            requestRecenter();
        } catch (Exception e) {
        }
    }

    private static void resetState2() {
        // With zero dimensions the map loops draw nothing until a level is loaded.
        mapWidth = (byte) 0;
        mapHeight = (byte) 0;
        backColor = 0;
        releaseImages();
        imageInfo = (short[][]) null;
        cellGrid = (short[][][]) null;
        updateObjects();
    }
}
