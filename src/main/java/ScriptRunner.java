/*
 * Runs the scripted story scenes of a battle map: camera moves, unit walks, dialogs, battle and
 * drama text, chests, CG images, curtains and rewards. runScript loads a script into the single
 * static ScriptContext, which this object feeds through the ScriptCallback methods. executeCommand
 * starts an action, checkCondition is polled until that action's wait ends, and getCommandValue
 * answers queries. Modal views (talk, battle text, drama, chest) set a started flag and return
 * false. The update methods, fed key codes, then clear that flag and raise talkDone, sequenceDone
 * or dramaPending, which checkCondition reports back. The draw methods paint each view only while
 * its flag is set; drawCurtain also advances the curtain animation.
 */
import app.battle.GameState;
import app.battle.BitMasks;
import app.battle.MathUtil;
import app.core.data.mission.MissionStore;
import app.game.logic.script.ScriptCallback;
import app.sprite.ScriptContext;
import app.core.data.table.ItemTable;
import app.core.data.table.ItemUtil;
import app.engine.ui.ArrayLoader;
import app.engine.ui.Canvas2;
import app.core.platform.ImageResource;

/**
 * 脚本命令执行器
 * 处理对话、剧情、CG、遮幕转场和宝箱显示
 */
public class ScriptRunner implements ScriptCallback {

    /**
     * All three constants are 5. RUN_MODE also serves as an actor action value and as the key code
     * that closes type-0 battle text and drama text, and AI_TYPE is compared against battleType.
     */
    final byte RUN_MODE        = 5;
    final byte AI_TYPE        = 5;
    final byte MOVE_STYLE    = 5;
    /**
     * Created by the constructor and shared through a static field, so a ScriptRunner must be
     * built before runScript or startSequence is called; building a second one replaces it, and
     * dispose sets it to null.
     */
    static ScriptContext context;
    /**
     * Last script name passed to runScript, stored before loading, so it is set even if loading
     * fails.
     */
    static String scriptName = "";
    /**
     * Quest id recorded by saveMission, narrowed to a byte; it stays -1 until saveMission runs.
     */
    static byte missionId = -1;

    /**
     * talkStarted is true while a dialog is open; talkDone turns true when updateTalk closes it
     * and is what condition 20 waits for.
     */
    boolean talkStarted;
    boolean talkDone;
    ImageResource talkFace;
    int talkOffsetX;
    /**
     * Name table held only inside initTalk; talkFrame keeps the one row chosen for the current
     * speaker.
     */
    short[][] talkNames;
    short[] talkFrame;

    /**
     * Latch for placeUnit: once set, the walk direction picked on the first poll is kept until
     * command 9 clears it.
     */
    boolean directionChosen;
    int chosenDirection;
    /**
     * Byte counter for countTicks, reset to 0 each time the target count is reached.
     */
    byte tickCounter;
    int placedUnitId;

    /**
     * Static flags shared by battle text and the chest view: each start clears sequenceDone, and
     * each close sets it, which conditions 42 and 60 report.
     */
    static boolean battleStarted = false;
    static boolean sequenceDone = false;
    /**
     * Decides which key closes battle text in updateBattle.
     */
    int battleType;
    /**
     * Slot of the layer-4 actor spawned by the talk, battle or chest view, hidden again when that
     * view closes; the views share it, so the latest spawn wins.
     */
    byte effectId;

    /**
     * Two-step drama state: dramaStarted while text shows, then dramaPending after the closing
     * key, until the next condition-54 poll clears both.
     */
    boolean dramaPending;
    boolean dramaStarted;
    int dramaSide;
    /**
     * Rows of prompt text, loaded from the drama table by initDrama or from the box table by
     * startBox.
     */
    short[][] promptTexts;

    boolean cgShown;
    ImageResource cgImage;

    /**
     * Curtain bars: height grows toward curtainMax while active, and curtainDone turns true once
     * the full height is drawn.
     */
    boolean curtainActive;
    boolean curtainDone;
    int curtainHeight;
    int curtainMax;

    /**
     * Outcome of the last chest: the roll decides the reward band, boxItem the item id and
     * boxAmount the count or money multiplier.
     */
    int boxRoll;
    int boxAmount;
    int boxItem;
    boolean boxStarted;

    /**
     * When true, drawOverlay paints the whole screen black; command 65 sets it and condition 58
     * reports it.
     */
    static boolean overlayShown;
    /**
     * Command 67 clears it and condition 67 waits until it is true.
     */
    static boolean specialDone = false;

    /**
     * Resets the dialog, battle and drama flags and creates the shared context with this object as
     * its callback.
     */
    public ScriptRunner() {
        directionChosen = false;
        talkDone = false;
        battleType = 0;
        effectId = 0;
        talkStarted = false;
        tickCounter = 0;
        dramaStarted = false;
        dramaPending = false;
        context = new ScriptContext(this, false, RUN_MODE, AI_TYPE, MOVE_STYLE);
    }

    /**
     * Releases the shared context and sets it to null; runScript and startSequence need a new
     * ScriptRunner after this.
     */
    public void dispose() {
        context.release();
        context = null;
    }

