package unnamed;

import java.util.Vector;

public final class PathGrid {
   private byte[][] costs;
   private byte[][] terrain;
   private byte width;
   private byte height;
   private GameCanvas game;

   public PathGrid(byte width, byte height, byte[][] terrain, GameCanvas game) {
      this.width = width;
      this.height = height;
      this.terrain = terrain;
      this.game = game;
   }

   public final void applyOverlay(int mode) {
      this.costs = null;
      this.costs = new byte[this.height][this.width];

      for(int row = 0; row < this.costs.length; ++row) {
         for(int col = 0; col < this.costs[row].length; ++col) {
            // Blocked terrain costs 12 and open ground 1; cells off the grid also cost 12.
            this.costs[row][col] = (byte)(this.terrain[row][col] < 0 ? 12 : 1);
         }
      }
      // mark cells held by npcs (mode 0) or by active units (mode 1) with the blocking cost
      if(mode == 0) {
         for(int index = 0; index < this.game.npcs.length; ++index) {
            if(this.game.npcs[index] != null) {
               this.costs[this.game.npcs[index].gridY][this.game.npcs[index].gridX] = 12;
            }
         }
      } else if(mode == 1) {
         for(int index = 0; index < this.game.unitCount; ++index) {
            if(this.game.battleMembers[index] == 1) {
               this.costs[this.game.units[index].gridY][this.game.units[index].gridX] = 12;
            }
         }
      }

   }

   // recursively fills movement-reachable tiles; remaining = movement left, fromDir = direction of the
   // last step (0 up, 1 down, 2 left, 3 right), count = next free slot in cells
   public final int fillRegion(byte[][] reach, byte x, byte y, int remaining, int fromDir, int count, byte[][] cells) {
      // A cell is recorded only when reached with more movement left than stored, so reach holds
      // the best value per cell, and a cell can be appended to cells again when improved; with a
      // zero-filled reach, cells reached with nothing left are not recorded. Cells off the grid
      // are never entered.
      if(x < 0 || y < 0 || x >= this.width || y >= this.height) return count;
      if(remaining > reach[y][x]) {
         reach[y][x] = (byte)remaining;
         cells[count][0] = x;
         cells[count][1] = y;
         ++count;
         // Never steps straight back the way it came.
         if(fromDir != 1) {
            int nextY = y - 1;
            int left;
            // A cost-12 cell is still entered when at least 12 movement is left.
            if((left = remaining - this.getCost(x, nextY)) >= 0) {
               count = this.fillRegion(reach, x, (byte)nextY, left, 0, count, cells);
            }
         }

         if(fromDir != 0) {
            int nextY = y + 1;
            int left;
            if((left = remaining - this.getCost(x, nextY)) >= 0) {
               count = this.fillRegion(reach, x, (byte)nextY, left, 1, count, cells);
            }
         }

         if(fromDir != 3) {
            int nextX = x - 1;
            int left;
            if((left = remaining - this.getCost(nextX, y)) >= 0) {
               count = this.fillRegion(reach, (byte)nextX, y, left, 2, count, cells);
            }
         }

         if(fromDir != 2) {
            int nextX = x + 1;
            int left;
            if((left = remaining - this.getCost(nextX, y)) >= 0) {
               count = this.fillRegion(reach, (byte)nextX, y, left, 3, count, cells);
            }
         }
      }

      return count;
   }

   private int getCost(int x, int y) {
      if(x >= 0 && x < this.width && y >= 0 && y < this.height) {
         return this.costs[y][x];
      } else {
         return 12;
      }
   }

   /**
    * Walks back from the target using reach from fillRegion, so the start must hold the highest
    * value; the recursion appends after returning, giving start-to-target order.
    */
   public final Vector findPath(byte[][] reach, byte startX, byte startY, byte x, byte y) {
      Vector path = null;
      byte[] step = new byte[]{x, y};
      if(startX == x && startY == y) {
         (path = new Vector()).addElement(step);
      } else {
         byte left = 0;
         byte right = 0;
         byte up = 0;
         byte down = 0;
         if(y > 0) {
            up = reach[y - 1][x];
         }

         if(y < this.height - 1) {
            down = reach[y + 1][x];
         }

         if(x > 0) {
            left = reach[y][x - 1];
         }

         if(x < this.width - 1) {
            right = reach[y][x + 1];
         }

         int max = 0;
         if(left > right) {
            max = left;
         } else {
            max = right;
         }

         if(up > down) {
            if(up > max) {
               max = up;
            }
         } else if(down > max) {
            max = down;
         }

         // walk back towards the neighbour with the highest remaining movement
         if(max == up) {
            path = this.findPath(reach, startX, startY, x, (byte)(y - 1));
         } else if(max == down) {
            path = this.findPath(reach, startX, startY, x, (byte)(y + 1));
         } else if(max == left) {
            path = this.findPath(reach, startX, startY, (byte)(x - 1), y);
         } else {
            path = this.findPath(reach, startX, startY, (byte)(x + 1), y);
         }

         path.addElement(step);
      }

      return path;
   }
}
