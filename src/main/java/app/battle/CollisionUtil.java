/*
 * Answers tile-flag queries against the battle map and uses them to clip a unit's per-tick
 * movement. Each map tile id looks up its bits in tileFlags at index id minus one. load fills that
 * table from a ConfigReader, and it must be loaded before isFlagSet sees any tile id of 1 or more.
 * applyMovement reads a unit's box and delta through GameState.actors and narrows the delta first
 * against the map edges, then against slope tiles or blocking tiles using rangeHasFlag and
 * sweepHasFlag probes, and finally moves the unit. The rectangle helpers test overlap with
 * inclusive edges.
 */
package app.battle;

import java.io.IOException;
import app.util.ConfigReader;

public class CollisionUtil {
   /**
    * The literal bits 1, 2, 4, 8, 16, 32, 64 and 128 tested in applyMovement have the same values
    * as these constants. The values from 64 up are declared short because byte stops at 127.
    */
   public static final byte FLAG_NORTH = 1;
   public static final byte FLAG_SOUTH = 2;
   public static final byte FLAG_WEST = 4;
   public static final byte FLAG_EAST = 8;
   public static final byte FLAG_NORTHEAST = 16;
   public static final byte FLAG_SOUTHEAST = 32;
   public static final short FLAG_SOUTHWEST = 64;
   public static final short FLAG_NORTHWEST = 128;
   public static final byte BLOCK_NORTH = 1;
   public static final byte BLOCK_SOUTH = 2;
   public static final byte BLOCK_WEST = 4;
   public static final byte BLOCK_EAST = 8;
   public static final byte BLOCK_NE = 16;
   public static final byte BLOCK_SE = 32;
   public static final short BLOCK_SW = 64;
   public static final short BLOCK_NW = 128;
   /**
    * Holds the flag bits for each tile id at index id - 1, and stays null until load reads a
    * positive count.
    */
   public static short[] tileFlags;

   /**
    * The count is a signed byte, so at most 127 entries are read. A zero or negative count reads
    * nothing more and leaves any previous table in place.
    */
   protected static void load(ConfigReader reader) throws IOException {
      byte count = reader.readByte();
      if(count > 0) {
         tileFlags = new short[count];

         for(int index = 0; index < count; ++index) {
            tileFlags[index] = reader.readShort();
         }
      }

   }

