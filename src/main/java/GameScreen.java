/*
 * Runs the in-game screen. Key presses, per-tick updates and painting are routed first by
 * inputMode (0 for play, 1 for a small pause menu) and then by the static scene byte, which
 * selects play, the game menu, status pages, drama, save, shop, question, map, death, ending or a
 * result dialog. Most state is shared through statics here and in GameLogic.stats, GameState
 * (actors, grid, sceneManager) and GameLoader, so the screens read and write each other's fields
 * directly. enter must run first: it builds the world and tables, resets the level, and then
 * either restores the saved progress and hero records or starts a new game; advanceScript then
 * configures each scene as it becomes current. Dialog-driven rewards all pass through
 * pendingReward: finishDialog opens GameLoader.engine with it, and applyReward grants and saves
 * the chosen reward.
 */
import app.battle.BitMasks;
import app.battle.BoardRenderer;
import app.battle.GameState;
import app.battle.MathUtil;
import app.core.data.mission.MissionStore;
import app.core.data.table.CompoundTable;
import app.core.data.table.CurseTable;
import app.core.data.table.ItemTable;
import app.core.data.table.ItemUtil;
import app.core.data.ui.UiLoader;
import app.engine.ui.ArrayLoader;
import app.engine.ui.Canvas2;
import app.core.platform.ImageResource;
import app.core.platform.SaveStore;
import java.io.IOException;
import java.util.Vector;

public class GameScreen {
    /**
     * Four flags persisted by saveSettings and loadSettings in the settings record, one byte each,
     * with 0 meaning true. applyReward sets soundEnabled for reward 0, vibrateEnabled for 1,
     * cheatUnlocked for 3 and cheatHealth for 6. resetGameFlags and enter re-apply the effects of
     * soundEnabled and cheatHealth on the stats, so these flags outlast a new game.
     */
    static boolean soundEnabled;
    static boolean vibrateEnabled;
    static boolean cheatUnlocked;
    static boolean cheatHealth;
    static boolean spareFlag;
    /** The hero touches a save point, the shop keeper, a chest, a switch or gate: fire acts on it. */
    static boolean showLeverPrompt, showSignPrompt, showDoorPrompt, showGatePrompt;
    static boolean inputLocked;
    static int pauseTimer;
    /** The damage of the last hit on the hero and whether it was critical (1). */
    static int playerDamage, playerCritical;
    /**
     * Cue strings from /string/cue.str, loaded by loadNumberImages and dropped by clearCaches.
     * Entry 9 labels kind-2 floating texts, entry 11 is the hint line, and a FloatText whose value
     * is 0 prints the entry numbered by its kind.
     */
    short[][] cueText;
    /**
     * Hint bookkeeping that resetHint clears on every scene entry. Of these fields only
     * hintVisible is read in this class, by paintHint.
     */
    int hintTimer;
    byte hintState;
    boolean hintVisible = true;
    boolean hintShown;
    boolean hintDone;
    int hintCounter;
    /**
     * Holds the array GameState.npcStats referred to when this class was initialised.
     * applyNpcStats fills the row numbered by a layer-1 actor's slot with six values, so the array
     * needs at least as many rows as layer 1 has actors.
     */
    static int[][] npcStats = GameState.npcStats;
    static byte levelBase = 0;
    /**
     * Multiplier for scene enemy stats, picked by setupSceneActors from the scene number. At scene
     * 41 or above it keeps whatever value it had before.
     */
    static byte levelPower = 1;
    static int frameCount;
    static final byte newHour = 0;
    static final byte newMinute = 1;
    static final byte newScene = 2;
    static final byte newDirection = 3;
    static final byte newAction = 4;
    static final byte newEvent = 5;
    static final byte newTask = 6;
    /**
     * While true, paintSceneName draws the scene title and the play soft-key images are not drawn.
     * loadSceneName sets it, and paintSceneName clears it once its timer passes 50.
     */
    boolean showingSceneName;
    short[][] sceneNames;
    int sceneNameTimer;
    static int comboTimer;
    static int comboCount;
    /**
     * Boss health bar state. bossType picks the frame and bar width in paintBossBar, bossHp over
     * bossHpMax gives the filled fraction, and bossBarTimer counts frames until the bar hides at
     * 100. resetBattle clears all of them on each scene entry.
     */
    static boolean bossBarVisible;
    static byte bossType;
    static int bossHp;
    static int bossHpMax;
    static byte bossBarTimer;
    /**
     * Map layout set by setMapLayout for the current scene group. Each row of mapRooms, mapMarkers
     * and mapPositions is {x, y, width, height, kind} in map pixels. mapSize is {width, height} of
     * the whole map, and mapIndex picks this scene's row in mapPositions.
     */
    int[][] mapRooms;
    int[][] mapMarkers;
    int[][] mapPositions;
    int[] mapSize;
    int mapIndex;
    /**
     * Scroll offsets of the map view, clamped by moveMap. Nothing in this class resets them when
     * the layout changes, so the map reopens at the offset it was left at.
     */
    int mapScrollX;
    int mapScrollY;
    /**
     * Size of the clipped map window in pixels. It sets both the clip in paintMap and the scroll
     * limits in moveMap; for example a 192-wide map lets mapScrollX reach 192 - 120 = 72.
     */
    int viewWidth = 120;
    int viewHeight = 90;
    /**
     * Held scroll directions for the map. They are set on press and repeat and cleared on release:
     * index 0 increases mapScrollY, 1 decreases it, 2 decreases mapScrollX and 3 increases it.
     * moveMap reads them once per painted map frame.
     */
    boolean[] mapKeys = new boolean[4];
    /**
     * Strings of the current question file: entry 0 is the title, entry 1 the body shown in the
     * text box, and entries 2 to 4 the three answers. questionIndex is the highlighted answer,
     * kept in 0..2.
     */
    static short[][] questionText;
    static int questionIndex;
    static boolean stageCleared;
    static boolean stageFailed;
    static boolean stageSkipped;
    static boolean stagePaused;
    /**
     * Save screen phase: 0 shows the prompt, 1 writes the save records while painting, and 2 shows
     * the result. saveProgress moves it from 1 to 2, so the writes happen on a single painted
     * frame.
     */
    int saveState;
    int saveTimer;
    int saveDelay;
    /**
     * Shop strings and tab. shopTab 1 is the buy list, read from curseBank after loadCurseBank(2)
     * loads shop.bin, and tab 2 is the sell list over the player's itemBank. startShop sets
     * shopScroll to 0, and nothing else in this class reads it.
     */
    static short[][] shopText;
    static int shopTab = 0;
    static int shopScroll = 0;
    /**
     * Sell flow. sellState is 0 while browsing, 1 while choosing sellCount, 2 while confirming and
     * 3 while the result shows. paintSellList writes sellPrice during state 1, and handleSellKey
     * pays that value out.
     */
    byte sellCount = 1;
    int sellPrice = 0;
    byte sellState = 0;
    /**
     * Buy flow. buyState is 0 while browsing, 1 while choosing buyCount (1 to 99), 2 after a
     * purchase and 3 after a refusal for lack of money. failedBuys counts refusals until
     * handleBuyKey turns one into a reward dialog.
     */
    byte buyCount = 1;
    int buyPrice = 0;
    byte failedBuys = 0;
    byte buyState = 0;
    /**
     * String tables. helpText lives only while the help page is open. The other three are loaded
     * by resetLevel and dropped by clearTextCache. heroStateText is indexed by fixed positions
     * across the status, save and popup screens, for example 14 to 18 for action results and 38 to
     * 39 for the save messages.
     */
    short[][] helpText;
    short[][] heroStateText;
    short[][] taskNames;
    short[][] taskExplains;
    /**
     * statusPage is one of six status pages, 0..5, cycled by keys 16/2 and 17/3. skillSelect is 1
     * while the cursor is inside the skill page's icon grid. blinkTimer is a frame counter kept in
     * 0..100; its value mod 4 makes the cursor arrows shift.
     */
    int statusPage;
    int skillSelect;
    int blinkTimer;
    ImageResource itemIconImage;
    ImageResource curseIconImage;
    /**
     * Six digit-strip images loaded by loadNumberImages: indexes 0 to 4 are number0 to number4,
     * and 5 is chain.dat, used by paintCombo. Any entry can be null, because loadDataOrNull turns
     * load errors into null.
     */
    ImageResource[] numberImages;
    /**
     * Scratch indexes overwritten during painting. paintStatus stores each grid slot's recipe or
     * curse index here as it walks the grid, then leaves the cursor's index behind.
     * handleStatusKey combines and equips with the recipeIndex from the last painted frame.
     */
    int recipeIndex;
    int curseIndex;
    int itemSlot;
    /**
     * Popups on the item page (1) and the compound page (4). actionFailed and actionDone show a
     * message until dismissed, and confirmReplace asks before an equipped curse is swapped. While
     * any of them is set, page changes and list moves are refused.
     */
    boolean actionFailed;
    boolean actionDone;
    boolean confirmReplace;
    byte statusFlag = 0;
    byte skillIndex;
    /**
     * Seven x, y pairs, relative to the status panel, for the skill icons; skill n uses entries 2n
     * and 2n + 1. For example skill 4 sits at (63, 99). Icons 0 to 3 share the top row, 4 and 5
     * the middle row, and 6 is alone at the bottom, which is the layout handleStatusKey navigates.
     */
    int[] skillIconPositions = {38, 58, 67, 58, 97, 58, 127, 58, 63, 99, 103, 99, 82, 140};
    /**
     * Game menu state. menuState 0 is the main list, 1 the three-entry sub-list, 2 the music
     * toggle, 3 help and 4 the exit confirm. menuCursor indexes menuItems, and menuSubIndex
     * indexes the sub-list and also picks paintInventory's message.
     */
    byte menuState;
    byte menuCursor;
    byte menuSubIndex;
    /**
     * Play clock. frameTick counts painted play frames, and 15 of them add one to playSeconds. All
     * four values are bytes, and the progress record stores seconds, minutes and hours.
     */
    static byte frameTick = 0;
    static byte playSeconds = 0;
    static byte playMinutes = 0;
    static byte playHours = 0;
    /**
     * Progress flags. curseFlags and defeatedFlags are written to the progress record; eventFlags
     * is not, and resetLevel clears it on every enter. setupSceneActors reads defeatedFlags and
     * eventFlags to put scene actors into action 1 or hide them, and status page 5 picks an icon
     * from curseFlags.
     */
    static boolean[] curseFlags = new boolean[10];
    static boolean[] eventFlags = new boolean[50];
    static boolean[] defeatedFlags = new boolean[50];
    /**
     * Player inventory, created empty by initResources with a one-by-three layout. saveHeroData
     * stores it in item slot 0 and loadGameState reads it back. A new game starts it with ten each
     * of items 0 and 4.
     */
    public static ItemTable itemBank;
    /**
     * Position and scene read back by loadProgress. enter loads savedScene and savedStage and
     * spawns the player at savedX, savedY. saveProgress refreshes all four from the live game
     * before writing them.
     */
    static int savedX;
    static int savedY;
    static byte savedScene;
    static byte savedStage;
    /**
     * Chooses what checkDoorTrigger does at a scene entry. When true, standing on an entry starts
     * the wipe; when false, scenes 6 and 23 open a result dialog instead. advanceScript sets it
     * per scene, and applyReward sets it back to true for rewards 0 and 1.
     */
    static boolean sceneReady = true;
    static UiLoader ui;
    /**
     * FloatText queues painted and aged by paintFloatingTexts. Each entry is removed on the frame
     * its age goes past 20. Only messages entries with value 0 are drawn, stacked down the left
     * side.
     */
    static Vector floatingTexts = new Vector<>();
    static Vector messages = new Vector<>();
    ScriptRunner script;
    static CurseTable curseBank;
    CompoundTable compoundBank;
    public static GameLogic world;
    static GameController host;
    /**
     * Value 0 routes keys, updates and painting to the play handlers and 1 to the pause menu; any
     * other value does nothing. Choosing option 0 of the pause menu sets it back to 0.
     */
    static byte inputMode = 0;
    static final byte MODE_GAME = 0;
    /**
     * modePause is 1, the inputMode value of the pause menu. firstEnter makes the first
     * advanceScript after enter skip the teleport. pauseIndex is the pause menu cursor, 0..3, and
     * pauseState is the pause page shown.
     */
    private final byte modePause;
    private boolean firstEnter;
    private byte pauseIndex;
    private byte pauseState;
    /**
     * Current sub-screen. setScene is the usual way to change it because it also freezes or
     * unfreezes the actor layers, but advanceScript and leaveResult assign it directly.
     */
    public static byte scene = 0;
    public static final byte SCENE_GAME = 0;
    public static final byte SCENE_MENU = 1;
    public static final byte SCENE_STATUS = 2;
    public static final byte SCENE_RESERVED = 3;
    public static final byte SCENE_DRAMA = 4;
    public static final byte SCENE_SAVE = 5;
    public static final byte SCENE_SHOP = 6;
    public static final byte SCENE_QUESTION = 7;
    public static final byte SCENE_MAP = 8;
    public static final byte SCENE_DEATH = 9;
    public static final byte SCENE_ENDING = 10;
    /**
     * Scene 11 shows the result dialog; paintScene and handleMainKey test the literal 11 for it.
     */
    public static final byte SCENE_PAYMENT = 11;
    /**
     * Edge flag for the exits of scenes 6 and 23. It is set when the dialog opens and cleared once
     * the player is off every entry, so standing still on an entry opens the dialog only once.
     */
    static boolean exitTriggered;
    /**
     * Codes of the game menu entries now listed, chosen by openMenu from GameLoader.loadState. The
     * codes are the values of menuResume to menuExit.
     */
    byte[] menuItems;
    final byte menuResume;
    final byte menuShop;
    final byte menuSound;
    final byte menuHelp;
    final byte menuExit;
    final byte menuExtra;
    ImageResource title8Image;
    /**
     * Selects the effect paintWeather draws each frame: 0 none, 1 and 2 the star effect in its two
     * draw modes, 3 rain. paintWeather also rewrites weatherName to the matching label every
     * frame.
     */
    public static int weatherType = 0;
    public static String weatherName = "\u6a31\u82b1";
    int deathState;
    static short[][] dieText;
    /**
     * Result dialog page. Page 0 shows GameLoader's dialog text, and page 1 hands painting and
     * keys to GameLoader.engine.
     */
    static byte resultState;
    /**
     * While true, paintDamageBar draws its popup over every scene and handleMainKey sends every
     * key to handleDialogKey. advanceDialog turns it on.
     */
    static boolean dialogActive;
    /**
     * Counter for declined dialogs in advanceDialog. It starts at 2, so the first decline already
     * pushes it past 2 and shows the popup; after that, every third decline does.
     */
    static byte retryCount = 2;
    /**
     * Set by the sub-list when money is already 100000 or waveCounter is 99 or more. While it is
     * set, paintGameMenu draws paintInventory over the panel and keys go to handleItemUseKey until
     * key 13 clears it.
     */
    boolean limitReached;
    /**
     * Reward the result dialog is about, 0 to 6. finishDialog passes it to GameLoader.engine.open,
     * and applyReward, advanceDialog and leaveResult branch on it. Callers must set it before
     * calling finishDialog.
     */
    static int pendingReward;
    static byte resumeState;

    /**
     * Only fixes the menu constants and pause fields; the real setup happens in enter.
     */
    public GameScreen() {
        modePause = 1;
        firstEnter = false;
        pauseIndex = 0;
        pauseState = 0;
        menuResume = 0;
        menuShop = 1;
        menuSound = 2;
        menuHelp = 3;
        menuExit = 4;
        menuExtra = 5;
        deathState = 0;
    }

