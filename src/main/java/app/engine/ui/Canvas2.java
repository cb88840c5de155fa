package app.engine.ui;

import javax.microedition.lcdui.Graphics;

import app.core.platform.ImageResource;

/**
 * The drawing wrapper every screen paints through: it holds the frame's Graphics and the screen
 * size, and draws colours, shapes, strings, images, image frames and numbers made of digit frames.
 * Anchors are MIDP's; 0 means top left, and a vertically centred string is placed by its height.
 */
public class Canvas2 {
    public Graphics g;
    public int width;
    public int height;
    public BitmapFont font;

    /**
     * Must be called with each frame's Graphics before any drawing, since every other method goes
     * through g.
     */
    public void bind(Graphics graphics, int w, int h) {
        g = graphics;
        width = w;
        height = h;
    }

    public void setFont(BitmapFont bitmapFont) {
        font = bitmapFont;
        // A null font leaves the Graphics' current font in place.
        if (font != null) {
            g.setFont(font.font);
        }
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setColor(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    /** Fills the whole screen with the colour. */
    public void clearScreen(int r, int gr, int b) {
        // The clip is reset first, so an earlier narrowed clip cannot leave part of the screen
        // uncleared.
        g.setClip(0, 0, width, height);
        g.setColor(r, gr, b);
        g.fillRect(0, 0, width, height);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    public void drawString(String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // MIDP's drawString rejects VCENTER, so it becomes TOP with y raised by half the font
        // height, 7 px for a 14 px font.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= g.getFont().getHeight() >> 1;
        }
        // MIDP needs one horizontal and one vertical anchor bit; a missing one becomes LEFT or
        // TOP.
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    public void drawImage(ImageResource image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public void drawFrame(ImageResource image, int frame, int x, int y, int anchor) {
        drawFrame(image, frame, x, y, anchor, false);
    }

    /** Draws one frame of the image, mirrored left to right when asked. */
    public void drawFrame(ImageResource image, int frame, int x, int y, int anchor, boolean mirror) {
        // A missing image or a frame out of range draws nothing.
        if (image == null || frame < 0 || frame >= image.getFrameCount()) {
            return;
        }
        // frames holds four ints per frame: x, y, width and height of its region in the image.
        // Transform 2 is MIDP's TRANS_MIRROR.
        int i = frame << 2;
        g.drawRegion(image.image, image.frames[i], image.frames[i + 1], image.frames[i + 2], image.frames[i + 3],
                mirror ? 2 : 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws value with digit frames firstFrame..firstFrame+9 of the sheet, each digitWidth wide;
     * the anchor places the whole number.
     */
    public void drawNumber(int value, ImageResource digits, int firstFrame, int digitWidth, int digitHeight,
            int x, int y, int anchor) {
        // The sign is dropped, so -42 draws as 42.
        String text = String.valueOf(Math.abs(value));
        // Three digits 8 px wide make 24 px, so HCENTER moves x left by 12.
        int w = text.length() * digitWidth;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= digitHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= digitHeight;
        }
        for (int i = 0; i < text.length(); i++) {
            // Each digit character picks its frame ('7' gives firstFrame + 7); anchor 0 because x
            // and y are already the top left.
            drawFrame(digits, firstFrame + text.charAt(i) - '0', x + i * digitWidth, y, 0);
        }
    }
}
