package app.engine.battle;

import app.engine.render.RenderContext;

/**
 * The game's side of the sprite layers (GameEventHandler). dispatchFirstPass runs for each shown
 * sprite every tick, before its frame advances (false: the frame stays); dispatchSecondPass runs
 * when the sprite's action has shown its last frame, before the follow-up action starts.
 */
public interface BattleListener {
    boolean dispatchFirstPass(int layer, int slot);

    boolean dispatchSecondPass(int layer, int slot);

    /**
     * Both draw hooks get the layer and slot of the sprite concerned, so one listener serves every
     * layer.
     */
    void drawBelow(RenderContext context, int layer, int slot);

    void drawAbove(RenderContext context, int layer, int slot);
}
