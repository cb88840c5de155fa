package app.battle;

/**
 * Per-tick AI for the unit in units[a][b], driven by a numeric state. 0 is idle, 9 picks the next
 * action, 6 waits on aiTimer, AttackAi.STATE_TURN (1) aims, AttackAi.STATE_FIRE (3) attacks, and 8
 * holds after an attack. State 5 is entered from idle and is left only through checkTransition.
 */
public class MoveAi extends UnitBase {
    // 状态：闲置
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_TURN = 2;
    public static final byte STATE_MOVE = 6;
    // 状态：命中
    public static final byte STATE_HIT = 5;

    // 待切换行为的缓存
    static int pendingState;

    /**
     * 对角色进行逻辑更新
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    public static void updateUnit(int a, int b, int c, int d) {
        // An empty slot is skipped before any timer is touched, so its counters stay frozen.
        if (units[a][b] == null) {
            return;
        }
        // Per-entry cooldowns count down on every tick, whatever the state, and stop at 0. A
        // cooldown set later in this tick starts counting on the next tick.
        for (int e = 0; e < unitTypes[units[a][b].typeId].entryCount; e++) {
            if (units[a][b].entryCooldowns[e] > 0) {
                units[a][b].entryCooldowns[e]--;
            }
        }
        if (units[a][b].cooldown > 0) {
            units[a][b].cooldown--;
        }
        // States not listed here, such as 5, do nothing in this method. Only checkTransition moves
        // them on.
        if (units[a][b].state == STATE_IDLE) {
            tryFire(a, b, c, d);
        } else if (units[a][b].state == 9) {
            chaseTarget(a, b, c, d);
        } else if (units[a][b].state == 6) {
            waitCooldown(a, b);
        } else if (units[a][b].state == AttackAi.STATE_TURN) {
            faceAndAim(a, b, c, d);
        } else if (units[a][b].state == AttackAi.STATE_FIRE) {
            startAttack(a, b);
        } else if (units[a][b].state == 8) {
            doNothing(a, b);
        }
    }

    /**
     * 设置为等待状态
     * @param a 控制者编号
     * @param b 列表索引
     */
    public static void setWaiting(int a, int b) {
        // STATE_MOVE is 6, the state handled by waitCooldown, so the unit idles until aiTimer runs
        // out.
        units[a][b].state = STATE_MOVE;
    }

    /**
     * 检查并更新角色状态
     * @param a 控制者编号
     * @param b 列表索引
     */
    public static void checkTransition(int a, int b) {
        // In state 5 the unit stays put until the map mode equals the type's weaponType. Only then
        // does it go to 9 to choose an action.
        int e = GameState.actors.getType(a, b);
        if (units[a][b].state == STATE_HIT) {
            if (GameState.actors.getAction(a, b) == unitTypes[e].weaponType) {
                units[a][b].state = 9;
                return;
            }
            return;
        }
        // State 8 ends when the mode equals the unit's own attack action or falls back to 0.
        if (units[a][b].state == 8 && (GameState.actors.getAction(a, b) == unitTypes[e].entries[units[a][b].entryIndex].actionType || GameState.actors.getAction(a, b) == 0)) {
            units[a][b].state = 9;
        }
    }

    /**
     * 什么也不做
     * @param a 控制者编号
     * @param b 列表索引
     */
    private static void doNothing(int a, int b) {
    }

    /**
     * 开始攻击
     * @param a 控制者编号
     * @param b 列表索引
     */
    private static void startAttack(int a, int b) {
        // entryIndex must already have been chosen by canAct. It indexes entries and
        // entryCooldowns without a bounds check.
        int f = GameState.actors.getType(a, b);
        int g = units[a][b].entryIndex;
        // Two timers are set here: the shared cooldown from capacity, which blocks canAct, and the
        // chosen entry's own cooldown, which blocks reselecting it.
        units[a][b].cooldown = unitTypes[f].capacity;
        units[a][b].entryCooldowns[g] = unitTypes[f].entries[g].cooldown;
        pendingState = unitTypes[f].entries[g].actionType;
        GameState.actors.setAction(a, b, (byte) pendingState);
        // State 8 does nothing on its own. checkTransition must move the unit back to 9.
        units[a][b].state = 8;
    }

    /**
     * 等待AI计时器归零
     * @param a 控制者编号
     * @param b 列表索引
     */
    private static void waitCooldown(int a, int b) {
        // tickDelay returns true only once aiTimer is at or below 0. An aiTimer of 3 therefore
        // waits three ticks and moves to 9 on the fourth.
        if (tickDelay(a, b)) {
            units[a][b].state = 9;
        }
    }

