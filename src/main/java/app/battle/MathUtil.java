package app.battle;

import java.io.IOException;
import java.util.Random;

import app.engine.ui.ArrayLoader;

/**
 * Random numbers, ranges, rectangles and string tables.
 * A string table (.stn) is a UTF-8 text file, one string a line.
 */
public class MathUtil {
    static Random rnd = new Random();

    /** 0 to n - 1. */
    public static int random(int n) {
        // The remainder lies between -(n - 1) and n - 1, so Math.abs cannot overflow, even for
        // Integer.MIN_VALUE: n 6 and -13 give 1.
        return n <= 0 ? 0 : Math.abs(rnd.nextInt() % n);
    }

    /** low to high, both included. */
    public static int random(int low, int high) {
        // An empty range (high < low) gives low.
        return high < low ? low : low + random(high - low + 1);
    }

    /** Above -n and below n, of either sign. */
    public static int nextRandom(int n) {
        // The sign follows the raw number, because Java's % keeps the dividend's sign; a negative
        // n works the same way.
        return n == 0 ? 0 : rnd.nextInt() % n;
    }

    /** low <= value <= high. */
    public static boolean inRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

    /** The point lies in the w x h rectangle at (x, y): its left and top edges in, the others out. */
    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // A 16-wide rectangle at x 0 holds 0 to 15, so rectangles side by side never share a
        // point.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Reads the string table at path; the old table is dropped and the flag is unused. */
    public static String[] loadStringTable(String[] old, String path, boolean flag) throws IOException {
        String[] table = ArrayLoader.readLines(path);
        if (table == null) {
            throw new IOException("missing string table " + path);
        }
        return table;
    }
}
