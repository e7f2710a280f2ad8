import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener
{
  public static int[][] levelGrid;
  public static int pressedKeys[]              = new int[4];
  private static boolean paused                = false;
  private static boolean busy;
  private static boolean clearScreenNeeded     = false;
  private static Image backgroundImage;
  private static short bufferHeight;
  private static short scrollY;
  private static boolean dirty;
  private static int countU;
  private static Image[] icons;
  private static boolean navFlag;
  private static short[][] attackBuffer;
  private static byte cueIndex;
  private static byte[][] bossRows;
  private static int cueBuffer[];
  private static short entryState;
  private static short[] bossX;
  private static short[] animDelays;
  private static short[][] menuPages;
  private static int bossPhase;
  private static int scrollState;
  private static boolean canHit, canRewind;
  private static int lastAction                = -1;
  private static int lastKeyTime;
  private static int maxSlot;
  private static int pendingCount;
  private static int debrisCount;
  private static int currentSprite;
  /**
   * Pairs of a code and a string id. Entry i goes with row i of levelGrid, and its second value is
   * drawn as the key name in drawMatchList.
   */
  private static short[][] keyMap              = { 
                                                                    { 0, 0x24 },
                                                                    { 1, 0x25 },
                                                                    { 2, 0x26 },
                                                                    { 3, 0x27 },
                                                                    { 7, 0x29 },
                                                                    { 8, 0x28 },
                                                                    { 9, 0x2b },
                                                                    { 10, 0x2a },
                                                                    { 0x10, 0x1b },
                                                                    { 5, 0x19 },
                                                                    { 6, 0x1d } 
                                                                };
  public static int gameState;
  private static int viewState;
  private static int deadline;
  private static boolean redraw                 = true;
  public static Image logoImage;
  public static int[] speeds                    = { 21, 21, 23, 25 };

  public static int[] slotCodes                 = { 256, 262, 257, 258 };
  private static int currentState               = -1;
  private static int saveLevel;
  public static boolean demoMode                = false;
  public static String statusText               = "";
  public static boolean isGameOver              = false;
  private static short[][] pageTable;
  private static short[][] courseData;
  private static int spinTimer;
  public static boolean autoPlay;
  private static final int[] eventCodes =
  { 0x1102, 0x1102, 0x1103, 0x1101, 0x1101 };
  private static short[][] levelRows;
  private static int[] effectBuffer;
  public static Piece activePiece;
  public static int selectedLevel               = 0;
  private static boolean isMapState;
  private static int savedState;
  public static int[][] dialogTable;
  public static int statCount;
  public static boolean[] statActive;
  public static int activeCount;
  public static int bonusPoints                 = 0;
  public static int lineHeight                  = 10;
  public static Animation cursorSlot            = null;
  public static int focusIndex                  = 0;
  private static short bossHp                   = 0;
  private static int rowsBelow;
  private static int[] pageItems;
  private static int itemCount;
  private static short focusId;
  private static Piece[] carousel;
  private static int anglePlusInt;
  private static Object[] savedData;
  private static int contentHeight;
  private static Animation logoSprite;
  private static int drawY;
  private static Image logoImage2;
  private static int[] defaultPage              = { 92, 92, 92, 92 };

  // ---------------------------------------------------------------
  // Applies per-stat deltas to the active stats, clamped to each
  // stat's limits.
  // ---------------------------------------------------------------
  public static void applyInputDeltas( byte[] leftCount )
  {
    boolean changed = false;

    // A null array leaves every stat and activeCount untouched. Otherwise it needs an entry for
    // every index below statCount.
    if( leftCount != null )
    {
      activeCount = 0;
      for( int i = 0; i < statCount; i++ )
      {
        if( statActive[ i ] )
        {
          activeCount++;
          int[] fs = Piece.itemStats[ i ];
          int before = dialogTable[ i ][ 0 ];
          dialogTable[ i ][ 0 ] += leftCount[ i ];
          int value = dialogTable[ i ][ 0 ];
          // Clamp to [3] as the lower and [4] as the upper limit. Both tests read the unclamped
          // sum, so with limits 0..10 a value of 8 plus 5 becomes 10.
          if( value < dialogTable[ i ][ 3 ] )
          {
            dialogTable[ i ][ 0 ] = dialogTable[ i ][ 3 ];
          }
          if( value > dialogTable[ i ][ 4 ] )
          {
            dialogTable[ i ][ 0 ] = dialogTable[ i ][ 4 ];
          }
          if( before != dialogTable[ i ][ 0 ] )
          {
            fs[ 3 ] = Piece.barWidth( i );
            // eventC is raised to 100 only if it was zero, and it is zeroed again below once any
            // stat has changed.
            if( Piece.eventC == 0 )
            {
              Piece.eventC = 100;
            }
            fs[ 0 ] = dialogTable[ i ][ 0 ];
            changed = true;
          }
        }
      }

      if( changed )
      {
        Piece.onEvent( (byte) 0x81 );
        Piece.eventC = 0;
        // eventA is eventB scaled by eight, so eventB 25 gives 200. It becomes -1 only when both
        // eventB and maxPercent are zero.
        Piece.eventA = 800 * Piece.eventB / 100;
        if( Piece.eventB == 0 && Piece.maxPercent == 0 )
        {
          Piece.eventA = -1;
          Piece.eventB = 0;
          Piece.eventC = 0;
        }
        if( !autoPlay )
        {
          finishLoadingNote();
        }
      }
    }
  }

  private static void drawRowItem( Graphics g, short[] sp )
  {
    drawStyledText( g, 1, sp[ 2 ], drawY );
    drawY += lineHeight + 2;
  }

  private static void drawScrollList( Graphics g, short[] sp )
  {
    // Rows fit between drawY and y 205. With drawY 94 and lineHeight 10 that is 111 / 12 = 9 rows.
    int rh = 205 - drawY;
    g.setClip( 7, drawY, 162, rh );
    int itemsPerPage = rh / (lineHeight + 2);
    int firstItem = 0;

    // Once the list overflows, both arrows are drawn. The space they take (focusId + 3) is removed
    // before the rows per page are recomputed.
    if( itemsPerPage < itemCount )
    {
      cursorSlot.setFrame( 2 );
      cursorSlot.draw( g, 88, drawY + focusId );
      cursorSlot.setFrame( 3 );
      cursorSlot.draw( g, 88, 205 - focusId );
      drawY += (focusId + 3);
      rh = 205 - drawY;
      itemsPerPage = rh / (lineHeight + 2);
    }

    if( itemsPerPage > sp[ 1 ] )
    {
      firstItem = 0;
    }
    else
    {
      // Scroll so the selection sits on the last visible row. With 9 rows per page and selection
      // 12, rows 4 to 12 are shown.
      firstItem = (sp[ 1 ] - itemsPerPage) + 1;
    }

    int lastItem = firstItem + itemsPerPage;
    if( lastItem >= itemCount )
    {
      lastItem = itemCount;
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
      drawStyledText( g, textColor, pageItems[ i ], drawY );
      drawY += (lineHeight + 2);
    }
  }

  private static void buildPageItems()
  {
    // A page row holds two header values, then three values per entry with the item id first, so
    // length 11 gives 3 entries.
    itemCount = menuPages[ scrollState ].length - 2;
    itemCount /= 3;
    pageItems = new int[ itemCount ];
    int queryCount = itemCount, counter = 0;
    // The loop is bounded by the original count because itemCount shrinks as entries are skipped.
    // pageItems keeps its original length, so only the first itemCount slots are filled.
    for( int i = 2; (i - 2) / 3 < queryCount; i += 3 )
    {
      if( menuPages[ scrollState ][ i ] == 0x46 )
      {
        if( !demoMode )
        {
          itemCount--;
        }
        else
        {
          pageItems[ counter ] = menuPages[ scrollState ][ i ];
          counter++;
        }
      }
      else if( menuPages[ scrollState ][ i ] == 0x60 )
      {
        itemCount--;
      }
      else if( menuPages[ scrollState ][ i ] == 0x55
          && bossHp <= 1 )
      {
        itemCount--;
      }
      else
      {
        pageItems[ counter ] = menuPages[ scrollState ][ i ];
        counter++;
      }
    }
    Piece.enableItem3();
    Piece.enableItem4();
    canRewind = true;
    // Back is disabled when bossPhase equals its own entry in animDelays.
    if( bossPhase == animDelays[ bossPhase ] )
    {
      Piece.disableItem4();
      canRewind = false;
    }
    canHit = true;
  }

  private static void moveSelection( short[] sp, int dir )
  {
    if( dir == 0 )
    {
      return;
    }
    int page = sp[ 1 ] + dir;
    // Java's % keeps the sign of the dividend, so the add below turns -1 into itemCount - 1.
    // itemCount must be nonzero here.
    page = page % itemCount;
    if( page < 0 )
    {
      page += itemCount;
    }

    sp[ 1 ] = (short) page;

    Piece.enableItem3();
    if( pageItems[ page ] == 0x5c )
    {
      Piece.disableItem3();
    }
  }

  private static void activateItem( short[] sp )
  {
    short selected = sp[ 1 ];
    int offset = sp[ 1 ] * 3 + 2;

    boolean guard = demoMode;
    if( !guard )
    {

      // Only the target of the originally selected entry is tested. In bossPhase 1 these targets
      // make both the action and the target come from the following entry.
      switch( sp[ offset + 1 ] )
      {
      case 4:
      case 6:
      case 8:
      case 13:
      case 14:
      case 15:
        if( bossPhase == 1 )
        {
          selected++;
        }
        break;
      }
    }

    offset = selected * 3 + 2;
    // A negative action code means the entry has none. The target in offset + 1 is played either
    // way.
    if( sp[ offset + 2 ] >= 0 )
    {
      runActionCode( sp[ offset + 2 ] );
    }
    playAnim( sp[ offset + 1 ] );
  }

  private static void resetDefaultPage( short[] sp )
  {
    // pageItems now refers to the same array as defaultPage, not a copy.
    pageItems = defaultPage;
    itemCount = defaultPage.length;
    short state1 = sp[ 1 ];
    Piece.enableItem3();
    Piece.enableItem4();
    canRewind = true;
    if( pageItems[ state1 ] == 0x5c )
    {
      Piece.disableItem3();
    }
  }

  private static void selectIfEnabled( short[] sp )
  {
    int selected = sp[ 1 ];
    if( pageItems[ selected ] != 0x5c )
    {
      enterStage( selected, true );
    }
  }

  private static void drawChoiceList( Graphics g, short[] sp )
  {
    g.setClip( 7, 0, 162, 220 );
    int h1 = 205 - drawY - 2 * (focusId + 3);
    if( h1 < 2 * getLineSpacing() )
    {
      h1 = 2 * getLineSpacing();
    }

    if( sp[ 1 ] != 0 )
    {
      cursorSlot.setFrame( 2 );
      cursorSlot.draw( g, 88, drawY + focusId );
    }

    if( sp[ 1 ] < itemCount )
    {
      cursorSlot.setFrame( 3 );
      cursorSlot.draw( g, 88, h1 + drawY + focusId + 6 );
    }
    drawY += (focusId + 3);
    g.setClip( 7, drawY, 162, h1 );
    g.setColor( 0xaaddff );
    g.fillRect( 7, drawY, 162, h1 );
    drawMapRegionWrapped( g, sp[ 2 ], 7, drawY, 162, h1,
        sp[ 1 ], Graphics.TOP | Graphics.HCENTER );
  }

  private static void initScrollPage( short[] sp )
  {
    // This is the height left for text after the title row and both arrows, kept at two lines or
    // more. itemCount then becomes the highest first line that still fills the box, so 20 lines
    // with 6 visible gives 14.
    int h1 = 111 - (lineHeight + 2) - 2 * (focusId + 3);
    if( h1 < 2 * getLineSpacing() )
    {
      h1 = 2 * getLineSpacing();
    }

    itemCount = h1;
    itemCount /= getLineSpacing();

    itemCount = countLines( sp[ 2 ], 162 ) - itemCount;

    if( itemCount < 0 )
    {
      itemCount = 0;
    }
    sp[ 1 ] = 0;

    Piece.disableItem3();
    Piece.enableItem4();

    canHit = false;

    canRewind = true;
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
      // The scroll position stays within 0..itemCount, the limit set in initScrollPage.
      if( sp[ 1 ] > itemCount )
      {
        sp[ 1 ] = (short) itemCount;
      }
    }
  }

  private static void openScroll( short[] sp )
  {
    initScrollPage( sp );

    Piece.enableItem3();
    canHit = true;
  }

  private static void reselectCurrent()
  {
    enterStage( selectedLevel, false );
  }

  private static void drawCarousel( Graphics g, short[] sp )
  {
    drawStyledText( g, 0, 74, drawY );
    drawY += (lineHeight + 2);
    g.setClip( 7, 94, 162, 111 );

    int h = getLineSpacing();
    // Two text lines plus a 6 px gap are left above y 205 for the stat lines drawn at rest.
    int finalY = 205 - 2 * h - 6;
    drawY = finalY + 6;
    int i = sp[ 1 ] + 1;
    int angle = 180 + anglePlusInt;
    int dir = 1;
    if( anglePlusInt < 0 )
    {
      dir = -1;
    }
    // Four carousel entries, plus a fifth row that the sort below uses only as swap space.
    int[][] posList = new int[ 5 ][ 3 ];

    for( int k = 0; k < 4; k++ )
    {
      int nextI = i % 4;
      if( nextI < 0 )
      {
        nextI += 4;
      }

      // sine and cosine are scaled by 1000. This places entries on an ellipse reaching 61 px each
      // side of x 88 and 6 px above and below finalY. Each step adds 90 degrees in the spin
      // direction.
      int nextX = 88 + 61 * sine( angle ) / 1000;
      int nextY = finalY + 6 * cosine( angle ) / 1000;
      angle += 90 * dir;

      int[] nextPos;
      nextPos = posList[ k ];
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
      carousel[ nextI ].sprite.draw( g, nextX, nextY );
    }

    // After sorting, the last entry has the greatest y. It becomes the focused entry that
    // updateRotation animates.
    focusIndex = posList[ 3 ][ 0 ];

    // The outline and stats are drawn only while the carousel is at rest.
    if( anglePlusInt == 0 )
    {
      short[] frameSpec = carousel[ sp[ 1 ] ].sprite.frameSpec;

      drawCornerIcons( g, 6, frameSpec[ 0 ] - 4, frameSpec[ 1 ],
          frameSpec[ 2 ] + 8, frameSpec[ 3 ] );

      drawStringAt( g, carousel[ sp[ 1 ] ].getFirstStat(), 88, drawY,
          Graphics.TOP | Graphics.HCENTER );
      drawY += h;
      drawStringAt( g, carousel[ sp[ 1 ] ].getSecondStat(), 88, drawY,
          Graphics.TOP | Graphics.HCENTER );
    }
  }

  private static void refreshView()
  {
    Piece.enableItem3();
    Piece.enableItem4();
    canRewind = true;
    canHit = true;
  }

  private static void spinCarousel( short[] sp, int direction, int namePage )
  {
    // Input is ignored while a spin is still running.
    if( anglePlusInt != 0 || namePage != 0 )
    {
      return;
    }
    // The index moves against the spin direction and wraps into 0..3.
    sp[ 1 ] -= direction;
    sp[ 1 ] %= 4;
    if( sp[ 1 ] < 0 )
    {
      sp[ 1 ] += 4;
    }

    // The offset starts at a quarter turn, and updateRotation shrinks it to zero over 450 timer
    // units.
    anglePlusInt = direction > 0 ? -90 : 90;
    spinTimer = 450;
  }

  private static void openSelectedLevel( short[] sp )
  {
    selectedLevel = sp[ 1 ];
    if( defaultPage[ selectedLevel ] == 0x5c )
    {
      enterStage( selectedLevel, false );
    }
    else
    {
      playAnim( 29 );
    }
  }

  private static void drawHeader( Graphics g, short[] sp )
  {
    drawY += (lineHeight + 2);
    g.setClip( 7, 94, 162, 111 );

    int itemOff = sp[ 1 ] * 3 + 2;
    drawStringAt( g, sp[ itemOff ], 88, drawY, Graphics.TOP | Graphics.HCENTER );

    // The outline box is the text width plus 5 px on each side, centred on x 88.
    int w = measureString( sp[ itemOff ] ) + 10;

    drawCornerIcons( g, 6, 88 - w / 2, drawY, w, lineHeight + 2 );

    drawY += (lineHeight + 2);
  }

  private static void refreshAfterLayout()
  {
    Piece.enableItem3();
    Piece.enableItem4();
    canHit = true;
    canRewind = true;
    if( bossPhase == animDelays[ bossPhase ] )
    {
      Piece.disableItem4();
      canRewind = false;
    }
  }

  private static void moveCursor( short[] sp, int delta, int updateUi )
  {

    sp[ 1 ] += delta;
    // The entry count comes from the page layout of two header values then triples, so length 14
    // gives 4 entries.
    int pages = (sp.length - 2) / 3;
    sp[ 1 ] %= pages;
    if( sp[ 1 ] < 0 )
    {
      sp[ 1 ] += pages;
    }

    if( updateUi != 0 )
    {
      updateLangCountAt( updateUi );
    }
  }

  private static void activateNext( short[] sp )
  {
    int offset = sp[ 1 ] * 3 + 2;
    if( sp[ offset + 2 ] >= 0 )
    {
      runActionCode( sp[ offset + 2 ] );
    }

    int nextState;
    // The first activation always goes to state 1 and records saveLevel as 1. Later activations
    // use the entry's target.
    if( saveLevel == 0 )
    {
      saveLevel = 1;
      nextState = 1;
    }
    else
    {

      nextState = sp[ offset + 1 ];
    }
    playAnim( nextState );
  }

  private static void drawPageStrip( Graphics g, short[] sp )
  {
    if( sp[ 1 ] != 0 )
    {
      g.setClip( 0, 0, 176, 220 );
      cursorSlot.setFrame( 2 );
      cursorSlot.draw( g, 88, drawY + focusId );
    }

    drawY += focusId;
    // Rows from the current one up to 3 are drawn 25 px apart until y passes 183.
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

    // If room remains, a trailing row (-1, style 4) is drawn and nothing is left to scroll to.
    // Otherwise the down arrow is shown.
    if( drawY <= 183 )
    {
      drawSlotRow( g, drawY, -1, 4 );
      lastRow = 0;
    }
    else
    {
      g.setClip( 0, 0, 176, 220 );
      cursorSlot.setFrame( 3 );
      cursorSlot.draw( g, 88, drawY );
    }

    // rowsBelow caps how far clampScroll moves forward. It counts the rows from the one that
    // crossed y 183 onward, plus the trailing row.
    rowsBelow = lastRow;
  }

  private static void hideView()
  {
    Piece.disableItem3();
    Piece.enableItem4();
    canRewind = true;
    canHit = false;
  }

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

  private static void initPanel( short[] sp )
  {
    Piece.disableItem3();
    Piece.enableItem4();
    canRewind = true;
    canHit = false;
    contentHeight = 0;

    int h = getLineSpacing() + 2;
    int indexL = keyMap.length;
    itemCount = 0;
    // Row i of levelGrid belongs to keyMap entry i, so levelGrid needs at least keyMap.length
    // rows. Each group adds two lines of height, and each id found in keyLabels adds one, counted
    // again for every matching label.
    for( int i = 0; i < indexL; i++ )
    {
      contentHeight += 2 * h;

      int indexC = levelGrid[ i ].length;
      for( int j = 0; j < indexC; j++ )
      {
        int id = levelGrid[ i ][ j ];
        for( int k = 0; k < keyLabels.length; k++ )
        {
          if( keyLabels[ k ][ 0 ] == id )
          {
            itemCount++;
            contentHeight += h;
          }
        }
      }
    }

    // The selection here is 1-based, as in drawMatchList and adjustSelection.
    sp[ 1 ] = 1;
    if( contentHeight < 0 )
    {
      contentHeight = 0;
    }
  }

  private static void drawMatchList( Graphics g, short[] sp )
  {
    g.setClip( 7, 0, 162, 220 );

    int h1 = 205 - drawY - (focusId + 3);
    if( h1 < 2 * getLineSpacing() )
    {
      h1 = 2 * getLineSpacing();
    }

    if( sp[ 1 ] > 1 )
    {
      cursorSlot.setFrame( 2 );
      cursorSlot.draw( g, 88, drawY + focusId );
    }
    if( sp[ 1 ] < itemCount - h1 / getLineSpacing() + 1 )
    {
      cursorSlot.setFrame( 3 );
      cursorSlot.draw( g, 88, drawY + focusId + h1 + 6 );
    }
    drawY += (focusId + 3);
    g.setClip( 7, drawY, 162, h1 );
    g.setColor( 0xaaddff );
    g.fillRect( 7, drawY, 162, h1 );

    int dl = drawY;
    int h = getLineSpacing();
    int indx = 1;
    int indxL = keyMap.length;
    for( int i = 0; i < indxL; i++ )
    {
      // Drawing stops once another line of height h no longer fits in the box.
      if( dl > drawY + h1 - h )
      {
        break;
      }
      int indxC = levelGrid[ i ].length;
      for( int j = 0; j < indxC; j++ )
      {
        int id = levelGrid[ i ][ j ];
        int vf = -1;
        // Only the first label with a matching id is used.
        for( int k = 0; vf == -1 && k < keyLabels.length; k++ )
        {
          if( keyLabels[ k ][ 0 ] == id )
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

          // Matches before the 1-based selection are skipped, so the list starts at entry sp[1].
          if( indx < sp[ 1 ] )
          {
            indx++;
            continue;
          }

          drawStringAt( g, keyLabels[ vf ][ 1 ], 8, dl, Graphics.TOP
              | Graphics.LEFT );

          drawStringAt( g, keyMap[ i ][ 1 ], 8 + measureString( keyLabels[ vf ][ 1 ] )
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

      // The first shown entry may not pass itemCount minus the visible lines plus one, the last
      // position that still fills the box.
      if( sp[ 1 ] > ((short) (itemCount - max + 1)) )
      {
        sp[ 1 ] = (short) (itemCount - max + 1);
      }
    }
  }

  private static void drawLabelPage( Graphics g, short[] keep )
  {
    drawY += (lineHeight + 2);
    g.setClip( 7, 94, 162, 111 );
    drawAlignedGlyphs( g, bossRows[ keep[ 1 ] ], 88, drawY,
        Graphics.TOP | Graphics.HCENTER );

    int w = measureGlyphs( bossRows[ keep[ 1 ] ] ) + 10;

    drawCornerIcons( g, 6, 88 - w / 2, drawY + 0, w, lineHeight + 2 );

    drawY += (lineHeight + 2 + 0);
  }

  private static void updateLangCount()
  {
    bossHp = (short) bossRows.length;
  }

  private static void refreshLangs()
  {
    updateLangCount();
    Piece.enableItem3();
    Piece.enableItem4();
    canRewind = true;
    canHit = true;
    // Back stays off on the first entry while the last bossX value is -1.
    if( entryState == 0 && bossX[ bossX.length - 1 ] == -1 )
    {
      Piece.disableItem4();
      canRewind = false;
    }
  }

  private static void wrapSelection( short[] state, int delta )
  {
    state[ 1 ] += delta;
    // bossHp is set from bossRows.length and must be nonzero here.
    state[ 1 ] %= bossHp;
    if( state[ 1 ] < 0 )
    {
      state[ 1 ] += bossHp;
    }
  }

  private static void applyLanguage( short[] state )
  {
    System.out.println( "validLanguage: " + state[ 1 ] );

    showLoading();

    setLanguage( state[ 1 ] );

    hideLoading();

    playAnim( saveLevel );
  }

  private static void drawBackdrop( Graphics g )
  {
    g.setClip( 0, 0, 176, 220 );
    g.drawImage( logoImage, 0, 0, 0 );
    // Page content starts at y 94, below the logo. The content clips used elsewhere span y 94 to
    // 205.
    drawY = 94;
  }

  private static void updateRotation( long dt )
  {
    if( anglePlusInt != 0 )
    {
      // dt is a long. The compound subtraction narrows the result to int.
      spinTimer -= dt;
      if( spinTimer < 0 )
      {
        spinTimer = 0;
      }
      // The offset falls linearly with the timer, so 225 left gives 45 degrees. Its sign is kept,
      // and 0 ends the spin.
      int da = 90 * spinTimer / 450;
      anglePlusInt = anglePlusInt < 0 ? -da : da;

      if( carousel != null )
      {
        for( int i = 0; i < 4; i++ )
        {
          carousel[ i ].sprite.setFrame( speeds[ carousel[ i ].spawnX ] );
        }
      }
    }
    else if( carousel != null )
    {
      carousel[ focusIndex ].sprite.update( dt );
    }
  }

  private static void loadStateAndResume()
  {
    gameState = savedState;
    resetLevel();
    loadLevel();
    initActors();
    // savedData must hold two int[][] arrays or the casts throw. It is cleared afterwards, so it
    // has to be set again before the next call.
    restoreGrids( (int[][]) savedData[ 0 ], (int[][]) savedData[ 1 ] );
    savedData = null;
    Piece.inMiniGame = isMapState;
    Piece.unpackFlags();
    refreshHint();
    pauseMusic();
  }

  private static void drawLogoBackground( Graphics g )
  {
    g.setClip( 0, 0, 176, 220 );
    g.setColor( 0x22bbff );
    g.fillRect( 0, 0, 176, 220 );

    g.setColor( 0x44ccff );
    // 2 px stripes every 6 px over the fill.
    for( int i = 0; i < 220; i += 6 )
    {
      g.fillRect( 0, i, 176, 2 );
    }

    int[] colors =
    { 0x444455, 0x000000, 0xFFFFFF, 0x5577BB };
    int[] thicknesses =
    { 1, 1, 2, 1 };

    // Four nested border rings, each inset by the thickness of the rings outside it: offsets 0, 1,
    // 2 and 4, 5 px in all.
    int x = 0, nextK;
    for( int i = 0; i < 4; i++ )
    {
      g.setColor( colors[ i ] );
      g.fillRect( x, x, 176 - 2 * x, thicknesses[ i ] );
      g.fillRect( x, x, thicknesses[ i ], 220 - 2 * x );
      g.fillRect( x, 220 - x - thicknesses[ i ], 176 - 2 * x, thicknesses[ i ] );
      g.fillRect( 176 - x - thicknesses[ i ], x, thicknesses[ i ], 220 - 2 * x );

      nextK = x + thicknesses[ i ];
      x = nextK;
    }
    g.drawImage( logoImage2, 176 / 2, 10, Graphics.TOP | Graphics.HCENTER );

    logoSprite.setFrame( 0 );
    logoSprite.draw( g, 0, 0 );

    logoSprite.setFrame( 1 );
    logoSprite.draw( g, 176, 0 );

    logoSprite.setFrame( 2 );
    logoSprite.draw( g, 0, 220 );

    logoSprite.setFrame( 3 );
    logoSprite.draw( g, 176, 220 );
  }

  private static void loadResources()
  {
    if( !isGameOver )
    {
      try
      {
        // This is set before reading, so the resource is read at most once, even when reading
        // fails and the exception is dropped.
        isGameOver = true;

        DataInputStream inputStream = new DataInputStream( Class.forName( "M" )
            .getResourceAsStream( "/gmg" ) );
        InputStreamReader reader = new InputStreamReader( inputStream );

        // The layout is one mode character, two skipped characters, then the status text. When
        // available() reports 0, up to 100 characters are read one at a time. Lengths 1 to 3 leave
        // statusText unchanged.
        int len = inputStream.available();
        int mode = reader.read();
        reader.skip( 2 );
        int c = 0;
        if( len > 3 )
        {
          char[] dataValue = new char[ len - 3 ];

          if( reader.read( dataValue, 0, len - 3 ) != -1 )
          {
            statusText = new String( dataValue, 0, len - 3 );
            // demoMode is set only for mode 't' with any text other than "Null".
            if( mode == 't' && statusText.compareTo( "Null" ) != 0 )
            {
              demoMode = true;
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
            statusText = new String( sd, 0, c );
            if( mode == 't' && statusText.compareTo( "Null" ) != 0 )
            {
              demoMode = true;
            }
          }
        }
        inputStream.close();

      } catch( Exception e )
      {
      }
    }

    if( logoSprite == null )
    {
      logoSprite = Animation.load( 23 );
    }

    try
    {
      logoImage2 = Image.createImage( "/GAME_LOGO.png" );
    } catch( Exception ex )
    {
    }

    // logoImage and backgroundImage share one 176x220 image. It is created only on the first call
    // and redrawn on each call.
    logoImage = backgroundImage;
    if( logoImage == null )
    {
      logoImage = Image.createImage( 176, 220 );
      backgroundImage = logoImage;
    }

    Graphics logoBuffer = logoImage.getGraphics();
    logoBuffer.setClip( 0, 0, 176, 220 );

    drawLogoBackground( logoBuffer );

    // The corner sprite is needed only to paint the buffer, so it is released here and loaded
    // again on the next call.
    logoSprite.dispose();
    logoSprite = null;

    // cursorSlot must already be loaded. focusId takes frameSpec[3] of the arrow frame and is the
    // space list pages reserve for each arrow.
    cursorSlot.setFrame( 2 );

    focusId = cursorSlot.frameSpec[ 3 ];
  }

  private static void initSlots()
  {
    carousel = new Piece[ 4 ];
    for( int s = 0; s < 4; s = (byte) (s + 1) )
    {
      Piece sl = Piece.obtain( 1, slotCodes[ s ] );
      // Slots are stored by spawnX, not by loop order, so the four pieces need distinct spawnX
      // values in 0..3 or some entries stay null.
      carousel[ sl.spawnX ] = sl;
      sl.setTile( Piece.shapeData, 0 );
      sl.sprite.setFrame( speeds[ sl.spawnX ] );
      sl.sprite.release();
      setWaitTicks( 10 );
    }
  }

  private static void setLanguage( int locale )
  {
    loadPackPage( locale );
    buildAboutText();

    setWaitTicks( 6 );

    System.gc();
    loadStageSlot( 0 );

    setWaitTicks( 12 );
    loadStageSlot( 1 );

    setWaitTicks( 6 );
    loadStageSlot( 2 );

    setWaitTicks( 26 );

    loadStageSlot( 7 );

    markFullRedraw();

    setWaitTicks( 10 );

    // currentState takes the locale only after every slot is loaded.
    currentState = locale;
  }
}
