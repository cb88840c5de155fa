/*
 * Drives each unit in units[side][slot] toward, against or away from one target unit through a
 * per-tick state machine. update counts down the attack cooldowns and the attack delay, then calls
 * the handler picked by the unit's numeric state. The handlers read position and facing through
 * GameState.actors, read per-type data from unitTypes, steer by setting action and facing, and
 * write the next state back. An idle unit that sees the target goes to state 5, which
 * updateActionState turns into 9. State 9 picks an attack, then pursues (1), starts it (3, then 8)
 * or waits (6); losing sight sends the unit back to its area (4, then 0). The timer is shared:
 * wander and startWander use it as a wander countdown, and evaluateTarget allows an attack only
 * once it is zero.
 */
package app.battle;

public class UnitAi extends UnitBase {
   /**
    * Holds the action most recently started by startAttack; because it is static, all units share
    * it.
    */
   static int attackAction;
   public static final byte STATE_READY = 0;
   public static final byte STATE_SELECTED = 1;
   public static final byte STATE_MOVING = 2;
   public static final byte STATE_ADVANCING = 3;
   public static final byte STATE_ATTACKING = 4;
   public static final byte STATE_MOVE_ATTACK = 5;
   public static final byte STATE_WAITING = 6;
   public static final byte STATE_PREPARING = 7;

   // Ticks the attack cooldowns, then runs the handler for the unit's current state.
   public static void update(int side, int slot, int targetSide, int targetSlot) {
      // A null slot is skipped entirely, so no timers run for it.
      if(units[side][slot] != null) {
         // Only the first entryCount cooldowns are counted down, each stopping at zero. This
         // happens before the state handler runs, so handlers see the already-decremented values.
         for(int index = 0; index < unitTypes[units[side][slot].typeIndex].entryCount; ++index) {
            if(units[side][slot].cooldowns[index] > 0) {
               --units[side][slot].cooldowns[index];
            }
         }

         if(units[side][slot].attackDelay > 0) {
            --units[side][slot].attackDelay;
         }

         // Exactly one handler runs per tick. A state with no branch here, such as 5, does nothing
         // until updateActionState changes it.
         if(units[side][slot].state == 0) {
            updateIdle(side, slot, targetSide, targetSlot);
         } else if(units[side][slot].state == 9) {
            chooseAction(side, slot, targetSide, targetSlot);
         } else if(units[side][slot].state == 6) {
            updateWaiting(side, slot);
         } else if(units[side][slot].state == 7) {
            updateCharge(side, slot, targetSide, targetSlot);
         } else if(units[side][slot].state == 1) {
            updatePursuit(side, slot, targetSide, targetSlot);
         } else if(units[side][slot].state == 2) {
            updateMoving(side, slot, targetSide, targetSlot);
         } else if(units[side][slot].state == 4) {
            returnToArea(side, slot);
         } else if(units[side][slot].state == 3) {
            startAttack(side, slot);
         } else if(units[side][slot].state == 8) {
            updateAttack(side, slot);
         }

      }
   }

   /**
    * State 6 makes update call updateWaiting, which hands control to chooseAction once the wander
    * timer is spent.
    */
   public static void setWaiting(int side, int slot) {
      units[side][slot].state = 6;
   }

   /**
    * Handles the two states that wait on the actor's current action. State 5 becomes 9 once the
    * action is the type's weaponType, 4 or 5. State 8 becomes 6 once the action equals the chosen
    * entry's action. update never calls this method, and state 8's handler is empty, so within
    * this class only this method moves a unit out of 5 or 8.
    */
   public static void updateActionState(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      if(units[side][slot].state == 5) {
         if(GameState.actors.getAction(side, slot) == unitTypes[type].weaponType || GameState.actors.getAction(side, slot) == 5 || GameState.actors.getAction(side, slot) == 4) {
            units[side][slot].state = 9;
         }
      } else if(units[side][slot].state == 8 && GameState.actors.getAction(side, slot) == unitTypes[type].entries[units[side][slot].attackIndex].action) {
         units[side][slot].state = 6;
      }

   }

   private static void updateAttack(int side, int slot) {
   }

   /**
    * Commits to the attack chosen by selectAttack. The type's capacity becomes the attackDelay,
    * which keeps selectAttack failing until update counts it to zero. The entry's cooldown is
    * armed and its action applied before the switch to state 8.
    */
   private static void startAttack(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      int attack = units[side][slot].attackIndex;
      units[side][slot].attackDelay = unitTypes[type].capacity;
      units[side][slot].cooldowns[attack] = unitTypes[type].entries[attack].cooldown;
      attackAction = unitTypes[type].entries[attack].action;
      GameState.actors.setAction(side, slot, (byte)attackAction);
      units[side][slot].state = 8;
   }

