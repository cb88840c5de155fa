package app.battle;

/**
 * Per-frame AI for map units. Each unit is addressed by a layer and an index into units and
 * GameState.actors, and its state field selects the handler in updateUnit.
 */
public class UnitLogic extends UnitBase {
    static int lastTarget;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_MOVE = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_CHASE = 3;
    public static final byte STATE_RETREAT = 4;
    public static final byte STATE_HIT = 5;
    public static final byte STATE_DEAD = 6;
    public static final byte STATE_SKILL = 7;

    /**
     * Cooldowns and the rest timer tick down once per call before the state handler runs, so a
     * slot whose cooldown is at 1 is ready in this same call.
     */
    public static void updateUnit(int unitId, int mapIndex, int targetId, int targetTileIndex) {
        if (units[unitId][mapIndex] == null) {
            return;
        }
        for (int slot = 0; slot < types[units[unitId][mapIndex].typeIndex].attackCount; slot++) {
            if (units[unitId][mapIndex].cooldowns[slot] > 0) {
                units[unitId][mapIndex].cooldowns[slot]--;
            }
        }
        if (units[unitId][mapIndex].restTimer > 0) {
            units[unitId][mapIndex].restTimer--;
        }
        // The numeric states here (8 and 9 included) are not the same as the STATE_ names above: 6
        // is the approach step, 9 is the chase check, and 8 waits for the attack action to change.
        if (units[unitId][mapIndex].state == 0) {
            handleIdle(unitId, mapIndex, targetId, targetTileIndex);
        } else if (units[unitId][mapIndex].state == 9) {
            handleChase(unitId, mapIndex, targetId, targetTileIndex);
        } else if (units[unitId][mapIndex].state == 6) {
            handleApproach(unitId, mapIndex);
        } else if (units[unitId][mapIndex].state == 7) {
            handleSkill(unitId, mapIndex, targetId, targetTileIndex);
        } else if (units[unitId][mapIndex].state == 1) {
            handleStrike(unitId, mapIndex, targetId, targetTileIndex);
        } else if (units[unitId][mapIndex].state == 2) {
            handleWait(unitId, mapIndex, targetId, targetTileIndex);
        } else if (units[unitId][mapIndex].state == 4) {
            checkReach(unitId, mapIndex);
        } else if (units[unitId][mapIndex].state == 3) {
            startAttack(unitId, mapIndex);
        } else if (units[unitId][mapIndex].state == 8) {
            doNothing(unitId, mapIndex);
        }
    }

    public static void setWait(int unitId, int targetId) {
        units[unitId][targetId].state = STATE_DEAD;
    }

    /**
     * Moves a state-5 unit to 9 once its action is ready or 4 or 5, and a state-8 unit to 6 once
     * its action equals the action of its own attack slot.
     */
    public static void updateTargetState(int unitId, int targetId) {
        int mapIndex = GameState.actors.getType(unitId, targetId);
        if (units[unitId][targetId].state == STATE_HIT) {
            if (GameState.actors.getAction(unitId, targetId) == types[mapIndex].readyAction || GameState.actors.getAction(unitId, targetId) == 5 || GameState.actors.getAction(unitId, targetId) == 4) {
                units[unitId][targetId].state = 9;
            }
        } else if (units[unitId][targetId].state == 8) {
            if (GameState.actors.getAction(unitId, targetId) == types[mapIndex].attacks[units[unitId][targetId].slot].action) {
                units[unitId][targetId].state = STATE_DEAD;
            }
        }
    }

    private static void doNothing(int unitId, int index) {
    }

    /**
     * lastTarget is static, so the last unit to start an attack overwrites it for every unit.
     */
    private static void startAttack(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        int atkIndex = units[unitId][index].slot;
        // Rest time blocks chooseSlot until it counts down to 0.
        units[unitId][index].restTimer = types[mapIndex].restTime;
        units[unitId][index].cooldowns[atkIndex] = types[mapIndex].attacks[atkIndex].cooldown;
        lastTarget = types[mapIndex].attacks[atkIndex].action;
        GameState.actors.setAction(unitId, index, (byte) lastTarget);
        units[unitId][index].state = 8;
    }

