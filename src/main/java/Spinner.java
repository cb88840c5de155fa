import app.engine.ui.Canvas2;

/** Drawing of the loading screen's spinner. */
public class Spinner {
    /**
     * Draws a 30-degree arc of the ring inside the rectangle from (x1, y1) to (x2, y2), starting
     * at angle degrees, in the colour r, g, b.
     */
    public static void drawRing(Canvas2 g, int x1, int y1, int x2, int y2, int angle, int r, int gr, int b) {
        g.setColor(r, gr, b);
        // fillArc takes a size, so the corners (10, 10) and (50, 50) give a 40 by 40 box.
        g.fillArc(x1, y1, x2 - x1, y2 - y1, angle, 30);
    }
}
