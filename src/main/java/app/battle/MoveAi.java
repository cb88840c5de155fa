package app.battle;

/**
 * Per-tick AI for the unit in units[layer][slot], driven by a numeric state. 0 is idle, 9 picks the next
 * action, 6 waits on aiTimer, AttackAi.STATE_TURN (1) aims, AttackAi.STATE_FIRE (3) attacks, and 8
 * holds after an attack. State 5 is entered from idle and is left only through checkTransition.
 */
public class MoveAi extends UnitBase {
    // 状态：闲置
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_TURN = 2;
    public static final byte STATE_WAITING = 6;
    // 状态：命中
    public static final byte STATE_HIT = 5;

    // 待切换行为的缓存
    static int attackAction;

    /**
     * 对角色进行逻辑更新
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    public static void updateUnit(int layer, int slot, int targetLayer, int targetSlot) {
        // An empty slot is skipped before any timer is touched, so its counters stay frozen.
        if (units[layer][slot] == null) {
            return;
        }
        // Per-entry cooldowns count down on every tick, whatever the state, and stop at 0. A
        // cooldown set later in this tick starts counting on the next tick.
        for (int e = 0; e < unitTypes[units[layer][slot].typeId].entryCount; e++) {
            if (units[layer][slot].entryCooldowns[e] > 0) {
                units[layer][slot].entryCooldowns[e]--;
            }
        }
        if (units[layer][slot].cooldown > 0) {
            units[layer][slot].cooldown--;
        }
        // States not listed here, such as 5, do nothing in this method. Only checkTransition moves
        // them on.
        if (units[layer][slot].state == STATE_IDLE) {
            tryFire(layer, slot, targetLayer, targetSlot);
        } else if (units[layer][slot].state == 9) {
            chaseTarget(layer, slot, targetLayer, targetSlot);
        } else if (units[layer][slot].state == STATE_WAITING) {
            waitCooldown(layer, slot);
        } else if (units[layer][slot].state == AttackAi.STATE_TURN) {
            faceAndAim(layer, slot, targetLayer, targetSlot);
        } else if (units[layer][slot].state == AttackAi.STATE_FIRE) {
            startAttack(layer, slot);
        } else if (units[layer][slot].state == 8) {
            doNothing(layer, slot);
        }
    }

    /**
     * 设置为等待状态
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    public static void setWaiting(int layer, int slot) {
        // STATE_WAITING is 6, the state handled by waitCooldown, so the unit idles until aiTimer runs
        // out.
        units[layer][slot].state = STATE_WAITING;
    }

    /**
     * 检查并更新角色状态
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    public static void checkTransition(int layer, int slot) {
        // In state 5 the unit stays put until the map mode equals the type's weaponType. Only then
        // does it go to 9 to choose an action.
        int type = GameState.actors.getType(layer, slot);
        if (units[layer][slot].state == STATE_HIT) {
            if (GameState.actors.getAction(layer, slot) == unitTypes[type].weaponType) {
                units[layer][slot].state = 9;
                return;
            }
            return;
        }
        // State 8 ends when the mode equals the unit's own attack action or falls back to 0.
        if (units[layer][slot].state == 8 && (GameState.actors.getAction(layer, slot) == unitTypes[type].entries[units[layer][slot].entryIndex].actionType || GameState.actors.getAction(layer, slot) == 0)) {
            units[layer][slot].state = 9;
        }
    }

    /**
     * 什么也不做
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    private static void doNothing(int layer, int slot) {
    }

    /**
     * 开始攻击
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    private static void startAttack(int layer, int slot) {
        // entryIndex must already have been chosen by canAct. It indexes entries and
        // entryCooldowns without a bounds check.
        int type = GameState.actors.getType(layer, slot);
        int entry = units[layer][slot].entryIndex;
        // Two timers are set here: the shared cooldown from capacity, which blocks canAct, and the
        // chosen entry's own cooldown, which blocks reselecting it.
        units[layer][slot].cooldown = unitTypes[type].capacity;
        units[layer][slot].entryCooldowns[entry] = unitTypes[type].entries[entry].cooldown;
        attackAction = unitTypes[type].entries[entry].actionType;
        GameState.actors.setAction(layer, slot, (byte) attackAction);
        // State 8 does nothing on its own. checkTransition must move the unit back to 9.
        units[layer][slot].state = 8;
    }

    /**
     * 等待AI计时器归零
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    private static void waitCooldown(int layer, int slot) {
        // tickDelay returns true only once aiTimer is at or below 0. An aiTimer of 3 therefore
        // waits three ticks and moves to 9 on the fourth.
        if (tickDelay(layer, slot)) {
            units[layer][slot].state = 9;
        }
    }

    /**
     * 追击目标
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void chaseTarget(int layer, int slot, int targetLayer, int targetSlot) {
        // canAct has a side effect: when it succeeds it stores the chosen entry in entryIndex.
        if (canAct(layer, slot)) {
            units[layer][slot].state = pickTurnState(layer, slot, targetLayer, targetSlot);
        } else {
            // When no action is ready, the unit waits in state 6 and scheduleAi sets a fresh
            // aiTimer for it.
            units[layer][slot].state = STATE_WAITING;
            scheduleAi(layer, slot, targetLayer, targetSlot);
        }
    }

    /**
     * 转身面对目标，目标不在范围内时切换动作
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void turnToward(int layer, int slot, int targetLayer, int targetSlot) {
        // The target's span runs from targetX to targetX + targetRadius.
        int x = GameState.actors.getX(layer, slot);
        int targetX = GameState.actors.getX(targetLayer, targetSlot);
        int targetRadius = GameState.actors.getRadius(targetLayer, targetSlot);
        // Facing 2 is used when this unit is right of the target, and 3 otherwise, including equal
        // x.
        if (x > targetX) {
            GameState.actors.setDirection(layer, slot, (byte) 2);
        } else {
            GameState.actors.setDirection(layer, slot, (byte) 3);
        }
        // When outside the span, action 2 is set on either side. For example, with targetX = 100
        // and targetRadius = 40, x = 150 or x = 90 sets action 2, while x = 120 leaves the action
        // unchanged.
        if (!MathUtil.inRange(x, targetX, targetX + targetRadius)) {
            if (x > targetX + targetRadius) {
                GameState.actors.setAction(layer, slot, (byte) 2);
            } else if (x < targetX) {
                GameState.actors.setAction(layer, slot, (byte) 2);
            }
        }
    }

    /**
     * 选择下一个状态
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     * @return 新状态
     */
    private static int pickTurnState(int layer, int slot, int targetLayer, int targetSlot) {
        int type = GameState.actors.getType(layer, slot);
        // The unit fires only with aiTimer at 0 and an x distance under 180. For example, x = 250
        // against 100 gives 150 and fires, while 300 gives 200 and keeps aiming.
        if (units[layer][slot].aiTimer == 0 && Math.abs(GameState.actors.getX(layer, slot) - GameState.actors.getX(targetLayer, targetSlot)) < 180) {
            // The timer is re-rolled between aiMinTime and aiMaxTime, so the next shot is delayed.
            // The byte cast wraps values above 127.
            units[layer][slot].aiTimer = (byte) MathUtil.random(unitTypes[type].aiMinTime, unitTypes[type].aiMaxTime);
            if (GameState.actors.getX(layer, slot) > GameState.actors.getX(targetLayer, targetSlot)) {
                GameState.actors.setDirection(layer, slot, (byte) 2);
            } else {
                GameState.actors.setDirection(layer, slot, (byte) 3);
            }
            return AttackAi.STATE_FIRE;
        }
        return AttackAi.STATE_TURN;
    }

