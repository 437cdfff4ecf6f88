package unnamed;

import app.game.DisplayController;
import app.store.ByteUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads a map stream on the calling thread while a second thread runs a progress bar, and
 * afterwards serves tile lookups, camera scrolling, tile animation and grid path search.
 */
public final class MapLoader implements Runnable {
   String mapName = "";

   // map grid dimensions
   int cols;
   int rows;

   // tile cell data, one byte per cell; negative values are blocked
   byte[][] tiles;

   Image[] tileImages;
   byte[] tileHeights;

   // animated tile frames
   Image[][] animFrames;
   byte[][] animState;

   GameCanvas game;

   // current scroll position in tiles
   int tileX;
   int tileY;

   // number of tile columns/rows that fit on the camera viewport
   int viewCols = 8;
   int viewRows = 8;

   private int screenWidth;
   private int screenHeight;

   // total map size in pixels (24px per tile)
   int pixelWidth;
   int pixelHeight;

   private DataInputStream input;

   int openedTile = -1;

   byte[][] reachMap;

   int pixelOffsetY;
   int pixelOffsetX;

   private long lastAnimTime;

   MapLoader(String name, GameCanvas game) {
      try {
         this.game = game;
         this.screenWidth = game.screenWidth;
         this.screenHeight = game.screenHeight;

         // The thread is started before readMap so it can poll how much of this stream is left
         // and draw progress while the header and tiles are read.
         this.input = new DataInputStream(GameCanvas.openResource(this.game.getClass(), new StringBuffer().append("/map/").append(name).append(".me").toString()));
         (new Thread(this)).start();

         // Fields are only filled when checkIntegrityA returns false; otherwise tileImages stays
         // null and the next lines fail.
         this.readMap();

         Image overlay = DisplayController.loadImage("/map/16.png");
         // The last tile slot always ends up holding the overlay image, replacing whatever tileset
         // frame was copied there.
         int lastIndex = this.tileImages.length - 1;

         if(this.tileImages != null && lastIndex < this.tileImages.length) {
            this.tileImages[lastIndex] = overlay;
         }

         // Minus binds tighter than the OR, so 40 images give 39 | 0x80 = 167, the last index with
         // the high bit set.
         this.openedTile = this.tileImages.length - 1 | 0x80;
         // Tiles are 24 pixels square, so 20 columns give 480 pixels.
         this.pixelWidth = this.cols * 24;
         this.pixelHeight = this.rows * 24;

         this.tileHeights = new byte[this.tileImages.length];

         // Every slot must hold an image by now or getHeight throws; heights above 127 wrap
         // negative in the byte cast.
         for(int index = 0; index < this.tileHeights.length; ++index) {
            this.tileHeights[index] = (byte)this.tileImages[index].getHeight();
         }

      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Out-of-range cells are ignored; the tile value is truncated to a byte, so values of 128 and
    * above read back negative, which the path search treats as blocked.
    */
   public final void setTile(int col, int row, int tile) {
      if(col >= 0 && col < this.cols && row >= 0 && row < this.rows) {
         this.tiles[row][col] = (byte)tile;
      }

   }

   /**
    * Two extra tiles cover the partly visible columns and rows at the edges, e.g. 240 pixels give
    * 240 / 24 + 2 = 12.
    */
   public final void setViewSize(int width, int height) {
      this.viewCols = width / 24 + 2;
      this.viewRows = height / 24 + 2;
   }

   public final void setCamera(int x, int y) {
      // compute sub-tile pixel offset
      this.tileX = x / 24;
      this.tileY = y / 24;
      // For x = 50 this gives tile 2 and offset -2, so the offset stays in -23..0 for non-negative
      // x; integer division truncates toward zero, so x = -10 gives tile 0 and offset +10.
      this.pixelOffsetX = this.tileX * 24 - x;
      this.pixelOffsetY = this.tileY * 24 - y;
      this.game.cameraX = x;
      this.game.cameraY = y;
   }

   public final boolean canScrollToX(int x) {
      // True only when the whole screen width fits inside the map from x, e.g. a 480-pixel map and
      // a 240-pixel screen allow x up to 240, the edge centerOn pins the camera to.
      return x >= 0 && x + this.screenWidth <= this.pixelWidth;
   }

   public final boolean canScrollToY(int y) {
      return y >= 0 && y + this.screenHeight <= this.pixelHeight;
   }

   public final void updateAnimation() {
      if(this.animFrames != null) {
         long now = GameCanvas.nowMillis();
         // advance every animated tile to its next frame each 500 ms
         if(now - this.lastAnimTime >= 500L) {
            int count = this.animFrames.length;

            for(int anim = 0; anim < count; ++anim) {
               byte frame = this.animState[anim][0];
               // The frames were copied out of tileImages at load time, so overwriting the base
               // slot here keeps every frame available; the current frame is shown before the
               // index advances and wraps at the frame count.
               this.tileImages[this.animState[anim][2]] = this.animFrames[anim][frame];
               byte next = (byte)(frame + 1);
               if(next >= this.animState[anim][1]) {
                  next = 0;
               }
               this.animState[anim][0] = next;
            }

            // Set to now rather than advanced by 500, so a long stall skips missed frames instead
            // of catching up.
            this.lastAnimTime = now;
         }
      }

   }

   final void drawIcon(int x, int y, int icon, Graphics g) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(this.game.icons[icon], x, y, 20);
   }

   public final void run() {
      try {
         int seed = (new Random()).nextInt();
         // The remainder lies in -3..3, so the style is 0..3.
         int style = Math.abs(seed % 4);
         // Stays 1 when there is no stream, so the final call still draws a full bar.
         int total = 1;

         if(this.input != null) {
            total = this.input.available();
         }

         // Ends once readMap has read everything or closed and cleared the stream.
         while(this.input != null && this.input.available() != 0) {
            int loaded = total - this.input.available();
            this.game.drawProgressBar(style, loaded, total);
            GameCanvas.pause(33L);
         }

         this.game.drawProgressBar(style, total, total);
         GameCanvas.pause(10L);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readMap() throws IOException {
      if(!GameCanvas.checkIntegrityA()) {
         this.input.readByte();
         // Sizes are stored minus one, so each ranges 1..256.
         this.cols = ByteUtil.toUnsignedByte(this.input.readByte()) + 1;
         this.rows = ByteUtil.toUnsignedByte(this.input.readByte()) + 1;
         this.input.readByte();
         this.input.readByte();
         int tilesetCount = ByteUtil.toUnsignedByte(this.input.readByte());
         // tileset structure: read tileCount and last tile index, then for each tileset:
         // read frameW, frameH, filename, cut image into frames and append to tileImages[]
         int lastTile = ByteUtil.toUnsignedByte(this.input.readByte());
         int offset = 0;
         this.tileImages = new Image[lastTile + 1];

         for(int set = 0; set < tilesetCount; ++set) {
            int frameWidth = ByteUtil.toUnsignedByte(this.input.readByte());
            int frameHeight = ByteUtil.toUnsignedByte(this.input.readByte());
            String file = this.input.readUTF();
            Image[] frames = DisplayController.splitImage(DisplayController.loadImage(new StringBuffer().append("/map/").append(file).append(".png").toString()), frameWidth, frameHeight, true);
            // Frames are appended in tileset order; more frames in total than lastTile + 1 slots
            // makes arraycopy throw.
            System.arraycopy(frames, 0, this.tileImages, offset, frames.length);
            offset += frames.length;
         }

         byte animCount;
         // The count is a signed byte, so only 1..127 animations are read; zero or negative means
         // none.
         if((animCount = this.input.readByte()) > 0) {
            this.animFrames = new Image[animCount][];
            this.animState = new byte[animCount][3];

            for(int anim = 0; anim < animCount; ++anim) {

               byte firstTile = this.input.readByte();
               byte frameCount = this.input.readByte();
               this.animState[anim][0] = 0;
               this.animState[anim][1] = frameCount;
               this.animState[anim][2] = firstTile;
               this.animFrames[anim] = new Image[frameCount];

               for(int frame = 0; frame < frameCount; ++frame) {
                  this.animFrames[anim][frame] = this.tileImages[firstTile + frame];
               }
            }
         }

         this.tiles = new byte[this.rows][this.cols];

         // tile index data — read each row into tiles[][]
         for(int row = 0; row < this.rows; ++row) {
            this.input.readFully(this.tiles[row]);
         }

         this.input.close();
         // Clearing the stream is what stops the progress loop in run.
         this.input = null;
      }
   }

   // pathfinding — A* algorithm using open/closed node hashtables
   // returns a Vector of {col, row} byte arrays from start to dest
   public final Vector findPath(int startX, int startY, int targetX, int targetY) {
      // Nodes are keyed by (col << 16) + row, unique for non-negative coordinates below 65536.
      Hashtable open = new Hashtable();
      Hashtable closed = new Hashtable();
      Vector path = new Vector();
      Box start = new Box(startX, startY, 0, (Math.abs(targetX - startX) + Math.abs(targetY - startY)) * 10);
      // push start node onto open set
      storeNode(start, open);
      boolean found = false;
      // Pairs of (row, column) offsets: left, up, down, right.
      byte[] directions = new byte[]{0, -1, -1, 0, 1, 0, 0, 1};

      // expand nodes until open set is empty or destination is found
      while(open.size() > 0) {
         Box current;
         current = lowestCostNode(open);
         // The start node is not checked against blocked tiles; an unreachable target empties the
         // open set and yields an empty path.
         open.remove(new Integer((current.col << 16) + current.row));
         storeNode(current, closed);
         if(current.col == targetX && current.row == targetY) {
            found = true;
            break;
         }

         // evaluate 4 cardinal neighbors via (row, column) offset table
         for(int dir = 0; dir < 8; dir += 2) {
            int nextY;
            if((nextY = current.row + directions[dir]) >= 0 && nextY < this.rows) {
               int nextX;
               if((nextX = current.col + directions[dir + 1]) != current.col || nextY != current.row) {
                  // skip out-of-bounds and blocked tiles (negative tile id = blocked)
                  if(nextX >= 0 && nextX < this.cols && this.tiles[nextY][nextX] >= 0) {
                     if(getNode(nextX, nextY, closed) == null) {
                        Box node;
                        if((node = getNode(nextX, nextY, open)) == null) {
                           int estimate = (Math.abs(targetX - nextX) + Math.abs(targetY - nextY)) * 10;
                           if(nextX != current.col && nextY != current.row) {
                              node = new Box(nextX, nextY, current.cost + 14, estimate);
                           } else {
                              node = new Box(nextX, nextY, current.cost + 10, estimate);
                           }

                           node.parent = current;
                           storeNode(node, open);
                        } else {
                           int cost = 0;
                           if(node.col == current.col || node.row == current.row) {
                              cost = current.cost + 10;
                           } else {
                              cost = current.cost + 14;
                           }

                           // A cheaper route re-parents the node and recomputes total, the value
                           // lowestCostNode ranks by.
                           if(node.cost > cost) {
                              node.cost = cost;
                              node.parent = current;
                              node.total = node.cost + node.estimate;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      Vector backwards = new Vector();
      if(found) {
         Box node = getNode(targetX, targetY, closed);

         while(node != null) {
            // Coordinates are stored as bytes, so values above 127 come out negative.
            byte[] step = new byte[]{(byte)node.col, (byte)node.row};
            backwards.addElement(step);
            node = node.parent;
         }
      }

      // reverse: A* builds path from dest to start via parent pointers, flip to get start-to-dest
      for(int index = backwards.size() - 1; index >= 0; --index) {
         path.addElement(backwards.elementAt(index));
      }

      return path;
   }

   private static void storeNode(Box node, Hashtable table) {
      table.put(new Integer((node.col << 16) + node.row), node);
   }

   private static Box getNode(int x, int y, Hashtable table) {
      return (Box)table.get(new Integer((x << 16) + y));
   }

   private static Box lowestCostNode(Hashtable table) {
      Box best = null;

      for(Enumeration nodes = table.elements(); nodes.hasMoreElements();) {
         Box node = (Box)nodes.nextElement();
         if(best == null) {
            best = node;
         } else if(best.total >= node.total) {
            best = node;
         }
      }

      return best;
   }
}
