/*
 * Moves and animates one map object on a tile grid, where each tile is split into ten sub-steps
 * per axis and the tile centre is sub-step 5. Walks are planned by findPath, which backtracks
 * through a 10 by 10 flood grid into a byte list of direction codes (0 is -x, 1 is -y, 2 is +y, 3
 * is +x). updateMovement turns elapsed time into steps; tryStep spends them, crossing into a
 * neighbour tile when canMoveTo allows it and turning at each tile centre. Scripted units also run
 * the kind state machine in updateState: approach a target, play both animations, turn to face it,
 * then apply its effect. GameCanvas statics such as activeMover, the steering flags and
 * pendingRect are shared between units, and static helpers maintain the scene list and cell
 * occupancy.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Node {
   /**
    * Adds up the steps spent pushing against a blocked tile edge and resets to zero when a tile is
    * crossed; once it reaches 10, moveSteps cancels the walk.
    */
   public int blockedSteps;
   /**
    * Set to -1 by the constructor, and duplicate makes a real copy only when it is something other
    * than -1.
    */
   public int spawnId;

   /**
    * removeFromPool hands released units to this object through insertNode.
    */
   public static GameCanvas pool;

   /**
    * Id written into cellData by setCell; findNearby takes it from allocObjectSlot.
    */
   public short mapId;
   public boolean moving;
   public byte category;
   public byte tileX;
   public byte tileY;
   /**
    * Offset within the tile on each axis, kept in 0..9 by clampTile; 5 is the centre, where path
    * steps turn.
    */
   public byte subX;
   public byte subY;
   /**
    * For category 0 floor objects, setTarget sets 1 when a unit heads for the tile and updateState
    * sets 2 when it finishes there; category 5 data sets 1.
    */
   public byte state;
   /**
    * Movement speed in sub-steps per second; 0 stops time-driven movement.
    */
   public short delay;
   public Unit child;
   public boolean scripted;
   /**
    * On a target unit this picks the side to stand on: 0 is x-1, 1 is y-1, 2 is y+1 and 3 is x+1.
    */
   public byte action;
   public byte scriptA;
   public byte scriptB;
   public byte scriptC;
   public byte scriptD;
   public byte scriptE;
   public byte scriptF;
   public boolean isPlayer;
   public byte facing;
   /**
    * Index 0 holds the value, and addStat0 keeps it between index 3 and index 4.
    */
   public int[] stats;

   static {
      // Runs once when the class loads, passing a fresh Unit and 24 to the pool.
      pool = new GameCanvas(new Unit(0), 24);
   }


   // pool integration
   public Unit(int unused){ spawnId = -1; }
   public final Node createEmpty(){ return new Unit(0); }
   /**
    * A unit still carrying the constructor's -1 spawnId duplicates into a fresh empty Unit instead
    * of a copy.
    */
   public Node duplicate(){
      return spawnId != -1 ? this.copy() : this.createEmpty();
   }

   public void detachChild(){
      if(child!=null){ child.release(); child=null; }
   }

   /**
    * X is normalised before Y, so an X tile change is already applied when Y checks its neighbour.
    */
   public void updateSubOffsets(){
      subX = clampTile(subX,1,0);
      subY = clampTile(subY,0,1);
   }

   /**
    * Wraps value into 0..9, moving one tile per wrap if the neighbour is passable, otherwise
    * pinning at the edge. Example with dx=1: value -3 becomes 7 and the unit shifts left; if the
    * left tile is blocked, it becomes 0 and stays put. The value 12 becomes 2 with a shift right,
    * or 9 if that tile is blocked.
    */
   public byte clampTile(int value,int dx,int dy){
      while(value < 0){
         value += 10;
         if(GameCanvas.canMoveTo(tileX-dx, tileY-dy)){
            this.shift(-dx,-dy);
         } else {
            value = 0;
         }
      }
      while(value >= 10){
         value -= 10;
         if(GameCanvas.canMoveTo(tileX+dx, tileY+dy)){
            this.shift(dx,dy);
         } else {
            value = 9;
         }
      }
      return (byte)value;
   }

   /**
    * Steps are capped at 5, so a long frame never moves a unit more than half a tile.
    */
   public void moveSteps(int steps){
      if(steps > 5) steps = 5;
      int dx = 0;
      int dy = 0;
      // Cleared first so that, after the move, these hold the blocked cell only if tryStep hit
      // one.
      GameCanvas.checkpoint = 0;
      GameCanvas.rowOffset = 0;
      // Both tryStep calls return their carry argument in slot 0, so the X call passes 0 on and
      // steps becomes 0; the body runs once per call.
      while(steps != 0 && path != null){
         switch(path[direction]){
            case 0: dx = -steps; break;
            case 1: dy = -steps; break;
            case 2: dy = steps; break;
            case 3: dx = steps; break;
         }
         int[] result = this.tryStep(subX, dx, 1,0,steps,0);
         subX = (byte)result[1];
         int carry = result[0];
         result = this.tryStep(subY, dy, 0,1,steps,carry);
         steps = result[0];
         subY = (byte)result[1];
      }

      // Ten or more blocked steps with no tile crossed give up the walk and free the unit to try
      // something else.
      if(blockedSteps >= 10){
         cancel();
         blockedSteps = 0;
      }
   }

   /**
    * Returns {carry, new offset} for one axis. A crossing below 0 or to 10 or more moves to the
    * neighbour tile and restarts at 9 or 0; if blocked, the offset stays and the blocked cell goes
    * into checkpoint and rowOffset. Passing the centre snaps to 5 and starts the next path
    * direction, and any distance left over is dropped.
    */
   public int[] tryStep(int sub,int delta,int stepX,int stepY,int steps,int carry){
      int[] result = new int[2];
      result[0] = carry;
      result[1] = sub;
      if(delta==0) return result;

      // Example: sub 2 with delta -4 gives -2, so a passable tile on the minus side is entered at
      // offset 9.
      if(sub + delta < 0){
         if(GameCanvas.canMoveTo(tileX-stepX, tileY-stepY)){
            this.shift(-stepX,-stepY);
            result[1] = 9;
            blockedSteps=0;
         } else {
            blockedSteps += steps;
            GameCanvas.checkpoint = tileX-stepX;
            GameCanvas.rowOffset = tileY-stepY;
         }
         return result;
      }

      if(sub + delta >= 10){
         if(GameCanvas.canMoveTo(tileX+stepX, tileY+stepY)){
            this.shift(stepX,stepY);
            result[1] = 0;
            blockedSteps=0;
         } else {
            blockedSteps += steps;
            GameCanvas.checkpoint = tileX+stepX;
            GameCanvas.rowOffset = tileY+stepY;
         }
         return result;
      }

      // Example: sub 3 with delta +4 would reach 7, but it stops at 5 so the turn happens exactly
      // at the centre.
      if(sub > 5 && sub + delta <= 5){
         result[1] = 5;
         this.advancePathStep();
         return result;
      }
      if(sub < 5 && sub + delta >= 5){
         result[1] = 5;
         this.advancePathStep();
         return result;
      }

      this.nudge(delta*stepX, delta*stepY);
      // One of stepX and stepY is 0, so this reads back whichever offset the nudge changed.
      result[1] = this.subX*stepX + this.subY*stepY;
      return result;
   }

   /**
    * Requires a non-null path. Stepping past the last entry ends the walk; otherwise the new
    * direction is passed to the child sprite.
    */
   public void advancePathStep(){
      direction++;
      if(path.length == direction){
         path = null;
         moving = false;
         return;
      }
      sendToChild(path[direction]);
   }

   /**
    * Returns the direction codes from start to target, with an empty array when the target is
    * unreachable or is the start itself. One extra leading step per axis may be added so the unit
    * first reaches the tile centre.
    */
   public byte[] findPath(int fromX,int fromY,int toX,int toY){
      byte[][] grid = new byte[10][10];
      GameCanvas.setupFlood(mapId, state, fromX,fromY,21, grid, 0,0,fromX,fromY,0,false,false);
      // The start cell is forced to 21, and the backtrack counts moves against that value.
      grid[fromX][fromY] = 21;
      int x = toX - 0;
      int y = toY - 0;
      if(grid[x][y]==0){
         return new byte[0];
      }
      byte step;
      // A target cell holding v needs 21 - v moves; for example v = 18 gives three entries, and
      // the start cell (21) gives none.
      byte[] steps = new byte[(step = (byte)(20 - grid[x][y])) + 1];

      // Walks back from the target, each time to a neighbour holding one more, and fills the array
      // from the end. Each code is the move from that neighbour into the current cell.
      for(; step >= 0 && grid[x][y] != 0; step--){
         byte value = grid[x][y];
         if(x != 0 && value == grid[x-1][y]-1){
            steps[step] = 3; x--;
         } else if(x != 9 && value == grid[x+1][y]-1){
            steps[step] = 0; x++;
         } else if(y != 0 && value == grid[x][y-1]-1){
            steps[step] = 2; y--;
         } else if(y != 9 && value == grid[x][y+1]-1){
            steps[step] = 1; y++;
         }
      }

      // When the unit is off-centre in X, a move toward the centre may be put first, because the
      // first path move would otherwise end at this tile's own centre and leave the unit one tile
      // short.
      byte extra = -1;
      if(subX != 5){
         byte first = -1;
         int k = 0;
         // Stops at the first horizontal code; with none, first holds the last entry, or -1 for an
         // empty path.
         while(k < steps.length && first != 3 && first != 0){
            first = steps[k];
            ++k;
         }
         // Only the case where the first +x move would pass the centre inside this tile needs the
         // extra step. Starting past the centre, that move already crosses into the next tile.
         if(first == 3){
            if(subX < 5){ extra = 3; }
         } else if(first == 0){
            if(subX > 5){ extra = 0; }
         } else {
            // With no horizontal move in the path, the unit just steps toward the centre, for
            // example subX 2 with path [1,1] becomes [3,1,1].
            if(subX < 5){ extra = 3; }
            else if(subX > 5){ extra = 0; }
         }

         if(extra != -1){
            byte[] longer = new byte[steps.length+1];
            for(k = 0; k < steps.length; k++){
               longer[k+1] = steps[k];
            }
            longer[0] = extra;
            steps = longer;
         }
      }

      // Same adjustment for Y using codes 2 and 1; it runs after X, so a Y extra step ends up
      // first.
      extra = -1;
      if(subY != 5){
         byte first = -1;
         int k = 0;
         while(k < steps.length && first != 2 && first != 1){
            first = steps[k];
            ++k;
         }
         if(first == 2){
            if(subY < 5){ extra = 2; }
         } else if(first == 1){
            if(subY > 5){ extra = 1; }
         } else {
            if(subY < 5){ extra = 2; }
            else if(subY > 5){ extra = 1; }
         }

         if(extra != -1){
            byte[] longer = new byte[steps.length+1];
            for(k = 0; k < steps.length; k++){
               longer[k+1] = steps[k];
            }
            longer[0] = extra;
            steps = longer;
         }
      }

      return steps;
   }

   /**
    * Always advances the child animation; movement runs only while moving with a nonzero delay.
    * Returns whether anything changed, and refreshes the view if so.
    */
   public boolean updateMovement(long dt){
      boolean changed = false;
      if(child != null){
         changed = child.advanceFrame(dt);
      }
      if(moving && delay != 0){
         elapsed = (int)(elapsed + dt);
         // Example: delay 15 and 100 ms give 1 step; elapsed loses 1*1000/15 = 66 and keeps 34 ms
         // for the next frame.
         int steps = delay * elapsed / 1000;
         elapsed -= steps*1000/delay;
         if(steps != 0){
            this.moveSteps(steps);
            changed = true;
         }
      }
      if(changed) refreshView();
      return changed;
   }

   public void drawWithChild(Graphics g, int x, int y){
      if(child != null){
         // Projects the sub-offsets isometrically; subX 5 and subY 5 add 12 to x and 6 to y. The
         // overlay gets these shifted coordinates only when a child exists.
         x = x + 12 + 12*subX/10 - 12*subY/10;
         y = y + 6*subX/10 + 6*subY/10;
         child.draw(g, x, y);
      }
      this.drawOverlay(g, x, y);
   }

   /**
    * Cell occupancy is updated only when pathLength is not -1, and it must happen before tileX and
    * tileY change because setCell clears the old cell.
    */
   public void moveTo(int x,int y){
      if(pathLength != -1){
         setCell(mapId, tileX, tileY, (short)x, (short)y);
      }
      tileX = (byte)x;
      tileY = (byte)y;
      refreshView();
   }

   public void setSubOffset(int x,int y){
      subX = (byte)x;
      subY = (byte)y;
      refreshView();
   }

   /**
    * Same ordering as moveTo: the old cell is cleared before the coordinates move.
    */
   public void shift(int dx,int dy){
      if(dx!=0 || dy!=0){
         if(pathLength != -1){
            setCell(mapId, tileX, tileY, (short)(tileX+dx), (short)(tileY+dy));
         }
         tileX += dx;
         tileY += dy;
         refreshView();
      }
   }

   /**
    * Offsets may leave 0..9 here; updateSubOffsets wraps them back, changing tile where passable.
    */
   public void nudge(int dx,int dy){
      if(dx!=0 || dy!=0){
         subX += dx;
         subY += dy;
         updateSubOffsets();
         refreshView();
      }
   }

   public void sendToChild(byte dir){
      if(child != null){
         child.setDirection(dir);
      }
      refreshView();
   }

   /**
    * Marks the sprite's current rectangle dirty before updating the tile, so the area it last
    * covered is also redrawn.
    */
   public void refreshView(){
      if(child!=null && GameCanvas.canRunOnDevice()){
         GameCanvas.markDirty(child.rect[0], child.rect[1], child.rect[2], child.rect[3]);
      }
      GameCanvas.propagateVisibility(tileX, tileY, false);
   }

   public void redrawTile(){
      GameCanvas.propagateVisibility(tileX, tileY, false);
   }

   /**
    * Table layout: [0] is passed to create, [1] is the group count, and each group is a count
    * followed by that many entries, with an origin block after the last group. Example: [t, 2, 2,
    * a, b, 1, c, ...] puts group 0's count at 2, group 1's count at 5 and the origin count at 7.
    */
   public void setAnimTable(short[][][] tables,int index){
      short[] table = tables[category][pathLength];
      short total = 0;
      short pos = 1;
      short start = 0;
      for(int i = 0; i < table[1]; i++){
         short countPos = (short)(pos + 1);
         if(index == i) start = countPos;
         total += table[countPos];
         pos = (short)(countPos + table[countPos]);
      }

      short originPos = (short)(pos + 1);
      // Sized by the sum of all group counts, which is always enough for the chosen group.
      byte[] layers = new byte[total];
      short layerCount = 0;
      short cursor = start;
      short entries = table[start];

      // Keeps the distinct entries of the chosen group in first-seen order.
      for(int i = 0; i < entries; i++){
         cursor++;
         boolean seen = false;
         for(int k = 0; k < layerCount; k++){
            if(table[cursor] == layers[k]){
               seen = true;
               break;
            }
         }
         if(!seen){
            layers[layerCount] = (byte)table[cursor];
            layerCount++;
         }
      }

      byte[] unique = new byte[layerCount];
      System.arraycopy(layers,0,unique,0,layerCount);

      short[] origin = new short[table[originPos]];
      for(int i = 0; i < table[originPos]; i++){
         // Each origin value joins a high byte and a low byte from two entries; for example 1 and
         // 44 give 300.
         origin[i] = (short)(table[originPos + 1 + 2*i] << 8 & '\uff00' | table[originPos + 2*i + 2] & 255);
      }

      // The old sprite is released before the new one replaces it.
      if(child != null){
         child.release();
      }

      child = create(table[0], unique, origin);
   }

   /**
    * Returns 2, meaning out of range, when the unit lies before minX or minY or has no sprite;
    * otherwise the sprite's collide result decides.
    */
   public int hitTest(int ox,int oy,int w,int h,int minX,int minY){
      if(minX > tileX || minY > tileY) return 2;
      if(child != null){
         return child.collide(ox, oy, w, h);
      }
      return 2;
   }

   public void startPathTo(int x,int y){
      path = this.findPath(tileX, tileY, x, y);
      direction = -1;
      moving = true;
      // direction starts at -1 so this call moves to entry 0, or clears an empty path at once.
      this.advancePathStep();
   }

   public void stop(){
      this.removeFromPool();
   }

   /**
    * Stops all movement and drops the sprite as it returns the unit to the pool.
    */
   public void removeFromPool(){
      pool.insertNode(this);
      this.detachChild();
      this.path=null;
      moving=false;
      delay=0;
   }

   /**
    * Categories 0 and below and 5 never animate, 1 always does, and the others look up their rule
    * row, where -1 means no animation.
    */
   public boolean hasAnimation(){
      if(category <= 0) return false;
      if(category == 5) return false;
      if(category == 1) return true;
      return GameCanvas.ruleRows[category][pathLength][0] != -1;
   }

   /**
    * Scripted units run the interaction state machine, which calls updateMovement itself; the
    * others only move.
    */
   public boolean updateAny(long dt){
      return scripted ? this.updateState(dt) : this.updateMovement(dt);
   }

   public int getAnimValue(){
      return (category > 0 && category != 1) ? GameCanvas.ruleRows[category][pathLength][0] : 0;
   }

   public void applyState(){
      // Packs the category into the high byte; for example category 2 with pathLength 3 selects
      // 515.
      GameCanvas.selectUnit((category << 8) + pathLength);
   }

   /**
    * Copies the unit's rule bytes into fields according to its category; categories outside 0, 1,
    * 2, 4 and 5 take nothing.
    */
   public void applyCategoryData(){
      byte[] data = GameCanvas.ruleBytes[category][pathLength];

      switch(category){
         case 0:
            if(child != null){
               child.setFrame(data[0]);
            }
            break;

         // A category 1 unit becomes scripted and idle, and the shared steering and active-target
         // state is reset for it.
         case 1:
            scriptE = data[0];
            scriptF = data[1];
            kind = 0;
            isPlayer=false;
            GameCanvas.steerActive=false;
            GameCanvas.steerPressed=false;
            facing = -1;
            GameCanvas.bestScore2 = 0;
            GameCanvas.activeMover = null;
            scripted=true;
            return;

         case 2:
         case 4:
            action = data[0];
            scriptA = data[1];
            scriptB = data[2];
            scriptC = data[3];
            // Category 4 gets its delta list in path and reads only four bytes; category 2 also
            // reads the fifth byte, its level number, into scriptD.
            if(category == 4){
               path = GameCanvas.rulePairs[pathLength];
               break;
            }

            scriptD = data[4];
            break;

         case 5:
            scriptD = data[0];
            action = data[1];
            state = 1;
            break;
      }

   }

   public void drawOverlay(Graphics g, int x, int y){
      // During kind 7, the menu sprite is drawn above the unit and its rectangle is kept so
      // updateState can clear it when the timer runs out.
      if(scripted && kind == 7){
         x = child.rect[0] + child.rect[2]/2;
         y = child.rect[1];
         GameCanvas.menuUnit.draw(g, x, y);
         GameCanvas.pendingRect = GameCanvas.menuUnit.rect;
      }
      if(GameCanvas.selectionPending && GameCanvas.selectedUnit != null && equals(GameCanvas.selectedUnit)){
         int cursorX;
         int cursorY;
         // Without a sprite, the cursor uses the same isometric offset as drawWithChild.
         if(child != null){
            cursorX = child.rect[0] + child.rect[2]/2;
            cursorY = child.rect[1];
         } else {
            cursorX = x + (12 + 12*this.subX/10 - 12*this.subY/10);
            cursorY = y + (6*this.subX/10 + 6*this.subY/10);
         }
         GameCanvas.cursorUnit.draw(g, cursorX, cursorY);
      }
   }

   /**
    * Buffers are set up around the table load except in game state 7; group 0 is always chosen.
    */
   public void enterState(){
      boolean buffered = GameCanvas.gameState != 7;
      if(buffered) GameCanvas.initBuffers();
      setAnimTable(GameCanvas.ruleTables, 0);
      if(buffered) GameCanvas.releaseBuffers();
   }

   /**
    * Return value says whether the unit needs redrawing. Kinds: 0 idle, 1 walking to activeMover,
    * 2 playing interaction animations, 3 applying the result, 4 walking with no target, 7 timed
    * menu overlay.
    */
   public boolean updateState(long dt){
      boolean changed = false;
      if(isPlayer && kind==0){
         // A player who was steering but had no steer call since the last update goes back to the
         // idle animation.
         if(dt != 0 && GameCanvas.steerActive && !GameCanvas.steerPressed){
            GameCanvas.steerActive = false;
            child.setGroup(0);
            child.stopAnim();
            changed = true;
         }
         child.advanceFrame(dt);
         // Cleared every update, so walking continues only while steer keeps being called.
         GameCanvas.steerPressed = false;
         return changed;
      }

      changed = updateMovement(dt);

      switch(kind){
         // Kind 1 ends when the walk stops. Both sprites then start their interaction animation,
         // and the target uses frame 1 + scriptE when its scriptC is 1.
         case 1:
            if(GameCanvas.isBattleOver) break;
            if(!this.moving){
               refreshView();
               child.setFrame(GameCanvas.activeMover.scriptB);
               if(GameCanvas.activeMover.child != null){
                  int targetFrame = 1;
                  if(GameCanvas.activeMover.scriptC==1){ targetFrame = 1 + scriptE; }
                  GameCanvas.activeMover.refreshView();
                  GameCanvas.activeMover.child.setFrame(targetFrame);
                  GameCanvas.activeMover.child.startAnim(false);
               }
               child.startAnim(false);
               delay = 0;
               kind = 2;
            }
            GameCanvas.moved = true;
            break;

         case 2:
            // Waits until neither this sprite nor the target's is still playing.
            if(child.isActive() || GameCanvas.activeMover.child != null && GameCanvas.activeMover.child.isActive()){
               break;
            }
            if(GameCanvas.activeMover.child != null){
               GameCanvas.activeMover.refreshView();
               GameCanvas.activeMover.child.setFrame(0);
            }
            kind = 3;
            byte faceDir = 0;
            // Faces the opposite way to the side the unit stands on; action 0 places it at x-1, so
            // it faces 3, which is +x.
            switch(GameCanvas.activeMover.action){
               case 0: faceDir = 3; break;
               case 1: faceDir = 2; break;
               case 2: faceDir = 1; break;
               case 3: faceDir = 0; break;
            }
            this.refreshView();
            child.setGroup(0);
            this.sendToChild(faceDir);
            child.stopAnim();
            break;

         // Effects apply only for the player and only when the battle is not over: category 2
         // targets add time and load level scriptD, and category 4 targets apply their delta list
         // and state.
         case 3:
            GameCanvas.steerPressed = false;
            if(!GameCanvas.isBattleOver){
               kind = 0;
               if(isPlayer){
                  switch(GameCanvas.activeMover.category){
                     case 2: {
                        byte level = GameCanvas.activeMover.scriptD;
                        GameCanvas.addTime(GameCanvas.activeMover.scriptA);
                        GameCanvas.enterLevel(level);
                        break;
                     }
                     case 4:
                        GameCanvas.applyDeltas(GameCanvas.activeMover.path);
                        GameCanvas.addTime(GameCanvas.activeMover.scriptA);
                        GameCanvas.activeMover.applyState();
                        break;
                  }
                  GameCanvas.refreshTarget();
               }
            }

            short tileType;
            Unit tileObject;
            // A category 0 floor object under the unit is marked 2, following the 1 set when the
            // walk began.
            if((tileType = GameCanvas.getTileType(tileX, tileY)) != 0 && (tileObject = GameCanvas.getObject(tileType)).category == 0){
               tileObject.state = 2;
            }
            GameCanvas.activeMover = null;
            break;

         // bestScore2 counts down in milliseconds from the 3800 set by startAction; at zero the
         // overlay's area is redrawn and dropped.
         case 7:
            GameCanvas.bestScore2 = (int)(GameCanvas.bestScore2 - dt);
            if(GameCanvas.bestScore2 <= 0){
               GameCanvas.bestScore2 = 0;
               kind = 0;
               changed = true;
               GameCanvas.markDirty(GameCanvas.pendingRect[0], GameCanvas.pendingRect[1], GameCanvas.pendingRect[2], GameCanvas.pendingRect[3]);
               GameCanvas.pendingRect = null;
            }
            break;
      }

      return changed;
   }

   public void enableControl(){ isPlayer=true; }

   public int getAnimDuration(){ return GameCanvas.ruleRows[1][pathLength][0]; }

   public void startAction(int step){
      GameCanvas.bestScore2 = 3800;
      kind=7;
      GameCanvas.menuUnit.setPath((byte[])null);
      GameCanvas.menuUnit.addPathStep(step);
      GameCanvas.pendingRect = GameCanvas.menuUnit.rect;
   }

   /**
    * Only non-player units or an idle player can take a target. The unit walks to the cell on the
    * side given by the target's action, and if that cell can't be reached the request is
    * cancelled.
    */
   public void setTarget(Unit target){
      if(!isPlayer || kind==0){
         int x = target.tileX;
         int y = target.tileY;
         switch(target.action){
            case 0: x--; break;
            case 1: y--; break;
            case 2: y++; break;
            case 3: x++; break;
         }

         short tileType;
         Unit tileObject;
         if((tileType = GameCanvas.getTileType(x, y)) != 0 && (tileObject = GameCanvas.getObject(tileType)).category == 0){
            tileObject.state = 1;
         }

         startMove(x, y);
         GameCanvas.activeMover = target;
         // An unreachable cell leaves path null, so standing on the cell already is checked
         // separately.
         if(path != null || tileX == x && tileY == y){
            kind = 1;
            if(isPlayer){
               GameCanvas.clearSelection();
            }
         } else {
            cancel();
         }
      }
   }

   /**
    * Acts only from idle. A successful start uses 15 sub-steps per second, or 22 for the player,
    * and switches the sprite to its walking group.
    */
   public void startMove(int x,int y){
      if(kind != 0) return;
      startPathTo(x, y);
      kind = 4;
      if(this.moving){
         delay = 15;
         if(isPlayer) delay = 22;
         child.setGroup(1);
         child.stopAnim();
      }
   }

   /**
    * Direction codes match the path codes, and a diagonal input ends facing the Y direction
    * because it is set last.
    */
   public void steer(int dx,int dy){
      if(isPlayer && kind==0){
         if(dx < 0) child.setDirection(0);
         if(dx > 0) child.setDirection(3);
         if(dy < 0) child.setDirection(1);
         if(dy > 0) child.setDirection(2);
         this.nudge(dx, dy);
         GameCanvas.steerPressed = true;
         if(!GameCanvas.steerActive){
            GameCanvas.steerActive = true;
            child.setGroup(1);
            child.stopAnim();
         }
         refreshView();
         return;
      }
   }

   /**
    * Called by moveSteps after repeated blocking and by setTarget when no route exists, so
    * activeMover is released as well.
    */
   public void cancel(){
      // Every unit returns to idle, so a unit that gave up its target can start a new move.
      kind=0;
      GameCanvas.activeMover = null;
      if(child != null){
         child.setGroup(0);
         child.stopAnim();
      }
   }

   public int getStat0(){ return stats[0]; }
   public void setStat0(byte value){ stats[0]=value; }

   /**
    * Example: value 8, delta 5 and maximum 10 leave 10.
    */
   public void addStat0(byte delta){
      stats[0] += delta;
      if(stats[0] < stats[3]) stats[0]=stats[3];
      if(stats[0] > stats[4]) stats[0]=stats[4];
   }

   /**
    * Places this unit on the first passable category 5 spot that matches. flagged needs scriptD 1
    * and an exact action match; otherwise scriptD 0 is needed, with wanted -2 matching any action.
    */
   public void findNearby(boolean flagged,int wanted){
      int[] candidates = GameCanvas.findObjectsOfType(5);
      int found = -1;
      if(candidates != null){
         for(int i = 0; i < candidates.length && found == -1; i++){
            boolean matches = false;
            Unit candidate = GameCanvas.getObject(candidates[i]);
            if(flagged){
               if(candidate.scriptD==1 && candidate.action==wanted){
                  matches = true;
               }
            } else if(candidate.scriptD==0 && (wanted==-2 || candidate.action==wanted)){
               matches = true;
            }
            if(matches & GameCanvas.canMoveTo(candidate.tileX, candidate.tileY)){
               found = i;
            }
         }
      }

      if(found != -1){
         Unit spot = GameCanvas.getObject(candidates[found]);
         // A new slot id is taken before moveTo, so setCell writes that id into the spot's cell.
         mapId = GameCanvas.allocObjectSlot(this);
         moveTo(spot.tileX, spot.tileY);
         setSubOffset(5,5);
         facing = (byte)GameCanvas.faction;
         kind = 0;
         if(child == null){
            enterState();
         }
         child.setGroup(0);
         child.stopAnim();
         delay = 0;
         path = null;
         refreshView();
         // Faces +y when scriptF is 0 or pathLength is 4; otherwise the sprite keeps its
         // direction.
         if(scriptF==0 || pathLength==4){
            sendToChild((byte)2);
         }
      }
   }

   public static void updateAll(){
      // The bound is inclusive, so the slot at highestSlot is refreshed too.
      for(int slot = 0; slot <= GameCanvas.highestSlot; slot++){
         if(GameCanvas.objectUsed[slot]){
            GameCanvas.allUnits[slot].refreshView();
         }
      }
   }

   public static void collectActive(){
      // Rebuilt as a packed array of the units in used slots; sceneCount is the number of valid
      // entries.
      GameCanvas.sceneObjects = new Unit[GameCanvas.highestSlot+1];
      GameCanvas.sceneCount=0;
      for(int slot = 0; slot <= GameCanvas.highestSlot; slot++){
         if(GameCanvas.objectUsed[slot]){
            GameCanvas.sceneObjects[GameCanvas.sceneCount] = GameCanvas.allUnits[slot];
            GameCanvas.sceneCount++;
         }
      }
      // sceneList is made only once, sized to the scene count at its first build.
      if(GameCanvas.sceneList == null){
         GameCanvas.sceneList = new Unit[GameCanvas.sceneCount];
         GameCanvas.sceneListSize=0;
      }
   }

   /**
    * Objects with a nonzero hit leave the scene list, and only result 1 also adds the object and
    * redraws its tile. An object returning 0 stays for the next pass.
    */
   public static void processHits(int ox,int oy,int w,int h,int minX,int minY){
      for(int i = 0; i < GameCanvas.sceneCount; i++){
         int hit = 0;
         if((hit = GameCanvas.sceneObjects[i].hitTest(ox, oy, w, h, minX, minY)) != 0){
            if(hit == 1){
               GameCanvas.addObject(GameCanvas.sceneObjects[i]);
               GameCanvas.sceneObjects[i].redrawTile();
            }
            // The last entry fills the gap and i steps back, so that moved object is tested too.
            GameCanvas.sceneObjects[i] = GameCanvas.sceneObjects[GameCanvas.sceneCount-1];
            GameCanvas.sceneCount--;
            i--;
         }
      }
   }

   /**
    * Loads resources and resets game globals in a fixed order, then chooses state 6 when resuming
    * a save or 4 for a new game.
    */
   public static void initGame(boolean resume){
      GameCanvas.pushState();
      GameCanvas.initBuffers();
      GameCanvas.initResources();
      GameCanvas.addProgress(1);
      GameCanvas.loadPack(3);
      GameCanvas.addProgress(25);
      GameCanvas.addProgress(7);
      GameCanvas.setClock(0,9,0);
      GameCanvas.elapsedSec = 0;
      GameCanvas.resetAnim();
      GameCanvas.initView();
      GameCanvas.loadLevel(GameCanvas.mapData, GameCanvas.levelInts);
      GameCanvas.initUnits();
      GameCanvas.addProgress(2);
      GameCanvas.random = new Random();
      GameCanvas.initGameState();
      GameCanvas.loadSaveData(GameCanvas.frameIndex);
      GameCanvas.addProgress(2);
      GameCanvas.faction = -1;
      GameCanvas.addProgress(13);
      GameCanvas.ammo = 0;
      GameCanvas.addProgress(9);
      GameCanvas.active = false;
      GameCanvas.needsHelp = true;
      GameCanvas.tipShown=true;
      GameCanvas.introPending = false;
      GameCanvas.setSelectedUnit((Unit)null);
      GameCanvas.clearSelection();
      int nextState;
      if(resume){
         GameCanvas.loadSlot(0);
         // faction holds the saved level after loadSlot; it is passed to enterLevel, and scrollY
         // is copied into faction.
         int savedFaction = GameCanvas.faction;
         GameCanvas.faction = GameCanvas.scrollY;
         GameCanvas.enterLevel(savedFaction);
         GameCanvas.initStage();
         nextState = 6;
      } else {
         GameCanvas.initStage();
         nextState = 4;
      }
      GameCanvas.gameState = nextState;
      GameCanvas.resetTimers();
   }

   /**
    * Category 1 objects occupy layer 6 and all others layer 5. The old cell is cleared only if it
    * still holds this id, so a unit that moved in since is not wiped.
    */
   public static void setCell(short id,short oldX,short oldY,short newX,short newY){
      int layer = 5;
      if(GameCanvas.getObject(id).category == 1){
         layer = 6;
      }
      if(GameCanvas.cellData[oldY][oldX][layer] == id){
         GameCanvas.cellData[oldY][oldX][layer] = 0;
      }
      GameCanvas.cellData[newY][newX][layer] = (byte)id;
   }

   public static void clearScreen(){
      Graphics g = GameCanvas.backBuffer2.getGraphics();
      g.setColor(16777181);
      // The clip keeps the fill to the 128 by 140 area at the buffer's origin.
      g.setClip(0,0,128,140);
      g.fillRect(0,0,128,140);
   }
}