    /**
     * 面向并攻击目标
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void faceAndAim(int layer, int slot, int targetLayer, int targetSlot) {
        // While aiming, the unit turns on every tick, then tests again whether it may fire.
        turnToward(layer, slot, targetLayer, targetSlot);
        units[layer][slot].state = pickTurnState(layer, slot, targetLayer, targetSlot);
    }

    /**
     * 获取攻击区域的X坐标
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 攻击区域的X坐标
     */
    public static int getAttackX(int layer, int slot) {
        // This guard keeps types with no entries from indexing entries[]. Each accessor below
        // repeats it.
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        // Sides 3 and 0 place the area's left edge at x + xOffset. Sides 2 and 1 mirror it to x -
        // xOffset - radius. For example, with x = 200, xOffset = 30 and radius = 50, the results
        // are 230 and 120. Any other side gives 0.
        if (GameState.actors.getDirection(layer, slot) == 3 || GameState.actors.getDirection(layer, slot) == 0) {
            return GameState.actors.getX(layer, slot) + unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].xOffset;
        }
        if (GameState.actors.getDirection(layer, slot) == 2 || GameState.actors.getDirection(layer, slot) == 1) {
            return GameState.actors.getX(layer, slot) - unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].xOffset - unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].radius;
        }
        return 0;
    }

    /**
     * 获取攻击区域的Y坐标
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 攻击区域的Y坐标
     */
    public static int getAttackY(int layer, int slot) {
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        // The area's y is the unit's y shifted by the entry's yOffset, whatever the side.
        return GameState.actors.getY(layer, slot) + unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].yOffset;
    }

    /**
     * 获取攻击区域宽度
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 攻击区域宽度
     */
    public static int getAoeRadius(int layer, int slot) {
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        return unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].radius;
    }

    /**
     * 获取额外值
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 额外值
     */
    public static int getExtraValue(int layer, int slot) {
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        return unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].extraValue;
    }

    /**
     * 检查角色是否可以行动
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 是否可以行动
     */
    private static boolean canAct(int layer, int slot) {
        int entry;
        int type = GameState.actors.getType(layer, slot);
        // The shared attack cooldown blocks every mode before any entry is picked.
        if (units[layer][slot].cooldown > 0) {
            return false;
        }
        // Mode 1 always uses entry 0 and does not check its entry cooldown. A mode outside 1 to 4
        // keeps the previous entryIndex.
        if (unitTypes[type].mode == 1) {
            units[layer][slot].entryIndex = 0;
        } else if (unitTypes[type].mode == 2) {
            entry = nextFreeSlot(layer, slot);
            if (entry == -1) {
                return false;
            }
            units[layer][slot].entryIndex = entry;
        } else if (unitTypes[type].mode == 3) {
            entry = rollWeightedSlot(layer, slot);
            if (entry == -1) {
                return false;
            }
            units[layer][slot].entryIndex = entry;
        } else if (unitTypes[type].mode == 4) {
            entry = findFreeSlot(layer, slot);
            if (entry == -1) {
                return false;
            }
            units[layer][slot].entryIndex = entry;
        }
        return true;
    }

    /**
     * 查找空闲槽位
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 空闲槽位
     */
    private static int findFreeSlot(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        // The lowest free index always wins, so earlier entries take priority.
        for (int c = 0; c < unitTypes[type].entryCount; c++) {
            if (units[layer][slot].entryCooldowns[c] <= 0) {
                return c;
            }
        }
        return -1;
    }

    /**
     * 加权随机选择槽位
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 随机槽位
     */
    private static int rollWeightedSlot(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        int roll = MathUtil.random(0, 100);
        // With entryCount 1 the loop does not run and entry 0 is returned. Entry cooldowns are not
        // checked here.
        int threshold = unitTypes[type].entries[0].weight;
        for (int e = 1; e < unitTypes[type].entryCount; e++) {
            if (roll < threshold) {
                return e - 1;
            }
            roll = MathUtil.random(threshold, 100);
            threshold += unitTypes[type].entries[e].weight;
        }
        return unitTypes[type].entryCount - 1;
    }

    /**
     * 获取下一个空闲槽位
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 下一个空闲槽位
     */
    private static int nextFreeSlot(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        // Entries are used round-robin starting after the current one. With 3 entries and current
        // 1, the check order is 2, 0, 1.
        int entry = units[layer][slot].entryIndex + 1;
        // 从当前条目的下一个开始循环查找，回到当前条目时结束
        while (true) {
            if (entry > unitTypes[type].entryCount - 1) {
                entry = 0;
            }
            // The current entry is checked last, so it is reused only when every other entry is
            // still cooling down.
            if (entry == units[layer][slot].entryIndex) {
                if (units[layer][slot].entryCooldowns[entry] <= 0) {
                    return entry;
                }
                return -1;
            }
            if (units[layer][slot].entryCooldowns[entry] <= 0) {
                return entry;
            }
            entry++;
        }
    }

    /**
     * 尝试开火攻击
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void tryFire(int layer, int slot, int targetLayer, int targetSlot) {
        int type = GameState.actors.getType(layer, slot);
        // The detection box is the unit's position plus the type offset, sized hitboxWidth by
        // hitboxHeight.
        int sightX = GameState.actors.getX(layer, slot) + unitTypes[type].offsetX;
        int sightY = GameState.actors.getY(layer, slot) + unitTypes[type].offsetY;
        short sightWidth = unitTypes[type].hitboxWidth;
        short sightHeight = unitTypes[type].hitboxHeight;
        int targetX = GameState.actors.getX(targetLayer, targetSlot);
        int targetY = GameState.actors.getY(targetLayer, targetSlot);
        // Only behaviorFlag 1 units wander. They reschedule when aiTimer expires, and tickDelay
        // counts the timer down meanwhile.
        if (units[layer][slot].behaviorFlag != 0 && units[layer][slot].behaviorFlag == 1 && tickDelay(layer, slot)) {
            scheduleAi(layer, slot, targetLayer, targetSlot);
        }
        // A type with no entries never leaves idle. Otherwise, the target position falling in the
        // box clears the timer and enters state 5.
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount > 0 && MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight)) {
            units[layer][slot].aiTimer = 0;
            units[layer][slot].state = STATE_HIT;
            turnToward(layer, slot, targetLayer, targetSlot);
        }
    }

    /**
     * 调度AI行为
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void scheduleAi(int layer, int slot, int targetLayer, int targetSlot) {
        int type = GameState.actors.getType(layer, slot);
        byte action = GameState.actors.getAction(layer, slot);
        int targetX = GameState.actors.getX(targetLayer, targetSlot);
        int x = GameState.actors.getX(layer, slot);
        // Wandering applies only in modes 0 and 2. A roll of 0 makes the unit stand in mode 0
        // facing the target.
        if (action == 0 || action == 2) {
            if (MathUtil.random(0, 4) == 0) {
                if (targetX < x) {
                    GameState.actors.setActionAndFacing(layer, slot, (byte) 0, (byte) 2);
                } else {
                    GameState.actors.setActionAndFacing(layer, slot, (byte) 0, (byte) 3);
                }
            } else if (targetX - 60 < x && x > 96) {
                GameState.actors.setActionAndFacing(layer, slot, (byte) 2, (byte) 2);
            } else {
                GameState.actors.setActionAndFacing(layer, slot, (byte) 2, (byte) 3);
            }
            // Each reschedule re-rolls aiTimer between aiMinTime and aiMaxTime.
            units[layer][slot].aiTimer = (byte) MathUtil.random(unitTypes[type].aiMinTime, unitTypes[type].aiMaxTime);
            System.out.println(new StringBuffer().append("设置下次选择ai时间 mAiSprite[aControllerID][aListIndex].mAiTimer:").append(units[layer][slot].aiTimer).append(" mAiObj[tObjID].mAiMinTime:").append(unitTypes[type].aiMinTime).append(" mAiObj[tObjID].mAiMaxTime:").append(unitTypes[type].aiMaxTime).toString());
        }
    }

    /**
     * 延迟计时
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 延迟是否结束
     */
    private static boolean tickDelay(int layer, int slot) {
        if (units[layer][slot].aiTimer <= 0) {
            return true;
        }
        units[layer][slot].aiTimer--;
        return false;
    }

    /**
     * 获取绘制X坐标
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 绘制X坐标
     */
    public static int getDrawX(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return GameState.actors.getX(layer, slot) + UnitBase.unitTypes[type].offsetX;
    }

    /**
     * 获取绘制Y坐标
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 绘制Y坐标
     */
    public static int getDrawY(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return GameState.actors.getY(layer, slot) + UnitBase.unitTypes[type].offsetY;
    }

    /**
     * 获取尺寸X
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 尺寸X
     */
    public static int getSizeX(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return UnitBase.unitTypes[type].hitboxWidth;
    }

    /**
     * 获取尺寸Y
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 尺寸Y
     */
    public static int getSizeY(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return UnitBase.unitTypes[type].hitboxHeight;
    }

    /**
     * 获取角色ID
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 角色ID
     */
    public static int getChar(int layer, int slot) {
        return units[layer][slot].charId;
    }

    /**
     * 获取案例索引
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 案例索引
     */
    public static int getCase(int layer, int slot) {
        return units[layer][slot].caseIndex;
    }

    /**
     * 获取目标索引
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 目标索引
     */
    public static int getGoto(int layer, int slot) {
        return units[layer][slot].gotoIndex;
    }

    /**
     * 获取标志值
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 标志值
     */
    public static int getFlag(int layer, int slot) {
        return units[layer][slot].flagValue;
    }

    /**
     * 获取按阵营方向偏移速度后的X坐标
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 偏移后的X坐标
     */
    public static int getFrontX(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        // Side 3 adds speed and every other side subtracts it. For example, x = 100 with speed 8
        // gives 108 or 92.
        int offset = GameState.actors.getDirection(layer, slot) == 3 ? unitTypes[type].speed : -unitTypes[type].speed;
        return GameState.actors.getX(layer, slot) + offset;
    }
}
