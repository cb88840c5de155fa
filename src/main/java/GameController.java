import javax.microedition.lcdui.Display;

import app.battle.GameState;
import app.engine.ui.ArrayLoader;
import app.engine.ui.Canvas2;
import app.engine.ui.MessageBox;

/**
 * The screen host. It shows the title screen first, the game screen once launchGame has been
 * asked for (on the next frame), and the payment screen while the game is suspended; it forwards
 * the canvas's frames, keys and notifications to the screen showing.
 */
public class GameController {
    static boolean altBilling;
    /** The shared text box and the popup. */
    static MessageBox textBox = new MessageBox(), popup = new MessageBox();
    /** Set: the screens draw confirm left and back right, as the keys 12 and 13 lie here. */
    static boolean swapSoftKeys = true;
    GameCanvas midletHost;
    TitleScreen title;
    GameScreen game;
    MenuScreen payment;
    /**
     * Used only to draw soft-key labels; it is never given an owner or entered.
     */
    MenuScreen labels = new MenuScreen();
    boolean launching;
    /**
     * Tells resume whether it follows a pause or ends a suspend.
     */
    boolean hidden;

    /** Runs on the canvas thread once the font exists. */
    void setCanvas(GameCanvas canvas) {
        midletHost = canvas;
        GameState.actors.listener = new GameEventHandler();
        // Loaded before the first TitleScreen is built, since its screens draw rows of spec.
        TitleScreen.spec = ArrayLoader.load("/string/spec.str");
        GameLoader.startGame(canvas.midlet, Display.getDisplay(canvas.midlet), canvas);
        title = new TitleScreen();
        title.attach(this);
    }

    void launchGame() {
        // Only a flag. The title calls this from its own key handler, which keeps running after
        // the call, so the swap waits for the next update.
        launching = true;
    }

    void update() {
        if (launching) {
            launching = false;
            // The title is detached first so that its images are released before the game screen
            // loads.
            title.detach();
            title = null;
            game = new GameScreen();
            game.enter(this);
            game.advanceScript();
        }
        if (game != null && payment == null) {
            // The pause menu (inputMode 1) stops the world, as it stops the scripts and the camera.
            if (GameScreen.inputMode == GameScreen.MODE_GAME) {
                game.updateItems();
            }
            game.updateScene();
        }
    }

    void postUpdate() {
        if (game != null && payment == null) {
            game.checkAutoAction();
        }
    }

    void draw(Canvas2 g) {
        // Payment is checked first because the game stays alive under it; draws and key presses
        // both go to payment while it is set.
        if (payment != null) {
            payment.drawBackground(g);
        } else if (game != null) {
            game.paint(g);
        } else if (title != null) {
            title.render(g);
        }
    }

    void onKeyPressed(int key) {
        if (payment != null) {
            payment.handleAction(key);
        } else if (game != null) {
            game.onKeyPressed(key);
        } else if (title != null) {
            title.handleKey(key);
        }
    }

    void onKeyReleased(int key) {
        // Releases and repeats are dropped while payment shows, so the game never hears the
        // release of a key let go during a suspend.
        if (game != null && payment == null) {
            game.onKeyReleased(key);
        }
    }

    void onKeyHeld(int key) {
        if (game != null && payment == null) {
            game.onKeyRepeated(key);
        }
    }

    void onWipeDone() {
        if (game != null) {
            game.advanceScript();
            GameCanvas.barActive = true;
        }
    }

    /** The canvas was hidden: the game opens its pause menu. */
    void pause() {
        // Set even when no game exists, so the next resume only clears it.
        hidden = true;
        if (game != null) {
            GameScreen.inputMode = 1;
        }
    }

    /** The canvas shows again after pause; otherwise the game ends its payment screen. */
    void resume() {
        // A resume after a pause keeps any payment screen that was opened before it.
        if (hidden) {
            hidden = false;
        } else {
            payment = null;
        }
    }

    /** The game shows the payment screen until it resumes. */
    void suspend() {
        // Replaces any payment screen already showing.
        payment = new MenuScreen();
        payment.setOwner(this);
        payment.onEnter();
    }

    /** Leaves the game for the title menu. */
    void quit() {
        // game must not be null here; goBack checks this, and any other caller must check it too.
        game.release();
        game = null;
        payment = null;
        title = new TitleScreen();
        title.attach(this);
    }

    /** Back from the title ends the application; from the game it is quit. */
    void goBack() {
        if (game != null) {
            quit();
        } else {
            midletHost.stop();
        }
    }

    void release() {
        if (game != null) {
            game.release();
        }
        if (title != null) {
            title.detach();
        }
    }

    /** Draws the soft-key labels of rows left and right of TitleScreen.spec (-1 for none). */
    void drawSoftKeys(Canvas2 g, byte left, byte right, int x, int y, int w, int h) {
        // Any negative row means no label on that side.
        if (left >= 0) {
            labels.drawLeftSoftKey(g, left, w, h, 0, 0);
        }
        if (right >= 0) {
            labels.drawRightSoftKey(g, right, w, h, 0, 0);
        }
    }

    void drawFrame(Canvas2 g, byte left, byte right, int x, int y, int w, int h) {
        drawSoftKeys(g, left, right, x, y, w, h);
    }
}
