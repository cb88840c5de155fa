/*
 * Plays the game end to end through WorldDriver, which sends device key codes and runs frames, and
 * checks the static state that play leaves behind in GameState's actors and grid and in the
 * GameScreen, GameLogic and GameCanvas fields. Most tests begin with play(), which brings a new
 * game into scene 1 with the opening script closed. The tests then move the hero with keys or with
 * place() and read his position, action and flags after some frames. A few paint one frame
 * off-screen and count the pixels of a colour. Each test stores its driver in game so that end()
 * can stop it.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import app.battle.BitMasks;
import app.battle.BoardRenderer;
import app.battle.GameState;
import app.engine.ui.Canvas2;

/**
 * The world, played from New game through MainMid and
 * GameController with device key codes (scenes of the shipped world: 1 first stage, 2 platform,
 * rope and spikes, 3 trap door, 4 gate and revive altar).
 */
public class WorldPlayTest {
    /**
     * Set by play() or directly by a test; end() stops whatever driver is stored here.
     */
    WorldDriver game;

    /**
     * Gives a fresh driver already in scene 1's free play, past the opening drama and the first
     * talk.
     */
    WorldDriver play() {
        game = new WorldDriver();
        return game.newGame();
    }

    /**
     * Runs after every test, failed ones included; game is still null when a test fails before it
     * makes a driver.
     */
    @After
    public void end() {
        if (game != null) {
            game.stop();
        }
    }

