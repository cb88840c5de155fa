/*
 * Checks the exit path of SceneLoader without the UI. After scene 0 is loaded with the hero on
 * column 19 of row 13, findEntryIndex finds entry 0 under him and no entry at x 100.
 * teleportPlayer then loads scene 1 and puts him on its arrival tile.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SceneExitTest {

    @Test
    public void exitOfSceneZeroLeadsToSceneOne() throws Exception {
        // Midp is in the default package, which this package cannot import, so its start is found
        // by reflection; it runs before GameState.init.
        Class.forName("Midp").getMethod("start").invoke(null);
        GameState.init();
        GameState.sceneManager.load(0, 0);
        // 19 * 16 + 8 = 312 is the middle of column 19, and 207 is the foot on row 13; the slot is
        // stored as playerIndex, which teleportPlayer moves.
        GameState.playerIndex = (byte) (GameState.actors.spawn(2, 19 * 16 + 8, 13 * 16 - 1, (short) 0, (byte) 0, (byte) 3,
                (byte) 0, (byte) 0, (byte) 0, (short) 0));
        assertEquals(-1, GameState.sceneManager.findEntryIndex(100, 13 * 16 - 1));
        assertEquals(0, GameState.sceneManager.findEntryIndex(GameState.actors.getX(2, GameState.playerIndex),
                GameState.actors.getY(2, GameState.playerIndex)));
        GameState.sceneManager.teleportPlayer();
        assertEquals(1, GameState.sceneManager.getSceneX());
        assertFalse(GameState.actors.isHidden(2, GameState.playerIndex));
        // arrival tile (3, 14): the hero one pixel above row 14 (GameScreen then lifts him onto row 13)
        assertEquals(3 * 16, GameState.actors.getX(2, GameState.playerIndex));
        assertEquals(14 * 16 - 1, GameState.actors.getY(2, GameState.playerIndex));
        assertEquals(3, GameState.actors.getDirection(2, GameState.playerIndex));
        // scene 1's enemies are in layer 1
        assertEquals(3, GameState.actors.getType(1, 0));
    }
}