   /**
    * The horizontal position is corrected first; y is checked only once x is inside the area.
    * Facing 2 points toward smaller x and 3 toward larger x, as approachTarget assigns them.
    * Action 4 is used to reduce y and 5 to increase it. On a vertical return the facing flips to
    * the opposite of the current one on each call. State 0 is set only when both coordinates are
    * in range.
    */
   private static void returnToArea(int side, int slot) {
      int x = GameState.actors.getX(side, slot);
      int y = GameState.actors.getY(side, slot);
      int areaX = units[side][slot].areaX;
      int areaWidth = units[side][slot].areaWidth;
      int areaY = units[side][slot].areaY;
      int areaHeight = units[side][slot].areaHeight;
      if(!MathUtil.inRange(x, areaX, areaX + areaWidth)) {
         if(x > areaX + areaWidth) {
            GameState.actors.setActionAndFacing(side, slot, (byte)1, (byte)2);
         } else if(x < areaX) {
            GameState.actors.setActionAndFacing(side, slot, (byte)1, (byte)3);
         }
      } else if(!MathUtil.inRange(y, areaY, areaY + areaHeight)) {
         if(y > areaY + areaHeight) {
            if(GameState.actors.getDirection(side, slot) == 3) {
               GameState.actors.setActionAndFacing(side, slot, (byte)4, (byte)2);
            } else {
               GameState.actors.setActionAndFacing(side, slot, (byte)4, (byte)3);
            }
         } else if(y < areaY) {
            if(GameState.actors.getDirection(side, slot) == 3) {
               GameState.actors.setActionAndFacing(side, slot, (byte)5, (byte)2);
            } else {
               GameState.actors.setActionAndFacing(side, slot, (byte)5, (byte)3);
            }
         }
      } else {
         units[side][slot].state = 0;
      }

   }

   /**
    * wander steers and counts the timer down; chooseAction takes over from the next tick after
    * wander reports the timer spent.
    */
   private static void updateWaiting(int side, int slot) {
      if(wander(side, slot)) {
         units[side][slot].state = 9;
      }

   }

   /**
    * The sight rectangle is the unit's position plus the type's offsetX and offsetY, sized by
    * hitboxWidth and hitboxHeight. The target counts as seen when its position lies inside that
    * rectangle.
    */
   private static void chooseAction(int side, int slot, int targetSide, int targetSlot) {
      int type = GameState.actors.getType(side, slot);
      int sightX = GameState.actors.getX(side, slot) + unitTypes[type].offsetX;
      int sightY = GameState.actors.getY(side, slot) + unitTypes[type].offsetY;
      short sightWidth = unitTypes[type].hitboxWidth;
      short sightHeight = unitTypes[type].hitboxHeight;
      if(MathUtil.pointInRect(GameState.actors.getX(targetSide, targetSlot), GameState.actors.getY(targetSide, targetSlot), sightX, sightY, sightWidth, sightHeight)) {
         if(selectAttack(side, slot)) {
            units[side][slot].state = evaluateTarget(side, slot, targetSide, targetSlot);
         } else {
            // With no attack available the unit waits. A new wander move starts only when
            // attackDelay is exactly 15 here, after update has already decremented it this tick.
            units[side][slot].state = 6;
            if(units[side][slot].attackDelay == 15) {
               startWander(side, slot);
            }
         }
      } else {
         units[side][slot].state = 4;
      }

   }

   /**
    * Turns toward the target, then picks a move. While x is outside targetX ± the target's width
    * it uses action 1; otherwise, while y is outside targetY - targetHeight .. targetY, it uses
    * action 4 or 5. When both are in range the action is left alone. For example, x 50, targetX
    * 100 and width 16 give facing 3 and action 1.
    */
   private static void approachTarget(int side, int slot, int targetSide, int targetSlot) {
      int x = GameState.actors.getX(side, slot);
      int y = GameState.actors.getY(side, slot);
      int targetX = GameState.actors.getX(targetSide, targetSlot);
      int targetWidth = GameState.actors.getWidth(targetSide, targetSlot);
      int targetY = GameState.actors.getY(targetSide, targetSlot);
      int targetHeight = GameState.actors.getHeight(targetSide, targetSlot);
      if(x > targetX) {
         GameState.actors.setDirection(side, slot, (byte)2);
      } else {
         GameState.actors.setDirection(side, slot, (byte)3);
      }

      if(!MathUtil.inRange(x, targetX - targetWidth, targetX + targetWidth)) {
         GameState.actors.setAction(side, slot, (byte)1);
      } else if(!MathUtil.inRange(y, targetY - targetHeight, targetY)) {
         if(y > targetY) {
            GameState.actors.setAction(side, slot, (byte)4);
         } else if(y < targetY - targetHeight) {
            GameState.actors.setAction(side, slot, (byte)5);
         }
      }

   }