    /** The frame the game draws now, as RGB pixels. */
    int[] paint() {
        // Draws the game's paint into a 320 x 240 off-screen image rather than the device canvas,
        // and runs no frame, so the pixels show the state as it is now.
        Image image = Image.createImage(320, 240);
        Canvas2 canvas = new Canvas2();
        canvas.bind(image.getGraphics(), 320, 240);
        canvas.setFont(GameCanvas.font);
        game.controller().game.paint(canvas);
        int[] rgb = new int[320 * 240];
        // With a scan length of 320, row follows row, so pixel (x, y) lands at index y * 320 + x.
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    static int count(int[] rgb, int colour) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Masking drops the alpha byte, so a colour is given as 0xRRGGBB: a pixel 0xffe62828
            // counts as 0xe62828.
            n += (rgb[i] & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }

    /**
     * Repeats startNewGame step by step with checks in between: the opening drama is UI scene 4 in
     * world scene 0 and pauses the game, '0' presses move on to scene 1, and scene 1's talk pauses
     * play until skipScript closes it.
     */
    @Test
    public void newGamePlaysTheOpeningThenScene1() {
        game = new WorldDriver();
        game.toMenu();
        game.select(0);
        game.press(GameDriver.SOFT_LEFT);
        // The second SOFT_LEFT is sent only when the first did not yet create the game.
        if (game.controller().game == null) {
            game.press(GameDriver.SOFT_LEFT);
        }
        assertTrue(game.until(4, 50));
        assertEquals(0, game.scene());
        assertTrue(GameLogic.paused);
        for (int i = 0; i < 120 && game.scene() == 0; i++) {
            game.press('0');
        }
        for (int i = 0; i < 100 && game.scene() != 1; i++) {
            game.frames(1);
        }
        assertEquals(1, game.scene());
        assertTrue(game.until(0, 20));
        game.frames(10);
        assertTrue(GameLogic.paused);
        game.skipScript();
        assertFalse(GameLogic.paused);
        // 48 is column 3 (3 * 16), and 207 is the last pixel above row 13 (13 * 16 - 1), so the
        // hero stands on that floor.
        assertTrue(Math.abs(game.x() - 48) < 16);
        assertEquals(207, game.y());
        assertFalse(GameState.actors.isHidden(2, GameState.playerIndex));
    }

    /**
     * Holding RIGHT for 30 frames must move the hero more than 100 px and scroll the camera, and a
     * single jump must rise more than 48 px (three cells) and land at the same y.
     */
    @Test
    public void walkJumpDoubleJumpFallAndLand() {
        play();
        int x = game.x(), camera = BitMasks.getCameraX();
        game.hold(GameDriver.RIGHT, 30);
        assertTrue(game.x() > x + 100);
        game.settle(10);
        assertEquals(0, game.action());
        assertTrue(BitMasks.getCameraX() > camera);
        // a jump rises and lands where it started
        int ground = game.y(), top = ground;
        game.midlet.canvas.keyPressed(GameDriver.UP);
        game.midlet.canvas.keyReleased(GameDriver.UP);
        for (int i = 0; i < 40; i++) {
            top = Math.min(top, game.y());
            game.frames(1);
        }
        assertTrue(ground - top > 48);
        assertEquals(ground, game.y());
        game.settle(10);
        // a second press in the air jumps again, higher than one jump
        game.midlet.canvas.keyPressed(GameDriver.UP);
        game.midlet.canvas.keyReleased(GameDriver.UP);
        for (int i = 0; i < 20 && game.y() > ground - 40; i++) {
            game.frames(1);
        }
        // The second UP comes once the hero is more than 40 px up, or after 20 frames; action 27
        // is taken as the mark of the air jump.
        game.press(GameDriver.UP);
        boolean twice = game.action() == 27;
        int high = ground;
        for (int i = 0; i < 50; i++) {
            twice |= game.action() == 27;
            high = Math.min(high, game.y());
            game.frames(1);
        }
        assertTrue(twice);
        // y grows downward, so ground - high is the height reached; the double jump must beat the
        // single one.
        assertTrue(ground - high > ground - top);
        assertEquals(ground, game.y());
    }

    /**
     * Cells are 16 px: a foot at 207 stands on row 13, at 191 on row 12 and at 175 on row 11.
     */
    @Test
    public void slopeStepAndCeiling() {
        play();
        // the slope bump carries the hero one cell up
        game.place(150, 207);
        game.settle(20);
        game.hold(GameDriver.RIGHT, 10);
        assertEquals(191, game.y());
        // the two-cell step is a wall
        game.place(340, 207);
        game.settle(20);
        game.hold(GameDriver.RIGHT, 15);
        // The step begins at column 24, pixel 384; the hero's x must stop at 378 or less.
        assertTrue(game.x() <= 24 * 16 - 6);
        // on the step, the low ceiling stops a jump
        game.place(29 * 16, 175);
        game.settle(20);
        assertEquals(175, game.y());
        game.press(GameDriver.UP);
        int top = 175;
        for (int i = 0; i < 20; i++) {
            top = Math.min(top, game.y());
            game.frames(1);
        }
        // 9 * 16 + 31 - 1 = 174: with the head 31 px above the foot, the foot may rise at most one
        // pixel from 175.
        assertTrue(top >= 9 * 16 + 31 - 1);
    }

    /**
     * Column 39 is scene 1's exit into scene 2.
     */
    @Test
    public void ropeAndMovingPlatform() {
        play();
        game.exitAt(39);
        assertEquals(2, game.scene());
        // jump at the rope from below: the hero holds it, climbs and gets over the ledge
        game.place(526, 287);
        game.settle(20);
        game.midlet.canvas.keyPressed(GameDriver.UP);
        game.midlet.canvas.keyReleased(GameDriver.UP);
        // Waits at most 20 frames for action 33, the hold on the rope.
        for (int i = 0; i < 20 && game.action() != 33; i++) {
            game.frames(1);
        }
        assertEquals(33, game.action());
        game.hold(GameDriver.UP, 40);
        game.settle(30);
        // After the climb he stands on row 11 (foot at 175), past x 544 (column 34).
        assertEquals(175, game.y());
        assertTrue(game.x() > 544);
        // dropped onto the moving platform, the hero is carried along
        int px = GameState.actors.getX(1, 2);
        game.place(px, 250);
        for (int i = 0; i < 20 && !GameEventHandler.dragging; i++) {
            game.frames(1);
        }
        assertTrue(GameEventHandler.dragging);
        int x = game.x();
        game.frames(10);
        // No key is held, so a shift of 10 px or more in 10 frames comes from the platform.
        assertTrue(Math.abs(game.x() - x) >= 10);
        // While he is carried, his foot stays 8 px above the platform's y.
        assertEquals(GameState.actors.getY(1, 2) - 8, game.y());
    }

    @Test
    public void spikesHurtAndTrapDoorDrops() {
        play();
        game.exitAt(39);
        // over the first spike alone the hero is hit once a frame: no two of his damage numbers
        // (drift 1) have the same age
        game.place(236, 290);
        game.frames(8);
        Set<Integer> ages = new HashSet<Integer>();
        int hits = 0;
        // Only texts with direction 1 count as the hero's damage numbers; two hits in one frame
        // would give two texts of equal age, and the set would then be smaller than hits.
        for (Object text : GameScreen.floatingTexts.toArray()) {
            if (((FloatText) text).direction == 1) {
                hits++;
                ages.add(((FloatText) text).age);
            }
        }
        assertTrue(hits > 0);
        assertEquals(hits, ages.size());
        int hp = GameLogic.stats[GameLogic.hp];
        // A second point further along the spikes must lower HP within 8 frames.
        game.place(300, 290);
        game.frames(8);
        assertTrue(GameLogic.stats[GameLogic.hp] < hp);
        game.exitAt(47);
        assertEquals(3, game.scene());
        // standing on the trap door opens it and the hero drops into the corridor below
        game.place(322, 191);
        for (int i = 0; i < 60 && game.y() != 287; i++) {
            game.frames(1);
        }
        // 287 is the floor of row 18 (18 * 16 - 1); cells[12][19] at 0 shows that the door opened.
        assertEquals(287, game.y());
        assertEquals(0, GameState.grid.cells[12][19]);
    }

    /**
     * Exits at columns 39, 47 and 55 lead from scene 1 through scenes 2 and 3 into scene 4.
     */
    @Test
    public void gateCellsAndLinkedRevive() {
        play();
        game.exitAt(39);
        game.exitAt(47);
        game.exitAt(55);
        assertEquals(4, game.scene());
        // the gate (slot 1) closed its 3 x 5 cells when the scene began; opening it clears them
        assertEquals(1, GameState.grid.cells[12][54]);
        assertEquals(1, GameState.grid.cells[8][56]);
        // Setting the gate's action to 1 opens it, and 10 frames let the game clear its cells.
        GameState.actors.setAction(1, 1, (byte) 1);
        game.frames(10);
        assertEquals(0, GameState.grid.cells[12][54]);
        // the altar (slot 4) brings its linked enemy (slot 0) back after it was killed
        game.place(720, 207);
        game.frames(20);
        // The enemy is hidden as if it were killed, and npcStats[4][1] is set to 299. The test
        // then waits up to 60 frames for the revive, which must put the enemy within 8 px of the
        // altar at x 720.
        GameState.actors.setHidden(1, 0, true);
        GameScreen.npcStats[4][1] = 299;
        for (int i = 0; i < 60 && GameState.actors.isHidden(1, 0); i++) {
            game.frames(1);
        }
        assertFalse(GameState.actors.isHidden(1, 0));
        assertTrue(Math.abs(GameState.actors.getX(1, 0) - 720) <= 8);
    }

    /**
     * While sceneReady is false, the hero stands on scene 1's exit without any wipe. Resolving a
     * kill of enemy 0 sets sceneReady, and the hero, still on the exit, passes through the wipe
     * into scene 2 and its bars-in reveal.
     */
    @Test
    public void exitsWipeLoadAndReveal() {
        play();
        // scene 1's exits stay shut until the first kill's script
        GameScreen.sceneReady = false;
        game.place(39 * 16 + 8, 175);
        game.frames(5);
        assertFalse(GameCanvas.wipeActive);
        assertEquals(1, game.scene());
        GameScreen.npcStats[0][1] = -1;
        new GameEventHandler().resolveAttack(1, 0);
        assertTrue(GameScreen.sceneReady);
        game.skipScript();
        boolean wipe = false, bars = false;
        // The loop ends once the bars have been seen in scene 2 and have gone, or after 120
        // frames; wipe and bars record that each phase ran in its own scene.
        for (int i = 0; i < 120 && !(bars && !GameCanvas.barActive); i++) {
            wipe |= GameCanvas.wipeActive && game.scene() == 1;
            bars |= GameCanvas.barActive && game.scene() == 2;
            game.frames(1);
        }
        assertEquals(2, game.scene());
        assertTrue(wipe);
        assertTrue(bars);
        assertFalse(GameCanvas.barActive);
        // 48 is column 3 (3 * 16), where scene 2 puts the arriving hero.
        assertEquals(48, game.x());
        assertEquals(3, GameState.actors.getDirection(2, GameState.playerIndex));
        assertEquals(1, GameScreen.levelPower);
        // an opened chest stays open when the scene is entered again
        GameScreen.defeatedFlags[0] = true;
        game.exitAt(47);
        game.exitAt(0);
        assertEquals(2, game.scene());
        assertTrue(GameState.actors.getAction(1, 4) != 0);
        // behind the paid exit the enemies are of the next band
        game.exitAt(47);
        game.exitAt(55);
        game.exitAt(67);
        game.exitAt(47);
        assertEquals(6, game.scene());
        game.exitAt(39);
        assertEquals(12, game.scene());
        assertEquals(2, GameScreen.levelPower);
        assertEquals(200, GameScreen.npcStats[0][2]);
    }

    /**
     * '*' opens the map (UI scene 8) and closes it again. The hero's marker shows as a change in
     * the count of 0xff0000 pixels between paints, and holding RIGHT scrolls mapScrollX.
     */
    @Test
    public void mapScreenMarksTheHeroAndScrolls() {
        play();
        game.press('*');
        assertEquals(8, GameScreen.scene);
        int[] before = paint();
        boolean blinked = false;
        // Up to 6 repaints are compared with the first, with no frames run between them.
        for (int i = 0; i < 6 && !blinked; i++) {
            blinked = count(paint(), 0xff0000) != count(before, 0xff0000);
        }
        assertTrue(blinked);
        game.hold(GameDriver.RIGHT, 5);
        assertTrue(game.controller().game.mapScrollX > 0);
        game.press('*');
        assertEquals(0, GameScreen.scene);
        // SOFT_RIGHT on a reopened map must also return to play (UI scene 0).
        game.press('*');
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameScreen.scene);
    }

