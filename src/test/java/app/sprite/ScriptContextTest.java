/*
 * Runs a test script's named entries frame by frame with the test itself as the callback. Each
 * executed command is logged, so the asserts can tell which branch the script took.
 */
package app.sprite;

import app.engine.ui.ArrayLoader;
import app.game.logic.script.ScriptCallback;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Runs tools/scripts/test/test_script.txt through a callback that logs each command. */
public class ScriptContextTest implements ScriptCallback {
    ScriptContext context = new ScriptContext(this, false, (byte) 5, (byte) 5, (byte) 5);
    StringBuffer log = new StringBuffer();
    int paid;
    int polls;

    public int getCommandValue(int id) {
        // Command 5's value is the paid field. Any other command's value is the sum of the first
        // two arguments.
        return id == 5 ? paid : context.getArg(0) + context.getArg(1);
    }

    public boolean checkCondition(int id) {
        // True only on the poll whose running count equals the first argument.
        return ++polls == context.getArg(0);
    }

    public boolean executeCommand(int id) {
        log.append(id).append(':').append(id == 3 ? ArrayLoader.toString(context.getTextRow(0)) : "" + context.getArg(0)).append(' ');
        // Only command 2 reports failure.
        return id != 2;
    }

    void run(String entry, int frames) throws Exception {
        ScriptContext.configure("/script/", ".str");
        context.load("test_script", false);
        context.setEntry(entry);
        for (int i = 0; i < frames; i++) {
            context.update();
        }
    }

    @Test
    public void waitsOnConditionThenTakesTheFallThrough() throws Exception {
        run("main", 3);
        assertEquals("3:hello 2:3 ", log.toString());
        context.update();
        assertEquals("3:hello 2:3 1:100 ", log.toString());
    }

    @Test
    public void jumpsOnValueAndRunsNamedEntry() throws Exception {
        paid = 1;
        run("main", 4);
        assertEquals("3:hello 2:3 1:42 ", log.toString());
        // run loads the script again and starts from entry "other", while the log keeps its
        // earlier entries.
        run("other", 2);
        assertEquals("3:hello 2:3 1:42 1:9 ", log.toString());
    }
}
