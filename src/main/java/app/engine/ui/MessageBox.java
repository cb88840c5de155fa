package app.engine.ui;

import java.util.Vector;

/**
 * The paged text box. setText lays a text out in lines of at most w pixels ("#r" breaks a line)
 * and pages of h pixels; draw shows the current page. With reveal set the text appears a few
 * characters a frame, as a typewriter, and isDone tells when all of it shows. The last argument
 * of setText is the palette colour of the text, -1 for the canvas colour.
 */
public class MessageBox {
    /**
     * Shared by every box and set by setPalette. Without a font, lines are 12 px and characters 6
     * px.
     */
    static BitmapFont font;
    static int[] palette;

    String[] lines;
    int width;
    int height;
    int linesPerPage;
    int page;
    int shown;
    int total;
    int color;
    int scroll;

    public static void setPalette(BitmapFont bitmapFont, int[] colors) {
        font = bitmapFont;
        palette = colors;
    }

    public int lineHeight() {
        return font == null ? 12 : font.getHeight();
    }

    public int charWidth() {
        // The width of a wide CJK character, for sizing boxes.
        return font == null ? 12 : font.charWidth('\u4e2d');
    }

    int widthOf(char c) {
        return font == null ? 6 : font.charWidth(c);
    }

    public void setText(String text, int w, int h, boolean reveal, int colorIndex) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        total = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline and the two characters "#r" both end a line, and for "#r" the extra i++
            // skips the 'r'. Breaks add nothing to total.
            if (c == '\n' || text.startsWith("#r", i)) {
                out.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                if (c == '#') {
                    i++;
                }
                continue;
            }
            int cw = widthOf(c);
            // A character that would pass w starts a new line, but an empty line always takes it,
            // so a character wider than w still gets placed.
            if (lineWidth + cw > w && line.length() > 0) {
                out.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += cw;
            total++;
        }
        // Null or empty text still gives one empty line, so lines is never empty after setText.
        if (line.length() > 0 || out.isEmpty()) {
            out.addElement(line.toString());
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        width = w;
        height = h;
        // A page holds at least one line, even when h is below a line height.
        linesPerPage = Math.max(1, h / lineHeight());
        page = 0;
        scroll = 0;
        shown = reveal ? 0 : total;
        color = colorIndex;
    }

    public void setText(short[] text, int w, int h, boolean reveal, int colorIndex) {
        setText(ArrayLoader.toString(text), w, h, reveal, colorIndex);
    }

    public boolean isEmpty() {
        return lines == null;
    }

    public boolean isDone() {
        return lines == null || shown >= total;
    }

    public void reset() {
        lines = null;
        page = 0;
    }

    public int pageCount() {
        // Ceiling division: 5 lines at 2 a page make 3 pages.
        return lines == null ? 0 : (lines.length + linesPerPage - 1) / linesPerPage;
    }

    /** The page showing, counted from 1. */
    public int currentPage() {
        return lines == null ? 0 : page + 1;
    }

    public void scrollUp() {
        if (page > 0) {
            page--;
        }
    }

    public void scrollDown() {
        if (page < pageCount() - 1) {
            page++;
        }
    }

    void applyColor(Canvas2 g, int colorIndex) {
        // -1 or any other index outside the palette keeps the canvas colour.
        if (colorIndex >= 0 && palette != null && colorIndex < palette.length) {
            g.setColor(palette[colorIndex]);
        }
    }

    /** Draws the lines from first on, the revealed part only, one line height apart. */
    void drawLines(Canvas2 g, int x, int y, int first, int count) {
        if (lines == null) {
            return;
        }
        // Each draw reveals two more characters; shown may pass total by one, which isDone
        // accepts.
        if (shown < total) {
            shown += 2;
        }
        // shown counts from the start of the text, so the lines before first use up their share.
        // Line breaks take none.
        int left = shown;
        for (int i = 0; i < first && i < lines.length; i++) {
            left -= lines[i].length();
        }
        for (int i = first; i < first + count && i < lines.length && left > 0; i++) {
            String text = lines[i];
            g.drawString(left < text.length() ? text.substring(0, left) : text, x, y + (i - first) * lineHeight(), 0);
            left -= text.length();
        }
    }

    public void draw(Canvas2 g, int x, int y) {
        applyColor(g, color);
        drawLines(g, x, y, page * linesPerPage, linesPerPage);
    }

    /**
     * Draws the text in a window windowHeight pixels high; with autoScroll a text taller than the
     * window moves up a pixel a frame and starts again from the top.
     */
    public void draw(Canvas2 g, int x, int y, int colorIndex, int windowHeight, boolean autoScroll) {
        if (lines == null) {
            return;
        }
        applyColor(g, colorIndex);
        int textHeight = lines.length * lineHeight();
        g.setClip(x, y, width, windowHeight);
        int offset = 0;
        if (autoScroll && textHeight > windowHeight) {
            // scroll runs from 0 to textHeight + windowHeight - 1, and offset starts near
            // -windowHeight, so the text enters at the bottom of the window and leaves at the top.
            scroll = (scroll + 1) % (textHeight + windowHeight);
            offset = scroll - windowHeight;
        }
        drawLines(g, x, y - offset, 0, lines.length);
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, g.width, g.height);
    }

    /** Draws the current page inside a frame padding pixels away from the text, when framed. */
    public void drawBox(Canvas2 g, int x, int y, int colorIndex, int padding, boolean framed) {
        if (lines == null) {
            return;
        }
        applyColor(g, colorIndex);
        if (framed) {
            // The frame is a whole page tall, even when the last page has fewer lines.
            g.drawRect(x - padding, y - padding, width + 2 * padding, linesPerPage * lineHeight() + 2 * padding);
        }
        drawLines(g, x, y, page * linesPerPage, linesPerPage);
    }
}
