package app.core.data.table;

import java.io.IOException;

import app.engine.ui.ArrayLoader;
import app.util.ConfigReader;

/**
 * The goods table: every item, potion, material, curse and achievement has a goods id.
 * /goods.bin is a short table (see readTable), one row a goods id, its columns:
 * 0 type (0 HP potion, 1 MP potion, 2 material, 3 curse, 4 achievement), 1 and 2 unused (the
 * name and description are texts), 3 price, 4 icon frame (yao.dat; zuzhou.dat for a curse; the
 * cue flag for an achievement), 5 and 6 unused, 7 HP a potion gives, 8 MP a potion gives.
 * /string/goods.str holds two lines a goods id: line 2*id its name (column 1), 2*id+1 its
 * description (column 2).
 */
public class ItemUtil {
    static short[][] values;
    static short[][] texts;

    /** The flag is not used (the one caller passes false). */
    public static void load(String valuePath, String textPath, boolean flag) throws IOException {
        values = readTable(valuePath);
        texts = ArrayLoader.load(textPath);
    }

    public static int getValue(int id, int column) {
        return values[id][column];
    }

    public static short[] getText(int id, int column) {
        return texts[id * 2 + column - 1];
    }

    /**
     * Reads a table file of this package: short rowCount, short columnCount, then the rows, each
     * columnCount shorts (big-endian).
     */
    static short[][] readTable(String path) throws IOException {
        ConfigReader in = new ConfigReader();
        in.open(path);
        try {
            // Java evaluates array dimensions left to right, so rowCount is read before
            // columnCount.
            short[][] table = new short[in.readShort()][in.readShort()];
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = in.readShort();
                }
            }
            return table;
        } finally {
            // The file is closed even when a read fails.
            in.close();
        }
    }
}
