package app.battle;

/**
 * The camera as the game reads it: layout[axis][3] is its position (with the shake) and
 * layout[axis][14] the view size, axis 0 x and 1 y; TileMap keeps them. Cells are 16 pixels:
 * shift 4, mask 15.
 */
public class BitMasks {
    public static int[][] layout = new int[2][15];
    public static int shiftX = 4, shiftY = 4, tileShiftX = 4, tileShiftY = 4;

    /**
     * The low four bits of a pixel coordinate, its offset inside a 16-pixel cell: 37 & 15 is 5.
     */
    public static int tileMaskX() {
        return 15;
    }

    public static int tileMaskY() {
        return 15;
    }

    public static int getCameraX() {
        return layout[0][3];
    }

    public static int getCameraY() {
        return layout[1][3];
    }

    public static int toScreenX(int x) {
        // The camera position includes the shake, so everything drawn through this shakes with the
        // view.
        return x - layout[0][3];
    }

    public static int toScreenY(int y) {
        return y - layout[1][3];
    }
}
