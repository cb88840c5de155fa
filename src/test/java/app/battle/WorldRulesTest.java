package app.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The collision and exit rules on the world's scenes: slopes, ceilings, landing-only platforms,
 * the trap door's cells, and which exit a script's wipe takes.
 */
public class WorldRulesTest {
    int hero;

    /**
     * Sets playerIndex as well, so the scene manager checks exits against this hero.
     */
    void scene(int id, int x, int y, int action, int facing) throws Exception {
        Class.forName("Midp").getMethod("start").invoke(null);
        GameState.init();
        GameState.sceneManager.load(id, 0);
        GameState.actors.listener = new EngineCollisionTest.Mover();
        hero = GameState.actors.spawn(2, x, y, (short) 0, (byte) action, (byte) facing, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        GameState.playerIndex = (byte) hero;
    }

    void run(int ticks) {
        for (int t = 0; t < ticks; t++) {
            GameState.actors.updateLayer(2);
        }
    }

    @Test
    public void slopesCarryTheHeroUpAndDown() throws Exception {
        // Walking (action 1) to the right (facing 3) from x 140, before the slope at column 10.
        scene(1, 140, 207, 1, 3);
        int top = 207;
        for (int t = 0; t < 40; t++) {
            run(1);
            top = Math.min(top, GameState.actors.getY(2, hero));
        }
        // up the slope at column 10 onto the bump (floor row 12), down the one at 18
        assertEquals(191, top);
        assertEquals(207, GameState.actors.getY(2, hero));
        // The hero is still walking once he is down again.
        assertEquals(1, GameState.actors.getAction(2, hero));
    }

    @Test
    public void theCeilingStopsARise() throws Exception {
        // Action 24 starts a rise under the ceiling.
        scene(1, 29 * 16, 175, 24, 3);
        int top = 175;
        for (int t = 0; t < 20; t++) {
            run(1);
            top = Math.min(top, GameState.actors.getY(2, hero));
        }
        // the ceiling block ends at y 143: the head (31 px above the foot) stays below it
        assertTrue(top - 31 >= 143);
        assertEquals(175, GameState.actors.getY(2, hero));
    }

    @Test
    public void platformsHoldFromAboveOnly() throws Exception {
        // scene 5's platform '=' at row 10, columns 10-14: rising through it from below
        scene(5, 12 * 16, 207, 24, 3);
        int top = 207;
        for (int t = 0; t < 14; t++) {
            run(1);
            top = Math.min(top, GameState.actors.getY(2, hero));
        }
        assertTrue(top < 159);
        // and falling onto it, the hero lands on it
        run(40);
        // 159 = 10 * 16 - 1, standing on row 10.
        assertEquals(159, GameState.actors.getY(2, hero));
    }

    @Test
    public void closedTrapDoorCellsHoldAndOpenOnesDoNot() throws Exception {
        // Dropped from y 150 onto the closed door, which holds him at 191 = 12 * 16 - 1.
        scene(3, 322, 150, 3, 3);
        run(20);
        assertEquals(191, GameState.actors.getY(2, hero));
        // Clearing both door cells opens it; action 0 lets him fall to the corridor at 287 = 18 *
        // 16 - 1.
        GameState.grid.cells[12][19] = 0;
        GameState.grid.cells[12][20] = 0;
        GameState.actors.setAction(2, hero, (byte) 0);
        run(40);
        assertEquals(287, GameState.actors.getY(2, hero));
    }

    @Test
    public void aScriptWipeLeavesThroughEntryZero() throws Exception {
        scene(3, 20 * 16, 191, 0, 3);
        // the hero stood on scene 3's way back (entry 1) before; a new load forgets that choice
        assertEquals(1, GameState.sceneManager.findEntryIndex(8, 191));
        GameState.sceneManager.load(3, 0);
        GameState.actors.setHidden(2, hero, false);
        // At x 320 no entry is found; teleportPlayer() then takes entry 0, to scene 4 at the
        // arrival tile (3, 14).
        assertEquals(-1, GameState.sceneManager.findEntryIndex(20 * 16, 191));
        GameState.sceneManager.teleportPlayer();
        assertEquals(4, GameState.sceneManager.getSceneX());
        assertEquals(3 * 16, GameState.actors.getX(2, hero));
        assertEquals(14 * 16 - 1, GameState.actors.getY(2, hero));
    }
}
