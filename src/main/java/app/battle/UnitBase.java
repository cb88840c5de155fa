package app.battle;

import java.io.IOException;
import app.util.ConfigReader;

/**
 * The unit AI's shared state, inherited by every AI class: units[layer][slot], one record per
 * scene sprite made by addUnit, and the per-sprite-type table (unitTypes) that loadTypes fills.
 *
 * /gd/unit.dat: byte count, then count TileRecord records (TileRecord.read, with their
 * EntryData records); each record is stored at the index of its type byte, the sprite type.
 */
public class UnitBase {
    /** One unit. Each AI class uses its own names for the same values; addUnit sets them all. */
    static class Unit {
        int typeIndex, profileId, typeId;
        int state;
        /** Per-slot cooldowns, one array under three names. */
        short[] cooldowns, slotCooldowns, entryCooldowns;
        /** The shared attack cooldown (UnitAi, UnitLogic, the others). */
        short attackDelay, restTimer, cooldown;
        int attackIndex, slot, attackSlot, entryIndex;
        byte timer, moveTimer, aiTimer;
        byte wanderMode, behavior, moveMode, behaviorFlag;
        /** The home area in world pixels (MoveAi and AttackAi: charId, caseIndex, gotoIndex, flagValue). */
        int areaX, areaY, areaWidth, areaHeight, charId, caseIndex, gotoIndex, flagValue;
    }

    /**
     * Five layers; each layer array is made by addUnit, so a layer never filled stays null.
     */
    static Unit[][] units = new Unit[5][];
    static final TileRecord[] unitTypes = new TileRecord[128];

    /** Reads /gd/unit.dat into the type table. */
    public static void loadTypes() throws IOException {
        ConfigReader reader = new ConfigReader();
        reader.open("/gd/unit.dat");
        // A count of 0 or less reads no records.
        for (int n = reader.readByte(); n > 0; n--) {
            TileRecord type = new TileRecord();
            type.read(reader);
            // The type byte indexes a table of 128 entries; a later record of the same type
            // replaces the earlier one.
            unitTypes[type.type] = type;
        }
        reader.close();
    }

    /**
     * Makes the unit of a scene sprite, idle in state 0: behavior 1 wanders, areaX, areaY,
     * areaWidth and areaHeight are the home area; x, y (the sprite's position), e and f are not
     * used. Slot 0 starts the layer afresh.
     */
    public static void addUnit(int layer, int slot, byte type, short x, short y, byte behavior, short areaX, short areaY, short areaWidth, short areaHeight, byte e, byte f) {
        // Slot 0 replaces the whole layer, dropping every unit the layer held before. Each layer
        // has room for 128 slots.
        if (slot == 0 || units[layer] == null) {
            units[layer] = new Unit[128];
        }
        Unit u = units[layer][slot] = new Unit();
        // Each group of fields gets the same value, so every AI class finds it under its own name.
        u.typeIndex = u.profileId = u.typeId = type;
        // The three names share one array, so a write through any name shows through all of them.
        // A type with no record gets an empty array.
        u.cooldowns = u.slotCooldowns = u.entryCooldowns = new short[unitTypes[type] == null ? 0 : unitTypes[type].entryCount];
        u.wanderMode = u.behavior = u.moveMode = u.behaviorFlag = behavior;
        u.areaX = u.charId = areaX;
        u.areaY = u.caseIndex = areaY;
        u.areaWidth = u.gotoIndex = areaWidth;
        u.areaHeight = u.flagValue = areaHeight;
    }

    static Unit unit(int l, int i) {
        // A layer or slot past the end, or a layer never filled, gives null instead of throwing.
        return l < units.length && units[l] != null && i < units[l].length ? units[l][i] : null;
    }

    /** The home area, for BoardRenderer's overlay; 0 where there is no unit. */
    public static int getX(int l, int i) { return unit(l, i) == null ? 0 : unit(l, i).areaX; }
    public static int getY(int l, int i) { return unit(l, i) == null ? 0 : unit(l, i).areaY; }
    public static int getW(int l, int i) { return unit(l, i) == null ? 0 : unit(l, i).areaWidth; }
    public static int getH(int l, int i) { return unit(l, i) == null ? 0 : unit(l, i).areaHeight; }
}
