/*
 * Runs the per-tick behaviour of units held in units[layer][slot], taking per-profile numbers from
 * unitTypes and reading and writing position, facing and action through GameState.actors.
 * updateUnit counts down the cooldowns and dispatches on a numeric state; each handler moves the
 * unit on: 0 patrols and switches to 5 on sight of the target, 9 picks an attack slot and applies
 * tryAttack's verdict (3, 1 or 4), 3 starts the attack and goes to 8, 6 wanders until its timer
 * runs out and returns to 9, 4 walks back into the patrol area and then returns to 0. States 5 and
 * 8 are never left by updateUnit itself; only updateActionState moves them to 9 and 6, so it has
 * to be called for the cycle to go on. The public getters expose the attack span, sight box,
 * patrol area and front point, all worked out from the same profile offsets.
 */
package app.battle;

public class UnitLogic2 extends UnitBase {

	static int attackAction;
	
	/**
	 * The methods below compare facings with literal numbers rather than with these constants.
	 */
	public static final byte DIR_NONE = 0;
	public static final byte DIR_UP = 1;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_LEFT = 3;
	public static final byte DIR_RIGHT = 4;
	public static final byte DIR_UP_LEFT = 5;
	public static final byte DIR_UP_RIGHT = 6;
	public static final byte DIR_DOWN_LEFT = 7;

	// Counts down the cooldowns, then runs the handler of the current state.
	public static void updateUnit(int layer, int slot, int targetLayer, int targetSlot) {
		// Empty slots are skipped before any profile lookup.
		if (units[layer][slot] == null) {
			return;
		}
		// Only the first attackCount entries of slotCooldowns tick down, and no cooldown is taken
		// below zero.
		for (int i1 = 0; i1 < unitTypes[units[layer][slot].profileId].attackCount; i1++) {
			if (units[layer][slot].slotCooldowns[i1] > 0) {
				units[layer][slot].slotCooldowns[i1]--;
			}
		}
		if (units[layer][slot].cooldown > 0) {
			units[layer][slot].cooldown--;
		}
		// State 5 has no branch here, so a unit in state 5 only gets its countdowns until
		// updateActionState moves it on.
		if (units[layer][slot].state == 0) {
			beginMove(layer, slot, targetLayer, targetSlot);
		} else
		if (units[layer][slot].state == 9) {
			chooseAction(layer, slot, targetLayer, targetSlot);
		} else
		if (units[layer][slot].state == 6) {
			tickWaiting(layer, slot);
		} else
		if (units[layer][slot].state == 7) {
			updateChase(layer, slot, targetLayer, targetSlot);
		} else
		if (units[layer][slot].state == 1) {
			attackAndReturn(layer, slot, targetLayer, targetSlot);
		} else
		if (units[layer][slot].state == 2) {
			approachTarget(layer, slot, targetLayer, targetSlot);
		} else
		if (units[layer][slot].state == 4) {
			returnToArea(layer, slot);
		} else
		if (units[layer][slot].state == 3) {
			beginAttack(layer, slot);
		} else
		if (units[layer][slot].state == 8) {
			idleState(layer, slot);
		}
	}

	/**
	 * With state 6 the next updates go through wander until the timer runs out, then the unit
	 * chooses again in state 9.
	 */
	public static void setWaiting(int layer, int slot) {
		units[layer][slot].state = 6;
	}

