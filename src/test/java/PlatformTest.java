/*
 * Checks four platform pieces on their own: the .str table loader, the mapping from device key
 * codes to game keys, the paging of MessageBox text, and the SaveStore write-then-read round trip.
 * Only the save test starts MicroEmulator, which RecordStore needs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import app.battle.GameState;
import app.core.platform.SaveStore;
import app.engine.ui.ArrayLoader;
import app.engine.ui.MessageBox;

public class PlatformTest {

    @Test
    public void strTableHoldsOneRowALine() {
        short[][] rows = ArrayLoader.load("/table.str");
        assertEquals(2, rows.length);
        assertEquals("第二行", ArrayLoader.toString(rows[1]));
        // A resource that does not exist gives null rather than an exception.
        assertNull(ArrayLoader.load("/none.str"));
    }

    @Test
    public void keysMapToGameKeys() {
        assertEquals(0, GameState.getGameKey(-1));
        assertEquals(12, GameState.getGameKey(-6));
        assertEquals(18, GameState.getGameKey('5'));
        assertEquals(10, GameState.getGameKey('*'));
        // keyCodes can be written, so remapping entry 16 to 'f' makes 'f' resolve to game key 16,
        // while an unmapped code such as 'z' gives 125.
        GameState.keyCodes[16] = 'f';
        assertEquals(16, GameState.getGameKey('f'));
        assertEquals(125, GameState.getGameKey('z'));
    }

    @Test
    public void longTextIsPagedAndRevealed() {
        MessageBox box = new MessageBox();
        assertTrue(box.isEmpty());
        // without a font a character is 6 px wide and a line 12 px high: 5 characters a line, 2 lines a page
        box.setText("abcdefghij#rklmnopqrstu", 30, 24, true, -1);
        assertEquals(3, box.pageCount());
        assertEquals(1, box.currentPage());
        // Three scroll-downs from page 1 stop at the last page, 3, rather than passing it.
        box.scrollDown();
        box.scrollDown();
        box.scrollDown();
        assertEquals(3, box.currentPage());
        // Reaching the last page is not the same as being done.
        assertFalse(box.isDone());
        box.reset();
        assertTrue(box.isEmpty());
    }

    @Test
    public void recordIsWrittenThenRead() {
        Midp.start();
        assertFalse(SaveStore.exists("XXG"));
        assertFalse(SaveStore.open("XXG"));
        // Size 5 fits what follows exactly: 4 bytes for the int and 1 for the byte.
        SaveStore.create("XXG", 5);
        SaveStore.writeInt(1234);
        SaveStore.writeByte(-3);
        SaveStore.close();
        assertTrue(SaveStore.exists("XXG"));
        assertTrue(SaveStore.open("XXG"));
        // Values must be read back in the order and widths they were written.
        assertEquals(1234, SaveStore.readInt());
        assertEquals(-3, SaveStore.readByte());
        SaveStore.close();
    }
}
