package app.core.data.ui;

import java.io.IOException;

import app.core.platform.ImageResource;
import app.engine.ui.Canvas2;
import app.util.ConfigReader;

/**
 * The UI sheet (an ImageResource) and its components, read from the layout file: short count;
 * count x short frame, the sheet frame drawn for that component id (-1 draws nothing). A
 * component is drawn with its top left at the given point.
 */
public class UiLoader {
    ImageResource sheet;
    short[] components;

    public void load(String imageName, String layoutPath) throws IOException {
        sheet = ImageResource.load(imageName);
        ConfigReader reader = new ConfigReader();
        reader.open(layoutPath);
        // The layout decides how many component ids exist.
        components = new short[reader.readShort()];
        for (int i = 0; i < components.length; i++) {
            components[i] = reader.readShort();
        }
        reader.close();
    }

    public ImageResource getImage() {
        return sheet;
    }

    /** Draws component id; the third argument is unused by the callers, which pass null. */
    public void draw(Canvas2 g, int id, Object unused, int x, int y) {
        // Ids outside the layout draw nothing instead of throwing.
        if (id >= 0 && id < components.length) {
            g.drawFrame(sheet, components[id], x, y, 0);
        }
    }

}
