package app.engine.render;

/** What the sprite layers hand their listener to draw with. GameEventHandler draws nothing. */
public interface RenderContext {
}
