package app.battle;

import app.core.platform.ImageResource;
import app.engine.ui.Canvas2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The scene's tile map and the camera over it (GameState.grid). Cells are
 * 16 x 16 pixels.
 *
 * Map block (the readData block that opens /sc/scene_X_Y.dat), big-endian: byte tileSheet
 * (ImageResource "tile[n].dat"), short cols, short rows, byte artLayers; artLayers x rows x
 * cols unsigned byte tile (0 none, t draws frame t-1, layers drawn in order); rows x cols byte
 * cell (collision id: 0 open, k has the flags CollisionUtil.tileFlags[k-1]).
 *
 * The camera keeps a followed sprite inside the focus box (the point x, y of the view, give or
 * take w, h), or scrolls toward a scripted target; it stays within the limits (setLimits, the
 * whole map after a load) and can shake. BitMasks.layout holds its position and view size.
 */
public class TileMap {
    public byte[][] cells, tiles, counts;
    byte[][][] art;
    /** Art layers, cell width and height, columns, rows. */
    public int[] dims = {0, 16, 16, 0, 0};
    ImageResource sheet;
    int sheetId = -1;
    int camX, camY, viewW = 320, viewH = 240, focusX = 160, focusY = 120, focusW = 15, focusH = 15;
    int followLayer = -1, followSlot, targetX, targetY, speedX = 8, speedY = 8;
    boolean moving;
    int limitX, limitY, limitW, limitH;
    int shakeX, shakeY, shakeLeft, offX, offY;

