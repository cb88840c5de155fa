import java.lang.reflect.Field;

import app.battle.GameState;
import app.battle.SceneLoader;

/**
 * GameDriver for the world: starts a new game from the title and plays into scene 1, holds keys,
 * reads the hero and travels through the scenes' exits as a player standing on them does.
 */
public class WorldDriver extends GameDriver {
    /** New game from the title menu, up to the opening drama (UI scene 4). */
    WorldDriver startNewGame() {
        // The first soft key may leave no game started; a second press starts it, or until() would
        // wait out its 100 frames in vain.
        toMenu();
        select(0);
        press(SOFT_LEFT);
        if (controller().game == null) {
            press(SOFT_LEFT);
        }
        until(4, 100);
        return this;
    }

    /** New game from the title menu, through the opening drama and scene 1's talk, into play. */
    WorldDriver newGame() {
        startNewGame();
        // Scene 0 holds the opening drama; '0' is pressed at most 120 times, until the world moves
        // on to scene 1.
        for (int i = 0; i < 120 && scene() == 0; i++) {
            press('0');
        }
        // Waits until scene 1's own talk has paused play on UI scene 0, so skipScript() finds
        // something to close.
        for (int i = 0; i < 100 && !(scene() == 1 && GameScreen.scene == 0 && GameLogic.paused); i++) {
            frames(1);
        }
        skipScript();
        return this;
    }

    /** Closes the running script's talks and prompts (fire, '0', '7' or '9') until play resumes. */
    void skipScript() {
        // Each prompt takes a different key, so the four are tried in turn (i % 4) and any of them
        // is reached within four presses.
        int[] keys = {FIRE, '0', '7', '9'};
        for (int i = 0; i < 200 && GameLogic.paused; i++) {
            press(keys[i % 4]);
        }
        // A script can end with the hero mid-action; tests read his position only once he stands.
        settle(20);
    }

    /** Waits up to n frames for GameScreen.scene to become the value. */
    boolean until(int uiScene, int n) {
        for (int i = 0; i < n && GameScreen.scene != uiScene; i++) {
            frames(1);
        }
        return GameScreen.scene == uiScene;
    }

    /** Holds a device key for n frames. */
    void hold(int code, int n) {
        midlet.canvas.keyPressed(code);
        frames(n);
        midlet.canvas.keyReleased(code);
        frames(2);
    }

    int scene() {
        return GameState.sceneManager.getSceneX();
    }

    int x() {
        return GameState.actors.getX(2, GameState.playerIndex);
    }

    int y() {
        return GameState.actors.getY(2, GameState.playerIndex);
    }

    int action() {
        return GameState.actors.getAction(2, GameState.playerIndex);
    }

    /** The y of a sprite standing on the first solid cell of the column x at or below the pixel y. */
    static int floor(int x, int y) {
        while (GameState.grid.getTileAt(x, y) == 0) {
            y += 16;
        }
        // Rounds down to the top of the solid cell and steps one pixel above it: y 210 gives 208 -
        // 1 = 207. The column must hold a solid cell at or below y, or the loop has no end.
        return (y >> 4 << 4) - 1;
    }

    /** The current scene's exits (col, row, ..., target scene at 4), as SceneLoader holds them. */
    byte[] exits() throws Exception {
        // Reads SceneLoader's private field by name, so renaming "entries" breaks this at run
        // time.
        Field f = SceneLoader.class.getDeclaredField("entries");
        f.setAccessible(true);
        return (byte[]) f.get(GameState.sceneManager);
    }

    /** Puts the hero at the point (as if he had walked there) and waits a frame. */
    void place(int x, int y) {
        GameState.actors.setPosition(2, GameState.playerIndex, x, y);
        GameState.actors.setAction(2, GameState.playerIndex, (byte) 3);
        frames(2);
    }

    /** Waits until the hero stands (action 0) or n frames pass. */
    void settle(int n) {
        for (int i = 0; i < n && action() != 0; i++) {
            frames(1);
        }
    }

    /**
     * Stands the hero on the exit at column col (the exits are open, as after the scene's kill
     * script) and waits for the wipe, the next scene and the bars-in reveal.
     */
    void exitAt(int col) {
        int from = scene();
        // Opens the exits without the kill script that would otherwise set the flag.
        GameScreen.sceneReady = true;
        // col * 16 + 8 is the middle of the exit's cell: column 39 gives x 632.
        place(col * 16 + 8, y());
        // Done only once the scene has changed and both the wipe and the bars have ended, within
        // 100 frames.
        for (int i = 0; i < 100 && (scene() == from || GameCanvas.wipeActive || GameCanvas.barActive); i++) {
            frames(1);
            if (GameLogic.paused && scene() == from) {
                // a trigger point's script on the way: play it out, then stand on the exit again
                skipScript();
                place(col * 16 + 8, y());
            }
        }
        // The new scene may start its own script on arrival; it is closed here.
        frames(3);
        skipScript();
    }
}
