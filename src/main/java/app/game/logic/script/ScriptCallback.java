package app.game.logic.script;

/**
 * What a script context asks of its game. executeCommand runs command id with the context's
 * current arguments and returns true when it is done at once; otherwise the context calls
 * checkCondition(id) each frame until it returns true. getCommandValue(id) supplies the value
 * of expression id, whose own arguments are the context's arguments while it is asked.
 */
public interface ScriptCallback {
    /**
     * During this call getArg reads the expression's own operands; the command's arguments return
     * afterwards.
     */
    int getCommandValue(int id);

    boolean checkCondition(int id);

    boolean executeCommand(int id);
}
