package app.sprite;

import app.game.logic.script.ScriptCallback;

import java.io.IOException;

/**
 * Runs one entry of a script file. ScriptData holds the file: the .stn names the entries, the .sct
 * gives each entry's start (offsets) and byte length (lengths) in one code array, and the .str
 * holds the text rows that commands show (getTextRow). tools/gen_data.py compiles
 * tools/scripts/NAME.txt into these files.
 *
 * The code, ints big-endian, one instruction after another:
 *   0                               end
 *   1 id argc operand*argc          command: executeCommand(id); when that returns false,
 *                                   checkCondition(id) once a frame until true. getArg(n) is
 *                                   operand n, evaluated when the command starts.
 *   2 int target                    jump to code offset target
 *   3 operand cmp operand int target  jump when the two values compare true
 *                                   (cmp 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=)
 * An operand is 0 int (a number, or a text row for getTextRow) or 1 id argc operand*argc (the value
 * getCommandValue(id), asked while getArg gives those operands). Running past the entry's length
 * ends it as 0 does. update runs instructions until a command waits or the entry ends.
 */
public class ScriptContext {
    public static String basePath;
    public static String dataExtension;

    ScriptCallback callback;
    ScriptData data;
    /**
     * -1 means no entry is running, and update then does nothing.
     */
    int pc = -1;
    int end;
    int command;
    boolean waiting;
    int[] args;

    /** The flag and the three bytes are not used by this interpreter. */
    public ScriptContext(ScriptCallback callback, boolean flag, byte a, byte b, byte c) {
        this.callback = callback;
    }

    public static void configure(String path, String extension) {
        basePath = path;
        dataExtension = extension;
    }

    /** Loads basePath + name; when that fails the script that was loaded stays. */
    public void load(String name, boolean flag) throws IOException {
        // Loaded before release, so a failing load keeps the old script.
        ScriptData loaded = new ScriptData(name, flag);
        release();
        data = loaded;
    }

    /** Starts the named entry; an unknown name throws and leaves nothing running. */
    public void setEntry(String name) {
        int i = data.indexOfName(name);
        // pc is cleared before the offsets are read, so an index out of range throws with nothing
        // running.
        pc = -1;
        waiting = false;
        // end is the first byte past the entry, and reaching it ends the entry as op 0 does.
        end = data.offsets[i] + data.getLength(i);
        pc = data.offsets[i];
    }

    public int getArg(int n) {
        return args[n];
    }

    public short[] getTextRow(int n) {
        return data.grid[args[n]];
    }

    /** Ends the wait of the current command, so that the next update goes on. */
    public void resume() {
        waiting = false;
    }

    public void update() {
        // A waiting command holds the entry until checkCondition(command) is true. resume clears
        // waiting, so the next update goes on without asking.
        if (pc < 0 || waiting && !callback.checkCondition(command)) {
            return;
        }
        waiting = false;
        while (pc >= 0) {
            int op = pc < end ? data.getByte(pc++) : 0;
            if (op == 0) {
                pc = -1;
            } else if (op == 1) {
                command = data.getByte(pc++);
                // All operands are evaluated in order before args is replaced, because expression
                // operands swap args while they are evaluated.
                int[] values = new int[data.getByte(pc++)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = operand();
                }
                args = values;
                if (!callback.executeCommand(command)) {
                    waiting = true;
                    return;
                }
            } else if (op == 2) {
                pc = data.getInt(pc);
            } else {
                int a = operand();
                int cmp = data.getByte(pc++);
                int d = a - operand();
                // Any cmp above 4 acts as >=.
                boolean jump = cmp == 0 ? d == 0 : cmp == 1 ? d != 0 : cmp == 2 ? d < 0 : cmp == 3 ? d > 0 : cmp == 4 ? d <= 0 : d >= 0;
                // When there is no jump, the 4-byte target is skipped.
                pc = jump ? data.getInt(pc) : pc + 4;
            }
        }
    }

    int operand() {
        // Tag 0 is a 4-byte literal; pc moves past it before it is returned.
        if (data.getByte(pc++) == 0) {
            pc += 4;
            return data.getInt(pc - 4);
        }
        int id = data.getByte(pc++);
        int[] values = new int[data.getByte(pc++)];
        for (int i = 0; i < values.length; i++) {
            values[i] = operand();
        }
        // Saved and restored, so nested expressions and the enclosing command each see their own
        // operands.
        int[] saved = args;
        args = values;
        int value = callback.getCommandValue(id);
        args = saved;
        return value;
    }

    public void release() {
        // Also stops any running entry; update does nothing until setEntry.
        if (data != null) {
            data.release();
        }
        data = null;
        pc = -1;
        waiting = false;
    }
}
