/*
 * Runs per-frame battle behaviour for each actor the engine passes in as a layer and slot: the two
 * BattleListener passes route by layer, and each handler then branches on the actor's type read
 * from GameState.actors. Damage flows three ways: resolveAttack when the hero touches a unit,
 * applyCompanionHit when a companion does, and applyDamage when a unit or projectile touches the
 * hero; each fills a damage value, adds a popup and updates GameLogic.stats. Per-unit state lives
 * in GameScreen.npcStats rows indexed by slot, where for combat units column 0 is a hit state (0
 * free, 1 hit by the hero, 2 stunned by a companion), column 1 the current hit points and column 2
 * their maximum; prompt objects reuse column 0 as a shown flag. Short-lived effects go through
 * spawnAt into a ring of 26 layer-4 slots tracked by spriteSlot, and the static drag, prompt and
 * highlight fields are shared by every actor handled here.
 */
import app.battle.MoveAi;
import app.battle.AttackAi;
import app.battle.UnitLogic2;
import app.battle.GameState;
import app.battle.UnitAi;
import app.battle.UnitLogic;
import app.battle.MathUtil;
import app.battle.CollisionUtil;
import app.battle.BitMasks;
import app.engine.battle.BattleListener;
import app.engine.render.RenderContext;

public class GameEventHandler implements BattleListener {
	/**
	 * Kills counted by advanceSwitchCounter across every scene. Nothing in this class resets it,
	 * so the per-scene thresholds are compared against a running total that includes kills made in
	 * earlier scenes.
	 */
	static int killCount = 0;
	/**
	 * Id returned by spawn for the latest prompt sprite on layer 3. One field serves the lever,
	 * sign, door and gate prompts and the paused type-9 effect, so each newer spawn replaces the
	 * id that the next hide call will act on.
	 */
	static int effectId;
	/**
	 * Steps 0, 1, 2 and back to 0 on each hero or companion hit and is passed as the popup frame.
	 * It is an instance field, unlike most of the state here.
	 */
	int cycle;
	/**
	 * Set after the first unit death in scene x 1 runs the intro script; being static, it keeps
	 * that script from running again later in the same run.
	 */
	static boolean introShown;
	/**
	 * True while the hero is carried by a type-44 platform; draggedIndex then names which
	 * platform, and only that one runs the leave test.
	 */
	static boolean dragging = false;
	/**
	 * Copies of the carrying platform's per-frame x and y deltas, refreshed every frame while
	 * carried and both reset to 0 when the hero steps off.
	 */
	static byte dragOffsetX;
	static byte dragOffsetY;
	static boolean idleFlag;
	/**
	 * Slot of the platform currently carrying the hero, or -1 when none.
	 */
	static int draggedIndex = -1;
	/**
	 * Last random roll, cast to a byte. resolveAttack compares it with critRate, while applyDamage
	 * and the type-7 and type-8 attacks compare it with fixed cut-offs.
	 */
	byte roll = 0;
	/**
	 * Counts unit deaths in scene x 6; the scene-6 script runs only when the count equals 2.
	 */
	static byte messageCount = 0;
	/**
	 * Set when the hero grabs a type-46 object and cleared when he leaves it at its top or bottom.
	 */
	boolean climbing;
	/**
	 * Layer-3 id of the highlight sprite spawned by handleRangedAction; whichever code clears
	 * highlightActive hides this id at the same time.
	 */
	static int highlightId;
	/**
	 * Next layer-4 slot for spawnAt. Every caller increments it and wraps 26 back to 0, so the
	 * 27th effect reuses the slot of the first.
	 */
	static int spriteSlot;
	/**
	 * Guards highlightId: while true no second highlight is spawned, and each hide resets the flag
	 * before hiding the sprite.
	 */
	static boolean highlightActive;

	/**
	 * First pass for one actor, routing by layer to the update handlers, with the hero's layer
	 * going to the world controller's updateHero.
	 */
	@Override
	public boolean dispatchFirstPass(int layer, int slot) {
		// While a wipe, the bar or a busy screen is active, nothing is processed and false is
		// returned. Otherwise true is returned even when layer matches no branch.
		if (GameCanvas.wipeActive || GameCanvas.barActive || GameScreen.scene != 0)
			return false;
		// playerLayer is tested first, so if it equals 0, 1, 3 or 4, that kind goes to the
		// controller and never reaches the branch below.
		if (layer == GameState.playerLayer) {
			forwardToController(layer, slot);
		} else if (layer == 0) {
			onNoAction(layer, slot);
		} else if (layer == 1) {
			processTick(layer, slot);
		} else if (layer == 3) {
			handleUnitAction(layer, slot);
		} else if (layer == 4) {
			handleSpawn(layer, slot);
		}
		return true;
	}

	/**
	 * Second pass with the same guard and the same layer routing, but to the end-of-frame
	 * handlers: the hero's layer goes to onHeroActionEnd, and false again means nothing ran.
	 */
	@Override
	public boolean dispatchSecondPass(int layer, int slot) {
		if (GameCanvas.wipeActive || GameCanvas.barActive || GameScreen.scene != 0)
			return false;
		if (layer == GameState.playerLayer) {
			GameScreen.world.onHeroActionEnd(layer, slot);
		} else if (layer == 0) {
			onIdle(layer, slot);
		} else if (layer == 1) {
			handleActorTurn(layer, slot);
		} else if (layer == 3) {
			handleEndTurn(layer, slot);
		} else if (layer == 4) {
			handleOverlay(layer, slot);
		}
		return true;
	}

	/**
	 * Draw hooks from BattleListener; nothing is drawn below or above actors here.
	 */
	public void drawBelow(RenderContext context, int layer, int slot) {
	}

	public void drawAbove(RenderContext context, int layer, int slot) {
	}

	/**
	 * Layer 0 has no per-actor work in either pass; onIdle is the second-pass hook for it.
	 */
	public void onNoAction(int layer, int slot) {
	}

	public void onIdle(int layer, int slot) {
	}

	/**
	 * Runs combat and AI for a layer-1 actor before its movement, so applyMovement works from the
	 * action and direction that processPhase has just set.
	 */
	public void processTick(int layer, int slot) {
		processPhase(layer, slot);
		CollisionUtil.applyMovement(layer, slot);
	}

	public void forwardToController(int layer, int slot) {
		GameScreen.world.updateHero(layer, slot);
	}

