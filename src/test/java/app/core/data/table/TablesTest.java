/*
 * Exercises the item table's counts, id ordering and three-line scrolling window, a recipe table's
 * ingredient check and consumption against that table, and saving an inventory to a record-store
 * slot and reading it back into another table.
 */
package app.core.data.table;

import static org.junit.Assert.*;

import org.junit.Test;

public class TablesTest {

    @Test
    public void itemsComeAndGoWithTheirCounts() {
        ItemTable items = new ItemTable(100, 3);
        items.add(4, 10);
        items.add(0, 10);
        items.add(9, 2);
        items.add(11, 1);
        // Entries are ordered by item id, not by insertion order, so the rows read 0, 4, 9, 11.
        assertEquals(4, items.size());
        assertEquals(0, items.itemAt(0, 0));
        assertEquals(4, items.itemAt(0, 1));
        // the cursor on the fourth entry scrolls the three-line window down one line
        items.moveDown(1);
        items.moveDown(1);
        items.moveDown(1);
        items.moveDown(1);
        assertEquals(11, items.selectedItem());
        assertEquals(2, items.cursorRow());
        assertEquals(4, items.itemAt(0, 0));
        // an item used up leaves the list, and the cursor stays on it
        items.remove(11, 5);
        assertEquals(0, items.countOf(11));
        assertEquals(3, items.size());
        assertEquals(9, items.selectedItem());
        assertEquals(-1, items.itemAt(0, 3));
        items.moveUp(1);
        // After moveUp the cursor is on item 4, whose 10 less 3 leaves 7, shown at row 1.
        items.consumeSelected(3);
        assertEquals(7, items.countOf(4));
        assertEquals(7, items.countAt(0, 1));
    }

    @Test
    public void aRecipeNeedsAllItsIngredients() throws Exception {
        ItemUtil.load("/goods.bin", "/string/goods.str", false);
        CompoundTable recipes = new CompoundTable("/compound.dat");
        ItemTable items = new ItemTable(100, 3);
        items.add(8, 2);
        int product = recipes.field(0, 1);
        assertEquals("血咒一", app.engine.ui.ArrayLoader.toString(ItemUtil.getText(product, 1)));
        // Two of item 8 alone do not make recipe 0, 1. Once its listed ingredient is added in the
        // listed count, they do. Combining then empties the table and does not add the product to
        // it.
        assertFalse(recipes.canCombine(items, 0, 1));
        items.add(recipes.ingredient(0, 1), recipes.ingredientCount(0, 1));
        assertTrue(recipes.canCombine(items, 0, 1));
        recipes.combine(items, 0, 1);
        assertEquals(0, items.size());
    }

    @Test
    public void theInventoryIsSavedAndLoaded() throws Exception {
        // Midp (default package, so named only by reflection) starts MicroEmulator for the record store
        Class.forName("Midp").getMethod("start").invoke(null);
        ItemTable items = new ItemTable(100, 3);
        items.add(3, 5);
        items.add(10, 2);
        items.save(9);
        ItemTable loaded = new ItemTable(100, 3);
        // Item 1 is held before loading and is gone after, so load replaces the contents rather
        // than merging.
        loaded.add(1, 1);
        loaded.load(9);
        assertEquals(5, loaded.countOf(3));
        assertEquals(2, loaded.countOf(10));
        assertEquals(0, loaded.countOf(1));
        assertEquals(2, loaded.size());
    }
}
