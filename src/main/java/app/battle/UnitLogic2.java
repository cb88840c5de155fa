package app.battle;

public class UnitLogic2 extends UnitBase {

	static int lastCost;
	
	public static final byte DIR_NONE = 0;
	public static final byte DIR_UP = 1;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_LEFT = 3;
	public static final byte DIR_RIGHT = 4;
	public static final byte DIR_UP_LEFT = 5;
	public static final byte DIR_UP_RIGHT = 6;
	public static final byte DIR_DOWN_LEFT = 7;

	// Counts down the cooldowns, then runs the handler of the current state.
	public static void updateUnit(int i, int j, int k, int l) {
		if (units[i][j] == null) {
			return;
		}
		// The slot cooldowns count down even when the unit is not attacking, so slots recharge
		// during movement and waiting.
		for (int i1 = 0; i1 < profiles[units[i][j].profileId].attackCount; i1++) {
			if (units[i][j].slotCooldowns[i1] > 0) {
				units[i][j].slotCooldowns[i1]--;
			}
		}
		if (units[i][j].cooldown > 0) {
			units[i][j].cooldown--;
		}
		if (units[i][j].state == 0) {
			beginMove(i, j, k, l);
		} else
		if (units[i][j].state == 9) {
			attackTarget(i, j, k, l);
		} else
		if (units[i][j].state == 6) {
			tickWaiting(i, j);
		} else
		if (units[i][j].state == 7) {
			checkRetaliation(i, j, k, l);
		} else
		if (units[i][j].state == 1) {
			attackAndReturn(i, j, k, l);
		} else
		if (units[i][j].state == 2) {
			approachTarget(i, j, k, l);
		} else
		if (units[i][j].state == 4) {
			moveTowardTarget(i, j);
		} else
		if (units[i][j].state == 3) {
			beginAttack(i, j);
		} else
		if (units[i][j].state == 8) {
			idleState(i, j);
		}
	}

	public static void setIdle(int i, int j) {
		units[i][j].state = 6;
	}

