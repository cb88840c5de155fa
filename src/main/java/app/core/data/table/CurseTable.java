package app.core.data.table;

import java.io.IOException;

/**
 * A list of goods ids with a cursor: the curses (/curse.bin), the achievements
 * (/achievement.bin) or the goods the shop sells (/shop.bin). Each file is a table of
 * ItemUtil.readTable with one column, the goods id.
 */
public class CurseTable extends Grid {
    short[][] ids;

    public CurseTable(String path) throws IOException {
        ids = ItemUtil.readTable(path);
    }

    int size() {
        return ids.length;
    }

    /** The goods id in a cell of the window, or -1 for an empty cell. */
    public int entryAt(int column, int row) {
        int i = indexAt(column, row);
        // Cells past the end give -1; column 0 holds the goods id.
        return i < 0 ? -1 : ids[i][0];
    }

    public int entryCount() {
        return ids.length;
    }

    public int selectedEntry() {
        // The table must not be empty, since cursor 0 has no row then.
        return ids[cursor][0];
    }
}