    /**
     * More than 100 pixels of each fill colour show that both bars are drawn, and 40 frames must
     * advance playSeconds.
     */
    @Test
    public void hudShowsBarsAndTheClockRuns() {
        play();
        int[] rgb = paint();
        // the HP bar fill (ui frame 50) and the MP bar fill (51)
        assertTrue(count(rgb, 0xe62828) > 100);
        assertTrue(count(rgb, 0x325af0) > 100);
        int seconds = GameScreen.playSeconds;
        game.frames(40);
        assertTrue(GameScreen.playSeconds > seconds);
    }

    /**
     * SOFT_LEFT opens the menu (UI scene 1) and FIRE resumes play. From the menu, UP, FIRE and
     * then SOFT_LEFT must end the game and bring back the title.
     */
    @Test
    public void menuResumesAndQuitsToTheTitle() {
        play();
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameScreen.scene);
        game.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.scene);
        // the menu opens while the hero stands (action 0)
        for (int i = 0; i < 10 && GameScreen.scene != 1; i++) {
            game.settle(20);
            game.press(GameDriver.SOFT_LEFT);
        }
        assertEquals(1, GameScreen.scene);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.SOFT_LEFT);
        assertNull(game.controller().game);
        assertNotNull(game.controller().title);
    }

    /**
     * After hideNotify, GameScreen is in input mode 1: a held key does not move the hero, and
     * layer 1, slot 1 keeps its animation frame. After showNotify, a FIRE press brings back mode 0
     * and the hero walks again.
     */
    @Test
    public void hiddenCanvasPausesAndResumes() {
        play();
        game.midlet.canvas.hideNotify();
        game.frames(2);
        assertEquals(1, GameScreen.inputMode);
        int x = game.x(), frame = GameState.actors.getFrame(1, 1);
        game.hold(GameDriver.RIGHT, 5);
        assertEquals(x, game.x());
        assertEquals(frame, GameState.actors.getFrame(1, 1));
        game.midlet.canvas.showNotify();
        game.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.inputMode);
        game.hold(GameDriver.RIGHT, 5);
        assertTrue(game.x() > x);
    }

    /**
     * loadConfig reads /gd/debug.dat into BoardRenderer's static panel and margin fields, and the
     * hero has type 0.
     */
    @Test
    public void overlayAndDebugStart() throws Exception {
        play();
        BoardRenderer.loadConfig("/gd/debug.dat");
        assertEquals(48, BoardRenderer.panelWidth);
        assertEquals(207, BoardRenderer.panelHeight);
        assertEquals(0, BoardRenderer.originX);
        assertEquals(0, BoardRenderer.marginX);
        assertEquals(0, GameState.actors.getType(2, GameState.playerIndex));
        int plain = count(paint(), 0xff0000);
        // showOverlay is static, so it is reset after the paint to keep it out of later tests;
        // with it on, the frame must hold more 0xff0000 pixels.
        BoardRenderer.showOverlay = true;
        int shown = count(paint(), 0xff0000);
        BoardRenderer.showOverlay = false;
        assertTrue(shown > plain);
    }
}