    /**
     * Puts the screen back into play mode and clears the per-level UI flags, GameEventHandler's
     * drag and message state, and eventFlags. It also reads the settings record when one exists
     * and reloads the three status string tables, so it must run before any status page is
     * painted.
     */
    public void resetLevel() {
        inputMode = MODE_GAME;
        scene = SCENE_GAME;
        frameTick = 0;
        sceneReady = true;
        statusFlag = 0;
        statusPage = 0;
        skillSelect = 0;
        blinkTimer = 0;
        actionFailed = false;
        actionDone = false;
        confirmReplace = false;
        stageCleared = showLeverPrompt = false;
        stageFailed = showSignPrompt = false;
        stageSkipped = showDoorPrompt = false;
        stagePaused = showGatePrompt = false;
        bossBarVisible = false;
        showingSceneName = false;
        GameLogic.paused = false;
        GameEventHandler.introShown = false;
        GameEventHandler.dragging = false;
        GameEventHandler.idleFlag = false;
        GameEventHandler.highlightActive = false;
        GameEventHandler.dragOffsetX = 0;
        GameEventHandler.dragOffsetY = 0;
        GameEventHandler.draggedIndex = -1;
        GameEventHandler.messageCount = 0;
        // Settings are optional. A missing record leaves the four flags as they were, and any
        // exception is only logged, so startup goes on.
        try {
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~\u5173\u5361\u6fc0\u6d3b\uff0c\u53cc\u500d\u7ecf\u9a8c!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            SaveStore.open("XXGSMS");
            if (SaveStore.exists("XXGSMS")) {
                loadSettings();
                System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~\u5173\u5361\u6fc0\u6d3b\uff0c\u53cc\u500d\u7ecf\u9a8c~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            }
            SaveStore.close();
        } catch (Exception e) {
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~\u5173\u5361\u6fc0\u6d3b\uff0c\u53cc\u500d\u7ecf\u9a8c");
        }
        heroStateText = ArrayLoader.load("/string/heroState.str");
        taskNames = ArrayLoader.load("/string/taskName.str");
        taskExplains = ArrayLoader.load("/string/taskExplain.str");
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = false;
        }
    }

    /**
     * New-game defaults. It zeroes the play clock and all four flag arrays, grants ten each of
     * items 0 and 4 and 1000 money, then re-applies the stored settings. itemBank must already
     * exist, which initResources ensures when enter calls this.
     */
    public void resetGameFlags() {
        playSeconds = 0;
        playMinutes = 0;
        playHours = 0;
        for (int i = 0; i < curseFlags.length; i++) {
            curseFlags[i] = false;
        }
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = false;
        }
        for (int i = 0; i < defeatedFlags.length; i++) {
            defeatedFlags[i] = false;
        }
        for (int i = 0; i < GameLogic.triggeredFlags.length; i++) {
            GameLogic.triggeredFlags[i] = false;
        }
        itemBank.add(0, 10);
        itemBank.add(4, 10);
        ItemTable.money = 1000;
        // A new game keeps the effects of stored settings: soundEnabled keeps the bossTimer stat
        // at 1 and curseFlags[6] set, and cheatHealth fills heat up to heatLimit.
        if (soundEnabled) {
            GameLogic.stats[GameLogic.bossTimer] = 1;
            curseFlags[6] = true;
        }
        if (cheatUnlocked) {}
        if (cheatHealth) {
            GameLogic.stats[GameLogic.heat] = GameLogic.stats[GameLogic.heatLimit];
        }
    }

    /**
     * Changes the scene and the actors' freeze state together. Going back to play unfreezes all
     * five layers and normalises the player's action through setAllRoutesOff. Every other scene
     * freezes all five layers, and the death scene also loads its text into the shared text box.
     */
    public static void setScene(byte target) {
        scene = target;
        if (scene == SCENE_GAME) {
            setAllRoutesOff();
            if (GameState.sceneManager.getSceneX() == 0 && TitleScreen.isMusicOn) {
                TitleScreen.pauseMusic();
                TitleScreen.resumeMusic();
                TitleScreen.playMusic("/game1.mid");
                TitleScreen.stopMusic();
            }
        } else {
            restoreRoute();
            if (scene == SCENE_DEATH) {
                showDieScreen();
            } else if (scene == 11) {}
        }
    }

    /**
     * Order matters here. The world, item tables and inventory are built before resetLevel, and
     * GameState.init runs before any scene is loaded. A continued game reads the progress record
     * for the saved scene and position, then the hero record and inventory; a new game loads the
     * debug configuration's scene, places units and applies the new-game defaults. IOExceptions
     * are only printed, so a failed load leaves the screen partly set up.
     */
    protected void enter(GameController screenHost) {
        GameScreen.host = screenHost;
        script = new ScriptRunner();
        world = new GameLogic();
        initResources();
        resetLevel();
        // The grid's viewport covers the whole screen, with a 15 by 15 focus box at the screen
        // centre.
        GameState.grid.setViewport(0, 0, GameState.screenWidth, GameState.screenHeight);
        GameState.grid.setFocusBox(GameState.centerX, GameState.centerY, 15, 15);
        try {
            GameState.init();
            MissionStore.init(100, 3, 3);
            if (TitleScreen.isContinue) {
                loadProgress();
                loadGameState();
                GameState.sceneManager.load(savedScene, savedStage);
                GameState.playerLayer = 2;
                // The player is spawned on layer 2, facing direction 3 and standing, and the
                // camera follows that layer and slot. The returned slot is narrowed to a byte.
                GameState.playerIndex = (byte) GameState.actors.spawn(2, savedX, savedY, (short) BoardRenderer.originX, (byte) 0, (byte) 0,
                        (byte) 0, (byte) 0, (byte) 0, (short) 0);
                GameState.actors.setDirection(GameState.playerLayer, GameState.playerIndex, (byte) 3);
                GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
                GameState.grid.follow(2, GameState.playerIndex);
            } else {
                // For a new game, the marginX and marginY values read from debug.dat serve as the
                // scene and stage numbers to load.
                BoardRenderer.loadConfig("/gd/debug.dat");
                GameState.sceneManager.load(BoardRenderer.marginX, BoardRenderer.marginY);
                world.placeUnit();
                resetGameFlags();
            }
            loadNumberImages();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Applied again after a continue, because loadGameState overwrites the whole stats array
        // with saved values.
        if (soundEnabled) {
            GameLogic.stats[GameLogic.bossTimer] = 1;
            curseFlags[6] = true;
        }
        if (cheatUnlocked) {}
        if (cheatHealth) {
            GameLogic.stats[GameLogic.heat] = GameLogic.stats[GameLogic.heatLimit];
        }
        // Lets the first advanceScript after enter skip the teleport, since the player was just
        // spawned in place.
        firstEnter = true;
    }

    /**
     * Frees what enter and the sub-screens loaded: images, shop strings, scene names, help, status
     * strings and the world's resources. It then restarts the scene manager and clears its
     * entries.
     */
    protected void release() {
        clearCaches();
        clearShopData();
        clearSceneName();
        hideHelp();
        clearTextCache();
        world.freeResources();
        GameState.sceneManager.restart();
        GameState.sceneManager.clearEntries();
    }

    /**
     * Runs whenever a scene becomes current. Except on the first call after enter, it moves the
     * player to the new scene's entry, one pixel above the 16-pixel row it lands in, and makes it
     * stand; for example y 100 becomes 100 / 16 * 16 - 1 = 95. It then sets the script, sceneReady
     * and camera target for the scene and picks the music. Finally it restores actors, and resets
     * the boss bar, combo, hint, map layout and kill count.
     */
    protected void advanceScript() {
        if (firstEnter) {
            firstEnter = false;
        } else {
            try {
                GameState.sceneManager.teleportPlayer();
                int y = GameState.actors.getY(GameState.playerLayer, GameState.playerIndex) / 16 * 16;
                y--;
                GameState.actors.setPosY(GameState.playerLayer, GameState.playerIndex, y);
                GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Scene numbers pick a script and a camera. follow(2, playerIndex) tracks the player,
        // follow(3, 0) tracks slot 0 of layer 3, and scene 40 scrolls to x 320. Scene 0 switches
        // to the drama scene instead of play.
        if (GameState.sceneManager.getSceneX() == 0) {
            ScriptRunner.runScript(0, "Script_0", "Script_0");
            scene = SCENE_DRAMA;
        } else if (GameState.sceneManager.getSceneX() == 1) {
            scene = SCENE_GAME;
            sceneReady = false;
            // Scene 1 resets energy and mana to 300 and 150, with maxima to match, before its
            // script runs.
            GameLogic.stats[GameLogic.energy] = 300;
            GameLogic.stats[GameLogic.energyMax] = 300;
            GameLogic.stats[GameLogic.mana] = 150;
            GameLogic.stats[GameLogic.manaMax] = 150;
            ScriptRunner.runScript(0, "Script_1", "Script_1");
            GameState.grid.follow(3, 0);
        } else if (GameState.sceneManager.getSceneX() == 6) {
            sceneReady = false;
            ScriptRunner.runScript(0, "Script_3", "Script_3");
        } else if (GameState.sceneManager.getSceneX() == 7) {
            sceneReady = true;
            ScriptRunner.runScript(0, "Script_4", "Script_4");
        } else if (GameState.sceneManager.getSceneX() == 8) {
            sceneReady = true;
            ScriptRunner.runScript(0, "Script_5_1", "Script_5");
        } else if (GameState.sceneManager.getSceneX() == 14) {
            sceneReady = false;
            GameState.grid.follow(2, GameState.playerIndex);
        } else if (GameState.sceneManager.getSceneX() == 15) {
            sceneReady = true;
            // Scene 15 sets slotB to 1, which unlocks the fourth icon on the status bar and skill
            // 6 on the skill page.
            GameLogic.stats[GameLogic.slotB] = 1;
            ScriptRunner.runScript(0, "Script_8", "Script_8");
            GameState.grid.follow(2, GameState.playerIndex);
        } else if (GameState.sceneManager.getSceneX() == 22) {
            sceneReady = false;
            ScriptRunner.runScript(0, "Script_9", "Script_9");
            GameState.grid.follow(2, GameState.playerIndex);
        } else if (GameState.sceneManager.getSceneX() == 23) {
            sceneReady = true;
            ScriptRunner.runScript(0, "Script_11", "Script_11");
            GameState.grid.follow(3, 0);
        } else if (GameState.sceneManager.getSceneX() == 30) {
            sceneReady = true;
            GameState.grid.follow(2, GameState.playerIndex);
        } else if (GameState.sceneManager.getSceneX() == 31) {
            sceneReady = false;
            ScriptRunner.runScript(0, "Script_13", "Script_13");
            GameState.grid.follow(2, GameState.playerIndex);
        } else if (GameState.sceneManager.getSceneX() == 32) {
            sceneReady = true;
            ScriptRunner.runScript(0, "Script_15", "Script_15");
            GameState.grid.follow(2, GameState.playerIndex);
        } else if (GameState.sceneManager.getSceneX() == 39) {
            sceneReady = false;
            ScriptRunner.runScript(0, "Script_16", "Script_16");
            GameState.grid.follow(3, 0);
        } else if (GameState.sceneManager.getSceneX() == 40) {
            sceneReady = true;
            ScriptRunner.runScript(0, "Script_18", "Script_18");
            GameState.grid.scrollTo(320, 0);
        } else {
            sceneReady = true;
            GameState.grid.follow(2, GameState.playerIndex);
        }
        if (TitleScreen.isMusicOn) {
            playMusicForScene(GameState.sceneManager.getSceneX());
        }
        // Actors are restored from the progress flags after the scene script has started. The
        // final setAllRoutesOff unfreezes every layer even though setScene was not called.
        setupSceneActors();
        resetBattle();
        resetHint();
        setMapLayout(GameState.sceneManager.getSceneX());
        GameEventHandler.killCount = 0;
        exitTriggered = false;
        setAllRoutesOff();
    }

    /**
     * Advances each actor layer once, in layer order.
     */
    protected void updateItems() {
        for (int i = 0; i < GameState.actors.getLayerCount(); i++) {
            GameState.actors.updateLayer(i);
        }
    }

    /**
     * Host entry points. Each routes by inputMode, and in mode 1 releases and repeats go to empty
     * handlers.
     */
    protected void onKeyPressed(int keyCode) {
        switch (inputMode) {
            case MODE_GAME:
                handleMainKey(keyCode);
                break;
            case 1:
                handleMenuKey(keyCode);
                break;
            default:
                break;
        }
    }

    protected void onKeyReleased(int keyCode) {
        switch (inputMode) {
            case MODE_GAME:
                handleMainKeyUp(keyCode);
                break;
            case 1:
                noopKey(keyCode);
                break;
            default:
                break;
        }
    }

    protected void onKeyRepeated(int keyCode) {
        switch (inputMode) {
            case MODE_GAME:
                handleMainKeyRepeat(keyCode);
                break;
            case 1:
                noopKeyAlt(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Per tick in play mode, the script context updates first and then the grid camera. Pause mode
     * updates nothing, so scripts and camera hold still.
     */
    protected void updateScene() {
        switch (inputMode) {
            case MODE_GAME:
                ScriptRunner.context.update();
                updateCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Door checks only run in play mode and while GameLogic is not paused.
     */
    protected void checkAutoAction() {
        switch (inputMode) {
            case MODE_GAME:
                if (!GameLogic.paused) {
                    checkDoorTrigger();
                }
                break;
            default:
                break;
        }
    }

    protected void paint(Canvas2 canvas) {
        switch (inputMode) {
            case MODE_GAME:
                paintScene(canvas);
                break;
            case 1:
                paintMenu(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * The drama and ending scenes replace the whole picture with the script's full-screen drawing
     * and the star effect. Every other scene first paints the world back to front: grid and actor
     * layers, world overlays, floating texts, weather, status bar, combo, boss bar, script layers,
     * layer 4 and the debug overlay. Then the current scene's own panel is drawn on top.
     */
    protected void paintScene(Canvas2 canvas) {
        if (scene == SCENE_DRAMA) {
            script.drawDramaLeft(canvas);
            Effects.drawMode = 1;
            Effects.drawStars(canvas, GameState.screenWidth, GameState.screenHeight);
        } else if (scene == SCENE_ENDING) {
            canvas.setColor(0, 0, 0);
            canvas.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            script.drawDramaRight(canvas);
            Effects.drawMode = 0;
            Effects.drawStars(canvas, GameState.screenWidth, GameState.screenHeight);
        } else {
            GameState.grid.paint(canvas);
            GameState.actors.paintLayer(0, canvas);
            world.render(canvas);
            GameState.actors.paintLayer(1, canvas);
            // The world overlay is skipped while a wipe or bar runs.
            if (!GameCanvas.wipeActive && !GameCanvas.barActive) {
                world.renderOverlay(canvas);
            }
            GameState.actors.paintLayer(3, canvas);
            paintFloatingTexts(canvas);
            paintWeather(canvas);
            paintStatusBar(canvas);
            paintCombo(canvas);
            paintBossBar(canvas);
            script.drawTalk(canvas);
            script.drawBattle(canvas);
            script.drawBox(canvas);
            script.drawCg(canvas);
            script.drawCurtain(canvas);
            script.drawOverlay(canvas);
            GameState.actors.paintLayer(4, canvas);
            if (BoardRenderer.showOverlay) {
                BoardRenderer.drawAll(canvas);
            }
            switch (scene) {
                case SCENE_GAME:
                    // While GameLogic.dialogOpen is set, three nested one-pixel rectangles frame
                    // the screen on ticks where frameTick mod 4 is 2 or 3, so the frame blinks.
                    if (GameLogic.dialogOpen && frameTick % 4 != 0 && frameTick % 4 != 1) {
                        canvas.setColor(16711680);
                        canvas.drawRect(0, 0, GameState.screenWidth - 1, GameState.screenHeight - 1);
                        canvas.setColor(16737380);
                        canvas.drawRect(1, 1, GameState.screenWidth - 3, GameState.screenHeight - 3);
                        canvas.setColor(16763080);
                        canvas.drawRect(2, 2, GameState.screenWidth - 5, GameState.screenHeight - 5);
                    }
                    if (!GameLogic.paused && !showingSceneName) {
                        // swapSoftKeys exchanges which bottom corner each soft-key image takes.
                        // The same pattern recurs on every panel below.
                        if (GameController.swapSoftKeys) {
                            ui.draw(canvas, 41, null, 0, GameState.screenHeight - 20);
                            ui.draw(canvas, 40, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                        } else {
                            ui.draw(canvas, 40, null, 0, GameState.screenHeight - 20);
                            ui.draw(canvas, 41, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                        }
                    }
                    // The play clock advances only while the play scene is painted. Every 15 ticks
                    // add a second, and seconds and minutes carry at 60; for example 0:59:59 with
                    // frameTick 14 becomes 1:00:00 on the next frame.
                    if (scene != SCENE_MENU) {
                        frameTick++;
                        if (frameTick >= 15) {
                            playSeconds++;
                            frameTick = 0;
                        }
                        if (playSeconds >= 60) {
                            playMinutes++;
                            playSeconds = 0;
                        }
                        if (playMinutes >= 60) {
                            playHours++;
                            playMinutes = 0;
                        }
                    }
                    GameLogic.checkCues();
                    paintHintIfNeeded(canvas);
                    break;
                case SCENE_MENU:
                    paintGameMenu(canvas);
                    break;
                case SCENE_STATUS:
                    paintStatus(canvas);
                    break;
                case SCENE_SAVE:
                    paintSaveScreen(canvas);
                    break;
                case SCENE_SHOP:
                    paintShop(canvas);
                    break;
                case SCENE_QUESTION:
                    paintQuestion(canvas);
                    break;
                case SCENE_MAP:
                    paintMap(canvas);
                    break;
                case SCENE_DEATH:
                    paintDeathScreen(canvas);
                    break;
                case 11:
                    paintResultDialog(canvas);
                    break;
                default:
                    break;
            }
        }
        // Painted last so the popup covers every scene, including drama and ending.
        paintDamageBar(canvas);
    }

    protected void updateCamera() {
        GameState.grid.update();
    }

    /**
     * Decides what standing on a scene entry does. With sceneReady false, scenes 6 and 23 open the
     * result dialog for reward 0 or 1 once per visit to the entry, and only when
     * GameLoader.loadState is nonzero; scene 6 also needs GameEventHandler.messageCount to be 2.
     * With sceneReady true, any entry under the player starts the screen wipe. Other scenes with
     * sceneReady false do nothing here.
     */
    protected void checkDoorTrigger() {
        if (!sceneReady && GameState.sceneManager.getSceneX() == 6) {
            if (GameState.sceneManager.findEntryIndex(GameState.actors.getX(GameState.playerLayer, GameState.playerIndex),
                    GameState.actors.getY(GameState.playerLayer, GameState.playerIndex)) != -1) {
                // The player is set to action 0 before finishDialog suspends the host, and
                // leaveResult sets action 0 again on the way out.
                if (GameLoader.loadState != 0 && GameEventHandler.messageCount == 2 && !exitTriggered) {
                    exitTriggered = true;
                    GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
                    pendingReward = 0;
                    finishDialog();
                }
            } else {
                exitTriggered = false;
            }
        } else if (!sceneReady && GameState.sceneManager.getSceneX() == 23) {
            if (GameState.sceneManager.findEntryIndex(GameState.actors.getX(GameState.playerLayer, GameState.playerIndex),
                    GameState.actors.getY(GameState.playerLayer, GameState.playerIndex)) != -1) {
                if (GameLoader.loadState != 0 && !exitTriggered) {
                    exitTriggered = true;
                    GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
                    pendingReward = 1;
                    finishDialog();
                }
            } else {
                exitTriggered = false;
            }
        } else if (sceneReady && GameState.sceneManager.findEntryIndex(GameState.actors.getX(GameState.playerLayer, GameState.playerIndex),
                GameState.actors.getY(GameState.playerLayer, GameState.playerIndex)) != -1) {
            GameCanvas.wipeActive = true;
        }
    }

    /**
     * Keys are ignored during a wipe or bar, and the popup takes every key while it is shown. In
     * play, the menu key, the status key and key 10 (map) only work while the player's action is 0
     * or 33; other keys go to world.handleAction. While GameLogic is paused, keys go to the
     * script's talk, battle and box handlers instead.
     */
    protected void handleMainKey(int keyCode) {
        if (GameCanvas.wipeActive || GameCanvas.barActive) {
            return;
        }
        if (dialogActive) {
            handleDialogKey(keyCode);
            return;
        }
        switch (scene) {
            case SCENE_GAME:
                if (!GameLogic.paused) {
                    if (keyCode == GameState.menuKey) {
                        // Actions 0 and 33 are the only ones that let a panel open.
                        // setAllRoutesOff maps action 1 to 0 and actions 4 and 34 to 33, so after
                        // it runs the player can always open one.
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 0
                                && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 33) {
                            break;
                        }
                        openMenu();
                        setScene(SCENE_MENU);
                        System.out.println("\u83dc\u5355111");
                        break;
                    }
                    if (keyCode == GameState.statusKey) {
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 0
                                && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 33) {
                            break;
                        }
                        resetSelection();
                        setScene(SCENE_STATUS);
                        System.out.println("\u5c5e\u6027222");
                        break;
                    }
                    if (keyCode == 10) {
                        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 0
                                && GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) != 33) {
                            break;
                        }
                        setScene(SCENE_MAP);
                        break;
                    }
                    world.handleAction(keyCode);
                    break;
                }
                script.updateTalk(keyCode);
                script.updateBattle(keyCode);
                script.updateBox(keyCode);
                break;
            case SCENE_MENU:
                handleGameMenuKey(keyCode);
                break;
            case SCENE_STATUS:
                handleStatusKey(keyCode);
                break;
            case SCENE_DRAMA:
                script.onDramaKey(keyCode);
                break;
            case SCENE_SAVE:
                handleSaveKey(keyCode);
                break;
            case SCENE_SHOP:
                handleTradeKey(keyCode);
                break;
            case SCENE_QUESTION:
                handleQuestionKey(keyCode);
                break;
            case SCENE_MAP:
                handleMapKey(keyCode);
                break;
            case SCENE_DEATH:
                handleDeathKey(keyCode);
                break;
            case SCENE_ENDING:
                // The ending scene only reacts to key 13, which quits through the host.
                if (keyCode == 13) {
                    host.quit();
                }
                break;
            case 11:
                handleResultKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Key releases in play go to world.applyPassive, except the menu and status keys. On the map
     * they clear the held scroll direction.
     */
    protected void handleMainKeyUp(int keyCode) {
        if (!GameCanvas.wipeActive && !GameCanvas.barActive) {
            switch (scene) {
                case SCENE_GAME:
                    if (keyCode != GameState.statusKey && keyCode != GameState.menuKey) {
                        world.applyPassive(keyCode);
                    }
                    break;
                case SCENE_MAP:
                    releaseMapKey(keyCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Key repeats in play go to world.useSkill, again skipping the menu and status keys. On the
     * map they keep the scroll direction held.
     */
    protected void handleMainKeyRepeat(int keyCode) {
        if (!GameCanvas.wipeActive && !GameCanvas.barActive) {
            switch (scene) {
                case SCENE_GAME:
                    if (keyCode != GameState.statusKey && keyCode != GameState.menuKey) {
                        world.useSkill(keyCode);
                    }
                    break;
                case SCENE_MAP:
                    repeatMapKey(keyCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pause menu pages by pauseState. Page 0 lists four labels and colours the pauseIndex one
     * differently; pages 1 to 3 show one prompt line. The host draws the soft-key labels, with
     * codes that depend on the page.
     */
    protected void paintMenu(Canvas2 canvas) {
        switch (pauseState) {
            case 0: {
                canvas.clearScreen(0, 0, 0);
                canvas.setColor(255, 255, 255);
                String[] labels = {"\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"};
                for (int i = 0; i < labels.length; i++) {
                    if (i == pauseIndex) {
                        canvas.setColor(255, 0, 0);
                    } else {
                        canvas.setColor(255, 255, 0);
                    }
                    canvas.drawString(labels[i], GameState.centerX, 10 + i * 25, 17);
                }
                canvas.setColor(255, 255, 255);
                host.drawSoftKeys(canvas, (byte) 0, (byte) -1, 0, 0, GameState.screenWidth, GameState.screenHeight);
                break;
            }
            case 1:
                canvas.clearScreen(0, 0, 0);
                canvas.setColor(255, 255, 255);
                canvas.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", GameState.centerX, 10, 17);
                host.drawSoftKeys(canvas, (byte) 6, (byte) 1, 0, 0, GameState.screenWidth, GameState.screenHeight);
                break;
            case 2:
                canvas.clearScreen(0, 0, 0);
                canvas.setColor(255, 255, 255);
                canvas.drawString("\u5e2e\u52a9", GameState.centerX, 10, 17);
                host.drawSoftKeys(canvas, (byte) 0, (byte) 1, 0, 0, GameState.screenWidth, GameState.screenHeight);
                break;
            case 3:
                canvas.clearScreen(0, 0, 0);
                canvas.setColor(255, 255, 255);
                canvas.drawString("\u662f\u5426\u9000\u51fa", GameState.centerX, 10, 17);
                host.drawSoftKeys(canvas, (byte) 0, (byte) 1, 0, 0, GameState.screenWidth, GameState.screenHeight);
                break;
            default:
                break;
        }
    }

    /**
     * On page 0, keys 0 and 1 wrap pauseIndex over 0..3, and key 12 or 4 opens the chosen page;
     * option 0 returns to play mode. On pages 1 and 2 only key 13 goes back. On page 3, key 12 or
     * 4 quits and key 13 goes back.
     */
    protected void handleMenuKey(int keyCode) {
        switch (pauseState) {
            case 0:
                if (keyCode == 0) {
                    // Pre-decrement, then wrap: from 0 the index becomes -1 and is replaced by 3.
                    pauseIndex = --pauseIndex < 0 ? 3 : pauseIndex;
                    break;
                }
                if (keyCode == 1) {
                    pauseIndex = ++pauseIndex > 3 ? 0 : pauseIndex;
                    break;
                }
                if (keyCode != 12 && keyCode != 4) {
                    break;
                }
                switch (pauseIndex) {
                    case 0:
                        inputMode = MODE_GAME;
                        break;
                    case 1:
                        pauseState = 1;
                        break;
                    case 2:
                        pauseState = 2;
                        break;
                    case 3:
                        pauseState = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Only key 13 changes anything on this page.
                if (keyCode != 12 && keyCode != 4 && keyCode == 13) {
                    pauseState = 0;
                }
                break;
            case 2:
                if (keyCode != 12 && keyCode != 4 && keyCode == 13) {
                    pauseState = 0;
                }
                break;
            case 3:
                if (keyCode != 12 && keyCode != 4) {
                    if (keyCode == 13) {
                        pauseState = 0;
                    }
                    break;
                }
                host.quit();
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 ignores key releases and repeats.
     */
    protected void noopKey(int keyCode) {}

    protected void noopKeyAlt(int keyCode) {}

    /** Before a kill's script runs the hero stands still. */
    static void prepareScript() {
        GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
    }

    /**
     * Returns null instead of throwing when the resource cannot be loaded, so every image loaded
     * this way may be null.
     */
    public static ImageResource loadDataOrNull(String name) {
        try {
            return ImageResource.load(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the image and cue references and asks for a collection. loadNumberImages must run
     * again before the status bar or any digit strip is painted.
     */
    public void clearCaches() {
        numberImages = null;
        itemIconImage = null;
        curseIconImage = null;
        cueText = null;
        System.gc();
    }

    /**
     * Loads the six digit strips, the item and curse icon sheets, and the cue strings; enter calls
     * it after the scene is ready.
     */
    public void loadNumberImages() {
        numberImages = new ImageResource[6];
        numberImages[0] = loadDataOrNull("number0.dat");
        numberImages[1] = loadDataOrNull("number1.dat");
        numberImages[2] = loadDataOrNull("number2.dat");
        numberImages[3] = loadDataOrNull("number3.dat");
        numberImages[4] = loadDataOrNull("number4.dat");
        numberImages[5] = loadDataOrNull("chain.dat");
        itemIconImage = loadDataOrNull("yao.dat");
        curseIconImage = loadDataOrNull("zuzhou.dat");
        cueText = ArrayLoader.load("/string/cue.str");
    }

    /**
     * Loads the item definitions and compound recipes, then creates an empty inventory. A load
     * failure is only printed; compoundBank is then not replaced, while itemBank is still created.
     */
    public void initResources() {
        try {
            ItemUtil.load("/goods.bin", "/string/goods.str", false);
            compoundBank = new CompoundTable("/compound.dat");
            compoundBank.setLayout(1, 3, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        itemBank = new ItemTable(100, 3);
        itemBank.setLayout(1, 3, false);
    }

    /**
     * Page 0 wraps menuCursor over menuItems and acts on the chosen code. Page 1 is a three-entry
     * list: entry 0 opens the shop once cheatUnlocked is set and otherwise asks for reward 3;
     * entry 1 asks for reward 4 and entry 2 for reward 5, unless money or waveCounter is already
     * at its limit, which shows the limit page instead. Page 2 toggles music, page 3 scrolls help,
     * and page 4 quits on key 12.
     */
    public void handleGameMenuKey(int keyCode) {
        switch (menuState) {
            case 0:
                if (keyCode == 14 || keyCode == 0) {
                    // With five items, stepping back from 0 gives 4, and stepping forward from 4
                    // gives 0.
                    menuCursor = (byte) (--menuCursor < 0 ? menuItems.length - 1 : menuCursor);
                } else if (keyCode == 15 || keyCode == 1) {
                    menuCursor = ++menuCursor > menuItems.length - 1 ? 0 : menuCursor;
                } else if (keyCode == 18 || keyCode == 4 || keyCode == 12) {
                    switch (menuItems[menuCursor]) {
                        case 0:
                            setScene(SCENE_GAME);
                            break;
                        case 1:
                            menuState = 1;
                            menuSubIndex = 0;
                            break;
                        case 2:
                            menuState = 2;
                            break;
                        case 3:
                            showHelp();
                            menuState = 3;
                            break;
                        case 4:
                            menuState = 4;
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == 13) {
                    setScene(SCENE_GAME);
                }
                break;
            case 1:
                if (limitReached) {
                    handleItemUseKey(keyCode);
                } else if (keyCode == 14 || keyCode == 0) {
                    menuSubIndex = --menuSubIndex < 0 ? (byte) 2 : menuSubIndex;
                } else if (keyCode == 15 || keyCode == 1) {
                    menuSubIndex = ++menuSubIndex > 2 ? (byte) 0 : menuSubIndex;
                } else if (keyCode == 13) {
                    menuState = 0;
                } else if (keyCode == 18 || keyCode == 4 || keyCode == 12) {
                    switch (menuSubIndex) {
                        case 0:
                            // Once reward 3 has set cheatUnlocked, this entry goes straight to the
                            // shop (scene 6) instead of the dialog.
                            if (cheatUnlocked) {
                                startShop();
                                setScene((byte) 6);
                                break;
                            }
                            pendingReward = 3;
                            finishDialog();
                            break;
                        case 1:
                            // The checks match applyReward's caps: money is clamped at 100000, and
                            // wave advances stop at 99.
                            if (ItemTable.money >= 100000) {
                                limitReached = true;
                                break;
                            }
                            pendingReward = 4;
                            finishDialog();
                            break;
                        case 2:
                            if (GameLogic.stats[GameLogic.waveCounter] >= 99) {
                                limitReached = true;
                                break;
                            }
                            pendingReward = 5;
                            finishDialog();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                if (keyCode == 13) {
                    menuState = 0;
                } else if (keyCode == 18 || keyCode == 4 || keyCode == 16 || keyCode == 17 || keyCode == 2 || keyCode == 3
                        || keyCode == 12) {
                    TitleScreen.isMusicOn = !TitleScreen.isMusicOn;
                    if (TitleScreen.isMusicOn) {
                        playMusicForScene(GameState.sceneManager.getSceneX());
                        TitleScreen.stopMusic();
                    } else {
                        TitleScreen.pauseMusic();
                        TitleScreen.resumeMusic();
                    }
                }
                break;
            case 3:
                if (keyCode == 13) {
                    hideHelp();
                    menuState = 0;
                } else if (keyCode == 18 || keyCode == 4) {
                    // confirm keys do nothing on the help page
                } else if (keyCode == 14 || keyCode == 0 || keyCode == 16 || keyCode == 2) {
                    GameController.textBox.scrollUp();
                } else if (keyCode == 15 || keyCode == 1 || keyCode == 17 || keyCode == 3) {
                    GameController.textBox.scrollDown();
                }
                break;
            case 4:
                if (keyCode == 13) {
                    menuState = 0;
                } else if (keyCode == 12) {
                    host.quit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the help strings and puts entry 0 into the shared text box; hideHelp drops them again
     * when the help page closes.
     */
    public void showHelp() {
        helpText = ArrayLoader.load("/string/help.str");
        GameController.textBox.reset();
        GameController.textBox.setText(helpText[0], 105, 105, false, 0);
    }

    public void hideHelp() {
        helpText = null;
        GameController.textBox.reset();
        System.gc();
    }

    /**
     * Builds menuItems from GameLoader.loadState. State 0 leaves out code 1, the sub-list, so four
     * entries show; states 1 and 2 list all five, and state 2 also loads title8.dat. Any other
     * state keeps the previous menuItems.
     */
    public void openMenu() {
        menuState = 0;
        menuCursor = 0;
        if (GameLoader.loadState == 0) {
            menuItems = new byte[4];
            menuItems[0] = 0;
            menuItems[1] = 2;
            menuItems[2] = 3;
            menuItems[3] = 4;
        } else if (GameLoader.loadState == 1) {
            menuItems = new byte[5];
            menuItems[0] = 0;
            menuItems[1] = 1;
            menuItems[2] = 2;
            menuItems[3] = 3;
            menuItems[4] = 4;
        } else if (GameLoader.loadState == 2) {
            menuItems = new byte[5];
            menuItems[0] = 0;
            menuItems[1] = 1;
            menuItems[2] = 2;
            menuItems[3] = 3;
            menuItems[4] = 4;
            try {
                title8Image = ImageResource.load("title8.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Centres a 180 by 200 panel. The shift binds looser than the minus, so left is (screen width
     * - 180) / 2; on a 240-wide screen that is (240 - 180) >> 1 = 30. The cursor arrows step 33
     * pixels per entry on the main list and 42 on the sub-list.
     */
    public void paintGameMenu(Canvas2 canvas) {
        int panelWidth = 180;
        int panelHeight = 200;
        int left = GameState.screenWidth - panelWidth >> 1;
        int top = GameState.screenHeight - panelHeight >> 1;
        switch (menuState) {
            case 0:
                ui.draw(canvas, 2, null, left, top);
                canvas.drawFrame(ui.getImage(), 53, left + 21, top + 47 + menuCursor * 33, 0);
                canvas.drawFrame(ui.getImage(), 54, left + 130, top + 47 + menuCursor * 33, 0);
                if (GameController.swapSoftKeys) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                } else {
                    ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 37, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                }
                break;
            case 1:
                ui.draw(canvas, 5, null, left, top);
                canvas.drawFrame(ui.getImage(), 53, left + 24, top + 47 + menuSubIndex * 42, 0);
                canvas.drawFrame(ui.getImage(), 54, left + 134, top + 47 + menuSubIndex * 42, 0);
                canvas.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                canvas.setColor(47, 43, 98);
                canvas.fillRect(112, 184, 100, 36);
                canvas.setColor(16711896);
                if (GameController.swapSoftKeys) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                } else {
                    ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 37, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                }
                if (limitReached) {
                    paintInventory(canvas);
                }
                break;
            case 2:
                if (TitleScreen.isMusicOn) {
                    ui.draw(canvas, 6, null, left, top);
                } else {
                    ui.draw(canvas, 7, null, left, top);
                }
                if (GameController.swapSoftKeys) {
                    ui.draw(canvas, 42, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                } else {
                    ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 42, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                }
                break;
            case 3:
                ui.draw(canvas, 8, null, left, top);
                canvas.setColor(255, 255, 255);
                GameController.textBox.draw(canvas, left + 28, top + 60);
                // The help scrollbar thumb moves 78 / pageCount pixels per page, with integer
                // division; for example 4 pages give 19-pixel steps. pageCount must be nonzero
                // here.
                canvas.drawFrame(ui.getImage(), 57, left + 144,
                        top + 62 + 78 / GameController.textBox.pageCount() * GameController.textBox.currentPage(), 0);
                if (GameController.swapSoftKeys) {
                    ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                } else {
                    ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
                }
                break;
            case 4:
                ui.draw(canvas, 9, null, left, top);
                if (GameController.swapSoftKeys) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                } else {
                    ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 37, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys 14/0 and 15/1 move within the current page or the skill grid. Keys 16/2 and 17/3 cycle
     * pages 0..5 and load each page's data on arrival. Keys 18, 4 and 12 act, and key 13 backs out
     * one level. Page changes and list moves are refused while a popup is open, so it must be
     * dismissed first.
     */
    public void handleStatusKey(int keyCode) {
        if (keyCode == 14 || keyCode == 0) {
            if (skillSelect == 0) {
                if (statusPage == 1) {
                    // Item list moves also need a non-empty inventory.
                    if (!actionFailed && !actionDone && itemBank.size() > 0) {
                        itemBank.moveUp(itemBank.columns);
                        GameController.textBox.reset();
                    }
                } else if (statusPage == 4) {
                    if (!actionFailed && !actionDone && !confirmReplace) {
                        compoundBank.moveUp(compoundBank.columns);
                    }
                } else if (statusPage == 5) {
                    curseBank.moveUp(curseBank.columns);
                    GameController.textBox.reset();
                }
            } else {
                // In the skill grid this key moves up: icons 1 to 3 step to the previous index, 4
                // and 5 jump to 0, 6 goes to 4, and 0 leaves the grid.
                if (skillIndex == 0) {
                    skillSelect = 0;
                } else if (skillIndex < 4) {
                    skillIndex--;
                } else if (skillIndex < 6) {
                    skillIndex = 0;
                } else if (skillIndex == 6) {
                    skillIndex = 4;
                }
                GameController.textBox.reset();
            }
        } else if (keyCode == 15 || keyCode == 1) {
            if (skillSelect == 0) {
                if (statusPage == 1) {
                    if (!actionFailed && !actionDone && itemBank.size() > 0) {
                        itemBank.moveDown(itemBank.columns);
                        GameController.textBox.reset();
                    }
                } else if (statusPage == 2) {
                    skillSelect = 1;
                } else if (statusPage == 4) {
                    if (!actionFailed && !actionDone && !confirmReplace) {
                        compoundBank.moveDown(compoundBank.columns);
                    }
                } else if (statusPage == 5) {
                    curseBank.moveDown(curseBank.columns);
                    GameController.textBox.reset();
                }
            } else {
                // Moving the other way, the top row goes to 4, the middle row to 6, and 6 wraps
                // back to 0.
                if (skillIndex < 4) {
                    skillIndex = 4;
                } else if (skillIndex < 6) {
                    skillIndex = 6;
                } else if (skillIndex == 6) {
                    skillIndex = 0;
                }
                GameController.textBox.reset();
            }
        } else if (keyCode == 16 || keyCode == 2) {
            if (skillSelect == 0) {
                if (!actionFailed && !actionDone) {
                    // The page index wraps, so stepping back from page 0 lands on page 5.
                    statusPage = --statusPage < 0 ? 5 : statusPage;
                    if (statusPage == 1) {
                        itemBank.setLayout(1, 3, false);
                        GameController.textBox.reset();
                    } else if (statusPage == 2) {
                        GameController.textBox.reset();
                    } else if (statusPage == 3) {
                        // Page 3 fills GameLoader's message box with the first mission's
                        // description, or with a fixed string when there is no mission.
                        if (MissionStore.count() == 0) {
                            GameLoader.messageBox.reset();
                            GameLoader.messageBox.setText("\u65e0\u4efb\u52a1", 120, 60, false, 1);
                        } else {
                            String description = MissionStore.getDescription(0);
                            GameLoader.messageBox.reset();
                            GameLoader.messageBox.setText(description, 120, 60, false, 1);
                        }
                    } else if (statusPage == 4) {
                        // Page 4 loads curse table type 0 and page 5 type 1, replacing curseBank
                        // each time the page is entered. The compound list on page 4 comes from
                        // compoundBank, not from this table.
                        loadCurseBank(0);
                        GameController.textBox.reset();
                    } else if (statusPage == 5) {
                        loadCurseBank(1);
                        GameController.textBox.reset();
                    }
                }
            } else {
                skillIndex = --skillIndex < 0 ? 6 : skillIndex;
                GameController.textBox.reset();
            }
        } else if (keyCode == 17 || keyCode == 3) {
            if (skillSelect == 0) {
                if (!actionFailed && !actionDone) {
                    statusPage = ++statusPage > 5 ? 0 : statusPage;
                    if (statusPage == 1) {
                        itemBank.setLayout(1, 3, false);
                        GameController.textBox.reset();
                    } else if (statusPage == 2) {
                        GameController.textBox.reset();
                    } else if (statusPage == 3) {
                        GameLoader.messageBox.reset();
                        if (MissionStore.count() == 0) {
                            GameLoader.messageBox.setText("\u65e0\u4efb\u52a1", 120, 60, false, 1);
                        } else {
                            GameLoader.messageBox.setText(MissionStore.getDescription(0), 120, 60, false, 1);
                        }
                    } else if (statusPage == 4) {
                        loadCurseBank(0);
                        GameController.textBox.reset();
                    } else if (statusPage == 5) {
                        loadCurseBank(1);
                        GameController.textBox.reset();
                    }
                }
            } else {
                skillIndex = ++skillIndex > 6 ? 0 : skillIndex;
                GameController.textBox.reset();
            }
        } else if (keyCode == 18 || keyCode == 4 || keyCode == 12) {
            if (skillSelect == 0) {
                if (statusPage == 1) {
                    if (actionDone) {
                        actionDone = false;
                    } else if (actionFailed) {
                        actionFailed = false;
                    } else if (itemBank.size() > 0
                            && (ItemUtil.getValue(itemBank.selectedItem(), 0) == 0 || ItemUtil.getValue(itemBank.selectedItem(), 0) == 1)) {
                        if (ItemUtil.getValue(itemBank.selectedItem(), 0) == 0) {
                            if (GameLogic.stats[GameLogic.energy] < GameLogic.stats[GameLogic.energyMax]) {
                                actionDone = true;
                                GameLogic.stats[GameLogic.energy] += ItemUtil.getValue(itemBank.selectedItem(), 7);
                                if (GameLogic.stats[GameLogic.energy] > GameLogic.stats[GameLogic.energyMax]) {
                                    GameLogic.stats[GameLogic.energy] = GameLogic.stats[GameLogic.energyMax];
                                }
                                itemBank.consumeSelected(1);
                                GameController.textBox.reset();
                            } else {
                                actionFailed = true;
                            }
                        } else if (ItemUtil.getValue(itemBank.selectedItem(), 0) == 1) {
                            if (GameLogic.stats[GameLogic.mana] < GameLogic.stats[GameLogic.manaMax]) {
                                actionDone = true;
                                GameLogic.stats[GameLogic.mana] += ItemUtil.getValue(itemBank.selectedItem(), 8);
                                if (GameLogic.stats[GameLogic.mana] > GameLogic.stats[GameLogic.manaMax]) {
                                    GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.manaMax];
                                }
                                itemBank.consumeSelected(1);
                                GameController.textBox.reset();
                            } else {
                                actionFailed = true;
                            }
                        }
                    }
                } else if (statusPage == 2) {
                    skillSelect = 1;
                } else if (statusPage == 4) {
                    // Page 4 combines the recipe under the cursor, using the recipeIndex left by
                    // the last paint. If a curse is already equipped it first asks through
                    // confirmReplace, and the next confirm equips and combines. equipCurse runs
                    // before combine, and the recipe index doubles as the curse number.
                    if (actionDone) {
                        actionDone = false;
                    } else if (actionFailed) {
                        actionFailed = false;
                    } else if (confirmReplace) {
                        confirmReplace = false;
                        equipCurse(recipeIndex);
                        compoundBank.combine(itemBank, recipeIndex, 1);
                        actionDone = true;
                    } else if (compoundBank.canCombine(itemBank, recipeIndex, 1)) {
                        // An equippedCurse of -1 means nothing is equipped, so no confirmation is
                        // needed.
                        if (GameLogic.stats[GameLogic.equippedCurse] != -1) {
                            confirmReplace = true;
                        } else {
                            equipCurse(recipeIndex);
                            compoundBank.combine(itemBank, recipeIndex, 1);
                            actionDone = true;
                        }
                    } else {
                        actionFailed = true;
                    }
                }
            } else if (GameLoader.loadState != 0) {}
        } else if (keyCode == 13) {
            // Key 13 leaves the status screen only when no popup is open; otherwise it dismisses
            // the popup first. The message box is cleared either way, and inside the skill grid
            // the key just leaves the grid.
            if (skillSelect == 0) {
                if (!actionFailed && !actionDone && !confirmReplace) {
                    setScene(SCENE_GAME);
                } else if (statusPage == 1) {
                    if (actionDone) {
                        actionDone = false;
                    } else if (actionFailed) {
                        actionFailed = false;
                    }
                } else if (statusPage == 4) {
                    if (actionDone) {
                        actionDone = false;
                    } else if (actionFailed) {
                        actionFailed = false;
                    } else if (confirmReplace) {
                        confirmReplace = false;
                    }
                }
                GameLoader.messageBox.reset();
            } else {
                skillSelect = 0;
            }
        }
    }

    /**
     * Swaps the equipped curse. GameLogic.stats[equippedCurse] holds the equipped curse index, or -1 when
     * none is equipped. The old curse's bonus is taken off first, then the new one's bonus is
     * added, so bonuses never stack.
     */
    public void equipCurse(int curse) {
        if (GameLogic.stats[GameLogic.equippedCurse] != -1) {
            // remove the bonus of the curse that is equipped now
            switch (GameLogic.stats[GameLogic.equippedCurse]) {
                case 0:
                    GameLogic.stats[GameLogic.energyMax] -= 100;
                    if (GameLogic.stats[GameLogic.energy] > GameLogic.stats[GameLogic.energyMax]) {
                        GameLogic.stats[GameLogic.energy] = GameLogic.stats[GameLogic.energyMax];
                    }
                    break;
                case 1:
                    GameLogic.stats[GameLogic.energyMax] -= 200;
                    if (GameLogic.stats[GameLogic.energy] > GameLogic.stats[GameLogic.energyMax]) {
                        GameLogic.stats[GameLogic.energy] = GameLogic.stats[GameLogic.energyMax];
                    }
                    break;
                case 2:
                    GameLogic.stats[GameLogic.energyMax] -= 300;
                    if (GameLogic.stats[GameLogic.energy] > GameLogic.stats[GameLogic.energyMax]) {
                        GameLogic.stats[GameLogic.energy] = GameLogic.stats[GameLogic.energyMax];
                    }
                    break;
                case 3:
                    GameLogic.stats[GameLogic.manaMax] -= 100;
                    if (GameLogic.stats[GameLogic.mana] > GameLogic.stats[GameLogic.manaMax]) {
                        GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.manaMax];
                    }
                    break;
                case 4:
                    GameLogic.stats[GameLogic.manaMax] -= 200;
                    if (GameLogic.stats[GameLogic.mana] > GameLogic.stats[GameLogic.manaMax]) {
                        GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.manaMax];
                    }
                    break;
                case 5:
                    GameLogic.stats[GameLogic.manaMax] -= 300;
                    if (GameLogic.stats[GameLogic.mana] > GameLogic.stats[GameLogic.manaMax]) {
                        GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.manaMax];
                    }
                    break;
                case 6:
                    GameLogic.stats[GameLogic.bonusPower] -= 50;
                    break;
                case 7:
                    GameLogic.stats[GameLogic.bonusPower] -= 100;
                    break;
                case 8:
                    GameLogic.stats[GameLogic.bonusPower] -= 150;
                    break;
                case 9:
                    GameLogic.stats[GameLogic.unitsLeft] = 0;
                    break;
                default:
                    break;
            }
        }
        // For example, swapping curse 0 for curse 3 with energy 350 of 400 first lowers energyMax
        // to 300 and clamps energy to 300, then adds 100 to both mana and manaMax. Curse 9 sets
        // unitsLeft to 2, and removing it sets 0.
        switch (curse) {
            case 0:
                GameLogic.stats[GameLogic.energy] += 100;
                GameLogic.stats[GameLogic.energyMax] += 100;
                break;
            case 1:
                GameLogic.stats[GameLogic.energy] += 200;
                GameLogic.stats[GameLogic.energyMax] += 200;
                break;
            case 2:
                GameLogic.stats[GameLogic.energy] += 300;
                GameLogic.stats[GameLogic.energyMax] += 300;
                break;
            case 3:
                GameLogic.stats[GameLogic.mana] += 100;
                GameLogic.stats[GameLogic.manaMax] += 100;
                break;
            case 4:
                GameLogic.stats[GameLogic.mana] += 200;
                GameLogic.stats[GameLogic.manaMax] += 200;
                break;
            case 5:
                GameLogic.stats[GameLogic.mana] += 300;
                GameLogic.stats[GameLogic.manaMax] += 300;
                break;
            case 6:
                GameLogic.stats[GameLogic.bonusPower] += 50;
                break;
            case 7:
                GameLogic.stats[GameLogic.bonusPower] += 100;
                break;
            case 8:
                GameLogic.stats[GameLogic.bonusPower] += 150;
                break;
            case 9:
                GameLogic.stats[GameLogic.unitsLeft] = 2;
                break;
            default:
                break;
        }
        GameLogic.stats[GameLogic.equippedCurse] = curse;
    }

    /**
     * Called before the status screen opens, so it starts on page 0 outside the skill grid.
     */
    public void resetSelection() {
        skillSelect = 0;
        statusPage = 0;
        GameController.textBox.reset();
    }

    /**
     * After this, heroStateText is null until resetLevel loads it again, so no status page can be
     * painted in between.
     */
    public void clearTextCache() {
        heroStateText = null;
        taskNames = null;
        taskExplains = null;
        GameController.textBox.reset();
        System.gc();
    }

    /**
     * Draws the current page in a centred 176 by 220 panel and advances blinkTimer, which wraps to
     * 0 after 100. Painting also feeds state back: it leaves recipeIndex and curseIndex at the
     * cursor and fills the shared text box when it is empty. So the first frame after a text box
     * reset only sets the text, and the next frame draws it.
     */
    public void paintStatus(Canvas2 canvas) {
        int panelWidth = 176;
        int panelHeight = 220;
        int left = GameState.screenWidth - panelWidth >> 1;
        int top = GameState.screenHeight - panelHeight >> 1;
        blinkTimer++;
        if (blinkTimer > 100) {
            blinkTimer = 0;
        }
        switch (statusPage) {
            case 0:
                ui.draw(canvas, 10, null, left, top);
                // Page 0 shows stats as image digits. For each current/maximum pair, the two
                // numbers use different anchors so they meet at separator frame 10 drawn between
                // them.
                canvas.drawNumber(GameLogic.stats[GameLogic.waveCounter], numberImages[3], 0, 6, 9, left + 135, top + 57, 17);
                canvas.drawNumber(GameLogic.stats[GameLogic.energy], numberImages[3], 0, 6, 9, left + 148 - 13, top + 84, 24);
                canvas.drawFrame(numberImages[3], 10, left + 150 - 13, top + 84, 17);
                canvas.drawNumber(GameLogic.stats[GameLogic.energyMax], numberImages[3], 0, 6, 9, left + 152 - 13, top + 84, 20);
                canvas.drawNumber(GameLogic.stats[GameLogic.mana], numberImages[3], 0, 6, 9, left + 148 - 13, top + 110, 24);
                canvas.drawFrame(numberImages[3], 10, left + 150 - 13, top + 110, 17);
                canvas.drawNumber(GameLogic.stats[GameLogic.manaMax], numberImages[3], 0, 6, 9, left + 152 - 13, top + 110, 20);
                canvas.drawNumber(GameLogic.stats[GameLogic.spent], numberImages[3], 0, 6, 9, left + 100, top + 136, 24);
                canvas.drawFrame(numberImages[3], 10, left + 102, top + 136, 17);
                canvas.drawNumber(GameLogic.stats[GameLogic.waveThreshold], numberImages[3], 0, 6, 9, left + 104, top + 136, 20);
                canvas.drawNumber(GameLogic.stats[GameLogic.bonusPower], numberImages[3], 0, 6, 9, left + 90, top + 165, 20);
                canvas.drawNumber(GameLogic.stats[GameLogic.evenWaveCount], numberImages[3], 0, 6, 9, left + 80, top + 198, 17);
                // The equipped curse (equippedCurse) picks the icon: 0–2, 3–5 and 6–8 share an icon
                // each, and 9 has its own. -1 draws none.
                if (GameLogic.stats[GameLogic.equippedCurse] == 0 || GameLogic.stats[GameLogic.equippedCurse] == 1 || GameLogic.stats[GameLogic.equippedCurse] == 2) {
                    canvas.drawFrame(curseIconImage, 0, left + 135, top + 195, 0);
                } else if (GameLogic.stats[GameLogic.equippedCurse] == 3 || GameLogic.stats[GameLogic.equippedCurse] == 4 || GameLogic.stats[GameLogic.equippedCurse] == 5) {
                    canvas.drawFrame(curseIconImage, 1, left + 135, top + 195, 0);
                } else if (GameLogic.stats[GameLogic.equippedCurse] == 6 || GameLogic.stats[GameLogic.equippedCurse] == 7 || GameLogic.stats[GameLogic.equippedCurse] == 8) {
                    canvas.drawFrame(curseIconImage, 2, left + 135, top + 195, 0);
                } else if (GameLogic.stats[GameLogic.equippedCurse] == 9) {
                    canvas.drawFrame(curseIconImage, 3, left + 135, top + 195, 0);
                }
                break;
            case 1: {
                ui.draw(canvas, 11, null, left, top);
                canvas.setColor(255, 255, 255);
                canvas.drawNumber(ItemTable.money, numberImages[3], 0, 6, 11, left + 90, top + 40, 0);
                canvas.setColor(255, 255, 255);
                // Walks the visible rows of itemBank. Slots with a negative item index are left
                // blank.
                for (int row = 0; row < itemBank.rows; row++) {
                    for (int column = 0; column < itemBank.columns; column++) {
                        itemSlot = itemBank.itemAt(column, row);
                        int x = left + 80;
                        int y = top + 62 + row * 25;
                        if (itemBank.cursorColumn() == column && itemBank.cursorRow() == row && itemBank.size() > 0) {
                            // blinkTimer % 4 > 2 holds one frame in four, when the arrow is drawn
                            // two pixels further left.
                            if (blinkTimer % 4 > 2) {
                                canvas.drawFrame(ui.getImage(), 53, left + 17, top + 59 + 26 * row, 0);
                            } else {
                                canvas.drawFrame(ui.getImage(), 53, left + 19, top + 59 + 26 * row, 0);
                            }
                        }
                        canvas.setColor(255, 255, 255);
                        if (itemSlot >= 0) {
                            ArrayLoader.drawText(canvas, ItemUtil.getText(itemSlot, 1), x, y, 0);
                            canvas.drawFrame(itemIconImage, ItemUtil.getValue(itemSlot, 4), x - 35, y, 0);
                            canvas.drawNumber(itemBank.countAt(column, row), numberImages[4], 0, 5, 9, x - 15, y + 9, 0);
                        }
                    }
                }
                if (itemBank.size() != 0) {
                    itemSlot = itemBank.cursorIndex();
                    if (itemBank.size() != 1) {
                        // The thumb offset is 28 * cursor / (size - 1), so it spans 0 to 28
                        // pixels; for example cursor 2 of 5 items gives 14. A single item would
                        // divide by zero, so that case is pinned at 28.
                        canvas.drawFrame(ui.getImage(), 57, left + 147, top + 76 + 28 * itemSlot / (itemBank.size() - 1), 0);
                    } else {
                        canvas.drawFrame(ui.getImage(), 57, left + 147, top + 76 + 28, 0);
                    }
                    if (GameController.textBox.isEmpty()) {
                        GameController.textBox.setText(ItemUtil.getText(itemBank.selectedItem(), 2), 120, 30, false, -1);
                    } else {
                        GameController.textBox.draw(canvas, left + 25, top + 160);
                    }
                }
                if (actionFailed) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                    canvas.setColor(255, 255, 255);
                    // The failure message depends on the item's type: 17 for energy items and 18
                    // for mana items.
                    if (ItemUtil.getValue(itemBank.selectedItem(), 0) == 0) {
                        ArrayLoader.drawText(canvas, heroStateText[17], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - 10, 17);
                    }
                    if (ItemUtil.getValue(itemBank.selectedItem(), 0) == 1) {
                        ArrayLoader.drawText(canvas, heroStateText[18], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - 10, 17);
                    }
                } else if (actionDone) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                    canvas.setColor(255, 255, 255);
                    ArrayLoader.drawText(canvas, heroStateText[16], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - 10, 17);
                } else if (GameController.swapSoftKeys) {
                    ui.draw(canvas, 44, null, 0, GameState.screenHeight - 20);
                } else {
                    ui.draw(canvas, 44, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                }
                break;
            }
            case 2:
                ui.draw(canvas, 12, null, left, top);
                if (GameLogic.stats[GameLogic.waveCounter] >= 3) {
                    canvas.drawFrame(ui.getImage(), 31, left + 67, top + 58, 0);
                }
                if (GameLogic.stats[GameLogic.waveCounter] >= 8) {
                    canvas.drawFrame(ui.getImage(), 31, left + 97, top + 58, 0);
                }
                if (GameLogic.stats[GameLogic.waveCounter] >= 15) {
                    canvas.drawFrame(ui.getImage(), 31, left + 127, top + 58, 0);
                }
                if (GameLogic.stats[GameLogic.slotB] >= 1) {
                    canvas.drawFrame(ui.getImage(), 35, left + 82, top + 140, 0);
                }
                if (skillSelect == 1) {
                    if (blinkTimer % 4 > 2) {
                        canvas.drawFrame(ui.getImage(), 56, left + skillIconPositions[skillIndex * 2] - 6,
                                top + skillIconPositions[skillIndex * 2 + 1] - 5, 0);
                    } else {
                        canvas.drawFrame(ui.getImage(), 55, left + skillIconPositions[skillIndex * 2] - 4,
                                top + skillIconPositions[skillIndex * 2 + 1] - 3, 0);
                    }
                }
                canvas.setColor(16777215);
                // The selected skill's name is heroStateText[22 + skillIndex], so entries 22 to 28
                // must exist.
                ArrayLoader.drawText(canvas, heroStateText[22 + skillIndex], left + 25, top + 170, 0);
                switch (skillIndex) {
                    case 0:
                        ArrayLoader.drawText(canvas, heroStateText[29], left + 25, top + 185, 0);
                        break;
                    case 1:
                        if (GameLogic.stats[GameLogic.waveCounter] >= 3) {
                            ArrayLoader.drawText(canvas, heroStateText[29], left + 25, top + 185, 0);
                            break;
                        }
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[33], 132, 30, false, -1);
                        } else {
                            GameController.textBox.draw(canvas, left + 25, top + 185);
                        }
                        if (GameLoader.loadState != 0) {
                            ui.draw(canvas, 51, null, 0, GameState.screenHeight - 20);
                        }
                        break;
                    case 2:
                        if (GameLogic.stats[GameLogic.waveCounter] >= 8) {
                            ArrayLoader.drawText(canvas, heroStateText[29], left + 25, top + 185, 0);
                            break;
                        }
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[34], 132, 30, false, -1);
                        } else {
                            GameController.textBox.draw(canvas, left + 25, top + 185);
                        }
                        if (GameLoader.loadState != 0) {
                            ui.draw(canvas, 51, null, 0, GameState.screenHeight - 20);
                        }
                        break;
                    case 3:
                        if (GameLogic.stats[GameLogic.waveCounter] >= 15) {
                            ArrayLoader.drawText(canvas, heroStateText[29], left + 25, top + 185, 0);
                            break;
                        }
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[35], 132, 30, false, -1);
                        } else {
                            GameController.textBox.draw(canvas, left + 25, top + 185);
                        }
                        if (GameLoader.loadState != 0) {
                            ui.draw(canvas, 51, null, 0, GameState.screenHeight - 20);
                        }
                        break;
                    case 4:
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[30], 132, 30, false, -1);
                            break;
                        }
                        GameController.textBox.draw(canvas, left + 25, top + 185);
                        break;
                    case 5:
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[31], 132, 30, false, -1);
                            break;
                        }
                        GameController.textBox.draw(canvas, left + 25, top + 185);
                        break;
                    case 6:
                        if (GameLogic.stats[GameLogic.slotB] >= 1) {
                            if (GameController.textBox.isEmpty()) {
                                GameController.textBox.setText(heroStateText[32], 132, 30, false, -1);
                                break;
                            }
                            GameController.textBox.draw(canvas, left + 25, top + 185);
                            break;
                        }
                        ArrayLoader.drawText(canvas, heroStateText[36], left + 25, top + 185, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 3: {
                ui.draw(canvas, 13, null, left, top);
                canvas.setColor(255, 0, 0);
                ArrayLoader.drawText(canvas, heroStateText[19], GameState.screenWidth / 2, top + 35, 17);
                ArrayLoader.drawText(canvas, heroStateText[20], GameState.screenWidth / 2, top + 90, 17);
                // With no mission only the message box is drawn; otherwise the first mission's
                // title goes above it.
                if (MissionStore.count() == 0) {
                    canvas.setColor(141, 213, 243);
                    GameLoader.messageBox.draw(canvas, left + 33, top + 115 + 5, -1, 30, true);
                    break;
                }
                String title = MissionStore.getTitle(0);
                canvas.setColor(141, 213, 243);
                canvas.drawString(title, GameState.screenWidth / 2, top + 60 - 3, 17);
                GameLoader.messageBox.draw(canvas, left + 33, top + 115 + 5, -1, 30, true);
                break;
            }
            case 4:
                ui.draw(canvas, 14, null, left, top);
                canvas.setColor(255, 255, 255);
                // Each grid slot holds a recipe index. Field 1 of the recipe is the item it
                // produces, whose name and icon are drawn.
                for (int row = 0; row < compoundBank.rows; row++) {
                    for (int column = 0; column < compoundBank.columns; column++) {
                        recipeIndex = compoundBank.indexAt(column, row);
                        int recipeItem = compoundBank.field(recipeIndex, 1);
                        if (compoundBank.cursorColumn() == column && compoundBank.cursorRow() == row) {
                            if (blinkTimer % 4 > 2) {
                                canvas.drawFrame(ui.getImage(), 53, left + 17, top + 43 + 26 * row, 0);
                            } else {
                                canvas.drawFrame(ui.getImage(), 53, left + 19, top + 43 + 26 * row, 0);
                            }
                        }
                        int x = left + 64;
                        int y = top + 45 + row * 25;
                        canvas.setColor(255, 255, 255);
                        if (recipeIndex >= 0) {
                            ArrayLoader.drawText(canvas, ItemUtil.getText(recipeItem, 1), x, y, 0);
                            canvas.drawFrame(curseIconImage, ItemUtil.getValue(recipeItem, 4), x - 20, y, 0);
                        }
                    }
                }
                recipeIndex = compoundBank.cursorIndex();
                // Thumb offset is 27 * cursor / (recipeCount - 1); for example cursor 3 of 7
                // recipes gives 13.
                canvas.drawFrame(ui.getImage(), 57, left + 147, top + 62 + 27 * recipeIndex / (compoundBank.recipeCount() - 1), 0);
                ArrayLoader.drawText(canvas, heroStateText[12], left + 22, top + 120, 0);
                ArrayLoader.drawText(canvas, ItemUtil.getText(compoundBank.field(recipeIndex, 1), 2), left + 60, top + 120, 0);
                ArrayLoader.drawText(canvas, heroStateText[11], left + 25, top + 160, 0);
                // Lists the ingredients two per row, 70 pixels apart, so ingredient 3 sits in
                // column 1 of row 1. Each is white when the inventory holds at least the required
                // count and grey otherwise.
                for (int i = 0; i < compoundBank.field(recipeIndex, 5); i++) {
                    if (itemBank.countOf(compoundBank.ingredient(recipeIndex, i)) >= compoundBank.ingredientCount(recipeIndex, i)) {
                        canvas.setColor(255, 255, 255);
                    } else {
                        canvas.setColor(150, 150, 150);
                    }
                    ArrayLoader.drawText(canvas, ItemUtil.getText(compoundBank.ingredient(recipeIndex, i), 1),
                            left + 25 + i % 2 * 70, top + 175 + i / 2 * 15, 0);
                    ArrayLoader.drawText(canvas, heroStateText[13], left + 70 + i % 2 * 70, top + 175 + i / 2 * 15, 0);
                    ArrayLoader.drawNumber(canvas, compoundBank.ingredientCount(recipeIndex, i), left + 80 + i % 2 * 70,
                            top + 175 + i / 2 * 15, 1, false);
                }
                if (actionFailed) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                    canvas.setColor(255, 255, 255);
                    ArrayLoader.drawText(canvas, heroStateText[15], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - 10, 17);
                } else if (actionDone) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                    canvas.setColor(255, 255, 255);
                    ArrayLoader.drawText(canvas, heroStateText[14], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - 10, 17);
                } else if (confirmReplace) {
                    ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                    ui.draw(canvas, 38, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                    ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                    canvas.setColor(255, 255, 255);
                    ArrayLoader.drawText(canvas, heroStateText[37], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - 10, 17);
                } else if (GameController.swapSoftKeys) {
                    ui.draw(canvas, 44, null, 0, GameState.screenHeight - 20);
                } else {
                    ui.draw(canvas, 44, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
                }
                break;
            case 5:
                ui.draw(canvas, 15, null, left, top);
                canvas.setColor(255, 255, 255);
                // Curse rows are 22 pixels apart. Each row's icon is picked by curseFlags at the
                // entry's value field 4.
                for (int row = 0; row < curseBank.rows; row++) {
                    for (int column = 0; column < curseBank.columns; column++) {
                        curseIndex = curseBank.entryAt(column, row);
                        canvas.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                        if (curseBank.cursorColumn() == column && curseBank.cursorRow() == row) {
                            if (blinkTimer % 4 > 2) {
                                canvas.drawFrame(ui.getImage(), 53, left + 20, top + 43 + 22 * row, 0);
                            } else {
                                canvas.drawFrame(ui.getImage(), 53, left + 22, top + 43 + 22 * row, 0);
                            }
                        }
                        int x = left + 50;
                        int y = top + 45 + row * 22;
                        canvas.setColor(255, 255, 255);
                        if (curseIndex >= 0) {
                            ArrayLoader.drawText(canvas, ItemUtil.getText(curseIndex, 1), x, y, 0);
                        }
                        if (!curseFlags[ItemUtil.getValue(curseIndex, 4)]) {
                            ui.draw(canvas, 46, null, x + 45, y - 3);
                        } else {
                            ui.draw(canvas, 45, null, x + 45, y - 3);
                        }
                    }
                }
                canvas.setColor(255, 255, 255);
                curseIndex = curseBank.cursorIndex();
                canvas.drawFrame(ui.getImage(), 57, left + 147, top + 62 + 27 * curseIndex / (curseBank.entryCount() - 1), 0);
                ArrayLoader.drawText(canvas, heroStateText[9], left + 25, top + 110, 0);
                ArrayLoader.drawText(canvas, ItemUtil.getText(curseBank.selectedEntry(), 2), left + 25, top + 125, 0);
                // The description is heroStateText at the cursor position rather than the entry.
                // The first four positions also show the kills stat under it.
                if (GameController.textBox.isEmpty()) {
                    GameController.textBox.setText(heroStateText[curseIndex], 130, 60, false, -1);
                    break;
                }
                GameController.textBox.draw(canvas, left + 25, top + 155);
                if (curseIndex < 4) {
                    ArrayLoader.drawNumber(canvas, GameLogic.stats[GameLogic.kills], left + 110, top + 185, 3, false);
                }
                break;
            default:
                break;
        }
        if (GameController.swapSoftKeys) {
            ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
        } else {
            ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
        }
    }

    /**
     * Each gauge draws a full-length strip clipped to the filled fraction; for example energy 150
     * of 300 clips the 75-pixel strip to 75 * 150 / 300 = 37 pixels. energyMax, manaMax and
     * heatLimit must be nonzero. The clip is restored before the numbers, and the skill icons are
     * hidden while paused, with the fourth only shown once slotB is at least 1.
     */
    public void paintStatusBar(Canvas2 canvas) {
        canvas.drawFrame(ui.getImage(), 49, 0, 0, 0);
        canvas.setClip(39, 8, 75 * GameLogic.stats[GameLogic.energy] / GameLogic.stats[GameLogic.energyMax], 5);
        canvas.drawFrame(ui.getImage(), 50, 39, 8, 0);
        canvas.setClip(34, 14, 81 * GameLogic.stats[GameLogic.mana] / GameLogic.stats[GameLogic.manaMax], 5);
        canvas.drawFrame(ui.getImage(), 51, 34, 14, 0);
        canvas.setClip(38, 20, 76 * GameLogic.stats[GameLogic.heat] / GameLogic.stats[GameLogic.heatLimit], 5);
        canvas.drawFrame(ui.getImage(), 52, 38, 20, 0);
        canvas.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        canvas.drawNumber(GameLogic.stats[GameLogic.waveCounter], numberImages[3], 0, 6, 9, 27, 10, 3);
        canvas.drawNumber(GameLogic.stats[GameLogic.energy], numberImages[2], 0, 4, 5, 78, 8, 24);
        canvas.drawFrame(numberImages[2], 10, 80, 8, 17);
        canvas.drawNumber(GameLogic.stats[GameLogic.energyMax], numberImages[2], 0, 4, 5, 83, 8, 20);
        canvas.drawNumber(GameLogic.stats[GameLogic.mana], numberImages[2], 0, 4, 5, 78, 14, 24);
        canvas.drawFrame(numberImages[2], 10, 80, 14, 17);
        canvas.drawNumber(GameLogic.stats[GameLogic.manaMax], numberImages[2], 0, 4, 5, 83, 14, 20);
        canvas.drawNumber(GameLogic.stats[GameLogic.heat], numberImages[2], 0, 4, 5, 78, 20, 24);
        canvas.drawFrame(numberImages[2], 10, 80, 20, 17);
        canvas.drawNumber(GameLogic.stats[GameLogic.heatLimit], numberImages[2], 0, 4, 5, 83, 20, 20);
        if (!GameLogic.paused) {
            ui.draw(canvas, 47, null, 105, GameState.screenHeight - 23);
            ui.draw(canvas, 48, null, 135, GameState.screenHeight - 23);
            ui.draw(canvas, 49, null, 165, GameState.screenHeight - 23);
            if (GameLogic.stats[GameLogic.slotB] >= 1) {
                ui.draw(canvas, 50, null, 195, GameState.screenHeight - 23);
            }
        }
    }

    /**
     * Replaces curseBank with the table for types 0 to 3; types 2 and 3 both read shop.bin. Errors
     * are swallowed, which leaves the previous table in place. Any other type only re-applies the
     * layout to the current table.
     */
    public static void loadCurseBank(int type) {
        try {
            if (type == 0) {
                curseBank = new CurseTable("/curse.bin");
            } else if (type == 1) {
                curseBank = new CurseTable("/achievement.bin");
            } else if (type == 2) {
                curseBank = new CurseTable("/shop.bin");
            } else if (type == 3) {
                curseBank = new CurseTable("/shop.bin");
            }
            curseBank.setLayout(1, 3, false);
            GameController.textBox.reset();
        } catch (Exception e) {}
    }

    /**
     * Reads /string/question<index>.str, for example question2.str for index 2. It puts entry 1
     * into the text box and resets the answer cursor; paintQuestion needs entries 0 to 4.
     */
    public static void loadQuestion(int index) {
        questionText = ArrayLoader.load(new StringBuffer().append("/string/question").append(index).append(".str").toString());
        GameController.textBox.reset();
        GameController.textBox.setText(questionText[1], 120, 45, true, 1);
        questionIndex = 0;
    }

    /**
     * The answer arrow moves 20 pixels per choice, lining up with the three answers drawn at 140,
     * 160 and 180.
     */
    public void paintQuestion(Canvas2 canvas) {
        int panelWidth = 178;
        int panelHeight = 200;
        int left = GameState.screenWidth - panelWidth >> 1;
        int top = GameState.screenHeight - panelHeight >> 1;
        ui.draw(canvas, 20, null, left, top);
        canvas.setColor(255, 255, 255);
        ArrayLoader.drawText(canvas, questionText[0], GameState.screenWidth >> 1, top + 50, 17);
        GameController.textBox.draw(canvas, left + 30, top + 70, -1, 45, true);
        ArrayLoader.drawText(canvas, questionText[2], left + 60, top + 140, 0);
        ArrayLoader.drawText(canvas, questionText[3], left + 60, top + 160, 0);
        ArrayLoader.drawText(canvas, questionText[4], left + 60, top + 180, 0);
        canvas.drawFrame(ui.getImage(), 53, left + 30, top + 138 + questionIndex * 20, 0);
    }

    /**
     * The answer cursor wraps within the three choices. Choice 1 runs the door event's first
     * branch with a camera shake, and the others run the second branch. GameLogic.selectedTag
     * values 200–202 pick the door.
     */
    public void handleQuestionKey(int keyCode) {
        if (keyCode == 14 || keyCode == 0) {
            questionIndex = --questionIndex < 0 ? 2 : questionIndex;
        } else if (keyCode == 15 || keyCode == 1) {
            questionIndex = ++questionIndex > 2 ? 0 : questionIndex;
        } else if (keyCode == 18 || keyCode == 4 || keyCode == 12) {
            if (questionIndex == 1) {
                GameController.textBox.reset();
                setScene(SCENE_GAME);
                GameState.grid.shake(2, 0, -10, 10);
                if (GameLogic.selectedTag == 200) {
                    ScriptRunner.runScript(0, "DoorEvent_0", "DoorEvent_0_0");
                } else if (GameLogic.selectedTag == 201) {
                    ScriptRunner.runScript(0, "DoorEvent_1", "DoorEvent_1_0");
                } else if (GameLogic.selectedTag == 202) {
                    ScriptRunner.runScript(0, "DoorEvent_2", "DoorEvent_2_0");
                }
            } else {
                GameController.textBox.reset();
                setScene(SCENE_GAME);
                if (GameLogic.selectedTag == 200) {
                    ScriptRunner.runScript(0, "DoorEvent_0", "DoorEvent_0_1");
                } else if (GameLogic.selectedTag == 201) {
                    ScriptRunner.runScript(0, "DoorEvent_1", "DoorEvent_1_1");
                } else if (GameLogic.selectedTag == 202) {
                    ScriptRunner.runScript(0, "DoorEvent_2", "DoorEvent_2_1");
                }
            }
        } else if (keyCode == 13) {
            // Key 13 closes the question without running any door event.
            GameController.textBox.reset();
            setScene(SCENE_GAME);
        }
    }

    /**
     * Painting saveState 1 does the save itself. It writes the hero record and inventory, then the
     * progress record, and saveProgress sets saveState to 2, so the writes happen once. Soft keys
     * are hidden during that frame.
     */
    public void paintSaveScreen(Canvas2 canvas) {
        int panelWidth = 180;
        int panelHeight = 200;
        int left = GameState.screenWidth - panelWidth >> 1;
        int top = GameState.screenHeight - panelHeight >> 1;
        if (saveState == 0) {
            ui.draw(canvas, 21, null, left, top);
        } else if (saveState == 1) {
            ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
            canvas.setColor(16777215);
            ArrayLoader.drawText(canvas, heroStateText[38], GameState.screenWidth >> 1, GameState.screenHeight - 20 >> 1, 17);
            saveHeroData();
            saveProgress();
        } else if (saveState == 2) {
            ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
            canvas.setColor(16777215);
            ArrayLoader.drawText(canvas, heroStateText[39], GameState.screenWidth >> 1, GameState.screenHeight - 20 >> 1, 17);
        }
        if (saveState != 1) {
            if (GameController.swapSoftKeys) {
                ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
                ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
            } else {
                ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
                ui.draw(canvas, 37, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
            }
        }
    }

    /**
     * On the prompt, keys 18, 4 and 12 start the save and key 13 leaves; cursor keys do nothing.
     * On the result, any of those four keys returns to play and resets the state. Keys during
     * saveState 1 are ignored.
     */
    public void handleSaveKey(int keyCode) {
        if (saveState == 0) {
            if (keyCode != 14 && keyCode != 0 && keyCode != 15 && keyCode != 1) {
                if (keyCode != 18 && keyCode != 4 && keyCode != 12) {
                    if (keyCode == 13) {
                        setScene(SCENE_GAME);
                        saveState = 0;
                        saveTimer = 0;
                    }
                } else {
                    saveState = 1;
                }
            }
        } else if (saveState == 2 && (keyCode == 18 || keyCode == 4 || keyCode == 12 || keyCode == 13)) {
            setScene(SCENE_GAME);
            saveState = 0;
            saveTimer = 0;
        }
    }

    public static void clearShopData() {
        shopText = null;
        GameController.textBox.reset();
        System.gc();
    }

    /**
     * Opens the buy tab with shop.bin loaded into curseBank; the sell tab works on itemBank
     * directly.
     */
    public static void startShop() {
        shopTab = 1;
        shopScroll = 0;
        shopText = ArrayLoader.load("/string/shop.str");
        loadCurseBank(2);
        GameController.textBox.reset();
    }

    public void paintShop(Canvas2 canvas) {
        switch (shopTab) {
            case 1:
                paintBuyList(canvas);
                break;
            case 2:
                paintSellList(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * Switching tabs and leaving are allowed only when neither dialog is open. Switching reloads
     * the buy list or resets the item layout. The key is then also passed to the active tab's
     * handler, which ignores the tab keys.
     */
    public void handleTradeKey(int keyCode) {
        if (keyCode == 16 || keyCode == 2) {
            if (sellState == 0 && buyState == 0) {
                shopTab = --shopTab < 1 ? 2 : shopTab;
                if (shopTab == 1) {
                    loadCurseBank(2);
                } else {
                    itemBank.setLayout(1, 3, false);
                }
            }
        } else if (keyCode == 17 || keyCode == 3) {
            if (sellState == 0 && buyState == 0) {
                shopTab = ++shopTab > 2 ? 1 : shopTab;
                if (shopTab == 1) {
                    loadCurseBank(2);
                } else {
                    itemBank.setLayout(1, 3, false);
                }
            }
        } else if (keyCode == 13 && sellState == 0 && buyState == 0) {
            setScene(SCENE_GAME);
            clearShopData();
        }
        switch (shopTab) {
            case 1:
                handleBuyKey(keyCode);
                break;
            case 2:
                handleSellKey(keyCode);
                break;
            default:
                break;
        }
    }

    public void paintSellList(Canvas2 canvas) {
        int panelWidth = 176;
        int panelHeight = 200;
        int left = GameState.screenWidth - panelWidth >> 1;
        int top = GameState.screenHeight - panelHeight >> 1;
        ui.draw(canvas, 17, null, left, top);
        canvas.setColor(255, 255, 255);
        canvas.drawNumber(ItemTable.money, numberImages[3], 0, 6, 11, left + 80, top + 138, 0);
        for (int row = 0; row < itemBank.rows; row++) {
            for (int column = 0; column < itemBank.columns; column++) {
                int item = itemBank.itemAt(column, row);
                if (itemBank.cursorColumn() == column && itemBank.cursorRow() == row && itemBank.size() > 0) {
                    if (blinkTimer % 4 > 2) {
                        canvas.drawFrame(ui.getImage(), 53, left + 17, top + 60 + 26 * row, 0);
                    } else {
                        canvas.drawFrame(ui.getImage(), 53, left + 19, top + 60 + 26 * row, 0);
                    }
                }
                int x = left + 45;
                int y = top + 62 + row * 26;
                canvas.setColor(255, 255, 255);
                if (item >= 0) {
                    ArrayLoader.drawText(canvas, ItemUtil.getText(item, 1), x + 30, y, 0);
                    canvas.drawFrame(itemIconImage, ItemUtil.getValue(item, 4), x, y, 0);
                    canvas.drawNumber(itemBank.countAt(column, row), numberImages[4], 0, 5, 9, x + 20, y + 9, 0);
                }
            }
        }
        if (itemBank.size() != 0) {
            int cursor = itemBank.cursorIndex();
            if (itemBank.size() != 1) {
                canvas.drawFrame(ui.getImage(), 57, left + 142, top + 78 + 27 * cursor / (itemBank.size() - 1), 0);
            } else {
                canvas.drawFrame(ui.getImage(), 57, left + 142, top + 78 + 27, 0);
            }
            ArrayLoader.drawText(canvas, shopText[2], left + 25, top + 160, 0);
            // Each item's listed sell price is half its value field 3, for example 25 >> 1 = 12.
            ArrayLoader.drawNumber(canvas, ItemUtil.getValue(itemBank.selectedItem(), 3) >> 1, left + 70, top + 160, 4, false);
            if (GameController.textBox.isEmpty()) {
                GameController.textBox.setText(ItemUtil.getText(itemBank.selectedItem(), 2), 135, 15, true, 1);
            } else {
                GameController.textBox.draw(canvas, left + 25, top + 175, -1, 15, true);
            }
        }
        switch (sellState) {
            case 0:
                // blinkTimer only advances while browsing, so the cursor arrow stops shifting
                // while a dialog is up.
                blinkTimer++;
                if (blinkTimer > 100) {
                    blinkTimer = 0;
                }
                break;
            case 1:
                ui.draw(canvas, 18, null, left + 38, top + 70);
                // Sell price is half the item's value field 3, times the count. For example, a
                // value of 30 sells 3 for (30 >> 1) * 3 = 45. It is recomputed every painted frame
                // while the count dialog is open, and handleSellKey pays out whatever was
                // computed last.
                sellPrice = (ItemUtil.getValue(itemBank.selectedItem(), 3) >> 1) * sellCount;
                canvas.drawNumber(sellCount, numberImages[3], 0, 6, 11, left + 38 + 66, top + 70 + 16, 17);
                canvas.setColor(255, 255, 255);
                ArrayLoader.drawText(canvas, shopText[2], left + 38 + 10, top + 70 + 40, 0);
                canvas.setColor(255, 255, 255);
                ArrayLoader.drawNumber(canvas, sellPrice, left + 38 + 50, top + 70 + 40, 6, false);
                break;
            case 2:
                ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                canvas.setColor(255, 255, 255);
                ArrayLoader.drawText(canvas, shopText[7], (GameState.screenWidth - 128 >> 1) + 50,
                        (GameState.screenHeight - 60 >> 1) + 15, 1 | 0x10);
                break;
            case 3:
                ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                canvas.setColor(255, 255, 255);
                ArrayLoader.drawText(canvas, shopText[8], (GameState.screenWidth - 128 >> 1) + 50,
                        (GameState.screenHeight - 60 >> 1) + 15, 1 | 0x10);
                break;
            default:
                break;
        }
        if (GameController.swapSoftKeys) {
            ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
            ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
        } else {
            ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
            ui.draw(canvas, 37, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
        }
    }

    /**
     * The count runs from 1 to the selected stack's size. Confirming moves the state 0, 1 (count),
     * 2 (confirm), 3 (result) and back to 0, and on the step from 2 to 3 the last painted
     * sellPrice is paid and that many items are removed. Key 13 steps back one stage or closes the
     * result. Nothing happens on an empty inventory.
     */
    public void handleSellKey(int keyCode) {
        if (keyCode == 14 || keyCode == 0) {
            switch (sellState) {
                case 0:
                    if (itemBank.size() > 0) {
                        itemBank.moveUp(itemBank.columns);
                        GameController.textBox.reset();
                    }
                    break;
                case 1:
                    if (sellCount != 1) {
                        sellCount--;
                    }
                    break;
                default:
                    break;
            }
        } else if (keyCode == 15 || keyCode == 1) {
            switch (sellState) {
                case 0:
                    if (itemBank.size() > 0) {
                        itemBank.moveDown(itemBank.columns);
                        GameController.textBox.reset();
                    }
                    break;
                case 1:
                    // The count can only rise to the selected stack's size.
                    if (sellCount != itemBank.selectedCount()) {
                        sellCount++;
                    }
                    break;
                default:
                    break;
            }
        } else if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
            switch (sellState) {
                case 0:
                    if (itemBank.size() > 0) {
                        sellState = 1;
                        sellCount = 1;
                    }
                    break;
                case 1:
                    sellState = 2;
                    break;
                case 2:
                    // The price and count are reset along with the payout, ready for the next
                    // sale.
                    ItemTable.money += sellPrice;
                    itemBank.remove(itemBank.selectedItem(), sellCount);
                    GameController.textBox.reset();
                    sellState = 3;
                    sellPrice = 0;
                    sellCount = 1;
                    break;
                case 3:
                    sellState = 0;
                    break;
                default:
                    break;
            }
        } else if (keyCode == 13) {
            switch (sellState) {
                case 1:
                    sellState = 0;
                    break;
                case 2:
                    sellState = 1;
                    break;
                case 3:
                    sellState = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same layout as the sell list, but over curseBank's shop entries, at the full value field 3
     * as price.
     */
    public void paintBuyList(Canvas2 canvas) {
        int panelWidth = 176;
        int panelHeight = 200;
        int left = GameState.screenWidth - panelWidth >> 1;
        int top = GameState.screenHeight - panelHeight >> 1;
        ui.draw(canvas, 16, null, left, top);
        canvas.setColor(255, 255, 255);
        canvas.drawNumber(ItemTable.money, numberImages[3], 0, 6, 11, left + 80, top + 138, 0);
        for (int row = 0; row < curseBank.rows; row++) {
            for (int column = 0; column < curseBank.columns; column++) {
                int entry = curseBank.entryAt(column, row);
                if (curseBank.cursorColumn() == column && curseBank.cursorRow() == row) {
                    if (blinkTimer % 4 > 2) {
                        canvas.drawFrame(ui.getImage(), 53, left + 17, top + 60 + 26 * row, 0);
                    } else {
                        canvas.drawFrame(ui.getImage(), 53, left + 19, top + 60 + 26 * row, 0);
                    }
                }
                int x = left + 45;
                int y = top + 62 + row * 26;
                canvas.setColor(255, 255, 255);
                if (entry >= 0) {
                    ArrayLoader.drawText(canvas, ItemUtil.getText(entry, 1), x + 20, y, 0);
                    canvas.drawFrame(itemIconImage, ItemUtil.getValue(entry, 4), x, y, 0);
                }
            }
        }
        // Thumb offset is 27 * cursor / (entryCount - 1), the same formula as on the status pages.
        canvas.drawFrame(ui.getImage(), 57, left + 142, top + 78 + 27 * curseBank.cursorIndex() / (curseBank.entryCount() - 1), 0);
        ArrayLoader.drawText(canvas, shopText[2], left + 25, top + 160, 0);
        ArrayLoader.drawNumber(canvas, ItemUtil.getValue(curseBank.selectedEntry(), 3), left + 70, top + 160, 4, false);
        if (GameController.textBox.isEmpty()) {
            GameController.textBox.setText(ItemUtil.getText(curseBank.selectedEntry(), 2), 135, 15, true, 1);
        } else {
            GameController.textBox.draw(canvas, left + 25, top + 175, -1, 15, true);
        }
        switch (buyState) {
            case 0:
                blinkTimer++;
                if (blinkTimer > 100) {
                    blinkTimer = 0;
                }
                break;
            case 1:
                ui.draw(canvas, 18, null, left + 38, top + 70);
                // Buy price is the entry's value field 3 times buyCount. It is recomputed while
                // painting, and handleBuyKey charges the last value computed. The amount turns
                // grey when the price is more than the current money.
                buyPrice = ItemUtil.getValue(curseBank.selectedEntry(), 3) * buyCount;
                canvas.drawNumber(buyCount, numberImages[3], 0, 6, 11, left + 38 + 66, top + 70 + 16, 17);
                canvas.setColor(255, 255, 255);
                ArrayLoader.drawText(canvas, shopText[2], left + 38 + 10, top + 70 + 40, 0);
                // The total turns grey when it is more than the money on hand, which is the case
                // handleBuyKey refuses.
                if (buyPrice > ItemTable.money) {
                    canvas.setColor(150, 150, 150);
                } else {
                    canvas.setColor(255, 255, 255);
                }
                ArrayLoader.drawNumber(canvas, buyPrice, left + 38 + 50, top + 70 + 40, 6, false);
                break;
            case 2:
                ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                canvas.setColor(255, 255, 255);
                ArrayLoader.drawText(canvas, shopText[4], (GameState.screenWidth - 128 >> 1) + 50,
                        (GameState.screenHeight - 60 >> 1) + 15, 1 | 0x10);
                break;
            case 3:
                ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
                canvas.setColor(255, 255, 255);
                ArrayLoader.drawText(canvas, shopText[5], (GameState.screenWidth - 128 >> 1) + 50,
                        (GameState.screenHeight - 60 >> 1) + 15, 1 | 0x10);
                break;
            default:
                break;
        }
        if (GameController.swapSoftKeys) {
            ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
            ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
        } else {
            ui.draw(canvas, 43, null, 0, GameState.screenHeight - 20);
            ui.draw(canvas, 37, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
        }
    }

    /**
     * Buying charges the buyPrice computed by the last paint. A refusal for lack of money counts
     * in failedBuys; acknowledging the third or a later refusal while loadState is nonzero clears
     * the count and opens the reward 4 dialog. Key 13 closes any dialog stage.
     */
    public void handleBuyKey(int keyCode) {
        if (keyCode == 14 || keyCode == 0) {
            switch (buyState) {
                case 0:
                    curseBank.moveUp(curseBank.columns);
                    GameController.textBox.reset();
                    break;
                case 1:
                    if (buyCount != 1) {
                        buyCount--;
                    }
                    break;
                default:
                    break;
            }
        } else if (keyCode == 15 || keyCode == 1) {
            switch (buyState) {
                case 0:
                    curseBank.moveDown(curseBank.columns);
                    GameController.textBox.reset();
                    break;
                case 1:
                    if (buyCount != 99) {
                        buyCount++;
                    }
                    break;
                default:
                    break;
            }
        } else if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
            switch (buyState) {
                case 0:
                    buyState = 1;
                    buyCount = 1;
                    break;
                case 1:
                    if (ItemTable.money >= buyPrice) {
                        ItemTable.money -= buyPrice;
                        itemBank.add(curseBank.selectedEntry(), buyCount);
                        // MissionStore hears one onItemBought per unit, so buying 3 reports three
                        // times.
                        for (int i = 0; i < buyCount; i++) {
                            MissionStore.onItemBought(curseBank.selectedEntry());
                        }
                        buyState = 2;
                        buyPrice = 0;
                        buyCount = 1;
                        break;
                    }
                    buyState = 3;
                    failedBuys++;
                    buyPrice = 0;
                    buyCount = 1;
                    break;
                case 2:
                    buyState = 0;
                    break;
                case 3:
                    if (failedBuys > 2 && GameLoader.loadState != 0) {
                        failedBuys = 0;
                        buyState = 0;
                        pendingReward = 4;
                        finishDialog();
                        break;
                    }
                    buyState = 0;
                    break;
                default:
                    break;
            }
        } else if (keyCode == 13) {
            switch (buyState) {
                case 1:
                    buyState = 0;
                    break;
                case 2:
                    buyState = 0;
                    break;
                case 3:
                    buyState = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws and moves each floating text at its world position minus the camera. Kind 1 uses the
     * large digits and rises 4 pixels a frame, kind 2 shows cue 9, and others use small digits.
     * Direction 0 drifts 2 pixels right per frame and direction 2 drifts 2 left. A text whose
     * value is 0 is drawn as cue line kind at a fixed screen spot.
     */
    public void paintFloatingTexts(Canvas2 canvas) {
        canvas.setColor(255, 0, 0);
        for (int i = 0; i < floatingTexts.size(); i++) {
            FloatText text = (FloatText) floatingTexts.elementAt(i);
            if (text.value != 0) {
                if (text.kind == 1) {
                    canvas.drawNumber(text.value, numberImages[0], 10, 19, 22, text.x - BitMasks.getCameraX(), text.y - BitMasks.getCameraY(), 17);
                } else if (text.kind == 2) {
                    canvas.setColor(255, 255, 0);
                    ArrayLoader.drawText(canvas, cueText[9], text.x - BitMasks.getCameraX() - 30, text.y - BitMasks.getCameraY(), 0);
                } else {
                    canvas.drawNumber(text.value, numberImages[1], 10, 9, 11, text.x - BitMasks.getCameraX(), text.y - BitMasks.getCameraY(), 17);
                }
                if (text.direction == 0) {
                    text.x += 2;
                } else if (text.direction == 2) {
                    text.x -= 2;
                }
                if (text.kind == 1) {
                    text.y -= 4;
                } else {
                    text.y -= 2;
                }
            } else {
                canvas.setColor(255, 255, 0);
                ArrayLoader.drawText(canvas, cueText[text.kind], 5, 80, 0);
            }
            text.age++;
            if (text.age > 20) {
                // removeElementAt(i--) keeps the loop on the element that slid into this slot, so
                // none is skipped.
                floatingTexts.removeElementAt(i--);
            }
        }
        // Messages stack 18 pixels apart, so the third is drawn at y 80 + 2 * 18 = 116. Only
        // value-0 entries are drawn, but every entry is aged.
        for (int i = 0; i < messages.size(); i++) {
            FloatText text = (FloatText) messages.elementAt(i);
            if (text.value == 0) {
                canvas.setColor(255, 255, 0);
                ArrayLoader.drawText(canvas, cueText[text.kind], 5, 80 + i * 18, 0);
            }
            text.age++;
            if (text.age > 20) {
                messages.removeElementAt(i--);
            }
        }
    }

    public void resetHint() {
        hintTimer = 0;
        hintState = 0;
        hintVisible = true;
        hintShown = false;
        hintDone = false;
        hintCounter = 0;
    }

    public void paintHint(Canvas2 canvas) {
        if (hintVisible) {
            canvas.setColor(16776960);
            ArrayLoader.drawText(canvas, cueText[11], GameState.screenWidth - cueText[11].length * 15, 40, 0);
        }
    }

    /**
     * Certain scenes show the hint until GameEventHandler.killCount reaches that scene's
     * threshold; in scene 16, for example, it shows until the 17th kill. Scene 10 also needs
     * triggeredFlags[5]. Nothing shows while paused or during a wipe or bar.
     */
    public void paintHintIfNeeded(Canvas2 canvas) {
        if (!GameLogic.paused && !GameCanvas.barActive && !GameCanvas.wipeActive) {
            if (GameState.sceneManager.getSceneX() == 10) {
                if (GameEventHandler.killCount < 10 && GameLogic.triggeredFlags[5]) {
                    paintHint(canvas);
                }
            } else if (GameState.sceneManager.getSceneX() == 12) {
                if (GameEventHandler.killCount < 11) {
                    paintHint(canvas);
                }
            } else if (GameState.sceneManager.getSceneX() == 16) {
                if (GameEventHandler.killCount < 17) {
                    paintHint(canvas);
                }
            } else if (GameState.sceneManager.getSceneX() == 20) {
                if (GameEventHandler.killCount < 8) {
                    paintHint(canvas);
                }
            } else if (GameState.sceneManager.getSceneX() == 25) {
                if (GameEventHandler.killCount < 10) {
                    paintHint(canvas);
                }
            } else if (GameState.sceneManager.getSceneX() == 28) {
                if (GameEventHandler.killCount < 9) {
                    paintHint(canvas);
                }
            } else if (GameState.sceneManager.getSceneX() == 33) {
                if (GameEventHandler.killCount < 11) {
                    paintHint(canvas);
                }
            } else if (GameState.sceneManager.getSceneX() == 37 && GameEventHandler.killCount < 11) {
                paintHint(canvas);
            }
        }
    }

    /**
     * The star effect is shared with the drama scenes, so drawMode is set each frame before
     * drawing. Type 0 draws nothing.
     */
    public void paintWeather(Canvas2 canvas) {
        switch (weatherType) {
            case 0:
                weatherName = "\u6674\u5929";
                break;
            case 1:
                Effects.drawMode = 0;
                Effects.drawStars(canvas, GameState.screenWidth, GameState.screenHeight);
                weatherName = "\u6a31\u82b1";
                break;
            case 2:
                Effects.drawMode = 1;
                Effects.drawStars(canvas, GameState.screenWidth, GameState.screenHeight);
                weatherName = "\u767d\u96ea";
                break;
            case 3:
                Effects.drawRain(canvas, GameState.screenWidth, GameState.screenHeight);
                weatherName = "\u66b4\u96e8";
                break;
            default:
                break;
        }
    }

    /**
     * After a scene loads, sets levelPower and restores layer-1 actors to match saved progress. An
     * actor whose tag is tied to a set defeated or event flag of this scene is put into action 1,
     * and for event flags its partner tag is hidden. Each actor then gets its stats for
     * levelPower; for example scene 20 gives levelPower 4, and a type-4 actor there gets 15 * 4 =
     * 60 in column 4.
     */
    public void setupSceneActors() {
        if (GameState.sceneManager.getSceneX() < 7) {
            levelPower = 1;
        } else if (GameState.sceneManager.getSceneX() < 15) {
            levelPower = 2;
        } else if (GameState.sceneManager.getSceneX() < 24) {
            levelPower = 4;
        } else if (GameState.sceneManager.getSceneX() < 32) {
            levelPower = 6;
        } else if (GameState.sceneManager.getSceneX() < 41) {
            levelPower = 8;
        }
        System.out.println(new StringBuffer().append("LV=============").append(levelPower).toString());
        for (int i = 0; i < GameState.actors.getCount(1); i++) {
            if (GameState.sceneManager.getSceneX() == 2) {
                if (GameState.actors.getTag(1, i) == 1 && defeatedFlags[0]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 3) {
                if (GameState.actors.getTag(1, i) == 2 && defeatedFlags[1]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 4) {
                // Scene 4 goes by slot position rather than by tag: with eventFlags[0] set, slot 1
                // is hidden and slot 2 is put into action 1.
                if (eventFlags[0]) {
                    if (i == 1) {
                        GameState.actors.setHidden(1, i, true);
                    } else if (i == 2) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                }
            } else if (GameState.sceneManager.getSceneX() == 5) {
                if (GameState.actors.getTag(1, i) == 3) {
                    if (defeatedFlags[2]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 4) {
                    if (defeatedFlags[3]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 5 && defeatedFlags[4]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 8) {
                // Event pairs follow a pattern: eventFlags[k] puts tag 50 + k into action 1 and
                // hides tag 100 + k. Here flag 1 affects tags 51 and 101.
                if (eventFlags[1]) {
                    if (GameState.actors.getTag(1, i) == 51) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 101) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (eventFlags[2]) {
                    if (GameState.actors.getTag(1, i) == 52) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 102) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 6) {
                    if (defeatedFlags[5]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 7) {
                    if (defeatedFlags[6]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 8 && defeatedFlags[7]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 9) {
                if (GameState.actors.getTag(1, i) == 9 && defeatedFlags[8]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 10) {
                if (eventFlags[3]) {
                    if (GameState.actors.getTag(1, i) == 53) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 103) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 10) {
                    if (defeatedFlags[9]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 11) {
                    if (defeatedFlags[10]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 12 && defeatedFlags[11]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 11) {
                if (eventFlags[4]) {
                    if (GameState.actors.getTag(1, i) == 54) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 104) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 13 && defeatedFlags[12]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 12) {
                if (eventFlags[5]) {
                    if (GameState.actors.getTag(1, i) == 55) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 105) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
            } else if (GameState.sceneManager.getSceneX() == 13) {
                if (eventFlags[6]) {
                    if (GameState.actors.getTag(1, i) == 56) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 106) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 14 && defeatedFlags[13]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 16) {
                if (eventFlags[7]) {
                    if (GameState.actors.getTag(1, i) == 57) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 107) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 15 && defeatedFlags[14]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 17) {
                if (eventFlags[8]) {
                    if (GameState.actors.getTag(1, i) == 58) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 108) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 16) {
                    if (defeatedFlags[15]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 17 && defeatedFlags[16]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 18) {
                if (GameState.actors.getTag(1, i) == 18 && defeatedFlags[17]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 20) {
                if (GameState.actors.getTag(1, i) == 19 && defeatedFlags[18]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 25) {
                if (eventFlags[9]) {
                    if (GameState.actors.getTag(1, i) == 59) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 109) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 20 && defeatedFlags[19]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 26) {
                if (GameState.actors.getTag(1, i) == 21) {
                    if (defeatedFlags[20]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 22 && defeatedFlags[21]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 28) {
                if (eventFlags[10]) {
                    if (GameState.actors.getTag(1, i) == 60) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 110) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 23 && defeatedFlags[22]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 29) {
                if (GameState.actors.getTag(1, i) == 24 && defeatedFlags[23]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 33) {
                if (eventFlags[11]) {
                    if (GameState.actors.getTag(1, i) == 61) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 111) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 25) {
                    if (defeatedFlags[24]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 26 && defeatedFlags[25]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            } else if (GameState.sceneManager.getSceneX() == 34) {
                // In scene 34 only the first set flag among eventFlags 12 to 15 is applied, so at
                // most one pair changes.
                if (eventFlags[12]) {
                    if (GameState.actors.getTag(1, i) == 62) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 112) {
                        GameState.actors.setHidden(1, i, true);
                    }
                } else if (eventFlags[13]) {
                    if (GameState.actors.getTag(1, i) == 63) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 113) {
                        GameState.actors.setHidden(1, i, true);
                    }
                } else if (eventFlags[14]) {
                    if (GameState.actors.getTag(1, i) == 64) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 114) {
                        GameState.actors.setHidden(1, i, true);
                    }
                } else if (eventFlags[15]) {
                    if (GameState.actors.getTag(1, i) == 65) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    } else if (GameState.actors.getTag(1, i) == 115) {
                        GameState.actors.setHidden(1, i, true);
                    }
                }
                if (GameState.actors.getTag(1, i) == 27) {
                    if (defeatedFlags[26]) {
                        GameState.actors.setAction(1, i, (byte) 1);
                    }
                } else if (GameState.actors.getTag(1, i) == 28 && defeatedFlags[27]) {
                    GameState.actors.setAction(1, i, (byte) 1);
                }
            }
            // Stats are applied to every layer-1 actor, whatever the scene.
            applyNpcStats(i, levelPower);
        }
    }

    /**
     * Writes six stat columns for layer-1 slot index according to the actor's type. Types 3 to 6
     * scale columns 1 and 2, column 5, and for types 4 to 6 column 4, with level; for example type
     * 5 at level 2 gets 0, 400, 400, 1, 20, 20. Types 7 to 9 use fixed values, and types 45 and 51
     * set only column 2, to 200 or 300, with the rest 0. Any other type leaves its row unchanged.
     */
    public static void applyNpcStats(int index, int level) {
        if (GameState.actors.getType(1, index) == 51) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 0;
            npcStats[index][2] = 300;
            npcStats[index][3] = 0;
            npcStats[index][4] = 0;
            npcStats[index][5] = 0;
        } else if (GameState.actors.getType(1, index) == 45) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 0;
            npcStats[index][2] = 200;
            npcStats[index][3] = 0;
            npcStats[index][4] = 0;
            npcStats[index][5] = 0;
        } else if (GameState.actors.getType(1, index) == 3) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 100 * level;
            npcStats[index][2] = 100 * level;
            npcStats[index][3] = 1;
            npcStats[index][4] = 10;
            npcStats[index][5] = 3 * level;
        } else if (GameState.actors.getType(1, index) == 4) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 100 * level;
            npcStats[index][2] = 100 * level;
            npcStats[index][3] = 1;
            npcStats[index][4] = 15 * level;
            npcStats[index][5] = 5 * level;
        } else if (GameState.actors.getType(1, index) == 5) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 200 * level;
            npcStats[index][2] = 200 * level;
            npcStats[index][3] = 1;
            npcStats[index][4] = 10 * level;
            npcStats[index][5] = 10 * level;
        } else if (GameState.actors.getType(1, index) == 6) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 250 * level;
            npcStats[index][2] = 250 * level;
            npcStats[index][3] = 1;
            npcStats[index][4] = 10 * level;
            npcStats[index][5] = 10 * level;
        } else if (GameState.actors.getType(1, index) == 7) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 10000;
            npcStats[index][2] = 10000;
            npcStats[index][3] = 50;
            npcStats[index][4] = 0;
            npcStats[index][5] = 100;
        } else if (GameState.actors.getType(1, index) == 8) {
            npcStats[index][0] = 0;
            npcStats[index][1] = 40000;
            npcStats[index][2] = 40000;
            npcStats[index][3] = 80;
            npcStats[index][4] = 0;
            npcStats[index][5] = 150;
        } else if (GameState.actors.getType(1, index) == 9) {
            // Type 9's values depend on the scene: scene 0, scene 22, or any other.
            if (GameState.sceneManager.getSceneX() == 0) {
                npcStats[index][0] = 0;
                npcStats[index][1] = 100000;
                npcStats[index][2] = 100000;
                npcStats[index][3] = 100;
                npcStats[index][4] = 0;
                npcStats[index][5] = 100;
            } else if (GameState.sceneManager.getSceneX() == 22) {
                npcStats[index][0] = 0;
                npcStats[index][1] = 25000;
                npcStats[index][2] = 25000;
                npcStats[index][3] = 100;
                npcStats[index][4] = 0;
                npcStats[index][5] = 150;
            } else {
                npcStats[index][0] = 0;
                npcStats[index][1] = 100000;
                npcStats[index][2] = 100000;
                npcStats[index][3] = 100;
                npcStats[index][4] = 0;
                npcStats[index][5] = 300;
            }
        }
    }

    public void clearSceneName() {
        sceneNames = null;
        sceneNameTimer = 0;
        System.gc();
    }

    /**
     * Only scenes below 7 get a title in the text box. Other scenes still set showingSceneName, so
     * paintSceneName just counts down and hides.
     */
    public void loadSceneName() {
        sceneNames = ArrayLoader.load("/string/sceneName.str");
        sceneNameTimer = 0;
        showingSceneName = true;
        if (GameState.sceneManager.getSceneX() < 7) {
            GameController.textBox.reset();
            GameController.textBox.setText(sceneNames[GameState.sceneManager.getSceneX()], GameState.screenWidth, GameState.screenHeight, true, 0);
        }
    }

    /**
     * Centres the title using its length minus 2 characters of textBox.charWidth, adds
     * MathUtil.random(2) of horizontal jitter, and raises it one pixel every two frames. Once the
     * timer passes 50 it hides the title and drops the names.
     */
    public void paintSceneName(Canvas2 canvas) {
        if (!showingSceneName) {
            return;
        }
        if (GameState.sceneManager.getSceneX() < 7) {
            GameController.textBox.draw(canvas,
                    (GameState.screenWidth - (sceneNames[GameState.sceneManager.getSceneX()].length - 2) * GameController.textBox.charWidth() >> 1)
                            + MathUtil.random(2),
                    (GameState.screenHeight - GameController.textBox.lineHeight() >> 1) - (sceneNameTimer >> 1));
        }
        sceneNameTimer++;
        if (sceneNameTimer > 50) {
            showingSceneName = false;
            GameController.textBox.reset();
            clearSceneName();
        }
    }

    /**
     * The count stays solid until comboTimer passes 80, then shows only on frames where comboTimer
     * mod 4 is 0 or 1. At 100 the best combo is recorded and the combo ends. Nothing advances
     * while paused.
     */
    public void paintCombo(Canvas2 canvas) {
        if (GameLogic.paused) {
            return;
        }
        if (comboCount > 0) {
            if (comboTimer > 80) {
                if (comboTimer % 4 == 0 || comboTimer % 4 == 1) {
                    canvas.drawNumber(comboCount, numberImages[5], 0, 18, 29, GameState.screenWidth - 40, 60, 24);
                    canvas.drawFrame(numberImages[5], 10, GameState.screenWidth - 39, 60, 0);
                }
            } else {
                canvas.drawNumber(comboCount, numberImages[5], 0, 18, 29, GameState.screenWidth - 40, 60, 24);
                canvas.drawFrame(numberImages[5], 10, GameState.screenWidth - 39, 60, 0);
            }
            comboTimer++;
            if (comboTimer >= 100) {
                if (GameLogic.stats[GameLogic.maxCombo] < comboCount) {
                    GameLogic.stats[GameLogic.maxCombo] = comboCount;
                }
                comboTimer = 0;
                comboCount = 0;
            }
        }
    }

    /**
     * Called on each scene entry. A running combo is recorded as maxCombo before it is cleared, so
     * a combo cut short by a scene change still counts.
     */
    public static void resetBattle() {
        bossBarVisible = false;
        bossType = 0;
        bossHp = 0;
        bossHpMax = 0;
        bossBarTimer = 0;
        if (GameLogic.stats[GameLogic.maxCombo] < comboCount) {
            GameLogic.stats[GameLogic.maxCombo] = comboCount;
        }
        comboTimer = 0;
        comboCount = 0;
    }

    /**
     * Types 3 to 6 draw a 35-pixel bar and types 7 to 9 a 75-pixel one, each clipped to bossHp /
     * bossHpMax; for example type 8 with 30000 of 40000 left fills 75 * 30000 / 40000 = 56 pixels.
     * Past timer 80 the bar blinks, and at 100 it hides. bossHpMax must be nonzero while the bar
     * is visible.
     */
    public void paintBossBar(Canvas2 canvas) {
        if (bossBarVisible && !GameLogic.paused) {
            if (bossBarTimer > 80) {
                if (bossBarTimer % 4 == 0 || bossBarTimer % 4 == 1) {
                    switch (bossType) {
                        case 3:
                            ui.draw(canvas, 23, null, 0, 40);
                            canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                            canvas.setColor(16711680);
                            canvas.fillRect(25, 59, 35, 2);
                            break;
                        case 4:
                            ui.draw(canvas, 22, null, 0, 40);
                            canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                            canvas.setColor(16711680);
                            canvas.fillRect(25, 59, 35, 2);
                            break;
                        case 5:
                            ui.draw(canvas, 24, null, 0, 40);
                            canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                            canvas.setColor(16711680);
                            canvas.fillRect(25, 59, 35, 2);
                            break;
                        case 6:
                            ui.draw(canvas, 25, null, 0, 40);
                            canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                            canvas.setColor(16711680);
                            canvas.fillRect(25, 59, 35, 2);
                            break;
                        case 7:
                            ui.draw(canvas, 26, null, 0, 40);
                            canvas.setClip(25, 59, 75 * bossHp / bossHpMax, 2);
                            canvas.setColor(16711680);
                            canvas.fillRect(25, 59, 75, 2);
                            break;
                        case 8:
                            ui.draw(canvas, 27, null, 0, 40);
                            canvas.setClip(25, 59, 75 * bossHp / bossHpMax, 2);
                            canvas.setColor(16711680);
                            canvas.fillRect(25, 59, 75, 2);
                            break;
                        case 9:
                            ui.draw(canvas, 28, null, 0, 40);
                            canvas.setClip(25, 59, 75 * bossHp / bossHpMax, 2);
                            canvas.setColor(16711680);
                            canvas.fillRect(25, 59, 75, 2);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                switch (bossType) {
                    case 3:
                        ui.draw(canvas, 23, null, 0, 40);
                        canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                        canvas.setColor(16711680);
                        canvas.fillRect(25, 59, 35, 2);
                        break;
                    case 4:
                        ui.draw(canvas, 22, null, 0, 40);
                        canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                        canvas.setColor(16711680);
                        canvas.fillRect(25, 59, 35, 2);
                        break;
                    case 5:
                        ui.draw(canvas, 24, null, 0, 40);
                        canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                        canvas.setColor(16711680);
                        canvas.fillRect(25, 59, 35, 2);
                        break;
                    case 6:
                        ui.draw(canvas, 25, null, 0, 40);
                        canvas.setClip(25, 59, 35 * bossHp / bossHpMax, 2);
                        canvas.setColor(16711680);
                        canvas.fillRect(25, 59, 35, 2);
                        break;
                    case 7:
                        ui.draw(canvas, 26, null, 0, 40);
                        canvas.setClip(25, 59, 75 * bossHp / bossHpMax, 2);
                        canvas.setColor(16711680);
                        canvas.fillRect(25, 59, 75, 2);
                        break;
                    case 8:
                        ui.draw(canvas, 27, null, 0, 40);
                        canvas.setClip(25, 59, 75 * bossHp / bossHpMax, 2);
                        canvas.setColor(16711680);
                        canvas.fillRect(25, 59, 75, 2);
                        break;
                    case 9:
                        ui.draw(canvas, 28, null, 0, 40);
                        canvas.setClip(25, 59, 75 * bossHp / bossHpMax, 2);
                        canvas.setColor(16711680);
                        canvas.fillRect(25, 59, 75, 2);
                        break;
                    default:
                        break;
                }
            }
            canvas.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            // the big bosses keep their bar on screen until the blinking phase starts elsewhere
            if (bossType != 7 && bossType != 8 && bossType != 9 || bossBarTimer > 80) {
                bossBarTimer++;
            }
            if (bossBarTimer >= 100) {
                bossBarVisible = false;
                bossBarTimer = 0;
            }
        }
    }

    /**
     * Sets freeze value 1 on all five actor layers. setScene calls it for every scene except play,
     * and advanceDialog calls it when the popup opens.
     */
    public static void restoreRoute() {
        GameState.actors.setFrozen(0, (byte) 1);
        GameState.actors.setFrozen(1, (byte) 1);
        GameState.actors.setFrozen(2, (byte) 1);
        GameState.actors.setFrozen(3, (byte) 1);
        GameState.actors.setFrozen(4, (byte) 1);
    }

    /**
     * Sets freeze value 0 on all five layers and normalises the player's action: 1 becomes 0, and
     * 4 or 34 become 33. Those are the two actions in which handleMainKey lets panels open.
     */
    public static void setAllRoutesOff() {
        GameState.actors.setFrozen(0, (byte) 0);
        GameState.actors.setFrozen(1, (byte) 0);
        GameState.actors.setFrozen(2, (byte) 0);
        GameState.actors.setFrozen(3, (byte) 0);
        GameState.actors.setFrozen(4, (byte) 0);
        if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 1) {
            GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
        } else if (GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 4
                || GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex) == 34) {
            GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 33);
        }
    }

    /**
     * Scene 0 plays menu.mid, scenes 1 to 6 and 24 to 31 play game0.mid, and every other scene
     * plays game1.mid.
     */
    public void playMusicForScene(int sceneId) {
        if (sceneId == 0) {
            TitleScreen.playMusic("/menu.mid");
        } else if (sceneId != 1 && sceneId != 2 && sceneId != 3 && sceneId != 4 && sceneId != 5 && sceneId != 6 && sceneId != 24
                && sceneId != 25 && sceneId != 26 && sceneId != 27 && sceneId != 28 && sceneId != 29 && sceneId != 30
                && sceneId != 31) {
            TitleScreen.playMusic("/game1.mid");
        } else {
            TitleScreen.playMusic("/game0.mid");
        }
    }

    /**
     * Five fixed maps cover the scene groups up to 6, 7 to 14, 15 to 23, 24 to 31 and 32 to 39.
     * mapIndex is the scene's offset within its group, so scene 17 gives 17 - 15 = 2. Scenes from
     * 40 on keep the previous layout. Room kinds 0 and 1 and marker kinds 1 to 3 pick colours in
     * paintMap.
     */
    public void setMapLayout(int sceneId) {
        if (sceneId <= 6) {
            mapIndex = sceneId - 1;
            mapSize = new int[]{232, 80};
            mapRooms = new int[][]{{16, 41, 24, 16, 0}, {40, 41, 36, 16, 0}, {77, 41, 48, 16, 0}, {126, 34, 60, 22, 0},
                    {149, 17, 36, 16, 0}, {187, 41, 24, 16, 0}};
            mapMarkers = new int[][]{{47, 46, 3, 3, 1}, {119, 46, 3, 3, 1}, {150, 22, 3, 3, 1}, {176, 28, 3, 3, 1},
                    {181, 24, 3, 3, 1}, {116, 52, 3, 3, 2}};
            mapPositions = new int[][]{{27, 49, 3, 3, 0}, {60, 49, 3, 3, 0}, {101, 49, 3, 3, 0}, {160, 49, 3, 3, 0},
                    {167, 25, 3, 3, 0}, {197, 49, 3, 3, 0}};
        } else if (sceneId <= 14) {
            mapIndex = sceneId - 7;
            mapSize = new int[]{192, 128};
            mapRooms = new int[][]{{7, 18, 40, 11, 0}, {32, 30, 30, 16, 0}, {46, 47, 32, 16, 0}, {54, 64, 24, 11, 0},
                    {79, 55, 32, 16, 0}, {112, 47, 34, 15, 0}, {131, 30, 30, 16, 0}, {152, 18, 16, 11, 1}};
            mapMarkers = new int[][]{{33, 35, 3, 3, 1}, {52, 34, 3, 3, 1}, {55, 31, 3, 3, 1}, {75, 57, 3, 3, 1},
                    {55, 72, 3, 3, 1}, {75, 67, 3, 3, 1}, {75, 72, 3, 3, 1}, {81, 62, 3, 3, 1}, {132, 41, 3, 3, 1},
                    {50, 57, 3, 3, 2}, {51, 38, 3, 3, 3}, {135, 34, 3, 3, 3}};
            mapPositions = new int[][]{{27, 25, 3, 3, 0}, {47, 40, 3, 3, 0}, {61, 57, 3, 3, 0}, {65, 70, 3, 3, 0},
                    {94, 62, 3, 3, 0}, {129, 55, 3, 3, 0}, {146, 41, 3, 3, 0}, {159, 26, 3, 3, 0}};
        } else if (sceneId <= 23) {
            mapIndex = sceneId - 15;
            mapSize = new int[]{249, 96};
            mapRooms = new int[][]{{18, 66, 24, 11, 0}, {42, 60, 32, 16, 0}, {75, 60, 40, 16, 0}, {116, 60, 32, 16, 0},
                    {149, 60, 32, 16, 0}, {170, 29, 11, 30, 0}, {170, 18, 24, 11, 0}, {194, 18, 20, 11, 0},
                    {214, 18, 16, 16, 1}};
            mapMarkers = new int[][]{{44, 73, 3, 3, 1}, {78, 69, 3, 3, 1}, {111, 73, 3, 3, 1}, {118, 68, 3, 3, 1},
                    {178, 49, 3, 3, 1}, {81, 72, 3, 3, 2}, {172, 53, 3, 3, 2}, {151, 69, 3, 3, 3}};
            mapPositions = new int[][]{{30, 72, 3, 3, 0}, {56, 69, 3, 3, 0}, {95, 69, 3, 3, 0}, {132, 69, 3, 3, 0},
                    {164, 69, 3, 3, 0}, {175, 43, 3, 3, 0}, {182, 22, 3, 3, 0}, {204, 22, 3, 3, 0}, {222, 25, 3, 3, 0}};
        } else if (sceneId <= 31) {
            mapIndex = sceneId - 24;
            mapSize = new int[]{224, 65};
            mapRooms = new int[][]{{20, 21, 24, 14, 0}, {45, 19, 32, 16, 0}, {61, 35, 32, 18, 0}, {77, 53, 32, 16, 0},
                    {110, 53, 32, 16, 0}, {127, 36, 32, 16, 0}, {144, 19, 32, 16, 0}, {176, 19, 16, 16, 1}};
            mapMarkers = new int[][]{{73, 23, 3, 3, 1}, {90, 40, 3, 3, 1}, {78, 48, 3, 3, 1}, {127, 65, 3, 3, 1},
                    {150, 42, 3, 3, 1}, {69, 48, 3, 3, 2}, {138, 48, 3, 3, 2}, {90, 65, 3, 3, 3}, {155, 40, 3, 3, 3}};
            mapPositions = new int[][]{{30, 27, 3, 3, 0}, {58, 27, 3, 3, 0}, {75, 43, 3, 3, 0}, {90, 60, 3, 3, 0},
                    {124, 60, 3, 3, 0}, {142, 43, 3, 3, 0}, {157, 27, 3, 3, 0}, {183, 27, 3, 3, 0}};
        } else if (sceneId <= 39) {
            mapIndex = sceneId - 32;
            mapSize = new int[]{208, 73};
            mapRooms = new int[][]{{22, 14, 21, 11, 0}, {33, 25, 32, 16, 0}, {66, 30, 32, 11, 0}, {86, 41, 26, 16, 0},
                    {112, 41, 24, 16, 0}, {124, 25, 32, 16, 0}, {144, 13, 24, 11, 0}, {168, 13, 19, 11, 1}};
            mapMarkers = new int[][]{{61, 29, 3, 3, 1}, {61, 34, 3, 3, 1}, {84, 35, 3, 3, 1}, {94, 35, 3, 3, 1},
                    {88, 48, 3, 3, 1}, {113, 43, 3, 3, 1}, {132, 32, 3, 3, 1}, {151, 36, 3, 3, 1}, {53, 32, 3, 3, 2},
                    {113, 48, 3, 3, 2}, {108, 45, 3, 3, 3}, {128, 28, 3, 3, 3}};
            mapPositions = new int[][]{{31, 18, 3, 3, 0}, {47, 33, 3, 3, 0}, {80, 35, 3, 3, 0}, {98, 49, 3, 3, 0},
                    {123, 49, 3, 3, 0}, {138, 33, 3, 3, 0}, {154, 18, 3, 3, 0}, {177, 18, 3, 3, 0}};
        }
    }

    /**
     * Rooms and markers are offset by the panel position minus mapScrollX but plus mapScrollY.
     * Everything is clipped to the view window. This scene's position marker blinks on ticks where
     * frameTick mod 4 is 0 or 1, and moveMap then applies the held keys for the next frame.
     */
    public void paintMap(Canvas2 canvas) {
        int frameX = 70;
        int frameY = 20;
        int insetX = 30;
        int insetY = 50;
        ui.draw(canvas, 19, null, frameX, frameY);
        canvas.setClip(frameX + insetX, frameY + insetY, viewWidth, viewHeight);
        for (int i = 0; i < mapRooms.length; i++) {
            if (mapRooms[i][4] == 0) {
                canvas.setColor(4149182);
            } else {
                canvas.setColor(9868950);
            }
            canvas.fillRect(frameX + insetX - mapScrollX + mapRooms[i][0], frameY + insetY + mapScrollY + mapRooms[i][1], mapRooms[i][2],
                    mapRooms[i][3]);
            canvas.setColor(16777215);
            canvas.drawRect(frameX + insetX - mapScrollX + mapRooms[i][0], frameY + insetY + mapScrollY + mapRooms[i][1], mapRooms[i][2],
                    mapRooms[i][3]);
        }
        for (int i = 0; i < mapMarkers.length; i++) {
            if (mapMarkers[i][4] == 1) {
                canvas.setColor(16771584);
            } else if (mapMarkers[i][4] == 2) {
                canvas.setColor(16711935);
            } else if (mapMarkers[i][4] == 3) {
                canvas.setColor(65280);
            }
            canvas.fillRect(frameX + insetX - mapScrollX + mapMarkers[i][0], frameY + insetY + mapScrollY + mapMarkers[i][1],
                    mapMarkers[i][2], mapMarkers[i][3]);
        }
        canvas.setColor(255, 0, 0);
        // The game scene's clock tick stands still here, so the map advances it for the blink.
        frameTick = (byte) ((frameTick + 1) % 15);
        if (frameTick % 4 == 0 || frameTick % 4 == 1) {
            canvas.fillRect(frameX + insetX - mapScrollX + mapPositions[mapIndex][0], frameY + insetY + mapScrollY + mapPositions[mapIndex][1],
                    mapPositions[mapIndex][2], mapPositions[mapIndex][3]);
        }
        moveMap();
    }

    /**
     * Presses set the held scroll flags, and key 13 or 10 returns to play.
     */
    public void handleMapKey(int keyCode) {
        if (keyCode == 14 || keyCode == 0) {
            mapKeys[1] = true;
        } else if (keyCode == 15 || keyCode == 1) {
            mapKeys[0] = true;
        } else if (keyCode == 16 || keyCode == 2) {
            mapKeys[2] = true;
        } else if (keyCode == 17 || keyCode == 3) {
            mapKeys[3] = true;
        } else if (keyCode != 18 && keyCode != 4 && keyCode != 12 && (keyCode == 13 || keyCode == 10)) {
            setScene(SCENE_GAME);
        }
    }

    public void releaseMapKey(int keyCode) {
        if (keyCode == 14 || keyCode == 0) {
            mapKeys[1] = false;
        } else if (keyCode == 15 || keyCode == 1) {
            mapKeys[0] = false;
        } else if (keyCode == 16 || keyCode == 2) {
            mapKeys[2] = false;
        } else if (keyCode == 17 || keyCode == 3) {
            mapKeys[3] = false;
        }
    }

    public void repeatMapKey(int keyCode) {
        if (keyCode == 14 || keyCode == 0) {
            mapKeys[1] = true;
        } else if (keyCode == 15 || keyCode == 1) {
            mapKeys[0] = true;
        } else if (keyCode == 16 || keyCode == 2) {
            mapKeys[2] = true;
        } else if (keyCode == 17 || keyCode == 3) {
            mapKeys[3] = true;
        }
    }

    /**
     * Moves 4 pixels per frame in one direction only, checked in the order of mapKeys indexes 0 to
     * 3. Each limit is snapped to once passed: on a 128-high map, mapScrollY goes from 36 to 40
     * and is set back to 128 - 90 = 38 on the next frame.
     */
    public void moveMap() {
        if (mapKeys[0]) {
            if (mapScrollY < mapSize[1] - viewHeight) {
                mapScrollY += 4;
            } else {
                mapScrollY = mapSize[1] - viewHeight;
            }
        } else if (mapKeys[1]) {
            if (mapScrollY > 0) {
                mapScrollY -= 4;
            } else {
                mapScrollY = 0;
            }
        } else if (mapKeys[2]) {
            if (mapScrollX > 0) {
                mapScrollX -= 4;
            } else {
                mapScrollX = 0;
            }
        } else if (mapKeys[3]) {
            if (mapScrollX < mapSize[0] - viewWidth) {
                mapScrollX += 4;
            } else {
                mapScrollX = mapSize[0] - viewWidth;
            }
        }
    }

    /**
     * The settings record holds four bytes, in the order loadSettings reads them.
     */
    public static void saveSettings() {
        SaveStore.create("XXGSMS", 4);
        SaveStore.writeByte(soundEnabled ? 0 : 1);
        SaveStore.writeByte(vibrateEnabled ? 0 : 1);
        SaveStore.writeByte(cheatUnlocked ? 0 : 1);
        SaveStore.writeByte(cheatHealth ? 0 : 1);
        SaveStore.close();
    }

    /**
     * Any byte other than 0 reads back as false.
     */
    public void loadSettings() {
        SaveStore.open("XXGSMS");
        soundEnabled = SaveStore.readByte() == 0;
        vibrateEnabled = SaveStore.readByte() == 0;
        cheatUnlocked = SaveStore.readByte() == 0;
        cheatHealth = SaveStore.readByte() == 0;
        SaveStore.close();
    }

    /**
     * Hero record layout is the money int followed by one int per GameLogic.stats entry, which is 4 +
     * stats.length * 4 bytes. loadGameState reads it back in the same order. The inventory is
     * written separately, to item slot 0.
     */
    public static void saveHeroData() {
        SaveStore.create("XXGLM", 4 + GameLogic.stats.length * 4);
        SaveStore.writeInt(ItemTable.money);
        for (int i = 0; i < GameLogic.stats.length; i++) {
            SaveStore.writeInt(GameLogic.stats[i]);
        }
        SaveStore.close();
        itemBank.save(0);
    }

    /**
     * Inventory load errors are ignored. Stats are only overwritten when the hero record opens,
     * and they are read as GameLogic.stats.length ints, so the array must have the same length it
     * had when saved.
     */
    public void loadGameState() {
        try {
            itemBank.load(0);
        } catch (Exception e) {}
        if (SaveStore.open("XXGLM")) {
            ItemTable.money = SaveStore.readInt();
            for (int i = 0; i < GameLogic.stats.length; i++) {
                GameLogic.stats[i] = SaveStore.readInt();
            }
        }
        SaveStore.close();
    }

    /**
     * Progress record layout is x and y as ints; then scene, stage, seconds, minutes and hours as
     * bytes; then one inverted byte per curse, defeated and triggered flag. loadProgress
     * must read the fields in exactly this order.
     */
    public void saveProgress() {
        SaveStore.create("XXG", computeSaveSize());
        savedX = GameState.actors.getX(GameState.playerLayer, GameState.playerIndex);
        savedY = GameState.actors.getY(GameState.playerLayer, GameState.playerIndex);
        savedScene = GameState.sceneManager.getSceneX();
        savedStage = GameState.sceneManager.getSceneY();
        SaveStore.writeInt(savedX);
        SaveStore.writeInt(savedY);
        SaveStore.writeByte(savedScene);
        SaveStore.writeByte(savedStage);
        SaveStore.writeByte(playSeconds);
        SaveStore.writeByte(playMinutes);
        SaveStore.writeByte(playHours);
        for (int i = 0; i < curseFlags.length; i++) {
            SaveStore.writeByte(curseFlags[i] ? 0 : 1);
        }
        for (int i = 0; i < defeatedFlags.length; i++) {
            SaveStore.writeByte(defeatedFlags[i] ? 0 : 1);
        }
        for (int i = 0; i < GameLogic.triggeredFlags.length; i++) {
            SaveStore.writeByte(GameLogic.triggeredFlags[i] ? 0 : 1);
        }
        SaveStore.close();
        // A mission save error is printed, but the save still reports done through saveState 2.
        try {
            MissionStore.save(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveState = 2;
    }

    /**
     * Reads the fields in saveProgress order, and a flag comes back true only for byte 0. Mission
     * load errors are ignored.
     */
    public void loadProgress() {
        SaveStore.open("XXG");
        savedX = SaveStore.readInt();
        GameScreen.savedY = SaveStore.readInt();
        savedScene = SaveStore.readByte();
        savedStage = SaveStore.readByte();
        playSeconds = SaveStore.readByte();
        playMinutes = SaveStore.readByte();
        playHours = SaveStore.readByte();
        for (int i = 0; i < curseFlags.length; i++) {
            curseFlags[i] = SaveStore.readByte() == 0;
        }
        for (int i = 0; i < defeatedFlags.length; i++) {
            defeatedFlags[i] = SaveStore.readByte() == 0;
        }
        for (int i = 0; i < GameLogic.triggeredFlags.length; i++) {
            GameLogic.triggeredFlags[i] = SaveStore.readByte() == 0;
        }
        SaveStore.close();
        try {
            MissionStore.load(0);
        } catch (Exception e) {}
    }

    /**
     * Sums 11, the curse and defeated flag counts, triggeredFlags.length, and six single bytes.
     * With 10 curse flags and 50 defeated flags that is 77 plus the number of triggered flags.
     */
    public int computeSaveSize() {
        int size = 0 + (11 + curseFlags.length + 1 + 1 + 1 + defeatedFlags.length + GameLogic.triggeredFlags.length + 1 + 1 + 1);
        System.out.println(new StringBuffer().append("aLength:=============").append(size).toString());
        return size;
    }

    /**
     * Loads the death text and puts entry 0 into the text box, sized 40 pixels narrower and 60
     * shorter than the screen.
     */
    public static void showDieScreen() {
        dieText = ArrayLoader.load("/string/die.str");
        GameController.textBox.reset();
        GameController.textBox.setText(dieText[0], GameState.screenWidth - 40, GameState.screenHeight - 60, false, 0);
    }

    public void paintDeathScreen(Canvas2 canvas) {
        switch (deathState) {
            case 0:
                canvas.setColor(0);
                canvas.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                canvas.setColor(16777215);
                GameController.textBox.draw(canvas, 20, 20);
                host.drawSoftKeys(canvas, (byte) -1, (byte) 5, 0, 0, GameState.screenWidth, GameState.screenHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Only key 13 does anything: it quits through the host and then drops the death text.
     */
    public void handleDeathKey(int keyCode) {
        switch (deathState) {
            case 0:
                if (keyCode != 12 && keyCode != 18 && keyCode != 4 && keyCode == 13) {
                    host.quit();
                    clearDeathScreen();
                }
                break;
            default:
                break;
        }
    }

    public void clearDeathScreen() {
        deathState = 0;
        dieText = null;
        System.gc();
    }

    /**
     * Page 0 blacks out the screen and lets GameLoader draw the dialog for pendingReward; page 1
     * is the engine page.
     */
    public static void paintResultDialog(Canvas2 canvas) {
        switch (resultState) {
            case 0:
                System.out.println("ddddddddddddddddddddddd");
                canvas.setColor(0);
                canvas.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                GameLoader.drawDialog(canvas, pendingReward, GameController.swapSoftKeys);
                break;
            case 1:
                paintDialogHelper(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * On page 0, key 12 moves to the engine page once the message box has finished, opening the
     * engine again for pendingReward. Key 13 declines: advanceDialog and leaveResult both run, in
     * reverse order for reward 2, where advanceDialog quits. On page 1, keys go to
     * handleDialogHelperKey, and the page returns to 0 when it reports the dialog finished.
     */
    public static void handleResultKey(int keyCode) {
        switch (resultState) {
            case 0:
                if (keyCode == 12) {
                    if (GameLoader.messageBox.isDone()) {
                        resultState = 1;
                        GameLoader.engine.open(pendingReward, 0);
                    }
                    break;
                }
                if (keyCode == 13) {
                    if (pendingReward == 0) {
                        advanceDialog();
                        leaveResult();
                        break;
                    }
                    if (pendingReward == 1) {
                        advanceDialog();
                        leaveResult();
                        break;
                    }
                    if (pendingReward == 2) {
                        leaveResult();
                        advanceDialog();
                        break;
                    }
                    advanceDialog();
                    leaveResult();
                }
                break;
            case 1:
                if (handleDialogHelperKey(keyCode)) {
                    resetResult();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the popup while dialogActive is set. The first frame fills the popup with
     * heroStateText[40], and later frames draw it.
     */
    public void paintDamageBar(Canvas2 canvas) {
        if (!dialogActive) {
            return;
        }
        ui.draw(canvas, 30, null, GameState.screenWidth - 128 >> 1, GameState.screenHeight - 60 >> 1);
        canvas.setColor(16777215);
        if (GameController.popup.isEmpty()) {
            GameController.popup.setText(heroStateText[40], 110, 45, false, -1);
        } else {
            GameController.popup.draw(canvas, (GameState.screenWidth - 128 >> 1) + 8, (GameState.screenHeight - 60 >> 1) + 8);
        }
        ui.draw(canvas, 37, null, 0, GameState.screenHeight - 20);
        ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
    }

    /**
     * Any of the confirm or back keys closes the popup and unfreezes the layers that advanceDialog
     * froze.
     */
    public void handleDialogKey(int keyCode) {
        if (keyCode == 13 || keyCode == 18 || keyCode == 4 || keyCode == 12) {
            dialogActive = false;
            setAllRoutesOff();
        }
    }

    public static void resetResult() {
        resultState = 0;
    }

    /**
     * Full-screen page shown while limitReached is set; menuSubIndex 1 and 2 pick the money-limit
     * and level-limit messages.
     */
    public void paintInventory(Canvas2 canvas) {
        canvas.setColor(0);
        canvas.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        ui.draw(canvas, 32, null, 0, 0);
        canvas.setColor(16777215);
        switch (menuSubIndex) {
            case 1:
                canvas.drawString("\u91d1\u94b1\u5df2\u6ee1", 10, 10, 0);
                break;
            case 2:
                canvas.drawString("\u7b49\u7ea7\u5df2\u6ee1", 10, 10, 0);
                break;
            case 3:
                if (GameLogic.stats[GameLogic.slotB] == 1) {
                    canvas.drawString("\u5df2\u6fc0\u6d3b", 10, 10, 0);
                    break;
                }
                canvas.drawString("\u6280\u80fd\u5c1a\u672a\u9886\u609f", 10, 10, 0);
                canvas.drawString("\u65e0\u6cd5\u6fc0\u6d3b\uff01", 10, 30, 0);
                break;
            default:
                break;
        }
        if (GameController.swapSoftKeys) {
            ui.draw(canvas, 43, null, GameState.screenWidth - 40, GameState.screenHeight - 20);
        } else {
            ui.draw(canvas, 43, null, 10, GameState.screenHeight - 20);
        }
    }

    /**
     * Only key 13 leaves the limit page.
     */
    public void handleItemUseKey(int keyCode) {
        if (keyCode == 13) {
            limitReached = false;
        }
    }

    /**
     * Grants the reward named by pendingReward and saves what it changed. Rewards 0 and 1 set and
     * store a settings flag and let scene doors wipe again. Reward 2 refills energy and mana and
     * adds five of item 3. Rewards 3 and 4 add 10000 money capped at 100000, and 3 also unlocks
     * the shop entry. Reward 5 runs up to 20 wave advances, and reward 6 fills heat and stores
     * cheatHealth. Each one sets ScriptRunner.specialDone.
     */
    public static void applyReward() {
        if (pendingReward == 0) {
            soundEnabled = true;
            saveSettings();
            GameLogic.stats[GameLogic.bossTimer] = 1;
            curseFlags[6] = true;
            sceneReady = true;
            ScriptRunner.specialDone = true;
        } else if (pendingReward == 1) {
            vibrateEnabled = true;
            saveSettings();
            sceneReady = true;
            ScriptRunner.specialDone = true;
        } else if (pendingReward == 2) {
            GameLogic.stats[GameLogic.energy] = GameLogic.stats[GameLogic.energyMax];
            GameLogic.stats[GameLogic.mana] = GameLogic.stats[GameLogic.manaMax];
            itemBank.add(3, 5);
            saveHeroData();
            ScriptRunner.specialDone = true;
        } else if (pendingReward == 3) {
            cheatUnlocked = true;
            // For example 95000 + 10000 = 105000 is clamped to 100000.
            ItemTable.money += 10000;
            if (ItemTable.money >= 100000) {
                ItemTable.money = 100000;
            }
            saveSettings();
            saveHeroData();
            ScriptRunner.specialDone = true;
        } else if (pendingReward == 4) {
            ItemTable.money += 10000;
            if (ItemTable.money >= 100000) {
                ItemTable.money = 100000;
            }
            saveHeroData();
            ScriptRunner.specialDone = true;
        } else if (pendingReward == 5) {
            // The loop checks waveCounter before each advance, so it stops early once 99 is
            // reached.
            for (int i = 0; i < 20 && GameLogic.stats[GameLogic.waveCounter] < 99; i++) {
                GameLogic.advanceWaveStats();
            }
            saveHeroData();
            ScriptRunner.specialDone = true;
        } else if (pendingReward == 6) {
            cheatHealth = true;
            GameLogic.stats[GameLogic.heat] = GameLogic.stats[GameLogic.heatLimit];
            saveSettings();
            ScriptRunner.specialDone = true;
        }
    }

    /**
     * Blacks out the screen and lets the engine paint; once the engine reports finishedState, its
     * state is set to idleState.
     */
    public static void paintDialogHelper(Canvas2 canvas) {
        canvas.setColor(0);
        canvas.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        GameLoader.engine.paint(canvas);
        if (GameLoader.engine.state == GameLoader.engine.finishedState) {
            GameLoader.engine.state = GameLoader.engine.idleState;
        }
    }

    /**
     * Opens the result dialog for pendingReward, which the caller sets first. It suspends the
     * host, resets the message box, starts on page 0 and records the current scene in
     * GameLoader.returnScene so leaveResult can restore it. scene itself is left unchanged here.
     */
    public static void finishDialog() {
        host.suspend();
        GameLoader.messageBox.reset();
        resultState = 0;
        GameLoader.engine.open(pendingReward, 0);
        GameLoader.returnScene = scene;
    }

    /**
     * Restores the scene recorded by finishDialog and resumes the host. For rewards 0 and 1, the
     * exits of scenes 6 and 23, the player is also set to action 0, with its action logged before
     * and after.
     */
    public static void leaveResult() {
        scene = GameLoader.returnScene;
        resumeState = 1;
        GameLoader.messageBox.reset();
        host.resume();
        if (pendingReward == 1 || pendingReward == 0) {
            System.out.println(new StringBuffer().append("\u5f53\u524d\u884c\u4e3a\u65f6\uff1a\uff1a\uff1a\uff1a")
                    .append(GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex)).toString());
            GameState.actors.setAction(GameState.playerLayer, GameState.playerIndex, (byte) 0);
            System.out.println(new StringBuffer().append("\u540e\u7eed\u884c\u4e3a\u65f6=====")
                    .append(GameState.actors.getAction(GameState.playerLayer, GameState.playerIndex)).toString());
        }
    }

    /**
     * Runs when a dialog is declined. Rewards 0 and 1 only mark the script step done, and reward 2
     * quits the game. Any other reward marks the step done and counts retryCount; each time it
     * passes 2 the count resets, the layers freeze and the popup opens.
     */
    public static void advanceDialog() {
        if (pendingReward != 0 && pendingReward != 1) {
            if (pendingReward == 2) {
                host.quit();
                ScriptRunner.specialDone = true;
            } else {
                ScriptRunner.specialDone = true;
                retryCount++;
                if (retryCount > 2) {
                    retryCount = 0;
                    dialogActive = true;
                    restoreRoute();
                    GameController.popup.reset();
                }
            }
        } else {
            ScriptRunner.specialDone = true;
        }
    }

    /**
     * Drives the engine by its state. In state 1, keys 14/0 and 15/1 change the selection, 12
     * moves to confirmState and calls Billing.request, and 13 cancels. In state 3, 12 confirms and
     * 13 cancels. In state 5, 12 applies the reward and leaves the dialog. Returns true when the
     * dialog is finished, so handleResultKey resets the page.
     */
    public static boolean handleDialogHelperKey(int keyCode) {
        switch (GameLoader.engine.state) {
            case 1:
                if (keyCode == 14 || keyCode == 0) {
                    GameLoader.engine.selectPrevious();
                } else if (keyCode == 15 || keyCode == 1) {
                    GameLoader.engine.selectNext();
                } else if (keyCode == 12) {
                    GameLoader.engine.state = GameLoader.engine.confirmState;
                    Billing.request();
                } else if (keyCode == 13) {
                    resultState = 0;
                    return true;
                }
                break;
            case 3:
                if (keyCode == 12) {
                    GameLoader.engine.confirm();
                    break;
                }
                if (keyCode == 13) {
                    GameLoader.engine.cancel();
                    return true;
                }
                break;
            case 5:
                if (keyCode == 12) {
                    // The reward is applied before leaveResult restores the scene, so any settings
                    // and hero records it writes are already saved when play resumes.
                    applyReward();
                    if (pendingReward == 0) {
                        leaveResult();
                        sceneReady = true;
                        ScriptRunner.specialDone = true;
                    } else if (pendingReward == 1) {
                        leaveResult();
                        sceneReady = true;
                        ScriptRunner.specialDone = true;
                    } else if (pendingReward == 2) {
                        leaveResult();
                        ScriptRunner.specialDone = true;
                    } else {
                        leaveResult();
                        ScriptRunner.specialDone = true;
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
