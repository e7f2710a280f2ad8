import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {

    public static int[][] levelGrid;

    public static int[] pressedKeys = new int[4];

    public static int keyCount;

    private static int[] prevKeys = new int[4];

    private static int keyRepeatTimer;

    private static int elapsedTicks;

    private static int firstDirtyRow = 0;

    private static Image backgroundImage;

    private static short[][] dirtyRects = new short[30][4];

    private static byte currentMode = 0;

    private static short scrollY;


    private static short[][][] cellGrid;

    private static byte[][] missionNames;

    private static char[] charTable;

    private static short[][] enemyData;

    private static byte[][] dictEntries;

    private static byte dirX;

    private static byte[][] objectRows;

    private static byte extraByte;

    private static byte[][] pageBlobs;

    private static byte[][][] animFrames;

    private static byte[] pngBuffer;

    private static byte[] pixelBuffer;

    /**
     * Write cursor into pngBuffer while an image is assembled.
     */
    private static int cooldown2;

    /**
     * Offset of the current chunk's type field, where its CRC starts.
     */
    private static int chunkStart;

    private static int[] crcTable;


    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};

    public static final byte[] IEND_CHUNK = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    private static boolean dataLoaded;

    private static short[][][] animFrames2;

    /**
     * Current position in the bossX ring, or -1 when the history is empty.
     */
    private static short bossHp;

    /**
     * Ring of the last 8 screen indices shown; -1 marks an empty slot.
     */
    private static short[] bossX;

    /**
     * Per screen, the undo target: passed to playAnim, or a value below -1 that calls
     * finishLoading directly.
     */
    private static short[] animDelays;

    private static short[][] bossRows;

    private static int actionTimer;

    private static int bossPhase;

    private static boolean canHit;

    private static boolean canRewind;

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

    private static short[][] keyMap = {{0, 36}, {1, 37}, {2, 38}, {3, 39}, {7, 41}, {8, 40}, {9, 43}, {10, 42}, {16, 27},
            {5, 25}, {6, 29}};

    private static int menuScroll;

    private static boolean pauseRequested = false;


    public static Image logoImage;

    private static boolean exitRequested = false;

    private static short[][] arrowTargets;

    private static short[][] arrowSteps;

    private static boolean endingFlag;

    private static boolean keyA;

    private static short[][] animData;

    private static int[] cueBuffer;

    private static boolean inputLocked;

    private static final byte[] ANIM_KIND_TABLE = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * The low 10 bits of each code are a glyph index, and 1023 draws nothing. Bits 10 to 13 select
     * an extra mark drawn after the advance. Bit 15 is a forced break handled by the caller.
     */
    private static void drawGlyphRun(final Graphics g, final int lineIdx, final int from, final int to, int x, final int baseY, int baseFrame) {
        final short[] line = enemyData[lineIdx];
        if ((baseFrame & 1) != 0) {
            int run_w = 0;
            for (int i = from; i < to; ++i) {
                run_w += codeWidth(line[i]);
            }
            x -= (run_w - dirX) >> 1;
            baseFrame &= -2;
        } else if ((baseFrame & 8) != 0) {
            int run_w = 0;
            for (int i = from; i < to; ++i) {
                run_w += codeWidth(line[i]);
            }
            x -= run_w - dirX;
            baseFrame &= -9;
        }
        final int frame = baseFrame | 0x10;
        for (int i = from; i < to; ++i) {
            final short curCode;
            if ((curCode = (short)(line[i] & 0x3FF)) != 1023 && dictEntries[curCode] != null) {
                drawAlignedGlyphs(g, dictEntries[curCode], x, baseY, frame);
            }
            x += codeWidth(line[i]);
            final short curSub;
            if ((curSub = (short)((line[i] & 0x3C00) >> 10)) != 0) {
                drawAlignedGlyphs(g, objectRows[curSub - 1], x - punctWidth(curSub) - dirX, baseY, frame);
            }
        }
    }

    /**
     * Wraps the coded line into rows no wider than width and draws the rows from startLine on
     * within maxHeight. Returns false as soon as a wrap leaves no room for another row, and true
     * once the end of the line is reached.
     */
    private static boolean drawSpriteClipped(final Graphics g, final int index, int x, final int y, final int width, final int maxHeight, final int startLine, int frame) {
        final short[] line = enemyData[index];
        int w = 0;
        int from = 0;
        int ty = y - startLine * getLineSpacing();
        final int lineHeight = getLineSpacing();
        // Bit 1 centres and bit 8 right-aligns. x moves to the middle or right edge here, and
        // drawGlyphRun pulls it back by the run's width.
        if ((frame & 1) != 0) {
            x += width >> 1;
        } else if ((frame & 8) != 0) {
            x += width;
        }
        int i = 0;
        while (i < line.length) {
            // wrap when the line is too wide or the code carries a forced break
            if ((w += codeWidth(line[i])) > width || (line[i] & 0x8000) != 0) {
                // A forced break stays in the row it ends only while that row fits; a code that
                // overflows starts the next row instead.
                if ((line[i] & 0x8000) != 0 && w <= width) {
                    ++i;
                }
                // Rows above startLine are still laid out but not drawn, so wrapping matches the
                // unscrolled text.
                if (ty >= y) {
                    drawGlyphRun(g, index, from, i, x, ty, frame);
                }
                from = i;
                w = 0;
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
     * Builds the reflected CRC-32 table used for PNG chunks. It is built once and kept until
     * releaseData clears it.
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
     * "/pa" holds a count byte, then for each page a big-endian short length and that many bytes.
     * Errors are swallowed, and because the array is assigned before reading, a failed load is not
     * retried until releaseData.
     */
    private static void loadPageBlobs() {
        if (Game.pageBlobs != null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/pa"));
            Game.pageBlobs = new byte[in.read()][];
            for (int i = 0; i < Game.pageBlobs.length; ++i) {
                final short pageBytes = in.readShort();
                Game.pageBlobs[i] = new byte[pageBytes];
                int readen = 0;
                int bytes_remaining = pageBytes;
                while ((readen = in.read(Game.pageBlobs[i], readen, bytes_remaining)) < bytes_remaining) {
                    bytes_remaining -= readen;
                }
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * "/st" holds a count byte, then for each stream a slot count, a slot length in bytes, and the
     * slots. Slot 0 of each stream is the base colour set that recolorPage matches against.
     */
    private static void loadStreamData() {
        if (Game.animFrames != null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/st"));
            Game.animFrames = new byte[in.read()][][];
            for (int i = 0; i < Game.animFrames.length; ++i) {
                final int pal_slots = in.read();
                Game.animFrames[i] = new byte[pal_slots][];
                final int row_bytes = in.read();
                for (int j = 0; j < pal_slots; ++j) {
                    int readen = 0;
                    int bytes_remaining = row_bytes;
                    Game.animFrames[i][j] = new byte[row_bytes];
                    while ((readen = in.read(Game.animFrames[i][j], readen, bytes_remaining)) < bytes_remaining) {
                        bytes_remaining -= readen;
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    // Copies a palette page and replaces each base colour with the matching colour of the chosen set.
    private static byte[] recolorPage(final byte pageIdx, final short[] palSlots) {
        // Page blobs end in a 4-byte CRC, which is dropped here; the caller computes a new one.
        final byte[] img = new byte[Game.pageBlobs[pageIdx].length - 4];
        System.arraycopy(Game.pageBlobs[pageIdx], 0, img, 0, img.length);
        for (int i = 0; i < palSlots.length; ++i) {
            // Each entry packs a stream index in the high byte and a slot in the low byte. For
            // example, 0x0203 recolours from slot 0 of stream 2 to slot 3 of stream 2.
            final int palStream = palSlots[i] >>> 8 & 0xFF;
            final int palSlot = palSlots[i] & 0xFF;
            final byte[] basePal = Game.animFrames[palStream][0];
            final byte[] targetPal = Game.animFrames[palStream][palSlot];
            // Replacements apply in order on the copy, so a later base colour can match a triple
            // that an earlier one already replaced.
            for (int j = 0; j < basePal.length; j += 3) {
                for (int k = 0; k < img.length; k += 3) {
                    if (img[k] == basePal[j] && img[k + 1] == basePal[j + 1] && img[k + 2] == basePal[j + 2]) {
                        System.arraycopy(targetPal, j, img, k, 3);
                    }
                }
            }
        }
        return img;
    }

    private static void writePngInt(final long value) {
        Game.pngBuffer[Game.cooldown2++] = (byte)(value >>> 24 & 0xFFL);
        Game.pngBuffer[Game.cooldown2++] = (byte)(value >>> 16 & 0xFFL);
        Game.pngBuffer[Game.cooldown2++] = (byte)(value >>> 8 & 0xFFL);
        Game.pngBuffer[Game.cooldown2++] = (byte)(value & 0xFFL);
    }

    private static long crc32(final byte[] data, int offset, int count) {
        // Starts from all ones and complements the result. The value is masked to 32 unsigned bits
        // in a long, so writePngInt receives it unchanged.
        int crc = -1;
        while (--count >= 0) {
            crc = Game.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }

    // Assembles an indexed-colour PNG (header, PLTE, tRNS, stored IDAT, IEND) from the loaded pixel data.
    private static Image buildPngImage(final byte newByte, final short[] palStreams) {
        // pixelBuffer holds width, height, a default page index and one more byte, then the raw
        // rows from index 4.
        final int width = Game.pixelBuffer[0] & 0xFF;
        final int height = Game.pixelBuffer[1] & 0xFF;
        // -1 selects the page index stored in the third byte of the pixel data.
        final byte paletteIndex = (newByte == -1) ? Game.pixelBuffer[2] : newByte;
        final int pixelDataSize = Game.pageBlobs[paletteIndex].length - 4;
        System.arraycopy(Game.pngHeader, 0, Game.pngBuffer, 0, Game.pngHeader.length);
        // Only the low byte of the big-endian width and height fields is set, so images are
        // limited to 255 pixels each way.
        Game.pngBuffer[19] = (byte)width;
        Game.pngBuffer[23] = (byte)height;
        Game.cooldown2 = 29;
        // This CRC covers the 17 header bytes from offset 12, after the 8-byte signature and the
        // 4-byte length.
        writePngInt(crc32(Game.pngBuffer, 12, 17));
        writePngInt(pixelDataSize);
        // chunkStart marks the chunk type, so CRCs cover type and data but not the length field.
        Game.chunkStart = Game.cooldown2;
        writePngInt(1347179589L);
        if (palStreams == null) {
            // Without recolouring, the palette bytes and their stored 4-byte CRC are copied
            // unchanged. A recoloured palette gets a fresh CRC over chunk type and data.
            System.arraycopy(Game.pageBlobs[paletteIndex], 0, Game.pngBuffer, Game.cooldown2, pixelDataSize + 4);
            Game.cooldown2 += pixelDataSize + 4;
        } else {
            final byte[] recolored = recolorPage(paletteIndex, palStreams);
            System.arraycopy(recolored, 0, Game.pngBuffer, Game.cooldown2, pixelDataSize);
            Game.cooldown2 += pixelDataSize;
            writePngInt(crc32(Game.pngBuffer, Game.chunkStart, Game.cooldown2 - Game.chunkStart));
        }
        // This is a transparency chunk with the single entry 0, so palette index 0 is fully
        // transparent.
        writePngInt(1L);
        Game.chunkStart = Game.cooldown2;
        writePngInt(1951551059L);
        Game.pngBuffer[Game.cooldown2++] = 0;
        writePngInt(crc32(Game.pngBuffer, Game.chunkStart, Game.cooldown2 - Game.chunkStart));
        // Each row gets a leading filter byte, so the stored block holds (width + 1) * height
        // bytes. For 16x16 that is 272, written low byte first as 0x10, 0x01. With both sides
        // capped at 255 the largest is 65280, which fits the 16-bit stored-block length.
        final int adler_size = (width + 1) * height;
        // The chunk length is the 2-byte zlib header, the 5-byte stored-block header, the rows and
        // 4 trailing bytes: adler_size + 11.
        writePngInt(adler_size + 11);
        Game.chunkStart = Game.cooldown2;
        writePngInt(1229209940L);
        final byte[] pngBuffer = Game.pngBuffer;
        final int cooldown2 = Game.cooldown2;
        Game.cooldown2 = cooldown2 + 1;
        pngBuffer[cooldown2] = 120;
        final byte[] pngBuffer2 = Game.pngBuffer;
        final int cooldown3 = Game.cooldown2;
        Game.cooldown2 = cooldown3 + 1;
        pngBuffer2[cooldown3] = -38;
        final byte[] pngBuffer3 = Game.pngBuffer;
        final int cooldown4 = Game.cooldown2;
        Game.cooldown2 = cooldown4 + 1;
        pngBuffer3[cooldown4] = 1;
        Game.pngBuffer[Game.cooldown2++] = (byte)(adler_size & 0xFF);
        Game.pngBuffer[Game.cooldown2++] = (byte)(adler_size >>> 8 & 0xFF);
        // Each NLEN byte is the complement of the LEN byte two positions earlier, as a stored
        // deflate block requires.
        Game.pngBuffer[Game.cooldown2] = (byte)~Game.pngBuffer[Game.cooldown2 - 2];
        ++Game.cooldown2;
        Game.pngBuffer[Game.cooldown2] = (byte)~Game.pngBuffer[Game.cooldown2 - 2];
        ++Game.cooldown2;
        int image_idx = 4;
        for (int i = 0; i < height; ++i) {
            Game.pngBuffer[Game.cooldown2++] = 0;
            System.arraycopy(Game.pixelBuffer, image_idx, Game.pngBuffer, Game.cooldown2, width);
            Game.cooldown2 += width;
            image_idx += width;
        }
        // The 8 bytes after the rows are the last 4 bytes of chunk data and the chunk CRC. Both
        // are taken as stored in the resource and are never recomputed here.
        System.arraycopy(Game.pixelBuffer, image_idx, Game.pngBuffer, Game.cooldown2, 8);
        Game.cooldown2 += 8;
        System.arraycopy(Game.IEND_CHUNK, 0, Game.pngBuffer, Game.cooldown2, Game.IEND_CHUNK.length);
        Game.cooldown2 += Game.IEND_CHUNK.length;
        return Image.createImage(Game.pngBuffer, 0, Game.cooldown2);
    }

    /**
     * Two nulls count as equal, and one null as different.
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

    private static short[] cloneRow(final short[] param1) {
        if (param1 == null) {
            return null;
        }
        final short[] copy = new short[param1.length];
        System.arraycopy(param1, 0, copy, 0, param1.length);
        return copy;
    }

    /**
     * Loads both resources and allocates the shared buffers once. releaseData drops all of it, and
     * the next call rebuilds it. The 9361-byte pngBuffer bounds the size of any assembled image.
     */
    public static void ensureLoaded() {
        if (!Game.dataLoaded) {
            loadPageBlobs();
            loadStreamData();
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

    public static void releaseData() {
        Game.pageBlobs = null;
        Game.animFrames = null;
        Game.pngBuffer = null;
        Game.pixelBuffer = null;
        Game.crcTable = null;
        Game.dataLoaded = false;
    }

    /**
     * The high byte of fileSlot picks the file and the low byte the entry. Ids 1 to 9 are
     * zero-padded: 5 opens "/im05", 12 opens "/im12" and 0 opens "/im0".
     */
    public static Image loadSprite(final short fileSlot, final byte newByte, final short[] palStreams) {
        final int fileId = fileSlot >>> 8 & 0xFF;
        final int slotIdx = fileSlot & 0xFF;
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(((fileId > 0 && fileId < 10) ? "/im0" : "/im") + fileId + ""));
            // One leading byte is followed by a table of 2-byte offsets, and readen counts the
            // bytes consumed so the skip lands on the absolute offset. For entry 3: skip 7, read
            // 2, then skip offset - 9.
            int readen = (int)in.skip(1 + 2 * slotIdx);
            final short entryOffset = in.readShort();
            readen += 2;
            in.skip(entryOffset - readen);
            final short pixelRowCount = in.readShort();
            int bytes_remaining;
            for (readen = 0, bytes_remaining = pixelRowCount; (readen = in.read(Game.pixelBuffer, readen, bytes_remaining)) < bytes_remaining; bytes_remaining -= readen) {
            }
            in.close();
        } catch (Exception ex) {
        }
        // The image is built even when reading failed, from whatever pixelBuffer already holds.
        return buildPngImage(newByte, palStreams);
    }

    /**
     * Reads in one forward pass, so pages needed by si_indices must come in non-decreasing order.
     * Indices of -1 and entries already in si_array are skipped.
     */
    public static Image[] loadSprites(final byte fileId, final Image[] si_array, final short[] si_indices, final short[][] si_data, final byte si_pageByte, final short[] si_palStreams) {
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(((fileId > 0 && fileId < 10) ? "/im0" : "/im") + (int)fileId + ""));
            in.skip(1L);
            // Lands on the absolute offset in the first table entry, with 3 bytes already
            // consumed. From there pages follow one after another, each prefixed with its length.
            in.skip(in.readShort() - 3);
            int compile_pageCounter = 0;
            short compile_lastPageSeen = -1;
            Image compile_lastImage = null;
            short[] compile_lastPalette = null;
            final short[] array;
            final int length = (array = si_indices).length;
            for (int i = 0; i < length; ++i) {
                final short peek;
                if ((peek = array[i]) != -1) {
                    if (si_array[peek] == null) {
                        final short peek_page = si_data[peek][0];
                        // A caller palette applies to every entry. Otherwise columns 2 and 3 give
                        // stream and slot, and 255 in either means the page keeps its own colours.
                        short[] peek_palette = si_palStreams;
                        if (si_palStreams == null && si_data[peek][2] != 255 && si_data[peek][3] != 255) {
                            peek_palette = new short[1];
                            peek_palette[0] = (short)((si_data[peek][2] << 8) + si_data[peek][3]);
                        }
                        // same page and palette as the previous entry: reuse its image
                        if (peek_page == compile_lastPageSeen && sameSequence(peek_palette, compile_lastPalette)) {
                            si_array[peek] = compile_lastImage;
                            continue;
                        }
                        // Pixels are read only for a new page. The same page with another palette
                        // falls through and reuses what pixelBuffer still holds.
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
                            while ((readen = in.read(Game.pixelBuffer, readen, bytes_remaining)) < bytes_remaining) {
                                bytes_remaining -= readen;
                            }
                            ++compile_pageCounter;
                        }
                        si_array[peek] = buildPngImage(si_pageByte, peek_palette);
                        compile_lastImage = si_array[peek];
                        // The palette is copied so the next entry compares against it as it was
                        // used.
                        compile_lastPalette = cloneRow(peek_palette);
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        return si_array;
    }

    public static int mapKeyBits(final int keyCode) {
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
    private static void stepAnim(int direction) {
        if (Game.lastAction == -1) {
            Game.lastAction = Game.bossPhase;
        }
        Game.bossPhase += direction;
        Game.bossPhase %= Game.bossRows.length;
        if (Game.bossPhase < 0) {
            Game.bossPhase += Game.bossRows.length;
        }
        // Rows whose first value maps to 0 in ANIM_KIND_TABLE are skipped by stepping again.
        // lastAction remembers where skipping began; reaching it again ends the search with a zero
        // step, leaving the selection there.
        if (Game.ANIM_KIND_TABLE[Game.bossRows[Game.bossPhase][0]] == 0) {
            if (Game.lastAction == Game.bossPhase) {
                if (direction == 0) {
                    Game.lastAction = -1;
                    return;
                }
                direction = 0;
            }
            stepAnim(direction);
        }
        Game.lastAction = -1;
    }

    private static void loadAnimById(final int id) {
        loadAnimFile("me" + id);
    }

    /**
     * Each row gets two leading slots, its id at 0 and a 0 at 1, with its values from index 2.
     * Loading resets the history. Errors are swallowed and leave whatever was read.
     */
    private static void loadAnimFile(final String resId) {
        try {
            final DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(resId));
            Game.animFrames2 = new short[in.readShort()][][];
            Game.animDelays = new short[Game.animFrames2.length];
            Game.bossHp = -1;
            Game.bossX = new short[8];
            for (int i = 0; i < 8; ++i) {
                Game.bossX[i] = -1;
            }
            for (int i = 0; i < Game.animFrames2.length; ++i) {
                Game.animDelays[i] = in.readShort();
                final int row_count = in.readShort();
                Game.animFrames2[i] = new short[row_count][];
                for (int j = 0; j < row_count; ++j) {
                    final short id = in.readShort();
                    final short col_count = in.readShort();
                    Game.animFrames2[i][j] = new short[col_count + 2];
                    Game.animFrames2[i][j][0] = id;
                    Game.animFrames2[i][j][1] = 0;
                    for (int k = 2; k < col_count + 2; ++k) {
                        Game.animFrames2[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
        }
    }


    private static void processInputs() {
        handleKeys();
    }

    private static void renderAll(final Graphics g) {
        drawBackdrop(g);
        for (int i = 0; i < Game.bossRows.length; ++i) {
            drawCommand(g, Game.bossRows[i]);
        }
    }

    /**
     * A non-negative value is a screen index, -1 goes back one step in the history, and any other
     * negative value calls finishLoading.
     */
    private static void playAnim(int delay) {
        if (delay < 0) {
            if (delay != -1) {
                finishLoading();
                return;
            }
            if (Game.bossHp < 0) {
                return;
            }
            // step back through the history ring
            Game.bossX[Game.bossHp] = -1;
            // Steps back around the 8-slot ring. An empty slot means the history is used up, so
            // nothing is loaded and bossHp becomes -1.
            Game.bossHp = ((Game.bossHp == 0) ? (short) 7 : (short) (Game.bossHp - 1));
            if (Game.bossX[Game.bossHp] == -1) {
                Game.bossHp = -1;
                return;
            }
            delay = Game.bossX[Game.bossHp];
        } else {
            // Screen 0 restarts the history at slot 0. Other screens advance one slot and
            // overwrite the oldest entry after 8.
            if (delay == 0 || ++Game.bossHp == Game.bossX.length) {
                Game.bossHp = 0;
            }
            Game.bossX[Game.bossHp] = (short)delay;
        }
        Game.bossRows = Game.animFrames2[delay];
        Game.actionTimer = delay;
        for (int i = 0; i < Game.bossRows.length; ++i) {
            // bossPhase holds each row's index while its command runs, then is reset to -1 so
            // stepAnim starts from row 0.
            Game.bossPhase = i;
            runScriptCommand(Game.bossRows[i]);
        }
        Game.bossPhase = -1;
        stepAnim(1);
    }

    /**
     * Every code pressed this frame is handled in order, so several moves can apply in one frame.
     * applyInputs runs only if something was pressed.
     */
    private static void handleKeys() {
        for (int i = 0; i < keyCount; ++i) {
            final int k = pressedKeys[i];
            if (k == 7) {
                moveBy(0, -1);
            }
            if (k == 10) {
                moveBy(0, 1);
            }
            if (k == 9) {
                moveBy(-1, 0);
            }
            if (k == 8) {
                moveBy(1, 0);
            }
            if (k == 16) {
                tryAction();
            }
            if (k == 5) {
                undoMove();
            }
        }
        if (keyCount != 0) {
            applyInputs();
        }
    }

    private static void moveBy(final int dx, final int dy) {
        runSpriteCommand(Game.bossRows[Game.bossPhase], dx, dy);
        System.gc();
    }

    private static void tryAction() {
        if (Game.canHit) {
            runMenuCommand(Game.bossRows[Game.bossPhase]);
        }
        System.gc();
    }

    private static void undoMove() {
        if (!Game.canRewind) {
            return;
        }
        // A target below -1 clears the history before finishLoading.
        if (Game.animDelays[Game.actionTimer] < -1) {
            Game.bossHp = -1;
            finishLoading();
        } else {
            playAnim(Game.animDelays[Game.actionTimer]);
        }
        System.gc();
    }

    private static void rebuildActive() {
        Game.activeObjects = new Piece[Game.maxSlot + 1];
        Game.activeCount = 0;
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.npcAlive[i]) {
                Game.activeObjects[Game.activeCount] = Game.npcs[i];
                ++Game.activeCount;
            }
        }
        // debrisList is sized to the active count. It cannot overflow, because an object leaves
        // activeObjects when it is queued and so is queued at most once.
        if (Game.debrisList == null) {
            Game.debrisList = new Piece[Game.activeCount];
            Game.debrisCount = 0;
        }
    }

    private static void updateObjects(final int area_x, final int area_y, final int area_width, final int area_height, final int direction_x, final int direction_y) {
        int result;
        for (int i = 0; i < Game.activeCount; ++i) {
            if ((result = Game.activeObjects[i].queryBlock(area_x, area_y, area_width, area_height, direction_x, direction_y)) != 0) {
                if (result == 1) {
                    addPending(Game.activeObjects[i]);
                    Game.activeObjects[i].redraw();
                }
                // This is a swap-remove: the last active object fills slot i, and i steps back so
                // that object is tested too. Order is not kept. Result 1 queues the object; any
                // other non-zero result only removes it.
                Game.activeObjects[i] = Game.activeObjects[Game.activeCount - 1];
                --Game.activeCount;
                --i;
            }
        }
    }

    private static void addPending(final Piece npc) {
        Game.debrisList[Game.debrisCount] = npc;
        ++Game.debrisCount;
    }

    private static void applyPending(final int direction_x, final int direction_y) {
        // debrisCount is reread on every pass, so objects queued during this loop get their own
        // moving rectangles tested too. The effect spreads along a chain until nothing new is hit.
        for (int i = 0; i < Game.debrisCount; ++i) {
            final short[] moving_rect = Game.debrisList[i].sprite.moving;
            updateObjects(moving_rect[0], moving_rect[1], moving_rect[2], moving_rect[3], direction_x, direction_y);
        }
    }

    /**
     * Only the first call sizes the tables; later counts are ignored.
     */
    private static void initSlots(final int count) {
        if (Game.npcs == null) {
            Game.lastKeyTime = count;
            Game.npcs = new Piece[Game.lastKeyTime];
            Game.npcAlive = new boolean[Game.lastKeyTime];
        }
    }

    /**
     * Takes the lowest free slot and returns it plus one, so 0 can mean no object and getObject(0)
     * returns null. Returns -1 when all slots are used.
     */
    public static short registerObject(final Piece piece) {
        short free_slot = -1;
        short fs_counter = -1;
        while (free_slot == -1) {
            if (++fs_counter == Game.lastKeyTime) {
                return -1;
            }
            if (!Game.npcAlive[fs_counter]) {
                free_slot = fs_counter;
            }
        }
        Game.npcAlive[free_slot] = true;
        Game.npcs[free_slot] = piece;
        if (free_slot > Game.maxSlot) {
            Game.maxSlot = free_slot;
        }
        return (short)(free_slot + 1);
    }

    public static Piece getObject(final int objSlot) {
        if (objSlot == 0) {
            return null;
        }
        return Game.npcs[objSlot - 1];
    }

    /**
     * Takes the 1-based id from registerObject. maxSlot drops past trailing free slots but never
     * below 0, so loops up to maxSlot must still check npcAlive.
     */
    public static void unregisterObject(int objSlot) {
        --objSlot;
        Game.npcAlive[objSlot] = false;
        Game.npcs[objSlot] = null;
        if (Game.maxSlot == objSlot) {
            while (!Game.npcAlive[Game.maxSlot] && Game.maxSlot != 0) {
                --Game.maxSlot;
            }
        }
    }

    /**
     * Drops the active and queued lists so the next updateAndApply rebuilds them from the current
     * slots.
     */
    private static void tickObjects(final long tickCount) {
        if (Game.activeObjects != null) {
            resetActive();
        }
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.npcAlive[i]) {
                Game.npcs[i].update(tickCount);
            }
        }
    }

    public static void refreshObjects() {
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.npcAlive[i]) {
                Game.npcs[i].refresh();
            }
        }
    }

    private static void updateAndApply(final int area_x, final int area_y, final int area_width, final int area_height, final int direction_x, final int direction_y) {
        if (Game.activeObjects == null) {
            rebuildActive();
        }
        updateObjects(area_x, area_y, area_width, area_height, direction_x, direction_y);
        applyPending(direction_x, direction_y);
    }

    private static void resetActive() {
        Game.activeObjects = null;
        Game.activeCount = 0;
        Game.debrisList = null;
        Game.debrisCount = 0;
    }

    /**
     * Returns 1-based ids, or null rather than an empty array when none match.
     */
    public static int[] findObjectsByType(int objType) {
        final int[] ids = new int[Game.maxSlot + 1];
        int idc = 0;
        for (int i = 0; i <= Game.maxSlot; ++i) {
            if (Game.npcAlive[i] && Game.npcs[i].type == objType) {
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


    private static Piece resetLastAndGet() {
        Game.currentSprite = -1;
        return nextEntry();
    }
}
