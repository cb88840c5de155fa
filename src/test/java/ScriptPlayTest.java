import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import app.battle.BitMasks;
import app.battle.GameState;
import app.core.data.mission.MissionStore;
import app.core.data.table.ItemTable;
import app.engine.ui.ArrayLoader;

/**
 * The scripts, played from New game through MainMid and GameController
 * with device key codes: the opening, a talk box, a camera move, a treasure box, a quest, a boss
 * kill and the ending. Scenes behind the purchase check are reached through a scene exit whose
 * target the test sets, the way a bought activation lets the hero through.
 */
public class ScriptPlayTest {
    WorldDriver game;

    @After
    public void end() {
        if (game != null) {
            // The static game state outlives the test, so the frame loop is ended so that the next
            // test starts its own.
            game.stop();
        }
    }

    ScriptRunner script() {
        return game.controller().game.script;
    }

    /** The text row the running command shows (its argument n). */
    static String text(int n) {
        return ArrayLoader.toString(ScriptRunner.context.getTextRow(n));
    }

    /** New game from the title menu, up to the opening's first caption. */
    void newGame() {
        game = new WorldDriver().startNewGame();
        for (int i = 0; i < 50 && !script().dramaStarted; i++) {
            game.frames(1);
        }
    }

    /** Waits for the typed text of the talk, prompt or caption to show whole, then presses the key. */
    void next(int key) {
        // Waits until the text is whole, so that each press answers the shown text.
        for (int i = 0; i < 100 && !ScriptFx.fx.isDone(); i++) {
            game.frames(1);
        }
        game.press(key);
    }

    /** Goes on through the captions (0) and the talks and prompts (fire) until play resumes. */
    void play() {
        // The loop keeps going while a script pauses play, a caption scene (4) shows, or a wipe or
        // bar runs. It stops after 400 rounds.
        for (int i = 0; i < 400 && (GameLogic.paused || GameScreen.scene == 4 || GameCanvas.wipeActive || GameCanvas.barActive); i++) {
            if (GameScreen.scene == 4) {
                next('0');
            } else if (ScriptRunner.battleStarted) {
                int side = script().battleType;
                // In a battle the key depends on the side, either '0', '7', '9' or fire.
                next(side == 0 ? '0' : side == 7 ? '7' : side == 9 ? '9' : GameDriver.FIRE);
            } else if (script().talkStarted || script().boxStarted) {
                next(GameDriver.FIRE);
            } else {
                game.frames(1);
            }
        }
    }

    /** Puts the hero at the point, falling, as if he had jumped there, and waits a frame more. */
    void place(int x, int y) {
        game.place(x, y);
        game.frames(1);
    }

    /** Leads the current scene's exit 0 to the scene, stands the hero on it and plays its wipe. */
    void travel(int target) throws Exception {
        byte[] exits = game.exits();
        exits[4] = (byte) target;
        exits[6] = 3;
        exits[7] = 14;
        // Boss scenes close the way until the boss is killed, and this opens it so that the exit
        // can be taken.
        GameScreen.sceneReady = true;
        // Column × 16 + 8 is the middle of the exit's tile column, and the hero is set on the
        // floor there.
        place(exits[0] * 16 + 8, WorldDriver.floor(exits[0] * 16 + 8, 0));
        for (int i = 0; i < 100 && game.scene() != target; i++) {
            game.frames(1);
        }
        assertEquals(target, game.scene());
        game.frames(5);
    }

    /** Makes the layer-1 sprite die at the next hit and strikes it until a script runs. */
    void kill(int slot) {
        GameScreen.npcStats[slot][1] = 1;
        // hit points enough to stand the boss while striking it
        GameLogic.stats[GameLogic.maxHp] = GameLogic.stats[GameLogic.hp] = 100000;
        for (int i = 0; i < 40 && !GameLogic.paused; i++) {
            // 20 px to the boss's left, facing right (3), so that the strike lands.
            place(GameState.actors.getX(1, slot) - 20, GameState.actors.getY(1, slot));
            GameState.actors.setDirection(2, GameState.playerIndex, (byte) 3);
            game.press(GameDriver.FIRE);
            game.frames(3);
        }
        assertTrue(GameLogic.paused);
    }

    @Test
    public void newGameOpensWithTheDramaThenScene1() {
        newGame();
        assertEquals(0, game.scene());
        assertTrue(GameLogic.paused);
        assertTrue(text(0).startsWith("千年以前"));
        assertEquals("按0键继续", ArrayLoader.toString(script().promptTexts[0]));
        next(GameDriver.FIRE);
        assertTrue(text(0).startsWith("千年以前"));
        next('0');
        game.frames(2);
        assertTrue(text(0).startsWith("千年过去"));
        next('0');
        game.frames(2);
        assertEquals("魔王降临，少年踏上了旅途。", text(0));
        next('0');
        for (int i = 0; i < 100 && game.scene() != 1; i++) {
            game.frames(1);
        }
        assertEquals(1, game.scene());
        assertEquals(0, GameScreen.scene);
        for (int i = 0; i < 50 && !script().talkStarted; i++) {
            game.frames(1);
        }
        assertTrue(script().talkStarted);
    }

    /** Plays the opening's captions up to scene 1's first talk. */
    void toFirstTalk() {
        newGame();
        for (int i = 0; i < 5 && game.scene() != 1; i++) {
            next('0');
            game.frames(20);
        }
        for (int i = 0; i < 50 && (!script().talkStarted || GameCanvas.barActive); i++) {
            game.frames(1);
        }
    }

