package app.core.data.mission;

import java.io.IOException;

import app.core.data.table.ItemTable;
import app.core.platform.SaveStore;
import app.util.ConfigReader;

/**
 * The quests. /mission.dat: short questCount, then for each quest (its id is its place): title and
 * description (each an int byte length and UTF-8 bytes), short goal item (a goods id; -1 when the
 * quest is met by its flag, set by setFlag), short goal count (how many of the goal item to buy),
 * short gift count, then that many pairs of short goods id, short count: the items the quest gives.
 * <p>
 * The quests taken are kept in a list (count, getTitle(i), ...); findSlot gives a quest's place
 * in it. A quest's state: 2 just taken, 0 under way (activate), 1 met, found by checkGoal when the
 * goal items were bought or the quest's flag is set, 3 rewarded (applyItems); a quest not in the
 * list reads as 0. save/load keep the list and the flags in the record store "XXGTask" + slot:
 * int n, n x (int id, byte state, int bought), int flagCount, flagCount bytes.
 */
public class MissionStore {
    static String path = "/mission.dat";
    /**
     * Indexed by quest id and sized by init; it stays empty until init has run.
     */
    static byte[] flags = new byte[0];
    static int count;
    static int selected;
    static int[] ids;
    static byte[] states;
    static int[] bought;
    static String[] titles;
    static String[] descriptions;
    /** Per place: goal item, goal count, gift count, gift pairs. */
    static short[][] numbers;

    /** Empties the list; idCount quest ids, at most slots quests taken, at most gifts gifts a quest. */
    public static void init(int idCount, int slots, int gifts) {
        flags = new byte[idCount];
        MissionStore.ids = new int[slots];
        states = new byte[slots];
        bought = new int[slots];
        titles = new String[slots];
        descriptions = new String[slots];
        // Each row holds 3 shorts of goal and gift count, then 2 per gift; with gifts 4 that is 11
        // shorts.
        numbers = new short[slots][3 + 2 * gifts];
        count = 0;
    }

    /** Takes quest id from the file, unless it is already taken or the list is full. */
    public static void open(String file, int id) {
        // The file is kept so that load can read the quests' text again later.
        path = file;
        // Taking a quest twice does nothing. When the list is full, the quest is dropped without
        // notice.
        if (findSlot(id) >= 0 || count == ids.length) {
            return;
        }
        try {
            // The quest is read into the free place before count grows, so a failed read leaves
            // the list as it was.
            readQuest(count, id);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        ids[count] = id;
        states[count] = 2;
        bought[count] = 0;
        count++;
    }

    static void readQuest(int slot, int id) throws IOException {
        ConfigReader in = new ConfigReader();
        in.open(path);
        try {
            // Skips questCount. Records have varying lengths, so every quest up to id is read in
            // turn and only the last one stays in the place: id 3 reads four records.
            in.readShort();
            for (int q = 0; q <= id; q++) {
                titles[slot] = new String(in.readData(), "UTF-8");
                descriptions[slot] = new String(in.readData(), "UTF-8");
                short[] n = numbers[slot];
                n[0] = in.readShort();
                n[1] = in.readShort();
                n[2] = in.readShort();
                // A quest's gift count must not be more than the gifts given to init, or the row
                // overflows.
                for (int i = 3; i < 3 + 2 * n[2]; i++) {
                    n[i] = in.readShort();
                }
            }
        } finally {
            in.close();
        }
    }

    public static int count() {
        return count;
    }

    public static String getTitle(int slot) {
        return titles[slot];
    }

    public static String getDescription(int slot) {
        return descriptions[slot];
    }

    /** The place of quest id in the list, or -1. */
    public static int findSlot(int id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static int getState(int slot) {
        return slot < 0 ? 0 : states[slot];
    }

    /** Picks the quest that checkGoal and applyItems act on. */
    public static void select(int id) {
        selected = id;
    }

    /** Checks the selected quest: one under way whose goal is met becomes state 1. */
    public static void checkGoal() {
        int s = findSlot(selected);
        if (s >= 0 && states[s] == 0
                && (numbers[s][0] < 0 ? flags[selected] != 0 : bought[s] >= numbers[s][1])) {
            states[s] = 1;
        }
    }

    public static void activate(int slot) {
        states[slot] = 0;
    }

    /** Gives the items of the selected quest and marks it rewarded. */
    public static void applyItems(ItemTable items) {
        // The selected quest must be in the list; -1 from findSlot would throw here.
        int s = findSlot(selected);
        short[] n = numbers[s];
        for (int i = 0; i < n[2]; i++) {
            items.add(n[3 + 2 * i], n[4 + 2 * i]);
        }
        states[s] = 3;
    }

    public static void setFlag(int id) {
        flags[id] = 1;
    }

    public static int isFlagged(int slot) {
        // Takes a place in the list, not a quest id, and maps it through ids.
        return flags[ids[slot]];
    }

    /** Takes the quest at a place out of the list. */
    public static void clear(int slot) {
        // Later quests move down one place, so their places change. The numbers rows are swapped
        // instead of copied, so each place keeps its own array and the freed row moves to the end.
        count--;
        for (int i = slot; i < count; i++) {
            ids[i] = ids[i + 1];
            states[i] = states[i + 1];
            bought[i] = bought[i + 1];
            titles[i] = titles[i + 1];
            descriptions[i] = descriptions[i + 1];
            short[] n = numbers[i];
            numbers[i] = numbers[i + 1];
            numbers[i + 1] = n;
        }
    }

    /** Counts one bought item toward the quests under way that ask for it. */
    public static void onItemBought(int item) {
        for (int i = 0; i < count; i++) {
            // Only quests under way count, so items bought while a quest is in state 2 are not
            // counted.
            if (states[i] == 0 && numbers[i][0] == item) {
                bought[i]++;
            }
        }
    }

    public static void save(int slot) {
        // int count, 9 bytes a quest (int, byte, int), int flagCount, one byte a flag: 2 quests
        // and 10 flags take 8 + 18 + 10 = 36 bytes.
        SaveStore.create("XXGTask" + slot, 8 + count * 9 + flags.length);
        SaveStore.writeInt(count);
        for (int i = 0; i < count; i++) {
            SaveStore.writeInt(ids[i]);
            SaveStore.writeByte(states[i]);
            SaveStore.writeInt(bought[i]);
        }
        SaveStore.writeInt(flags.length);
        for (int i = 0; i < flags.length; i++) {
            SaveStore.writeByte(flags[i]);
        }
        SaveStore.close();
    }

    /** Restores the list and flags saved in the slot, reading each quest's text from the file again. */
    public static void load(int slot) throws IOException {
        if (!SaveStore.open("XXGTask" + slot)) {
            return;
        }
        // The saved count must fit the arrays made by init, and the saved flag count must fit
        // flags.
        count = SaveStore.readInt();
        for (int i = 0; i < count; i++) {
            ids[i] = SaveStore.readInt();
            states[i] = SaveStore.readByte();
            bought[i] = SaveStore.readInt();
        }
        int n = SaveStore.readInt();
        for (int i = 0; i < n; i++) {
            flags[i] = SaveStore.readByte();
        }
        SaveStore.close();
        // Text and goal numbers are not saved. They are read again from path, the file named by
        // the last open.
        for (int i = 0; i < count; i++) {
            readQuest(i, ids[i]);
        }
    }
}
