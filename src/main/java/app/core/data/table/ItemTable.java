package app.core.data.table;

import app.core.platform.SaveStore;

/**
 * The inventory: a count for each goods id, and the money. Its list holds the ids with a count
 * above 0 in id order, shown on the grid of the item and sell pages. save/load keep the counts in
 * the record store "XXGItem" + slot: int n, then n ints, the count of ids 0..n-1.
 */
public class ItemTable extends Grid {
    /**
     * Static, so it is shared by every ItemTable; save and load do not keep it.
     */
    public static int money;
    int[] counts;

    /** Room for goods ids 0..size-1, shown one column of rows lines. */
    public ItemTable(int size, int rows) {
        counts = new int[size];
        setLayout(1, rows, false);
    }

    public int size() {
        // Counted on every call. Positions in the list shift whenever a count reaches 0 or rises
        // above it.
        int n = 0;
        for (int id = 0; id < counts.length; id++) {
            if (counts[id] > 0) {
                n++;
            }
        }
        return n;
    }

    /** The goods id of list entry i, or -1 past the end. */
    int idAt(int i) {
        for (int id = 0; id < counts.length; id++) {
            // Counts down over the ids that are held. With counts {0, 3, 0, 5}, entry 1 is id 3.
            if (counts[id] > 0 && i-- == 0) {
                return id;
            }
        }
        return -1;
    }

    public void add(int id, int n) {
        // There is no clamp. Adding an id below the cursor's item shifts which item the cursor
        // points at.
        counts[id] += n;
    }

    /** Takes up to n of an item away; an item whose count falls to 0 leaves the list. */
    public void remove(int id, int n) {
        // Counts never go below 0. clamp pulls the cursor back when the list gets shorter.
        counts[id] = n < counts[id] ? counts[id] - n : 0;
        clamp();
    }

    public void consumeSelected(int n) {
        remove(selectedItem(), n);
    }

    public int countOf(int id) {
        return counts[id];
    }

    /** The goods id in a cell of the window, or -1 for an empty cell. */
    public int itemAt(int column, int row) {
        int i = indexAt(column, row);
        return i < 0 ? -1 : idAt(i);
    }

    public int countAt(int column, int row) {
        int id = itemAt(column, row);
        return id < 0 ? 0 : counts[id];
    }

    public int selectedItem() {
        return idAt(cursor);
    }

    public int selectedCount() {
        // The list must not be empty: selectedItem gives -1 then, and counts[-1] throws.
        return counts[selectedItem()];
    }

    public void save(int slot) {
        // 4 bytes for n, then 4 bytes for each goods id.
        SaveStore.create("XXGItem" + slot, 4 + counts.length * 4);
        SaveStore.writeInt(counts.length);
        for (int id = 0; id < counts.length; id++) {
            SaveStore.writeInt(counts[id]);
        }
        SaveStore.close();
    }

    /** Restores the counts saved in the slot; without a save the inventory stays as it is. */
    public void load(int slot) {
        if (SaveStore.open("XXGItem" + slot)) {
            int n = SaveStore.readInt();
            for (int id = 0; id < counts.length; id++) {
                // Ids past the saved count become 0; saved counts past this table's size are not
                // read.
                counts[id] = id < n ? SaveStore.readInt() : 0;
            }
        }
        // Also ends a read left open by an earlier open; it stores nothing unless create was
        // called.
        SaveStore.close();
        // Puts the cursor and the window back at the top of the list.
        setLayout(columns, rows, false);
    }
}
