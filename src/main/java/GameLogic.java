/*
 * Controls the player unit: spawning it, keeping its stats in one shared static array, turning
 * press, hold and release codes into actor actions, firing one-shot scene scripts and level-up
 * changes, and drawing a full-screen flash and a debug box. The byte constants are indices into
 * stats, and the second set of names reuses the same indices, so both sets read and write the same
 * numbers. placeUnit spawns the unit and then calls resetStats. updateHero runs on each update: it
 * moves the unit, calls regenerate, and then calls the world's checkScriptTriggers. dialogOpen is
 * set when the unit's action is 15, and onHeroActionEnd or advanceWave clear it; while it is set,
 * handleAction, applyPassive and useSkill ignore input and render draws the flash.
 */
import app.battle.BitMasks;
import app.battle.BoardRenderer;
import app.battle.CollisionUtil;
import app.battle.GameState;
import app.core.data.table.ItemUtil;
import app.engine.ui.Canvas2;

/**
 * All stats, flags and tracked indices are static, so every instance reads and writes the same
 * values; only frameCounter and facing belong to one instance.
 */
public class GameLogic {
    // script trigger flags
    static boolean[] triggeredFlags = new boolean[10];
    // player stats, addressed by the indices below
    static int[] stats = new int[21];
    /**
     * Each constant is a position in stats, not a value, and 0..20 covers all 21 slots. Slot 0
     * counts levels and is read everywhere as the gate for combo steps and cues.
     */
    static byte waveCounter = 0;
    static byte energy  = 1;
    static byte energyMax= 2;
    static byte mana    = 3;
    static byte manaMax = 4;
    static byte spent   = 5;
    static byte waveThreshold = 6;
    static byte bonusPower = 7;
    static byte evenWaveCount = 8;
    static byte equippedCurse       = 9;
    static byte heat      = 10;
    static byte heatLimit = 11;
    static byte slotA        = 12;
    static byte slotB   = 13;
    static byte score        = 14;
    static byte dropCount   = 15;
    static byte stageState   = 16;
    static byte pendingKind  = 17;
    static byte unitsLeft    = 18;
    static byte bossTimer    = 19;
    static byte maxCombo     = 20;
    // the same slots as GameEventHandler names them
    static byte hp = energy, maxHp = energyMax, maxMana = manaMax, attack = bonusPower, critRate = evenWaveCount;
    /**
     * These names share indices with the constants above, so stats[exp] and stats[spent] are the
     * same element and a write through either name changes both.
     */
    static byte exp = spent, expNext = waveThreshold, expRate = dropCount, kills = score;
    /**
     * hpGain, manaGain and manaRegenOn resolve to indices 18, 17 and 19, which are the same slots
     * as unitsLeft, pendingKind and bossTimer.
     */
    static byte hpGain = unitsLeft, manaGain = pendingKind, manaRegenOn = bossTimer;
    // the last hit's damage and whether it was critical (1)
    static int damage, critical;

    // UI state
    static boolean paused = false;
    /**
     * Counts frames for the flash in render. It runs from 0 to 100 and then wraps.
     */
    int frameCounter;

    // tracked actor + tile selection indices
    static int companionA = -1;
    /**
     * companionA..C hold the indices returned by the spawns in checkScriptTriggers for actions 16
     * and 17. Each stays -1 until its spawn runs.
     */
    static int companionB = -1;
    static int companionC = -1;
    /**
     * Chooses what confirm does. For the door prompt it indexes defeatedFlags as selectedTag - 1,
     * and triggerScriptEvent reads it to pick a question (200..202) or a switch (50..67).
     */
    static int selectedTag = -1;
    /**
     * The slot on layer 1 that is set to action 1 when the door prompt is confirmed.
     */
    static int doorSlot   = -1;
    static int tickCount;
    static int lastScore;
    /**
     * Set when handleAction queues action 27 and cleared by onHeroActionEnd when action 23 ends,
     * so only one such move is queued at a time.
     */
    static boolean moveQueued;
    /**
     * Cleared by checkScriptTriggers whenever the unit is in one of its movement actions, and set
     * again when action 23 ends.
     */
    static boolean canAct = true;
    /**
     * While true, the three input methods do nothing and render covers the screen with the flash.
     */
    static boolean dialogOpen;
    /**
     * Directions 2 and 3 are the two facings used in this class. A companion spawned while facing
     * 3 appears at +80 x, and one spawned while facing 2 appears at -80 x.
     */
    byte facing = 2;
    /**
     * Does nothing. The unit is created and its stats are set in placeUnit.
     */
    public void init() {
    }

