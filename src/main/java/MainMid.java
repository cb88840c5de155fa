import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: shows the game canvas and starts its thread, which sets up the game.
 */
public class MainMid extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause, so the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    /** Opens a web address through the device; a missing address does nothing. */
    void openUrl(String url) {
        try {
            if (url != null) {
                // platformRequest may throw; the error is printed and ignored.
                platformRequest(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