    public void load(byte[] block) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(block));
        // The sheet id is a signed byte.
        int id = in.readByte();
        int cols = in.readShort(), rows = in.readShort();
        art = new byte[in.readByte()][rows][cols];
        for (int l = 0; l < art.length; l++) {
            for (int r = 0; r < rows; r++) {
                in.readFully(art[l][r]);
            }
        }
        // cells, tiles and counts are one array, so a write through any of them is seen through
        // all three.
        cells = tiles = counts = new byte[rows][cols];
        for (int r = 0; r < rows; r++) {
            in.readFully(cells[r]);
        }
        // The tile sheet is reloaded only when the id changes between scenes.
        if (id != sheetId) {
            sheet = ImageResource.load("tile" + id + ".dat");
            sheetId = id;
        }
        dims[0] = art.length;
        dims[3] = cols;
        dims[4] = rows;
        // The limits become the whole map: 20 columns give 320 pixels.
        setLimits(0, 0, cols << 4, rows << 4);
        // Stops the last scene's scripted scroll and shake.
        clear();
    }

    /** The collision id of the cell at the pixel, 0 outside the map. */
    public int getTileAt(int x, int y) {
        // Pixels outside the map read as open (0).
        if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight()) {
            return 0;
        }
        // The row comes before the column; pixel (37, 20) is row 1, column 2.
        return cells[y >> 4][x >> 4];
    }

    public void setCell(int col, int row, int id) {
        cells[row][col] = (byte) id;
    }

    public void setTile(int col, int row, int layer, int tile) {
        art[layer][row][col] = (byte) tile;
    }

    public int getPixelWidth() {
        return dims[3] << 4;
    }

    public int getPixelHeight() {
        return dims[4] << 4;
    }

    public void paint(Canvas2 g) {
        int x0 = BitMasks.layout[0][3], y0 = BitMasks.layout[1][3];
        for (int l = 0; l < art.length; l++) {
            // Starts at the first row in view (never below row 0, even with a negative camera) and
            // stops past the view's bottom edge.
            for (int r = Math.max(0, y0 >> 4); r < dims[4] && (r << 4) < y0 + viewH; r++) {
                for (int c = Math.max(0, x0 >> 4); c < dims[3] && (c << 4) < x0 + viewW; c++) {
                    // Masking to 0-255 lets tile ids above 127 work; tile t draws frame t - 1.
                    int t = art[l][r][c] & 0xff;
                    if (t > 0) {
                        g.drawFrame(sheet, t - 1, (c << 4) - x0, (r << 4) - y0, 0);
                    }
                }
            }
        }
    }

    /** Puts the camera's top-left at the point now and stops following. */
    public void scrollTo(int x, int y) {
        camX = x;
        camY = y;
        // A direct placement cancels both following and the scripted scroll.
        followLayer = -1;
        moving = false;
        clamp();
    }

    /** Centres the camera on the point now. */
    public void placeAt(int x, int y) {
        // With a 320-wide view, x 200 puts the left edge at 40, before clamping.
        scrollTo(x - (viewW >> 1), y - (viewH >> 1));
    }

    /** Centres the camera on the sprite now and follows it from then on. */
    public void follow(int layer, int slot) {
        placeAt(GameState.actors.getX(layer, slot), GameState.actors.getY(layer, slot));
        // Set after placeAt, because scrollTo clears the sprite to follow.
        followLayer = layer;
        followSlot = slot;
    }

    /** Follows the sprite from where the camera is (w, h: the focus box). */
    public void followWithBox(int layer, int slot, int w, int h) {
        // Choosing the sprite already followed keeps the scroll state; a new sprite cancels a
        // scripted scroll.
        if (followLayer != layer || followSlot != slot) {
            followLayer = layer;
            followSlot = slot;
            moving = false;
        }
        focusW = w;
        focusH = h;
    }

    public void setFocusBox(int x, int y, int w, int h) {
        focusX = x;
        focusY = y;
        focusW = w;
        focusH = h;
    }

    /** The view size; the view starts at the screen's top-left. */
    public void setViewport(int x, int y, int w, int h) {
        viewW = w;
        viewH = h;
        clamp();
    }

    /** Scrolls the camera's top-left toward the cell (col, row); isFinished tells when it is there. */
    public void scrollToCell(int col, int row) {
        targetX = col << 4;
        targetY = row << 4;
        moving = true;
        followLayer = -1;
    }

    public boolean isFinished() {
        return !moving;
    }

    /** Scripted scroll speed in pixels per tick. */
    public void setScrollSpeed(int x, int y) {
        speedX = x;
        speedY = y;
    }

    /** The camera limits in pixels. */
    public void setLimits(int x, int y, int w, int h) {
        limitX = x;
        limitY = y;
        limitW = w;
        limitH = h;
        clamp();
    }

    /** Shakes the view by x, y pixels (sign alternating) for the ticks (0: 10); the mode is unused. */
    public void shake(int mode, int x, int y, int ticks) {
        shakeX = x;
        shakeY = y;
        // 0 or a negative tick count shakes for 10 ticks.
        shakeLeft = ticks > 0 ? ticks : 10;
    }

    /** Stops the scripted scroll and the shake. */
    public void clear() {
        moving = false;
        shakeLeft = 0;
        offX = offY = 0;
        clamp();
    }

    public void update() {
        int x = camX, y = camY;
        if (moving) {
            // Moves at most the speed per tick: a gap of 20 at speed 8 takes 8, 8, then 4.
            camX += Math.max(-speedX, Math.min(speedX, targetX - camX));
            camY += Math.max(-speedY, Math.min(speedY, targetY - camY));
            clamp();
            // The scroll ends on a tick that moves neither axis, whether at the target or held by
            // the limits.
            moving = camX != x || camY != y;
        } else if (followLayer >= 0) {
            // d is the sprite's offset from the focus point in the view; the camera moves only
            // once it leaves the box.
            camX += step(GameState.actors.getX(followLayer, followSlot) - camX - focusX, focusW);
            camY += step(GameState.actors.getY(followLayer, followSlot) - camY - focusY, focusH);
        }
        if (shakeLeft > 0) {
            shakeLeft--;
            // The sign alternates with the ticks left; the offset drops to 0 on the tick after the
            // count runs out.
            offX = (shakeLeft & 1) == 0 ? shakeX : -shakeX;
            offY = (shakeLeft & 1) == 0 ? shakeY : -shakeY;
        } else {
            offX = offY = 0;
        }
        clamp();
    }

    /** How far to scroll for a sprite d pixels from the focus point: past the box, at most 15. */
    static int step(int d, int box) {
        // A d of 40 with box 15 gives 25, capped at 15; a d of 20 gives 5; within the box, 0.
        return d > box ? Math.min(d - box, 15) : d < -box ? Math.max(d + box, -15) : 0;
    }

    /** Keeps the camera within the limits and publishes it in BitMasks.layout. */
    void clamp() {
        // max is applied last, so when the view is wider than the limits, the left limit wins.
        camX = Math.max(limitX, Math.min(camX, limitX + limitW - viewW));
        camY = Math.max(limitY, Math.min(camY, limitY + limitH - viewH));
        // The shake is added after clamping, so a shaking view may show past the limits.
        BitMasks.layout[0][3] = camX + offX;
        BitMasks.layout[1][3] = camY + offY;
        BitMasks.layout[0][14] = viewW;
        BitMasks.layout[1][14] = viewH;
    }

    public int getCellX() {
        // The cell under the camera's top-left, without the shake.
        return camX >> 4;
    }

    public int getCellY() {
        return camY >> 4;
    }

    public void stopFollowing() {
        followLayer = -1;
    }
}