    /**
     * Steers the unit back toward its area horizontally; once inside, it goes idle.
     */
    private static void checkReach(int unitId, int index) {
        int x1 = GameState.actors.getX(unitId, index);
        int x2 = units[unitId][index].areaX;
        int x2b = x2 + units[unitId][index].areaWidth;
        if (!MathUtil.inRange(x1, x2, x2b)) {
            if (x1 > x2 + units[unitId][index].areaWidth) {
                GameState.actors.setActionAndFacing(unitId, index, (byte) 1, (byte) 2);
            } else if (x1 < units[unitId][index].areaX) {
                GameState.actors.setActionAndFacing(unitId, index, (byte) 1, (byte) 3);
            }
        } else {
            units[unitId][index].state = STATE_IDLE;
        }
    }

    private static void handleApproach(int unitId, int index) {
        if (updateCooldown(unitId, index)) {
            units[unitId][index].state = 9;
        }
    }

    private static void handleChase(int unitId, int index, int origIndex, int playerId) {
        int mapIndex = GameState.actors.getType(unitId, index);
        int x1 = GameState.actors.getX(unitId, index) + types[mapIndex].boxX;
        int y1 = GameState.actors.getY(unitId, index) + types[mapIndex].boxY;
        short w2 = types[mapIndex].boxWidth;
        short h2 = types[mapIndex].boxHeight;
        if (MathUtil.pointInRect(GameState.actors.getX(origIndex, playerId), GameState.actors.getY(origIndex, playerId), x1, y1, w2, h2)) {
            // A false chooseSlot means resting or no slot ready. The unit then approaches, and
            // retaliate runs only on the frame when restTimer equals exactly 30.
            if (chooseSlot(unitId, index)) {
                units[unitId][index].state = chooseAttackState(unitId, index, origIndex, playerId);
            } else {
                units[unitId][index].state = STATE_DEAD;
                if (units[unitId][index].restTimer == 30) {
                    retaliate(unitId, index, origIndex, playerId);
                }
            }
        } else {
            units[unitId][index].state = STATE_RETREAT;
        }
    }

    private static void faceTarget(int unitId, int index, int origIndex, int playerId) {
        int x1 = GameState.actors.getX(unitId, index);
        int x2 = GameState.actors.getX(origIndex, playerId);
        int width2 = GameState.actors.getWidth(origIndex, playerId);
        if (x1 > x2) {
            GameState.actors.setDirection(unitId, index, (byte) 2);
        } else {
            GameState.actors.setDirection(unitId, index, (byte) 3);
        }
        if (!MathUtil.inRange(x1, x2, x2 + width2)) {
            if (x1 > x2 + width2) {
                GameState.actors.setAction(unitId, index, (byte) 1);
            } else if (x1 < x2) {
                GameState.actors.setAction(unitId, index, (byte) 1);
            }
        }
    }

    private static int chooseAttackState(int unitId, int index, int origIndex, int playerId) {
        int mapIndex = GameState.actors.getType(unitId, index);
        int x1 = GameState.actors.getX(unitId, index) + types[mapIndex].boxX;
        int y1 = GameState.actors.getY(unitId, index) + types[mapIndex].boxY;
        short w2 = types[mapIndex].boxWidth;
        short h2 = types[mapIndex].boxHeight;
        int x2 = GameState.actors.getX(origIndex, playerId);
        int y2 = GameState.actors.getY(origIndex, playerId);
        if (MathUtil.pointInRect(x2, y2, x1, y1, w2, h2)) {
            // A close target with no running move timer is struck at once (state 3), as UnitAi
            // does; the timer then runs in state 6 before the next choice.
            if (units[unitId][index].moveTimer == 0
                    && Math.abs(GameState.actors.getX(unitId, index) - GameState.actors.getX(origIndex, playerId)) < GameState.actors.getWidth(unitId, index)
                    && Math.abs(GameState.actors.getY(unitId, index) - GameState.actors.getY(origIndex, playerId)) < GameState.actors.getHeight(unitId, index)) {
                units[unitId][index].moveTimer = (byte) MathUtil.random(types[mapIndex].moveTimeMin, types[mapIndex].moveTimeMax);
                return STATE_CHASE;
            }
            faceTarget(unitId, index, origIndex, playerId);
            // Bounds are exclusive, so a target exactly on the attack box edge does not count.
            if (x2 > getLeftEdge(unitId, index) && x2 < getLeftEdge(unitId, index) + getAttackWidth(unitId, index) && y2 > getTopEdge(unitId, index) && y2 < getTopEdge(unitId, index) + getAttackHeight(unitId, index)) {
                return STATE_CHASE;
            }
            return STATE_MOVE;
        } else {
            return STATE_RETREAT;
        }
    }