   // Returns the next state: 3 to attack, 1 to keep approaching, 4 when the target is out of sight.
   private static int evaluateTarget(int side, int slot, int targetSide, int targetSlot) {
      int type = GameState.actors.getType(side, slot);
      int sightX = GameState.actors.getX(side, slot) + unitTypes[type].offsetX;
      int sightY = GameState.actors.getY(side, slot) + unitTypes[type].offsetY;
      short sightWidth = unitTypes[type].hitboxWidth;
      short sightHeight = unitTypes[type].hitboxHeight;
      if(MathUtil.pointInRect(GameState.actors.getX(targetSide, targetSlot), GameState.actors.getY(targetSide, targetSlot), sightX, sightY, sightWidth, sightHeight)) {
         // An attack needs all of these: the timer at zero, a horizontal gap smaller than this
         // unit's own width, and the target lower by more than 0 and less than this unit's own
         // height. For example, width 20, height 30, a gap of 12 and a target 10 pixels lower
         // pass.
         if(units[side][slot].timer == 0 && Math.abs(GameState.actors.getX(side, slot) - GameState.actors.getX(targetSide, targetSlot)) < GameState.actors.getWidth(side, slot) && GameState.actors.getY(targetSide, targetSlot) - GameState.actors.getY(side, slot) > 0 && GameState.actors.getY(targetSide, targetSlot) - GameState.actors.getY(side, slot) < GameState.actors.getHeight(side, slot)) {
            // Refilling the timer from aiMinTime..aiMaxTime spaces out attacks, because in this
            // class only wander counts the timer back down.
            units[side][slot].timer = (byte)MathUtil.random(unitTypes[type].aiMinTime, unitTypes[type].aiMaxTime);
            return 3;
         } else {
            approachTarget(side, slot, targetSide, targetSlot);
            return 1;
         }
      } else {
         return 4;
      }
   }

   /**
    * Sets the action to the type's level value every tick. It switches to state 2 when x leaves
    * targetX .. targetX plus this unit's own width. It also switches when a wall flag is found at
    * the next edge (flag 8 when facing 3, flag 4 when facing 2) while the tile one step below does
    * not carry both bits of 192.
    */
   private static void updateCharge(int side, int slot, int targetSide, int targetSlot) {
      int type = GameState.actors.getType(side, slot);
      byte facing = GameState.actors.getDirection(side, slot);
      int left = GameState.actors.getLeft(side, slot);
      int right = GameState.actors.getRight(side, slot);
      int top = GameState.actors.getTop(side, slot);
      int bottom = GameState.actors.getBottom(side, slot);
      int deltaX = GameState.actors.getDeltaX(side, slot);
      int x = GameState.actors.getX(side, slot);
      int y = GameState.actors.getY(side, slot);
      int step = 8;
      GameState.actors.setAction(side, slot, unitTypes[type].level);
      if(!MathUtil.inRange(GameState.actors.getX(side, slot), GameState.actors.getX(targetSide, targetSlot), GameState.actors.getX(targetSide, targetSlot) + GameState.actors.getWidth(side, slot)) || facing == 3 && CollisionUtil.sweepHasFlag(right + deltaX, top, bottom, step, 8) && !CollisionUtil.isFlagSet(x, y + step, 192) || facing == 2 && CollisionUtil.sweepHasFlag(left + deltaX, top, bottom, step, 4) && !CollisionUtil.isFlagSet(x, y + step, 192)) {
         units[side][slot].state = 2;
      }

   }

   /**
    * Steers before re-evaluating. When evaluateTarget returns 1 it steers again itself, so
    * approachTarget runs twice in that tick.
    */
   private static void updatePursuit(int side, int slot, int targetSide, int targetSlot) {
      approachTarget(side, slot, targetSide, targetSlot);
      units[side][slot].state = evaluateTarget(side, slot, targetSide, targetSlot);
   }

