/*
 * Runs the game on a dedicated thread: each frame passes buffered keys to a GameController,
 * updates it, repaints synchronously and calls postUpdate, then waits out the rest of frameDelay.
 * Painting binds a Canvas2 wrapper to the MIDP Graphics, lets the game draw, and overlays
 * whichever of four flagged screen transitions are active. The transitions share the static
 * animStep counter, so two running together would advance it twice per frame, and each clears its
 * own flag when done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import app.battle.GameState;
import app.engine.ui.BitmapFont;
import app.engine.ui.Canvas2;
import app.engine.ui.MessageBox;

public class GameCanvas extends Canvas implements Runnable {
    Thread thread = null;
    boolean running = false;
    public MainMid midlet;
    GameController game = null;
    Canvas2 canvasBuffer;
    static Graphics graphics;
    static BitmapFont font;
    /**
     * 125 marks an empty slot in all three key fields.
     */
    int heldKey = 125;
    int pressedKey = 125;
    int releasedKey = 125;
    long lastTime;
    long frameStart;
    /**
     * 55 ms per frame caps the loop near 18 frames per second.
     */
    int frameDelay = 33 + 22;
    int frameCount;
    int fps;
    static int[] palette = {
        0, 16777215, 16711680, 16776960, 255, 65280, 16711935, 65535, 13816530
    };
    static boolean fanOutActive, fanInActive, wipeActive, barActive;
    static int animStep;

    public GameCanvas(MainMid midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    protected void start() {
        if (thread == null) {
            heldKey = 125;
            pressedKey = 125;
            releasedKey = 125;
            thread = new Thread(this);
            thread.start();
        }
    }

    private int mapKey(int key) {
        return GameState.getGameKey(key);
    }

    private void dispatchKeys() {
        // Held keys repeat only on frames without a fresh press, and a pending release is
        // dispatched before a pending press whatever their real order.
        if (game != null) {
            if (pressedKey == 125) {
                game.onKeyHeld(heldKey);
            }
            if (releasedKey != 125) {
                game.onKeyReleased(releasedKey);
                releasedKey = 125;
            }
            if (pressedKey != 125) {
                game.onKeyPressed(pressedKey);
                pressedKey = 125;
            }
        }
    }

    protected void keyPressed(int key) {
        // keyPressed and keyReleased run on the UI thread and only store values; dispatchKeys
        // consumes them on the game thread, so only the last press or release per frame survives.
        pressedKey = mapKey(key);
        heldKey = pressedKey;
    }

    protected void keyReleased(int key) {
        releasedKey = mapKey(key);
        heldKey = 125;
    }

    protected void stop() {
        running = false;
    }

    protected void paint(Graphics g) {
        if (running) {
            graphics = g;
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // GameState learns the real canvas size on the first paint that finds it pending.
            if (GameState.screenSizePending) {
                GameState.setScreenSize(getWidth(), getHeight());
            }
            canvasBuffer.bind(g, GameState.screenWidth, GameState.screenHeight);
            canvasBuffer.setFont(font);
            game.draw(canvasBuffer);
            // Transitions draw straight onto Graphics after the game, covering what it drew.
            drawFanIn(g);
            drawFanOut(g);
            drawBarsIn(g);
            drawBarsOut(g);
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    // Fills key table entries with character codes.
    public void loadKeys() {
        GameState.keyCodes[5]  = 'm';
        GameState.keyCodes[6]  = 'r';
        GameState.keyCodes[7]  = 'y';
        GameState.keyCodes[8]  = 'v';
        GameState.keyCodes[9]  = 'n';
        GameState.keyCodes[10] = 'u';
        GameState.keyCodes[11] = 'j';
        GameState.keyCodes[14] = 't';
        GameState.keyCodes[15] = 'b';
        GameState.keyCodes[16] = 'f';
        GameState.keyCodes[17] = 'h';
        GameState.keyCodes[18] = 'g';
    }

    public void run() {
        System.out.print("启动剩余内存：" + Runtime.getRuntime().freeMemory());
        font = new BitmapFont(Font.getFont(0, 0, 8));
        font.enabled = true;
        MessageBox.setPalette(font, palette);

        game = new GameController();
        game.setCanvas(this);
        canvasBuffer = new Canvas2();
        loadKeys();

        // running turns true only after the game objects exist, so earlier paints just clear to
        // black.
        for (running = true, lastTime = System.currentTimeMillis();
             running; ) {
            frameStart = System.currentTimeMillis();
            dispatchKeys();
            game.update();
            // refresh waits for paint to finish, so postUpdate runs after the frame is drawn.
            refresh();
            game.postUpdate();
            // A frame that already took longer than frameDelay moves on without waiting.
            for (; System.currentTimeMillis() - frameStart < frameDelay; ) {
                Thread.yield();
            }

            // fps holds the frames counted in the last second-long window, about 18 at the 55 ms
            // cap.
            if (System.currentTimeMillis() - lastTime >= 1000L) {
                fps = frameCount;
                frameCount = 0;
                lastTime = System.currentTimeMillis();
            } else {
                frameCount++;
            }
        }

        // Once stop clears running, this thread releases the game and destroys the MIDlet.
        game.release();
        game = null;
        System.out.print("退出剩余内存：" + Runtime.getRuntime().freeMemory());
        try {
            midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    protected void refresh() {
        repaint();
        serviceRepaints();
    }

    protected void hideNotify() {
        if (running) {
            game.pause();
        }
    }

    protected void showNotify() {
        if (running) {
            game.resume();
        }
    }

    public void drawFanIn(Graphics g) {
        if (!fanInActive) return;
        int count = 8;
        int step = 45;
        g.setColor(0);
        for (int i = 0; i < count; i++) {
            // Eight 45-degree sectors of a 400-pixel circle centred at (160,120) narrow by
            // animStep as their start shifts by half of it; animStep runs 0,3,...,45, so closing
            // takes 16 frames.
            g.fillArc(-40, -80, 400, 400, 45 + i * step + (animStep >> 1), step - animStep);
        }
        if (animStep < step) {
            animStep += 3;
        } else {
            fanInActive = false;
            animStep = 0;
        }
    }

    public void drawFanOut(Graphics g) {
        if (!fanOutActive) return;
        int count = 8;
        int step = 45;
        g.setColor(0);
        for (int i = 0; i < count; i++) {
            // The reverse: sectors widen from 0 to 45 degrees, and ScriptRunner.overlayShown is
            // set only at the end.
            g.fillArc(-40, -80, 400, 400, 45 + i * step - (animStep >> 1), animStep);
        }
        if (animStep < step) {
            animStep += 3;
        } else {
            ScriptRunner.overlayShown = true;
            fanOutActive = false;
            animStep = 0;
        }
    }

    public void drawBarsIn(Graphics g) {
        if (!barActive) return;
        int barWidth = 20;
        int count = GameState.screenWidth / barWidth + 1;
        g.setColor(0);
        for (int i = 0; i < count; i++) {
            // Each bar narrows two pixels per step, lagging one step per index; at animStep 5 bar
            // 2 starts at x=34 and is 14 pixels wide.
            g.fillRect(i * barWidth - (animStep - i) * 2, 0, barWidth - (animStep - i) * 2, GameState.screenHeight);
        }
        if (animStep < barWidth) {
            animStep++;
        } else {
            animStep = 0;
            barActive = false;
        }
    }

    public void drawBarsOut(Graphics g) {
        if (!wipeActive) return;
        int barWidth = 20;
        int count = GameState.screenWidth / barWidth + 1;
        g.setColor(0);
        for (int i = 0; i < count; i++) {
            // Bars widen as (animStep - i) * 2; running to barWidth + 10 gives the lagging bars
            // extra steps before game.onWipeDone is called.
            g.fillRect(i * barWidth - (animStep - i) * 2, 0, (animStep - i) * 2, GameState.screenHeight);
        }
        if (animStep < barWidth + 10) {
            animStep++;
        } else {
            game.onWipeDone();
            animStep = 0;
            wipeActive = false;
        }
    }
}
