import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
  public static int gameState;
  public static boolean autoPlay;
  public static boolean[] actorFlags;
  public static boolean busy = false, busy2, hasBonus, changingDay = false;
  private static int animState, animTimer, angleStep, chainIndex, columns, mapHeight, stageIndex, actionIndex, actionLimit, actionOffset, frameCounter = 0, lastItem, cueCount, currentLevel = 0;
  private static int curRadiusX, curRadiusY, baseAngle, labelId, lastTick, condPos, hintY, cameraY;
  private static int[] keyStack, scratch = new int[4];
  public static boolean isFullscreen, isDebug;
  private static boolean suspended, checkPending;
  private static boolean paused;
  private static byte[] itemOwners;
  private static byte[][] collisionRows, itemSlots, counters, lineData, stageIndex2;
  private static byte[][] dayFlags;
  private static boolean[] stageDone;
  private static long timers[];
  private static short[] scriptCode, thresholds;
  private static short[][][][] animationFrames;
  private static short[][] levelGrid;
  private static boolean[][] collisionMap;
  private static short[][] arrowTargets;
  private static short[][] arrowSteps;
  private static boolean[][] lockedRooms;
  private static short[][] bossRows, enemyRows, spawnRows, pathRows;
  private static short[][][] missionSlots;
  private static boolean dataReady, isNight = false, dark;
  private static byte eventType, currentRoom = -1, stepType;
  public static Player musicPlayer;
  private static Image backgroundImage;
  public static int[] palette;
  private static int[][] highScores = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
  public static int[][] valueTable;
  public static int[][] dialogTable;
  public static Piece player;
  private static Piece[] actors;
  public static Unit[] units;
  public static short[] keyCodes = { 116, 117, 114, 115, 110, 111, 112, 113 };
  public static int currentSkin = 0;
  
  public static int cursorIndex, timeOffset, lineWidth = 0,
      dayIndex = 0;
  public static int clockMinutes = 0;
  public static boolean hasAudioCue;
  private static short[][] keyMap = { { 0, 0x24 }, { 1, 0x25 }, { 2, 0x26 }, { 3, 0x27 }, { 7, 0x29 }, { 8, 0x28 }, { 9, 0x2B },
      { 10, 0x2A }, { 16, 0x1B }, { 5, 0x19 }, { 6, 0x1D }, };
  public static boolean[] defeated;
  public static int activeCount2;
  public static boolean dayDone = false, dusk = false;
  public static byte eventType2 = 0;
  
  private static void resetState() {
    isDebug = false;
    isFullscreen = false;
    hasBonus = false;
    stageIndex = 0;
    columns = 8;
    keyStack = new int[4];
    itemSlots = new byte[30][2];
    counters = new byte[8][9];
    dayFlags = new byte[8][8];
    itemOwners = new byte[8];
    checkPending = false;
    lastTick = 0;
    timers = new long[5];
  }

  private static final int keyCodes2[] = { 0x1102, 0x1102, 0x1103, 0x1101, 0x1101 };

  public static int frameCount = 0;

  private static void loadStage(int i) {
    try {
      DataInputStream scFile = openResource("/sc", i);
      readLevel(scFile);
      scFile.close();
    } catch (IOException e) {
    }
    // counters is rebuilt after the load even when reading failed, using whatever columns holds at
    // that point.
    counters = new byte[8][columns + 1];
  }
  
  
  private static void tick(long d) {
    if (isFullscreen && d != 0 && !busy)
      disposeSprites();

    if (stageIndex >= animationFrames.length)
      checkHighScore();

    if (checkPending) {
      checkTriggers();
      checkPending = false;
      // Once a trigger check has run, a failure stops the call here. Otherwise d is forced to 1 so
      // a script the check started runs in this same call even when no time passed.
      if (isFullscreen)
        return;
      if (d == 0)
        d = 1;
    }

    if (d == 0 || busy)
      return;

    if (isDebug) {
      runScript();
      
      if (hintY == -1) {
        isDebug = false;

        // While chainIndex is not -1, the start script of every slot plays in order. After the
        // last one, normal trigger checking takes over.
        if (chainIndex != -1) {
          chainIndex++;
          if (chainIndex >= missionSlots.length) {
            chainIndex = -1;
            refreshHint();
          } else {
            startScript(missionSlots[chainIndex][0]);
          }
        } else {
          if (isFullscreen)
            checkHighScore();
          else {
            boolean allDone = true;
            for (int i = 0; i < stageDone.length; i++)
              allDone &= stageDone[i];

            // Triggers are rechecked after each finished script until every slot is done, and then
            // the next stage starts.
            if (!allDone)
              flagUpdate();
            else {
              stageIndex++;
              if (stageIndex < animationFrames.length) {
                saveSlot(currentSkin);
                startWave();
              } else {
                checkHighScore();
              }
            }
          }
        }
      }
    } else {
      // The first tick after a reset only seeds lastTick. A negative delta, from the clock being
      // set back, is clamped to zero.
      if (lastTick == 0)
        lastTick = lineWidth;
      long delta = lineWidth - lastTick;
      lastTick = lineWidth;
      if (delta < 0)
        delta = 0;
      for (int i = 0; i < timers.length; i++) {
        if (timers[i] != 0) {
          timers[i] -= delta;
          // Condition 9 tests for exactly zero, so the timer is clamped and a trigger check is
          // queued.
          if (timers[i] <= 0) {
            timers[i] = 0;
            flagUpdate();
          }
        }
      }
    }
  }

  public static void flagUpdate() {
    checkPending = true;
  }

  private static void checkTriggers() {
    // At most one slot fires per call, with success tested before failure. Later slots wait for
    // the next queued check.
    for (int i = 0; i < missionSlots.length; i++) {
      if (stageDone[i])
        continue;
      // Success conditions are ANDed and failure conditions are ORed.
      if (evaluateConditions(missionSlots[i][2], true, i)) {
        stageDone[i] = true;
        startScript(missionSlots[i][1]);
        timers[i] = 0;
        return;
      } else if (evaluateConditions(missionSlots[i][3], false, i)) {
        isFullscreen = true;
        isDebug = true;
        if (autoPlay)
          endBattle();
        // A negative code skips the failure move and jingle.
        if (levelGrid[stageIndex][i] >= 0) {
          beginMoveAnimated(9, 151, levelGrid[stageIndex][i]);
          playTrack("/Defeat_jingle");
          resumeMusic();
        }
        return;
      }
    }
  }

  private static boolean evaluateConditions(short[] spec, boolean all, int scriptIndex) {
    // A null or empty spec is false even in all mode, so a slot with no success conditions never
    // completes.
    if (spec == null || spec.length == 0)
      return false;

    boolean result = all;
    // condPos is a shared cursor that only evaluateCondition advances. Every entry is evaluated
    // with no short-circuit, so the cursor always walks the whole spec.
    for (condPos = 0; condPos < spec.length;) {
      boolean condition = evaluateCondition(spec, scriptIndex);
      if (all)
        result &= condition;
      else
        result |= condition;
    }
    return result;
  }

  private static boolean evaluateCondition(short[] spec, int scriptIndex) {
    boolean result = false;

    // Each condition opens with one short whose high byte is the code and low byte the first
    // operand. Codes of 4 or less take three shorts, code 5 also takes three (its extra short is
    // read in its case), and higher codes take two. scanWaits depends on this layout.
    byte code = (byte) (spec[condPos] >> 8 & 0xFF);
    byte from = (byte) (spec[condPos++] & 0xFF);
    short arg1 = spec[condPos++];
    byte arg2 = 0;
    if (code <= 4)
      arg2 = (byte) (spec[condPos++] >> 8 & 0xFF);

    switch (code) {
    case 1:
      result = compareValues(dialogTable[from][0], arg1, arg2);
      break;
    case 2:
      return countMatching(from, -1, arg2, arg1) > 0;
    case 3:
      return countMatching(-1, -1, arg2, arg1) >= from;
    case 4:
      // The group id is the low byte of the same short whose high byte became arg2.
      return countMatching(-1, (byte) (spec[condPos - 1] & 0xFF), arg2, arg1) >= from;
    case 5:
      short arg3 = spec[condPos++];
      // Here from is the comparison mode, not an index.
      result = compareValues(getItemCount(arg1), arg3, from);
      break;
    case 6:
      return keyStack[from] >= arg1;
    case 7:
      // The row is from and the column is the high byte of arg1.
      return counters[from][(byte) (spec[condPos - 1] >> 8 & 0xFF)] > 0;
    case 8:
      result = false;
      if (lastItem == arg1)
        for (int i = 0; i < cueCount; i++)
          if (itemOwners[i] == from)
            result = true;
      break;
    case 9:
      result = timers[scriptIndex] == 0;
      break;
    }

    return result;
  }

  // runs the current script until an action that has to wait, or its end
  private static void runScript() {
    while (hintY >= 0 && hintY < scriptCode.length) {
      byte op = (byte) (scriptCode[hintY] >> 8 & 0xFF);
      // The low byte is sign-extended, so 0xFF gives -1, which case 5 takes to mean all eight
      // actors.
      short arg = (short) (byte) (scriptCode[hintY] & 0xFF);
      hintY++;

      switch (op) {
      case 3:
        if (arg != 0) {
          busy2 = true;
          resetStage(arg);
          playTrack("/Victory_jingle");
          resumeMusic();
        }
        // Returning leaves hintY on the next instruction, so a later tick resumes the script
        // there. An arg of 0 only pauses.
        return;

      case 4:
        defeated[arg] = true;
        activeCount2 = 0;
        // The count is rebuilt from scratch, so defeating the same entry twice counts once.
        for (int i = 0; i < defeated.length; i++) {
          if (defeated[i]) {
            activeCount2++;
          }
        }
        continue;

      case 1:
        short newRoom = scriptCode[hintY++];
        short newPos = scriptCode[hintY++];
        gameState = 6;
        beginMoveAnimated(arg, newRoom, newPos);
        return;

      case 2:
        // resetDay skips its move animation while this is set.
        changingDay = true;
        // Zero makes tick re-seed lastTick from the new day's lineWidth, so the jump across days
        // is not charged to running timers.
        lastTick = 0;
        advanceTurn();
        setClock(dayIndex, 9, 0);
        dayDone = true;
        changingDay = false;

        short mapCode = (short) scriptCode[hintY++];
        openJournal(arg, mapCode);
        return;

      case 5:
        short current_x = (short) scriptCode[hintY++];
        short current_y = (short) scriptCode[hintY++];

        if (arg == -1) {
          for (int i = 0; i < 8; i++) {
            actors[i].stats[3] = current_x;
            actors[i].stats[4] = current_y;
          }
        } else {
          dialogTable[arg][3] = current_x;
          dialogTable[arg][4] = current_y;
        }

        continue;

      case 6:
        unlockTile(arg);
        continue;

      case 7:
        player.play(arg);
        hasAudioCue = true;
        continue;

      case 9:
        Piece.setSlotValue(scriptCode[hintY], (short) 0);
        hintY++;
        continue;

      case 8:
        // Java evaluates arguments left to right, so the first short is the slot and the second is
        // its value. Case 11 reads in the same order.
        Piece.setSlotValue(scriptCode[hintY++], scriptCode[hintY++]);
        continue;

      case 10:
        showTitle(scriptCode[hintY], scriptCode[hintY + 1]);
        Piece.eventB = 0;

        playTrack("/SFX_phone_ring");
        resumeMusic();

        Piece.enableItem3();
        hintY += 2;
        return;

      case 11:
        Piece.setFlag(scriptCode[hintY++], scriptCode[hintY++] == 1);
        continue;

      case 12:
        setClearOnLoad(arg == 0);
        continue;
      }
    }

    // -1 tells tick that the script ran off its end. An unknown opcode consumes only its own
    // short.
    hintY = -1;
  }

  private static void startScript(short[] ev) {
    hintY = 0;
    isDebug = true;
    scriptCode = ev;
    if (autoPlay)
      endBattle();
  }

  private static void startWave() {
    missionSlots = animationFrames[stageIndex];
    // The timers must be sized per slot before scanWaits, because condition 9 indexes them by
    // slot.
    stageDone = new boolean[missionSlots.length];
    for (int i = 0; i < stageDone.length; i++) {
      stageDone[i] = false;
    }
    timers = new long[missionSlots.length];
    for (int i = 0; i < timers.length; i++) {
      timers[i] = 0;
    }
    clearCounters();
    clearItems();
    for (int i = 0; i < 4; i++) {
      keyStack[i] = 0;
    }
    for (int i = 0; i < missionSlots.length; i++) {
      scanWaits(missionSlots[i][2], i);
      scanWaits(missionSlots[i][3], i);
    }
    chainIndex = 0;
    startScript(missionSlots[0][0]);
  }

  private static void checkHighScore() {
    if (isFullscreen)
      return;
    // cameraY builds up in ticks of 1000 per game minute, so it is stored in minutes. Scores are
    // kept per currentSkin.
    cameraY /= 1000;
    int resultScore = computeRemainingCost();
    if (resultScore > highScores[currentSkin][0]) {
      highScores[currentSkin][0] = resultScore;
      highScores[currentSkin][1] = cameraY;
      saveDefaultSlot();
      playTrack("/High_score");
      resumeMusic();
      resetScene();
    } else {
      disposeSprites();
    }
  }
  public static void updateRecord(int i1, int val) {
    // This only ever raises the value. Indices 2 and up also queue a trigger check, since
    // condition 6 compares against them.
    if (keyStack[i1] < val) {
      keyStack[i1] = val;

      if (i1 >= 2) {
        flagUpdate();
      }
    }
  }


  // counts actors that are not player controlled, match [typeId] and [groupId]
  // (-1 matches any) and whose current value passes [op] against [value]
  private static int countMatching(int typeId, int groupId, int op, int value) {
    int result = 0;

    for (int i = 0; i < 8; i++) {
      Piece p = actors[i];
      boolean matches = true;

      if (p.playerControlled)
        matches = false;
      if (typeId != -1)
        if (p.spawnX != typeId)
          matches = false;
      if (groupId != -1)
        if (p.spawnY != groupId)
          matches = false;

      if (matches)
        if (compareValues(p.getCurrent(), value, op))
          result++;
    }

    return result;
  }

  private static boolean compareValues(int cur, int target, int mode) {
    boolean result = false;
    switch (mode) {
    case 0:
      result = cur == target;
      break;
    case 1:
      result = cur >= target;
      break;
    case 2:
      result = cur <= target;
      break;
    }

    return result;
  }

  public static void selectItem(int itemId) {
    lastItem = itemId;
    int spaceFound = -1;
    boolean update = true;
    int itemByte;
    itemByte = itemId & 255;
    // A slot id of -1 marks an empty slot. A repeated item bumps its count, a new item takes the
    // first empty slot, and with no empty slot it is dropped.
    for (int i = 0; i < itemSlots.length && update; i++) {
      if (itemSlots[i][0] == itemByte) {
        itemSlots[i][1]++;
        update = false;
      }
      if (itemSlots[i][0] == -1 && spaceFound == -1)
        spaceFound = i;
    }
    if (update && spaceFound != -1) {
      itemSlots[spaceFound][0] = (byte) itemByte;
      itemSlots[spaceFound][1] = 1;
    }
    // itemOwners holds eight entries, one per actor, so cueCount cannot exceed it.
    cueCount = 0;
    for (int i = 0; i < 8; i++) {
      Piece p = actors[i];
      if (p.lastDir == cursorIndex) {
        itemOwners[cueCount] = p.spawnX;
        cueCount++;
      }
    }
    flagUpdate();
  }

  private static int getItemCount(int itemId) {
    int count = 0;
    int itemByte = itemId & 255;
    // This gives the count of the last matching slot, or 0 if the item is absent.
    for (int i = 0; i < itemSlots.length; i++)
      if (itemSlots[i][0] == itemByte)
        count = itemSlots[i][1];
    return count;
  }

  private static void clearItems() {
    for (int i = 0; i < itemSlots.length; i++) {
      itemSlots[i][0] = -1;
      itemSlots[i][1] = 0;
    }
    lastItem = 0;
    cueCount = 0;
  }

  private static void clearCounters() {
    for (int i = 0; i < 8; i++)
      for (int j = 0; j < columns; j++)
        counters[i][j] = 0;
  }

  // condition type 9 sets the script's timer
  private static void scanWaits(short[] ev, int scriptIndex) {
    if (ev == null || ev.length == 0)
      return;

    // Each step covers two shorts, plus one more for codes of 5 or less. For example, {0x0103, x,
    // y, 0x0900, 30} sets this slot's timer to 30 lineWidth units.
    for (int i = 0; i < ev.length; i += 2) {
      byte op = (byte) (ev[i] >> 8 & 0xFF);
      if (op == 9)
        timers[scriptIndex] = ev[i + 1];
      if (op <= 5)
        i++;
    }
  }

  public static int minRemaining() {
    int min = 0;
    for (int i = 0; i < timers.length; i++) {
      if (timers[i] != 0)
        min = (min == 0) ? (int) timers[i] : Math.min(min, (int) timers[i]);
    }

    return min;
  }

  private static void readLevel(DataInputStream in) throws IOException {
    // The calls follow the file layout. readTables also depends on frameCount set by readTiles.
    readTiles(in);

    readTimes(in);

    readSprites(in);

    readTables(in);

    readStages(in);
  }

  private static void readTiles(DataInputStream in) throws IOException {
    int items = in.readUnsignedByte();
    collisionRows = new byte[items][];
    stageIndex2 = new byte[items][];
    // Row 0 holds each room's leading count, and row i+1 holds the entry shorts of room i.
    arrowTargets = new short[items + 1][];
    arrowSteps = new short[items][];
    collisionMap = new boolean[items][];
    frameCount = 0;
    lockedRooms = new boolean[items][];
    arrowTargets[0] = new short[items];
    for (int i = 0; i < items; i++) {
      short count = in.readShort();
      // Each room has a short count, one ignored byte and an unsigned short entry count. Its
      // entries follow as byte, short, byte, short.
      in.readByte();
      int arLen = in.readUnsignedShort();
      collisionRows[i] = new byte[arLen];
      stageIndex2[i] = new byte[arLen];
      arrowTargets[i + 1] = new short[arLen];
      lockedRooms[i] = new boolean[arLen];
      arrowSteps[i] = new short[arLen];
      collisionMap[i] = new boolean[arLen];
      arrowTargets[0][i] = count;
      for (int j = 0; j < arLen; j++) {
        stageIndex2[i][j] = in.readByte();
        arrowTargets[i + 1][j] = in.readShort();
        collisionRows[i][j] = in.readByte();
        arrowSteps[i][j] = in.readShort();
        collisionMap[i][j] = false;
        // frameCount ends one above the largest unsigned value seen. For example, values 0, 3 and
        // 7 give 8, so any of them can index a lineData row.
        frameCount = Math.max(((stageIndex2[i][j] & 255) + 1), frameCount);
      }
    }
  }

  private static void readTables(DataInputStream in) throws IOException {
    lineData = new byte[8][frameCount];
    thresholds = new short[8];
    for (int i = 0; i < 8; i++) {
      in.read(lineData[i], 0, frameCount);
    }
    for (int i = 0; i < 8; i++) {
      thresholds[i] = in.readShort();
    }
    for (int i = 0; i < 8; i++) {
      actors[i].setCurrent((byte) in.readShort());
    }
  }

  private static void readTimes(DataInputStream in) throws IOException {
    int items = in.readUnsignedByte();
    int[] times = new int[items];
    for (int i = 0; i < items; i++) {
      times[i] = in.readInt();
    }
    palette = times;
  }

  private static void readSprites(DataInputStream in) throws IOException {
    int items = activeCount2 = in.readUnsignedByte();
    defeated = new boolean[items];
    dialogTable = new int[items][6];
    Piece.itemStats = new int[items][4];

    int[] stats, encounterStats = null;
    // The stream holds items+1 records: one per dialog entry and one for the first actor. The
    // other seven actors each get their own copy of the first actor's stats.
    for (int i = 0; i < items + 8; i++) {
      if (i < items) {
        stats = dialogTable[i];
      } else {
        int guardian = i - items;
        stats = new int[6];
        actors[guardian].stats = stats;
        if (encounterStats == null) {
          encounterStats = stats;
        }
      }

      if (i <= items) {
        int guard = in.readShort();
        int lower = in.readShort();
        int upper = in.readShort();
        int want = in.readShort();
        // want is clamped into [lower, upper]; lower 2, upper 5 and want 9 give 5. If lower
        // exceeds upper, upper wins.
        if (want < lower) {
          want = lower;
        }
        if (want > upper) {
          want = upper;
        }
        stats[5] = guard;
        stats[1] = lower;
        stats[3] = lower;
        stats[2] = upper;
        stats[4] = upper;
        stats[0] = want;
        if (i < items) {
          Piece.itemStats[i][1] = lower;
          Piece.itemStats[i][2] = upper;
          Piece.itemStats[i][0] = want;
          Piece.itemStats[i][3] = want;
        }
      } else {
        System.arraycopy(encounterStats, 0, stats, 0, 6);
      }
    }
  }

  // read all stage script data
  private static void readStages(DataInputStream in) throws IOException {
    int numLevels = in.readUnsignedByte();
    animationFrames = new short[numLevels][][][];
    levelGrid = new short[numLevels][];
    for (int i = 0; i < numLevels; i++) {
      int numStages = in.readUnsignedByte();
      animationFrames[i] = new short[numStages][][];
      levelGrid[i] = new short[numStages];
      for (int j = 0; j < numStages; j++) {
        short code = in.readShort();
        levelGrid[i][j] = code;
        // Each stage has five arrays. checkTriggers uses [0] as the start script, [1] as the
        // success script, [2] as the success conditions and [3] as the failure conditions. Each
        // length is an unsigned byte, so an array holds at most 255 shorts.
        animationFrames[i][j] = new short[5][];
        for (int c = 0; c < 5; c++) {
          int items = in.readUnsignedByte();
          animationFrames[i][j][c] = new short[items];
          for (int k = 0; k < items; k++) {
            animationFrames[i][j][c][k] = in.readShort();
          }
        }
      }
    }
  }

  public static void setTimeOffset(int len) {
    // Inside the current window, the window is extended by len*1000 ticks. Otherwise a new window
    // starts now.
    if (Piece.elapsedTicks >= Piece.timeStart && Piece.elapsedTicks < Piece.timeStart + Piece.timeWindow)
      Piece.timeWindow += len * 1000;
    else {
      Piece.timeStart = Piece.elapsedTicks;
      Piece.timeWindow = len * 1000;
      Piece.timeLimit = 800;
    }
    // The window end is capped at 535000*800/100 = 4,280,000 ticks. The product 428,000,000 still
    // fits in an int.
    Piece.timeWindow = Math.min(535000 * 800 / 100 - Piece.timeStart,
        Piece.timeWindow);
  }

  private static void setClock(int day, int time24, int minutes) {
    dayIndex = day;
    // Hours count from 9:00, so setClock(d, 9, 0) gives elapsedTicks 0 and clockMinutes 540.
    time24 -= 9;
    Piece.elapsedTicks = (time24 * 60 + minutes) * 1000;
    clockMinutes = 9 * 60 + (time24 * 60 + minutes);
    lineWidth = dayIndex * 9 * 60 + (time24 - 9) * 60 + minutes;
    dayDone = dayIndex == 0 ? true : false;
    dusk = false;
    Piece.timeWindow = 0;
    Piece.timeStart = 0;
  }

  private static void advanceClock(long delta) {
    if (delta == 0 || (gameState != 6 && gameState != 5))
      return;
    if (autoPlay && animState != 10 && animState != 12)
      return;
    // resolveHold() acts as a percentage, so 50 halves the time step.
    delta = resolveHold() * delta / 100;
    Piece.elapsedTicks += delta;
    cameraY += delta;
    int prevClockMinutes = clockMinutes;
    // Each minute is 1000 ticks past 9:00. 545 is 9:05 and 18*60 is 18:00.
    clockMinutes = 9 * 60 + Piece.elapsedTicks / 1000;
    if (clockMinutes <= 545 && prevClockMinutes == clockMinutes)
      resetDay();
    else if (clockMinutes >= 18 * 60 && player.phase == 0 && !checkPending && !isDebug && (!autoPlay || animState != 10)) {
      endDay();
      return;
    }
    int hour = clockMinutes / 60;
    int minute = clockMinutes - hour * 60;
    // A day spans 540 minutes, so lineWidth runs on across days; day 2 at 10:30 gives 1080+90 =
    // 1170.
    lineWidth = dayIndex * 9 * 60
        + (hour - 9) * 60 + minute;
  }

  private static void resetClock() {
    Piece.timeStart = 0;
    Piece.timeWindow = 0;
    Piece.timeLimit = 100;
  }

  private static void resetDay() {
    // dayDone limits the reset to once per day, while dusk is cleared either way.
    if (!dayDone) {
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          dayFlags[i][j] = (byte) 0;
        }
      }
      resetClock();
      dayDone = true;
      Piece.enableDraw();
      if (!changingDay)
        beginMoveAnimated(9, 214, 134);
    }
    dusk = false;
  }

}
