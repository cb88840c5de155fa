package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.battle.BattleListener;
import app.engine.render.RenderContext;
import org.junit.Test;

/**
 * Runs the collision rules on a loaded scene without GameScreen, moving the hero with Mover only.
 */
public class EngineCollisionTest {

    /** Moves every sprite by its animation through CollisionUtil, as the game's listener does. */
    static class Mover implements BattleListener {
        /**
         * The first pass moves the sprite; returning true from both passes keeps it in play.
         */
        public boolean dispatchFirstPass(int layer, int slot) {
            CollisionUtil.applyMovement(layer, slot);
            return true;
        }

        public boolean dispatchSecondPass(int layer, int slot) {
            return true;
        }

        public void drawBelow(RenderContext c, int layer, int slot) {
        }

        public void drawAbove(RenderContext c, int layer, int slot) {
        }
    }

    @Test
    public void heroFallsOntoTheFloorAndWalksIntoTheWall() throws Exception {
        // Midp is started by reflection so the platform is up before GameState.init().
        Class.forName("Midp").getMethod("start").invoke(null);
        GameState.init();
        GameState.sceneManager.load(1, 0);
        GameState.actors.listener = new Mover();
        // Spawned in the air at y 60 with action 3, so the first 40 ticks are a fall.
        int hero = GameState.actors.spawn(2, 120, 60, (short) 0, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        for (int t = 0; t < 40; t++) {
            GameState.actors.updateLayer(2);
        }
        // landed on the floor (row 13): foot on the last pixel above it, back to idle after landing
        assertEquals(13 * 16 - 1, GameState.actors.getY(2, hero));
        assertEquals(0, GameState.actors.getAction(2, hero));
        GameState.actors.setAction(2, hero, (byte) 1);
        for (int t = 0; t < 70; t++) {
            GameState.actors.updateLayer(2);
        }
        // over the slope bump and down again, then the two-cell step at column 24 stops the walk
        int right = GameState.actors.getRight(2, hero);
        // The right edge ends inside column 23 (368 to 384), short of the step at column 24.
        assertTrue(right < 384 && right > 368);
        assertEquals(13 * 16 - 1, GameState.actors.getY(2, hero));
        // GameState is static and shared, so the listener is cleared for the tests that follow.
        GameState.actors.listener = null;
    }
}