	public static void markReady(int i, int j) {
		GameState.actors.getType(i, j);
		
		// Only states 5 and 8 change here: 5 becomes 9 and 8 becomes 6; any other state is left as
		// it is.
		if ( units[i][j].state == 5) {
			units[i][j].state = 9;
		} else if (units[i][j].state == 8) {
			units[i][j].state = 6;
		}
	}
	private static void idleState(int i, int j) {
	}
	private static void beginAttack(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		int j1 = units[i][j].attackSlot;
		// Both the shared cooldown and the chosen slot's own recharge are set. prepareAction then
		// refuses any attack until the first runs out, and the slot-picking modes skip this slot
		// until the second does.
		units[i][j].cooldown = profiles[i1].cooldown;
		units[i][j].slotCooldowns[j1] = profiles[i1].attacks[j1].recharge;
		// lastCost is a static field shared by every unit, so it only keeps the action of the most
		// recent unit that began an attack.
		lastCost = profiles[i1].attacks[j1].action;
		GameState.actors.setAction(i, j, (byte) lastCost);
		units[i][j].state = 8;
	}
	private static void moveTowardTarget(int i, int j) {
		int i1 = GameState.actors.getX(i, j);
		int k = units[i][j].areaX;
		int l = units[i][j].areaWidth;
		// Returning to state 0 needs only X inside [areaX, areaX + areaWidth]; outside it the unit
		// walks back toward the nearer edge.
		if (MathUtil.inRange(i1, k, k + l)) {
			units[i][j].state = 0;
		} else
		if (i1 > k + l) {
			GameState.actors.setActionAndFacing(i, j, (byte) 1, (byte) 2);
		} else
		if (i1 < k) {
			GameState.actors.setActionAndFacing(i, j, (byte) 1, (byte) 3);
		}
	}
	private static void tickWaiting(int i, int j) {
		if (resolveCollision(i, j)) {
			units[i][j].state = 9;
		}
	}
	private static void attackTarget(int i, int j, int k, int l) {
		int i1 = GameState.actors.getType(i, j);
		int j1 = GameState.actors.getX(i, j) + profiles[i1].boxX;
		int k1 = GameState.actors.getY(i, j) + profiles[i1].boxY;
		short word0 = profiles[i1].boxWidth;
		short word1 = profiles[i1].boxHeight;
		int l1 = GameState.actors.getX(k, l);
		int i2 = GameState.actors.getY(k, l);
		if (MathUtil.pointInRect(l1, i2, j1, k1, word0, word1)) {
			if (prepareAction(i, j)) {
				units[i][j].state = tryAttack(i, j, k, l);
			} else {
				units[i][j].state = 6;
				// cooldown has already been decreased in updateUnit this tick, so this test
				// matches a single tick of the countdown, not every tick of the wait.
				if (units[i][j].cooldown == 15) {
					randomizeDirection(i, j);
				}
			}
		} else {
			units[i][j].state = 4;
		}
	}
	private static void turnToward(int i, int j, int k, int l) {
		int i1 = GameState.actors.getX(i, j);
		int j1 = GameState.actors.getX(k, l);
		int k1 = GameState.actors.getWidth(k, l);
		if (i1 > j1) {
			GameState.actors.setDirection(i, j, (byte) 2);
		} else {
			GameState.actors.setDirection(i, j, (byte) 3);
		}
		if (!MathUtil.inRange(i1, j1 - k1, j1 + k1)) {
			GameState.actors.setAction(i, j, (byte) 1);
		}
	}
	private static int tryAttack(int i, int j, int k, int l) {
		int i1 = GameState.actors.getType(i, j);
		int j1 = GameState.actors.getX(i, j) + profiles[i1].boxX;
		int k1 = GameState.actors.getY(i, j) + profiles[i1].boxY;
		short word0 = profiles[i1].boxWidth;
		short word1 = profiles[i1].boxHeight;
		int l1 = GameState.actors.getX(k, l);
		int i2 = GameState.actors.getY(k, l);
		if (MathUtil.pointInRect(l1, i2, j1, k1, word0, word1)) {
			// A new attack starts only when the timer is zero and the target's X lies strictly
			// inside the span from getAttackStart to that start plus the range. Otherwise the unit
			// keeps facing and closing in and stays in state 1.
			if ((units[i][j].timer == 0) && (l1 > getAttackStart(i, j))
					&& (l1 < getAttackStart(i, j) + getAttackRange(i, j))) {
				// The timer is reloaded here, so the next attack cannot come before it has counted
				// down again through resolveCollision.
				units[i][j].timer = (byte) MathUtil
						.random(profiles[i1].timerMin, profiles[i1].timerMax);
				return 3;
			}
			turnToward(i, j, k, l);
			return 1;
		} else {
			return 4;
		}
	}
	private static void checkRetaliation(int i, int j, int k, int l) {
		int i1 = GameState.actors.getType(i, j);
		byte byte0 = GameState.actors.getDirection(i, j);
		int l1 = GameState.actors.getLeft(i, j);
		int i2 = GameState.actors.getRight(i, j);
		int j2 = GameState.actors.getTop(i, j);
		int k2 = GameState.actors.getBottom(i, j);
		int l2 = GameState.actors.getDeltaX(i, j);
		int i3 = GameState.actors.getX(i, j);
		int j3 = GameState.actors.getY(i, j);
		int k3 = 8;
		GameState.actors.setAction(i, j, profiles[i1].chaseAction);
		// Leaving state 7 for state 2 needs the unit to be outside the target's X span and not
		// blocked by a wall with solid ground ahead in the direction it faces.
		if (!(MathUtil.inRange(GameState.actors.getX(i, j), GameState.actors
				.getX(k, l), GameState.actors.getX(k, l)
				+ GameState.actors.getWidth(i, j)) &&
				((byte0 != 3)
						|| (!CollisionUtil.sweepHasFlag(i2 + l2, j2, k2, k3, 8)) || (CollisionUtil
						.isFlagSet(i3, j3 + k3, 192))) && ((byte0 != 2)
				|| (!CollisionUtil.sweepHasFlag(l1 + l2, j2, k2, k3, 4)) || (CollisionUtil
				.isFlagSet(i3, j3 + k3, 192))))) {
			units[i][j].state = 2;
		}
	}
	private static void attackAndReturn(int i, int j, int k, int l) {
		turnToward(i, j, k, l);
		units[i][j].state = tryAttack(i, j, k, l);
	}
	private static void approachTarget(int i, int j, int k, int l) {
		turnToward(i, j, k, l);
	}
	public static int getAttackStart(int i, int j) {
		// When a profile has no attacks, attackSlot does not point at a real entry, so these
		// getters return 0 without reading attacks.
		if (profiles[GameState.actors.getType(i, j)].attackCount == 0) {
			return 0;
		}
		// Facings 3 and 0 put the attack span on the +X side starting at offsetX. Facings 2 and 1
		// mirror it, so the span ends offsetX before X. With X 100, offsetX 10 and width 20, the
		// start is 110 facing 3 and 70 facing 2.
		if ((GameState.actors.getDirection(i, j) == 3)
				|| (GameState.actors.getDirection(i, j) == 0)) {
			return GameState.actors.getX(i, j)
					+ profiles[GameState.actors.getType(i, j)].attacks[units[i][j].attackSlot].offsetX;
		}
		if ((GameState.actors.getDirection(i, j) == 2)
				|| (GameState.actors.getDirection(i, j) == 1)) {
			return GameState.actors.getX(i, j)
					- profiles[GameState.actors.getType(i, j)].attacks[units[i][j].attackSlot].offsetX
					- profiles[GameState.actors.getType(i, j)].attacks[units[i][j].attackSlot].width;
		}
		return 0;
	}
	public static int getAttackEndY(int i, int j) {
		if (profiles[GameState.actors.getType(i, j)].attackCount == 0) {
			return 0;
		} else {
			return GameState.actors.getY(i, j)
					+ profiles[GameState.actors.getType(i, j)].attacks[units[i][j].attackSlot].offsetY;
		}
	}
	public static int getAttackRange(int i, int j) {
		if (profiles[GameState.actors.getType(i, j)].attackCount == 0) {
			return 0;
		} else {
			return profiles[GameState.actors.getType(i, j)].attacks[units[i][j].attackSlot].width;
		}
	}
	public static int getAttackPower(int i, int j) {
		if (profiles[GameState.actors.getType(i, j)].attackCount == 0) {
			return 0;
		} else {
			return profiles[GameState.actors.getType(i, j)].attacks[units[i][j].attackSlot].power;
		}
	}
	// Picks the attack slot according to the profile's attack mode.
	private static boolean prepareAction(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		if (units[i][j].cooldown > 0) {
			return false;
		}
		if (profiles[i1].attackMode == 1) {
			units[i][j].attackSlot = 0;
		} else if (profiles[i1].attackMode == 2) {
			int j1 = findNextFreeSlot(i, j);
			if (j1 == -1) {
				return false;
			}
			units[i][j].attackSlot = j1;
		} else if (profiles[i1].attackMode == 3) {
			int k = rollWeightedSlot(i, j);
			if (k == -1) {
				return false;
			}
			units[i][j].attackSlot = k;
		} else if (profiles[i1].attackMode == 4) {
			int l = findFreeSlot(i, j);
			if (l == -1) {
				return false;
			}
			units[i][j].attackSlot = l;
		}
		return true;
	}
	private static int findFreeSlot(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		for (int j1 = 0; j1 < profiles[i1].attackCount; j1++) {
			if (units[i][j].slotCooldowns[j1] <= 0) {
				return j1;
			}
		}
		return -1;
	}
	private static int rollWeightedSlot(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		int j1 = MathUtil.random(0, 100);
		int k = profiles[i1].attacks[0].chance;
		// The last slot's own chance is never read; it gets whatever the earlier chances leave
		// over.
		for (int l = 1; l < profiles[i1].attackCount; l++) {
			if (j1 < k) {
				return l - 1;
			}
			// After each miss the roll is redrawn from [k, 100), so the next comparison starts at
			// the chance already used up. With chances 30 and 40 and a first roll of 50, the
			// second roll lies in [30, 100) and is tested against 70.
			j1 = MathUtil.random(k, 100);
			k += profiles[i1].attacks[l].chance;
		}
		return profiles[i1].attackCount - 1;
	}
	// Searches the slots after the current one, wrapping around, for one that is ready.
	private static int findNextFreeSlot(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		// Starting one past the current slot rotates through the attacks, so a slot that is still
		// ready is not chosen twice in a row.
		int j1 = units[i][j].attackSlot + 1;
		for (;; j1++) {
			if (j1 > profiles[i1].attackCount - 1) {
				j1 = 0;
			}
			if (j1 == units[i][j].attackSlot) {
				break;
			}
			if (units[i][j].slotCooldowns[j1] <= 0) {
				return j1;
			}
		}
		// The loop breaks with j1 back on the current slot, which was skipped inside the loop; it
		// is only picked when nothing else is ready.
		if (units[i][j].slotCooldowns[j1] <= 0) {
			return j1;
		}
		return -1;
	}
	private static void beginMove(int i, int j, int k, int l) {
		int i1 = GameState.actors.getType(i, j);
		int j1 = GameState.actors.getX(i, j) + profiles[i1].boxX;
		int k1 = GameState.actors.getY(i, j) + profiles[i1].boxY;
		short word0 = profiles[i1].boxWidth;
		short word1 = profiles[i1].boxHeight;
		int l1 = GameState.actors.getX(k, l);
		int i2 = GameState.actors.getY(k, l);
		// Wandering with random turns happens only in moveMode 1.
		if ((units[i][j].moveMode != 0) && (units[i][j].moveMode == 1)) {
			if (resolveCollision(i, j)) {
				randomizeDirection(i, j);
			}
		}
		// The target counts as found only when it lies inside the profile's box placed at the
		// unit's position; units with no attacks never leave state 0 this way.
		if ((profiles[GameState.actors.getType(i, j)].attackCount > 0)
				&& (MathUtil.pointInRect(l1, i2, j1, k1, word0, word1))) {
			units[i][j].timer = 0;
			units[i][j].state = 5;
			turnToward(i, j, k, l);
		}
	}
	private static void randomizeDirection(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		byte byte0 = GameState.actors.getAction(i, j);
		// A new direction is only rolled while the action is 0, 1, 4 or 5; any other action keeps
		// its current movement.
		if ((byte0 != 0) && (byte0 != 5) && (byte0 != 4) && (byte0 != 1)) {
			return;
		}
		int j2 = MathUtil.random(0, 5);
		if ((j2 == 0) || (j2 == 1)) {
			if (j2 == 0) {
				GameState.actors.setActionAndFacing(i, j, (byte) 0, (byte) 2);
			} else {
				GameState.actors.setActionAndFacing(i, j, (byte) 0, (byte) 3);
			}
		} else if ((j2 == 2) || (j2 == 3) || (j2 == 4)) {
			// In this branch a roll of 4 matches neither test, so the action and facing stay as
			// they were, and only the timer below is reloaded.
			j2 = MathUtil.random(0, 4);
			if ((j2 == 0) || (j2 == 1)) {
				GameState.actors.setActionAndFacing(i, j, (byte) 1, (byte) 2);
			} else if ((j2 == 2) || (j2 == 3)) {
				GameState.actors.setActionAndFacing(i, j, (byte) 1, (byte) 3);
			}
		}
		units[i][j].timer = (byte) MathUtil.random(
				profiles[i1].timerMin, profiles[i1].timerMax);
	}
	// Returns true once the timer has run out; otherwise steers away from obstacles and area edges.
	private static boolean resolveCollision(int i, int j) {
		byte byte0 = GameState.actors.getDirection(i, j);
		byte byte1 = GameState.actors.getAction(i, j);
		int k = GameState.actors.getX(i, j);
		int l = GameState.actors.getY(i, j);
		int i1 = GameState.actors.getDeltaX(i, j);
		int j1 = GameState.actors.getDeltaY(i, j);
		int k1 = GameState.actors.getLeft(i, j);
		int l1 = GameState.actors.getRight(i, j);
		int i2 = GameState.actors.getTop(i, j);
		int j2 = GameState.actors.getBottom(i, j);
		int k2 = units[i][j].areaX;
		int l2 = units[i][j].areaY;
		int i3 = units[i][j].areaWidth;
		int j3 = units[i][j].areaHeight;
		int k3 = 8;
		// Once the timer reaches zero this returns before any steering, so callers switch state
		// before the unit can be turned again.
		if (units[i][j].timer <= 0) {
			return true;
		}
		// Obstacle tests come before the area tests. A blocked horizontal move reverses the
		// facing, and a blocked vertical move swaps actions 4 and 5, unless the tile 8 below or
		// beside the unit is solid.
		if ((byte1 == 1) && (CollisionUtil.sweepHasFlag(l1 + i1, i2, j2, k3, 8))
				&& (!CollisionUtil.isFlagSet(k, l + k3, 192))
				|| (byte1 == 1) && (CollisionUtil.sweepHasFlag(k1 + i1, i2, j2, k3, 4))
				&& (!CollisionUtil.isFlagSet(k, l + k3, 192))
				|| (byte1 == 4) && (CollisionUtil.rangeHasFlag(i2 + j1, k1, l1, k3, 1))
				&& (!CollisionUtil.isFlagSet(k + k3, l, 192))
				|| (byte1 == 5) && (CollisionUtil.rangeHasFlag(j2 + j1, k1, l1, k3, 2))
				&& (!CollisionUtil.isFlagSet(k + k3, l, 192))) {
			if (byte1 == 1) {
				if (byte0 == 3) {
					GameState.actors.setDirection(i, j, (byte) 2);
				} else if (byte0 == 2) {
					GameState.actors.setDirection(i, j, (byte) 3);
				}
			} else if (byte1 == 4) {
				GameState.actors.setAction(i, j, (byte) 5);
			} else if (byte1 == 5) {
				GameState.actors.setAction(i, j, (byte) 4);
			}
		} else if ((!MathUtil.inRange(k + i1, k2, k2 + i3))
				|| (!MathUtil.inRange(l + j1, l2, l2 + j3))) {
			if ((i1 > 0) && (k + i1 > k2 + i3)) {
				GameState.actors.setActionAndFacing(i, j, (byte) 1, (byte) 2);
			} else if ((i1 < 0) && (k + i1 < k2)) {
				GameState.actors.setActionAndFacing(i, j, (byte) 1, (byte) 3);
			} else if ((j1 > 0) && (l + j1 > l2 + j3)) {
				GameState.actors.setAction(i, j, (byte) 4);
			} else if ((j1 < 0) && (l + j1 < l2)) {
				GameState.actors.setAction(i, j, (byte) 5);
			}
		}
		units[i][j].timer--;
		return false;
	}
	public static int getCenterX(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		return GameState.actors.getX(i, j)
				+ UnitTypes.profiles[i1].boxX;
	}
	public static int getCenterY(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		return GameState.actors.getY(i, j)
				+ UnitTypes.profiles[i1].boxY;
	}
	public static int getSpriteWidth(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		return UnitTypes.profiles[i1].boxWidth;
	}
	public static int getSpriteHeight(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		return UnitTypes.profiles[i1].boxHeight;
	}
	public static int getAreaX(int i, int j) {
		return units[i][j].areaX;
	}
	public static int getAreaY(int i, int j) {
		return units[i][j].areaY;
	}
	public static int getAreaWidth(int i, int j) {
		return units[i][j].areaWidth;
	}
	public static int getAreaHeight(int i, int j) {
		return units[i][j].areaHeight;
	}
	public static int getSignedOffset(int i, int j) {
		int i1 = GameState.actors.getType(i, j);
		// Facing 3 puts the front offset on the +X side; every other facing puts it on the -X
		// side.
		int j1 = GameState.actors.getDirection(i, j) == 3 ? profiles[i1].frontOffset
				: -profiles[i1].frontOffset;
		return GameState.actors.getX(i, j) + j1;
	}
}