   /**
    * Only steers; it never changes the state.
    */
   private static void updateMoving(int side, int slot, int targetSide, int targetSlot) {
      approachTarget(side, slot, targetSide, targetSlot);
   }

   /**
    * The box is mirrored by facing. With x 100, offsetX 10 and width 20, facing 3 or 0 gives 110
    * (box 110..130), facing 2 or 1 gives 70 (box 70..90), and any other facing gives 0.
    */
   public static int getAttackX(int side, int slot) {
      if(unitTypes[GameState.actors.getType(side, slot)].entryCount == 0) {
         return 0;
      } else if(GameState.actors.getDirection(side, slot) != 3 && GameState.actors.getDirection(side, slot) != 0) {
         return GameState.actors.getDirection(side, slot) != 2 && GameState.actors.getDirection(side, slot) != 1?0:GameState.actors.getX(side, slot) - unitTypes[GameState.actors.getType(side, slot)].entries[units[side][slot].attackIndex].offsetX - unitTypes[GameState.actors.getType(side, slot)].entries[units[side][slot].attackIndex].width;
      } else {
         return GameState.actors.getX(side, slot) + unitTypes[GameState.actors.getType(side, slot)].entries[units[side][slot].attackIndex].offsetX;
      }
   }

   /**
    * The vertical placement does not depend on facing; this method and the two size getters below
    * return 0 when entryCount is zero.
    */
   public static int getAttackY(int side, int slot) {
      return unitTypes[GameState.actors.getType(side, slot)].entryCount == 0?0:GameState.actors.getY(side, slot) + unitTypes[GameState.actors.getType(side, slot)].entries[units[side][slot].attackIndex].offsetY;
   }

   public static int getAttackWidth(int side, int slot) {
      return unitTypes[GameState.actors.getType(side, slot)].entryCount == 0?0:unitTypes[GameState.actors.getType(side, slot)].entries[units[side][slot].attackIndex].width;
   }

   public static int getAttackHeight(int side, int slot) {
      return unitTypes[GameState.actors.getType(side, slot)].entryCount == 0?0:unitTypes[GameState.actors.getType(side, slot)].entries[units[side][slot].attackIndex].height;
   }

   /**
    * An unexpired attackDelay blocks every mode. Mode 1 always uses entry 0 regardless of its
    * cooldown, mode 2 rotates to the next ready entry, mode 3 draws by weight, and mode 4 takes
    * the lowest ready entry.
    */
   private static boolean selectAttack(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      if(units[side][slot].attackDelay > 0) {
         return false;
      } else {
         if(unitTypes[type].mode == 1) {
            units[side][slot].attackIndex = 0;
         } else {
            int attack;
            if(unitTypes[type].mode == 2) {
               attack = findNextReadyAttack(side, slot);
               if(attack == -1) {
                  return false;
               }

               units[side][slot].attackIndex = attack;
            } else if(unitTypes[type].mode == 3) {
               attack = pickRandomAttack(side, slot);
               if(attack == -1) {
                  return false;
               }

               units[side][slot].attackIndex = attack;
            } else if(unitTypes[type].mode == 4) {
               attack = findReadyAttack(side, slot);
               if(attack == -1) {
                  return false;
               }

               units[side][slot].attackIndex = attack;
            }
         }

         return true;
      }
   }

   /**
    * Returns the lowest index whose cooldown is zero or below, or -1 when none is ready or
    * entryCount is zero.
    */
   private static int findReadyAttack(int side, int slot) {
      int type = GameState.actors.getType(side, slot);

      for(int attack = 0; attack < unitTypes[type].entryCount; ++attack) {
         if(units[side][slot].cooldowns[attack] <= 0) {
            return attack;
         }
      }

      return -1;
   }

   /**
    * Reads entries[0] directly, so the type needs at least one entry. Cooldowns are ignored here.
    * Example with weights 30, 50 and 20: a first roll of 40 fails against 30 and is re-rolled
    * within 30..100; if the re-roll is 60, the threshold becomes 80 and entry 1 is returned. A
    * re-roll of 90 falls through and returns the last entry, 2.
    */
   private static int pickRandomAttack(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      int roll = MathUtil.random(0, 100);
      int threshold = unitTypes[type].entries[0].weight;

      for(int attack = 1; attack < unitTypes[type].entryCount; ++attack) {
         if(roll < threshold) {
            return attack - 1;
         }

         roll = MathUtil.random(threshold, 100);
         threshold += unitTypes[type].entries[attack].weight;
      }

      return unitTypes[type].entryCount - 1;
   }