    private static void handleSkill(int unitId, int index, int origIndex, int playerId) {
        int mapIndex = GameState.actors.getType(unitId, index);
        byte direction = GameState.actors.getDirection(unitId, index);
        int right1 = GameState.actors.getLeft(unitId, index);
        int right2 = GameState.actors.getRight(unitId, index);
        int height = GameState.actors.getTop(unitId, index);
        int width = GameState.actors.getBottom(unitId, index);
        int velocity = GameState.actors.getDeltaX(unitId, index);
        int x1 = GameState.actors.getX(unitId, index);
        int y1 = GameState.actors.getY(unitId, index);
        byte tileRange = 8;
        GameState.actors.setAction(unitId, index, types[mapIndex].skillAction);
        // The range uses this unit's width added to the target's x, not the target's width.
        if (!MathUtil.inRange(GameState.actors.getX(unitId, index), GameState.actors.getX(origIndex, playerId), GameState.actors.getX(origIndex, playerId) + GameState.actors.getWidth(unitId, index))) {
            units[unitId][index].state = STATE_ATTACK;
        } else if (direction != 3 || !CollisionUtil.sweepHasFlag(right2 + velocity, height, width, tileRange, 8) || CollisionUtil.isFlagSet(x1, y1 + tileRange, 192)) {
            if (direction != 2 || !CollisionUtil.sweepHasFlag(right1 + velocity, height, width, tileRange, 4) || CollisionUtil.isFlagSet(x1, y1 + tileRange, 192)) {
                return;
            }
            units[unitId][index].state = STATE_ATTACK;
            return;
        } else {
            units[unitId][index].state = STATE_ATTACK;
        }
    }

    private static void handleStrike(int unitId, int index, int origIndex, int playerId) {
        faceTarget(unitId, index, origIndex, playerId);
        units[unitId][index].state = chooseAttackState(unitId, index, origIndex, playerId);
    }

    private static void handleWait(int unitId, int index, int origIndex, int playerId) {
        faceTarget(unitId, index, origIndex, playerId);
    }

    /**
     * Direction 3 or 0 puts the box ahead to the right; 2 or 1 mirrors it to the left of x; other
     * values give 0.
     */
    public static int getLeftEdge(int unitId, int index) {
        // A unit type with no attacks gets a zero box, so slot is never used for indexing.
        if (types[GameState.actors.getType(unitId, index)].attackCount == 0) {
            return 0;
        }
        if (GameState.actors.getDirection(unitId, index) == 3 || GameState.actors.getDirection(unitId, index) == 0) {
            return GameState.actors.getX(unitId, index) + types[GameState.actors.getType(unitId, index)].attacks[units[unitId][index].slot].offsetX;
        } else if (GameState.actors.getDirection(unitId, index) != 2 && GameState.actors.getDirection(unitId, index) != 1) {
            return 0;
        } else {
            return (GameState.actors.getX(unitId, index) - types[GameState.actors.getType(unitId, index)].attacks[units[unitId][index].slot].offsetX) - types[GameState.actors.getType(unitId, index)].attacks[units[unitId][index].slot].width;
        }
    }

    public static int getTopEdge(int unitId, int index) {
        if (types[GameState.actors.getType(unitId, index)].attackCount == 0) {
            return 0;
        }
        return GameState.actors.getY(unitId, index) + types[GameState.actors.getType(unitId, index)].attacks[units[unitId][index].slot].offsetY;
    }

    public static int getAttackWidth(int unitId, int index) {
        if (types[GameState.actors.getType(unitId, index)].attackCount == 0) {
            return 0;
        }
        return types[GameState.actors.getType(unitId, index)].attacks[units[unitId][index].slot].width;
    }

    public static int getAttackHeight(int unitId, int index) {
        if (types[GameState.actors.getType(unitId, index)].attackCount == 0) {
            return 0;
        }
        return types[GameState.actors.getType(unitId, index)].attacks[units[unitId][index].slot].height;
    }