	/**
	 * Layer-3 first pass, mostly projectiles. Most types hide when paused or off screen, and those
	 * that touch the hero call applyDamage and then hide so they land once. Types 19 and 23 never
	 * hide here, so they hit on every frame they stay in range.
	 */
	public void handleUnitAction(int layer, int slot) {

		if (GameState.actors.getType(layer, slot) == 27) {
			if (GameLogic.paused || GameState.actors.isInView(layer, slot) == false)
				GameState.actors.setHidden(layer, slot, true);
			// The projectile's box kind 1 is tested against the hero's box kind 2, the reverse of
			// the order tryAutoAttack uses for the hero's own hits.
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2)) {
				// The base damage comes from row 0 of npcStats, not from this projectile's own
				// slot, so every type-27 and type-22 hit uses column 5 of whatever unit holds slot
				// 0.
				applyDamage(layer, slot, 0, GameScreen.npcStats[0][5]);
				GameState.actors.setHidden(layer, slot, true);
			}
			// Movement still runs when the projectile was just hidden, so its position advances
			// this frame either way.
			CollisionUtil.applyMovement(layer, slot);
		} else if (GameState.actors.getType(layer, slot) == 22) {
			if (GameLogic.paused || GameState.actors.isInView(layer, slot) == false)
				GameState.actors.setHidden(layer, slot, true);
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2)) {
				applyDamage(layer, slot, 1, GameScreen.npcStats[0][5]);
				GameState.actors.setHidden(layer, slot, true);
			}
			CollisionUtil.applyMovement(layer, slot);
		} else if (GameState.actors.getType(layer, slot) == 19) {
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2))
				applyDamage(layer, slot, 1, GameScreen.npcStats[0][5]);

		} else if (GameState.actors.getType(layer, slot) == 23) {
			// Type 23 adds a flat 100 to the slot-0 base: a base of 40 becomes 140, and a critical
			// roll in applyDamage doubles it to 280 before the random part.
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2))
				applyDamage(layer, slot, 1, GameScreen.npcStats[0][5] + 100);

		} else if (GameState.actors.getType(layer, slot) == 21) {
			if (GameLogic.paused || GameState.actors.isInView(layer, slot) == false) GameState.actors.setHidden(layer, slot, true);
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2)) {
				// Types 21 and 20 use fixed bases of 120 and 150 instead of an npcStats value.
				applyDamage(layer, slot, 1, 120);
				GameState.actors.setHidden(layer, slot, true);
			}
			CollisionUtil.applyMovement(layer, slot);

		} else if (GameState.actors.getType(layer, slot) == 20) {
			if (GameLogic.paused || GameState.actors.isInView(layer, slot) == false)
				GameState.actors.setHidden(layer, slot, true);
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2)) {
				// Only a type-20 hit also clears the highlight sprite, and type 20 is not moved
				// here.
				applyDamage(layer, slot, 1, 150);
				GameState.actors.setHidden(layer, slot, true);
				if (highlightActive) {
					highlightActive = false;
					GameState.actors.setHidden(3, highlightId, true);
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 24) {
			// Type 24 uses plain box overlap through intersects rather than isInRangeOf and deals
			// no damage: it puts the hero into action 29 and spawns effect 14 twenty pixels above
			// him.
			if (intersects(GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot), GameState.actors.getWidth(layer, slot), GameState.actors.getHeight(layer, slot), GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex), GameState.actors.getWidth(GameState.playerLayer, GameState.playerIndex), GameState.actors.getHeight(GameState.playerLayer, GameState.playerIndex))) {
				// Skipping when the hero is already in action 29 or 30 keeps the effect from
				// spawning again on every frame of the overlap.
				if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 29 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 30) {
					GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 29);
					// This layer-3 copy uses spawn with no ring slot, so spriteSlot is not
					// advanced, unlike the layer-4 copy in handleSpawn.
					GameState.actors.spawn(4, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 20, (short) 14, (byte) 0, GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 1) {
			CollisionUtil.applyMovement(layer, slot);
		}
	}

	/**
	 * Layer-4 first pass. Type 29 scales its base with levelPower: a level power of 3 gives 10 * 3
	 * = 30 before applyDamage adds its random part.
	 */
	public void handleSpawn(int layer, int slot) {
		if (GameState.actors.getType(layer, slot) == 29) {
			if (GameLogic.paused || GameState.actors.isInView(layer, slot) == false)
				GameState.actors.setHidden(layer, slot, true);
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2)) {
				applyDamage(layer, slot, 0, 10 * GameScreen.levelPower);
				GameState.actors.setHidden(layer, slot, true);
			}
		} else if (GameState.actors.getType(layer, slot) == 24) {
			// Same overlap trigger as type 24 on layer 3, but the effect goes into the next ring
			// slot through spawnAt.
			if (intersects(GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot), GameState.actors.getWidth(layer, slot), GameState.actors.getHeight(layer, slot), GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex), GameState.actors.getWidth(GameState.playerLayer, GameState.playerIndex), GameState.actors.getHeight(GameState.playerLayer, GameState.playerIndex))) {
				if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 29 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 30) {
					GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 29);
					GameState.actors.spawnAt(4, spriteSlot, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 20, (short) 14, (byte) 0, GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex), (byte) 0, (byte) 0, (byte) 0, (short) 0);
					spriteSlot++;
					// The effect slot goes round 0..25: after slot 25 the increment gives 26 and
					// the ternary sends it back to 0, so 26 slots are reused in turn. Any new
					// spawnAt caller must wrap the same way, or the slot index will run
					// past 25.
					spriteSlot = spriteSlot > 25 ? 0 : spriteSlot;
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 32) {
			// Type 32 copies the hero's horizontal delta each frame, so it keeps a fixed offset
			// from him; the byte cast limits the step to -128..127.
			GameState.actors.moveX(layer, slot, (byte) GameState.actors.getDeltaX(GameState.playerLayer, GameState.playerIndex));
		}
	}

	/**
	 * Layer-1 second pass: runs each unit type's action-state update, then lets setTileBlocked
	 * stamp doors and gates into the grid.
	 */
	public void handleActorTurn(int layer, int slot) {

		if (GameState.actors.getType(layer, slot) == 4) {
			// State 1, set when the hero hits the unit, is cleared only once the unit's action has
			// become 3; until then the state update below is skipped.
			if (GameState.actors.getAction(layer, slot) == 3 && GameScreen.npcStats[slot][0] == 1)
				GameScreen.npcStats[slot][0] = 0;
			// Type 4 also stays still in scene x 1, and while paused it is forced to action 0
			// unless it is already in action 4.
			if (GameState.sceneManager.getSceneX() != 1 && GameScreen.npcStats[slot][0] == 0 && !GameLogic.paused) {
				UnitAi.updateActionState(layer, slot);
			} else if (GameLogic.paused && GameState.actors.getAction(layer, slot) != 4) {
				GameState.actors.setAction(layer, slot, (byte) 0);
			}
		} else if (GameState.actors.getType(layer, slot) == 6) {
			// Types 6 and 3 follow the type-4 rule without the scene check and the pause reset;
			// type 5 differs only in using UnitLogic2.
			if (GameState.actors.getAction(layer, slot) == 3 && GameScreen.npcStats[slot][0] == 1)
				GameScreen.npcStats[slot][0] = 0;
			if (GameScreen.npcStats[slot][0] == 0 && !GameLogic.paused)
				UnitAi.updateActionState(layer, slot);
		} else if (GameState.actors.getType(layer, slot) == 3) {
			if (GameState.actors.getAction(layer, slot) == 3 && GameScreen.npcStats[slot][0] == 1)
				GameScreen.npcStats[slot][0] = 0;
			if (GameScreen.npcStats[slot][0] == 0 && !GameLogic.paused)
				UnitAi.updateActionState(layer, slot);
		} else if (GameState.actors.getType(layer, slot) == 5) {
			if (GameState.actors.getAction(layer, slot) == 3 && GameScreen.npcStats[slot][0] == 1)
				GameScreen.npcStats[slot][0] = 0;
			if (GameScreen.npcStats[slot][0] == 0 && !GameLogic.paused)
				UnitLogic2.updateActionState(layer, slot);
		} else if (GameState.actors.getType(layer, slot) == 7) {
			// Type 7 has no hit-state check here; only the pause flag gates its state update.
			if (!GameLogic.paused)
				UnitLogic.updateActionState(layer, slot);
		} else if (GameState.actors.getType(layer, slot) == 8) {
			if (!GameLogic.paused)
				AttackAi.checkTransition(layer, slot);
			// In action 1 a type-8 unit is moved beside the hero and set to action 2, so the jump
			// happens once for each entry into action 1.
			if (GameState.actors.getAction(layer, slot) == 1) {
				int heroX = GameState.actors.getX(GameState.playerLayer, GameState.playerIndex);
				// Facing 2 normally places the unit on the smaller-x side of the hero, but if the
				// hero is within 120 of x 0 it goes to the larger side. For example hero x 100
				// gives 100 - 120 = -20 < 0, so the new x is 100 plus the random offset.
				if (GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex) == 2) {
					if (GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) - 120 < 0)
						GameState.actors.setPosX(layer, slot, heroX + MathUtil.random(80, 120));
					else
						GameState.actors.setPosX(layer, slot, heroX - MathUtil.random(80, 120));
				} else {
					// The right edge used here is camera x plus screenWidth; 130 keeps a margin
					// past the 120 maximum jump.
					if (GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 130 > BitMasks.getCameraX() + GameState.screenWidth)
						GameState.actors.setPosX(layer, slot, heroX - MathUtil.random(80, 120));
					else
						GameState.actors.setPosX(layer, slot, heroX + MathUtil.random(80, 120));
				}
				GameState.actors.setAction(layer, slot, (byte) 2);
			} else if (GameState.actors.getAction(layer, slot) == 4) {

			}
		} else if (GameState.actors.getType(layer, slot) == 9) {
			// Type 9's transition waits for both no pause and no open dialog.
			if (!GameLogic.paused && !GameLogic.dialogOpen)
				MoveAi.checkTransition(layer, slot);
			// While paused in action 6, a layer-3 effect 24 is spawned 50 to the left and 50 below
			// the unit on every such call, and effectId is overwritten each time.
			if (GameLogic.paused && GameState.actors.getAction(layer, slot) == 6) {
				effectId = GameState.actors.spawn(3, GameState.actors.getX(layer, slot) - 50, GameState.actors.getY(layer, slot) + 50, (short) 24, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
			}
		} else if (GameState.actors.getType(layer, slot) == 51) {
			// Type 51 acts for the layer-1 unit whose slot is its tag. In action 1 it keeps that
			// unit at its own x, and if the unit is hidden it revives it: state 0, hit points back
			// to the column-2 maximum, visible again and action 0.
			if (GameState.actors.getAction(layer, slot) == 1) {
				if (!GameState.actors.isHidden(1, GameState.actors.getTag(layer, slot)))
					GameState.actors.setPosX(1, GameState.actors.getTag(layer, slot), GameState.actors.getX(layer, slot));
				else {
					GameScreen.npcStats[GameState.actors.getTag(layer, slot)][0] = 0;
					GameScreen.npcStats[GameState.actors.getTag(layer, slot)][1] = GameScreen.npcStats[GameState.actors.getTag(layer, slot)][2];
					GameState.actors.setHidden(1, GameState.actors.getTag(layer, slot), false);
					GameState.actors.setAction(1, GameState.actors.getTag(layer, slot), (byte) 0);
					GameState.actors.setPosX(1, GameState.actors.getTag(layer, slot), GameState.actors.getX(layer, slot));
				}
			}
		}
		// Runs for every layer-1 actor after its type branch; only types 45 and 49 change the
		// grid.
		setTileBlocked(layer, slot);
	}

	/**
	 * Layer-3 second pass. Type 27 in action 0 picks a heading toward the hero: direction 2 when
	 * the hero is at a smaller x, 3 when at a larger x, and action 3 instead when both x values
	 * are equal.
	 */
	public void handleEndTurn(int layer, int slot) {
		if (GameState.actors.getType(layer, slot) == 27) {
			if (GameState.actors.getAction(layer, slot) == 0) {
				if (GameState.actors.getX(layer, slot) == GameState.actors.getX(GameState.playerLayer, GameState.playerIndex)) {
					GameState.actors.setAction(layer, slot, (byte) 3);
				} else if (GameState.actors.getX(layer, slot) > GameState.actors.getX(GameState.playerLayer, GameState.playerIndex)) {
					GameState.actors.setDirection(layer, slot, (byte) 2);
					GameState.actors.setAction(layer, slot, (byte) 2);
				} else {
					GameState.actors.setDirection(layer, slot, (byte) 3);
					GameState.actors.setAction(layer, slot, (byte) 2);
				}
			}
		} else if (GameState.actors.getType(layer, slot) != 21 && GameState.actors.getType(layer, slot) != 20) {
			if (GameState.actors.getType(layer, slot) == 24) {
				GameState.actors.setHidden(layer, slot, true);
			}
		} else {
			// Types 20 and 21 are hidden only while paused, but the highlight is cleared on every
			// second pass that finds it active.
			if (GameLogic.paused)
				GameState.actors.setHidden(layer, slot, true);
			if (highlightActive) {
				highlightActive = false;
				GameState.actors.setHidden(3, highlightId, true);
			}
		}
	}

	/**
	 * Layer-4 second pass; all of its work is in processAfterMove.
	 */
	public void handleOverlay(int layer, int slot) {
		processAfterMove(layer, slot);
	}

	/**
	 * Layer-1 combat and AI. With a dialog open only units in view act: types 3 to 6 are held in
	 * action 3 and types 7 to 9 keep only their contact checks. Otherwise each type runs its AI,
	 * stun countdown and contact checks, followed by handleDrag.
	 */
	public void processPhase(int layer, int slot) {
		if (GameLogic.dialogOpen) {
			if (GameState.actors.isInView(layer, slot) == true) {
				if (GameState.actors.getType(layer, slot) == 3 || GameState.actors.getType(layer, slot) == 4 || GameState.actors.getType(layer, slot) == 5 || GameState.actors.getType(layer, slot) == 6) {
					if (GameState.actors.getAction(layer, slot) != 3) {
						// Setting action 3 before resolveAttack makes the next call skip this
						// block, so the dialog-time hit lands once per unit rather than on every
						// frame.
						GameState.actors.setAction(layer, slot, (byte) 3);
						resolveAttack(layer, slot);
					}
					tryAutoAttack(layer, slot);
				} else if (GameState.actors.getType(layer, slot) == 7 || GameState.actors.getType(layer, slot) == 8 || GameState.actors.getType(layer, slot) == 9) {
					tryAutoAttack(layer, slot);
				}
			}
		} else {
			if (GameState.actors.getType(layer, slot) == 4) {
				// While paused, types 3 to 6 are reset to action 0 and their AI update is skipped.
				if (GameLogic.paused && GameState.actors.getAction(layer, slot) != 0) {
					GameState.actors.setAction(layer, slot, (byte) 0);
				}
				if (GameState.sceneManager.getSceneX() != 1) {
					if (!GameLogic.paused && GameScreen.npcStats[slot][0] == 0)
						UnitAi.update(layer, slot, GameState.playerLayer, GameState.playerIndex);
				}
				// hit stun wears off after a short delay
				if (GameScreen.npcStats[slot][0] == 2) {
					// Column 6 counts calls in stun state 2; it passes 10 on the eleventh call, so
					// the stun lasts 11 calls before both columns return to 0.
					GameScreen.npcStats[slot][6]++;
					if (GameScreen.npcStats[slot][6] > 10) {
						GameScreen.npcStats[slot][6] = 0;
						GameScreen.npcStats[slot][0] = 0;
					}
				}

				// Contact checks run after the AI, so they see this frame's action.
				tryAutoAttack(layer, slot);
			} else if (GameState.actors.getType(layer, slot) == 6) {
				if (GameLogic.paused && GameState.actors.getAction(layer, slot) != 0) {
					GameState.actors.setAction(layer, slot, (byte) 0);
				}
				if (!GameLogic.paused && GameScreen.npcStats[slot][0] == 0)
					UnitAi.update(layer, slot, GameState.playerLayer, GameState.playerIndex);

				if (GameScreen.npcStats[slot][0] == 2) {
					GameScreen.npcStats[slot][6]++;
					if (GameScreen.npcStats[slot][6] > 10) {
						GameScreen.npcStats[slot][6] = 0;
						GameScreen.npcStats[slot][0] = 0;
					}
				}

				tryAutoAttack(layer, slot);
			} else if (GameState.actors.getType(layer, slot) == 3) {
				if (GameLogic.paused && GameState.actors.getAction(layer, slot) != 0) {
					GameState.actors.setAction(layer, slot, (byte) 0);
				}
				if (GameScreen.npcStats[slot][0] == 0 && !GameLogic.paused)
					UnitAi.update(layer, slot, GameState.playerLayer, GameState.playerIndex);
				if (GameScreen.npcStats[slot][0] == 2) {
					GameScreen.npcStats[slot][6]++;
					if (GameScreen.npcStats[slot][6] > 10) {
						GameScreen.npcStats[slot][6] = 0;
						GameScreen.npcStats[slot][0] = 0;
					}
				}
				tryAutoAttack(layer, slot);
			} else if (GameState.actors.getType(layer, slot) == 5) {
				if (GameLogic.paused && GameState.actors.getAction(layer, slot) != 0) {
					GameState.actors.setAction(layer, slot, (byte) 0);
				}
				if (GameScreen.npcStats[slot][0] == 0 && !GameLogic.paused) {
					UnitLogic2.updateUnit(layer, slot, GameState.playerLayer, GameState.playerIndex);
					// Type 5 spawns effect 29 sixty pixels above itself on each call that finds
					// action 6 at frame 0, using the next ring slot.
					if (GameState.actors.getAction(layer, slot) == 6)
						if (GameState.actors.getFrame(layer, slot) == 0) {
							GameState.actors.spawnAt(4, spriteSlot, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 60, (short) 29, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
							spriteSlot++;
							spriteSlot = spriteSlot > 25 ? 0 : spriteSlot;
						}
				}
				if (GameScreen.npcStats[slot][0] == 2) {
					GameScreen.npcStats[slot][6]++;
					if (GameScreen.npcStats[slot][6] > 10) {
						GameScreen.npcStats[slot][6] = 0;
						GameScreen.npcStats[slot][0] = 0;
					}
				}

				tryAutoAttack(layer, slot);
			} else if (GameState.actors.getType(layer, slot) == 7) {
				tryAutoAttack(layer, slot);
				// dialogOpen is read again after tryAutoAttack, which can run a script; for types
				// 8 and 9 a set flag puts the unit back to action 0.
				if (!GameLogic.dialogOpen)
					handleRangedAction(layer, slot);
			} else if (GameState.actors.getType(layer, slot) == 8) {
				tryAutoAttack(layer, slot);
				if (!GameLogic.dialogOpen)
					handleSpecialAction(layer, slot);
				else
					GameState.actors.setAction(layer, slot, (byte) 0);
			} else if (GameState.actors.getType(layer, slot) == 9) {
				tryAutoAttack(layer, slot);
				if (!GameLogic.dialogOpen)
					handleSummon(layer, slot);
				else
					GameState.actors.setAction(layer, slot, (byte) 0);
			} else if (GameState.actors.getType(layer, slot) == 51) {
				// Type 51 starts following with action 1 once it comes into view.
				if (GameState.actors.getAction(layer, slot) == 0) {
					if (GameState.actors.isInView(layer, slot) == true)
						GameState.actors.setAction(layer, slot, (byte) 1);
				} else if (GameState.actors.getAction(layer, slot) == 3) {
					// In action 3, column 1 counts up past the column-2 limit: a limit of 30 is
					// passed on the 31st call. The counter then resets, and the unit returns to
					// action 0 only if its tagged unit is hidden.
					GameScreen.npcStats[slot][1]++;
					if (GameScreen.npcStats[slot][1] > GameScreen.npcStats[slot][2]) {
						if (GameState.actors.isHidden(1, GameState.actors.getTag(layer, slot)))
							GameState.actors.setAction(layer, slot, (byte) 0);
						GameScreen.npcStats[slot][1] = 0;
					}
				}
			} else if (GameState.actors.getType(layer, slot) == 47) {
				// Type 47 in action 0 damages the hero with kind 1 and base 10, unless the hero is
				// already in action 5 or 6, the reactions applyDamage sets for kind 0.
				if (GameState.actors.getAction(layer, slot) == 0) {
					if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 5 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 6) {
						if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 2, layer, slot, (byte) 2))
							applyDamage(layer, slot, 1, 10);
					}
				}
			} else if (GameState.actors.getType(layer, slot) == 32) {
				GameState.actors.moveX(layer, slot, (byte) GameState.actors.getDeltaX(GameState.playerLayer, GameState.playerIndex));
			}
			// handleDrag runs for every layer-1 actor whenever no dialog is open, after the type
			// branch.
			handleDrag(layer, slot);
		}
		// Type 31 sits outside the dialog test, so it follows the x delta of layer 1, slot 0 in
		// both branches.
		if (GameState.actors.getType(layer, slot) == 31) GameState.actors.moveX(layer, slot, (byte) GameState.actors.getDeltaX(1, 0));
	}

	/**
	 * Layer-4 end-of-frame cleanup. Types 14 and 24 are hidden on their first second pass, type 36
	 * once its action leaves 0, and types 20 and 21 follow the layer-3 end-turn rule.
	 */
	public void processAfterMove(int layer, int slot) {
		if (GameState.actors.getType(layer, slot) == 14) {
			GameState.actors.setHidden(layer, slot, true);
		} else if (GameState.actors.getType(layer, slot) == 24) {
			GameState.actors.setHidden(layer, slot, true);
		} else if (GameState.actors.getType(layer, slot) == 36) {
			if (GameState.actors.getAction(layer, slot) != 0) {
				GameState.actors.setHidden(layer, slot, true);
			}
		} else if (GameState.actors.getType(layer, slot) == 21) {
			if (GameLogic.paused)
				GameState.actors.setHidden(layer, slot, true);
			if (highlightActive) {
				highlightActive = false;
				GameState.actors.setHidden(3, highlightId, true);
			}
		} else if (GameState.actors.getType(layer, slot) == 20) {
			if (GameLogic.paused)
				GameState.actors.setHidden(layer, slot, true);
			if (highlightActive) {
				highlightActive = false;
				GameState.actors.setHidden(3, highlightId, true);
			}
		} else if (GameState.actors.getType(layer, slot) == 27) {
			// Type 27 repeats the heading choice from handleEndTurn, here for actors on layer 4.
			if (GameState.actors.getAction(layer, slot) == 0) {
				if (GameState.actors.getX(layer, slot) == GameState.actors.getX(GameState.playerLayer, GameState.playerIndex)) {
					GameState.actors.setAction(layer, slot, (byte) 3);
				} else if (GameState.actors.getX(layer, slot) > GameState.actors.getX(GameState.playerLayer, GameState.playerIndex)) {
					GameState.actors.setDirection(layer, slot, (byte) 2);
					GameState.actors.setAction(layer, slot, (byte) 2);
				} else {
					GameState.actors.setDirection(layer, slot, (byte) 3);
					GameState.actors.setAction(layer, slot, (byte) 2);
				}
			}
		}
	}

	// The hero hits a unit; the damage depends on the hero's current attack state.
	public void resolveAttack(int layer, int slot) {
		// A struck unit of type 3, 4, 5 or 6 turns toward the hero, direction 3 when the hero has
		// the larger x, and enters action 3; state 0 becomes 1, so companions skip it and
		// handleActorTurn waits for action 3. Other types keep their action and facing.
		if (GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) > GameState.actors.getX(layer, slot)) {
			if (GameState.actors.getType(layer, slot) == 3) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 3);
				if (GameScreen.npcStats[slot][0] == 0) {
					GameScreen.npcStats[slot][0] = 1;
				}
			} else if (GameState.actors.getType(layer, slot) == 4 || GameState.actors.getType(layer, slot) == 5 || GameState.actors.getType(layer, slot) == 6) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 3);
				if (GameScreen.npcStats[slot][0] == 0) {
					GameScreen.npcStats[slot][0] = 1;
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 3) {
			GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 2);
			if (GameScreen.npcStats[slot][0] == 0) {
				GameScreen.npcStats[slot][0] = 1;
			}
		} else if (GameState.actors.getType(layer, slot) == 4 || GameState.actors.getType(layer, slot) == 5 || GameState.actors.getType(layer, slot) == 6) {
			GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 2);
			if (GameScreen.npcStats[slot][0] == 0) {
				GameScreen.npcStats[slot][0] = 1;
			}
		}
		// The roll is drawn once and compared with critRate, so a critRate of 10 makes rolls 0 to
		// 10 critical.
		roll = (byte) Math.abs(MathUtil.nextRandom(100));
		// Actions 14 and 15 use multipliers that depend on scene x: in scene 0, 10 or 20 for
		// action 14 and 25 or 50 for action 15; elsewhere 5 or 10 for both. For example attack 4
		// in action 14 in scene 0 without a crit gives 40 plus the random part.
		if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 14) {
			if (GameState.sceneManager.getSceneX() == 0) {
				if (roll <= GameLogic.stats[GameLogic.critRate]) {
					GameLogic.critical = 1;
					GameLogic.damage = Math.abs(MathUtil.nextRandom(50)) + GameLogic.stats[GameLogic.attack] * 20;
				} else {
					GameLogic.damage = Math.abs(MathUtil.nextRandom(25)) + GameLogic.stats[GameLogic.attack] * 10;
					GameLogic.critical = 0;
				}
			} else if (roll <= GameLogic.stats[GameLogic.critRate]) {
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(20)) + GameLogic.stats[GameLogic.attack] * 10;
			} else {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(10)) + GameLogic.stats[GameLogic.attack] * 5;
				GameLogic.critical = 0;
			}
		} else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 15) {
			if (GameState.sceneManager.getSceneX() == 0) {
				if (roll <= GameLogic.stats[GameLogic.critRate]) {
					GameLogic.critical = 1;
					GameLogic.damage = Math.abs(MathUtil.nextRandom(50)) + GameLogic.stats[GameLogic.attack] * 50;
				} else {
					GameLogic.damage = Math.abs(MathUtil.nextRandom(25)) + GameLogic.stats[GameLogic.attack] * 25;
					GameLogic.critical = 0;
				}
			} else if (roll <= GameLogic.stats[GameLogic.critRate]) {
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(20)) + GameLogic.stats[GameLogic.attack] * 10;
			} else {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(10)) + GameLogic.stats[GameLogic.attack] * 5;
				GameLogic.critical = 0;
			}
		} else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 9 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 37) {
			if (roll <= GameLogic.stats[GameLogic.critRate]) {
				GameState.grid.shake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + GameLogic.stats[GameLogic.attack] * 2;
			} else {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + GameLogic.stats[GameLogic.attack];
				GameLogic.critical = 0;
			}
		} else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 10 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 38) {
			if (roll <= GameLogic.stats[GameLogic.critRate]) {
				GameState.grid.shake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 10) * 2;
			} else {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 10);
				GameLogic.critical = 0;
			}
		} else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 11 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 39) {
			if (roll <= GameLogic.stats[GameLogic.critRate]) {
				GameState.grid.shake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 25) * 2;
			} else {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 25);
				GameLogic.critical = 0;
			}
		} else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 12 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 40) {
			if (roll <= GameLogic.stats[GameLogic.critRate]) {
				GameState.grid.shake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 50) * 2;
			} else {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 50);
				GameLogic.critical = 0;
			}
		} else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 13 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 41) {
			if (roll <= GameLogic.stats[GameLogic.critRate]) {
				GameState.grid.shake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 80) * 2;
			} else {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(5)) + (GameLogic.stats[GameLogic.attack] + 80);
				GameLogic.critical = 0;
			}
		}
		// If the hero's action matched none of the branches above, damage and critical still hold
		// the previous hit's values and are used again below.
		cycle++;
		if (cycle > 2) {
			cycle = 0;
		}
		// The popup sits 50 px above the unit and reads the shared damage value.
		addDamagePopup(GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 50, GameLogic.damage, cycle, GameLogic.critical);
		// Hit points drop unless the game is paused and the unit is type 9, so a type-9 unit takes
		// no damage from the hero while paused.
		if (!GameLogic.paused || GameState.actors.getType(layer, slot) != 9) {
			GameScreen.npcStats[slot][1] -= GameLogic.damage;
		}
		// Each hit adds manaGain only when manaRegenOn is 1, clamped to maxMana.
		if (GameLogic.stats[GameLogic.manaRegenOn] == 1) {
			GameLogic.stats[GameLogic.mana] += GameLogic.stats[GameLogic.manaGain];
			if (GameLogic.stats[GameLogic.mana] > GameLogic.stats[GameLogic.maxMana]) {
				GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.maxMana];
			}
		}
		// While not paused each hit raises the combo, resets its timer and points the boss bar at
		// this unit's current and maximum hit points.
		if (!GameLogic.paused) {
			GameScreen.comboCount++;
			GameScreen.comboTimer = 0;
			GameScreen.bossBarVisible = true;
			GameScreen.bossBarTimer = 0;
			GameScreen.bossType = (byte) GameState.actors.getType(layer, slot);
			GameScreen.bossHp = GameScreen.npcStats[slot][1];
			GameScreen.bossHpMax = GameScreen.npcStats[slot][2];
		}
		// The hero also heals hpGain on every hit, clamped to maxHp.
		GameLogic.stats[GameLogic.hp] += GameLogic.stats[GameLogic.hpGain];
		if (GameLogic.stats[GameLogic.hp] >= GameLogic.stats[GameLogic.maxHp]) {
			GameLogic.stats[GameLogic.hp] = GameLogic.stats[GameLogic.maxHp];
		}
		// Death needs hit points below 0: a unit with 5 left that takes 5 ends at 0 and survives.
		if (GameScreen.npcStats[slot][1] < 0) {
			GameScreen.bossBarTimer = 80;
			// Type 4 is hidden outright. While paused, the type 7, 8 and 9 branches are skipped
			// and those units are hidden by the final else.
			if (GameState.actors.getType(layer, slot) == 4) {
				GameState.actors.setHidden(layer, slot, true);
			} else if (GameState.actors.getType(layer, slot) == 7 && !GameLogic.paused) {
				// For types 7, 8 and 9 in modes 22/39, the unit is not cleared when it dies; a
				// script runs instead and sceneReady is set, opening the exits. A type-9 death in any other mode
				// falls through to setHidden like a normal unit.
				GameScreen.prepareScript();
				GameLogic.advanceWave();
				ScriptRunner.runScript(0, "Script_7", "Script_7");
				GameScreen.sceneReady = true;
			} else if (GameState.actors.getType(layer, slot) == 8 && !GameLogic.paused) {
				GameState.actors.setAction(layer, slot, (byte) 3);
				GameScreen.prepareScript();
				GameLogic.advanceWave();
				ScriptRunner.runScript(0, "Script_14", "Script_14");
				GameScreen.sceneReady = true;
			} else if (GameState.actors.getType(layer, slot) == 9 && GameState.sceneManager.getSceneX() == 22 && !GameLogic.paused) {
				GameScreen.prepareScript();
				GameLogic.advanceWave();
				ScriptRunner.runScript(0, "Script_10", "Script_10");
				GameScreen.sceneReady = true;
			} else if (GameState.actors.getType(layer, slot) == 9 && GameState.sceneManager.getSceneX() == 39 && !GameLogic.paused) {
				GameScreen.prepareScript();
				GameLogic.advanceWave();
				GameLogic.stats[GameLogic.mana] = 0;
				ScriptRunner.runScript(0, "Script_17", "Script_17");
				GameScreen.sceneReady = true;
			} else {
				GameState.actors.setHidden(layer, slot, true);
			}
			// Every death counts toward the switch threshold, including types 7 to 9.
			advanceSwitchCounter();
			// kills stops at 500 and never counts types 7 to 9.
			if (GameState.actors.getType(layer, slot) != 7 && GameState.actors.getType(layer, slot) != 8 && GameState.actors.getType(layer, slot) != 9 && GameLogic.stats[GameLogic.kills] < 500) {
				GameLogic.stats[GameLogic.kills]++;
			}
			// Exp gained is the unit's npcStats column 4 times expRate. For example, 12 times 2
			// adds 24. Only a single advanceWaveStats call is made, even if the exp gained passes more than
			// one threshold.
			GameLogic.stats[GameLogic.exp] += GameScreen.npcStats[slot][4] * GameLogic.stats[GameLogic.expRate];
			if (GameLogic.stats[GameLogic.exp] >= GameLogic.stats[GameLogic.expNext]) {
				GameLogic.advanceWaveStats();
			}
			// The scene-1 intro and the scene-6 message are checked on every death, after the exp
			// update.
			if (GameState.sceneManager.getSceneX() == 1 && !introShown) {
				GameScreen.prepareScript();
				ScriptRunner.runScript(0, "Script_1", "Script_1_1");
				GameScreen.sceneReady = true;
				introShown = true;
			} else if (GameState.sceneManager.getSceneX() == 6) {
				messageCount++;
				if (messageCount == 2) {
					GameScreen.prepareScript();
					// With loadState 0 the sound flag is not consulted and Script_3 runs with
					// sceneReady set.
					if (GameLoader.loadState != 0) {
						if (GameScreen.soundEnabled) {
							ScriptRunner.runScript(0, "Script_3", "Script_3_1");
							GameScreen.sceneReady = true;
						} else {
							ScriptRunner.runScript(0, "Script_3_0", "Script_3_1");
							// When extraMode is on but not unlocked, the script runs with
							// sceneReady left false (the exits stay shut), unlike every other branch.
							GameScreen.sceneReady = false;
						}
					} else {
						ScriptRunner.runScript(0, "Script_3", "Script_3_1");
						GameScreen.sceneReady = true;
					}
				}
			}
			// The death effect 38 goes 20 px above the unit in the next ring slot.
			GameState.actors.spawnAt(4, spriteSlot, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 20, (short) 38, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
			spriteSlot++;
			spriteSlot = spriteSlot > 25 ? 0 : spriteSlot;
		} else {
			// A surviving unit gets effect 15 ten pixels above it with its facing flipped:
			// direction 2 gives 3, and 3 or more gives 2.
			int facing = GameState.actors.getDirection(layer, slot) < 3 ? 3 : 2;
			GameState.actors.spawnAt(4, spriteSlot, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 10, (short) 15, (byte) 0, (byte) facing, (byte) 0, (byte) 0, (byte) 0, (short) 0);
			spriteSlot++;
			spriteSlot = spriteSlot > 25 ? 0 : spriteSlot;
		}
	}

	// A companion unit hits a unit; kind 0 is a normal hit, kind 1 a critical one.
	public void applyCompanionHit(int layer, int slot, int kind) {
		// State 0 becomes 2, the stun that processPhase and the type handlers count down; a unit
		// already in state 1 or 2 keeps it.
		if (GameScreen.npcStats[slot][0] == 0) {
			GameScreen.npcStats[slot][0] = 2;
		}
		// Types 3 to 6 turn toward the hero and enter action 3 as in resolveAttack; the empty
		// branches leave every other type as it was.
		if (GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) > GameState.actors.getX(layer, slot)) {
			if (GameState.actors.getType(layer, slot) == 3) {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 3);
			} else if (GameState.actors.getType(layer, slot) != 4 && GameState.actors.getType(layer, slot) != 5 && GameState.actors.getType(layer, slot) != 6) {
				if (GameState.actors.getType(layer, slot) == 7 || GameState.actors.getType(layer, slot) == 8 || GameState.actors.getType(layer, slot) != 9) {
				}
			} else {
				GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 3);
			}
		} else if (GameState.actors.getType(layer, slot) == 3) {
			GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 2);
		} else if (GameState.actors.getType(layer, slot) != 4 && GameState.actors.getType(layer, slot) != 5 && GameState.actors.getType(layer, slot) != 6) {
			if (GameState.actors.getType(layer, slot) == 7 || GameState.actors.getType(layer, slot) == 8 || GameState.actors.getType(layer, slot) == 9) {
			}
		} else {
			GameState.actors.setActionAndFacing(layer, slot, (byte) 3, (byte) 2);
		}
		roll = (byte) Math.abs(MathUtil.nextRandom(100));
		// Kind 0 is the normal companion hit and kind 1 the critical one with a grid shake, each
		// with larger multipliers in scene x 0. For example attack 10, kind 1, outside scene 0
		// gives 30 plus the random part. Kinds other than 0 and 1 fall to the roll-based formula.
		if (kind == 0) {
			if (GameState.sceneManager.getSceneX() == 0) {
				GameLogic.damage = Math.abs(MathUtil.nextRandom(25)) + GameLogic.stats[GameLogic.attack] * 10;
				GameLogic.critical = 0;
			} else {
				GameLogic.critical = 0;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(20)) + GameLogic.stats[GameLogic.attack] * 2;
			}
		} else if (kind == 1) {
			if (GameState.sceneManager.getSceneX() == 0) {
				GameState.grid.shake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(50)) + GameLogic.stats[GameLogic.attack] * 20;
			} else {
				GameState.grid.shake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameLogic.critical = 1;
				GameLogic.damage = Math.abs(MathUtil.nextRandom(20)) + GameLogic.stats[GameLogic.attack] * 3;
			}
		} else if (roll <= GameLogic.stats[GameLogic.critRate]) {
			GameLogic.critical = 1;
			GameLogic.damage = Math.abs(MathUtil.nextRandom(10)) + GameLogic.stats[GameLogic.attack] * 2;
		} else {
			GameLogic.damage = Math.abs(MathUtil.nextRandom(10)) + GameLogic.stats[GameLogic.attack];
			GameLogic.critical = 0;
		}
		cycle++;
		if (cycle > 2) {
			cycle = 0;
		}
		addDamagePopup(GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 50, GameLogic.damage, cycle, GameLogic.critical);
		// Unlike resolveAttack, hit points drop here even for a paused type-9 unit.
		GameScreen.npcStats[slot][1] = GameScreen.npcStats[slot][1] - GameLogic.damage;
		if (GameLogic.stats[GameLogic.manaRegenOn] == 1) {
			GameLogic.stats[GameLogic.mana] += GameLogic.stats[GameLogic.manaGain];
			if (GameLogic.stats[GameLogic.mana] > GameLogic.stats[GameLogic.maxMana]) {
				GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.maxMana];
			}
		}
		if (!GameLogic.paused) {
			GameScreen.comboCount++;
			GameScreen.comboTimer = 0;
			GameScreen.bossBarVisible = true;
			GameScreen.bossBarTimer = 0;
			GameScreen.bossType = (byte) GameState.actors.getType(layer, slot);
			GameScreen.bossHp = GameScreen.npcStats[slot][1];
			GameScreen.bossHpMax = GameScreen.npcStats[slot][2];
		}
		GameLogic.stats[GameLogic.hp] += GameLogic.stats[GameLogic.hpGain];
		if (GameLogic.stats[GameLogic.hp] >= GameLogic.stats[GameLogic.maxHp]) {
			GameLogic.stats[GameLogic.hp] = GameLogic.stats[GameLogic.maxHp];
		}
		// Death follows resolveAttack with differences: types 7, 8 and type 9 in scene 22 skip
		// advanceWave, paused units of types 7 and 8 and of type 9 in scenes 22 or 39 are neither
		// scripted nor hidden, and advanceSwitchCounter runs after the death effect.
		if (GameScreen.npcStats[slot][1] < 0) {
			GameScreen.bossBarTimer = 80;
			if (GameState.actors.getType(layer, slot) == 4) {
				GameState.actors.setHidden(layer, slot, true);
			} else if (GameState.actors.getType(layer, slot) == 7) {
				if (!GameLogic.paused) {
					GameScreen.prepareScript();
					ScriptRunner.runScript(0, "Script_7", "Script_7");
					GameScreen.sceneReady = true;
				}
			} else if (GameState.actors.getType(layer, slot) == 8) {
				if (!GameLogic.paused) {
					GameState.actors.setAction(layer, slot, (byte) 3);
					GameScreen.prepareScript();
					ScriptRunner.runScript(0, "Script_14", "Script_14");
					GameScreen.sceneReady = true;
				}
			} else if (GameState.actors.getType(layer, slot) == 9 && GameState.sceneManager.getSceneX() == 22) {
				if (!GameLogic.paused) {
					GameScreen.prepareScript();
					ScriptRunner.runScript(0, "Script_10", "Script_10");
					GameScreen.sceneReady = true;
				}
			} else if (GameState.actors.getType(layer, slot) == 9 && GameState.sceneManager.getSceneX() == 39) {
				if (!GameLogic.paused) {
					GameScreen.prepareScript();
					GameLogic.advanceWave();
					GameLogic.stats[GameLogic.mana] = 0;
					ScriptRunner.runScript(0, "Script_17", "Script_17");
					GameScreen.sceneReady = true;
				}
			} else {
				GameState.actors.setHidden(layer, slot, true);
			}
			if (GameState.actors.getType(layer, slot) != 7 && GameState.actors.getType(layer, slot) != 8 && GameState.actors.getType(layer, slot) != 9 && GameLogic.stats[GameLogic.kills] < 500) {
				GameLogic.stats[GameLogic.kills]++;
			}
			GameLogic.stats[GameLogic.exp] += GameScreen.npcStats[slot][4] * GameLogic.stats[GameLogic.expRate];
			if (GameLogic.stats[GameLogic.exp] >= GameLogic.stats[GameLogic.expNext]) {
				GameLogic.advanceWaveStats();
			}
			if (GameState.sceneManager.getSceneX() == 1 && !introShown) {
				GameScreen.prepareScript();
				ScriptRunner.runScript(0, "Script_1", "Script_1_1");
				GameScreen.sceneReady = true;
				introShown = true;
			} else if (GameState.sceneManager.getSceneX() == 6) {
				messageCount++;
				if (messageCount == 2) {
					GameScreen.prepareScript();
					if (GameLoader.loadState != 0) {
						if (GameScreen.soundEnabled) {
							ScriptRunner.runScript(0, "Script_3", "Script_3_1");
							GameScreen.sceneReady = true;
						} else {
							ScriptRunner.runScript(0, "Script_3_0", "Script_3_1");
							GameScreen.sceneReady = false;
						}
					} else {
						ScriptRunner.runScript(0, "Script_3", "Script_3_1");
						GameScreen.sceneReady = true;
					}
				}
			}
			GameState.actors.spawnAt(4, spriteSlot, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 20, (short) 38, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
			spriteSlot++;
			spriteSlot = spriteSlot > 25 ? 0 : spriteSlot;
			advanceSwitchCounter();
		} else {
			// A surviving unit gets effect 14 facing the hero's direction, unlike the flipped
			// effect 15 from resolveAttack.
			GameState.actors.spawnAt(4, spriteSlot, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 20, (short) 14, (byte) 0, GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex), (byte) 0, (byte) 0, (byte) 0, (short) 0);
			spriteSlot++;
			spriteSlot = spriteSlot > 25 ? 0 : spriteSlot;
		}
	}

	/**
	 * Contact checks for one layer-1 unit, all skipped while it is out of view.
	 */
	public void tryAutoAttack(int layer, int slot) {
		if (GameState.actors.isInView(layer, slot)) {
			// Order matters: the hero hit runs first and may set npcStats[slot][0] to 1. The
			// companion checks then require 0, so a companion does not also hit a unit the hero
			// hit in the same frame.
			if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 1, layer, slot, (byte) 2)) {
				resolveAttack(layer, slot);
			}
			// Companion A hits with kind 0, B and C with kind 1; each must be a visible layer-3
			// type-36 actor. A hit sets state 2, so after one companion lands the others skip this
			// unit for the frame.
			if (GameLogic.companionA != -1 && GameState.actors.getType(3, GameLogic.companionA) == 36 && !GameState.actors.isHidden(3, GameLogic.companionA) && GameScreen.npcStats[slot][0] == 0
					&& GameState.actors.isInRangeOf(3, GameLogic.companionA, (byte) 1, layer, slot, (byte) 2)) {
				applyCompanionHit(layer, slot, 0);
			}
			if (GameLogic.companionB != -1 && GameState.actors.getType(3, GameLogic.companionB) == 36 && !GameState.actors.isHidden(3, GameLogic.companionB) && GameScreen.npcStats[slot][0] == 0
					&& GameState.actors.isInRangeOf(3, GameLogic.companionB, (byte) 1, layer, slot, (byte) 2)) {
				applyCompanionHit(layer, slot, 1);
			}
			if (GameLogic.companionC != -1 && GameState.actors.getType(3, GameLogic.companionC) == 36 && !GameState.actors.isHidden(3, GameLogic.companionC) && GameScreen.npcStats[slot][0] == 0
					&& GameState.actors.isInRangeOf(3, GameLogic.companionC, (byte) 1, layer, slot, (byte) 2)) {
				applyCompanionHit(layer, slot, 1);
			}
			// The reverse test, unit box 1 against hero box 2, lets the unit hurt the hero using
			// its own column-5 base.
			if (GameState.actors.isInRangeOf(layer, slot, (byte) 1, GameState.playerLayer, GameState.playerIndex, (byte) 2)) {
				applyDamage(layer, slot, 0, GameScreen.npcStats[slot][5]);
			}
		}
	}

	// A unit hits the hero; kind selects the hero's reaction.
	public void applyDamage(int layer, int slot, int kind, int baseDamage) {
		// In hero action 14 or 15 the hero takes no damage at all. In actions 16, 17, 4, 33 and 34
		// damage still applies but his action is left as it is.
		if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 14 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 15) {
			if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 16 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 17
					&& GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 4 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 34
					&& GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 33) {
				// Kind 0 knocks the hero back facing the unit, direction 2 when the unit has the
				// smaller x; canAct true gives action 5 and false gives action 6.
				if (kind == 0) {
					if (GameState.actors.getX(layer, slot) < GameState.actors.getX(GameState.playerLayer, GameState.playerIndex)) {
						if (!GameLogic.canAct) {
							GameState.actors.setActionAndFacing(GameState.playerLayer, GameState.playerIndex, (byte) 6, (byte) 2);
						} else {
							GameState.actors.setActionAndFacing(GameState.playerLayer, GameState.playerIndex, (byte) 5, (byte) 2);
						}
					} else if (!GameLogic.canAct) {
						GameState.actors.setActionAndFacing(GameState.playerLayer, GameState.playerIndex, (byte) 6, (byte) 3);
					} else {
						GameState.actors.setActionAndFacing(GameState.playerLayer, GameState.playerIndex, (byte) 5, (byte) 3);
					}
				} else if (kind == 1) {
					GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 42);
				} else if (kind == 2) {
					GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 29);
				}
			}
			// A roll of 20 or less doubles the base: base 30 gives 60 plus the random part on a
			// crit and 30 plus it otherwise.
			roll = (byte) Math.abs(MathUtil.nextRandom(100));
			if (roll <= 20) {
				GameScreen.playerDamage = Math.abs(MathUtil.nextRandom(10)) + baseDamage * 2;
				GameScreen.playerCritical = 1;
			} else {
				GameScreen.playerDamage = Math.abs(MathUtil.nextRandom(10)) + baseDamage;
				GameScreen.playerCritical = 0;
			}
			// The hero's popup always uses frame 1 rather than cycle.
			addDamagePopup(GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 50, GameScreen.playerDamage, 1, GameScreen.playerCritical);
			if (GameLogic.stats[GameLogic.manaRegenOn] == 1) {
				GameLogic.stats[GameLogic.mana] += GameLogic.stats[GameLogic.manaGain];
				if (GameLogic.stats[GameLogic.mana] > GameLogic.stats[GameLogic.maxMana]) {
					GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.maxMana];
				}
			}
			// regenerate runs before the clamp, so it can see a negative hp. The zero test
			// below relies on the clamp, so any overkill still counts as death.
			GameLogic.stats[GameLogic.hp] -= GameScreen.playerDamage;
			GameLogic.regenerate();
			if (GameLogic.stats[GameLogic.hp] < 0) {
				GameLogic.stats[GameLogic.hp] = 0;
			}
			// At 0 hp a fixed message goes to standard output and the hero is set to action 0.
			// With loadState non-zero and sound on, pendingReward becomes 2 and finishDialog runs;
			// every other case switches to scene 9.
			if (GameLogic.stats[GameLogic.hp] == 0) {
				System.out.println("\u4e3b\u89d2\u6b7b\u4ea1\uff0c\u5e76\u4e14\u6ca1\u6709\u836f\u54c1\u56de\u590d\u751f\u547d\u4e86");
				GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
				if (GameLoader.loadState != 0) {
					if (GameScreen.soundEnabled) {
						GameScreen.pendingReward = 2;
						GameScreen.finishDialog();
					} else {
						GameScreen.setScene((byte) 9);
					}
				} else {
					GameScreen.setScene((byte) 9);
				}
			} else {
				// A surviving hero gets hit effect 14 in the next ring slot, facing his own
				// direction.
				GameState.actors.spawnAt(4, spriteSlot, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 20, (short) 14, (byte) 0, GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				spriteSlot++;
				spriteSlot = spriteSlot > 25 ? 0 : spriteSlot;
			}
		}
	}

	public void setTileBlocked(int layer, int slot) {
		// The grid is rewritten on every second pass while the door or gate stays in action 1 or
		// 3, not only when the action changes; other actions leave the cells as they are.
		if (GameState.actors.getType(layer, slot) == 45) {
			if (GameState.actors.getAction(layer, slot) == 1) {
				// The door covers two cells, one to the left of the cell holding its x and that
				// cell itself. For example, x 100 gives 100/16 = 6, then col 5, so cells 5 and
				// 6 are set. An x below 16 gives col -1 and throws, so the door must never sit in
				// the first column.
				int col = GameState.actors.getX(layer, slot) / 16;
				col--;
				int row = GameState.actors.getY(layer, slot) / 16;
				GameState.grid.cells[row][col] = 0;
				GameState.grid.cells[row][col + 1] = 0;
			} else if (GameState.actors.getAction(layer, slot) == 3) {
				// Action 3 fills the same two cells with 2.
				int col = GameState.actors.getX(layer, slot) / 16;
				col--;
				int row = GameState.actors.getY(layer, slot) / 16;
				GameState.grid.cells[row][col] = 2;
				GameState.grid.cells[row][col + 1] = 2;
			}
		} else if (GameState.actors.getType(layer, slot) == 49) {
			if (GameState.actors.getAction(layer, slot) == 1) {
				// The gate covers 3 columns by 5 rows, reaching up from the cell that holds its y.
				// For example, x 100 gives (100-24)/16 = 4, so columns 4..6 are set. Its y must
				// be at least 64 (row 4 or more), or row - 4 goes out of bounds.
				int col = (GameState.actors.getX(layer, slot) - 24) / 16;
				int row = GameState.actors.getY(layer, slot) / 16;
				GameState.grid.cells[row][col] = 0;
				GameState.grid.cells[row][col + 1] = 0;
				GameState.grid.cells[row][col + 2] = 0;
				GameState.grid.cells[row - 1][col] = 0;
				GameState.grid.cells[row - 1][col + 1] = 0;
				GameState.grid.cells[row - 1][col + 2] = 0;
				GameState.grid.cells[row - 2][col] = 0;
				GameState.grid.cells[row - 2][col + 1] = 0;
				GameState.grid.cells[row - 2][col + 2] = 0;
				GameState.grid.cells[row - 3][col] = 0;
				GameState.grid.cells[row - 3][col + 1] = 0;
				GameState.grid.cells[row - 3][col + 2] = 0;
				GameState.grid.cells[row - 4][col] = 0;
				GameState.grid.cells[row - 4][col + 1] = 0;
				GameState.grid.cells[row - 4][col + 2] = 0;

			} else if (GameState.actors.getAction(layer, slot) == 3) {
				// Same 3 by 5 block as the open branch, found the same way from x and y.
				int col = (GameState.actors.getX(layer, slot) - 24) / 16;
				int row = GameState.actors.getY(layer, slot) / 16;
				// The closed gate writes 1, not the 2 the type-45 door writes. Type 46 checks
				// getTileAt(...) != 1, so the two values behave differently to grid readers.
				GameState.grid.cells[row][col] = 1;
				GameState.grid.cells[row][col + 1] = 1;
				GameState.grid.cells[row][col + 2] = 1;
				GameState.grid.cells[row - 1][col] = 1;
				GameState.grid.cells[row - 1][col + 1] = 1;
				GameState.grid.cells[row - 1][col + 2] = 1;
				GameState.grid.cells[row - 2][col] = 1;
				GameState.grid.cells[row - 2][col + 1] = 1;
				GameState.grid.cells[row - 2][col + 2] = 1;
				GameState.grid.cells[row - 3][col] = 1;
				GameState.grid.cells[row - 3][col + 1] = 1;
				GameState.grid.cells[row - 3][col + 2] = 1;
				GameState.grid.cells[row - 4][col] = 1;
				GameState.grid.cells[row - 4][col + 1] = 1;
				GameState.grid.cells[row - 4][col + 2] = 1;
			}
		}
	}

	/**
	 * Per-frame interaction for layer-1 scenery, called from processPhase. Prompt objects use
	 * npcStats column 0 as a shown flag, so their prompt sprite is spawned once on entering range
	 * and hidden once on leaving.
	 */
	public void handleDrag(int layer, int slot) {
		if (GameState.actors.getType(layer, slot) == 2) {

		} else if (GameState.actors.getType(layer, slot) == 44) {
			int heroX = GameState.actors.getX(GameState.playerLayer, GameState.playerIndex);
			int heroY = GameState.actors.getY(GameState.playerLayer, GameState.playerIndex);
			int heroDeltaY = GameState.actors.getDeltaY(GameState.playerLayer, GameState.playerIndex);
			int heroWidth = GameState.actors.getWidth(GameState.playerLayer, GameState.playerIndex);
			byte heroBoxOffset = GameState.actors.getRadius(GameState.playerLayer, GameState.playerIndex);
			int platformX = GameState.actors.getX(layer, slot);
			int platformY = GameState.actors.getY(layer, slot);
			int platformWidth = GameState.actors.getWidth(layer, slot);
			byte platformBoxOffset = GameState.actors.getRadius(layer, slot);
			byte platformOffsetY = GameState.actors.getOffsetY(layer, slot);
			byte platformDeltaX = (byte) GameState.actors.getDeltaX(layer, slot);
			byte platformDeltaY = (byte) GameState.actors.getDeltaY(layer, slot);
			// start carrying the hero when he lands on top of the platform
			if (dragging == false && heroY >= platformY + platformOffsetY && heroY <= platformY + platformOffsetY + heroDeltaY) {
				// The hero's x must lie strictly between the platform's left box edge and that
				// edge plus its width.
				if (heroX < platformX + platformBoxOffset + platformWidth && heroX > platformX + platformBoxOffset) {
					dragging = true;
					draggedIndex = slot;
					GameState.actors.setPosY(GameState.playerLayer, GameState.playerIndex, platformY + platformOffsetY);
					// The hero is put into action 23 while carried unless he is in action 14 or
					// 15.
					if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 14 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 15)
						GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 23);
					dragOffsetX = platformDeltaX;
					dragOffsetY = platformDeltaY;
				}
			}
			// stop carrying when the hero steps off
			if (dragging && draggedIndex == slot) {
				// The offsets are refreshed from the platform on every frame while carried, so
				// they follow a platform whose speed changes.
				dragOffsetX = platformDeltaX;
				dragOffsetY = platformDeltaY;
				// Leaving is tested with the hero's box: above the top, below the platform's y, or
				// wholly left or right of the platform's box.
				if (heroY < platformY + platformOffsetY || heroY > platformY || heroX + heroBoxOffset + heroWidth < platformX + platformBoxOffset || heroX + heroBoxOffset > platformX + platformBoxOffset + platformWidth) {
					dragging = false;
					if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 2 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 24 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 14 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 15)
						GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 3);
					draggedIndex = -1;
					dragOffsetX = 0;
					dragOffsetY = 0;
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 41) {
			// show a prompt while the hero touches it
			if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 2, layer, slot, (byte) 2)) {
				// Type 41 spawns prompt sprite 30 with parameter 5 sixty-four pixels above itself
				// once on entry and sets showLeverPrompt.
				if (GameScreen.npcStats[slot][0] == 0) {
					effectId = GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 64, (short) 30, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					GameScreen.npcStats[slot][0] = 1;
					GameScreen.showLeverPrompt = true;
				}
			} else {
				if (GameScreen.npcStats[slot][0] == 1) {
					GameScreen.npcStats[slot][0] = 0;
					GameScreen.showLeverPrompt = false;
					// Hides whatever effectId holds now; if another prompt spawned since, that
					// newer sprite is the one hidden.
					GameState.actors.setHidden(3, effectId, true);
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 11) {
			// Type 11 follows the type-41 pattern but drives showSignPrompt.
			if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 2, layer, slot, (byte) 2)) {
				if (GameScreen.npcStats[slot][0] == 0) {
					effectId = GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 64, (short) 30, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					GameScreen.npcStats[slot][0] = 1;
					GameScreen.showSignPrompt = true;
				}
			} else {
				if (GameScreen.npcStats[slot][0] == 1) {
					GameScreen.npcStats[slot][0] = 0;
					GameScreen.showSignPrompt = false;
					GameState.actors.setHidden(3, effectId, true);
				}
			}

		} else if (GameState.actors.getType(layer, slot) == 46) {
			// A hero in action 2, 3 or 24 to 28 who touches a type-46 object with his foot below
			// its top is snapped beside it and set to action 33, unless the grid tile at the
			// target point is 1.
			int objectX = GameState.actors.getX(layer, slot);
			byte objectBoxOffset = GameState.actors.getRadius(layer, slot);
			int heroY = GameState.actors.getY(GameState.playerLayer, GameState.playerIndex);
			byte heroOffsetY = GameState.actors.getOffsetY(GameState.playerLayer, GameState.playerIndex);
			int objectY = GameState.actors.getY(layer, slot);
			int objectHeight = GameState.actors.getHeight(layer, slot);
			if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 2 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 24 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 25 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 3 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 26 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 27 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 28) {
				if (GameState.actors.isInRangeOf(layer, slot, (byte) 2, GameState.playerLayer, GameState.playerIndex, (byte) 2)) {
					if (heroY + heroOffsetY > objectY) {
						// Facing 3 snaps to the object's x plus its box offset minus 7; any other
						// facing snaps to its x plus 6.
						if (GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex) == 3) {
							if (GameState.grid.getTileAt(objectX + objectBoxOffset - 7, heroY + heroOffsetY) != 1) {
								GameState.actors.setPosX(GameState.playerLayer, GameState.playerIndex, objectX + objectBoxOffset - 7);
								GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 33);
								climbing = true;
							}
						} else {
							if (GameState.grid.getTileAt(objectX + 6, heroY + heroOffsetY) != 1) {
								GameState.actors.setPosX(GameState.playerLayer, GameState.playerIndex, objectX + 6);
								GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 33);
								climbing = true;
							}
						}
					}
				}
			}
			// climbing is one instance field shared by all type-46 objects. It stays set until
			// the hero reaches the top (state 4, foot above top + 4) or the bottom (state 34, foot
			// past top + objectHeight).
			if (climbing) {
				// Action 4 ends the climb at action 35 and action 34 ends it at action 3.
				if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 4) {
					if (heroY + heroOffsetY < objectY + 4) {
						GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 35);
						climbing = false;
					}
				} else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 34) {
					if (heroY + heroOffsetY > objectY + objectHeight) {
						GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 3);
						climbing = false;
					}
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 43) {
			// Type 43 places its prompt 32 px above, half the lever and sign height.
			if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 2, layer, slot, (byte) 2)) {
				if (GameScreen.npcStats[slot][0] == 0) {
					effectId = GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 32, (short) 30, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					GameScreen.npcStats[slot][0] = 1;
					GameScreen.showDoorPrompt = true;
					// The door records both the unit's tag and its slot. The gate records only
					// the tag, so doorSlot keeps its last door value.
					GameLogic.selectedTag = GameState.actors.getTag(layer, slot);
					GameLogic.doorSlot = slot;
				}
			} else {
				if (GameScreen.npcStats[slot][0] == 1) {
					GameScreen.npcStats[slot][0] = 0;
					GameScreen.showDoorPrompt = false;
					GameState.actors.setHidden(3, effectId, true);
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 49) {
			// Type 49 places its prompt 32 px above and drives showGatePrompt.
			if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 2, layer, slot, (byte) 2)) {
				if (GameScreen.npcStats[slot][0] == 0) {
					effectId = GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 32, (short) 30, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					GameScreen.npcStats[slot][0] = 1;
					GameScreen.showGatePrompt = true;
					GameLogic.selectedTag = GameState.actors.getTag(layer, slot);
				}
			} else {
				if (GameScreen.npcStats[slot][0] == 1) {
					GameScreen.npcStats[slot][0] = 0;
					GameScreen.showGatePrompt = false;
					// The gate prompts check isHidden before hiding, so an id whose sprite is
					// hidden is left alone. The lever, sign and door prompts clear without this
					// check.
					if (GameState.actors.isHidden(3, effectId) == false)
						GameState.actors.setHidden(3, effectId, true);
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 42) {
			// Type 42 prompts only in action 0; in action 2 it damages the hero instead, kind 1
			// with base 20, unless the hero is already in action 5 or 6.
			if (GameState.actors.getAction(layer, slot) == 0) {
				if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 2, layer, slot, (byte) 2)) {
					if (GameScreen.npcStats[slot][0] == 0) {
						effectId = GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 32, (short) 30, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						GameScreen.npcStats[slot][0] = 1;
						GameScreen.showGatePrompt = true;
						GameLogic.selectedTag = GameState.actors.getTag(layer, slot);
					}
				} else {
					if (GameScreen.npcStats[slot][0] == 1) {
						GameScreen.npcStats[slot][0] = 0;
						GameScreen.showGatePrompt = false;
						if (GameState.actors.isHidden(3, effectId) == false)
							GameState.actors.setHidden(3, effectId, true);
					}
				}
			} else {
				if (GameState.actors.getAction(layer, slot) == 2) {
					if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 5 && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 6) {
						if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 2, layer, slot, (byte) 2))
							applyDamage(layer, slot, 1, 20);
					}
				}
			}
		} else if (GameState.actors.getType(layer, slot) == 45) {
			// In action 0 a type-45 door moves to action 1 when the hero, in action 0 or 1, is
			// inside its box kind 0. Action 2 counts column 1 past column 2 and then sets action
			// 3; setTileBlocked turns actions 1 and 3 into cleared and blocked cells.
			if (GameState.actors.getAction(layer, slot) == 0) {
				if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 1) {
					if (GameState.actors.isInRangeOf(GameState.playerLayer, GameState.playerIndex, (byte) 0, layer, slot, (byte) 2)) {
						GameState.actors.setAction(layer, slot, (byte) 1);
					}
				}
			} else if (GameState.actors.getAction(layer, slot) == 2) {
				GameScreen.npcStats[slot][1]++;
				if (GameScreen.npcStats[slot][1] > GameScreen.npcStats[slot][2]) {
					GameState.actors.setAction(layer, slot, (byte) 3);
					GameScreen.npcStats[slot][1] = 0;
				}
			}
		}
	}

	/**
	 * Attack logic for type 7, called from processPhase: nothing while paused, then the stun
	 * countdown, then on frame 9 of action 2 a random attack before the movement AI runs.
	 */
	public void handleRangedAction(int layer, int slot) {
		if (GameLogic.paused)
			return;
		if (GameScreen.npcStats[slot][0] == 2) {
			GameScreen.npcStats[slot][6]++;
			if (GameScreen.npcStats[slot][6] > 10) {
				GameScreen.npcStats[slot][6] = 0;
				GameScreen.npcStats[slot][0] = 0;
			}
		}

		if (GameState.actors.getAction(layer, slot) == 2) {
			// Frame 9 is tested on each call, so if the animation stays on frame 9 for several
			// calls the attack repeats.
			if (GameState.actors.getFrame(layer, slot) == 9) {
				roll = (byte) Math.abs(MathUtil.nextRandom(100));
				// Below 65 the unit drops type-21 projectiles above the hero: one while hit points
				// exceed half the maximum, three at or below it. For example with maximum 400, 201
				// left gives one and 200 gives three, since the shift halves 400 to 200.
				if (roll < 65) {
					if (GameScreen.npcStats[slot][1] > GameScreen.npcStats[slot][2] >> 1) {
						GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 10, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 100, (short) 21, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
					} else {
						GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 10, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 180, (short) 21, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
						GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) - 40, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 100, (short) 21, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
						GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 60, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 100, (short) 21, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
					}
				} else {
					// Otherwise a highlight is spawned once over the hero if he can act and is not
					// in action 32, and a type-20 projectile is placed 100 px to one side of him,
					// heading back toward him.
					if (!highlightActive) {
						if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 32) {
							if (GameLogic.canAct == true) {
								highlightActive = true;
								highlightId = GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 60, (short) 30, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
							}
						}
					}
					if (GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex) == 2) {
						// The side keeps the spawn on screen: facing 2 prefers the smaller-x side
						// while it stays right of camera x, otherwise the other side, and the
						// reverse for other facings.
						if (GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) - 100 > BitMasks.getCameraX())
							GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) - 100, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 60, (short) 20, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						else
							GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 100, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 60, (short) 20, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					} else {
						if (GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 100 < BitMasks.getCameraX() + GameState.screenWidth) {
							GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 100, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 60, (short) 20, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						} else {
							GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) - 100, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 60, (short) 20, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						}
					}
				}
			}
		}

		if (!GameLogic.paused)
			UnitLogic.updateUnit(layer, slot, GameState.playerLayer, GameState.playerIndex);
	}

	/**
	 * Attack logic for type 8: on frame 13 of action 4, rolls under 50 spawn type 22 along its own
	 * direction and the rest type 19 heading the opposite way. At half hit points or below it also
	 * spawns type 23 at its own position; for example maximum 300 with 150 left adds it.
	 */
	public void handleSpecialAction(int layer, int slot) {
		if (GameLogic.paused)
			return;
		if (GameScreen.npcStats[slot][0] == 2) {
			GameScreen.npcStats[slot][6]++;
			if (GameScreen.npcStats[slot][6] > 10) {
				GameScreen.npcStats[slot][6] = 0;
				GameScreen.npcStats[slot][0] = 0;
			}

		}
		if (GameState.actors.getAction(layer, slot) == 4) {
			if (GameState.actors.getFrame(layer, slot) == 13) {
				roll = (byte) Math.abs(MathUtil.nextRandom(100));
				if (roll < 50)
					GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 60, (short) 22, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				else {
					if (GameState.actors.getDirection(layer, slot) == 2) {
						GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 60, (short) 19, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					} else {
						GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot) - 60, (short) 19, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					}
				}
				if (GameScreen.npcStats[slot][1] <= GameScreen.npcStats[slot][2] >> 1) {
					GameState.actors.spawn(3, GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot), (short) 23, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				}
			}
		}
		if (!GameLogic.paused)
			AttackAi.updateUnit(layer, slot, GameState.playerLayer, GameState.playerIndex);
	}

	/**
	 * Type 9 counts down its stun before the pause check, so the stun wears off even while paused,
	 * unlike types 7 and 8. On frame 2 of action 6 it spawns three type-27 projectiles above the
	 * hero: one 150 up, and two 100 up at 50 to each side.
	 */
	public void handleSummon(int layer, int slot) {
		if (GameScreen.npcStats[slot][0] == 2) {
			GameScreen.npcStats[slot][6]++;
			if (GameScreen.npcStats[slot][6] > 10) {
				GameScreen.npcStats[slot][6] = 0;
				GameScreen.npcStats[slot][0] = 0;
			}
		}
		if (GameLogic.paused)
			return;
		if (GameState.actors.getAction(layer, slot) == 6) {
			if (GameState.actors.getFrame(layer, slot) == 2) {
				GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 150, (short) 27, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) - 50, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 100, (short) 27, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				GameState.actors.spawn(3, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex) + 50, GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 100, (short) 27, (byte) 0, GameState.actors.getDirection(layer, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
			}
		}
		MoveAi.updateUnit(layer, slot, GameState.playerLayer, GameState.playerIndex);
	}

	/**
	 * Edges are inclusive, so boxes that only touch count. For example (0,0,10,10) and (10,0,5,5):
	 * 10 >= 0 and 10 <= 10 on both axes gives true.
	 */
	public static final boolean intersects(final int x, final int y, final int w, final int h, final int x2, final int y2, final int w2, final int h2) {
		if (y2 + h2 >= y && y2 <= y + h)
			if (x2 + w2 >= x && x2 <= x + w)
				return true;
		return false;
	}

	/**
	 * Appends a FloatText with no text and asks for a collection with System.gc on every call;
	 * this list has no size limit here.
	 */
	public static void addDamagePopup(int x, int y, int value, final int frame, final int type) {
		GameScreen.floatingTexts.addElement(new FloatText(x, y, value, null, frame, type));
		System.gc();
	}

	/**
	 * Keeps at most 3 entries: with 3 queued, the oldest at index 0 is dropped before the new one
	 * is added, so a fourth call leaves the second, third and fourth.
	 */
	public static void addPopupLimited(int x, int y, int value, final int frame, final int type) {
		if (GameScreen.messages.size() < 3) {
			GameScreen.messages.addElement(new FloatText(x, y, value, null, frame, type));
			System.gc();
		} else {
			GameScreen.messages.removeElementAt(0);
			GameScreen.messages.addElement(new FloatText(x, y, value, null, frame, type));
			System.gc();
		}
	}

	/**
	 * Each branch only compares killCount with the same thresholds used in advanceSwitchCounter
	 * and has no effect. The two lists must be kept matching.
	 */
	public void checkSwitchThreshold() {
		if (GameState.sceneManager.getSceneX() == 10) {
			if (killCount < 10) {
			}
		} else if (GameState.sceneManager.getSceneX() == 12) {
			if (killCount < 11) {
			}
		} else if (GameState.sceneManager.getSceneX() == 16) {
			if (killCount < 17) {
			}
		} else if (GameState.sceneManager.getSceneX() == 20) {
			if (killCount < 8) {
			}
		} else if (GameState.sceneManager.getSceneX() == 25) {
			if (killCount < 10) {
			}
		} else if (GameState.sceneManager.getSceneX() == 28) {
			if (killCount < 9) {
			}
		} else if (GameState.sceneManager.getSceneX() == 33) {
			if (killCount < 11) {
			}
		} else if (GameState.sceneManager.getSceneX() == 37) {
			if (killCount < 11) {
			}
		}
	}

	public void advanceSwitchCounter() {
		// count a kill and show the switch hint once the level's threshold is reached
		killCount++;
		// Once a scene's threshold is met, every later kill runs the script again, since killCount
		// keeps rising. The script name is "show" plus scene x: scene 16 on the 17th counted kill
		// runs show16.
		if (GameState.sceneManager.getSceneX() == 10) {
			if (killCount >= 10) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		} else if (GameState.sceneManager.getSceneX() == 12) {
			if (killCount >= 11) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		} else if (GameState.sceneManager.getSceneX() == 16) {
			if (killCount >= 17) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		} else if (GameState.sceneManager.getSceneX() == 20) {
			if (killCount >= 8) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		} else if (GameState.sceneManager.getSceneX() == 25) {
			if (killCount >= 10) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		} else if (GameState.sceneManager.getSceneX() == 28) {
			if (killCount >= 9) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		} else if (GameState.sceneManager.getSceneX() == 33) {
			if (killCount >= 11) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		} else if (GameState.sceneManager.getSceneX() == 37) {
			if (killCount >= 11) {
				ScriptRunner.runScript(0, "showSwitch", "show" + GameState.sceneManager.getSceneX());
			}
		}

	}

}
