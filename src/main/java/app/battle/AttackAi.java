package app.battle;

/**
 * Same state layout as MoveAi, with some differences. Waiting returns the unit to aiming in state
 * 1, the fire distance is 150, and state 5 or 8 goes straight back to 9.
 */
public class AttackAi extends UnitBase {
    // 状态：闲置
    public static final byte STATE_IDLE = 0;
    // 状态：转向
    public static final byte STATE_TURN = 1;
    public static final byte STATE_MOVE = 2;
    public static final byte STATE_HIT = 4;
    // 状态：开火
    public static final byte STATE_FIRE = 3;

    // 最后伤害值
    static int lastDamage;

    /**
     * 更新单位状态
     *
     * 该方法根据单位的当前状态和参数信息，选择不同的行为进行执行
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    public static void updateUnit(int a, int b, int c, int d) {
        // 如果单位对象为空，直接返回
        if (units[a][b] == null) {
            return;
        }
        // 遍历单位的所有条目，处理条目的冷却时间
        for (int e = 0; e < unitTypes[units[a][b].typeId].entryCount; e++) {
            if (units[a][b].entryCooldowns[e] > 0) {
                units[a][b].entryCooldowns[e]--;
            }
        }
        // 处理单位的冷却时间
        if (units[a][b].cooldown > 0) {
            units[a][b].cooldown--;
        }
        // 根据单位的当前状态，执行相应的行为
        if (units[a][b].state == STATE_IDLE) {
            tryFire(a, b, c, d);
        } else if (units[a][b].state == 9) {
            chaseTarget(a, b, c, d);
        } else if (units[a][b].state == 6) {
            waitCooldown(a, b);
        } else if (units[a][b].state == STATE_TURN) {
            faceAndAim(a, b, c, d);
        } else if (units[a][b].state == STATE_FIRE) {
            startAttack(a, b);
        } else if (units[a][b].state == 8) {
            doNothing(a, b);
        }
    }

    /**
     * 设置状态为等待
     *
     * @param a 控制者编号
     * @param b 列表索引
     */
    public static void setWaiting(int a, int b) {
        units[a][b].state = 6;
    }

    /**
     * 检查并更新角色状态
     *
     * @param a 控制者编号
     * @param b 列表索引
     */
    public static void checkTransition(int a, int b) {
        // 获取角色的类型
        GameState.actors.getType(a, b);
        // 根据角色当前状态进行状态更新
        if (units[a][b].state == 5) {
            // States 5 and 8 return to 9 unconditionally. Aiming in state 1 ends only when the map
            // mode becomes 2.
            units[a][b].state = 9;
        } else if (units[a][b].state == 8) {
            units[a][b].state = 9;
        } else if (units[a][b].state == STATE_TURN && GameState.actors.getAction(a, b) == 2) {
            units[a][b].state = 9;
        }
    }

    /**
     * 什么也不做，空方法
     *
     * @param a 控制者编号
     * @param b 列表索引
     */
    private static void doNothing(int a, int b) {
    }

    /**
     * 开始攻击动作
     *
     * @param a 控制者编号
     * @param b 列表索引
     */
    private static void startAttack(int a, int b) {
        // 获取角色的单位类型
        int f = GameState.actors.getType(a, b);
        // 获取角色当前使用的攻击模式
        int g = units[a][b].entryIndex;
        // 重置攻击冷却时间
        units[a][b].cooldown = unitTypes[f].capacity;
        // 设置当前模式的攻击冷却时间
        units[a][b].entryCooldowns[g] = unitTypes[f].entries[g].cooldown;
        // 输出冷却时间调试信息
        System.out.println(new StringBuffer().append("mAiSprite[aControllerID][aListIndex].mAtkCoolTimer==").append((int) units[a][b].cooldown).toString());
        // lastDamage holds the entry's actionType, which is then applied as the unit's action.
        lastDamage = unitTypes[f].entries[g].actionType;
        // 设置角色的动作
        GameState.actors.setAction(a, b, (byte) lastDamage);
        // 切换到攻击后的状态
        units[a][b].state = 8;
    }

    /**
     * 等待AI计时器归零后改变角色状态
     *
     * @param a 控制者编号
     * @param b 列表索引
     */
    private static void waitCooldown(int a, int b) {
        // 如果延迟时间到了，改变角色状态
        if (tickDelay(a, b)) {
            // After waiting, the unit aims again in state 1 rather than choosing in 9.
            units[a][b].state = 1;
        }
    }

