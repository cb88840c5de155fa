import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

/**
 * Plays the game as a player does: starts the MIDlet on headless MicroEmulator, whose canvas
 * thread then runs the real frame loop, and presses device keys on the canvas.
 */
public class GameDriver {
    /**
     * Negative device codes, the same ones GameState.getGameKey maps (-1 to 0 and -6 to 12).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The application properties of the JAD the build writes. */
    static final String JAD = "QQGameUrl: http://localhost/qqgame\nGameCenterUrl: http://localhost/gamecenter\n"
            + "Tj1Url: http://localhost/tj1\nTj2Url: http://localhost/tj2\nTj3Url: http://localhost/tj3\n";
    MainMid midlet;
    /** The addresses the game handed to MainMid.openUrl. */
    final Vector urls = new Vector();

    /**
     * Gives MicroEmulator the JAD's application properties, starts the MIDlet and waits until its
     * canvas thread has made the controller.
     */
    GameDriver() {
        Midp.start();
        try {
            // The JAD properties are a private field of MicroEmulator's Common. MicroEmulator
            // starts only once per JVM, so they are read in only if no earlier driver added them.
            Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            JadProperties properties = (JadProperties) jad.get(MIDletBridge.getMicroEmulator());
            if (properties.getProperty("Tj1Url") == null) {
                properties.read(new ByteArrayInputStream(JAD.getBytes()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Records every address before passing it on, so that tests can check which links the game
        // opened.
        midlet = new MainMid() {
            void openUrl(String url) {
                urls.addElement(url);
                super.openUrl(url);
            }
        };
        // As MicroEmulator's launcher does, so that the display paints this MIDlet's canvas.
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        // Waits up to 100 frames for the frame loop to start, then two more so that the first
        // screen is drawn.
        for (int i = 0; i < 100 && !midlet.canvas.running; i++) {
            frames(1);
        }
        frames(2);
    }

    GameController controller() {
        return midlet.canvas.game;
    }

    TitleScreen title() {
        return controller().title;
    }

    /**
     * Waits n frames of 55 ms, and while the frame loop runs, until it has drawn n frames (each
     * one changes frameCount), so that a slow machine plays as many frames as a fast one. It ends
     * 10 to 50 ms after frameCount changes, when the update that follows has run, so that the
     * test reads no sprite halfway through its move.
     */
    void frames(int n) {
        long start = System.currentTimeMillis(), changed = start;
        int count = midlet.canvas.frameCount;
        for (int seen = 0;;) {
            long now = System.currentTimeMillis();
            // With n = 3 the wait lasts at least 180 ms and at most 1800 ms. It returns early once
            // three frames have been drawn and the last one was 10 to 50 ms ago.
            if (now - start >= 60L * n && (!midlet.canvas.running || now - start >= 600L * n
                    || seen >= n && now - changed >= 10 && now - changed < 50)) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
            if (midlet.canvas.frameCount != count) {
                count = midlet.canvas.frameCount;
                changed = System.currentTimeMillis();
                seen++;
            }
        }
    }

    /** Presses and releases a device key, and waits until the frame loop has taken it and drawn. */
    void press(int code) {
        midlet.canvas.keyPressed(code);
        // 125 is what getGameKey gives for an unmapped key. The key is released only once
        // pressedKey has returned to that value, up to 50 frames.
        for (int i = 0; i < 50 && midlet.canvas.pressedKey != 125; i++) {
            frames(1);
        }
        midlet.canvas.keyReleased(code);
        frames(3);
    }

    void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** A field of the title screen, private ones too. */
    int titleField(String name) {
        try {
            Field f = TitleScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(title())).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int state() {
        return titleField("state");
    }

    /** Presses the left soft key through splash, music prompt and press-key page up to the menu. */
    void toMenu() {
        // State 5 is the menu, and ten presses are a limit, so a stuck title ends the loop rather
        // than hanging.
        for (int i = 0; i < 10 && state() != 5; i++) {
            press(SOFT_LEFT);
        }
    }

    /** Moves the menu cursor to the entry of the given id. */
    void select(int id) {
        // Stops after ten presses even if the entry never comes up, and the caller's check then
        // fails.
        for (int i = 0; i < 10 && title().menuIds[titleField("currentIndex")] != id; i++) {
            press(RIGHT);
        }
    }

    /** Ends the MIDlet, as the game's own exit does, if it still runs. */
    void stop() {
        midlet.canvas.stop();
        ended();
    }

    /** Waits up to three seconds for the frame loop to end, as it does when the MIDlet ends. */
    boolean ended() {
        try {
            midlet.canvas.thread.join(3000);
        } catch (InterruptedException e) {
        }
        return !midlet.canvas.running && !midlet.canvas.thread.isAlive();
    }
}
