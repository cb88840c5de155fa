package app.battle;

import java.io.IOException;
import app.util.ConfigReader;

/**
 * One attack slot of a unit type (TileRecord.entries). Record layout, as read: byte action,
 * byte cooldown, short offsetX, short offsetY, short width, short height (the attack box beside
 * the unit, mirrored by facing), byte weight (chance in percent for the weighted pick). Each AI
 * class reads these under its own names, so read sets every name.
 */
class EntryData {
    byte action, actionType;
    byte cooldown, recharge;
    short offsetX, xOffset, offsetY, yOffset, width, radius, height, power, extraValue;
    byte weight, chance;

    public void read(ConfigReader reader) throws IOException {
        // Each chained assignment gives every alias the same value, so an AI class reading either
        // name sees the record.
        action = actionType = reader.readByte();
        cooldown = recharge = reader.readByte();
        offsetX = xOffset = reader.readShort();
        offsetY = yOffset = reader.readShort();
        width = radius = reader.readShort();
        // One short fills height, power and extraValue alike; the read order must follow the
        // record layout.
        height = power = extraValue = reader.readShort();
        weight = chance = reader.readByte();
    }

    public void release() {
    }
}