   /**
    * Example with three entries, current index 1 and cooldowns [0, 0, 5]: entry 2 is cooling down,
    * the search wraps to 0, and 0 is returned. With a single entry, only that entry's own cooldown
    * is checked.
    */
   private static int findNextReadyAttack(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      int attack = units[side][slot].attackIndex + 1;

      // The loop ends only when it finds a ready entry or comes back to attackIndex, so
      // attackIndex must be below entryCount.
      while(true) {
         if(attack > unitTypes[type].entryCount - 1) {
            attack = 0;
         }

         if(attack == units[side][slot].attackIndex) {
            return units[side][slot].cooldowns[attack] <= 0?attack:-1;
         }

         if(units[side][slot].cooldowns[attack] <= 0) {
            return attack;
         }

         ++attack;
      }
   }

   /**
    * A unit with wanderMode 1 re-rolls its wander move whenever wander reports the timer spent;
    * other nonzero modes skip wandering. Sight is checked on every tick regardless, and only types
    * with at least one entry react to the target.
    */
   private static void updateIdle(int side, int slot, int targetSide, int targetSlot) {
      int type = GameState.actors.getType(side, slot);
      int sightX = GameState.actors.getX(side, slot) + unitTypes[type].offsetX;
      int sightY = GameState.actors.getY(side, slot) + unitTypes[type].offsetY;
      short sightWidth = unitTypes[type].hitboxWidth;
      short sightHeight = unitTypes[type].hitboxHeight;
      int targetX = GameState.actors.getX(targetSide, targetSlot);
      int targetY = GameState.actors.getY(targetSide, targetSlot);
      if(units[side][slot].wanderMode != 0) {
         if(units[side][slot].wanderMode == 1 && wander(side, slot)) {
            startWander(side, slot);
         }
      }

      if(unitTypes[GameState.actors.getType(side, slot)].entryCount > 0 && MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight)) {
         // Clearing the timer lets evaluateTarget allow an attack as soon as the unit is close
         // enough. State 5 lasts until updateActionState sees a matching action.
         units[side][slot].timer = 0;
         units[side][slot].state = 5;
         approachTarget(side, slot, targetSide, targetSlot);
      }

   }

   /**
    * Only a unit whose action is 0, 1, 4 or 5 gets a new move. Roll 0 or 1 stands still with
    * action 0, facing 2 or 3. Rolls 2 to 4 pick one of four moves from a second roll, and any roll
    * value not listed leaves the action unchanged. For an eligible unit the timer is refilled from
    * aiMinTime..aiMaxTime whatever the roll.
    */
   private static void startWander(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      byte action = GameState.actors.getAction(side, slot);
      if(action == 0 || action == 5 || action == 4 || action == 1) {
         int roll = MathUtil.random(0, 5);
         int choice;
         if(roll != 0 && roll != 1) {
            if(roll == 2 || roll == 3 || roll == 4) {
               choice = MathUtil.random(0, 4);
               if(choice == 0) {
                  GameState.actors.setActionAndFacing(side, slot, (byte)1, (byte)2);
               } else if(choice == 1) {
                  GameState.actors.setActionAndFacing(side, slot, (byte)1, (byte)3);
               } else if(choice == 2) {
                  GameState.actors.setActionAndFacing(side, slot, (byte)5, (byte)2);
               } else if(choice == 3) {
                  GameState.actors.setActionAndFacing(side, slot, (byte)4, (byte)3);
               }
            }
         } else if(roll == 0) {
            GameState.actors.setActionAndFacing(side, slot, (byte)0, (byte)2);
         } else {
            GameState.actors.setActionAndFacing(side, slot, (byte)0, (byte)3);
         }

         units[side][slot].timer = (byte)MathUtil.random(unitTypes[type].aiMinTime, unitTypes[type].aiMaxTime);
      }

   }

   // Turns the unit away from walls and back into its area; returns true once the wander timer has run out.
   private static boolean wander(int side, int slot) {
      byte facing = GameState.actors.getDirection(side, slot);
      byte action = GameState.actors.getAction(side, slot);
      int x = GameState.actors.getX(side, slot);
      int y = GameState.actors.getY(side, slot);
      int deltaX = GameState.actors.getDeltaX(side, slot);
      int deltaY = GameState.actors.getDeltaY(side, slot);
      int left = GameState.actors.getLeft(side, slot);
      int right = GameState.actors.getRight(side, slot);
      int top = GameState.actors.getTop(side, slot);
      int bottom = GameState.actors.getBottom(side, slot);
      int areaX = units[side][slot].areaX;
      int areaY = units[side][slot].areaY;
      int areaWidth = units[side][slot].areaWidth;
      int areaHeight = units[side][slot].areaHeight;
      int step = 8;
      // A spent timer returns at once without steering or decrementing, so it stays at or below
      // zero until startWander or evaluateTarget sets it.
      if(units[side][slot].timer <= 0) {
         return true;
      } else {
         // A move counts as blocked when probes 8 pixels apart find a wall flag at the edge about
         // to be crossed (8 east, 4 west, 1 north, 2 south) and the tile one step beside the
         // position lacks both bits of 192. Action 1 tests both sides whatever the facing.
         if(action == 1 && CollisionUtil.sweepHasFlag(right + deltaX, top, bottom, step, 8) && !CollisionUtil.isFlagSet(x, y + step, 192) || action == 1 && CollisionUtil.sweepHasFlag(left + deltaX, top, bottom, step, 4) && !CollisionUtil.isFlagSet(x, y + step, 192) || action == 4 && CollisionUtil.rangeHasFlag(top + deltaY, left, right, step, 1) && !CollisionUtil.isFlagSet(x + step, y, 192) || action == 5 && CollisionUtil.rangeHasFlag(bottom + deltaY, left, right, step, 2) && !CollisionUtil.isFlagSet(x + step, y, 192)) {
            // A blocked move reverses: action 1 flips facing between 2 and 3, and actions 4 and 5
            // swap.
            if(action == 1) {
               if(facing == 3) {
                  GameState.actors.setDirection(side, slot, (byte)2);
               } else if(facing == 2) {
                  GameState.actors.setDirection(side, slot, (byte)3);
               }
            } else if(action == 4) {
               GameState.actors.setAction(side, slot, (byte)5);
            } else if(action == 5) {
               GameState.actors.setAction(side, slot, (byte)4);
            }
         } else if(!MathUtil.inRange(x + deltaX, areaX, areaX + areaWidth) || !MathUtil.inRange(y + deltaY, areaY, areaY + areaHeight)) {
            if(deltaX > 0 && x + deltaX > areaX + areaWidth) {
               GameState.actors.setActionAndFacing(side, slot, (byte)1, (byte)2);
            } else if(deltaX < 0 && x + deltaX < areaX) {
               GameState.actors.setActionAndFacing(side, slot, (byte)1, (byte)3);
            } else if(deltaY > 0 && y + deltaY > areaY + areaHeight) {
               GameState.actors.setAction(side, slot, (byte)4);
            } else if(deltaY < 0 && y + deltaY < areaY) {
               GameState.actors.setAction(side, slot, (byte)5);
            }
         }

         // The timer drops by one on each call while it is positive.
         --units[side][slot].timer;
         return false;
      }
   }

   /**
    * The four sight getters return the same rectangle that chooseAction, evaluateTarget and
    * updateIdle build inline.
    */
   public static int getSightX(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      return GameState.actors.getX(side, slot) + UnitBase.unitTypes[type].offsetX;
   }

   public static int getSightY(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      return GameState.actors.getY(side, slot) + UnitBase.unitTypes[type].offsetY;
   }

   public static int getSightWidth(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      return UnitBase.unitTypes[type].hitboxWidth;
   }

   public static int getSightHeight(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      return UnitBase.unitTypes[type].hitboxHeight;
   }

   /**
    * These expose the per-unit area that wander keeps the unit inside and that returnToArea steers
    * back to.
    */
   public static int getAreaX(int side, int slot) {
      return units[side][slot].areaX;
   }

   public static int getAreaY(int side, int slot) {
      return units[side][slot].areaY;
   }

   public static int getAreaWidth(int side, int slot) {
      return units[side][slot].areaWidth;
   }

   public static int getAreaHeight(int side, int slot) {
      return units[side][slot].areaHeight;
   }

   /**
    * Facing 3 adds the type's speed value to x, and every other facing subtracts it; for example,
    * x 100 and speed 12 give 112 when facing 3 and 88 otherwise.
    */
   public static int getFrontX(int side, int slot) {
      int type = GameState.actors.getType(side, slot);
      int offset = GameState.actors.getDirection(side, slot) == 3?unitTypes[type].speed:-unitTypes[type].speed;
      return GameState.actors.getX(side, slot) + offset;
   }
}
