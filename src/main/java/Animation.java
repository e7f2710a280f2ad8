import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation extends RingNode {
   public int kind;
   private int group;
   private int frame;
   public int elapsed;
   public int direction;
   public int flags;
   private byte[] frameData;
   private byte[] visibleLayers;
   public byte shownCardCount;
   public byte[] shownCards;
   private Image[] images;
   public short[] rect;

   // Frame data per animation id, loaded once by loadFrames. The largest id in use is 30.
   private static byte[][][][] trackData = new byte[31][][][];
   private static byte[][][] cardData = new byte[31][][];
   private static byte[] imageCounts = new byte[31];
   private static Pool pool = new Pool(new Animation(), 24, 5);

   public Animation() {
      rect = new short[4];
   }

   public final RingNode spawn() {
      return new Animation();
   }

   private void clearImages() {
      images = null;
   }

   private void loadFrameBounds() {
      // pick bounding size from current direction's first frame header
      byte[] header = trackData[kind][4 * group + direction][0];
      short w = (short)(header[2] & 0xff);
      short h = (short)(header[3] & 0xff);
      rect[2] = w;
      rect[3] = h;
   }

   private void setupImages(byte[] cards, short[] origin) {
      byte id = (byte)kind;
      int numImages = imageCounts[id] & 0xff;

      images = new Image[numImages];

      short[] imageIds = new short[numImages];
      short[][] xyGroups = new short[numImages][4];

      for (int i = 0; i < numImages; i++) {
         imageIds[i] = -1;
      }

      if (cards == null) { // assemble default layer mapping
         // The default list holds every card except 0, as 1..n-1.
         cards = new byte[cardData[id].length - 1];
         for (byte i = 0; i < cards.length; i++) {
            cards[i] = i;
            cards[i] += 1; // skip card 0
         }
      }

      // One extra pass with cardIndex 0 always loads card 0, after the listed cards.
      for (int card = 0; card <= cards.length; card++) {
         byte cardIndex = 0;
         if (card != cards.length) {
            cardIndex = cards[card];
         }

         // Image slots are laid out card by card, (length-1)/2 slots per card. Example: if card 0
         // has length 5, card 1 starts at slot 2. Cards that are not listed keep id -1.
         short offset = 0;
         for (int skip = 0; skip < cardIndex; skip++) {
            offset += (cardData[id][skip].length - 1) / 2;
         }

         for (int part = 1; part < cardData[id][cardIndex].length - 1; part += 2) {
            imageIds[offset] = offset;
            xyGroups[offset][0] = (short)(cardData[id][cardIndex][part] & 0xff);
            xyGroups[offset][1] = (short)(cardData[id][cardIndex][part + 1] & 0xff);
            xyGroups[offset][2] = 255;
            xyGroups[offset][3] = 255;
            offset++;
         }
      }

      Game.loadSprites(id, images, imageIds, xyGroups, (byte)-1, origin);
   }

   public static Animation load(int index) {
      return load(index, null, null);
   }

   public static Animation load(int index, byte[] cards, short[] origin) {
      if (index == -1) {
         return null;
      }

      Animation anim = (Animation) pool.take();
      anim.kind = index;
      anim.group = 0;
      anim.frame = 0;
      anim.elapsed = 0;
      anim.direction = 0;
      anim.flags = 0;
      if (trackData[index] == null) {
         loadFrames(index);
      }

      anim.setupImages(cards, origin);
      // Sized to the number of non-zero cards, the most that setCards or addCard can store
      // without duplicates.
      anim.shownCards = new byte[cardData[index].length == 0 ? 0 : cardData[index].length - 1];
      // Must follow setupImages and the sprite load, because updateFrameData reads trackData and
      // the shownCards array.
      anim.setCards(cards);
      anim.loadFrameBounds();
      return anim;
   }

   /**
    * Reads "/an" + id (ids 1 to 9 zero-padded, like "/im" + id): an image count, the cards
    * (a length byte each), then the tracks: frame count, 4-byte header, layer-to-card table
    * (a length byte first) and per frame a duration byte and 3 bytes per layer.
    */
   private static void loadFrames(int id) {
      try {
         DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(((id > 0 && id < 10) ? "/an0" : "/an") + id));
         imageCounts[id] = (byte)in.read();
         cardData[id] = new byte[in.read()][];
         for (int c = 0; c < cardData[id].length; c++) {
            in.readFully(cardData[id][c] = new byte[in.read()]);
         }
         byte[][][] tracks = new byte[in.read()][][];
         for (int t = 0; t < tracks.length; t++) {
            byte[][] track = tracks[t] = new byte[2 + in.read()][];
            in.readFully(track[0] = new byte[4]);
            in.readFully(track[1] = new byte[in.read()]);
            for (int f = 2; f < track.length; f++) {
               in.readFully(track[f] = new byte[1 + 3 * track[1].length]);
            }
         }
         trackData[id] = tracks;
         in.close();
      } catch (Exception ex) {
      }
   }

   // Pieces mark their sprite rect dirty only when this is true; nothing turns it off.
   public static boolean isShown() {
      return true;
   }

   /**
    * Returns the animation to the pool and drops its images.
    */
   public final void free() {
      pool.give(this);
      this.clearImages();
   }

   public final boolean update(long dt) {
      if ((flags & 4) == 0) return false; // not running
      elapsed = (int)(elapsed + dt);
      int ticks = (frameData[0]&0xff); ticks *= 10;
      boolean moved = false;
      // Frame durations are stored in tens of milliseconds. Example: byte 5 with dt 120 advances
      // two frames and leaves elapsed at 20. A zero duration byte would keep this loop from ever
      // ending.
      while (elapsed > ticks) {
         moved = true;
         frame++;
         elapsed -= ticks;
         byte[][] frames = trackData[kind][4 * group + direction];
         // frames[0] is the header and frames[1] the layer-to-card table, so the frame count is
         // length - 2. At the end a play-once animation stops, and the frame always wraps to 0.
         if (frame == frames.length - 2) {
            if ((flags & 8) != 0) {
               flags &= ~0xC; // stop anim
               elapsed = 0;
            }
            frame = 0;
         }
         frameData = frames[2 + frame];
         ticks = (frameData[0]&0xff); ticks *= 10;
      }
      return moved;
   }

   public final void draw(Graphics g, int ox, int oy) {
      byte[] hdr = trackData[this.kind][4 * this.group + this.direction][0];
      this.rect[2] = (short)(hdr[2] & 0xff);
      this.rect[3] = (short)(hdr[3] & 0xff);
      int x = ox + hdr[0];
      int y = oy + hdr[1];
      flags &= ~2; // clear culled bit
      // The screen is 176x220. An off-screen sprite keeps its old rect position.
      if (x + this.rect[2] <= 0 || y + this.rect[3] <= 0 || x >= 176 || y >= 220) {
         return;
      }
      rect[0] = (short)x;
      rect[1] = (short)y;

      for (int i = 0; i < visibleLayers.length; i++) {
         // After the duration byte, each layer takes three bytes: image index, dx, dy. Image index
         // 255 means the layer is empty in this frame.
         int idx = 3 * visibleLayers[i] + 1;
         int imgIdx;
         if ((imgIdx = frameData[idx]&0xff) != 255) {
            // Anchor 20 is TOP|LEFT. Layers are placed from ox/oy; the header offset only affects
            // the bounds.
            g.drawImage(this.images[imgIdx], ox + frameData[idx+1], oy + frameData[idx+2], 20);
         }
      }

   }

   public final int hitTest(int ox, int oy, int w, int h) {
      // Returns 2 when culled, 1 on overlap (edges inclusive), 0 otherwise.
      if ((flags & 2) != 0) return 2; // culled
      if (rect[0] <= ox + w && rect[0] + rect[2] >= ox && rect[1] <= oy + h && rect[1] + rect[3] >= oy) {
         return 1;
      }
      return 0;
   }

   public final boolean isPlaying() {
      return (flags & 4) != 0;
   }

   public final void setDir(int dir) {
      direction = (byte)dir;
      this.updateFrameData();
   }

   public final void setGroup(int grp) {
      group = (byte)grp;
      frame = 0;
      elapsed = 0;
      this.updateFrameData();
   }

   public final void selectTrack(int f) {
      // Direction is written directly before setGroup, so the single updateFrameData uses the new
      // group, direction and frame 0 together. Example: f = 6 gives group 1, direction 2.
      direction = (byte)(f % 4);
      setGroup(f / 4);
      this.loadFrameBounds();
   }

   public final int getTrack() {
      return 4 * group + direction;
   }

   public final void playOnce(boolean tagged) {
      // Flag 4 means running and 8 means play once. Bit 32 marks a tagged run.
      flags |= 12; // running, play once
      if (tagged) {
         flags |= 32;
      }
      frame = 0;
      elapsed = 0;
   }

   public final void start() {
      // Leaves the animation running and looping from frame 0. Only the play-once bit is cleared.
      flags |= 4;
      flags &= ~8;
      elapsed = 0;
      frame = 0;
   }

   public final void restart() {
      playOnce(false);
   }

   public final void halt() {
      flags &= ~0xC; // stop anim
   }

   public final void setCards(byte[] cards) {
      if (cards == null) {
         shownCardCount = 0;
      } else {
         shownCardCount = (byte)cards.length;
         for (int i = 0; i < shownCardCount; i++) {
            this.shownCards[i] = cards[i];
         }
      }

      this.updateFrameData();
   }

   public final void addCard(int step) {
      int v = (step & 255);
      for (int i = 0; i < shownCardCount; i++) {
         if (shownCards[i] == v) return;
      }
      // There is no bounds check, so shownCards must have room for the new card.
      shownCards[shownCardCount] = (byte)v;
      ++shownCardCount;
      this.updateFrameData();
   }

   private void updateFrameData() {
      // Layers bound to card 0 are always shown. Any other layer is shown only when its card is in
      // shownCards. Setting k to shownCardCount ends the search at the first match.
      frameData = trackData[kind][4 * group + direction][2 + frame];
      byte[] index = trackData[kind][4 * group + direction][1];
      int count = 0;
      byte[] tmp = new byte[index.length];
      for (byte i = 0; i < index.length; i++) {
         if (index[i] == 0) {
            tmp[count++] = i;
         } else {
            for (int k = 0; k < shownCardCount; k++) {
               if (index[i] == shownCards[k]) {
                  tmp[count++] = i;
                  k = shownCardCount;
               }
            }
         }
      }
      visibleLayers = new byte[count];
      System.arraycopy(tmp, 0, visibleLayers, 0, count);
   }
}
