package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SceneExitTest {

    @Test
    public void exitOfSceneZeroLeadsToSceneOne() throws Exception {
        Class.forName("Midp").getMethod("start").invoke(null);
        GameState.init();
        GameState.sceneManager.load(0, 0);
        GameState.setHero(2, GameState.MapData.spawn(2, 19 * 16 + 8, 13 * 16 - 1, (short) 0, (byte) 0, (byte) 3,
                (byte) 0, (byte) 0, (byte) 0, (short) 0));
        assertEquals(-1, GameState.sceneManager.findEntryIndex(100, 13 * 16 - 1));
        assertEquals(0, GameState.sceneManager.findEntryIndex(GameState.MapData.getX(2, GameState.playerIndex),
                GameState.MapData.getY(2, GameState.playerIndex)));
        GameState.sceneManager.teleportPlayer();
        assertEquals(1, GameState.sceneManager.getSceneX());
        assertFalse(GameState.MapData.isReserved(2, GameState.unitIndex));
        // arrival tile (3, 14): the hero one pixel above row 14 (GameScreen then lifts him onto row 13)
        assertEquals(3 * 16, GameState.MapData.getX(2, GameState.playerId));
        assertEquals(14 * 16 - 1, GameState.MapData.getY(2, GameState.playerId));
        assertEquals(3, GameState.MapData.getDirection(2, GameState.playerId));
        // scene 1's enemies are in layer 1
        assertEquals(3, GameState.MapData.getType(1, 0));
    }
}
