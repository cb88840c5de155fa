/*
 * Runs one frame of a map unit against a target actor: updateUnit ticks the unit's attack
 * cooldowns and rest timer, then calls the handler for its state. A unit in state 0 that sees the
 * target moves to 5, and updateActionState moves it on to 9, where a slot is chosen. From 9 the
 * unit attacks (3, then 8 until the attack action shows, then 6), keeps facing and choosing (1),
 * waits and wanders (6, back to 9) or walks back into its area (4, then 0). Per-unit records live
 * in units and per-type data in unitTypes, both from UnitBase, while position, action and
 * direction come from GameState.actors. updateActionState must be called alongside updateUnit,
 * since updateUnit has no branch for 5 and does nothing in 8.
 */
package app.battle;

/**
 * Per-frame AI for map units. Each unit is addressed by a layer and an index into units and
 * GameState.actors, and its state field selects the handler in updateUnit.
 */
public class UnitLogic extends UnitBase {
    static int attackAction;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_MOVE = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_CHASE = 3;
    public static final byte STATE_RETREAT = 4;
    public static final byte STATE_HIT = 5;
    public static final byte STATE_WAITING = 6;
    public static final byte STATE_SKILL = 7;

    /**
     * Timers tick before the handler runs, so a cooldown of 1 reaches 0 here and chooseSlot can
     * pick that slot in the same call. The cooldown loop takes its type from typeIndex, while the
     * handlers use the type GameState.actors reports.
     */
    public static void updateUnit(int layer, int index, int targetLayer, int targetIndex) {
        if (units[layer][index] == null) {
            return;
        }
        // Counts stop at 0, and chooseSlot's helpers treat 0 or below as ready.
        for (int slot = 0; slot < unitTypes[units[layer][index].typeIndex].attackCount; slot++) {
            if (units[layer][index].cooldowns[slot] > 0) {
                units[layer][index].cooldowns[slot]--;
            }
        }
        if (units[layer][index].restTimer > 0) {
            units[layer][index].restTimer--;
        }
        // The numeric states here (8 and 9 included) are not the same as the STATE_ names above: 6
        // is the waiting step, 9 is the chase check, and 8 waits for the attack action to change.
        if (units[layer][index].state == 0) {
            handleIdle(layer, index, targetLayer, targetIndex);
        } else if (units[layer][index].state == 9) {
            handleChase(layer, index, targetLayer, targetIndex);
        } else if (units[layer][index].state == 6) {
            handleWaiting(layer, index);
        } else if (units[layer][index].state == 7) {
            handleSkill(layer, index, targetLayer, targetIndex);
        } else if (units[layer][index].state == 1) {
            handleStrike(layer, index, targetLayer, targetIndex);
        } else if (units[layer][index].state == 2) {
            handleApproach(layer, index, targetLayer, targetIndex);
        } else if (units[layer][index].state == 4) {
            checkReach(layer, index);
        } else if (units[layer][index].state == 3) {
            startAttack(layer, index);
        } else if (units[layer][index].state == 8) {
            doNothing(layer, index);
        }
    }

    /**
     * Sets state 6 from outside. The unit then wanders until its moveTimer runs out and goes back
     * to state 9.
     */
    public static void setWait(int layer, int index) {
        units[layer][index].state = STATE_WAITING;
    }

    /**
     * Moves a state-5 unit to 9 once its action is ready or 4 or 5, and a state-8 unit to 6 once
     * its action equals the action of its own attack slot.
     */
    public static void updateActionState(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        if (units[layer][index].state == STATE_HIT) {
            if (GameState.actors.getAction(layer, index) == unitTypes[type].readyAction || GameState.actors.getAction(layer, index) == 5 || GameState.actors.getAction(layer, index) == 4) {
                units[layer][index].state = 9;
            }
        } else if (units[layer][index].state == 8) {
            if (GameState.actors.getAction(layer, index) == unitTypes[type].attacks[units[layer][index].slot].action) {
                units[layer][index].state = STATE_WAITING;
            }
        }
    }

    /**
     * State 8 waits here, and its only exit is in updateActionState.
     */
    private static void doNothing(int layer, int index) {
    }