   /**
    * Tile ids below 1 carry no flags and give false. The test needs every bit of flag to be set,
    * so a two-bit value such as 192 is true only on a tile that has both 64 and 128.
    */
   public static boolean isFlagSet(int x, int y, int flag) {
      int tile = GameState.grid.getTileAt(x, y);
      return tile < 1?false:(tileFlags[tile - 1] & flag) == flag;
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
    */
   public static int abs(int value) {
      return value < 0?-value:value;
   }

   // Clips the unit's movement against the map edges, slopes and blocking tiles, then applies it.
   public static void applyMovement(int side, int slot) {
      // The collision mask is looked up by the unit's type and its current action, so each action
      // switches its own set of checks on or off.
      short mask = GameState.actionCollisionFlags[GameState.actors.getType(side, slot)][GameState.actors.getAction(side, slot)];
      int deltaX = GameState.actors.getDeltaX(side, slot);
      int deltaY = GameState.actors.getDeltaY(side, slot);
      int left = GameState.actors.getLeft(side, slot);
      int right = GameState.actors.getRight(side, slot);
      int top = GameState.actors.getTop(side, slot);
      int bottom = GameState.actors.getBottom(side, slot);
      int x = GameState.actors.getX(side, slot);
      // Edge probes are spaced 8 pixels apart; slopeStep is how far below the feet the code
      // searches for slope tiles.
      int step = 8;
      int slopeStep = 8;
      boolean onSlope = false;
      // Map edges are handled first. A move past the left edge is replaced by one derived from the
      // low masked bits of left. A move past the right edge is shortened by the masked bits of the
      // target position plus one.
      if(deltaX < 0 && left + deltaX < 0) {
         deltaX = -(left & BitMasks.tileMaskX()) + 1;
      } else if(deltaX > 0 && right + deltaX > GameState.grid.getPixelWidth()) {
         deltaX = deltaX - (right + deltaX & BitMasks.tileMaskX()) - 1;
      }

      // The top and bottom edges get the same clipping, using the vertical mask.
      if(deltaY < 0 && top + deltaY < 0) {
         deltaY = -(top & BitMasks.tileMaskY()) + 1;
      } else if(deltaY > 0 && bottom + deltaY > GameState.grid.getPixelHeight()) {
         deltaY = deltaY - (bottom + deltaY & BitMasks.tileMaskY()) - 1;
      }

      // Mask bit 64 or 128 turns on slope following. A slope counts as underfoot when the column
      // from bottom to bottom + slopeStep has the slope flag, checked at x + deltaX when moving
      // and at x in every case, because && binds tighter than ||.
      if((mask & 64) == 64 || (mask & 128) == 128) {
         if(deltaX != 0 && sweepHasFlag(x + deltaX, bottom, bottom + slopeStep, slopeStep, 64) || sweepHasFlag(x, bottom, bottom + slopeStep, slopeStep, 64)) {
            // On a 64 slope the vertical step is the negated horizontal step, so moving 3 pixels
            // toward larger x also moves 3 pixels toward the top.
            deltaY = -deltaX;
            onSlope = true;
            // When neither the target column nor the current column has the slope at the new foot
            // height, the vertical step is recomputed from the masked foot position instead.
            if(!isFlagSet(x + deltaX, bottom + deltaY, 64) && !isFlagSet(x, bottom + deltaY, 64)) {
               if(deltaX > 0) {
                  if(isFlagSet(x, bottom, 64)) {
                     deltaY = -((bottom & BitMasks.tileMaskY()) + 1);
                  } else {
                     deltaY = 0;
                  }
               } else if(deltaX < 0) {
                  deltaY = deltaY - (bottom + deltaY & BitMasks.tileMaskY()) - 1;
               }
            }
         } else if(deltaX != 0 && sweepHasFlag(x + deltaX, bottom, bottom + slopeStep, slopeStep, 128) || sweepHasFlag(x, bottom, bottom + slopeStep, slopeStep, 128)) {
            // A 128 slope mirrors this: the vertical step equals the horizontal step, so moving
            // toward larger x also moves toward larger y.
            deltaY = deltaX;
            onSlope = true;
            if(!isFlagSet(x + deltaX, bottom + deltaY, 128) && !isFlagSet(x, bottom + deltaY, 128)) {
               if(deltaX > 0) {
                  deltaY = deltaY - (bottom + deltaY & BitMasks.tileMaskY()) - 1;
               } else if(deltaX < 0) {
                  if(isFlagSet(x, bottom, 128)) {
                     deltaY = -((bottom & BitMasks.tileMaskY()) + 1);
                  } else {
                     deltaY = 0;
                  }
               }
            }
         }
      }

      // Blocking tiles are checked only when no slope was found. North (1) and south (2) are
      // tested across the full width at the new edge row; west (4) and east (8) are tested down
      // the full height at the new edge column.
      if(!onSlope) {
         if((mask & 1) == 1 && deltaY < 0) {
            if(rangeHasFlag(top + deltaY, left, right, step, 1)) {
               deltaY = -(top & BitMasks.tileMaskY()) + 1;
            }
         } else if((mask & 2) == 2 && deltaY > 0 && rangeHasFlag(bottom + deltaY, left, right, step, 2)) {
            deltaY = deltaY - (bottom + deltaY & BitMasks.tileMaskY()) - 1;
         }

         if((mask & 4) == 4 && deltaX < 0) {
            if(sweepHasFlag(left + deltaX, top, bottom, step, 4)) {
               deltaX = -(left & BitMasks.tileMaskX()) + 1;
            }
         } else if((mask & 8) == 8 && deltaX > 0 && sweepHasFlag(right + deltaX, top, bottom, step, 8)) {
            deltaX = deltaX - (right + deltaX & BitMasks.tileMaskX()) - 1;
         }

         // Bit 32 handles moving toward larger y. A slope tile at the new foot point puts the foot
         // on the slope line inside that cell; otherwise a flag-32 tile stops the move at the cell
         // boundary. Each of these outcomes reports onTerrainChange.
         if((mask & 32) == 32 && deltaY > 0) {
            int nextX = x + deltaX;
            int nextY = bottom + deltaY;
            int cellX = nextX & BitMasks.tileMaskX();
            int cellY = nextY & BitMasks.tileMaskY();
            if(isFlagSet(x + deltaX, bottom + deltaY, 64)) {
               // On a 64 tile the foot lands on row tileMaskX() - cellX of the cell, and on a 128
               // tile it lands on row cellX, so the two slopes run in opposite directions.
               deltaY += -cellY + (BitMasks.tileMaskX() - cellX);
               GameState.actors.onTerrainChange(side, slot);
            } else if(isFlagSet(x + deltaX, bottom + deltaY, 128)) {
               deltaY += -cellY + cellX;
               GameState.actors.onTerrainChange(side, slot);
            } else if(rangeHasFlag(bottom + deltaY, left + deltaX, right + deltaX, step, 32)) {
               deltaY = deltaY - (bottom + deltaY & BitMasks.tileMaskY()) - 1;
               GameState.actors.onTerrainChange(side, slot);
            }
         }

         // Bit 16: onTerrainChange is reported when no flag-16 tile lies one pixel below the span
         // the unit will occupy.
         if((mask & 16) == 16 && !rangeHasFlag(bottom + 1, left + deltaX, right + deltaX, step, 16)) {
            GameState.actors.onTerrainChange(side, slot);
         }
      }

      // Both deltas are narrowed to byte, so only values in -128..127 arrive unchanged.
      GameState.actors.move(side, slot, (byte)deltaX, (byte)deltaY);
   }

   /**
    * Probes row y from from to to every step pixels, then always probes at to, so the far end is
    * tested even when the span is not a multiple of step. For example, from 0 to 20 with step 8
    * tests 0, 8, 16 and 20. step must be positive whenever from < to, or the loop never ends.
    */
   public static boolean rangeHasFlag(int y, int from, int to, int step, int flag) {
      for(int position = from; position < to; position += step) {
         if(isFlagSet(position, y, flag)) {
            return true;
         }
      }

      if(isFlagSet(to, y, flag)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Works like rangeHasFlag but runs down column x, with the same end probe.
    */
   public static boolean sweepHasFlag(int x, int from, int to, int step, int flag) {
      for(int position = from; position < to; position += step) {
         if(isFlagSet(x, position, flag)) {
            return true;
         }
      }

      if(isFlagSet(x, to, flag)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Tests 1-by-1 points down column x against the rectangle, using the same spacing and end probe
    * as sweepHasFlag.
    */
   public static boolean columnOverlapsRect(int x, int from, int to, int step, int rectX, int rectY, int rectWidth, int rectHeight) {
      for(int position = from; position < to; position += step) {
         if(rectsOverlap(x, position, 1, 1, rectX, rectY, rectWidth, rectHeight)) {
            return true;
         }
      }

      if(rectsOverlap(x, to, 1, 1, rectX, rectY, rectWidth, rectHeight)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Edges are inclusive, so rectangles that only touch still count: a box at x 0 with width 1
    * overlaps one starting at x 1.
    */
   public static final boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
      return otherY + otherHeight >= y && otherY <= y + height && otherX + otherWidth >= x && otherX <= x + width;
   }
}
