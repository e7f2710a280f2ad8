import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {

 public static int[][] levelGrid;

 public static int[] pressedKeys = new int[4];
 public static int keyCount;

 private static int[] keyStack = new int[4];

 private static boolean dataReady = false;

 private static boolean ignoreNextKey = false;

 private static boolean paused = false;
 private static Image backgroundImage;
 private static byte currentMode = 0;
 private static short bufferHeight;
 private static short scrollY;
 private static boolean dirty;
 private static int primaryCount;
 private static int secondaryCount;
 private static int tertiaryCount;
 private static Image[] icons;
 private static short[][] cellTypes;
 private static short[][][] cellGrid;
 private static byte mapWidth;
 private static byte mapHeight;
 private static boolean viewDirty;
 private static boolean allowShared;
 private static byte[][] missionNames;
 private static char[] charTable;
 private static byte[][] cellIndex;
 private static short[][] enemyData;

 private static byte[][][] animFrames;
 private static int[] attackBuffer;
 public static final byte[] pngHeader = {
  -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
  0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};

 private static boolean dataLoaded;

 private static boolean canHit;

 private static boolean canRewind;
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
  {6, 29}};

 public static Game canvasInstance;

 public static int gameState;

 private static boolean running = true;

 private static boolean repaintEnabled = true;

 private static long lastFrameTime;

 private static boolean debugMode = false;

 private static short[][] arrowSteps;

 private static int[] keyTimers = new int[4];

 public static Random random;
 private static short[][] animData;

 private static long[] timers;

 public static Piece player;

 private static int itemTimer;

 public static int cursorIndex;

 private static Piece[] actors;

 private static int lastEventTime;

 private static int savedState;
 private static int cameraY;
 public static int clockMinutes = 0;

 private static int layoutY;

 public static Piece[] leftItems;

 public static Piece[] effects;

 public static int leftIndex = 0;

 public static int rightIndex = 0;

 public static int lastIndex = -1;

 public static int[] currentScript;

 private static long gcTimer = 0L;

 private static void updateActors() {
  Piece target = null;
  for(int i = 0; i < 8; i++) {
   Piece actor;
   if(!(actor = actors[i]).playerControlled && !actor.isBusy()) {
    byte wanted;
    if((wanted = getTimelineValue(actor.spawnX)) != cursorIndex && actor.lastDir == cursorIndex) {
     int[] ids;
     if((ids = findObjectsByType(2)) != null) {
      int j;
      for(j = 0; j < ids.length; j++) {
       target = getObject(ids[j]);
       // Setting j to ids.length ends the loop, and the loop's j++ then leaves it one past the
       // end, so the test below falls back to the first object only when no locationId matched.
       if(wanted == target.locationId) 
        j = ids.length;
      }
      // no matching target found: fall back to the first one
      if(j == ids.length)
       target = getObject(ids[0]);
      actor.beginMove(target);
     } 
    } else if(wanted == cursorIndex && actor.lastDir != cursorIndex) {
     // Counts actors already at cursorIndex; at most two are sent there.
     int j = 0;
     for(int k = 0; k < 8; k++)
      if(actors[k].lastDir == cursorIndex)
       j++;
     if(j < 2)
      actor.seekNearest(false, -2);
    } else if(actor.lastDir == cursorIndex) {
     int roll;
     // Java's % keeps the dividend's sign; negating maps the roll into 0..99.
     if((roll = random.nextInt() % 100) < 0)
      roll = -roll;
     int col = 0;
     int row = -1;
     // Row spawnX*2 of enemyTable holds ascending thresholds; the first column whose threshold is
     // at least the roll (0..99) is chosen, and row spawnX*2+1 gives that column's action code.
     while(row == -1) {
      if(enemyTable[actor.spawnX * 2][col] >= roll) {
       row = col;
       continue;
      }
      col++;
     }
     int done = 0;
     while(done == 0) {
      short code;
      if((code = enemyTable[actor.spawnX * 2 + 1][row]) == -42) {
       int delay;
       // random.nextInt() % 3 ranges over -2..2, so the wait is 5000 to 9000 ms.
       actor.waitFor((delay = random.nextInt() % 3 + 7) * 1000);
       done = 1;
      } else if(code == -41) {
       done = 1;
      } else if(code == -40) {
       int tries = 0;
       int unused = 0;
       // Loops until isWalkable succeeds, so the map must hold at least one walkable cell.
       // Negative remainders are clamped to 0, which makes row and column 0 likelier than the
       // others.
       while(done == 0) {
        int x = random.nextInt() % mapHeight;
        int y = random.nextInt() % mapWidth;
        if(x < 0)
         x = 0;
        if(y < 0)
         y = 0;
        if(isWalkable(x, y)) {
         try {
          actor.moveTo(x, y);
         } catch(Exception e) {}
          done = 1;
        }
       }
      } else {
       int[] ids;
       if((ids = findPiecesByCode(code)) != null && ids.length != 0) {
        target = getObject(ids[0]);
        try {
         actor.beginMove(target);
        } catch(Exception e) {}
         done = 1;
       }
      }
      // When a code yields no action, the previous column's code is tried; running past column 0
      // makes the actor wait instead.
      if(done == 0 && --row < 0) {
       int delay;
       actor.waitFor((delay = random.nextInt() % 3 + 7) * 1000);
       done = 1;
      }
     }
    }
   }
  }
 }

 private static byte getTimelineValue(int index) {
  // Hours from 9 onward pick the column, e.g. 615 minutes gives hour 10 and column 1. Hours past
  // the table wrap to column 0. clockMinutes must be at least 540, or the column goes negative.
  int col = clockMinutes / 60;
  col -= 9;
  if(col >= transitionTable[0].length)
   col = 0;
  return transitionTable[index][col];
 }

 private static void spawnSprite(int slot, int type, int x, int y, int frame, int speed) {
  // Type -1 stands for the player's subtype; only the low byte is used.
  if(type == -1)
   type = player.subtype;
  Piece piece;
  if((piece = Piece.obtain(1, type & 255)).sprite == null)
   piece.showIntro();
  piece.savedId = registerObject(piece);
  piece.play(x);
  piece.setTile(frame, speed);
  piece.setFine(5, 5);
  piece.sprite.setFrame(y);
  leftItems[slot] = piece;
 }

 private static void moveSprite(int slot, int x, int y) {
  Piece piece;
  (piece = leftItems[slot]).moveTo(x, y);
 }

 private static void setSpriteSpeed(int slot, int speed) {
  Piece piece = leftItems[slot];
  Math.abs(speed);
  piece.sprite.setSpeed(Math.abs(speed));
  // A negative speed pauses the sprite at the absolute speed; a non-negative one plays once
  // without looping.
  if(speed < 0) {
   piece.sprite.pause();
   return;
  }
  piece.sprite.setLoop(false);
 }

 private static void selectSprite(int slot) {
  Piece piece = leftItems[slot];
  lastIndex = slot;
  if(!piece.sprite.isPlaying() || piece.sprite.getFrame() < 4)
   lastIndex = -1;
 }

 private static void setSpriteGraphic(int slot, int id) {
  Piece piece = leftItems[slot];
  int[] ids;
  if((ids = findPiecesByCode(id)) == null)
   return;
  piece.beginMove(getObject(ids[0]));
 }

 private static void setSpriteState(int slot, int state) {
  Piece piece;
  (piece = leftItems[slot]).setAnim((byte)state);
 }

 private static void setSpriteValue(int slot, int value) {
  Piece piece;
  (piece = leftItems[slot]).startFlash(value);
 }

 private static void setAnimLoop(boolean loop) {
  startAnimation(1047, loop);
 }

 private static void startAnimation(int id, boolean loop) {
  int[] ids;
  Piece piece;
  if(!(piece = getObject((ids = findPiecesByCode(id))[0])).sprite.isPlaying()) {
   piece.sprite.setSpeed(1);
   piece.sprite.setLoop(loop);
  }
 }

 private static void spawnEffect(int slot, int code, int x, int y) {
  // The code packs two bytes, e.g. 0x0203 gives obtain(2, 3).
  Piece piece = Piece.obtain(code >> 8 & 255, code & 255);
  effects[slot] = piece;
  piece.setTile(x, y);
  piece.setFine(5, 5);
 }

 private static void setEffectSpeed(int slot, int speed) {
  Piece piece;
  (piece = effects[slot]).sprite.setSpeed(Math.abs(speed));
  if(speed < 0) {
   piece.sprite.pause();
   return;
  }
  piece.sprite.setLoop(false);
 }

 private static void removeEffect(int slot) {
  Piece piece;
  unregisterObject((piece = effects[slot]).savedId);
  // Effects occupy layer 4 of a cell and script sprites layer 5; both must be cleared when the
  // piece goes.
  cellGrid[piece.tileY][piece.tileX][4] = 0;
  piece.release();
  effects[slot] = null;
 }

 private static void resetStage(int level) {
  leftIndex = 0;
  rightIndex = 0;
  gameState = 16;
  lastIndex = -1;
  leftItems = new Piece[5];
  effects = new Piece[10];
  currentScript = null;
  Piece.showBonus = false;
  Piece.resetAll();
  Piece.setFocus(null);
  Piece.followPlayer();
  int[] script;
  // Only levels 0..4 pick a script; any other level leaves currentScript null, and runScript then
  // fails on its length.
  switch(level) {
   case 0:
    script = eventScript;
    currentScript = script;
    break;
   case 1:
    script = eventScript2;
    currentScript = script;
    break;
   case 2:
    script = eventScript3;
    currentScript = script;
    break;
   case 3:
    script = eventScript4;
    currentScript = script;
    break;
   case 4:
    script = eventScript5;
    currentScript = script;
    break;
  }
  runScript(1);
 }

 private static void advanceTicks(long ticks) {
  runScript((int)ticks);
 }

 // Runs the current script: each opcode is followed by its arguments.
 private static void runScript(int steps) {
  rightIndex -= steps;
  update((long)steps);
  syncView();
  // A zero-step call only refreshes the state and view; it never advances the script.
  if(steps == 0)
   return;
  // Only the first script can be skipped, by key code 5.
  if(currentScript == eventScript)
   checkScriptEvent();
  // A positive rightIndex is a wait set by opcode 7; each call counts it down by the number of
  // steps.
  if(rightIndex > 0)
   return;
  // While selectSprite keeps lastIndex, the script stays blocked until that sprite stops playing
  // or is back below frame 4.
  if(lastIndex >= 0) {
   selectSprite(lastIndex);
   return;
  }
  if(leftIndex >= currentScript.length) {
   clearSprites(false);
   gameState = 6;
   return;
  }
  // Opcodes that return hand control back until the next call, either to wait out rightIndex, to
  // wait for a sprite picked by selectSprite, or to show a message. Opcodes that continue run at
  // once. Each case must advance leftIndex past exactly its own arguments.
  while(leftIndex < currentScript.length - 1) {
   int op;
   switch(op = currentScript[leftIndex++]) {
    case 1:
     clearSprites(true);
     startLevel(currentScript[leftIndex + 0]);
     leftIndex++;
     continue;
    case 44:
     ensureLoaded();
     continue;
    case 45:
     releaseData();
     continue;
    case 31:
     setAnimLoop(false);
     continue;
    case 21:
     showMessage(8, 162, currentScript[leftIndex + 0], false);
     leftIndex++;
     return;
     case 20:
      showMessage(9, 63, currentScript[leftIndex + 0], false);
      leftIndex++;
     return;
    case 26:
     showMessage(9, 197, currentScript[leftIndex + 0], false);
     leftIndex++;
     return;
    case 99:
     clearSprites(true);
     gameState = currentScript[leftIndex + 0];
     leftIndex++;
     return;
    case 22:
     showMessage(player.spawnX, player.spriteId(), currentScript[leftIndex + 0], false);
     leftIndex++;
     return;
    case 24:
     showMessage(8, 162, player.getThirdStat(), false);
     return;
    case 23:
     openJournal(player.spawnX, currentScript[leftIndex + 0]);
     leftIndex++;
     return;
    case 25:
     showMessage(8, 162, player.getFourthStat(), false);
     continue;
    case 7:
     setWaitTicks(currentScript[leftIndex + 0]);
     leftIndex++;
     return;
    case 2:
     transition(currentScript[leftIndex + 0], currentScript[leftIndex + 1], currentScript[leftIndex + 2], currentScript[leftIndex + 3], (long)currentScript[leftIndex + 4]);
     leftIndex += 5;
     continue;
    case 10:
     spawnSprite(currentScript[leftIndex + 0], currentScript[leftIndex + 1], currentScript[leftIndex + 2], currentScript[leftIndex + 3], currentScript[leftIndex + 4], currentScript[leftIndex + 5]);
     leftIndex += 6;
     continue;
    case 11:
     moveSprite(currentScript[leftIndex + 0], currentScript[leftIndex + 1], currentScript[leftIndex + 2]);
     leftIndex += 3;
     continue;
    case 12:
     setSpriteSpeed(currentScript[leftIndex + 0], currentScript[leftIndex + 1]);
     leftIndex += 2;
     continue;
    case 15:
     setSpriteState(currentScript[leftIndex + 0], currentScript[leftIndex + 1]);
     leftIndex += 2;
     continue;
    case 14:
     setSpriteGraphic(currentScript[leftIndex + 0], currentScript[leftIndex + 1]);
     leftIndex += 2;
     continue;
    case 16:
     setSpriteValue(currentScript[leftIndex + 0], currentScript[leftIndex + 1]);
     leftIndex += 2;
     continue;
    case 13:
     selectSprite(currentScript[leftIndex + 0]);
     leftIndex++;
     return;
    case 42:
     spawnEffect(currentScript[leftIndex + 0], currentScript[leftIndex + 1], currentScript[leftIndex + 2], currentScript[leftIndex + 3]);
     leftIndex += 4;
     continue;
    case 40:
     setEffectSpeed(currentScript[leftIndex + 0], currentScript[leftIndex + 1]);
     leftIndex += 2;
     continue;
    case 43:
     removeEffect(currentScript[leftIndex + 0]);
     leftIndex++;
     continue;
    default:
     continue;
   }
  }
 }

 private static void transition(int cellX, int cellY, int x, int y, long time) {
  // Jumps the camera to the first cell within 10 ticks and settles the view before panning to the
  // second cell over the given time.
  moveCameraToCell(cellX, cellY, 10L);
  update(10L);
  syncView();
  moveCameraToCell(x, y, time);
 }

 private static void startLevel(int level) {
  dataReady = true;
  cursorIndex = -1;
  showLoading();
  // Data must be loaded before loadLevel and is released only after it finishes.
  ensureLoaded();
  resetScene();
  addProgress(10);
  loadLevel(level, 0);
  addProgress(90);
  releaseData();
  hideLoading();
  gameState = 16;
  Piece.resetAll();
  requestRecenter();
  syncView();
  markFullRedraw();
  // Restarting the frame clock last keeps the loading time from being counted as one long frame.
  resetFrameTimer();
 }

 private static void setWaitTicks(int ticks) {
  rightIndex = ticks;
 }

 private static void clearSprites(boolean keepEffects) {
  for(int i = 0; i < leftItems.length; i++) {
   Piece piece = leftItems[i];
   leftItems[i] = null;
   if(piece != null) {
    unregisterObject(piece.savedId);
    cellGrid[piece.tileY][piece.tileX][5] = 0;
    piece.release();
   }
  }
  for(int i = 0; i < effects.length; i++) {
   Piece piece = effects[i];
   effects[i] = null;
   // With keepEffects false, effect slots are only emptied; their pieces are not unregistered or
   // released here.
   if(keepEffects && piece != null) {
    cellGrid[piece.tileY][piece.tileX][4] = 0;
    unregisterObject(piece.savedId);
    piece.release();
   }
  }
  if(keepEffects)
   resetScene();
 }

 private static void restartScript() {
  // Jumps to the last opcode and its single argument, and clears any pending wait or sprite block,
  // so the next call runs that final opcode.
  leftIndex = currentScript.length - 2;
  rightIndex = -1;
  lastIndex = -1;
 }

 private static void checkScriptEvent() {
  Piece.clearInput();
  for(int i = 0; i < keyCount; i++)
   if(pressedKeys[i] == 5) {
    restartScript();
    return;
   }
 }

 public Game(Display display) {
  canvasInstance = this;
  setFullScreenMode(true);
  running = true;
  gameState = 19;
 }
 public static void resetFrameTimer() {
  lastFrameTime = System.currentTimeMillis();
 }

 public final void run() {
  while(running) {
   long now = System.currentTimeMillis();
   if(lastFrameTime == 0L)
    lastFrameTime = now;
   long elapsed = now - lastFrameTime;
   lastFrameTime = now;
   // keep each frame at least 65 ms long
   if(elapsed > 0L)
    if(elapsed < 65L) {
     try {
      Thread.sleep(65L - elapsed);
      lastFrameTime += 65L - elapsed;
      elapsed += 65L - elapsed;
     } catch(Exception e) {}
    }
   gcTimer += elapsed;
   // Garbage collection is forced about once per second of elapsed time.
   if(gcTimer >= 1000L) {
    gcTimer = 0L;
    System.gc();
   }
   // A gap over one second, as after a stall, is not simulated; the view is refreshed and the
   // update gets zero time.
   if(elapsed > 1000L) {
    elapsed = 0L;
    refreshView();
   } 
   // debugMode is set while the canvas is hidden, which freezes state updates.
   if(!debugMode) 
    updateState(elapsed);
   if(running && repaintEnabled) {
    repaint();
    serviceRepaints();
   }
  }
 }
 public static void repaintCanvas() {
  if(debugMode)
   return;
  ((Canvas) GameContext.canvas).repaint();
  ((Canvas) GameContext.canvas).serviceRepaints();
 }

 public static void stopGame() {
  running = false;
  releaseResources();
 }

 private static void resumeGame() {
  if(debugMode) {
   requestPause();
   debugMode = false;
  }
  // Resetting the clock keeps the hidden interval out of the next frame's elapsed time.
  resetFrameTimer();
 }

 public final void showNotify() {
  resumeGame();
 }

 private static void pauseGame() {
  if(!debugMode) {
   handleTick();
   debugMode = true;
  }
 }

 public final void hideNotify() {
  pauseGame();
 }

 public final void paint(Graphics graphics) {
  paintState(graphics);
 }
}