    /**
     * Mode 1 always uses slot 0 and ignores cooldowns; any mode outside 1 to 4 keeps the current
     * slot and still returns true.
     */
    private static boolean chooseSlot(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        int nextSlot = 0;
        if (units[unitId][index].restTimer > 0) {
            return false;
        }
        if (types[mapIndex].attackMode == 1) {
            units[unitId][index].slot = 0;
        } else if (types[mapIndex].attackMode == 2) {
            int tempSlot = nextReadySlot(unitId, index);
            nextSlot = tempSlot;
            if (tempSlot != -1) {
                units[unitId][index].slot = nextSlot;
            } else {
                return false;
            }
        } else if (types[mapIndex].attackMode == 3) {
            int tempSlot = rollSlot(unitId, index);
            nextSlot = tempSlot;
            if (tempSlot != -1) {
                units[unitId][index].slot = nextSlot;
            } else {
                return false;
            }
        } else if (types[mapIndex].attackMode == 4) {
            int tempSlot = findReadySlot(unitId, index);
            nextSlot = tempSlot;
            if (tempSlot != -1) {
                units[unitId][index].slot = nextSlot;
            } else {
                return false;
            }
        }
        return true;
    }

    private static int findReadySlot(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        for (int readySlot = 0; readySlot < types[mapIndex].attackCount; readySlot++) {
            if (units[unitId][index].cooldowns[readySlot] <= 0) {
                return readySlot;
            }
        }
        return -1;
    }

    // picks an attack slot by summing the attack chances
    private static int rollSlot(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        int roll = MathUtil.random(0, 100);
        int chance = UnitTypes.types[mapIndex].attacks[0].chance;
        // With one attack the loop never runs, so that slot is always picked.
        for (int attackSlot = 1; attackSlot < UnitTypes.types[mapIndex].attackCount; attackSlot++) {
            if (roll < chance) {
                return attackSlot - 1;
            }
            roll = MathUtil.random(chance, 100);
            chance += UnitTypes.types[mapIndex].attacks[attackSlot].chance;
        }
        return UnitTypes.types[mapIndex].attackCount - 1;
    }

    private static int nextReadySlot(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        // Starts after the current slot and wraps to 0. The current slot is tested last, so a full
        // cycle with none ready ends at -1.
        int nextSlot = units[unitId][index].slot + 1;
        while (true) {
            if (nextSlot > types[mapIndex].attackCount - 1) {
                nextSlot = 0;
            }
            if (nextSlot == units[unitId][index].slot) {
                if (units[unitId][index].cooldowns[nextSlot] <= 0) {
                    return nextSlot;
                }
                return -1;
            }
            if (units[unitId][index].cooldowns[nextSlot] <= 0) {
                return nextSlot;
            }
            nextSlot++;
        }
    }

    private static void handleIdle(int unitId, int index, int origIndex, int playerId) {
        int mapIndex = GameState.actors.getType(unitId, index);
        int x1 = GameState.actors.getX(unitId, index) + types[mapIndex].boxX;
        int y1 = GameState.actors.getY(unitId, index) + types[mapIndex].boxY;
        short w2 = types[mapIndex].boxWidth;
        short h2 = types[mapIndex].boxHeight;
        int x2 = GameState.actors.getX(origIndex, playerId);
        int y2 = GameState.actors.getY(origIndex, playerId);
        if (units[unitId][index].behavior != 0) {
            // Behavior 1 makes the unit wander on its own, picking a new move each time its move
            // timer runs out.
            if (units[unitId][index].behavior == 1 && updateCooldown(unitId, index)) {
                retaliate(unitId, index, origIndex, playerId);
            }
        }
        if (types[GameState.actors.getType(unitId, index)].attackCount > 0 && MathUtil.pointInRect(x2, y2, x1, y1, w2, h2)) {
            units[unitId][index].moveTimer = 0;
            units[unitId][index].state = STATE_HIT;
            faceTarget(unitId, index, origIndex, playerId);
        }
    }

    private static void retaliate(int unitId, int index, int origIndex, int playerId) {
        int mapIndex = GameState.actors.getType(unitId, index);
        byte stateType = GameState.actors.getAction(unitId, index);
        // Moves away only when the target is more than 60 to the left and this unit's x is past
        // 96; otherwise it moves right. One time in five by the random roll, it sets motion type 0
        // facing the target instead.
        byte range = 60;
        int x1 = GameState.actors.getX(origIndex, playerId);
        int x2 = GameState.actors.getX(unitId, index);
        // Acts only in actions 0, 1, 4 or 5, so it never interrupts an attack animation.
        if (stateType != 0 && stateType != 5 && stateType != 4 && stateType != 1) {
            return;
        }
        if (MathUtil.random(0, 4) == 0) {
            if (x1 < x2) {
                GameState.actors.setActionAndFacing(unitId, index, (byte) 0, (byte) 2);
            } else {
                GameState.actors.setActionAndFacing(unitId, index, (byte) 0, (byte) 3);
            }
        } else if (x1 + range < x2 && x2 > 96) {
            GameState.actors.setActionAndFacing(unitId, index, (byte) 1, (byte) 2);
        } else {
            GameState.actors.setActionAndFacing(unitId, index, (byte) 1, (byte) 3);
        }
        units[unitId][index].moveTimer = (byte) MathUtil.random(types[mapIndex].moveTimeMin, types[mapIndex].moveTimeMax);
    }