    /**
     * The unit must be spawned before any other method here, because every method addresses it
     * through playerLayer and playerIndex.
     */
    public void placeUnit() {
        GameState.playerLayer = 2;
        // snap the panel height to the 16 px grid
        BoardRenderer.panelHeight /= 16;
        BoardRenderer.panelHeight *= 16;
        // Integer division followed by multiplication rounds down to a multiple of 16, and the
        // decrement then moves one pixel above that line. For example, 100 becomes 6, then 96,
        // then 95.
        BoardRenderer.panelHeight--;
        // The slot index returned by spawn is stored as a byte, and every later call on the unit
        // passes it back together with layer 2.
        GameState.playerIndex = (byte) GameState.actors.spawn(
            GameState.playerLayer, BoardRenderer.panelWidth, BoardRenderer.panelHeight,
            (short)BoardRenderer.originX, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)0
        );
        // The unit starts facing direction 3.
        GameState.actors.setDirection(GameState.playerLayer, GameState.playerIndex, (byte)3);
        // Stats are reset each time the unit is placed, so a fresh spawn also starts again at
        // level 1.
        resetStats();
    }

    /**
     * Writes every slot from 0 to 19. maxCombo (20) is the only slot not touched, so it keeps its
     * value across resets.
     */
    public static void resetStats() {
        stats[waveCounter] = 1;
        stats[energy] = 300;     stats[energyMax] = 300;
        stats[mana] = 150;              stats[manaMax] = 150;
        // The threshold starts at 64. After the first level-up, advanceWaveStats replaces it with
        // its own formula.
        stats[spent]        = 0;   stats[waveThreshold] = 64;
        stats[bonusPower]     = 20;  stats[evenWaveCount] = 15;
        // A equippedCurse value of -1 differs from every count of zero or above, which the other stats
        // start at.
        stats[equippedCurse]  = -1;  stats[heat] = 0;      stats[heatLimit] = 100;
        stats[slotA] = 0;        stats[slotB] = 0;     stats[score] = 0;
        // dropCount is also read through its alias expRate, and it starts at 1.
        stats[dropCount]   = 1;
        stats[stageState]  = 0;
        // These three slots are also the hpGain, manaGain and manaRegenOn aliases, so those names
        // start at 0, 1 and 0.
        stats[pendingKind]= 1;   stats[unitsLeft] = 0; stats[bossTimer] = 0;
    }

    /**
     * This is called on every updateHero. At most one mana item and one energy item are used per
     * call, checked in slot order 4..7 and then 0..3, so the lowest-numbered stocked item is used
     * first.
     */
    public static void regenerate() {
        // use one restoring item when mana or energy runs low
        if (stats[mana] < 50) {
            // Mana under 50 takes one item from ids 4..7. Value column 8 gives the amount
            // restored, and the popup shows the id of the item used.
            if (GameScreen.itemBank.countOf(4) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,4);
                // For example, with mana 40 and an item value of 30, mana becomes 70.
                stats[mana] += ItemUtil.getValue(4,8);
                // The total is capped at manaMax, so with mana 45, a value of 200 and a cap of
                // 150, mana becomes 150. The extra restore is lost, but the item is still used.
                if (stats[mana] > stats[manaMax]) {
                    stats[mana] = stats[manaMax];
                }
                // Exactly one unit of the item is removed, and only after the mana has been
                // applied.
                GameScreen.itemBank.remove(4,1);
            } else if (GameScreen.itemBank.countOf(5) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,5);
                stats[mana] += ItemUtil.getValue(5,8);
                if (stats[mana] > stats[manaMax]) {
                    stats[mana] = stats[manaMax];
                }
                GameScreen.itemBank.remove(5,1);
            } else if (GameScreen.itemBank.countOf(6) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,6);
                stats[mana] += ItemUtil.getValue(6,8);
                if (stats[mana] > stats[manaMax]) {
                    stats[mana] = stats[manaMax];
                }
                GameScreen.itemBank.remove(6,1);
            } else if (GameScreen.itemBank.countOf(7) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,7);
                stats[mana] += ItemUtil.getValue(7,8);
                if (stats[mana] > stats[manaMax]) {
                    stats[mana] = stats[manaMax];
                }
                GameScreen.itemBank.remove(7,1);
            }
        }
        // The energy check does not depend on the mana branch, so one call can use both a mana
        // item and an energy item. Energy items are ids 0..3 and read value column 7.
        if (stats[energy] < 100) {
            if (GameScreen.itemBank.countOf(0) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,0);
                stats[energy] += ItemUtil.getValue(0,7);
                if (stats[energy] > stats[energyMax]) {
                    stats[energy] = stats[energyMax];
                }
                GameScreen.itemBank.remove(0,1);
            } else if (GameScreen.itemBank.countOf(1) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,1);
                stats[energy] += ItemUtil.getValue(1,7);
                if (stats[energy] > stats[energyMax]) {
                    stats[energy] = stats[energyMax];
                }
                GameScreen.itemBank.remove(1,1);
            } else if (GameScreen.itemBank.countOf(2) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,2);
                stats[energy] += ItemUtil.getValue(2,7);
                if (stats[energy] > stats[energyMax]) {
                    stats[energy] = stats[energyMax];
                }
                GameScreen.itemBank.remove(2,1);
            } else if (GameScreen.itemBank.countOf(3) > 0) {
                GameEventHandler.addPopupLimited(10,100,0,0,3);
                stats[energy] += ItemUtil.getValue(3,7);
                if (stats[energy] > stats[energyMax]) {
                    stats[energy] = stats[energyMax];
                }
                GameScreen.itemBank.remove(3,1);
            }
        }
    }

    /**
     * Draws nothing unless a dialog is open. The flash is drawn over everything painted before it
     * this frame.
     */
    public void render(Canvas2 g) {
        if (!dialogOpen) {
            return;
        }

        // full-screen flash alternating black and white
        if (dialogOpen) {
            frameCounter++;
            if (frameCounter > 100) {
                frameCounter = 0;
            }
            // frameCounter % 10 gives bands of five frames. Remainders 0..4 draw white and 5..9
            // draw black, so the colour flips every five frames.
            if (frameCounter % 10 > 4) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            // Fills the whole screen size from GameState, not just the playfield.
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        }
    }

    public void updateHero(int layer, int slot) {
        if (GameEventHandler.dragging) {
            // While dragging, the unit moves by its own delta plus the drag offset, and each sum
            // is cut to a byte. Collision movement is skipped in this case.
            GameState.actors.move(layer, slot,(byte)(GameState.actors.getDeltaX(layer,slot)+GameEventHandler.dragOffsetX),(byte)(GameState.actors.getDeltaY(layer,slot)+GameEventHandler.dragOffsetY));
        } else {
            CollisionUtil.applyMovement(layer,slot);
        }
        // Items are checked after the move on each update, so low mana or energy is topped up at
        // most once per stat per update.
        regenerate();
        GameScreen.world.checkScriptTriggers(layer, slot);
    }

    public void onHeroActionEnd(int layer, int slot) {
        // Action 15 is the one that opens the dialog in checkScriptTriggers. When it ends, the
        // dialog closes, layer 1 is passed 0 through setFrozen, and the grid is cleared.
        if (GameState.actors.getAction(layer,slot) == 15) {
            dialogOpen = false;
            GameState.actors.setFrozen(1, (byte)0);
            GameState.grid.clear();
        } else if (GameState.actors.getAction(layer,slot) == 23) {
            // The end of action 23 releases the move lock set by handleAction and the canAct flag
            // cleared by checkScriptTriggers.
            moveQueued = false;
            canAct = true;
        }
    }

    /**
     * Paints only the player's layer, as a second pass over the board.
     */
    public void renderOverlay(Canvas2 g) {
        GameState.actors.paintLayer(GameState.playerLayer, g);
    }

    /**
     * Handles one press code. Codes come in pairs that act the same way (16/2, 17/3, 18/4, 15/1,
     * and 14/0 for queuing), and each pair is tested together throughout.
     */
    public void handleAction(int actionCode) {
        if (!paused && !dialogOpen) {
            // Actions 4, 33 and 34 change how direction presses work. In those actions the unit
            // steps one body width sideways instead of queuing a move.
            if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 4
                && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 33
                && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 34) {
                // A move is queued only from kinds 24, 3 and 25, and only when none is pending.
                // moveQueued stays true until onHeroActionEnd sees kind 23.
                if ((GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 24
                    || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 3
                    || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 25)
                    && !moveQueued && (actionCode == 14 || actionCode == 0)) {
                    // Action 27 is set directly, not through the press table, and moveQueued then
                    // blocks a second queue.
                    GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 27);
                    moveQueued = true;
                }
            } else {
                int heroX = GameState.actors.getX(GameState.playerLayer, GameState.playerIndex);
                int heroWidth = GameState.actors.getWidth(GameState.playerLayer, GameState.playerIndex);
                int heroY = GameState.actors.getY(GameState.playerLayer, GameState.playerIndex);
                byte heroOffsetY = GameState.actors.getOffsetY(GameState.playerLayer, GameState.playerIndex);
                // The target tile is sampled one width away at the unit's y plus its y offset, and
                // tile value 1 blocks the step. For example, at x 100 with width 16 facing 2, code
                // 16 tests x 84 and, if that tile is not 1, moves there and faces 3.
                if (actionCode != 17 && actionCode != 3) {
                    if ((actionCode == 16 || actionCode == 2)
                        && GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex) == 2
                        && GameState.grid.getTileAt(heroX - heroWidth, heroY + heroOffsetY) != 1) {
                        GameState.actors.setDirection(GameState.playerLayer, GameState.playerIndex, (byte) 3);
                        GameState.actors.setPosX(GameState.playerLayer, GameState.playerIndex, heroX - heroWidth);
                    }
                } else if (GameState.actors.getDirection(GameState.playerLayer, GameState.playerIndex) == 3
                    && GameState.grid.getTileAt(heroX + heroWidth, heroY + heroOffsetY) != 1) {
                    GameState.actors.setDirection(GameState.playerLayer, GameState.playerIndex, (byte) 2);
                    GameState.actors.setPosX(GameState.playerLayer, GameState.playerIndex, heroX + heroWidth);
                }
            }
            // Code 15 or 1 dismisses an active highlight by hiding its actor on layer 3. This
            // happens alongside whatever else the code does.
            if (GameEventHandler.highlightActive
                && (actionCode == 15 || actionCode == 1)) {
                GameEventHandler.highlightActive = false;
                GameState.actors.setHidden(3, GameEventHandler.highlightId, true);
            }
            // Confirm checks prompts in a fixed order: lever, sign, door, gate. Only the first
            // prompt that is shown is handled, and each one needs the unit idle (action 0).
            if (actionCode == 18 || actionCode == 4) {
                // While input is locked, confirm does nothing, and the press table is not applied
                // either.
                if (!GameScreen.inputLocked) {
                    if (GameScreen.showLeverPrompt) {
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                            GameScreen.setScene((byte) 5);
                        }
                    } else if (GameScreen.showSignPrompt) {
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                            // The shop is started before scene 6 is entered.
                            GameScreen.startShop();
                            GameScreen.setScene((byte) 6);
                        }
                    } else if (GameScreen.showDoorPrompt) {
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                            GameScreen.showDoorPrompt = false;
                            // selectedTag has to be at least 1 here. Its initial value of -1
                            // would index defeatedFlags at -2.
                            GameScreen.defeatedFlags[selectedTag - 1] = true;
                            // The door's actor on layer 1 is set to action 1, the prompt's effect
                            // actor is hidden, and the Box script runs. The prompt flag is cleared
                            // first, so repeated presses do not repeat this.
                            GameState.actors.setAction(1, doorSlot, (byte) 1);
                            GameState.actors.setHidden(3, GameEventHandler.effectId, true);
                            ScriptRunner.runScript(0, "Box", "Box");
                        }
                    } else if (GameScreen.showGatePrompt) {
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                            // The gate action is chosen entirely by selectedTag inside
                            // triggerScriptEvent.
                            triggerScriptEvent();
                        }
                    } else {
                        // With no prompt shown, confirm advances the attack chain 10→11→12→13 at
                        // levels 5, 10 and 20. For example, at level 7 action 10 queues 11, but
                        // action 11 queues nothing.
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 10 && stats[waveCounter] >= 5) {
                            GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte) 11);
                        } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 11 && stats[waveCounter] >= 10) {
                            GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte) 12);
                        } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 12 && stats[waveCounter] >= 20) {
                            GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte) 13);
                        }
                        // The press table runs even if no chain step was queued, so it always sees
                        // the confirm code.
                        GameState.applyTable(GameState.pressTable, actionCode, GameState.playerLayer, GameState.playerIndex);
                    }
                }
            } else if (actionCode == 8) {
                // Code 8 costs 20 mana and sets action 16, and checkScriptTriggers spawns
                // companionA on frame 3 of that action. With mana 25, mana drops to 5; with mana
                // 19, only popup 10 appears and nothing is spent.
                if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                    if (stats[mana] >= 20) {
                        stats[mana] -= 20;
                        GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 16);
                    } else {
                        GameEventHandler.addPopupLimited(10, 100, 0, 0, 10);
                    }
                }
            } else if (actionCode == 9) {
                if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                    // Code 9 costs 50 mana and sets action 17, and checkScriptTriggers spawns two
                    // companions during it, on frames 11 and 18.
                    if (stats[mana] >= 50) {
                        stats[mana] -= 50;
                        GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 17);
                    } else {
                        GameEventHandler.addPopupLimited(10, 100, 0, 0, 10);
                    }
                }
            } else if (actionCode == 5) {
                // Action 14 needs heat exactly equal to heatLimit and slotB equal to 1.
                // checkScriptTriggers then shakes the grid for as long as the action lasts.
                if (stats[heat] == stats[heatLimit] && stats[slotB] == 1) {
                    GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 14);
                }
            } else {
                // Every code not handled above goes straight to the press table.
                GameState.applyTable(GameState.pressTable, actionCode, GameState.playerLayer, GameState.playerIndex);
            }
            // Facing is updated last, so it uses the action the table just set. Direction codes
            // turn the unit only when that action is 0.
            if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                if (actionCode == 16 || actionCode == 2) {
                    GameState.actors.setDirection(GameState.playerLayer, GameState.playerIndex, (byte) 2);
                } else if (actionCode == 17 || actionCode == 3) {
                    GameState.actors.setDirection(GameState.playerLayer, GameState.playerIndex, (byte) 3);
                }
            }
        }
    }

    /**
     * Handles a release code through the release table. Any action 1 left after that is turned
     * back to 0.
     */
    public void applyPassive(int actionCode) {
        if (!paused && !dialogOpen) {
            GameState.applyTable(GameState.releaseTable, actionCode, GameState.playerLayer, GameState.playerIndex);
            if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 1) {
                GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
            }
        }
    }

    /**
     * Handles a held code. With 18/4 held, the unit steps through the combo 0→9→10→11→12→13, and
     * every step after 9 is queued as the next action.
     */
    public void useSkill(int actionCode) {
        if (!paused && !dialogOpen) {
            if (actionCode == 18 || actionCode == 4) {
                if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 0) {
                    GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)9);
                } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 9) {
                    GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)10);
                } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 10) {
                    // The held chain uses levels 3, 8 and 15, lower than the 5, 10 and 20 used on
                    // press. Below a threshold the chain queues 9, which starts it again. For
                    // example, at level 5 action 11 queues 9.
                    if (stats[waveCounter] >= 3) {
                        GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)11);
                    } else {
                        GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)9);
                    }
                } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 11) {
                    if (stats[waveCounter] >= 8) {
                        GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)12);
                    } else {
                        GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)9);
                    }
                } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 12) {
                    if (stats[waveCounter] >= 15) {
                        GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)13);
                    } else {
                        GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)9);
                    }
                } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 13) {
                    GameState.actors.setNextAction(GameState.playerLayer, GameState.playerIndex, (byte)9);
                }
            }
            // The held table is applied for every code, including 18/4 after the chain step.
            GameState.applyTable(GameState.heldTable, actionCode, GameState.playerLayer, GameState.playerIndex);
        }
    }

    /**
     * At most one scene trigger fires per call, and each fires once, marked by its own
     * triggeredFlags slot (0..5). Every trigger first sets the unit to action 0 and then runs its
     * script.
     */
    public void checkScriptTriggers(int layer, int slot) {
        // Scenes 3, 4, 30 and 10 fire when the actor's x reaches a set position, for example 720
        // in scene 3.
        if (GameState.sceneManager.getSceneX() == 3 && !triggeredFlags[0]
            && GameState.actors.getX(layer,slot) >= 720) {
            GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
            ScriptRunner.runScript(0, "save", "save");
            triggeredFlags[0]=true;
        }else if (GameState.sceneManager.getSceneX() == 4 && !triggeredFlags[1]
            && GameState.actors.getX(layer,slot) >= 976) {
            GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
            ScriptRunner.runScript(0, "Script_2", "Script_2");
            triggeredFlags[1]=true;
        } else if (GameState.sceneManager.getSceneX() == 8 && !triggeredFlags[2]) {
            // Scenes 8 and 9 fire on the tile under the actor instead. Pixels become tile indices
            // by dividing by 16, so x 200 and y 100 read tiles[6][12], and the trigger fires on
            // tile value 6 or 5.
            int col = GameState.actors.getX(layer,slot)/16;
            int row = GameState.actors.getY(layer,slot)/16;
            if (GameState.grid.tiles[row][col]==6) {
                GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
                ScriptRunner.runScript(0, "shop", "shop");
                triggeredFlags[2]=true;
            }
        } else if (GameState.sceneManager.getSceneX() == 9 && !triggeredFlags[3]) {
            int col = GameState.actors.getX(layer,slot)/16;
            int row = GameState.actors.getY(layer,slot)/16;
            if (GameState.grid.tiles[row][col]==5) {
                GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
                ScriptRunner.runScript(0, "Script_6", "Script_6");
                triggeredFlags[3]=true;
            }
        } else if (GameState.sceneManager.getSceneX() == 30 && !triggeredFlags[4]
            && GameState.actors.getX(layer,slot) >= 752) {
            GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
            ScriptRunner.runScript(0, "Script_12", "Script_12");
            triggeredFlags[4]=true;
        } else if (GameState.sceneManager.getSceneX() == 10 && !triggeredFlags[5]
            && GameState.actors.getX(layer,slot) >= 352) {
            GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
            ScriptRunner.runScript(0, "Script_19", "Script_19");
            triggeredFlags[5]=true;
        }
        // When not paused, the camera box is re-centred and follows the unit for both facings.
        if (!paused) {
            if (GameState.actors.getDirection(layer,slot) == 2) {
                GameState.grid.setFocusBox(GameState.centerX, GameState.centerY, 15, 15);
                GameState.grid.followWithBox(GameState.playerLayer, GameState.playerIndex, 15, 15);
            } else if (GameState.actors.getDirection(layer,slot) == 3) {
                GameState.grid.setFocusBox(GameState.centerX, GameState.centerY, 15, 15);
                GameState.grid.followWithBox(GameState.playerLayer, GameState.playerIndex, 15, 15);
            }
        }
        // Any of these movement actions clears canAct. Only the end of action 23 in
        // onHeroActionEnd sets it again.
        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 3
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 24
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 25
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 26
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 27
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 28
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 35
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 28
            || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 36) {
            canAct = false;
        }
        // Each spawn uses type 36 on layer 3, 80 px ahead in the facing and 30 px up, and copies
        // the facing. For example, at x 300 facing 3 the spawn is at x 380.
        if (GameState.actors.getAction(layer,slot) == 16) {
            if (GameState.actors.getFrame(layer,slot) == 3) {
                if (GameState.actors.getDirection(layer,slot) == 3) {
                    companionA = GameState.actors.spawn(3, GameState.actors.getX(layer,slot)+80, GameState.actors.getY(layer,slot)-30, (short)36, (byte)2, GameState.actors.getDirection(layer,slot),(byte)0,(byte)0,(byte)0,(short)0);
                } else {
                    companionA = GameState.actors.spawn(3, GameState.actors.getX(layer,slot)-80, GameState.actors.getY(layer,slot)-30, (short)36, (byte)2, GameState.actors.getDirection(layer,slot),(byte)0,(byte)0,(byte)0,(short)0);
                }
            }
        } else if (GameState.actors.getAction(layer,slot) == 17) {
            if (GameState.actors.getFrame(layer,slot) == 11) {
                if (GameState.actors.getDirection(layer,slot) == 3) {
                    // Action 17 spawns twice, on frame 11 and on frame 18. companionB uses byte 0
                    // where companionA used 2.
                    companionB = GameState.actors.spawn(3, GameState.actors.getX(layer,slot)+80, GameState.actors.getY(layer,slot)-30, (short)36, (byte)0, GameState.actors.getDirection(layer,slot),(byte)0,(byte)0,(byte)0,(short)0);
                } else {
                    companionB = GameState.actors.spawn(3, GameState.actors.getX(layer,slot)-80, GameState.actors.getY(layer,slot)-30, (short)36, (byte)0, GameState.actors.getDirection(layer,slot),(byte)0,(byte)0,(byte)0,(short)0);
                }
            } else if (GameState.actors.getFrame(layer,slot) == 18) {
                if (GameState.actors.getDirection(layer,slot) == 3) {
                    companionC = GameState.actors.spawn(3, GameState.actors.getX(layer,slot)+80, GameState.actors.getY(layer,slot)-30, (short)36, (byte)0, GameState.actors.getDirection(layer,slot),(byte)0,(byte)0,(byte)0,(short)0);
                } else {
                    companionC = GameState.actors.spawn(3, GameState.actors.getX(layer,slot)-80, GameState.actors.getY(layer,slot)-30, (short)36, (byte)0, GameState.actors.getDirection(layer,slot),(byte)0,(byte)0,(byte)0,(short)0);
                }
            }
        } else if (GameState.actors.getAction(layer,slot) == 14) {
            // Action 14 shakes the grid for as long as the unit stays in it.
            GameState.grid.shake((byte)1,(byte)5,(byte)0,(short)200);
        } else if (GameState.actors.getAction(layer,slot) == 15) {
            if (!dialogOpen) {
                // Action 15 opens the dialog, which starts the flash in render and blocks input
                // until onHeroActionEnd or advanceWave closes it.
                dialogOpen=true;
            }
            // While stageState is 0, the game is not paused and the health cheat is off, heat
            // falls by 2 per call. A value at or below 0 is set to 0, so 3 becomes 1, then -1,
            // then 0.
            if ((stats[stageState] == 0&& (!paused || GameState.sceneManager.getSceneX() != 15)) && !paused && !GameScreen.cheatHealth) {
                if (stats[heat] > 0) {
                    stats[heat] -= 2;
                } else {
                    stats[heat] = 0;
                }
            }
        }
    }

    /**
     * Choices 200..202 open question 0..2. Choices 50..67 are one-shot switches, each mapped to
     * eventFlags[choice - 50], and a switch that is already done does nothing. Only choice 50 uses
     * effect argument 1 and its own script.
     */
    public void triggerScriptEvent() {
        // Question tags hide the effect actor, close the gate prompt, load the question and enter
        // scene 7.
        if (selectedTag == 200) {
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.loadQuestion(0);
            GameScreen.setScene((byte)7);
        } else if (selectedTag == 201) {
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.loadQuestion(1);
            GameScreen.setScene((byte)7);
        } else if (selectedTag == 202) {
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.loadQuestion(2);
            GameScreen.setScene((byte)7);
        } else if (selectedTag == 50 && !GameScreen.eventFlags[0]) {
            // Switch 50 is the only one that passes 1 as the shake's third argument and runs
            // Script_2's Script_2_1 entry.
            GameState.grid.shake((byte)2,(byte)10,(byte)1,(short)0);
            ScriptRunner.runScript(0, "Script_2", "Script_2_1");
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[0] = true;
        } else if (selectedTag == 51 && !GameScreen.eventFlags[1]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            // The tag is turned into its decimal text, for example "51", and used as the entry
            // name in the on_off script. The switch flag is set after the script call.
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[1] = true;
        } else if (selectedTag == 52 && !GameScreen.eventFlags[2]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[2] = true;
        } else if (selectedTag == 53 && !GameScreen.eventFlags[3]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[3] = true;
        } else if (selectedTag == 54 && !GameScreen.eventFlags[4]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[4] = true;
        } else if (selectedTag == 55 && !GameScreen.eventFlags[5]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[5] = true;
        } else if (selectedTag == 56 && !GameScreen.eventFlags[6]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[6] = true;
        } else if (selectedTag == 57 && !GameScreen.eventFlags[7]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[7] = true;
        } else if (selectedTag == 58 && !GameScreen.eventFlags[8]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[8] = true;
        } else if (selectedTag == 59 && !GameScreen.eventFlags[9]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[9] = true;
        } else if (selectedTag == 60 && !GameScreen.eventFlags[10]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[10] = true;
        } else if (selectedTag == 61 && !GameScreen.eventFlags[11]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[11] = true;
        } else if (selectedTag == 62 && !GameScreen.eventFlags[12]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[12] = true;
        } else if (selectedTag == 63 && !GameScreen.eventFlags[13]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[13] = true;
        } else if (selectedTag == 64 && !GameScreen.eventFlags[14]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[14] = true;
        } else if (selectedTag == 65 && !GameScreen.eventFlags[15]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[15] = true;
        } else if (selectedTag == 66 && !GameScreen.eventFlags[16]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[16] = true;
        } else if (selectedTag == 67 && !GameScreen.eventFlags[17]) {
            GameState.grid.shake((byte)2,(byte)10,(byte)0,(short)0);
            ScriptRunner.runScript(0, "on_off", ""+selectedTag);
            GameState.actors.setHidden(3,GameEventHandler.effectId, true);
            GameScreen.showGatePrompt = false;
            GameScreen.eventFlags[17] = true;
        }
    }

    /**
     * Draws guide lines and a box for the unit in screen space by subtracting the camera position.
     * For example, px 300 with camera x 200 draws at x 100.
     */
    public void renderSelection(Canvas2 g) {
        // draws the unit's position lines and bounding box
        int scrollX = BitMasks.getCameraX();
        int scrollY = BitMasks.getCameraY();
        int px = GameState.actors.getX(GameState.playerLayer, GameState.playerIndex);
        int py = GameState.actors.getY(GameState.playerLayer, GameState.playerIndex);
        int w  = GameState.actors.getWidth(GameState.playerLayer, GameState.playerIndex);
        int h  = GameState.actors.getHeight(GameState.playerLayer, GameState.playerIndex);
        byte ox = GameState.actors.getRadius(GameState.playerLayer, GameState.playerIndex);
        int sx        = GameState.actors.getWidth(GameState.playerLayer, GameState.playerIndex);
        g.setColor(255, 0, 0);
        // The vertical lines span 320 px and the horizontal lines span 240 px.
        g.drawLine(px - scrollX, 0, px - scrollX, 320);
        g.drawLine(0, py - scrollY, 240, py - scrollY);
        g.setColor(150, 150, 150);
        // The gray lines mark the top edge (y minus height) and the two x edges at the radius
        // offset and at the offset plus width. The yellow box fills that same area.
        g.drawLine(0, py - scrollY - h, 240, py - scrollY - h);
        g.drawLine(px - scrollX + ox, 0, px - scrollX + ox, 320);
        g.drawLine(px - scrollX + ox + sx, 0, px - scrollX + ox + sx, 320);
        g.setColor(255, 255, 0);
        g.fillRect(px - scrollX + ox, py - scrollY - h, w, h);
    }

    /**
     * Resets the unit to action 0, clears the grid and closes the dialog. This matches the end of
     * action 15 in onHeroActionEnd, except that layer 1's frozen state is left unchanged.
     */
    public static void advanceWave() {
        GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
        GameState.grid.clear();
        dialogOpen = false;
    }

    /**
     * Raises the level by one. An actor is spawned on layer 1 just below the visible screen only
     * when pauseTimer is 0, and a popup appears 50 px above the unit.
     */
    public static void advanceWaveStats() {
        if (GameScreen.pauseTimer == 0) {
            GameState.actors.spawn(1, GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), BitMasks.getCameraY() + GameState.screenHeight, (short)32,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(short)0);
        }
        GameEventHandler.addDamagePopup(GameState.actors.getX(GameState.playerLayer, GameState.playerIndex), GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) - 50, 1, 1, 2);
        stats[waveCounter]++;
        // The surplus over the old threshold carries into the next level before that threshold is
        // replaced. For example, spent 70 with threshold 64 leaves 6; if spent does not exceed the
        // threshold, it becomes 0.
        if (stats[spent] - stats[waveThreshold] > 0) {
            stats[spent] = stats[spent] - stats[waveThreshold];
        } else {
            stats[spent] = 0;
        }
        // The new threshold is 6L² + L + 50 for the new level L. Level 2 gives 76 and level 3
        // gives 107.
        stats[waveThreshold] = (6 * stats[waveCounter] * stats[waveCounter]) + stats[waveCounter] + 50;
        // Each level adds 40 to max energy and 20 to max mana and refills both to the new maximum.
        stats[energyMax] += 40;
        stats[energy] = stats[energyMax];
        stats[manaMax] += 20;
        stats[mana] = stats[manaMax];
        stats[bonusPower] += 5;
        // Only even levels add 1 to the critical slot. Going from level 1 to 5 adds 2, at levels 2
        // and 4.
        if (stats[waveCounter] % 2 == 0) {
            stats[evenWaveCount]++;
        }
    }

    /**
     * The else-if chain fires at most one cue per call, so several cues that become due together
     * fire on later calls, with earlier checks taking priority. Each one is marked in curseFlags
     * before its script runs.
     */
    public static void checkCues() {
        // fires at most one pending cue script per call
        if (!GameScreen.curseFlags[7] && !paused && stats[waveCounter] >= 3) {
            // Level cues at 3, 8 and 15 use curseFlags 7 to 9, and score cues at 50, 100, 200 and
            // 400 use flags 0 to 3. None of them fire while paused.
            GameScreen.curseFlags[7]=true;
            ScriptRunner.runScript(0, "Cue", "cue_0");
        } else if (!GameScreen.curseFlags[8] && !paused && stats[waveCounter] >= 8) {
            GameScreen.curseFlags[8]=true;
            ScriptRunner.runScript(0, "Cue", "cue_1");
        } else if (!GameScreen.curseFlags[9] && !paused && stats[waveCounter] >= 15) {
            GameScreen.curseFlags[9]=true;
            ScriptRunner.runScript(0, "Cue", "cue_2");
        } else if (!GameScreen.curseFlags[0] && !paused && stats[score] >= 50) {
            GameScreen.curseFlags[0]=true;
            ScriptRunner.runScript(0, "Cue", "cue_3");
        } else if (!GameScreen.curseFlags[1] && !paused && stats[score] >= 100) {
            GameScreen.curseFlags[1]=true;
            ScriptRunner.runScript(0, "Cue", "cue_4");
        } else if (!GameScreen.curseFlags[2] && !paused && stats[score] >= 200) {
            GameScreen.curseFlags[2]=true;
            ScriptRunner.runScript(0, "Cue", "cue_5");
        } else if (!GameScreen.curseFlags[3] && !paused && stats[score] >= 400) {
            GameScreen.curseFlags[3]=true;
            ScriptRunner.runScript(0, "Cue", "cue_6");
        } else if (!GameScreen.curseFlags[4] && !paused && GameScreen.playHours == 3) {
            GameScreen.curseFlags[4]=true;
            ScriptRunner.runScript(0, "Cue", "cue_7");
            // After cue_7 starts, action 1 is reset to 0, and actions 4 and 34 are switched to 33.
            if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 1) {
                GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)0);
            } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 4 || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 34) {
                GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte)33);
            }
        } else if (!GameScreen.curseFlags[5] && !paused && stats[maxCombo] >= 99) {
            GameScreen.curseFlags[5]=true;
            ScriptRunner.runScript(0, "Cue", "cue_8");
        }
    }

    /** The hero controller holds nothing to free. */
    void freeResources() {
    }
}