    /**
     * attackAction is static, so the last unit to start an attack overwrites it for every unit.
     */
    private static void startAttack(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        int atkIndex = units[layer][index].slot;
        // restTimer makes chooseSlot return false until later calls tick it back to 0, and the
        // slot's cooldown keeps nextReadySlot and findReadySlot away from that slot. With a rest
        // time of 40, 40 further calls pass before a new choice.
        units[layer][index].restTimer = unitTypes[type].restTime;
        units[layer][index].cooldowns[atkIndex] = unitTypes[type].attacks[atkIndex].cooldown;
        attackAction = unitTypes[type].attacks[atkIndex].action;
        GameState.actors.setAction(layer, index, (byte) attackAction);
        units[layer][index].state = 8;
    }

    /**
     * In state 4 only x is tested against the area. A unit past areaX + areaWidth gets action 1
     * with facing 2, a unit before areaX gets facing 3, and once x is back in range the state
     * returns to 0. With areaX 100 and width 50, x 170 gives facing 2.
     */
    private static void checkReach(int layer, int index) {
        int x = GameState.actors.getX(layer, index);
        int areaX = units[layer][index].areaX;
        int areaRight = areaX + units[layer][index].areaWidth;
        if (!MathUtil.inRange(x, areaX, areaRight)) {
            if (x > areaX + units[layer][index].areaWidth) {
                GameState.actors.setActionAndFacing(layer, index, (byte) 1, (byte) 2);
            } else if (x < units[layer][index].areaX) {
                GameState.actors.setActionAndFacing(layer, index, (byte) 1, (byte) 3);
            }
        } else {
            units[layer][index].state = STATE_IDLE;
        }
    }

    /**
     * In state 6 each call steps wander. If the move timer is already 0 or below, wander returns
     * true at once and the unit goes back to 9.
     */
    private static void handleWaiting(int layer, int index) {
        if (wander(layer, index)) {
            units[layer][index].state = 9;
        }
    }

    /**
     * In state 9 the sight box is the unit's position plus the type's box offset, sized by the
     * type's box. The target's x and y must lie inside it, or the unit goes to 4.
     */
    private static void handleChase(int layer, int index, int targetLayer, int targetIndex) {
        int type = GameState.actors.getType(layer, index);
        int sightX = GameState.actors.getX(layer, index) + unitTypes[type].boxX;
        int sightY = GameState.actors.getY(layer, index) + unitTypes[type].boxY;
        short sightWidth = unitTypes[type].boxWidth;
        short sightHeight = unitTypes[type].boxHeight;
        if (MathUtil.pointInRect(GameState.actors.getX(targetLayer, targetIndex), GameState.actors.getY(targetLayer, targetIndex), sightX, sightY, sightWidth, sightHeight)) {
            // A false chooseSlot means resting or no slot ready. The unit then waits, and
            // startWander runs only on the frame when restTimer equals exactly 30.
            if (chooseSlot(layer, index)) {
                units[layer][index].state = chooseAttackState(layer, index, targetLayer, targetIndex);
            } else {
                units[layer][index].state = STATE_WAITING;
                if (units[layer][index].restTimer == 30) {
                    startWander(layer, index, targetLayer, targetIndex);
                }
            }
        } else {
            units[layer][index].state = STATE_RETREAT;
        }
    }

    /**
     * Sets direction 2 when the unit's x is greater than the target's and 3 otherwise, so equal x
     * gives 3. Action 1 is set only while x lies outside the target's span from its x to x plus
     * its width. With x 50, target x 80 and width 20, the result is direction 3 and action 1.
     */
    private static void faceTarget(int layer, int index, int targetLayer, int targetIndex) {
        int x = GameState.actors.getX(layer, index);
        int targetX = GameState.actors.getX(targetLayer, targetIndex);
        int targetWidth = GameState.actors.getWidth(targetLayer, targetIndex);
        if (x > targetX) {
            GameState.actors.setDirection(layer, index, (byte) 2);
        } else {
            GameState.actors.setDirection(layer, index, (byte) 3);
        }
        if (!MathUtil.inRange(x, targetX, targetX + targetWidth)) {
            if (x > targetX + targetWidth) {
                GameState.actors.setAction(layer, index, (byte) 1);
            } else if (x < targetX) {
                GameState.actors.setAction(layer, index, (byte) 1);
            }
        }
    }

