import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {

	public static int[][] levelGrid;

	public static int[] pressedKeys = new int[4];

	public static int keyCount;

	private static int backColor;

	private static Graphics bufferGraphics;
	private static short startupTimer;
	private static long progressBarStartTime;
	private static Image[] icons;
	// per cell: [0] cell value, [2] height (negative = none), [3] height steps to the next cells, [4..5] pieces
	private static short[][][] cellGrid;
	private static byte cellCountX,
						cellCountY;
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
	private static Image[] appImages;
	// vertical offset added to y when glyphs are drawn
	private static int glyphBaseline;
	public static int strHeight;

	/**
	 * The order defines punctuation numbers 1..6 stored in bits 10-13 of packed words; reordering
	 * changes packed texts, and at most 15 entries fit.
	 */
	private static char[] punctuation = new char[] { '.', ',', ';', ':', '?', '!' };

	private static short[][] enemyData;

	private static int mDictIndx;
	private static byte[][] dictEntries;
	private static byte[] dictWidthCache;
	// width of the space character
	private static byte dirX;
	private static byte[][] enemyRows;
	private static byte[] objectCols;
	private static byte currentLevel;
	private static byte[][] keyTable;

	private static boolean mustFlipImage;
	private static boolean titleJustOpened;
	private static boolean readyState;
	private static boolean stateFlag;
	private static short[][] keyMap		= new short[][] {
												{ 0, 36 },
												{ 1, 37 },
												{ 2, 38 },
												{ 3, 39 },

												{ 7, 41 },
												{ 8, 40 },
												{ 9, 43 },
												{ 10, 42 },

												{ 16, 27 },

												{ 5, 25 },
												{ 6, 29 } };
	private static boolean musicOn = true;
	private static boolean soundOn = true;

	private static boolean debugMode = false;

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

			final int RECORD_STYLE_COUNT = stream.readUnsignedByte();

			for (int i = 0, count = RECORD_STYLE_COUNT, recordType, recordMode; i < count; i++) {
					recordType = stream.readShort();
					// readShort is signed, so the shift sign-extends; the mask keeps only the high
					// byte.
					recordMode = (recordType >> 8) & 0xff;
					recordType &= 0xff;

					short ___x = (short) stream.readByte();
					short ___y = (short) stream.readByte();
	
					placeActor(recordMode, recordType, ___x, ___y);
			}
		} catch (IOException e) {}
	}

	/**
	 * Reads the map into cellGrid[cellCountX][cellCountY]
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
			Game.cellCountY = stream.readByte();
			Game.cellCountX = stream.readByte();

			Game.backColor = 0;
			// Three bytes are shifted in high to low; e.g. 0x12, 0x34, 0x56 give 0x123456.
			for (int i = 0; i < 3; i++){
				Game.backColor <<= 8;
				Game.backColor += stream.readByte();				
			}
		
			Game.cellGrid = new short[Game.cellCountX][Game.cellCountY][6];
			
			/*--------------------------------------------------------------------------------------------
			Next cellCountX * cellCountY * 2 bytes, row by row: cell value and height (255 = none)
			---------------------------------------------------------------------------------------------*/
			for (int y = 0; y < cellCountY; y++) {
				for (int x = 0; x < cellCountX; x++) {
					final short[] __cellGrid;
					(__cellGrid = cellGrid[x][y])[0] = (short) stream.readUnsignedByte();
					__cellGrid[2] = (short) stream.readUnsignedByte();
					if (__cellGrid[2] == 255)
						__cellGrid[2] = -1;
				}
			}

			// Every negative height becomes -2, so steps into or out of a cell without height are
			// computed against -2.
			for (int x = 0; x < cellCountY; x++) {
				for (int i = 0; i < cellCountX; i++) {
					final short[] __cellGrid;
					if ((__cellGrid = cellGrid[i][x])[2] < 0) {
						__cellGrid[2] = -2;
					}
				}
			}

			// high byte: step to the next cell in y, low byte: step to the next cell in x
			for (int y = 0; y < cellCountY - 1; y++) {
				for (int x = 0; x < cellCountX - 1; x++) {
					final short[] __cellGrid = cellGrid[x][y];
					final byte	yDifference = (byte) (__cellGrid[2] - cellGrid[x][y + 1][2]),
								xDifference = (byte) (__cellGrid[2] - cellGrid[x + 1][y][2]);
					// Each step is this height minus the neighbour's, kept as a two's complement
					// byte; e.g. heights 5 and 3 give 2, heights 3 and 5 give -2 stored as 0xFE.
					__cellGrid[3] = (short) ((yDifference & 255) << 8 | (xDifference & 255) << 0);
				}
			}

			// last row
			for (int x = 0; x < cellCountX; x++) {
				final short[] __cellGrid = cellGrid[x][cellCountY - 1];
				// The last row has no cell below, so its y step is height + 2, the value a
				// difference against a missing cell (height -2) would give; e.g. height 5 gives 7.
				// The x step already in the low byte is kept.
				__cellGrid[3] = (short) (((byte) (__cellGrid[2] + 2) & 255) << 8 | ((byte) (__cellGrid[3] >>> 0 & 255) & 255) << 0);
				if (x != cellCountX - 1) {
					final byte xDifference = (byte) (__cellGrid[2] - cellGrid[x + 1][cellCountY - 1][2]);
					__cellGrid[3] = (short) (((byte) (__cellGrid[3] >>> 8 & 255) & 255) << 8 | (xDifference & 255) << 0);
				}
			}

			// last column
			for (int y = 0; y < cellCountY; y++) {
				final short[] __cellGrid = cellGrid[cellCountX - 1][y];
				// Likewise the last column gets height + 2 as its x step while its y step is kept,
				// so the corner cell gets height + 2 in both bytes.
				__cellGrid[3] = (short) (((byte) (__cellGrid[3] >>> 8 & 255) & 255) << 8 | ((byte) (__cellGrid[2] + 2) & 255) << 0);
				if (y != cellCountY - 1) {
					final byte yDifference = (byte) (__cellGrid[2] - cellGrid[cellCountX - 1][y + 1][2]);
					__cellGrid[3] = (short) ((yDifference & 255) << 8 | ((byte) (__cellGrid[3] >>> 0 & 255) & 255) << 0);
				}
			}

		} catch (final IOException e) {}
	}


	/**
	 * Fills grid with the remaining reach of each cell, spreading from the start cell.
	 * 
	 * @param reachDist - id of the piece that never blocks the way
	 * @param shooterRangeMax - mode of the pieces that block the way
	 * @param enemyRangeMax - start x in grid
	 * @param enemyDist - start y in grid
	 * @param minEnemyHeight - reach at the start cell
	 * @param grid - result grid
	 * @param defTreshold - x offset of grid in cellGrid
	 * @param attackTreshold - y offset of grid in cellGrid
	 * @param shooterX - x of the cell the spreading comes from
	 * @param shooterY - y of the cell the spreading comes from
	 * @param shooterZ - max height step between cells, -1 for none
	 * @param isNonLinearKill - pieces never block the way
	 * @param isInsane - blocking pieces can be passed but not stood on
	 */
	public static void computeReach(int reachDist, int shooterRangeMax, int enemyRangeMax, int enemyDist, int minEnemyHeight, byte[][] grid, int defTreshold, int attackTreshold, int shooterX, int shooterY, int shooterZ, boolean isNonLinearKill, boolean isInsane) {
		
		// The fixed arguments go into static fields so the recursion only passes position and
		// reach; a second call cannot run while one is in progress.
		hp = shooterRangeMax;
		moveCount = reachDist;
		cooldown = defTreshold;
		lives = attackTreshold;
		ammo = shooterZ;
		dirty2 = isNonLinearKill;
		allowShared = isInsane;

		missionNames = grid;

		spreadReach(enemyRangeMax, enemyDist, minEnemyHeight, shooterX, shooterY);
		missionNames = null;
	}

	
	private static void spreadReach(final int index, final int indexPlus, final int reach, final int indexCopy, final int indexPlusCopy) {

		//guard statement for array bounds
		if (index < 0 || indexPlus < 0 || index >= missionNames.length || indexPlus >= missionNames[0].length || reach == 0) {
			return;
		} else {

			final int scaledX = index + cooldown, scaledY = indexPlus + lives;

			//guard statement for allowed cellGrid bounds
			if (scaledX >= 0 && scaledY >= 0 && scaledX < cellGrid[0].length && scaledY < cellGrid.length) {

				// A cell is entered again only with more reach than it already holds. Reach drops
				// by one per level, so recursion depth never exceeds the starting reach.
				if (reach > missionNames[index][indexPlus]) {
					
					final short[] __cellGrid = cellGrid[scaledY][scaledX];
					int info = 1;
					
					// Cells with a negative height are never entered or marked.
					if (__cellGrid[2] >= 0) {

						// The start cell skips the height and piece checks.
						if (index != indexCopy || indexPlus != indexPlusCopy) {

							//height step limit
							if (ammo != -1) {

								// The height step is measured against the cell the spreading came
								// from, up or down alike.
								int a = cellGrid[lives + indexPlusCopy][cooldown + indexCopy][2] - __cellGrid[2];

								if (a < 0)
									a = -a;

								if (a > ammo) {
									info = 0;
								}
							}

							if (!dirty2) {
								
								//check for blocking pieces on the cell
								for (int k = 4; k < 6; k++) {

									// Empty slots (0) and the piece whose id equals moveCount
									// never block.
									if (	__cellGrid[k] != (short) 0 
											&& moveCount != __cellGrid[k]) {

										Piece o;

										if ((o = getObject(__cellGrid[k])).mode == hp) {

											if (!allowShared) {
												info = 0;
												break;
											} else {

												// With allowShared a blocking piece can be passed:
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
								missionNames[index][indexPlus] = (byte) reach;
							}
							if (info != 3) {
								final int next = reach - 1;
								spreadReach(index - 1, indexPlus, next, index, indexPlus);
								spreadReach(index + 1, indexPlus, next, index, indexPlus);
								spreadReach(index, indexPlus - 1, next, index, indexPlus);
								spreadReach(index, indexPlus + 1, next, index, indexPlus);
							}
						}
					}
				}
			}
		}
	}

	private static void initGlyphTables() {
		Game.cellIndex = new byte[Game.cameraX][5]; 
		Game.appImages = new Image[1];
	}

	private static void loadImage(final String imagePath, final int index) {
		// Only an empty slot is loaded, and a failed load leaves it null. appImages has one slot,
		// so index must be 0.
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

			Game.cameraX = stream.readShort() + 1;
			initFont();
			for (int i = 1; i < Game.cameraX; i++) {
				// Glyph data is stored at the char's table index, not in file order; digits reuse
				// slots 0..9.
				final int code = charIndex(stream.readChar()); 

				for (int j = 0; j < 5; j++)
					Game.cellIndex[code][j] = stream.readByte();
			}
		} catch (IOException e) {}

		loadImage(imagePath, index);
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
		final int x1 = x;
		final int y1 = y - Game.cellIndex[glyph][4];
		final byte h = Game.cellIndex[glyph][1];
		final byte w = Game.cellIndex[glyph][0];
		final int regX = cellIndex[glyph][2] & 0xff;
		int regY = cellIndex[glyph][3] & 0xff;
		
		// Glyphs with zero width or height draw nothing and set no clip.
		if(w == 0 || h == 0)
			return;
		
		//set the clipping area
		g.setClip(x1, y1, w, h);
		
		//draw the whole image in specified area
		g.drawImage(Game.appImages[currentGlyph], x1 - regX, y1 - regY, 0x14);
		
	}

	private static void resetGlyphTables() {
		Game.appImages = new Image[1];
		Game.cellIndex = new byte[Game.cameraX][5];
	}

	private static void initCharTable() {
		Game.charTable = new char[Game.cameraX];
		if (Game.cameraX >= 10) {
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

		if (Game.cameraX == 0) //on empty font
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
			
			// Adds ' ' to the table if the font lacks it, before its width is set.
			final int charIndex = charIndex(' ');
			
			//width of the space character
			Game.cellIndex[charIndex][0] = charWidth;
			stream.close();
		} catch (Exception e) {}

		System.gc();
	}
	
	/**
	 * Loads font resource /fn<index> and its image into the given image slot
	 */
	private static void loadFontPage(final int index, final int spacing) {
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
			// The pen advances by the glyph width plus a one-pixel gap.
			xCopy += cellIndex[indices[i]][0] + 1;
		}
	}

	/**
	 *  draws a given glyph array aligning texts origin to the targeted area
	 */
	public static void drawAlignedGlyphs(final Graphics g, final byte[] indices, final int x, final int y, final int align) {
		int xCopy = x, yCopy = y;
		// Flags are the MIDP Graphics anchor bits: 64 BASELINE, 32 BOTTOM, 2 VCENTER, 1 HCENTER, 8
		// RIGHT. For BASELINE, subtracting glyphBaseline cancels the offset drawGlyphs adds.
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
			
			// A negative number gives a digit count of 0 and an empty array, so nothing is drawn.
			while(temp > 0){
				digitCount++;
				temp /= 10;
			}
			
			indices = new byte[digitCount];
			
			itemp = number;
			for(int i = digitCount - 1; i >= 0; i--){
				// Digit values are used directly as glyph indices, which relies on initCharTable
				// putting '0'..'9' at indices 0..9; e.g. 305 gives {3, 0, 5}.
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
		// 20 is TOP | LEFT.
		drawNumberAligned(g, number, x, y, 20);
	}
	
	/**
	 * draw a text aligned relative to its origin
	 */
	private static void drawTextFlags(final Graphics g, final String string, final int x, final int y, final int align) {
		drawAlignedGlyphs(g, encodeText(string), x, y, align);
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
		drawTextFlags(g, str, x, y, 20);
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
		
		int accum = 0;
		// Same rule as drawGlyphs: each glyph counts width + 1, trailing gap included; widths 5
		// and 3 give 10.
		for (int i = 0, length = indices.length; i < length; i++)
				accum += (Game.cellIndex[indices[i]][0] + 1);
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
	public static byte[] encodeText(final String str) {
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

	private static String decodeText(final byte[] data) {
		if(data == null)
			return "";
		
		final char[] cache = new char[data.length]; 
		for (int i = 0, length = cache.length; i < length; i++) {
			cache[i] = Game.charTable[data[i]];
		}
		final String string = new String(cache);
		return string;
	}

	
	
	private static boolean bytesEqual(final byte[] first, final byte[] second) {
		// Two nulls also count as unequal.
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


	private static void initDictionary() {
		// measureGlyphs adds the one-pixel gap, so dirX is the space width + 1.
		Game.dirX = (byte) measureGlyphs(encodeText(" "));
		// Codes can address only indices 0..1022, since 1023 means no entry.
		Game.dictEntries = new byte[1900][]; 										
		Game.dictWidthCache = new byte[1900];										
		Game.objectCols = new byte[punctuation.length];
		Game.enemyRows = new byte[punctuation.length][];
		mDictIndx = 0;
		
		for (int j = 0; j < Game.objectCols.length; j++){
			String text = new StringBuffer().append("").append(punctuation[j]).toString();
			Game.enemyRows[j] = encodeText(text);
		}

		// Word and punctuation widths depend on the loaded font, so they are remeasured here.
		rebuildWidthCache();
		Game.enemyData = new short[587][];
	}

	private static int punctIndex(final char ch) {
		// Returns a 1-based index so 0 can mean "no punctuation" in a code; -1 for any other char.
		int v = -1;
		for (int i = 0; i < punctuation.length; i++)
			if (punctuation[i] == ch)
				v = i + 1;
		return v;
	}

	private static int dictIndex(final byte[] data) {
		
		int v = -1;
		for (int i = 0; i < mDictIndx; i++) {
			// Equal words share one entry; a null array never matches, so each null takes a new
			// slot.
			if (bytesEqual(data, dictEntries[i])) {
				v = i;
				break;
			}
		}

		if (v == -1) {
			v = mDictIndx;
			mDictIndx++;
			Game.dictEntries[v] = data;
		}

		return v;
	}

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
		
		int count = 0;

		// Each loop adds one per separator found plus one when indexOf returns -1, so after the
		// decrement count is spaces + newlines + 1. E.g. "a b\nc" gives 2 + 2 - 1 = 3 words: "a ",
		// "b\n", "c". A separator at index 0 is not counted because the search starts at pos + 1.
		for (int pos = 0; pos != -1; count++) {
			pos = str.indexOf(" ", pos + 1);
		}

		for (int pos = 0; pos != -1; count++) {
			pos = str.indexOf("\n", pos + 1);
		}

		if (--count == 0) count = 1;

		final String[] words = new String[count];
		int start = 0;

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
			
						// 9999999 marks "not found". If neither separator remains, end becomes
						// 10000000 and the rest of the string is the last word; otherwise the word
						// includes its separator.
						if (++end == 10000000) {
							words[i] = str.substring(start);
						} else {
							words[i] = str.substring(start, end);
							start = end;
						}

		}

		return words;
	}

	private static String punctChar(final int index){
		String str = "";
		if(index != 0) {
			str = new StringBuffer().append(str).append(punctuation[index - 1]).toString();
		}

		return str;
	}

private static int punctWidth(final int index){
		byte width = 0;
		if(index != 0) {
			width = Game.objectCols[index - 1];
		}

		return width;
	}

	// code: bits 0-9 dictionary index (1023 = none), bits 10-13 punctuation, bit 15 newline
	private static int codeWidth(final short code){
		int entry;
		// Every code counts one trailing space (dirX), the last one too; measureString subtracts
		// it once.
		if((entry = code & 1023) == 1023) {
			int punct = (code & 0x3c00) >> 10;
			return punctWidth(punct) + Game.dirX;
		} else {
			int width;
			// A cached width of 0 means not yet measured. Widths are cached as unsigned bytes,
			// 0..255.
			if((width = Game.dictWidthCache[entry] & 255) == 0) {
				int measured = measureGlyphs(dictEntries[entry]);
				width = measured + Game.dirX;
				Game.dictWidthCache[entry] = (byte)width;
			}

			int punct = (code & 0x3c00) >> 10;
			// E.g. a word measuring 20 with dirX 4 and a comma 3 wide gives 27.
			return width + punctWidth(punct);
		}
	}

	private static void rebuildWidthCache() {
		int i;
		for(i = 0; i < Game.dictWidthCache.length; i++) {
			Game.dictWidthCache[i] = 0;
		}

		for(i = 0; i < Game.objectCols.length; i++) {
			Game.objectCols[i] = (byte)measureGlyphs(Game.enemyRows[i]);
		}

	}

	
	private static void loadKeyTable() {
		try {
			final DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/I"));
			final byte count = stream.readByte();
			// count is a signed byte, so at most 127 entries; an entry with a char the font lacks
			// is stored as null.
			Game.keyTable = new byte[count][];

			for(int i = 0; i < count; i++) {
				Game.keyTable[i] = encodeText(readUtfOrNull(stream));
			}

			stream.close();
		} catch(Exception e) {
			;
		}
	}

	private static void loadPackPage(final int page) {
		
		try {
			final DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(new StringBuffer().append("/PACK").append(Game.currentLevel).toString()));
			// offset table: one short per page
			stream.skip((long)(2 * page));
			// The offset is skipped from the byte after the page's table entry; e.g. page 2 skips
			// 4 bytes, reads the short at bytes 4-5 and skips from byte 6.
			stream.skip((long)stream.readShort());
			short textCount = 0;
			int textIndex = 0;
			
			// If the header cannot be read, textCount stays 0 and nothing is packed.
			try {
				textIndex = stream.readShort();
				textCount = stream.readShort();
			} catch(IOException e) {
				;
			}

			for(int i = 0; i < textCount; i++) {
				// Texts fill consecutive enemyData slots starting at textIndex.
				packString(textIndex, readUtfOrNull(stream));
				textIndex++;
			}

			stream.close();
			System.gc();
		} catch(Exception e) {
			;
		}
	}

	private static void packString(final int index, final String str) {
		final String[] words = splitWords(str);
		
		Game.enemyData[index] = new short[words.length];

		for(int i = 0; i < words.length; i++) {
			
			final String word = words[i];

			int code = 0;
			int entry;
			
			// A one-character word that is not last is a lone separator, e.g. the second space of
			// "a  b"; it gets no dictionary entry (1023).
			if(word.length() == 1 && i != words.length - 1) {
				
				// a lone separator
				if(word.charAt(word.length() - 1) == '\n') {
					code = 0x8000;
				}
				
				entry = 1023;
			} else {
				
				if(word.charAt(word.length() - 1) == '\n') {
					code = code | 0x8000;
				}
				
				// Words other than the last still end in their space or newline, so the character
				// to test is one before the end.
				int trim = 2;
				
				if(i == words.length - 1) {
					trim = 1;
				}

				final int punct;
				final String cText;
				// Punctuation just before the separator, or at the end of the last word, is cut
				// from the text and kept in bits 10-13; e.g. "Hi, " stores "Hi" with punctuation 2
				// (code 0x800), and a last word "ok?" stores "ok" with punctuation 5.
				if((punct = punctIndex(word.charAt(word.length() - trim))) != -1) {
					code = code | punct << 10 & 0x3c00;
					cText = word.substring(0, word.length() - trim);
				} else {
					// Drops only the trailing separator; the last word has none, so it is kept
					// whole.
					cText = word.substring(0, word.length() - (trim - 1));
				}
				entry = dictIndex(encodeText(cText));
			}

			// Bit 15 makes the short negative; tests with & 0x8000 still see it after sign
			// extension.
			Game.enemyData[index][i] = (short)((code | entry) & 0xffff);
		}

	}

	private static void setPackIndex(final int index) {
		Game.currentLevel = (byte)index;
	}

	// number of lines the text takes when wrapped at width
	private static int countLines(final int index, final int width) {

		final short[] codes = Game.enemyData[index];
		int lineWidth = 0;
		int lines = 1;

		int i = 0;
		while (i < codes.length) {
			lineWidth += codeWidth(codes[i]);

			// A word ends the line when it overflows or carries the newline bit. It stays on the
			// finished line if it fits and carries the newline, or if it alone fills the line and
			// is too wide. Otherwise it is tried again at the start of the next line. The second
			// case keeps an over-wide word from looping forever.
			if (lineWidth > width || (codes[i] & 32768) != 0) {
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
		short[] codes = Game.enemyData[index];

		for(int i = 0; i < codes.length; ++i) {
			short code = codes[i];
			
			StringBuffer buffer = new StringBuffer().append(text);
			// Entry 1023 (a lone separator) normally has no dictionary array, and decodeText turns
			// null into "".
			text = buffer.append(decodeText(Game.dictEntries[code & 1023])).toString();
			text = new StringBuffer().append(text).append(punctChar((code & 0x3c00) >> 10)).toString();
			
			// A newline replaces the space that otherwise joins words; no space follows the last
			// word.
			if((code & 0x8000) != 0) {
				text = new StringBuffer().append(text).append("\n").toString();
			} else if(i < Game.enemyData[index].length - 1) {
				text = new StringBuffer().append(text).append(" ").toString();
			}
		}

		return text;
	}

	 public static int measureString(final int index){
		int total = 0;
		short[] codes = Game.enemyData[index];

		for(int i = 0; i < codes.length; ++i) {
			short code = codes[i];
			int width = codeWidth(code);
			total += width;
		}

		// Removes the space width counted after the last word.
		total -= Game.dirX;
		return total;
	}

	public static void drawStringAt(final Graphics g, final int index, final int x, final int y, final int align) {
		drawGlyphRun(g, index, 0, enemyData[index].length, x, y, align);
	}


}
