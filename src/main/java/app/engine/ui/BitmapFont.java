package app.engine.ui;

import javax.microedition.lcdui.Font;

/** The text font: the device font the canvas creates, with the measures the text boxes use. */
public class BitmapFont {
    /**
     * The MIDP font the text is measured and drawn with; Canvas2.setFont selects it on the
     * Graphics.
     */
    public Font font;
    public boolean enabled;

    public BitmapFont(Font font) {
        this.font = font;
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