    /**
     * Called after chooseSlot, so slot already selects the attack box used below. Returns 4 once
     * the target leaves sight, 3 for a close target or one inside the attack box, and 1 otherwise.
     */
    private static int chooseAttackState(int layer, int index, int targetLayer, int targetIndex) {
        int type = GameState.actors.getType(layer, index);
        int sightX = GameState.actors.getX(layer, index) + unitTypes[type].boxX;
        int sightY = GameState.actors.getY(layer, index) + unitTypes[type].boxY;
        short sightWidth = unitTypes[type].boxWidth;
        short sightHeight = unitTypes[type].boxHeight;
        int targetX = GameState.actors.getX(targetLayer, targetIndex);
        int targetY = GameState.actors.getY(targetLayer, targetIndex);
        if (MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight)) {
            // A close target with no running move timer is struck at once (state 3), as UnitAi
            // does; the timer then runs in state 6 before the next choice.
            if (units[layer][index].moveTimer == 0
                    && Math.abs(GameState.actors.getX(layer, index) - GameState.actors.getX(targetLayer, targetIndex)) < GameState.actors.getWidth(layer, index)
                    && Math.abs(GameState.actors.getY(layer, index) - GameState.actors.getY(targetLayer, targetIndex)) < GameState.actors.getHeight(layer, index)) {
                units[layer][index].moveTimer = (byte) MathUtil.random(unitTypes[type].moveTimeMin, unitTypes[type].moveTimeMax);
                return STATE_CHASE;
            }
            faceTarget(layer, index, targetLayer, targetIndex);
            // The comparisons are strict, so a target on the box edge does not count: with a left
            // edge of 40 and width 30, targetX must lie from 41 to 69.
            if (targetX > getLeftEdge(layer, index) && targetX < getLeftEdge(layer, index) + getAttackWidth(layer, index) && targetY > getTopEdge(layer, index) && targetY < getTopEdge(layer, index) + getAttackHeight(layer, index)) {
                return STATE_CHASE;
            }
            return STATE_MOVE;
        } else {
            return STATE_RETREAT;
        }
    }

    /**
     * State 7 re-applies the type's skill action on every call. It moves to 2 when the unit's x
     * leaves the span from the target's x to that x plus the unit's own width. It also moves to 2
     * when the facing side's test holds: direction 3 sweeps the right edge for flag 8, direction 2
     * the left edge for flag 4, and either needs flag 192 clear at step below x, y. Otherwise it
     * stays in 7.
     */
    private static void handleSkill(int layer, int index, int targetLayer, int targetIndex) {
        int type = GameState.actors.getType(layer, index);
        byte direction = GameState.actors.getDirection(layer, index);
        int left = GameState.actors.getLeft(layer, index);
        int right = GameState.actors.getRight(layer, index);
        int top = GameState.actors.getTop(layer, index);
        int bottom = GameState.actors.getBottom(layer, index);
        int deltaX = GameState.actors.getDeltaX(layer, index);
        int x = GameState.actors.getX(layer, index);
        int y = GameState.actors.getY(layer, index);
        byte step = 8;
        GameState.actors.setAction(layer, index, unitTypes[type].skillAction);
        if (!MathUtil.inRange(GameState.actors.getX(layer, index), GameState.actors.getX(targetLayer, targetIndex), GameState.actors.getX(targetLayer, targetIndex) + GameState.actors.getWidth(layer, index))) {
            units[layer][index].state = STATE_ATTACK;
        } else if (direction != 3 || !CollisionUtil.sweepHasFlag(right + deltaX, top, bottom, step, 8) || CollisionUtil.isFlagSet(x, y + step, 192)) {
            if (direction != 2 || !CollisionUtil.sweepHasFlag(left + deltaX, top, bottom, step, 4) || CollisionUtil.isFlagSet(x, y + step, 192)) {
                return;
            }
            units[layer][index].state = STATE_ATTACK;
            return;
        } else {
            units[layer][index].state = STATE_ATTACK;
        }
    }

    /**
     * State 1 keeps the slot chosen earlier and renews only the facing and the state.
     */
    private static void handleStrike(int layer, int index, int targetLayer, int targetIndex) {
        faceTarget(layer, index, targetLayer, targetIndex);
        units[layer][index].state = chooseAttackState(layer, index, targetLayer, targetIndex);
    }

    /**
     * State 2 only turns toward the target, and no state change happens here.
     */
    private static void handleApproach(int layer, int index, int targetLayer, int targetIndex) {
        faceTarget(layer, index, targetLayer, targetIndex);
    }

    /**
     * Left edge of the current slot's attack box, or 0 for a type with no attacks or a direction
     * outside 0 to 3. Directions 0 and 3 start the box offsetX after x, while 1 and 2 mirror it to
     * end offsetX before x. With x 100, offsetX 10 and width 30, direction 3 gives 110 and
     * direction 2 gives 60.
     */
    public static int getLeftEdge(int layer, int index) {
        if (unitTypes[GameState.actors.getType(layer, index)].attackCount == 0) {
            return 0;
        }
        if (GameState.actors.getDirection(layer, index) == 3 || GameState.actors.getDirection(layer, index) == 0) {
            return GameState.actors.getX(layer, index) + unitTypes[GameState.actors.getType(layer, index)].attacks[units[layer][index].slot].offsetX;
        } else if (GameState.actors.getDirection(layer, index) != 2 && GameState.actors.getDirection(layer, index) != 1) {
            return 0;
        } else {
            return (GameState.actors.getX(layer, index) - unitTypes[GameState.actors.getType(layer, index)].attacks[units[layer][index].slot].offsetX) - unitTypes[GameState.actors.getType(layer, index)].attacks[units[layer][index].slot].width;
        }
    }

    /**
     * The vertical offset does not depend on direction.
     */
    public static int getTopEdge(int layer, int index) {
        if (unitTypes[GameState.actors.getType(layer, index)].attackCount == 0) {
            return 0;
        }
        return GameState.actors.getY(layer, index) + unitTypes[GameState.actors.getType(layer, index)].attacks[units[layer][index].slot].offsetY;
    }

    public static int getAttackWidth(int layer, int index) {
        if (unitTypes[GameState.actors.getType(layer, index)].attackCount == 0) {
            return 0;
        }
        return unitTypes[GameState.actors.getType(layer, index)].attacks[units[layer][index].slot].width;
    }

    public static int getAttackHeight(int layer, int index) {
        if (unitTypes[GameState.actors.getType(layer, index)].attackCount == 0) {
            return 0;
        }
        return unitTypes[GameState.actors.getType(layer, index)].attacks[units[layer][index].slot].height;
    }

    /**
     * Returns false while resting. Mode 1 takes slot 0 without checking its cooldown, mode 2 the
     * next ready slot after the current one, mode 3 a chance roll that ignores cooldowns, and mode
     * 4 the lowest ready slot. Modes 2 and 4 fail when no slot is ready, and mode 3 fails only for
     * a type with no attacks. Any other mode keeps the current slot and returns true.
     */
    private static boolean chooseSlot(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        if (units[layer][index].restTimer > 0) {
            return false;
        }
        if (unitTypes[type].attackMode == 1) {
            units[layer][index].slot = 0;
        } else if (unitTypes[type].attackMode == 2) {
            int attackSlot = nextReadySlot(layer, index);
            if (attackSlot != -1) {
                units[layer][index].slot = attackSlot;
            } else {
                return false;
            }
        } else if (unitTypes[type].attackMode == 3) {
            int attackSlot = rollSlot(layer, index);
            if (attackSlot != -1) {
                units[layer][index].slot = attackSlot;
            } else {
                return false;
            }
        } else if (unitTypes[type].attackMode == 4) {
            int attackSlot = findReadySlot(layer, index);
            if (attackSlot != -1) {
                units[layer][index].slot = attackSlot;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the lowest slot whose cooldown is 0 or below, or -1 if none is.
     */
    private static int findReadySlot(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        for (int readySlot = 0; readySlot < unitTypes[type].attackCount; readySlot++) {
            if (units[layer][index].cooldowns[readySlot] <= 0) {
                return readySlot;
            }
        }
        return -1;
    }

    // picks an attack slot by summing the attack chances
    private static int rollSlot(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        // With chances 30, 50 and 20 and a first roll of 45, slot 0 is passed, and the roll is
        // redrawn from MathUtil.random(30, 100), say 60. The total becomes 80, so slot 1 is
        // picked. A redrawn 90 would raise the total to 100, end the loop and return the last
        // slot, and a type with no attacks gets -1.
        int roll = MathUtil.random(0, 100);
        int chance = UnitBase.unitTypes[type].attacks[0].chance;
        // With one attack the loop never runs, so that slot is always picked.
        for (int attackSlot = 1; attackSlot < UnitBase.unitTypes[type].attackCount; attackSlot++) {
            if (roll < chance) {
                return attackSlot - 1;
            }
            roll = MathUtil.random(chance, 100);
            chance += UnitBase.unitTypes[type].attacks[attackSlot].chance;
        }
        return UnitBase.unitTypes[type].attackCount - 1;
    }

    /**
     * Searches from the slot after the current one and wraps to 0 past the last, returning the
     * first whose cooldown is 0 or below. The current slot is tried last, then -1. With 3 attacks,
     * current slot 1 and cooldowns 0, 0, 5, slot 2 is skipped and 0 is returned.
     */
    private static int nextReadySlot(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        int nextSlot = units[layer][index].slot + 1;
        while (true) {
            if (nextSlot > unitTypes[type].attackCount - 1) {
                nextSlot = 0;
            }
            if (nextSlot == units[layer][index].slot) {
                if (units[layer][index].cooldowns[nextSlot] <= 0) {
                    return nextSlot;
                }
                return -1;
            }
            if (units[layer][index].cooldowns[nextSlot] <= 0) {
                return nextSlot;
            }
            nextSlot++;
        }
    }

    /**
     * In state 0, behavior 1 wanders and starts a new move each time the timer runs out, while
     * other behaviors move nothing here. The sight test then runs in the same call whatever the
     * behavior.
     */
    private static void handleIdle(int layer, int index, int targetLayer, int targetIndex) {
        int type = GameState.actors.getType(layer, index);
        int sightX = GameState.actors.getX(layer, index) + unitTypes[type].boxX;
        int sightY = GameState.actors.getY(layer, index) + unitTypes[type].boxY;
        short sightWidth = unitTypes[type].boxWidth;
        short sightHeight = unitTypes[type].boxHeight;
        int targetX = GameState.actors.getX(targetLayer, targetIndex);
        int targetY = GameState.actors.getY(targetLayer, targetIndex);
        if (units[layer][index].behavior != 0) {
            if (units[layer][index].behavior == 1 && wander(layer, index)) {
                startWander(layer, index, targetLayer, targetIndex);
            }
        }
        if (unitTypes[GameState.actors.getType(layer, index)].attackCount > 0 && MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight)) {
            // Clearing moveTimer lets the close-range test in chooseAttackState fire on the first
            // choice after the target is seen.
            units[layer][index].moveTimer = 0;
            units[layer][index].state = STATE_HIT;
            faceTarget(layer, index, targetLayer, targetIndex);
        }
    }

    /**
     * Acts only when the action is 0, 1, 4 or 5, and otherwise leaves everything, moveTimer
     * included, unchanged. A MathUtil.random(0, 4) result of 0 sets action 0 with facing 2 if the
     * target's x is smaller and 3 if not. Otherwise it sets action 1, with facing 2 only when the
     * target is more than 60 below x and x exceeds 96. For example, x 200 with target 100 gives
     * facing 2, and x 90 gives 3.
     */
    private static void startWander(int layer, int index, int targetLayer, int targetIndex) {
        int type = GameState.actors.getType(layer, index);
        byte action = GameState.actors.getAction(layer, index);
        byte range = 60;
        int targetX = GameState.actors.getX(targetLayer, targetIndex);
        int x = GameState.actors.getX(layer, index);
        if (action != 0 && action != 5 && action != 4 && action != 1) {
            return;
        }
        if (MathUtil.random(0, 4) == 0) {
            if (targetX < x) {
                GameState.actors.setActionAndFacing(layer, index, (byte) 0, (byte) 2);
            } else {
                GameState.actors.setActionAndFacing(layer, index, (byte) 0, (byte) 3);
            }
        } else if (targetX + range < x && x > 96) {
            GameState.actors.setActionAndFacing(layer, index, (byte) 1, (byte) 2);
        } else {
            GameState.actors.setActionAndFacing(layer, index, (byte) 1, (byte) 3);
        }
        // The new timer is cast to byte, and wander counts it down by one per call.
        units[layer][index].moveTimer = (byte) MathUtil.random(unitTypes[type].moveTimeMin, unitTypes[type].moveTimeMax);
    }

    // steps the wandering movement; returns true once the move timer has run out
    private static boolean wander(int layer, int index) {
        byte direction = GameState.actors.getDirection(layer, index);
        byte action = GameState.actors.getAction(layer, index);
        int x = GameState.actors.getX(layer, index);
        int y = GameState.actors.getY(layer, index);
        int deltaX = GameState.actors.getDeltaX(layer, index);
        int deltaY = GameState.actors.getDeltaY(layer, index);
        int left = GameState.actors.getLeft(layer, index);
        int right = GameState.actors.getRight(layer, index);
        int top = GameState.actors.getTop(layer, index);
        int bottom = GameState.actors.getBottom(layer, index);
        int areaX = units[layer][index].areaX;
        int areaY = units[layer][index].areaY;
        int areaRight = areaX + units[layer][index].areaWidth;
        int areaBottom = areaY + units[layer][index].areaHeight;
        byte step = 8;
        // The timer is checked before any movement, so a timer of 3 yields three calls returning
        // false and a fourth returning true.
        if (units[layer][index].moveTimer <= 0) {
            return true;
        }
        // For action 1 both edge sweeps are tested whatever the facing, and a hit swaps directions
        // 3 and 2. For actions 4 and 5 a hit changes nothing. Each test also needs flag 192 clear
        // at the point step beyond x or y.
        if (action == 1 && CollisionUtil.sweepHasFlag(right + deltaX, top, bottom, step, 8) && !CollisionUtil.isFlagSet(x, y + step, 192) || action == 1 && CollisionUtil.sweepHasFlag(left + deltaX, top, bottom, step, 4) && !CollisionUtil.isFlagSet(x, y + step, 192) || action == 4 && CollisionUtil.rangeHasFlag(top + deltaY, left, right, step, 1) && !CollisionUtil.isFlagSet(x + step, y, 192) || action == 5 && CollisionUtil.rangeHasFlag(bottom + deltaY, left, right, step, 2) && !CollisionUtil.isFlagSet(x + step, y, 192)) {
            if (action == 1) {
                if (direction == 3) {
                    GameState.actors.setDirection(layer, index, (byte) 2);
                } else if (direction == 2) {
                    GameState.actors.setDirection(layer, index, (byte) 3);
                }
            }
        } else {
            // Tests the next position. Only leaving across x is corrected: with areaX 100 and
            // width 50, x 148 moving by 4 reaches 152 and gets action 1 with facing 2, while
            // leaving only on y changes nothing.
            if (!MathUtil.inRange(x + deltaX, areaX, areaRight) || !MathUtil.inRange(y + deltaY, areaY, areaBottom)) {
                if (deltaX > 0 && x + deltaX > areaRight) {
                    GameState.actors.setActionAndFacing(layer, index, (byte) 1, (byte) 2);
                } else if (deltaX < 0 && x + deltaX < areaX) {
                    GameState.actors.setActionAndFacing(layer, index, (byte) 1, (byte) 3);
                }
            }
        }
        units[layer][index].moveTimer--;
        return false;
    }

    /**
     * The getSight methods return the same box that handleIdle, handleChase and chooseAttackState
     * build inline.
     */
    public static int getSightX(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        return GameState.actors.getX(layer, index) + UnitBase.unitTypes[type].boxX;
    }

    public static int getSightY(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        return GameState.actors.getY(layer, index) + UnitBase.unitTypes[type].boxY;
    }

    public static int getSightWidth(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        return UnitBase.unitTypes[type].boxWidth;
    }

    public static int getSightHeight(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        return UnitBase.unitTypes[type].boxHeight;
    }

    public static int getAreaX(int layer, int index) {
        return units[layer][index].areaX;
    }

    public static int getAreaY(int layer, int index) {
        return units[layer][index].areaY;
    }

    public static int getAreaWidth(int layer, int index) {
        return units[layer][index].areaWidth;
    }

    public static int getAreaHeight(int layer, int index) {
        return units[layer][index].areaHeight;
    }

    /**
     * Adds drawOffsetX for direction 3 and subtracts it for any other direction, so x 100 with
     * offset 6 gives 106 or 94.
     */
    public static int getDrawX(int layer, int index) {
        int type = GameState.actors.getType(layer, index);
        int offset = GameState.actors.getDirection(layer, index) == 3 ? unitTypes[type].drawOffsetX : -unitTypes[type].drawOffsetX;
        return GameState.actors.getX(layer, index) + offset;
    }
}
