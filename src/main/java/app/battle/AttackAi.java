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
    static int attackAction;

    /**
     * 更新单位状态
     *
     * 该方法根据单位的当前状态和参数信息，选择不同的行为进行执行
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    public static void updateUnit(int layer, int slot, int targetLayer, int targetSlot) {
        // 如果单位对象为空，直接返回
        if (units[layer][slot] == null) {
            return;
        }
        // 遍历单位的所有条目，处理条目的冷却时间
        for (int e = 0; e < unitTypes[units[layer][slot].typeId].entryCount; e++) {
            if (units[layer][slot].entryCooldowns[e] > 0) {
                units[layer][slot].entryCooldowns[e]--;
            }
        }
        // 处理单位的冷却时间
        if (units[layer][slot].cooldown > 0) {
            units[layer][slot].cooldown--;
        }
        // 根据单位的当前状态，执行相应的行为
        if (units[layer][slot].state == STATE_IDLE) {
            tryFire(layer, slot, targetLayer, targetSlot);
        } else if (units[layer][slot].state == 9) {
            chaseTarget(layer, slot, targetLayer, targetSlot);
        } else if (units[layer][slot].state == 6) {
            waitCooldown(layer, slot);
        } else if (units[layer][slot].state == STATE_TURN) {
            faceAndAim(layer, slot, targetLayer, targetSlot);
        } else if (units[layer][slot].state == STATE_FIRE) {
            startAttack(layer, slot);
        } else if (units[layer][slot].state == 8) {
            doNothing(layer, slot);
        }
    }

    /**
     * 设置状态为等待
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    public static void setWaiting(int layer, int slot) {
        units[layer][slot].state = 6;
    }

    /**
     * 检查并更新角色状态
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    public static void checkTransition(int layer, int slot) {
        // 获取角色的类型
        GameState.actors.getType(layer, slot);
        // 根据角色当前状态进行状态更新
        if (units[layer][slot].state == 5) {
            // States 5 and 8 return to 9 unconditionally. Aiming in state 1 ends only when the map
            // mode becomes 2.
            units[layer][slot].state = 9;
        } else if (units[layer][slot].state == 8) {
            units[layer][slot].state = 9;
        } else if (units[layer][slot].state == STATE_TURN && GameState.actors.getAction(layer, slot) == 2) {
            units[layer][slot].state = 9;
        }
    }

    /**
     * 什么也不做，空方法
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    private static void doNothing(int layer, int slot) {
    }

    /**
     * 开始攻击动作
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    private static void startAttack(int layer, int slot) {
        // 获取角色的单位类型
        int type = GameState.actors.getType(layer, slot);
        // 获取角色当前使用的攻击模式
        int entry = units[layer][slot].entryIndex;
        // 重置攻击冷却时间
        units[layer][slot].cooldown = unitTypes[type].capacity;
        // 设置当前模式的攻击冷却时间
        units[layer][slot].entryCooldowns[entry] = unitTypes[type].entries[entry].cooldown;
        // 输出冷却时间调试信息
        System.out.println(new StringBuffer().append("mAiSprite[aControllerID][aListIndex].mAtkCoolTimer==").append(units[layer][slot].cooldown).toString());
        // attackAction holds the entry's actionType, which is then applied as the unit's action.
        attackAction = unitTypes[type].entries[entry].actionType;
        // 设置角色的动作
        GameState.actors.setAction(layer, slot, (byte) attackAction);
        // 切换到攻击后的状态
        units[layer][slot].state = 8;
    }

    /**
     * 等待AI计时器归零后改变角色状态
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     */
    private static void waitCooldown(int layer, int slot) {
        // 如果延迟时间到了，改变角色状态
        if (tickDelay(layer, slot)) {
            // After waiting, the unit aims again in state 1 rather than choosing in 9.
            units[layer][slot].state = STATE_TURN;
        }
    }

    /**
     * 角色追踪目标
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void chaseTarget(int layer, int slot, int targetLayer, int targetSlot) {
        // 检查角色是否可以执行当前行动
        if (canAct(layer, slot)) {
            // 打印调试信息
            System.out.println("?????");
            // 选择并设置新状态
            units[layer][slot].state = pickTurnState(layer, slot, targetLayer, targetSlot);
        } else {
            // 如果角色无法执行当前行动，则进行等待状态调度
            units[layer][slot].state = 6;
            // The unit waits in state 6 while scheduleAi may set a new mode and aiTimer.
            scheduleAi(layer, slot, targetLayer, targetSlot);
        }
    }

    /**
     * 转向目标
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void turnToward(int layer, int slot, int targetLayer, int targetSlot) {
        // 如果我方角色的横坐标大于目标的横坐标，则朝向设为2
        if (GameState.actors.getX(layer, slot) > GameState.actors.getX(targetLayer, targetSlot)) {
            GameState.actors.setDirection(layer, slot, (byte) 2);
        } else {
            // 否则，朝向设为3
            GameState.actors.setDirection(layer, slot, (byte) 3);
        }
    }

    /**
     * 根据角色和目标位置选择下一个状态
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     * @return 返回角色的新状态
     */
    private static int pickTurnState(int layer, int slot, int targetLayer, int targetSlot) {
        // 获取角色类型
        int type = GameState.actors.getType(layer, slot);
        // 检查AI计时器是否为0，并且距离小于阈值
        if (units[layer][slot].aiTimer == 0 && Math.abs(GameState.actors.getX(layer, slot) - GameState.actors.getX(targetLayer, targetSlot)) < 150) {
            // 随机选择延迟时间间隔
            units[layer][slot].aiTimer = (byte) MathUtil.random(unitTypes[type].aiMinTime, unitTypes[type].aiMaxTime);
            // 根据位置决定转向
            if (GameState.actors.getX(layer, slot) > GameState.actors.getX(targetLayer, targetSlot)) {
                GameState.actors.setDirection(layer, slot, (byte) 2);
            } else {
                GameState.actors.setDirection(layer, slot, (byte) 3);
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
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void faceAndAim(int layer, int slot, int targetLayer, int targetSlot) {
        turnToward(layer, slot, targetLayer, targetSlot);
        // Action 1 is applied only when the mode is neither 1 nor 2. This avoids restarting it on
        // every tick of aiming.
        if (GameState.actors.getAction(layer, slot) != 1 && GameState.actors.getAction(layer, slot) != 2) {
            GameState.actors.setAction(layer, slot, (byte) 1);
        }
    }

    /**
     * 获取攻击范围的x坐标
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 攻击范围的x坐标，如果无法确定，则返回0
     */
    public static int getAttackX(int layer, int slot) {
        // 如果攻击者无法攻击，则范围为0
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        // 根据攻击者的阵营确定攻击范围
        if (GameState.actors.getDirection(layer, slot) == 3 || GameState.actors.getDirection(layer, slot) == 0) {
            // 阵营为3或0时，范围向右
            return GameState.actors.getX(layer, slot) + unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].xOffset;
        }
        // Sides 2 and 1 mirror the area to the left. For example, x = 200, xOffset = 30 and radius
        // = 50 give 120.
        if (GameState.actors.getDirection(layer, slot) == 2 || GameState.actors.getDirection(layer, slot) == 1) {
            // 阵营为2或1时，范围向左
            return GameState.actors.getX(layer, slot) - unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].xOffset - unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].radius;
        }
        // 默认返回范围为0
        return 0;
    }

    /**
     * 获取攻击区域的y坐标
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 攻击区域的y坐标，如果无法确定，则返回0
     */
    public static int getAttackY(int layer, int slot) {
        // 如果攻击者无法攻击，则返回0
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        // 返回攻击区域的y坐标
        return GameState.actors.getY(layer, slot) + unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].yOffset;
    }

    /**
     * 获取攻击区域宽度
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 攻击区域宽度，若无则为0
     */
    public static int getAoeRadius(int layer, int slot) {
        // 如果没有攻击条目，则返回0
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        // 返回攻击区域宽度
        return unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].radius;
    }

    /**
     * 获取额外值
     * 此方法根据给定的参数返回特定单位类型的额外值只有当该单位类型有条目时，才返回额外值
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 返回特定单位类型的额外值如果单位类型没有条目，则返回0
     */
    public static int getExtraValue(int layer, int slot) {
        // 如果单位类型没有条目，则直接返回0
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount == 0) {
            return 0;
        }
        // 否则，返回该单位类型的额外值
        return unitTypes[GameState.actors.getType(layer, slot)].entries[units[layer][slot].entryIndex].extraValue;
    }

    /**
     * 根据角色的状态和能力判断角色是否可以行动
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 如果角色可以行动，返回true；否则返回false
     */
    private static boolean canAct(int layer, int slot) {
        // 获取角色的类型
        int type = GameState.actors.getType(layer, slot);
        // 检查角色的冷却时间，如果冷却时间未结束，则不能行动
        if (units[layer][slot].cooldown > 0) {
            return false;
        }
        // 根据角色的模式和能力判断行动能力
        if (unitTypes[type].mode == 1) {
            units[layer][slot].entryIndex = 0;
        } else if (unitTypes[type].mode == 2) {
            int entry = nextFreeSlot(layer, slot);
            if (entry == -1) {
                return false;
            }
            units[layer][slot].entryIndex = entry;
        } else if (unitTypes[type].mode == 3) {
            int entry = rollWeightedSlot(layer, slot);
            if (entry == -1) {
                return false;
            }
            units[layer][slot].entryIndex = entry;
        } else if (unitTypes[type].mode == 4) {
            int entry = findFreeSlot(layer, slot);
            if (entry == -1) {
                return false;
            }
            units[layer][slot].entryIndex = entry;
        }
        // 否则角色可以行动
        return true;
    }

    /**
     * 寻找第一个冷却结束的槽位
     * 如果找到，则返回该槽位的索引；否则返回-1
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 返回第一个空闲槽位的索引，如果没有找到，则返回-1
     */
    private static int findFreeSlot(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        for (int c = 0; c < unitTypes[type].entryCount; c++) {
            if (units[layer][slot].entryCooldowns[c] <= 0) {
                return c;
            }
        }
        return -1;
    }

    /**
     * 根据权重随机选择一个槽位
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 返回被选中的槽位索引
     */
    private static int rollWeightedSlot(int layer, int slot) {
        // 获取角色的类型
        int type = GameState.actors.getType(layer, slot);
        // 生成一个0到100之间的随机数
        int roll = MathUtil.random(0, 100);
        // 初始化权重累加值
        int threshold = unitTypes[type].entries[0].weight;
        // 遍历每个槽位的权重，选择符合条件的槽位
        for (int e = 1; e < unitTypes[type].entryCount; e++) {
            if (roll < threshold) {
                return e - 1;
            }
            // 重新生成下一个随机数
            roll = MathUtil.random(threshold, 100);
            // 累加当前槽位的权重
            threshold += unitTypes[type].entries[e].weight;
        }
        // 如果前面的槽位都不满足条件，返回最后一个槽位
        return unitTypes[type].entryCount - 1;
    }

    /**
     * 计算下一个空闲槽的索引
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 返回下一个空闲槽的索引，如果没有空闲槽则返回-1
     */
    private static int nextFreeSlot(int layer, int slot) {
        // 获取游戏地图中当前位置的单位类型
        int type = GameState.actors.getType(layer, slot);
        // 从当前槽的下一个开始
        int entry = units[layer][slot].entryIndex + 1;
        // 循环遍历槽的索引，回到当前槽时结束
        while (true) {
            // The index wraps to 0 past the last entry, so the scan always comes back around to
            // the current entry.
            if (entry > unitTypes[type].entryCount - 1) {
                entry = 0;
            }
            // 如果当前索引等于正在使用的槽的索引，检查是否空闲
            if (entry == units[layer][slot].entryIndex) {
                if (units[layer][slot].entryCooldowns[entry] <= 0) {
                    return entry;
                }
                return -1;
            }
            // 如果槽是空闲的，则返回其索引
            if (units[layer][slot].entryCooldowns[entry] <= 0) {
                return entry;
            }
            entry++;
        }
    }

    /**
     * 尝试开火攻击
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void tryFire(int layer, int slot, int targetLayer, int targetSlot) {
        // 获取攻击单位的类型
        int type = GameState.actors.getType(layer, slot);
        // 计算攻击区域的左上角坐标
        int sightX = GameState.actors.getX(layer, slot) + unitTypes[type].offsetX;
        int sightY = GameState.actors.getY(layer, slot) + unitTypes[type].offsetY;
        // 获取攻击区域的宽度和高度
        short sightWidth = unitTypes[type].hitboxWidth;
        short sightHeight = unitTypes[type].hitboxHeight;
        // 获取目标区域的位置
        int targetX = GameState.actors.getX(targetLayer, targetSlot);
        int targetY = GameState.actors.getY(targetLayer, targetSlot);
        // 检查攻击区域的延迟，并决定是否调度AI
        if (units[layer][slot].behaviorFlag != 0 && units[layer][slot].behaviorFlag == 1 && tickDelay(layer, slot)) {
            scheduleAi(layer, slot, targetLayer, targetSlot);
        }
        // 若攻击单位有攻击条目，则执行攻击
        if (unitTypes[GameState.actors.getType(layer, slot)].entryCount > 0) {
            // Any type with entries enters state 5 from idle on the next tick and takes weaponType
            // as its action. The box overlap below only adds turning to face the target.
            units[layer][slot].aiTimer = 0;
            units[layer][slot].state = 5;
            GameState.actors.setAction(layer, slot, unitTypes[GameState.actors.getType(layer, slot)].weaponType);
            // 攻击区域与目标区域重叠时面向目标
            if (MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight)) {
                System.out.println("22222222222222222222");
                units[layer][slot].aiTimer = 0;
                // 更新攻击状态
                units[layer][slot].state = 5;
                // 面向目标单位
                turnToward(layer, slot, targetLayer, targetSlot);
            }
        }
    }

    /**
     * 根据角色的类型和当前状态调度下一次时间片
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @param targetLayer 目标控制者编号
     * @param targetSlot 目标列表索引
     */
    private static void scheduleAi(int layer, int slot, int targetLayer, int targetSlot) {
        // 获取角色的单位类型
        int type = GameState.actors.getType(layer, slot);
        byte action = GameState.actors.getAction(layer, slot);
        int targetX = GameState.actors.getX(targetLayer, targetSlot);
        int x = GameState.actors.getX(layer, slot);
        // 当角色模式为0时，进行调度
        if (action == 0) {
            // Only mode 0 reschedules. A roll of 0 makes the unit face the target, and any other
            // result keeps the current facing. aiTimer is re-rolled either way.
            if (MathUtil.random(0, 4) == 0) {
                if (targetX < x) {
                    GameState.actors.setActionAndFacing(layer, slot, (byte) 0, (byte) 2);
                } else {
                    GameState.actors.setActionAndFacing(layer, slot, (byte) 0, (byte) 3);
                }
            }
            // 随机设置下一次时间片间隔
            units[layer][slot].aiTimer = (byte) MathUtil.random(unitTypes[type].aiMinTime, unitTypes[type].aiMaxTime);
        }
    }

    /**
     * 延迟计时器，用于计算特定时间是否到达
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 如果延迟时间到达，则返回true；否则返回false
     */
    private static boolean tickDelay(int layer, int slot) {
        // 检查延迟时间是否到达
        if (units[layer][slot].aiTimer <= 0) {
            // A timer already at 0 or negative reports done without changing.
            return true;
        }
        // 否则，减少延迟时间并返回false
        units[layer][slot].aiTimer--;
        return false;
    }

    /**
     * 获取绘图的x坐标
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 绘图的x坐标
     */
    public static int getDrawX(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return GameState.actors.getX(layer, slot) + UnitBase.unitTypes[type].offsetX;
    }

    /**
     * 获取绘图的y坐标
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 绘图的y坐标
     */
    public static int getDrawY(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return GameState.actors.getY(layer, slot) + UnitBase.unitTypes[type].offsetY;
    }

    /**
     * 获取单位的水平尺寸
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 单位的水平尺寸
     */
    public static int getSizeX(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return UnitBase.unitTypes[type].hitboxWidth;
    }

    /**
     * 获取单位的Y轴尺寸
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 单位的Y轴尺寸
     */
    public static int getSizeY(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        return UnitBase.unitTypes[type].hitboxHeight;
    }

    /**
     * 获取游戏中对象的字符ID
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 返回对应游戏对象的字符ID
     */
    public static int getChar(int layer, int slot) {
        return units[layer][slot].charId;
    }

    /**
     * 获取指定组件的编号
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 返回指定组件的编号
     */
    public static int getCase(int layer, int slot) {
        return units[layer][slot].caseIndex;
    }

    /**
     * 获取特定的跳转指令
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 返回特定的跳转指令
     */
    public static int getGoto(int layer, int slot) {
        return units[layer][slot].gotoIndex;
    }

    /**
     * 获取特定标志位的值
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 指定标志位的当前值
     */
    public static int getFlag(int layer, int slot) {
        return units[layer][slot].flagValue;
    }

    /**
     * 获取按阵营方向偏移速度后的X坐标
     *
     * @param layer 控制者编号
     * @param slot 列表索引
     * @return 偏移后的X坐标
     */
    public static int getFrontX(int layer, int slot) {
        int type = GameState.actors.getType(layer, slot);
        int offset = GameState.actors.getDirection(layer, slot) == 3 ? unitTypes[type].speed : -unitTypes[type].speed;
        return GameState.actors.getX(layer, slot) + offset;
    }
}
