/*
 * Takes one quest through MissionStore's whole cycle. The quest data is opened, the quest is
 * activated, and shop buys are counted toward it. The store is saved to record 9, emptied by init
 * and loaded back, then the quest's rewards go into an ItemTable and its slot is cleared.
 */
package app.core.data.mission;

import static org.junit.Assert.*;

import org.junit.Test;

import app.core.data.table.ItemTable;

public class MissionStoreTest {

    @Test
    public void aQuestIsMetSavedLoadedAndRewarded() throws Exception {
        // Midp (default package, so named only by reflection) starts MicroEmulator for the record store
        Class.forName("Midp").getMethod("start").invoke(null);
        MissionStore.init(100, 3, 3);
        MissionStore.open("/mission.dat", 0);
        MissionStore.open("/mission.dat", 0);
        // The file is opened twice and still gives one quest.
        assertEquals(1, MissionStore.count());
        assertEquals("采购药品", MissionStore.getTitle(0));
        assertEquals(2, MissionStore.getState(MissionStore.findSlot(0)));
        MissionStore.activate(MissionStore.findSlot(0));
        // the quest asks for three of goods 0 bought in the shop
        MissionStore.onItemBought(0);
        MissionStore.onItemBought(0);
        MissionStore.select(0);
        // Two of the three buys leave the quest at state 0. The third buy, made before save(9),
        // must come back with load(9), so that the check after the load gives state 1.
        MissionStore.checkGoal();
        assertEquals(0, MissionStore.getState(0));
        MissionStore.onItemBought(0);
        MissionStore.save(9);
        MissionStore.init(100, 3, 3);
        assertEquals(0, MissionStore.count());
        MissionStore.load(9);
        assertEquals("采购药品", MissionStore.getTitle(0));
        MissionStore.checkGoal();
        assertEquals(1, MissionStore.getState(0));
        ItemTable items = new ItemTable(100, 3);
        // The reward is three of item 4, and handing it over moves the quest to state 3.
        MissionStore.applyItems(items);
        assertEquals(3, items.countOf(4));
        assertEquals(3, MissionStore.getState(0));
        MissionStore.clear(0);
        assertEquals(0, MissionStore.count());
        assertEquals(0, MissionStore.getState(MissionStore.findSlot(0)));
    }
}