    /**
     * 角色追踪目标
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void chaseTarget(int a, int b, int c, int d) {
        // 检查角色是否可以执行当前行动
        if (canAct(a, b)) {
            // 打印调试信息
            System.out.println("?????");
            // 选择并设置新状态
            units[a][b].state = pickTurnState(a, b, c, d);
        } else {
            // 如果角色无法执行当前行动，则进行等待状态调度
            units[a][b].state = 6;
            // The unit waits in state 6 while scheduleAi may set a new mode and aiTimer.
            scheduleAi(a, b, c, d);
        }
    }

    /**
     * 转向目标
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void turnToward(int a, int b, int c, int d) {
        // 如果我方角色的横坐标大于目标的横坐标，则朝向设为2
        if (GameState.actors.getX(a, b) > GameState.actors.getX(c, d)) {
            GameState.actors.setDirection(a, b, (byte) 2);
        } else {
            // 否则，朝向设为3
            GameState.actors.setDirection(a, b, (byte) 3);
        }
    }

    /**
     * 根据角色和目标位置选择下一个状态
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     * @return 返回角色的新状态
     */
    private static int pickTurnState(int a, int b, int c, int d) {
        // 获取角色类型
        int f = GameState.actors.getType(a, b);
        // 检查AI计时器是否为0，并且距离小于阈值
        if (units[a][b].aiTimer == 0 && Math.abs(GameState.actors.getX(a, b) - GameState.actors.getX(c, d)) < 150) {
            // 随机选择延迟时间间隔
            units[a][b].aiTimer = (byte) MathUtil.random(unitTypes[f].count, unitTypes[f].flags);
            // 根据位置决定转向
            if (GameState.actors.getX(a, b) > GameState.actors.getX(c, d)) {
                GameState.actors.setDirection(a, b, (byte) 2);
            } else {
                GameState.actors.setDirection(a, b, (byte) 3);
            }
            // 返回新状态
            return STATE_FIRE;
        }
        // 默认返回状态
        return STATE_TURN;
    }

