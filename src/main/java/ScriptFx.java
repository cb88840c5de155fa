import app.engine.ui.MessageBox;

/** The typewriter text box that the script's talk, prompt and drama screens share. */
public class ScriptFx {
    /**
     * One static box, made when the class loads, used by all three screens.
     */
    static MessageBox fx = new MessageBox();
}