    // steps the wandering movement; returns true once the move timer has run out
    private static boolean updateCooldown(int unitId, int index) {
        byte direction = GameState.actors.getDirection(unitId, index);
        byte stateType = GameState.actors.getAction(unitId, index);
        int x = GameState.actors.getX(unitId, index);
        int y = GameState.actors.getY(unitId, index);
        int velocity = GameState.actors.getDeltaX(unitId, index);
        int vy = GameState.actors.getDeltaY(unitId, index);
        int right1 = GameState.actors.getLeft(unitId, index);
        int right2 = GameState.actors.getRight(unitId, index);
        int height = GameState.actors.getTop(unitId, index);
        int width = GameState.actors.getBottom(unitId, index);
        int x1 = units[unitId][index].areaX;
        int y1 = units[unitId][index].areaY;
        int x2 = x1 + units[unitId][index].areaWidth;
        int y2 = y1 + units[unitId][index].areaHeight;
        byte tileRange = 8;
        if (units[unitId][index].moveTimer <= 0) {
            return true;
        }
        // Blocked by a flagged tile ahead with no flags 192 below: for action 1 the unit turns
        // round. Otherwise it is turned back once the next step leaves its area.
        if (stateType == 1 && CollisionUtil.sweepHasFlag(right2 + velocity, height, width, tileRange, 8) && !CollisionUtil.isFlagSet(x, y + tileRange, 192) || stateType == 1 && CollisionUtil.sweepHasFlag(right1 + velocity, height, width, tileRange, 4) && !CollisionUtil.isFlagSet(x, y + tileRange, 192) || stateType == 4 && CollisionUtil.rangeHasFlag(height + vy, right1, right2, tileRange, 1) && !CollisionUtil.isFlagSet(x + tileRange, y, 192) || stateType == 5 && CollisionUtil.rangeHasFlag(width + vy, right1, right2, tileRange, 2) && !CollisionUtil.isFlagSet(x + tileRange, y, 192)) {
            if (stateType == 1) {
                if (direction == 3) {
                    GameState.actors.setDirection(unitId, index, (byte) 2);
                } else if (direction == 2) {
                    GameState.actors.setDirection(unitId, index, (byte) 3);
                }
            }
        } else {
            if (!MathUtil.inRange(x + velocity, x1, x2) || !MathUtil.inRange(y + vy, y1, y2)) {
                if (velocity > 0 && x + velocity > x2) {
                    GameState.actors.setActionAndFacing(unitId, index, (byte) 1, (byte) 2);
                } else if (velocity < 0 && x + velocity < x1) {
                    GameState.actors.setActionAndFacing(unitId, index, (byte) 1, (byte) 3);
                }
            }
        }
        units[unitId][index].moveTimer--;
        return false;
    }

    public static int getCenterX(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        return GameState.actors.getX(unitId, index) + UnitTypes.types[mapIndex].boxX;
    }

    public static int getCenterY(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        return GameState.actors.getY(unitId, index) + UnitTypes.types[mapIndex].boxY;
    }

    public static int getSpriteWidth(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        return UnitTypes.types[mapIndex].boxWidth;
    }

    public static int getSpriteHeight(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        return UnitTypes.types[mapIndex].boxHeight;
    }

    public static int getLayerA(int unitId, int index) {
        return units[unitId][index].areaX;
    }

    public static int getLayerC(int unitId, int index) {
        return units[unitId][index].areaY;
    }

    public static int getLayerB(int unitId, int index) {
        return units[unitId][index].areaWidth;
    }

    public static int getLayerD(int unitId, int index) {
        return units[unitId][index].areaHeight;
    }

    public static int getDrawX(int unitId, int index) {
        int mapIndex = GameState.actors.getType(unitId, index);
        // Direction 3 adds the offset and every other direction subtracts it, mirroring the
        // sprite.
        int adjustedUnitId = GameState.actors.getDirection(unitId, index) == 3 ? types[mapIndex].drawOffsetX : -types[mapIndex].drawOffsetX;
        return GameState.actors.getX(unitId, index) + adjustedUnitId;
    }
}
