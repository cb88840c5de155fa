/*
 * Loads one scene from a data file named by two coordinates, reading it in a fixed order into the
 * grid, the layers, the layer sprites with their unit data, and a table of 9-byte entry records
 * kept in this object. findEntryIndex matches a point against those records and stores the
 * matching record's offset in entryOffset. teleportPlayer then uses that offset to load the scene
 * the record names and place the player in it. clearEntries resets the table and the offset, and
 * every load calls it.
 */
package app.battle;

import app.util.ByteUtil;
import app.util.ConfigReader;
import app.util.Log;

import java.io.IOException;

public class SceneLoader {
    protected byte sceneX;
    protected byte sceneY;
    byte entryCount;
    byte[] entries;
    int entryOffset;
    final byte TYPE_ZERO = 0;
    final byte TYPE_ONE = 1;
    final byte TYPE_TWO = 2;
    final byte TYPE_THREE = 3;
    final byte TYPE_FOUR = 4;
    final byte TYPE_FIVE = 5;
    final byte TYPE_SIX = 6;
    final byte TYPE_SEVEN = 7;
    final byte TYPE_EIGHT = 8;

    public byte getSceneX() {
        return this.sceneX;
    }

    public byte getSceneY() {
        return this.sceneY;
    }

    /**
     * The reads must follow the file's order, since each step consumes its own part of the stream.
     * clearEntries must come before loadEntries because loadEntries leaves entries untouched when
     * the count is zero, so a scene with no records would otherwise keep the old array.
     */
    public void load(int targetX, int targetY) throws IOException {
        // Both coordinates are kept as bytes, so getSceneX and getSceneY read back values above
        // 127 as negative, while the file name is built from the full int.
        this.sceneX = (byte) targetX;
        this.sceneY = (byte) targetY;
        ConfigReader in = new ConfigReader();
        in.open(new StringBuffer("/sc/scene_").append(targetX).append("_").append(targetY).append(".dat").toString());
        GameState.grid.load(in.readData());
        GameState.grid.scrollTo(0, 0);
        loadLayers(in);
        clearEntries();
        loadEntries(in);
        in.close();
        in = null;
    }

    public void returnToMap() {
        GameState.refresh();
        BoardRenderer.redraw(false);
    }

    /**
     * restart and restartLoaded clear the same state and differ only in the flag passed to
     * BoardRenderer.redraw.
     */
    public void restart() {
        clearEntries();
        GameState.grid.clear();
        GameState.actors.clearSprites();
        GameState.refresh();
        BoardRenderer.redraw(false);
    }

    public void restartLoaded() {
        clearEntries();
        GameState.grid.clear();
        GameState.actors.clearSprites();
        GameState.refresh();
        BoardRenderer.redraw(true);
    }

