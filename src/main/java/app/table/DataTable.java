/*
 * Keeps a string table, rows of short values and rows of index bytes, each loaded from its own
 * file. getString and getValues take indices[row][column] and use it to pick a string or a value
 * row, so indices and the table it points into must both be loaded. clear drops all three.
 */
package app.table;

import app.battle.MathUtil;
import app.engine.ui.ArrayLoader;
import app.util.ConfigReader;

import java.io.IOException;

public class DataTable {
    String[] strings;
    short[][] indices;
    short[][] values;

    public void clear() {
        if (this.strings != null) {
            for (int i = 0; i < this.strings.length; i++) {
                if (this.strings[i] != null) {
                    this.strings[i] = null;
                }
            }
            this.strings = null;
        }
        if (this.values != null) {
            for (int i = 0; i < this.values.length; i++) {
                if (this.values[i] != null) {
                    this.values[i] = null;
                }
            }
            this.values = null;
        }
        if (this.indices != null) {
            for (int i = 0; i < this.indices.length; i++) {
                if (this.indices[i] != null) {
                    this.indices[i] = null;
                }
            }
            this.indices = null;
        }
    }

    public void loadValues(String filePath) throws IOException {
        this.values = ArrayLoader.load(filePath);
    }

    public void loadStrings(String filePath) throws IOException {
        this.strings = MathUtil.loadStringTable(this.strings, filePath, true);
    }

    /**
     * Each row's stored length is one more than its entry count, so a stored 4 gives 3 entries. A
     * stored 0 or 1 leaves the row null, and any lookup in it throws. Counts and entries are read
     * unsigned.
     */
    public void loadIndices(String filePath) throws IOException {
        ConfigReader reader = new ConfigReader();
        reader.open(filePath);
        short len = reader.readUnsignedByte();
        this.indices = new short[len][];
        for (int i = 0; i < len; i++) {
            // each row is stored with its length plus one
            int count = reader.readUnsignedByte() - 1;
            if (count > 0) {
                this.indices[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    this.indices[i][j] = reader.readUnsignedByte();
                }
            }
        }
        reader.close();
        reader = null;
    }

    public int getIndex(int row, int column) {
        return this.indices[row][column];
    }

    public String getString(int row, int column) {
        return this.strings[this.indices[row][column]];
    }

    public short[] getValues(int row, int column) {
        return this.values[this.indices[row][column]];
    }
}
