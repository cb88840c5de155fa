package app.core.data.table;

/**
 * A list shown through a window of columns x rows cells, with a cursor that moves through the whole
 * list. Entry i sits in line i / columns; the window starts at line top and scrolls to keep the
 * cursor inside it. The tables of this package list their entries through it.
 */
public abstract class Grid {
    public int columns = 1;
    public int rows = 1;
    int top;
    int cursor;

    /** The number of entries in the list. */
    abstract int size();

    /** The last flag (wrap around) is not used: every caller passes false and the cursor stops at the ends. */
    public void setLayout(int columns, int rows, boolean wrap) {
        this.columns = columns;
        this.rows = rows;
        cursor = 0;
        top = 0;
    }

    public void moveUp(int step) {
        // A step past the start is ignored, not cut short, and the cursor stays where it was.
        if (cursor - step >= 0) {
            cursor -= step;
        }
        clamp();
    }

    public void moveDown(int step) {
        if (cursor + step < size()) {
            cursor += step;
        }
        clamp();
    }

    public int cursorColumn() {
        return cursor % columns;
    }

    public int cursorRow() {
        // The row inside the window, not in the whole list.
        return cursor / columns - top;
    }

    public int cursorIndex() {
        return cursor;
    }

    /** The list index shown in a cell of the window, or -1 when the cell is past the end. */
    public int indexAt(int column, int row) {
        // For example, columns 4, top 2, row 1 and column 3 give (2 + 1) * 4 + 3 = 15.
        int i = (top + row) * columns + column;
        return i < size() ? i : -1;
    }

    /** Keeps the cursor in the list and the window over the cursor and the list. */
    void clamp() {
        int n = size();
        if (cursor >= n) {
            cursor = n > 0 ? n - 1 : 0;
        }
        int line = cursor / columns;
        // The top line that still fills the window: 10 entries in 3 columns make 4 lines, so with
        // 2 rows last is 2. When the list is shorter than the window it goes negative.
        int last = (n + columns - 1) / columns - rows;
        // The checks run in order, so the cursor wins over the end of the list and 0 wins over
        // both.
        if (top > last) {
            top = last;
        }
        if (top > line) {
            top = line;
        }
        if (top < line - rows + 1) {
            top = line - rows + 1;
        }
        if (top < 0) {
            top = 0;
        }
    }
}