    /**
     * Loads a script and jumps to an entry point. On any exception it returns quietly, leaving
     * GameLogic unpaused and the grid focus unchanged.
     */
    public static void runScript(int idx, String script, String entry) {
        try {
            scriptName = script;
            // Sets the folder and suffix used for script files; this must happen before load.
            ScriptContext.configure("/script/", ".str");
            context.load(script, false);
            context.setEntry(entry);

            // Pauses normal game logic so the script drives the scene; startSequence sets paused
            // back to false.
            GameLogic.paused = true;
            GameState.grid.setFocusBox(GameState.centerX, GameState.centerY, 15, 15);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Answers value queries from the script. Ids without a case return the id itself, so 12
     * returns 12. Command 30 draws a random number between two arguments, and 31 to 34 read an
     * actor's X, Y, action or direction by layer and slot. Command 68 reports the sound flag in
     * scene X 6 and the vibration flag in scene X 23.
     */
    public int getCommandValue(int cmdId) {
        switch (cmdId) {
            case 30:
                return MathUtil.random(context.getArg(0), context.getArg(1));
            case 31:
                return GameState.actors.getX(context.getArg(0), context.getArg(1));
            case 32:
                return GameState.actors.getY(context.getArg(0), context.getArg(1));
            case 33:
                return GameState.actors.getAction(context.getArg(0), context.getArg(1));
            case 34:
                return GameState.actors.getDirection(context.getArg(0), context.getArg(1));
            case 68:
                if (GameState.sceneManager.getSceneX() == 6) {
                    if (GameScreen.soundEnabled) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (GameState.sceneManager.getSceneX() == 23) {
                    if (GameScreen.vibrateEnabled) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
                // Command 68 in other scenes, and command 69, reach the tail below, which returns
                // 1 whether or not its test passes.
                break;
            case 69:
                break;
            default:
                return cmdId;
        }
        if (GameLoader.loadState != 0 && GameLogic.stats[GameLogic.waveCounter] < 15) {
            return 1;
        }
        return 1;
    }

    /**
     * Polled while a command waits. It returns true when that wait is over; unknown ids return
     * false.
     */
    public boolean checkCondition(int cmdId) {
        switch (cmdId) {
            case 0:
            case 1:
            case 4:
                // Commands 0, 1 and 4 all scroll the grid, so their wait ends when the grid
                // reports the scroll finished.
                return GameState.grid.isFinished();
            case 9:
                // Each poll of condition 9 runs one step of the walk, and placeUnit returns true
                // on arrival.
                return placeUnit(context.getArg(0), context.getArg(1), context.getArg(2), context.getArg(3), context.getArg(4), context.getArg(5));
            case 19:
                return countTicks(context.getArg(0));
            case 20:
                return talkDone;
            case 42:
                return sequenceDone;
            case 54:
                return initDrama(context.getTextRow(0), context.getArg(1));
            case 58:
                return overlayShown;
            case 59:
                // Command 59 sets fanInActive, so this wait ends once the canvas clears that flag.
                if (!GameCanvas.fanInActive) {
                    return true;
                }
                return false;
            case 60:
                return sequenceDone;
            case 61:
                return advanceCounter(context.getArg(0), context.getArg(1), context.getArg(2));
            case 67:
                return specialDone;
            default:
                return false;
        }
    }

    /**
     * Performs one script command. Instant commands return true. Commands that pair with a
     * same-numbered wait in checkCondition (9, 20, 42, 58, 59, 60, 67) return false. Scroll
     * commands 0, 1 and 4 return true only when argument 2 is 1, and ids without a case return
     * false.
     */
    public boolean executeCommand(int cmdId) {
        boolean result = false;
        // Every command id is printed to standard output before dispatch.
        System.out.println("cmdId："+"=================================" + cmdId);
        switch (cmdId) {
            case 0:
                // Pixel arguments are divided by 16 to get cells, and the row gets a per-scene
                // extra: none in scene X 12, 16 in scene X 40 and 13 elsewhere. Example: (320,
                // 160) gives cell (20, 26) in scene 40 and (20, 23) in most scenes.
                if (GameState.sceneManager.getSceneX() == 12) {
                    GameState.grid.scrollToCell(context.getArg(0) / 16, context.getArg(1) / 16);
                } else if (GameState.sceneManager.getSceneX() == 40) {
                    GameState.grid.scrollToCell(context.getArg(0) / 16, context.getArg(1) / 16 + 16);
                } else {
                    GameState.grid.scrollToCell(context.getArg(0) / 16, context.getArg(1) / 16 + 13);
                }
                result = context.getArg(2) == 1;
                break;
            case 1:
                if (context.getArg(0) == 1) {
                    // Argument 0 picks the axis and sign of the shift by argument 1: 0 and 1
                    // change Y, and 2 and 3 change X.
                    GameState.grid.scrollToCell(GameState.grid.getCellX(), GameState.grid.getCellY() - context.getArg(1));
                } else if (context.getArg(0) == 2) {
                    GameState.grid.scrollToCell(GameState.grid.getCellX() - context.getArg(1), GameState.grid.getCellY());
                } else if (context.getArg(0) == 0) {
                    GameState.grid.scrollToCell(GameState.grid.getCellX(), context.getArg(1) + GameState.grid.getCellY());
                } else if (context.getArg(0) == 3) {
                    GameState.grid.scrollToCell(GameState.grid.getCellX() + context.getArg(1), GameState.grid.getCellY());
                }
                result = context.getArg(2) == 1;
                break;
            case 2:
                GameState.grid.placeAt(context.getArg(0), context.getArg(1));
                return true;
            case 3:
                GameState.grid.setScrollSpeed(context.getArg(0), context.getArg(1));
                return true;
            case 4:
                // Scrolls to the cell under an actor; an actor at pixel (200, 96) gives cell (12,
                // 6), with no per-scene row extra, unlike command 0.
                int mx = GameState.actors.getX(context.getArg(0), context.getArg(1)) / 16;
                int my = GameState.actors.getY(context.getArg(0), context.getArg(1)) / 16;
                GameState.grid.scrollToCell(mx, my);
                result = context.getArg(2) == 1;
                break;

            // Jumps the grid to the actor first, then keeps following it until command 7.
            case 5:
                int layer = context.getArg(0);
                int slot = context.getArg(1);
                GameState.grid.placeAt(GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot));
                GameState.grid.follow(layer, slot);
                return true;
            case 6:
                GameState.grid.setLimits(context.getArg(0), context.getArg(1), context.getArg(2), context.getArg(3));
                return true;
            case 7:
                GameState.grid.stopFollowing();
                return true;
            // Clears the direction latch so the next condition-9 poll picks the walk direction
            // afresh, and faces the actor using argument 2.
            case 9:
                directionChosen = false;
                GameState.actors.setDirection(context.getArg(0), context.getArg(1), (byte)context.getArg(2));
                return false;
            case 10:
                GameState.actors.setAction(context.getArg(0), context.getArg(1), (byte) context.getArg(2));
                return true;
            case 11:
                placeTile(context.getArg(0), context.getArg(1), context.getArg(2), context.getArg(3), context.getArg(4));
                return true;
            // Opens a dialog; condition 20 waits for talkDone.
            case 20:
                initTalk(context.getArg(0), context.getTextRow(1));
                return false;
            // Clears the black overlay and stops the curtain before resuming normal play.
            case 38:
                overlayShown = false;
                curtainActive = false;
                return startSequence();
            case 39:
                GameState.actors.setHidden(context.getArg(0), context.getArg(1), true);
                return true;
            case 40:
                GameState.grid.shake(context.getArg(0), context.getArg(1), context.getArg(2), context.getArg(3));
                return true;
            case 41:
                placeUnitEx(context.getArg(0), context.getArg(1), context.getArg(2), context.getArg(3), context.getArg(4), context.getArg(5), context.getArg(6));
                return true;
            // Opens battle text; condition 42 waits for sequenceDone.
            case 42:
                initBattle(context.getArg(0), context.getArg(1), context.getArg(2), context.getTextRow(3), context.getArg(4));
                return false;
            case 50:
                saveMission(context.getArg(0));
                return true;
            case 51:
                loadMissionProgress(context.getArg(0));
                return true;
            case 52:
                applyEvent(context.getArg(0));
                return true;
            case 53:
                runEventCommand(context.getArg(0));
                return true;
            case 55:
                // A scene value of 11 does not switch scenes: it sets pendingReward to 0 in scene
                // X 6 and to 1 elsewhere, then finishes the dialog. Any other value switches the
                // scene, and if the new scene is 0 the bar is turned on.
                if ((byte)context.getArg(0) == 11) {
                    if (GameState.sceneManager.getSceneX() == 6) {
                        GameScreen.pendingReward = 0;
                    } else {
                        GameScreen.pendingReward = 1;
                    }
                    GameScreen.finishDialog();
                } else {
                    GameScreen.setScene((byte)context.getArg(0));
                    if (GameScreen.scene == 0) {
                        GameCanvas.barActive = true;
                    }
                }
                return true;
            case 56:
                // Restarts the curtain at height 0 with a target of 40; drawCurtain grows it on
                // each draw.
                curtainActive = true;
                curtainDone = false;
                curtainHeight = 0;
                curtainMax = 40;
                return true;
            case 57:
                // Turns the wipe on and the curtain off, then resumes the game like command 38.
                GameCanvas.wipeActive = true;
                curtainActive = false;
                curtainHeight = 0;
                return startSequence();
            case 58:
                // Starts the fan-out, while condition 58 waits on overlayShown rather than on the
                // fan-out itself.
                GameCanvas.fanOutActive = true;
                return false;
            case 59:
                // Starts the fan-in and removes the overlay; condition 59 waits until the canvas
                // clears fanInActive.
                GameCanvas.fanInActive = true;
                overlayShown = false;
                return false;
            case 60:
                // Rolls and grants a chest reward at once, then shows it; condition 60 waits for
                // sequenceDone.
                startBox();
                return false;
            case 62:
                GameState.grid.setCell(context.getArg(0), context.getArg(1), context.getArg(2));
                return true;
            case 63:
                showCg(context.getArg(0));
                return true;
            case 64:
                hideCg();
                return true;
            case 65:
                // Argument 0 equal to 0 shows the black overlay; any other value hides it.
                if (context.getArg(0) == 0) {
                    overlayShown = true;
                } else {
                    overlayShown = false;
                }
                return true;
            case 66:
                runSpecial(context.getArg(0));
                return true;
            case 67:
                // Clears specialDone so condition 67 waits again, then hands argument 0 to the
                // screen as the pending reward.
                specialDone = false;
                GameScreen.pendingReward = context.getArg(0);
                GameScreen.finishDialog();
                return false;
        }
        return result;
    }

    /**
     * Type 0 raises stats[slot] by 4 on each poll until it reaches stats[target], then clamps it
     * to that value and returns true; target is an index, not a value. Example: 10 against 21 goes
     * 14, 18, 22 over three polls and becomes 21 on the fourth. Other types always return false.
     */
    public boolean advanceCounter(int type, int slot, int target) {
        if (type == 0) {
            if (GameLogic.stats[slot] >= GameLogic.stats[target]) {
                GameLogic.stats[slot] = GameLogic.stats[target];
                return true;
            }
            GameLogic.stats[slot] += 4;
        }
        return false;
    }

    /**
     * The quest id is narrowed to a byte for missionId but passed whole to MissionStore.open.
     */
    public static boolean saveMission(int questId) {
        missionId = (byte)questId;
        MissionStore.open("/mission.dat", questId);
        return true;
    }

    /**
     * Selects the quest and checks its goal, then acts on its slot's state: 2 activates it, 1
     * moves its items into the item bank, and 0 or 3 change nothing.
     */
    public static boolean loadMissionProgress(int questId) {
        MissionStore.select(questId);
        MissionStore.checkGoal();
        int slot = MissionStore.findSlot(questId);
        if (MissionStore.getState(slot) == 2) {
            MissionStore.activate(slot);
        } else if (MissionStore.getState(slot) == 1) {
            MissionStore.applyItems(GameScreen.itemBank);
        } else if (MissionStore.getState(slot) == 0) {
        } else if (MissionStore.getState(slot) == 3) {
        }
        return true;
    }

    /**
     * Grants the reward for a mode from 0 to 9; other modes grant nothing. The mission slot is
     * looked up with the mode as quest id before rewards are given, and a found slot is cleared
     * whichever way its flag is set.
     */
    public static boolean applyEvent(int mode) {
        int slot = MissionStore.findSlot(mode);
        if (mode == 0) {
            ItemTable.money += 1000;
        } else if (mode == 1) {
            GameScreen.itemBank.add(1, 5);
            GameScreen.itemBank.add(5, 5);
        } else if (mode == 2) {
            GameLogic.advanceWaveStats();
        } else if (mode == 3) {
            GameScreen.itemBank.add(8, 5);
            GameScreen.itemBank.add(9, 5);
            GameScreen.itemBank.add(10, 5);
        } else if (mode == 4) {
            GameScreen.itemBank.add(3, 1);
            GameScreen.itemBank.add(7, 1);
        } else if (mode == 5) {
            ItemTable.money += 2000;
            GameScreen.itemBank.add(10, 2);
            GameScreen.itemBank.add(11, 2);
        } else if (mode == 6) {
            GameScreen.itemBank.add(8, 5);
            GameScreen.itemBank.add(9, 5);
            GameScreen.itemBank.add(10, 5);
        } else if (mode == 7) {
            GameScreen.itemBank.add(3, 2);
            GameScreen.itemBank.add(7, 2);
        } else if (mode == 8) {
            GameScreen.itemBank.add(3, 3);
            GameScreen.itemBank.add(7, 3);
        } else if (mode == 9) {
            ItemTable.money += 5000;
        }

        if (slot >= 0) {
            if (MissionStore.getState(slot) == 1) {
            }
            if (MissionStore.isFlagged(slot) == 1) {
                MissionStore.clear(slot);
            } else {
                MissionStore.clear(slot);
            }
        }
        return true;
    }

    /**
     * Marks the quest's flag in MissionStore and always reports success.
     */
    public boolean runEventCommand(int questId) {
        MissionStore.setFlag(questId);
        return true;
    }

    /**
     * Ignored while a dialog is open. Otherwise it picks the speaker's name row and portrait by
     * kind. Kind 0 puts the name box at screenWidth - 65, and every other kind puts it at 0. Kinds
     * 7 and 8 reuse name row 3, and kind 7 loads no portrait. A kind above 8 keeps the previous
     * name row.
     */
    public void initTalk(int kind, short[] text) {
        if (talkStarted) {
            return;
        }
        talkDone = false;

        // The old portrait is dropped first, so a kind without a portrait never shows the previous
        // speaker's face.
        if (talkFace!= null) {
            talkFace = null;
        }
        talkNames = ArrayLoader.load("/string/talkName.str");

        if (kind == 0) {
            talkFrame = talkNames[kind];
            talkOffsetX = GameState.screenWidth - 65;
            talkFace = GameScreen.loadDataOrNull("nzjface.dat");
        } else if (kind == 1) {
            talkFrame = talkNames[kind];
            talkOffsetX = 0;
            talkFace = GameScreen.loadDataOrNull("zjface.dat");
        } else if (kind == 2) {
            talkFrame = talkNames[kind];
            talkOffsetX = 0;
            talkFace = GameScreen.loadDataOrNull("boss3face.dat");
        } else if (kind == 3) {
            talkFrame = talkNames[kind];
            talkOffsetX = 0;
            talkFace = GameScreen.loadDataOrNull("nvzjface.dat");
        } else if (kind == 4) {
            talkFrame = talkNames[kind];
            talkOffsetX = 0;
            talkFace = GameScreen.loadDataOrNull("nvzjface.dat");
        } else if (kind == 5) {
            talkFrame = talkNames[kind];
            talkOffsetX = 0;
            talkFace = GameScreen.loadDataOrNull("boss1face.dat");
        } else if (kind == 6) {
            talkFrame = talkNames[kind];
            talkOffsetX = 0;
            talkFace = GameScreen.loadDataOrNull("boss2face.dat");
        } else if (kind == 7) {
            talkFrame = talkNames[3];
            talkOffsetX = 0;
        } else if (kind == 8) {
            talkFrame = talkNames[3];
            talkOffsetX = 0;
            talkFace = GameScreen.loadDataOrNull("boss3face.dat");
        }

        // Only the chosen row is kept; the table is dropped and a collection requested to free
        // memory.
        talkNames = null;
        System.gc();

        ScriptFx.fx.reset();
        // Text wraps within screenWidth - 40, for example 200 pixels on a 240-pixel screen.
        ScriptFx.fx.setText(text, GameState.screenWidth - 40, 40, true, 0);
        // Spawns a layer-4 actor 13 pixels from the right edge and 8 from the bottom, adding the
        // camera offset to get map coordinates; its slot goes to effectId so updateTalk can hide
        // it.
        effectId = (byte)GameState.actors.spawn(4, GameState.screenWidth - 13 + BitMasks.getCameraX(), GameState.screenHeight - 8 + BitMasks.getCameraY(), (short) 30, RUN_MODE, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        GameState.actors.setAction(4, effectId, RUN_MODE);
        talkStarted = true;
    }

    /**
     * Draws the two frames at the bottom of the screen. The portrait goes on the side opposite the
     * name box: with talkOffsetX 0 it sits flush right, otherwise at the left edge. The speaker
     * name is drawn 33 pixels right of the name box and the dialog text 40 pixels above the
     * bottom.
     */
    public void drawTalk(Canvas2 g2d) {
        if (!talkStarted) {
            return;
        }

        int offset = 0;
        GameScreen.ui.draw(g2d, 0, null, offset + talkOffsetX, GameState.screenHeight - 70);
        GameScreen.ui.draw(g2d, 1, null, offset, GameState.screenHeight - 50);
        g2d.setColor(255, 255, 255);
        if (talkFace != null) {
            if (talkOffsetX == 0) {
                g2d.drawImage(talkFace, GameState.screenWidth - talkFace.getWidth() - offset, GameState.screenHeight - 50 - talkFace.getHeight(), 0);
            } else {
                g2d.drawImage(talkFace, offset, GameState.screenHeight - 50 - talkFace.getHeight(), 0);
            }
        }
        g2d.setColor(255, 255, 255);
        ArrayLoader.drawText(g2d, talkFrame, offset + talkOffsetX + 33, GameState.screenHeight - 65, 17);
        g2d.setColor(255, 255, 255);
        ScriptFx.fx.draw(g2d, offset + 10, GameState.screenHeight - 40);
    }

    /**
     * Closes the dialog only when the key is 18 or 4 and the text has finished. It sets talkDone
     * for condition 20, hides the spawned actor and drops the portrait, so a later initTalk can
     * open again.
     */
    public void updateTalk(int key) {
        if (!talkStarted) {
            return;
        }
        if ((key == 18 || key == 4) && ScriptFx.fx.isDone()) {
            talkStarted = false;
            talkDone = true;
            GameState.actors.setHidden(4, effectId, true);
            if (talkFace != null) {
                talkFace = null;
            }
        }
    }

    /**
     * Reads the unit's position on the axis of the given direction and returns moveTowards'
     * result. This code only reads the position; it changes nothing but the unit's action.
     * Example: Y 50 with target 120 picks direction 0, and polls return false until Y reaches 120.
     */
    public boolean placeUnit(int layer, int index, int direction, int moveAction, int idleAction, int target) {
        int offset = 0;
        int pos;
        if (direction != 2 && direction != 3) {
            pos = GameState.actors.getY(layer, index);
            // The direction is fixed on the first call and kept until command 9 clears directionChosen.
            // Recomputing it while moving would flip direction once the unit passes the target.
            // The direction argument is overwritten at once, so only its axis (2 or 3 for X,
            // anything else for Y) matters.
            if (!directionChosen) {
                chosenDirection = direction;
                if (pos < target) {
                    chosenDirection = 0;
                } else {
                    chosenDirection = 1;
                }
                directionChosen = true;
            }
        } else {
            pos = GameState.actors.getX(layer, index);
            if (!directionChosen) {
                chosenDirection = direction;
                if (pos < target) {
                    chosenDirection = 3;
                } else {
                    chosenDirection = 2;
                }
                directionChosen = true;
            }
        }
        return moveTowards(layer, index, chosenDirection, moveAction, idleAction, pos, target);
    }

    // 朝目标坐标移动时保持移动动作,到达后切换为待机动作并返回 true
    private boolean moveTowards(int layer, int index, int direction, int moveAction, int idleAction, int pos, int target) {
        // Directions 1 and 2 move toward smaller coordinates, and directions 0 and 3 toward larger
        // ones. This matches how placeUnit picks the direction from whether pos is below target. The
        // move action is written only when it differs from the current value, so the animation is
        // not restarted every tick.
        if (pos > target && (direction == 2 || direction == 1)) {
            if (GameState.actors.getAction(layer, index) != moveAction) {
                GameState.actors.setAction(layer, index, (byte) moveAction);
            }
        } else {
            // Arrival: the position has reached or passed the target, or the direction is not 0 or
            // 3. Direction 1 or 2 with pos at or below target therefore ends at once. Example:
            // direction 0, pos 120, target 120 switches to idle and returns true.
            if (pos >= target || direction != 3 && direction != 0) {
                GameState.actors.setAction(layer, index, (byte) idleAction);
                return true;
            }
            if (GameState.actors.getAction(layer, index) != moveAction) {
                GameState.actors.setAction(layer, index, (byte) moveAction);
            }
        }
        return false;
    }

    /**
     * Undoes the pause set by runScript and resumes the script context; commands 38 and 57 end
     * with this.
     */
    public static boolean startSequence() {
        GameLogic.paused = false;
        context.resume();
        return true;
    }

    /**
     * Returns false while counting up and true when the counter equals ticks, then resets it. With
     * ticks 3, polls return false three times and true on the fourth. The counter is a byte, so
     * ticks must fit in a byte to be reached.
     */
    public boolean countTicks(int ticks) {
        if (tickCounter != ticks) {
            tickCounter++;
            return false;
        }
        tickCounter = 0;
        return true;
    }

    /**
     * Spawns a unit with the given tile, AI and team at (x, y), faces it with the action argument
     * and applies NPC stats to it; placedUnitId keeps only the latest unit.
     */
    public boolean placeUnitEx(int layer, int tile, int ai, int x, int y, int team, int action) {
        placedUnitId = GameState.actors.spawn(layer, x, y, (short) tile, (byte) ai, (byte) team, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        GameState.actors.setDirection(layer, placedUnitId, (byte) action);
        GameScreen.applyNpcStats(placedUnitId, 1);
        return true;
    }

    /**
     * Ignored while battle text is open. It clears sequenceDone and records the side, which later
     * picks the closing key. Mode 0 spawns a layer-4 actor 60 pixels below screen center with
     * action equal to the side; other modes leave effectId at 0. Actor layers 0 to 3 are frozen
     * until updateBattle closes the text.
     */
    public boolean initBattle(int mode, int a, int b, short[] text, int side) {
        if (battleStarted) {
            return false;
        }
        sequenceDone = false;

        effectId = 0;
        battleType = side;
        if (mode == 0) {
            effectId = (byte)GameState.actors.spawn(4, (GameState.screenWidth >> 1) + BitMasks.getCameraX(), (GameState.screenHeight >> 1) + 60 + BitMasks.getCameraY(), (short) 30, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
            GameState.actors.setAction(4, effectId, (byte) battleType);
        }

        ScriptFx.fx.reset();
        ScriptFx.fx.setText(text, 120, 60, false, 0);
        GameState.actors.setFrozen(0, (byte) 1);
        GameState.actors.setFrozen(1, (byte) 1);
        GameState.actors.setFrozen(2, (byte) 1);
        GameState.actors.setFrozen(3, (byte) 1);
        battleStarted = true;
        return false;
    }

    /**
     * The closing key depends on battleType: type 0 needs RUN_MODE (5), type AI_TYPE (5) needs 18
     * or 4, type 7 needs 8 and type 9 needs 9, each only after the text finishes. Any other type
     * is never closed here. Closing sets sequenceDone, hides the effectId actor and unfreezes
     * layers 0 to 3.
     */
    public void updateBattle(int key) {
        if (!battleStarted) {
            return;
        }
        if (battleType == 0) {
            if (key == RUN_MODE && ScriptFx.fx.isDone()) {
                battleStarted = false;
                sequenceDone = true;
                GameState.actors.setHidden(4, effectId, true);
                GameState.actors.setFrozen(0, (byte) 0);
                GameState.actors.setFrozen(1, (byte) 0);
                GameState.actors.setFrozen(2, (byte) 0);
                GameState.actors.setFrozen(3, (byte) 0);
            }
        } else if (battleType == AI_TYPE) {
            if ((key == 18 || key == 4) && ScriptFx.fx.isDone()) {
                battleStarted = false;
                sequenceDone = true;
                GameState.actors.setHidden(4, effectId, true);
                GameState.actors.setFrozen(0, (byte) 0);
                GameState.actors.setFrozen(1, (byte) 0);
                GameState.actors.setFrozen(2, (byte) 0);
                GameState.actors.setFrozen(3, (byte) 0);
            }
        } else if (battleType == 7) {
            if (key == 8 && ScriptFx.fx.isDone()) {
                battleStarted = false;
                sequenceDone = true;
                GameState.actors.setHidden(4, effectId, true);
                GameState.actors.setFrozen(0, (byte) 0);
                GameState.actors.setFrozen(1, (byte) 0);
                GameState.actors.setFrozen(2, (byte) 0);
                GameState.actors.setFrozen(3, (byte) 0);
            }
        } else if (battleType == 9) {
            if (key == 9 && ScriptFx.fx.isDone()) {
                battleStarted = false;
                sequenceDone = true;
                GameState.actors.setHidden(4, effectId, true);
                GameState.actors.setFrozen(0, (byte) 0);
                GameState.actors.setFrozen(1, (byte) 0);
                GameState.actors.setFrozen(2, (byte) 0);
                GameState.actors.setFrozen(3, (byte) 0);
            }
        }
    }

    /**
     * Centers UI frame 29 as a 180 by 130 panel. On a 240 by 320 screen its corner is at (30, 95),
     * and the text starts at x 60, 20 pixels above mid-screen.
     */
    public void drawBattle(Canvas2 g2d) {
        if (!battleStarted) {
            return;
        }
        int offset = (GameState.screenWidth - 180) >> 1;
        GameScreen.ui.draw(g2d, 29, null, offset, (GameState.screenHeight - 130) >> 1);
        g2d.setColor(255, 255, 255);
        ScriptFx.fx.draw(g2d, offset + 30, (GameState.screenHeight / 2) - 20);
    }

    /**
     * Layer and tile are narrowed to bytes before being stored in the grid.
     */
    public void placeTile(int kind, int x, int y, int layer, int tile) {
        GameState.grid.setTile(x, y, (byte)layer, (byte)tile);
    }

    /**
     * Polled through condition 54. The first poll loads the prompt rows and starts the text, and
     * later polls return false while it shows. After onDramaKey sets dramaPending, the next poll
     * clears both flags and returns true. Side 0 fits the text in screenWidth - 40 by screenHeight
     * - 60; other sides use the full screen with the fourth setText argument false.
     */
    public boolean initDrama(short[] text, int side) {
        if (dramaPending) {
            dramaStarted = false;
            dramaPending = false;
            return true;
        }
        if (!dramaStarted) {
            ScriptFx.fx.reset();
            promptTexts = ArrayLoader.load("/string/drama.str");
            dramaSide = side;
            if (dramaSide == 0) {
                ScriptFx.fx.setText(text, GameState.screenWidth - 40, GameState.screenHeight - 60, true, 0);
            } else {
                ScriptFx.fx.setText(text, GameState.screenWidth, GameState.screenHeight, false, 0);
            }
            dramaStarted = true;
        }
        return false;
    }

    /**
     * Side 0 draws the text at (20, 20), other sides near screen center; prompt row 0 is drawn
     * centered 20 pixels above the bottom.
     */
    public void drawDramaLeft(Canvas2 g2d) {
        if (!dramaStarted) {
            return;
        }
        g2d.setColor(255, 255, 255);
        if (dramaSide == 0) {
            ScriptFx.fx.draw(g2d, 20, 20);
        } else {
            ScriptFx.fx.draw(g2d, (GameState.screenWidth - 60) >> 1, GameState.screenHeight >> 1);
        }
        g2d.setColor(255, 255, 250);
        ArrayLoader.drawText(g2d, promptTexts[0], GameState.screenWidth >> 1, GameState.screenHeight - 20, 17);
    }

    /**
     * Same as drawDramaLeft but with the text 10 pixels lower on side 0 or 10 pixels further right
     * otherwise, and prompt row 1 placed at the bottom-right corner.
     */
    public void drawDramaRight(Canvas2 g2d) {
        if (!dramaStarted) {
            return;
        }
        g2d.setColor(255, 255, 255);
        if (dramaSide == 0) {
            ScriptFx.fx.draw(g2d, 20, 30);
        } else {
            ScriptFx.fx.draw(g2d, (GameState.screenWidth - 40) >> 1, GameState.screenHeight >> 1);
        }
        g2d.setColor(255, 255, 250);
        ArrayLoader.drawText(g2d, promptTexts[1], GameState.screenWidth - 2, GameState.screenHeight - 2, 40);
    }

    /**
     * Only the RUN_MODE key closes drama text, and only after the text has finished.
     */
    public void onDramaKey(int key) {
        if (!dramaStarted) {
            return;
        }
        if (key == RUN_MODE && ScriptFx.fx.isDone()) {
            dramaStarted = false;
            dramaPending = true;
        }
    }

    /**
     * Kinds other than 0 and 1 leave the current CG state unchanged.
     */
    public void showCg(int kind) {
        if (kind == 0) {
            cgShown = true;
            cgImage = GameScreen.loadDataOrNull("cg1.dat");
        } else if (kind == 1) {
            cgShown = true;
            cgImage = GameScreen.loadDataOrNull("cg2.dat");
        }
    }

    public void drawCg(Canvas2 g2d) {
        if (!cgShown) {
            return;
        }
        if (cgImage != null) {
            g2d.drawImage(cgImage, 0, 0, 0);
        }
    }

    /**
     * Drops the image and requests a collection to free its memory.
     */
    public void hideCg() {
        cgShown = false;
        cgImage = null;
        System.gc();
    }

    /**
     * The animation advances inside drawing, one step per call, with step = curtainMax / 20. With
     * the max of 40 set by command 56, the height grows by 2 per frame, reaches 40 after 20 calls,
     * and curtainDone turns true on the next call. Black bars of that height cover the top and
     * bottom edges.
     */
    public void drawCurtain(Canvas2 g2d) {
        if (!curtainActive) {
            return;
        }
        int step = curtainMax / 20;
        if (curtainHeight < curtainMax) {
            curtainHeight += step;
        } else {
            curtainHeight = curtainMax;
            curtainDone = true;
        }
        g2d.setColor(0);
        g2d.fillRect(0, 0, GameState.screenWidth, curtainHeight);
        g2d.fillRect(0, GameState.screenHeight - curtainHeight, GameState.screenWidth, curtainHeight);
    }

    /**
     * Blocked only by open battle text, not by an open chest. It clears sequenceDone, grants the
     * reward at once, then spawns the same center actor as battle mode 0 and opens the chest view.
     * It returns false so command 60 waits.
     */
    public boolean startBox() {
        if (battleStarted) {
            return false;
        }
        sequenceDone = false;

        // The box text reuses the promptTexts field, which overwrites any drama text that is
        // loaded.
        promptTexts = ArrayLoader.load("/string/box.str");
        // Bands by roll: up to 30 gives 100 to 300 money, 31 to 40 and 41 to 50 give 1 to 3 of
        // items 0 or 4, and higher bands give one item each. For example, 63 falls in 61 to 65 and
        // gives one of item 5.
        boxRoll = Math.abs(MathUtil.nextRandom(100));
        if (boxRoll <= 30) {
            boxAmount = Math.abs(MathUtil.random(1, 3));
            ItemTable.money += boxAmount * 100;
        } else if (boxRoll <= 40) {
            boxAmount = Math.abs(MathUtil.random(1, 3));
            boxItem = 0;
            GameScreen.itemBank.add(boxItem, boxAmount);
        } else if (boxRoll <= 50) {
            boxAmount = Math.abs(MathUtil.random(1, 3));
            boxItem = 4;
            GameScreen.itemBank.add(boxItem, boxAmount);
        } else if (boxRoll <= 60) {
            boxAmount = 1;
            boxItem = 1;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 65) {
            boxAmount = 1;
            boxItem = 5;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 70) {
            boxAmount = 1;
            boxItem = 2;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 75) {
            boxAmount = 1;
            boxItem = 6;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 80) {
            boxAmount = 1;
            boxItem = 3;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 85) {
            boxAmount = 1;
            boxItem = 7;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 90) {
            boxAmount = 1;
            boxItem = 8;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 94) {
            boxAmount = 1;
            boxItem = 9;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 97) {
            boxAmount = 1;
            boxItem = 10;
            GameScreen.itemBank.add(boxItem, 1);
        } else if (boxRoll <= 100) {
            boxItem = 11;
            boxAmount = 1;
            GameScreen.itemBank.add(boxItem, 1);
        }
        effectId = (byte)GameState.actors.spawn(4, (GameState.screenWidth >> 1) + BitMasks.getCameraX(), (GameState.screenHeight >> 1) + 60 + BitMasks.getCameraY(), (short) 30, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        GameState.actors.setAction(4, effectId, RUN_MODE);
        boxStarted = true;
        return false;
    }

    /**
     * For a money roll (30 or less) it shows prompt row 1 and boxAmount × 100. Otherwise it shows
     * the item's text, prompt row 2 and the count.
     */
    public void drawBox(Canvas2 g2d) {
        if (!boxStarted) {
            return;
        }
        int offset = (GameState.screenWidth - 180) >> 1;
        GameScreen.ui.draw(g2d, 29, null, offset, (GameState.screenHeight - 130) >> 1);
        g2d.setColor(255, 255, 255);
        ArrayLoader.drawText(g2d, promptTexts[0], offset + 30, (GameState.screenHeight / 2) - 20, 0);
        if (boxRoll <= 30) {
            ArrayLoader.drawText(g2d, promptTexts[1], offset + 30, (GameState.screenHeight / 2) - 5, 0);
            ArrayLoader.drawNumber(g2d, boxAmount * 100, offset + 30 + 45, (GameState.screenHeight / 2) - 5, 3, false);
        } else {
            ArrayLoader.drawText(g2d, ItemUtil.getText(boxItem, 1), offset + 30 + 30, (GameState.screenHeight / 2) - 5, 17);
            ArrayLoader.drawText(g2d, promptTexts[2], offset + 30 + 60, (GameState.screenHeight / 2) - 5, 0);
            ArrayLoader.drawNumber(g2d, boxAmount, offset + 30 + 75, (GameState.screenHeight / 2) - 5, 1, false);
        }
    }

    /**
     * Closes on key 18 or 4 without waiting for any text, sets sequenceDone for condition 60 and
     * hides the spawned actor.
     */
    public void updateBox(int key) {
        if (!boxStarted) {
            return;
        }
        if ((key == 18 || key == 4)) {
            boxStarted = false;
            sequenceDone = true;
            GameState.actors.setHidden(4, effectId, true);
        }
    }

    /**
     * Covers the entire screen in black while overlayShown is true.
     */
    public void drawOverlay(Canvas2 g2d) {
        if (!overlayShown) {
            return;
        }
        g2d.setColor(0);
        g2d.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Kind 3 adds 5 to the stat indexed by evenWaveCount, kind 6 sets the stat indexed by
     * dropCount to 2, and kinds outside 0 to 6 do nothing; specialDone is not touched here.
     */
    public void runSpecial(int kind) {
        switch (kind) {
            case 0:
                ItemTable.money += 500;
                break;
            case 1:
                ItemTable.money += 1000;
                break;
            case 2:
                GameLogic.advanceWaveStats();
                break;
            case 3:
                GameLogic.stats[GameLogic.evenWaveCount] += 5;
                break;
            case 4:
                GameScreen.itemBank.add(10, 3);
                GameScreen.itemBank.add(11, 3);
                break;
            case 5:
                GameScreen.itemBank.add(8, 2);
                GameScreen.itemBank.add(9, 2);
                break;
            case 6:
                GameLogic.stats[GameLogic.dropCount] = 2;
                break;
        }
    }
}
