/*
 * Each test loads a scene, starts an entry of the "runner" script with runScript, and ticks by
 * hand, reading GameLogic.paused to see whether a waiting command still holds the script. Because
 * run loads the scene again and restarts the entry on every call, each call counts its ticks from
 * the entry's start rather than continuing the previous run.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.battle.BitMasks;
import app.battle.GameState;

/**
 * ScriptRunner's waiting commands, conditions and values against a loaded scene, the way
 * GameScreen ticks them (sprites, then the script, then the camera), with the test scripts of
 * tools/scripts/test/runner.txt. Layer 3 slot 0 is the story NPC of scenes 1 and 23.
 */
public class ScriptRunnerTest {
    @Before
    public void scene() throws Exception {
        Midp.start();
        GameState.init();
        // Layer updates report their events to this handler, as they do in play.
        GameState.actors.listener = new GameEventHandler();
        // The instance is not kept; the tests reach the runner only through its static runScript
        // and context.
        new ScriptRunner();
    }

    void run(int scene, String entry, int ticks) throws Exception {
        GameState.sceneManager.load(scene, 0);
        ScriptRunner.runScript(0, "runner", entry);
        for (int i = 0; i < ticks; i++) {
            GameState.actors.updateLayer(3);
            ScriptRunner.context.update();
            GameState.grid.update();
        }
    }

    @Test
    public void walkWaitsUntilTheSpriteArrives() throws Exception {
        run(1, "walk", 5);
        assertTrue(GameLogic.paused);
        assertEquals(1, GameState.actors.getAction(3, 0));
        // After 5 ticks the NPC is walking (action 1) and has left its start at x 104.
        assertTrue(GameState.actors.getX(3, 0) > 104);
        run(1, "walk", 60);
        assertFalse(GameLogic.paused);
        assertEquals(0, GameState.actors.getAction(3, 0));
        // The range lets the walk stop a few pixels past 150 rather than exactly on it.
        assertTrue(GameState.actors.getX(3, 0) >= 150 && GameState.actors.getX(3, 0) < 156);
    }

    @Test
    public void waitTakesItsTicksPlusOne() throws Exception {
        run(1, "wait", 6);
        assertTrue(GameLogic.paused);
        run(1, "wait", 7);
        assertFalse(GameLogic.paused);
    }

    @Test
    public void shiftUpMovesTheCameraUpByTheCells() throws Exception {
        GameState.sceneManager.load(2, 0);
        // With the camera at y 80, shifting up to 32 moves it 48 px, which is 3 cells of 16 px.
        GameState.grid.scrollTo(0, 80);
        ScriptRunner.runScript(0, "runner", "shift");
        for (int i = 0; i < 3; i++) {
            ScriptRunner.context.update();
            GameState.grid.update();
        }
        assertTrue(GameLogic.paused);
        for (int i = 0; i < 10; i++) {
            ScriptRunner.context.update();
            GameState.grid.update();
        }
        assertFalse(GameLogic.paused);
        assertEquals(32, BitMasks.layout[1][3]);
    }

    /** Runs the entry one tick from a marked NPC and gives the action its branch left there. */
    int answer(String entry) {
        // The branches leave action 0 or 1, so a 2 still there means no branch ran.
        GameState.actors.setAction(3, 0, (byte) 2);
        ScriptRunner.runScript(0, "runner", entry);
        ScriptRunner.context.update();
        return GameState.actors.getAction(3, 0);
    }

    @Test
    public void valueOfASpritesXPicksTheBranch() throws Exception {
        GameState.sceneManager.load(1, 0);
        assertEquals(0, answer("value"));
        // Moving the NPC to x 300 flips the branch from 0 to 1.
        GameState.actors.setPosX(3, 0, 300);
        assertEquals(1, answer("value"));
    }

    @Test
    public void chapterBoughtIsAskedInScene23() throws Exception {
        GameState.sceneManager.load(23, 0);
        // The "bought" answer here follows GameScreen.vibrateEnabled: false gives branch 0 and
        // true gives branch 1.
        GameScreen.vibrateEnabled = false;
        assertEquals(0, answer("bought"));
        GameScreen.vibrateEnabled = true;
        assertEquals(1, answer("bought"));
    }

    @Test
    public void counterRaisesAStatFourATickUpToItsTarget() throws Exception {
        GameLogic.stats[1] = 100;
        GameLogic.stats[2] = 110;
        run(1, "counter", 3);
        assertTrue(GameLogic.paused);
        // Three ticks bring the stat from 100 to 108.
        assertEquals(108, GameLogic.stats[1]);
        run(1, "counter", 4);
        assertFalse(GameLogic.paused);
        // The stat stops at exactly the target of 110 rather than overshooting by a step of 4.
        assertEquals(110, GameLogic.stats[1]);
    }

    @Test
    public void cellAndTileEditsChangeTheMap() throws Exception {
        run(1, "tiles", 1);
        // Pixel (80, 48) is cell (5, 3) at 16 px a cell, and the art array is indexed by layer,
        // then row, then column.
        assertEquals(1, GameState.grid.getTileAt(5 * 16, 3 * 16));
        java.lang.reflect.Field art = app.battle.TileMap.class.getDeclaredField("art");
        art.setAccessible(true);
        assertEquals(2, ((byte[][][]) art.get(GameState.grid))[0][3][5]);
    }

    @Test
    public void cameraLimitsHoldAJump() throws Exception {
        run(1, "limits", 1);
        assertEquals(64, BitMasks.layout[0][3]);
        // The grid is static, so the full 640 by 240 limits are restored here, leaving later tests
        // an unlimited camera.
        GameState.grid.setLimits(0, 0, 640, 240);
    }
}