    /**
     * 使角色面向目标并瞄准
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void faceAndAim(int a, int b, int c, int d) {
        turnToward(a, b, c, d);
        // Action 1 is applied only when the mode is neither 1 nor 2. This avoids restarting it on
        // every tick of aiming.
        if (GameState.actors.getAction(a, b) != 1 && GameState.actors.getAction(a, b) != 2) {
            GameState.actors.setAction(a, b, (byte) 1);
        }
    }

    /**
     * 获取攻击范围的x坐标
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 攻击范围的x坐标，如果无法确定，则返回0
     */
    public static int getAttackRange(int a, int b) {
        // 如果攻击者无法攻击，则范围为0
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        // 根据攻击者的阵营确定攻击范围
        if (GameState.actors.getDirection(a, b) == 3 || GameState.actors.getDirection(a, b) == 0) {
            // 阵营为3或0时，范围向右
            return GameState.actors.getX(a, b) + unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].xOffset;
        }
        // Sides 2 and 1 mirror the area to the left. For example, x = 200, xOffset = 30 and radius
        // = 50 give 120.
        if (GameState.actors.getDirection(a, b) == 2 || GameState.actors.getDirection(a, b) == 1) {
            // 阵营为2或1时，范围向左
            return GameState.actors.getX(a, b) - unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].xOffset - unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].radius;
        }
        // 默认返回范围为0
        return 0;
    }

    /**
     * 获取攻击区域的y坐标
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 攻击区域的y坐标，如果无法确定，则返回0
     */
    public static int getAttackBase(int a, int b) {
        // 如果攻击者无法攻击，则返回0
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        // 返回攻击区域的y坐标
        return GameState.actors.getY(a, b) + unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].yOffset;
    }

    /**
     * 获取攻击区域宽度
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 攻击区域宽度，若无则为0
     */
    public static int getAoeRadius(int a, int b) {
        // 如果没有攻击条目，则返回0
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        // 返回攻击区域宽度
        return unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].radius;
    }

    /**
     * 获取额外值
     * 此方法根据给定的参数返回特定单位类型的额外值只有当该单位类型有条目时，才返回额外值
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 返回特定单位类型的额外值如果单位类型没有条目，则返回0
     */
    public static int getExtraValue(int a, int b) {
        // 如果单位类型没有条目，则直接返回0
        if (unitTypes[GameState.actors.getType(a, b)].entryCount == 0) {
            return 0;
        }
        // 否则，返回该单位类型的额外值
        return unitTypes[GameState.actors.getType(a, b)].entries[units[a][b].entryIndex].extraValue;
    }

    /**
     * 根据角色的状态和能力判断角色是否可以行动
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 如果角色可以行动，返回true；否则返回false
     */
    private static boolean canAct(int a, int b) {
        // 获取角色的类型
        int f = GameState.actors.getType(a, b);
        // 检查角色的冷却时间，如果冷却时间未结束，则不能行动
        if (units[a][b].cooldown > 0) {
            return false;
        }
        // 根据角色的模式和能力判断行动能力
        if (unitTypes[f].mode == 1) {
            units[a][b].entryIndex = 0;
        } else if (unitTypes[f].mode == 2) {
            int e = nextFreeSlot(a, b);
            if (e == -1) {
                return false;
            }
            units[a][b].entryIndex = e;
        } else if (unitTypes[f].mode == 3) {
            int e = rollWeightedSlot(a, b);
            if (e == -1) {
                return false;
            }
            units[a][b].entryIndex = e;
        } else if (unitTypes[f].mode == 4) {
            int e = findFreeSlot(a, b);
            if (e == -1) {
                return false;
            }
            units[a][b].entryIndex = e;
        }
        // 否则角色可以行动
        return true;
    }

    /**
     * 寻找第一个冷却结束的槽位
     * 如果找到，则返回该槽位的索引；否则返回-1
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 返回第一个空闲槽位的索引，如果没有找到，则返回-1
     */
    private static int findFreeSlot(int a, int b) {
        int f = GameState.actors.getType(a, b);
        for (int c = 0; c < unitTypes[f].entryCount; c++) {
            if (units[a][b].entryCooldowns[c] <= 0) {
                return c;
            }
        }
        return -1;
    }

    /**
     * 根据权重随机选择一个槽位
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 返回被选中的槽位索引
     */
    private static int rollWeightedSlot(int a, int b) {
        // 获取角色的类型
        int g = GameState.actors.getType(a, b);
        // 生成一个0到100之间的随机数
        int h = MathUtil.random(0, 100);
        // 初始化权重累加值
        int i = unitTypes[g].entries[0].weight;
        // 遍历每个槽位的权重，选择符合条件的槽位
        for (int e = 1; e < unitTypes[g].entryCount; e++) {
            if (h < i) {
                return e - 1;
            }
            // 重新生成下一个随机数
            h = MathUtil.random(i, 100);
            // 累加当前槽位的权重
            i += unitTypes[g].entries[e].weight;
        }
        // 如果前面的槽位都不满足条件，返回最后一个槽位
        return unitTypes[g].entryCount - 1;
    }

    /**
     * 计算下一个空闲槽的索引
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 返回下一个空闲槽的索引，如果没有空闲槽则返回-1
     */
    private static int nextFreeSlot(int a, int b) {
        // 获取游戏地图中当前位置的单位类型
        int f = GameState.actors.getType(a, b);
        // 从当前槽的下一个开始
        int e = units[a][b].entryIndex + 1;
        // 循环遍历槽的索引，回到当前槽时结束
        while (true) {
            // The index wraps to 0 past the last entry, so the scan always comes back around to
            // the current entry.
            if (e > unitTypes[f].entryCount - 1) {
                e = 0;
            }
            // 如果当前索引等于正在使用的槽的索引，检查是否空闲
            if (e == units[a][b].entryIndex) {
                if (units[a][b].entryCooldowns[e] <= 0) {
                    return e;
                }
                return -1;
            }
            // 如果槽是空闲的，则返回其索引
            if (units[a][b].entryCooldowns[e] <= 0) {
                return e;
            }
            e++;
        }
    }

    /**
     * 尝试开火攻击
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void tryFire(int a, int b, int c, int d) {
        // 获取攻击单位的类型
        int h = GameState.actors.getType(a, b);
        // 计算攻击区域的左上角坐标
        int f = GameState.actors.getX(a, b) + unitTypes[h].offsetX;
        int g = GameState.actors.getY(a, b) + unitTypes[h].offsetY;
        // 获取攻击区域的宽度和高度
        short e = unitTypes[h].hitboxWidth;
        short i = unitTypes[h].hitboxHeight;
        // 获取目标区域的位置
        int j = GameState.actors.getX(c, d);
        int k = GameState.actors.getY(c, d);
        // 检查攻击区域的延迟，并决定是否调度AI
        if (units[a][b].behaviorFlag != 0 && units[a][b].behaviorFlag == 1 && tickDelay(a, b)) {
            scheduleAi(a, b, c, d);
        }
        // 若攻击单位有攻击条目，则执行攻击
        if (unitTypes[GameState.actors.getType(a, b)].entryCount > 0) {
            // Any type with entries enters state 5 from idle on the next tick and takes weaponType
            // as its action. The box overlap below only adds turning to face the target.
            units[a][b].aiTimer = (byte) 0;
            units[a][b].state = 5;
            GameState.actors.setAction(a, b, (byte) unitTypes[GameState.actors.getType(a, b)].weaponType);
            // 攻击区域与目标区域重叠时面向目标
            if (MathUtil.pointInRect(j, k, f, g, e, i)) {
                System.out.println("22222222222222222222");
                units[a][b].aiTimer = (byte) 0;
                // 更新攻击状态
                units[a][b].state = 5;
                // 面向目标单位
                turnToward(a, b, c, d);
            }
        }
    }

    /**
     * 根据角色的类型和当前状态调度下一次时间片
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @param c 目标控制者编号
     * @param d 目标列表索引
     */
    private static void scheduleAi(int a, int b, int c, int d) {
        // 获取角色的单位类型
        int i = GameState.actors.getType(a, b);
        byte e = GameState.actors.getAction(a, b);
        int f = GameState.actors.getX(c, d);
        int g = GameState.actors.getX(a, b);
        // 当角色模式为0时，进行调度
        if (e == 0) {
            // Only mode 0 reschedules. A roll of 0 makes the unit face the target, and any other
            // result keeps the current facing. aiTimer is re-rolled either way.
            int h = MathUtil.random(0, 4);
            if (h == 0) {
                if (f < g) {
                    GameState.actors.setActionAndFacing(a, b, (byte) 0, (byte) 2);
                } else {
                    GameState.actors.setActionAndFacing(a, b, (byte) 0, (byte) 3);
                }
            }
            // 随机设置下一次时间片间隔
            units[a][b].aiTimer = (byte) MathUtil.random(unitTypes[i].count, unitTypes[i].flags);
        }
    }

    /**
     * 延迟计时器，用于计算特定时间是否到达
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 如果延迟时间到达，则返回true；否则返回false
     */
    private static boolean tickDelay(int a, int b) {
        // 检查延迟时间是否到达
        if (units[a][b].aiTimer <= 0) {
            // A timer already at 0 or negative reports done without changing.
            return true;
        }
        // 否则，减少延迟时间并返回false
        units[a][b].aiTimer--;
        return false;
    }

    /**
     * 获取绘图的x坐标
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 绘图的x坐标
     */
    public static int getDrawX(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return GameState.actors.getX(a, b) + UnitTypes.unitTypes[c].offsetX;
    }

    /**
     * 获取绘图的y坐标
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 绘图的y坐标
     */
    public static int getDrawY(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return GameState.actors.getY(a, b) + UnitTypes.unitTypes[c].offsetY;
    }

    /**
     * 获取单位的水平尺寸
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 单位的水平尺寸
     */
    public static int getSizeX(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return UnitTypes.unitTypes[c].hitboxWidth;
    }

    /**
     * 获取单位的Y轴尺寸
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 单位的Y轴尺寸
     */
    public static int getSizeY(int a, int b) {
        int c = GameState.actors.getType(a, b);
        return UnitTypes.unitTypes[c].hitboxHeight;
    }

    /**
     * 获取游戏中对象的字符ID
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 返回对应游戏对象的字符ID
     */
    public static int getChar(int a, int b) {
        return units[a][b].charId;
    }

    /**
     * 获取指定组件的编号
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 返回指定组件的编号
     */
    public static int getCase(int a, int b) {
        return units[a][b].caseIndex;
    }

    /**
     * 获取特定的跳转指令
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 返回特定的跳转指令
     */
    public static int getGoto(int a, int b) {
        return units[a][b].gotoIndex;
    }

    /**
     * 获取特定标志位的值
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 指定标志位的当前值
     */
    public static int getFlag(int a, int b) {
        return units[a][b].flagValue;
    }

    /**
     * 获取按阵营方向偏移速度后的X坐标
     *
     * @param a 控制者编号
     * @param b 列表索引
     * @return 偏移后的X坐标
     */
    public static int getRange(int a, int b) {
        int c = GameState.actors.getType(a, b);
        int d = GameState.actors.getDirection(a, b) == 3 ? (int) unitTypes[c].speed : -unitTypes[c].speed;
        return GameState.actors.getX(a, b) + d;
    }
}