    /**
     * The byte argument is read before loadLayer runs and consumes its part. The sprite part is
     * read for GameState.actors.getLayerCount() layers, not for the count read here, so the file
     * must hold one sprite count per actor layer.
     */
    void loadLayers(ConfigReader in) throws IOException {
        byte layerCount = in.readByte();
        for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
            GameState.loadLayer(in, in.readByte());
        }
        for (int layerIndex = 0; layerIndex < GameState.actors.getLayerCount(); layerIndex++) {
            byte spriteCount = in.readByte();
            Log.debug(new StringBuffer("层").append(layerIndex).append(" 场景精灵数:").append(spriteCount).toString());
            if (spriteCount > 0) {
                for (int slot = 0; slot < spriteCount; slot++) {
                    short x = in.readShort();
                    short y = in.readShort();
                    byte unitType = in.readByte();
                    byte action = in.readByte();
                    byte direction = in.readByte();
                    byte param3 = in.readByte();
                    byte param4 = in.readByte();
                    byte param5 = in.readByte();
                    short tag = in.readShort();
                    // Each sprite is spawned in GameState.actors and then registered with UnitBase
                    // under the same layer and slot, so the slot number links an actor to its unit
                    // record. The reads between the two calls must stay in this order.
                    GameState.actors.spawnAt(layerIndex, slot, x, y, unitType, action, direction, param3, param4, param5, tag);
                    byte behavior = in.readByte();
                    short areaX = in.readShort();
                    short areaY = in.readShort();
                    short areaWidth = in.readShort();
                    short areaHeight = in.readShort();
                    byte startRange = in.readByte();
                    byte tileRange = in.readByte();
                    UnitBase.addUnit(layerIndex, slot, unitType, x, y, behavior, areaX, areaY, areaWidth, areaHeight, startRange, tileRange);
                }
            }
        }
    }

    public int getEntryCount() {
        return this.entryCount;
    }

    public byte getEntry(int i) {
        return this.entries[i];
    }

    /**
     * The count is a signed byte. A stored 200 reads as -56, so len is negative, nothing is
     * allocated, and findEntry's loop does not run.
     */
    void loadEntries(ConfigReader in) throws IOException {
        this.entryCount = in.readByte();
        // each entry takes 9 bytes
        int len = this.entryCount * 9;
        if (len > 0) {
            this.entries = new byte[len];
            this.entries = in.readBytes(this.entries, 0, len);
        }
    }

    public void clearEntries() {
        this.entries = null;
        this.entryCount = 0;
        // A script's wipe (no exit stood on) leaves through the new scene's entry 0.
        this.entryOffset = 0;
    }

    /**
     * Returns the byte offset of the first record whose tile rectangle holds the point, or -1 if
     * none does. The point is shifted into tile units. Start x and y are read unsigned and width
     * and height signed. teleportPlayer reads bytes 4 and 5 as the scene coordinates, 6 and 7 as
     * the player's tile and 8 as the facing. A match in the second record returns 9.
     */
    int findEntry(int x, int y) {
        int index = 0;
        for (int i = 0; i < this.entryCount; i++) {
            int startX = ByteUtil.toUnsigned(this.entries[index]);
            int startY = ByteUtil.toUnsigned(this.entries[index + 1]);
            int width = this.entries[index + 2];
            int height = this.entries[index + 3];
            if (MathUtil.pointInRect(x >> BitMasks.tileShiftX, y >> BitMasks.tileShiftY, startX, startY, width, height)) {
                return index;
            }
            index += 9;
        }
        return -1;
    }

    /**
     * x, y and facing are read before load runs, because load replaces entries. The tile is
     * shifted back into position units and y is lowered by one: with a shift of 4, tiles 3 and 2
     * give x 48 and y 31. The scene bytes are passed signed.
     */
    public void teleportPlayer() throws IOException {
        int x = ByteUtil.toUnsigned(this.entries[this.entryOffset + 6]) << BitMasks.tileShiftX;
        int y = ByteUtil.toUnsigned(this.entries[this.entryOffset + 7]) << BitMasks.tileShiftY;
        byte facing = this.entries[this.entryOffset + 8];
        y--;
        Log.debug(new StringBuffer("se_loadSceneByPort: UID:").append(this.entries[this.entryOffset + 4]).append(" SID:").append(this.entries[this.entryOffset + 5]).append(" x:").append(x).append(" y:").append(y).toString());
        load(this.entries[this.entryOffset + 4], this.entries[this.entryOffset + 5]);
        GameState.actors.setHidden(GameState.playerLayer, GameState.playerIndex, false);
        GameState.actors.setPosition(GameState.playerLayer, GameState.playerIndex, x, y);
        GameState.actors.setDirection(GameState.playerLayer, GameState.playerIndex, facing);
        GameState.grid.follow(GameState.playerLayer, GameState.playerIndex);
    }

    /**
     * entryOffset changes only on a match, so after a miss teleportPlayer still uses the previous
     * offset, or 0 after clearEntries. An offset of 18 gives index 2.
     */
    public int findEntryIndex(int x, int y) {
        int offset = findEntry(x, y);
        if (offset == -1) {
            return -1;
        }
        this.entryOffset = offset;
        return this.entryOffset / 9;
    }
}