    @Test
    public void talkBoxShowsNameFaceAndTextUntilFire() {
        toFirstTalk();
        assertTrue(GameLogic.paused);
        assertEquals("月儿", ArrayLoader.toString(script().talkFrame));
        assertNotNull(script().talkFace);
        assertEquals(0, script().talkOffsetX);
        assertEquals("少侠，等等我！村长让我跟你一起去后山。", text(1));
        int icon = script().effectId;
        assertFalse(GameState.actors.isHidden(4, icon));
        assertEquals(30, GameState.actors.getType(4, icon));
        next(GameDriver.FIRE);
        assertTrue(script().talkDone);
        assertFalse(script().talkStarted);
        assertTrue(GameState.actors.isHidden(4, icon));
    }

    @Test
    public void openingTalkScrollsTheCameraAheadAndBack() {
        toFirstTalk();
        // centred on Yue'er (x 104), as far as the map's left edge lets it
        int start = Math.max(0, 104 - GameState.screenWidth / 2);
        assertEquals(start, BitMasks.layout[0][3]);
        next(GameDriver.FIRE);
        game.frames(4);
        int x = BitMasks.layout[0][3];
        // After four frames the camera is still moving, somewhere between its start and 320.
        assertTrue(x > start && x < 320);
        for (int i = 0; i < 100 && !script().talkStarted; i++) {
            game.frames(1);
        }
        assertEquals(320, BitMasks.layout[0][3]);
        assertEquals("你看，前面就是妖怪出没的地方。", text(1));
        next(GameDriver.FIRE);
        game.frames(3);
        assertEquals(Math.max(0, game.x() - GameState.screenWidth / 2), BitMasks.layout[0][3]);
        assertEquals("先打倒前面的妖怪吧！", text(1));
    }

    /** How many of the goods 0-11 (potions and materials, what a box may hold) the hero has. */
    static int potions() {
        int n = 0;
        for (int id = 0; id < 12; id++) {
            n += GameScreen.itemBank.countOf(id);
        }
        return n;
    }

    @Test
    public void chestOpensTheTreasureBox() {
        newGame();
        play();
        // The exit at column 39 leads to scene 2, and the one at column 47 to scene 3. Thirty
        // frames let each wipe finish.
        for (int[] exit : new int[][] {{39, 2}, {47, 3}}) {
            GameScreen.sceneReady = true;
            place(exit[0] * 16 + 8, WorldDriver.floor(exit[0] * 16 + 8, 0));
            for (int i = 0; i < 100 && game.scene() != exit[1]; i++) {
                game.frames(1);
            }
            game.frames(30);
        }
        assertEquals(3, game.scene());
        place(740, WorldDriver.floor(740, 0));
        play();
        int money = ItemTable.money, items = potions();
        place(830, WorldDriver.floor(830, 0));
        game.frames(5);
        game.press(GameDriver.FIRE);
        game.frames(3);
        assertTrue(GameLogic.paused);
        assertTrue(script().boxStarted);
        // A box holds either money or goods.
        assertTrue(ItemTable.money > money || potions() > items);
        game.press(GameDriver.FIRE);
        game.frames(3);
        assertFalse(script().boxStarted);
        assertFalse(GameLogic.paused);
        // Flag 1 marks this box as opened.
        assertTrue(GameScreen.defeatedFlags[1]);
    }

    @Test
    public void questIsAcceptedThenRewardedAtTheFirstKill() {
        newGame();
        play();
        assertEquals(0, MissionStore.findSlot(1));
        assertEquals(0, MissionStore.getState(0));
        int gift = GameScreen.itemBank.countOf(3), reward = GameScreen.itemBank.countOf(1);
        kill(0);
        for (int i = 0; i < 50 && !script().talkStarted; i++) {
            game.frames(1);
        }
        // The finished quest is removed and no longer takes a slot.
        assertEquals(0, MissionStore.count());
        assertEquals(gift + 1, GameScreen.itemBank.countOf(3));
        assertEquals(reward + 5, GameScreen.itemBank.countOf(1));
        play();
        assertFalse(GameLogic.paused);
        assertTrue(GameScreen.sceneReady);
    }

    @Test
    public void bossKillEndsItsScriptAndOpensTheWay() throws Exception {
        newGame();
        play();
        travel(14);
        assertFalse(GameScreen.sceneReady);
        assertEquals(7, GameState.actors.getType(1, 0));
        int money = ItemTable.money;
        kill(0);
        assertEquals("可恶……魔尊大人不会放过你的……", text(1));
        play();
        assertFalse(GameLogic.paused);
        assertTrue(GameState.actors.isHidden(1, 0));
        assertEquals(money + 1000, ItemTable.money);
        assertTrue(GameScreen.sceneReady);
    }

    @Test
    public void lastBossKillLeadsToTheEndingThenTheTitle() throws Exception {
        newGame();
        play();
        travel(39);
        play();
        assertFalse(GameLogic.paused);
        kill(0);
        play();
        // Ten rounds of play at most, until the ending scene (10) shows.
        for (int i = 0; i < 10 && GameScreen.scene != 10; i++) {
            play();
        }
        assertEquals(40, game.scene());
        assertEquals(10, GameScreen.scene);
        for (int i = 0; i < 50 && !script().dramaStarted; i++) {
            game.frames(1);
        }
        assertTrue(text(0).startsWith("魔尊再次被封印"));
        assertEquals("按右软键返回标题", ArrayLoader.toString(script().promptTexts[1]));
        game.press(GameDriver.SOFT_RIGHT);
        game.frames(3);
        // Going back to the title drops the game.
        assertNull(game.controller().game);
        assertNotNull(game.controller().title);
    }
}