    /**
     * 追击目标
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void chaseTarget(int a, int b, int c, int d) {
        // canAct has a side effect: when it succeeds it stores the chosen entry in entryIndex.
        if (canAct(a, b)) {
            units[a][b].state = pickTurnState(a, b, c, d);
        } else {
            // When no action is ready, the unit waits in state 6 and scheduleAi sets a fresh
            // aiTimer for it.
            units[a][b].state = 6;
            scheduleAi(a, b, c, d);
        }
    }

    /**
     * 转身面对目标，目标不在范围内时切换动作
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void turnToward(int a, int b, int c, int d) {
        // e is this unit's x. The target's span runs from f to f + g.
        int e = GameState.actors.getX(a, b);
        int f = GameState.actors.getX(c, d);
        int g = GameState.actors.getRadius(c, d);
        // Facing 2 is used when this unit is right of the target, and 3 otherwise, including equal
        // x.
        if (e > f) {
            GameState.actors.setDirection(a, b, (byte) 2);
        } else {
            GameState.actors.setDirection(a, b, (byte) 3);
        }
        // When outside the span, action 2 is set on either side. For example, with f = 100 and g =
        // 40, e = 150 or e = 90 sets action 2, while e = 120 leaves the action unchanged.
        if (!MathUtil.inRange(e, f, f + g)) {
            if (e > f + g) {
                GameState.actors.setAction(a, b, (byte) 2);
            } else if (e < f) {
                GameState.actors.setAction(a, b, (byte) 2);
            }
        }
    }

    /**
     * 选择下一个状态
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     * @return 新状态
     */
    private static int pickTurnState(int a, int b, int c, int d) {
        int f = GameState.actors.getType(a, b);
        // The unit fires only with aiTimer at 0 and an x distance under 180. For example, x = 250
        // against 100 gives 150 and fires, while 300 gives 200 and keeps aiming.
        if (units[a][b].aiTimer == 0 && Math.abs(GameState.actors.getX(a, b) - GameState.actors.getX(c, d)) < 180) {
            // The timer is re-rolled between count and flags, so the next shot is delayed. The
            // byte cast wraps values above 127.
            units[a][b].aiTimer = (byte) MathUtil.random(unitTypes[f].count, unitTypes[f].flags);
            if (GameState.actors.getX(a, b) > GameState.actors.getX(c, d)) {
                GameState.actors.setDirection(a, b, (byte) 2);
            } else {
                GameState.actors.setDirection(a, b, (byte) 3);
            }
            return AttackAi.STATE_FIRE;
        }
        return AttackAi.STATE_TURN;
    }