	/**
	 * Only the two states whose handlers never change the state themselves are advanced: 5 to 9
	 * and 8 to 6. Any other state is left as it is.
	 */
	public static void updateActionState(int layer, int slot) {
		GameState.actors.getType(layer, slot);
		
		if ( units[layer][slot].state == 5) {
			units[layer][slot].state = 9;
		} else if (units[layer][slot].state == 8) {
			units[layer][slot].state = 6;
		}
	}
	/**
	 * State 8 is held unchanged here until updateActionState moves it to 6.
	 */
	private static void idleState(int layer, int slot) {
	}
	/**
	 * Uses the slot chosen by prepareAction. Setting both the unit cooldown and that slot's
	 * recharge makes prepareAction refuse until the cooldown is zero, and makes slot selection
	 * pass over this slot until its recharge has counted down.
	 */
	private static void beginAttack(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		int attack = units[layer][slot].attackSlot;
		units[layer][slot].cooldown = unitTypes[type].cooldown;
		units[layer][slot].slotCooldowns[attack] = unitTypes[type].attacks[attack].recharge;
		// attackAction is a static field shared by every unit, so it only keeps the action of the most
		// recent unit that began an attack.
		attackAction = unitTypes[type].attacks[attack].action;
		GameState.actors.setAction(layer, slot, (byte) attackAction);
		units[layer][slot].state = 8;
	}
	/**
	 * While x lies outside the area, each tick sets action 1 with the facing that points back
	 * toward it. With areaX 100, areaWidth 50 and x 170, the unit gets facing 2. Once x is inside,
	 * state 0 resumes patrolling.
	 */
	private static void returnToArea(int layer, int slot) {
		int x = GameState.actors.getX(layer, slot);
		int areaX = units[layer][slot].areaX;
		int areaWidth = units[layer][slot].areaWidth;
		if (MathUtil.inRange(x, areaX, areaX + areaWidth)) {
			units[layer][slot].state = 0;
		} else
		if (x > areaX + areaWidth) {
			GameState.actors.setActionAndFacing(layer, slot, (byte) 1, (byte) 2);
		} else
		if (x < areaX) {
			GameState.actors.setActionAndFacing(layer, slot, (byte) 1, (byte) 3);
		}
	}
	/**
	 * wander returns true only when the timer has reached zero, and in that case it neither steers
	 * nor decrements.
	 */
	private static void tickWaiting(int layer, int slot) {
		if (wander(layer, slot)) {
			units[layer][slot].state = 9;
		}
	}
	/**
	 * The sight box is the profile's box offset from the unit's position, and only the target's
	 * position point is tested against it. There are three outcomes: tryAttack's verdict, waiting
	 * in state 6 when no attack is ready, or state 4 when the target is out of sight.
	 */
	private static void chooseAction(int layer, int slot, int targetLayer, int targetSlot) {
		int type = GameState.actors.getType(layer, slot);
		int sightX = GameState.actors.getX(layer, slot) + unitTypes[type].boxX;
		int sightY = GameState.actors.getY(layer, slot) + unitTypes[type].boxY;
		short sightWidth = unitTypes[type].boxWidth;
		short sightHeight = unitTypes[type].boxHeight;
		int targetX = GameState.actors.getX(targetLayer, targetSlot);
		int targetY = GameState.actors.getY(targetLayer, targetSlot);
		if (MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight)) {
			if (prepareAction(layer, slot)) {
				units[layer][slot].state = tryAttack(layer, slot, targetLayer, targetSlot);
			} else {
				units[layer][slot].state = 6;
				// The waiting unit also gets a random new heading and a reloaded timer, but only
				// on the update where the cooldown equals exactly 15.
				if (units[layer][slot].cooldown == 15) {
					randomizeDirection(layer, slot);
				}
			}
		} else {
			units[layer][slot].state = 4;
		}
	}
	/**
	 * Facing becomes 2 when the unit's x is greater than the target's x, and 3 otherwise,
	 * including when they are equal. Action 1 is set only outside targetX ± targetWidth. With
	 * targetX 200 and width 16 the band is 184 to 216, so x 230 gives facing 2 and action 1.
	 */
	private static void turnToward(int layer, int slot, int targetLayer, int targetSlot) {
		int x = GameState.actors.getX(layer, slot);
		int targetX = GameState.actors.getX(targetLayer, targetSlot);
		int targetWidth = GameState.actors.getWidth(targetLayer, targetSlot);
		if (x > targetX) {
			GameState.actors.setDirection(layer, slot, (byte) 2);
		} else {
			GameState.actors.setDirection(layer, slot, (byte) 3);
		}
		if (!MathUtil.inRange(x, targetX - targetWidth, targetX + targetWidth)) {
			GameState.actors.setAction(layer, slot, (byte) 1);
		}
	}
	/**
	 * Returns the next state rather than setting it, and the callers assign it. The sight test
	 * repeats chooseAction's, so a target that has left the box yields 4.
	 */
	private static int tryAttack(int layer, int slot, int targetLayer, int targetSlot) {
		int type = GameState.actors.getType(layer, slot);
		int sightX = GameState.actors.getX(layer, slot) + unitTypes[type].boxX;
		int sightY = GameState.actors.getY(layer, slot) + unitTypes[type].boxY;
		short sightWidth = unitTypes[type].boxWidth;
		short sightHeight = unitTypes[type].boxHeight;
		int targetX = GameState.actors.getX(targetLayer, targetSlot);
		int targetY = GameState.actors.getY(targetLayer, targetSlot);
		if (MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight)) {
			// A new attack starts only when the timer is zero and the target's X lies strictly
			// inside the span from getAttackStart to that start plus the width. Otherwise the unit
			// keeps facing and closing in and stays in state 1.
			if ((units[layer][slot].timer == 0) && (targetX > getAttackStart(layer, slot))
					&& (targetX < getAttackStart(layer, slot) + getAttackWidth(layer, slot))) {
				// The timer is reloaded here, so the next attack cannot come before it has counted
				// down again through wander.
				units[layer][slot].timer = (byte) MathUtil
						.random(unitTypes[type].timerMin, unitTypes[type].timerMax);
				return 3;
			}
			turnToward(layer, slot, targetLayer, targetSlot);
			return 1;
		} else {
			return 4;
		}
	}
	/**
	 * Sets the chase action every tick. The switch to state 2 needs the unit's x to lie outside
	 * the span from the target's x to that x plus the unit's own width. For each horizontal
	 * facing, one of these must also hold: the unit faces the other way, or the sweep ahead of its
	 * edge finds no flag (8 on the right, 4 on the left), or the point one step below has flag
	 * 192. Otherwise the unit stays in state 7.
	 */
	private static void updateChase(int layer, int slot, int targetLayer, int targetSlot) {
		int type = GameState.actors.getType(layer, slot);
		byte facing = GameState.actors.getDirection(layer, slot);
		int left = GameState.actors.getLeft(layer, slot);
		int right = GameState.actors.getRight(layer, slot);
		int top = GameState.actors.getTop(layer, slot);
		int bottom = GameState.actors.getBottom(layer, slot);
		int deltaX = GameState.actors.getDeltaX(layer, slot);
		int x = GameState.actors.getX(layer, slot);
		int y = GameState.actors.getY(layer, slot);
		int step = 8;
		GameState.actors.setAction(layer, slot, unitTypes[type].chaseAction);
		if (!(MathUtil.inRange(GameState.actors.getX(layer, slot), GameState.actors
				.getX(targetLayer, targetSlot), GameState.actors.getX(targetLayer, targetSlot)
				+ GameState.actors.getWidth(layer, slot)) &&
				((facing != 3)
						|| (!CollisionUtil.sweepHasFlag(right + deltaX, top, bottom, step, 8)) || (CollisionUtil
						.isFlagSet(x, y + step, 192))) && ((facing != 2)
				|| (!CollisionUtil.sweepHasFlag(left + deltaX, top, bottom, step, 4)) || (CollisionUtil
				.isFlagSet(x, y + step, 192))))) {
			units[layer][slot].state = 2;
		}
	}
	/**
	 * In state 1 the unit turns every tick and then takes tryAttack's verdict, moving to 3 once
	 * the timer and span allow it, or to 4 when the target leaves sight.
	 */
	private static void attackAndReturn(int layer, int slot, int targetLayer, int targetSlot) {
		turnToward(layer, slot, targetLayer, targetSlot);
		units[layer][slot].state = tryAttack(layer, slot, targetLayer, targetSlot);
	}
	/**
	 * State 2 only turns the unit toward the target, and the state is left unchanged.
	 */
	private static void approachTarget(int layer, int slot, int targetLayer, int targetSlot) {
		turnToward(layer, slot, targetLayer, targetSlot);
	}
	/**
	 * Gives the left edge of the selected attack's span. Facing 3 or 0 places it at x + offsetX.
	 * Facing 2 or 1 mirrors it to x - offsetX - width. With x 100, offsetX 10 and width 30, the
	 * span is 110 to 140 in the first case and 60 to 90 in the second. Any other facing returns 0,
	 * the same as a profile with no attacks.
	 */
	public static int getAttackStart(int layer, int slot) {
		if (unitTypes[GameState.actors.getType(layer, slot)].attackCount == 0) {
			return 0;
		}
		if ((GameState.actors.getDirection(layer, slot) == 3)
				|| (GameState.actors.getDirection(layer, slot) == 0)) {
			return GameState.actors.getX(layer, slot)
					+ unitTypes[GameState.actors.getType(layer, slot)].attacks[units[layer][slot].attackSlot].offsetX;
		}
		if ((GameState.actors.getDirection(layer, slot) == 2)
				|| (GameState.actors.getDirection(layer, slot) == 1)) {
			return GameState.actors.getX(layer, slot)
					- unitTypes[GameState.actors.getType(layer, slot)].attacks[units[layer][slot].attackSlot].offsetX
					- unitTypes[GameState.actors.getType(layer, slot)].attacks[units[layer][slot].attackSlot].width;
		}
		return 0;
	}
	/**
	 * Unlike the start, the vertical offset does not depend on facing.
	 */
	public static int getAttackY(int layer, int slot) {
		if (unitTypes[GameState.actors.getType(layer, slot)].attackCount == 0) {
			return 0;
		} else {
			return GameState.actors.getY(layer, slot)
					+ unitTypes[GameState.actors.getType(layer, slot)].attacks[units[layer][slot].attackSlot].offsetY;
		}
	}
	/**
	 * Width of the currently selected slot, or 0 for a profile without attacks.
	 */
	public static int getAttackWidth(int layer, int slot) {
		if (unitTypes[GameState.actors.getType(layer, slot)].attackCount == 0) {
			return 0;
		} else {
			return unitTypes[GameState.actors.getType(layer, slot)].attacks[units[layer][slot].attackSlot].width;
		}
	}
	/**
	 * Power of the currently selected slot, or 0 for a profile without attacks.
	 */
	public static int getAttackPower(int layer, int slot) {
		if (unitTypes[GameState.actors.getType(layer, slot)].attackCount == 0) {
			return 0;
		} else {
			return unitTypes[GameState.actors.getType(layer, slot)].attacks[units[layer][slot].attackSlot].power;
		}
	}
	// Picks the attack slot according to the profile's attack mode.
	private static boolean prepareAction(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		// A running unit cooldown blocks every mode, before any slot is looked at.
		if (units[layer][slot].cooldown > 0) {
			return false;
		}
		// Mode 1 always takes slot 0 and ignores that slot's cooldown. Modes 2 to 4 fail when no
		// slot is ready. Any other mode keeps the previous slot and still returns true.
		if (unitTypes[type].attackMode == 1) {
			units[layer][slot].attackSlot = 0;
		} else if (unitTypes[type].attackMode == 2) {
			int attack = findNextFreeSlot(layer, slot);
			if (attack == -1) {
				return false;
			}
			units[layer][slot].attackSlot = attack;
		} else if (unitTypes[type].attackMode == 3) {
			int attack = rollWeightedSlot(layer, slot);
			if (attack == -1) {
				return false;
			}
			units[layer][slot].attackSlot = attack;
		} else if (unitTypes[type].attackMode == 4) {
			int attack = findFreeSlot(layer, slot);
			if (attack == -1) {
				return false;
			}
			units[layer][slot].attackSlot = attack;
		}
		return true;
	}
	/**
	 * Returns the lowest-index slot whose cooldown is at or below zero, or -1 when none is ready.
	 */
	private static int findFreeSlot(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		for (int j1 = 0; j1 < unitTypes[type].attackCount; j1++) {
			if (units[layer][slot].slotCooldowns[j1] <= 0) {
				return j1;
			}
		}
		return -1;
	}
	private static int rollWeightedSlot(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		// Slot cooldowns are not checked here. With a single attack the loop body never runs and
		// slot 0 is returned.
		int roll = MathUtil.random(0, 100);
		int threshold = unitTypes[type].attacks[0].chance;
		// The last slot's own chance is never read; it gets whatever the earlier chances leave
		// over.
		for (int l = 1; l < unitTypes[type].attackCount; l++) {
			if (roll < threshold) {
				return l - 1;
			}
			// After each miss the roll is redrawn from [threshold, 100), so the next comparison starts at
			// the chance already used up. With chances 30 and 40 and a first roll of 50, the
			// second roll lies in [30, 100) and is tested against 70.
			roll = MathUtil.random(threshold, 100);
			threshold += unitTypes[type].attacks[l].chance;
		}
		return unitTypes[type].attackCount - 1;
	}
	// Searches the slots after the current one, wrapping around, for one that is ready.
	private static int findNextFreeSlot(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		// The search starts just after the current slot. With three slots and current slot 1, it
		// checks 2, then wraps to 0, then stops at 1 and tests that slot last.
		int nextSlot = units[layer][slot].attackSlot + 1;
		for (;; nextSlot++) {
			if (nextSlot > unitTypes[type].attackCount - 1) {
				nextSlot = 0;
			}
			if (nextSlot == units[layer][slot].attackSlot) {
				break;
			}
			if (units[layer][slot].slotCooldowns[nextSlot] <= 0) {
				return nextSlot;
			}
		}
		// The loop breaks with nextSlot back on the current slot, which was skipped inside the loop; it
		// is only picked when nothing else is ready.
		if (units[layer][slot].slotCooldowns[nextSlot] <= 0) {
			return nextSlot;
		}
		return -1;
	}
	private static void beginMove(int layer, int slot, int targetLayer, int targetSlot) {
		int type = GameState.actors.getType(layer, slot);
		int sightX = GameState.actors.getX(layer, slot) + unitTypes[type].boxX;
		int sightY = GameState.actors.getY(layer, slot) + unitTypes[type].boxY;
		short sightWidth = unitTypes[type].boxWidth;
		short sightHeight = unitTypes[type].boxHeight;
		int targetX = GameState.actors.getX(targetLayer, targetSlot);
		int targetY = GameState.actors.getY(targetLayer, targetSlot);
		// Only moveMode 1 wanders. When wander reports that the timer has run out,
		// randomizeDirection picks a new heading and reloads the timer, so wandering continues.
		if ((units[layer][slot].moveMode != 0) && (units[layer][slot].moveMode == 1)) {
			if (wander(layer, slot)) {
				randomizeDirection(layer, slot);
			}
		}
		// A profile with no attacks never leaves state 0 here. Clearing the timer lets tryAttack
		// start an attack at the first chance, and state 5 then waits for updateActionState.
		if ((unitTypes[GameState.actors.getType(layer, slot)].attackCount > 0)
				&& (MathUtil.pointInRect(targetX, targetY, sightX, sightY, sightWidth, sightHeight))) {
			units[layer][slot].timer = 0;
			units[layer][slot].state = 5;
			turnToward(layer, slot, targetLayer, targetSlot);
		}
	}
	private static void randomizeDirection(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		byte action = GameState.actors.getAction(layer, slot);
		// Units in any action other than 0, 5, 4 or 1 keep their heading and their timer.
		if ((action != 0) && (action != 5) && (action != 4) && (action != 1)) {
			return;
		}
		// Rolls 0 and 1 stop the unit (action 0) facing 2 or 3. Rolls 2 to 4 draw again: 0 or 1
		// walks with facing 2, 2 or 3 walks with facing 3, and any other value leaves action and
		// facing as they were.
		int roll = MathUtil.random(0, 5);
		if ((roll == 0) || (roll == 1)) {
			if (roll == 0) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 0, (byte) 2);
			} else {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 0, (byte) 3);
			}
		} else if ((roll == 2) || (roll == 3) || (roll == 4)) {
			roll = MathUtil.random(0, 4);
			if ((roll == 0) || (roll == 1)) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 1, (byte) 2);
			} else if ((roll == 2) || (roll == 3)) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 1, (byte) 3);
			}
		}
		// The timer is reloaded whichever branch ran, so the new heading lasts between timerMin
		// and timerMax wander ticks.
		units[layer][slot].timer = (byte) MathUtil.random(
				unitTypes[type].timerMin, unitTypes[type].timerMax);
	}
	// Returns true once the timer has run out; otherwise steers away from obstacles and area edges.
	private static boolean wander(int layer, int slot) {
		byte facing = GameState.actors.getDirection(layer, slot);
		byte action = GameState.actors.getAction(layer, slot);
		int x = GameState.actors.getX(layer, slot);
		int y = GameState.actors.getY(layer, slot);
		int deltaX = GameState.actors.getDeltaX(layer, slot);
		int deltaY = GameState.actors.getDeltaY(layer, slot);
		int left = GameState.actors.getLeft(layer, slot);
		int right = GameState.actors.getRight(layer, slot);
		int top = GameState.actors.getTop(layer, slot);
		int bottom = GameState.actors.getBottom(layer, slot);
		int areaX = units[layer][slot].areaX;
		int areaY = units[layer][slot].areaY;
		int areaWidth = units[layer][slot].areaWidth;
		int areaHeight = units[layer][slot].areaHeight;
		int step = 8;
		// The return comes before any steering and without a decrement, so the caller has to
		// reload the timer for wandering to go on.
		if (units[layer][slot].timer <= 0) {
			return true;
		}
		// A walking unit tests both horizontal sweeps at its edges shifted by deltaX, with flag 8
		// on the right and flag 4 on the left. Actions 4 and 5 test the top or bottom edge shifted
		// by deltaY, with flags 1 and 2. Each test is ignored when the point one step below, or
		// one step to the right for vertical moves, has flag 192.
		if ((action == 1) && (CollisionUtil.sweepHasFlag(right + deltaX, top, bottom, step, 8))
				&& (!CollisionUtil.isFlagSet(x, y + step, 192))
				|| (action == 1) && (CollisionUtil.sweepHasFlag(left + deltaX, top, bottom, step, 4))
				&& (!CollisionUtil.isFlagSet(x, y + step, 192))
				|| (action == 4) && (CollisionUtil.rangeHasFlag(top + deltaY, left, right, step, 1))
				&& (!CollisionUtil.isFlagSet(x + step, y, 192))
				|| (action == 5) && (CollisionUtil.rangeHasFlag(bottom + deltaY, left, right, step, 2))
				&& (!CollisionUtil.isFlagSet(x + step, y, 192))) {
			// On a blocked path a walking unit flips facing between 2 and 3, while actions 4 and 5
			// swap with each other.
			if (action == 1) {
				if (facing == 3) {
					GameState.actors.setDirection(layer, slot, (byte) 2);
				} else if (facing == 2) {
					GameState.actors.setDirection(layer, slot, (byte) 3);
				}
			} else if (action == 4) {
				GameState.actors.setAction(layer, slot, (byte) 5);
			} else if (action == 5) {
				GameState.actors.setAction(layer, slot, (byte) 4);
			}
		} else if ((!MathUtil.inRange(x + deltaX, areaX, areaX + areaWidth))
				|| (!MathUtil.inRange(y + deltaY, areaY, areaY + areaHeight))) {
			if ((deltaX > 0) && (x + deltaX > areaX + areaWidth)) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 1, (byte) 2);
			} else if ((deltaX < 0) && (x + deltaX < areaX)) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 1, (byte) 3);
			} else if ((deltaY > 0) && (y + deltaY > areaY + areaHeight)) {
				GameState.actors.setAction(layer, slot, (byte) 4);
			} else if ((deltaY < 0) && (y + deltaY < areaY)) {
				GameState.actors.setAction(layer, slot, (byte) 5);
			}
		}
		// Only ticks that did not report expiry count the timer down.
		units[layer][slot].timer--;
		return false;
	}
	/**
	 * Same sight box as the one chooseAction, tryAttack and beginMove test against.
	 */
	public static int getSightX(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		return GameState.actors.getX(layer, slot)
				+ UnitBase.unitTypes[type].boxX;
	}
	public static int getSightY(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		return GameState.actors.getY(layer, slot)
				+ UnitBase.unitTypes[type].boxY;
	}
	public static int getSightWidth(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		return UnitBase.unitTypes[type].boxWidth;
	}
	public static int getSightHeight(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		return UnitBase.unitTypes[type].boxHeight;
	}
	/**
	 * Patrol area bounds used by wander and returnToArea.
	 */
	public static int getAreaX(int layer, int slot) {
		return units[layer][slot].areaX;
	}
	public static int getAreaY(int layer, int slot) {
		return units[layer][slot].areaY;
	}
	public static int getAreaWidth(int layer, int slot) {
		return units[layer][slot].areaWidth;
	}
	public static int getAreaHeight(int layer, int slot) {
		return units[layer][slot].areaHeight;
	}
	/**
	 * Facing 3 adds frontOffset and every other facing subtracts it. With x 100 and offset 12,
	 * this gives 112 or 88.
	 */
	public static int getFrontX(int layer, int slot) {
		int type = GameState.actors.getType(layer, slot);
		int offset = GameState.actors.getDirection(layer, slot) == 3 ? unitTypes[type].frontOffset
				: -unitTypes[type].frontOffset;
		return GameState.actors.getX(layer, slot) + offset;
	}
}