    /**
     * 面向并攻击目标
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void faceAndAim(int a, int b, int c, int d) {
        // While aiming, the unit turns on every tick, then tests again whether it may fire.
        turnToward(a, b, c, d);
        units[a][b].state = pickTurnState(a, b, c, d);
    }

    /**
     * 获取攻击区域的X坐标
     * @param a 控制者编号
     * @param b 列表索引
     * @return 攻击区域的X坐标
     */
    public static int getAttackRange(int a, int b) {
        // This guard keeps types with no entries from indexing entries[]. Each accessor below
        // repeats it.
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        // Sides 3 and 0 place the area's left edge at x + xOffset. Sides 2 and 1 mirror it to x -
        // xOffset - radius. For example, with x = 200, xOffset = 30 and radius = 50, the results
        // are 230 and 120. Any other side gives 0.
        if (GameState.actors.getDirection(a, b) == 3 || GameState.actors.getDirection(a, b) == 0) {
            return GameState.actors.getX(a, b) + unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].xOffset;
        }
        if (GameState.actors.getDirection(a, b) == 2 || GameState.actors.getDirection(a, b) == 1) {
            return GameState.actors.getX(a, b) - unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].xOffset - unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].radius;
        }
        return 0;
    }

    /**
     * 获取攻击区域的Y坐标
     * @param a 控制者编号
     * @param b 列表索引
     * @return 攻击区域的Y坐标
     */
    public static int getAttackBase(int a, int b) {
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        // The area's y is the unit's y shifted by the entry's yOffset, whatever the side.
        return GameState.actors.getY(a, b) + unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].yOffset;
    }

    /**
     * 获取攻击区域宽度
     * @param a 控制者编号
     * @param b 列表索引
     * @return 攻击区域宽度
     */
    public static int getAoeRadius(int a, int b) {
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        return unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].radius;
    }

    /**
     * 获取额外值
     * @param a 控制者编号
     * @param b 列表索引
     * @return 额外值
     */
    public static int getExtraValue(int a, int b) {
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        return unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].extraValue;
    }

    /**
     * 检查角色是否可以行动
     * @param a 控制者编号
     * @param b 列表索引
     * @return 是否可以行动
     */
    private static boolean canAct(int a, int b) {
        int e;
        int f = GameState.actors.getType(a, b);
        // The shared attack cooldown blocks every mode before any entry is picked.
        if (units[a][b].cooldown > 0) {
            return false;
        }
        // Mode 1 always uses entry 0 and does not check its entry cooldown. A mode outside 1 to 4
        // keeps the previous entryIndex.
        if (unitTypes[f].mode == 1) {
            units[a][b].entryIndex = 0;
        } else if (unitTypes[f].mode == 2) {
            e = nextFreeSlot(a, b);
            if (e == -1) {
                return false;
            }
            units[a][b].entryIndex = e;
        } else if (unitTypes[f].mode == 3) {
            e = rollWeightedSlot(a, b);
            if (e == -1) {
                return false;
            }
            units[a][b].entryIndex = e;
        } else if (unitTypes[f].mode == 4) {
            e = findFreeSlot(a, b);
            if (e == -1) {
                return false;
            }
            units[a][b].entryIndex = e;
        }
        return true;
    }

    /**
     * 查找空闲槽位
     * @param a 控制者编号
     * @param b 列表索引
     * @return 空闲槽位
     */
    private static int findFreeSlot(int a, int b) {
        int f = GameState.actors.getType(a, b);
        // The lowest free index always wins, so earlier entries take priority.
        for (int c = 0; c < unitTypes[f].entryCount; c++) {
            if (units[a][b].entryCooldowns[c] <= 0) {
                return c;
            }
        }
        return -1;
    }

    /**
     * 加权随机选择槽位
     * @param a 控制者编号
     * @param b 列表索引
     * @return 随机槽位
     */
    private static int rollWeightedSlot(int a, int b) {
        int g = GameState.actors.getType(a, b);
        int h = MathUtil.random(0, 100);
        // With entryCount 1 the loop does not run and entry 0 is returned. Entry cooldowns are not
        // checked here.
        int i = unitTypes[g].entries[0].weight;
        for (int e = 1; e < unitTypes[g].entryCount; e++) {
            if (h < i) {
                return e - 1;
            }
            h = MathUtil.random(i, 100);
            i += unitTypes[g].entries[e].weight;
        }
        return unitTypes[g].entryCount - 1;
    }

    /**
     * 获取下一个空闲槽位
     * @param a 控制者编号
     * @param b 列表索引
     * @return 下一个空闲槽位
     */
    private static int nextFreeSlot(int a, int b) {
        int f = GameState.actors.getType(a, b);
        // Entries are used round-robin starting after the current one. With 3 entries and current
        // 1, the check order is 2, 0, 1.
        int e = units[a][b].entryIndex + 1;
        // 从当前条目的下一个开始循环查找，回到当前条目时结束
        while (true) {
            if (e > unitTypes[f].entryCount - 1) {
                e = 0;
            }
            // The current entry is checked last, so it is reused only when every other entry is
            // still cooling down.
            if (e == units[a][b].entryIndex) {
                if (units[a][b].entryCooldowns[e] <= 0) {
                    return e;
                }
                return -1;
            }
            if (units[a][b].entryCooldowns[e] <= 0) {
                return e;
            }
            e++;
        }
    }

    /**
     * 尝试开火攻击
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void tryFire(int a, int b, int c, int d) {
        int h = GameState.actors.getType(a, b);
        // The detection box is the unit's position plus the type offset, sized hitboxWidth by
        // hitboxHeight.
        int f = GameState.actors.getX(a, b) + unitTypes[h].offsetX;
        int g = GameState.actors.getY(a, b) + unitTypes[h].offsetY;
        short e = unitTypes[h].hitboxWidth;
        short i = unitTypes[h].hitboxHeight;
        int j = GameState.actors.getX(c, d);
        int k = GameState.actors.getY(c, d);
        // Only behaviorFlag 1 units wander. They reschedule when aiTimer expires, and tickDelay
        // counts the timer down meanwhile.
        if (units[a][b].behaviorFlag != 0 && units[a][b].behaviorFlag == 1 && tickDelay(a, b)) {
            scheduleAi(a, b, c, d);
        }
        // A type with no entries never leaves idle. Otherwise, the target position falling in the
        // box clears the timer and enters state 5.
        if (unitTypes[GameState.actors.getType(a, b)].entryCount > 0 && MathUtil.pointInRect(j, k, f, g, e, i)) {
            units[a][b].aiTimer = (byte) 0;
            units[a][b].state = 5;
            turnToward(a, b, c, d);
        }
    }

    /**
     * 调度AI行为
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void scheduleAi(int a, int b, int c, int d) {
        int i = GameState.actors.getType(a, b);
        byte e = GameState.actors.getAction(a, b);
        int f = GameState.actors.getX(c, d);
        int g = GameState.actors.getX(a, b);
        // Wandering applies only in modes 0 and 2. A roll of 0 makes the unit stand in mode 0
        // facing the target.
        if (e == 0 || e == 2) {
            if (MathUtil.random(0, 4) == 0) {
                if (f < g) {
                    GameState.actors.setActionAndFacing(a, b, (byte) 0, (byte) 2);
                } else {
                    GameState.actors.setActionAndFacing(a, b, (byte) 0, (byte) 3);
                }
            } else if (f - 60 < g && g > 96) {
                GameState.actors.setActionAndFacing(a, b, (byte) 2, (byte) 2);
            } else {
                GameState.actors.setActionAndFacing(a, b, (byte) 2, (byte) 3);
            }
            // Each reschedule re-rolls aiTimer between count and flags.
            units[a][b].aiTimer = (byte) MathUtil.random(unitTypes[i].count, unitTypes[i].flags);
            System.out.println(new StringBuffer().append("设置下次选择ai时间 mAiSprite[aControllerID][aListIndex].mAiTimer:").append((int) units[a][b].aiTimer).append(" mAiObj[tObjID].mAiMinTime:").append((int) unitTypes[i].count).append(" mAiObj[tObjID].mAiMaxTime:").append((int) unitTypes[i].flags).toString());
        }
    }

    /**
     * 延迟计时
     * @param a 控制者编号
     * @param b 列表索引
     * @return 延迟是否结束
     */
    private static boolean tickDelay(int a, int b) {
        if (units[a][b].aiTimer <= 0) {
            return true;
        }
        units[a][b].aiTimer--;
        return false;
    }

    /**
     * 获取绘制X坐标
     * @param a 控制者编号
     * @param b 列表索引
     * @return 绘制X坐标
     */
    public static int getDrawX(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return GameState.actors.getX(a, b) + UnitTypes.unitTypes[c].offsetX;
    }

    /**
     * 获取绘制Y坐标
     * @param a 控制者编号
     * @param b 列表索引
     * @return 绘制Y坐标
     */
    public static int getDrawY(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return GameState.actors.getY(a, b) + UnitTypes.unitTypes[c].offsetY;
    }

    /**
     * 获取尺寸X
     * @param a 控制者编号
     * @param b 列表索引
     * @return 尺寸X
     */
    public static int getSizeX(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return UnitTypes.unitTypes[c].hitboxWidth;
    }

    /**
     * 获取尺寸Y
     * @param a 控制者编号
     * @param b 列表索引
     * @return 尺寸Y
     */
    public static int getSizeY(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return UnitTypes.unitTypes[c].hitboxHeight;
    }

    /**
     * 获取角色ID
     * @param a 控制者编号
     * @param b 列表索引
     * @return 角色ID
     */
    public static int getChar(int a, int b) {
        return units[a][b].charId;
    }

    /**
     * 获取案例索引
     * @param a 控制者编号
     * @param b 列表索引
     * @return 案例索引
     */
    public static int getCase(int a, int b) {
        return units[a][b].caseIndex;
    }

    /**
     * 获取目标索引
     * @param a 控制者编号
     * @param b 列表索引
     * @return 目标索引
     */
    public static int getGoto(int a, int b) {
        return units[a][b].gotoIndex;
    }

    /**
     * 获取标志值
     * @param a 控制者编号
     * @param b 列表索引
     * @return 标志值
     */
    public static int getFlag(int a, int b) {
        return units[a][b].flagValue;
    }

    /**
     * 获取按阵营方向偏移速度后的X坐标
     * @param a 控制者编号
     * @param b 列表索引
     * @return 偏移后的X坐标
     */
    public static int getRange(int a, int b) {
        int c = GameState.actors.getType(a, b);
        // Side 3 adds speed and every other side subtracts it. For example, x = 100 with speed 8
        // gives 108 or 92.
        int d = GameState.actors.getDirection(a, b) == 3 ? (int) unitTypes[c].speed : -unitTypes[c].speed;
        return GameState.actors.getX(a, b) + d;
    }
}
