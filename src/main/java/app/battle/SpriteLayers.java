package app.battle;

import app.core.platform.ImageResource;
import app.engine.battle.BattleListener;
import app.engine.ui.Canvas2;
import app.util.ConfigReader;

import java.io.IOException;

/**
 * The sprite layers (GameState.actors). A sprite is addressed by (layer, slot);
 * its animation comes from its type. Each tick a shown sprite runs the listener's first pass,
 * then shows its next frame; when its action has shown its last frame the listener's second
 * pass runs, then the queued action (setNextAction) or the action's follow-up starts.
 * Directions 1 and 2 face left: the art, offsets, boxes and dx are given facing right and are
 * mirrored then.
 *
 * Animation file /spr/a[type].dat, big-endian: byte actionCount; actionCount x { byte next
 * (-1 loop, -2 hold the last frame, -3 hide the sprite, else the action that follows), byte terrainNext (the action
 * onTerrainChange starts, -1 none), short collisionMask (GameState.actionCollisionFlags), byte
 * frameCount, frameCount x 17 shorts: image frame (-1 none), drawX, drawY (image top-left from
 * the foot point), dx, dy, then boxes 0 terrain, 1 attack, 2 body as x, y, w, h from the foot
 * point }. One frame lasts one tick. An action the file lacks plays action 0 and then returns
 * to 0; a type without a file has one empty frame. Art: ImageResource "spr/i[type].dat".
 */
public class SpriteLayers {
    static final int TYPES = 64, ACTIONS = 64, FRAME = 17;
    public BattleListener listener;
    Sprite[][] layers = new Sprite[8][0];
    int layerCount;
    boolean[] frozen = new boolean[8];
    static short[][][] frames = new short[TYPES][][];
    static byte[][] nextOf = new byte[TYPES][], terrainOf = new byte[TYPES][];
    static ImageResource[] images = new ImageResource[TYPES];

    static class Sprite {
        int type, x, y, frame;
        byte action, dir, next = -1;
        short tag;
        boolean hidden = true, changed, touched;
    }

    /** Reads the layer's capacity and empties it; the Sprite objects already there are kept. */
    public void loadLayer(ConfigReader in, int layer) throws IOException {
        Sprite[] old = layers[layer];
        // The capacity is a signed byte, so a layer holds at most 127 slots.
        Sprite[] slots = new Sprite[in.readByte()];
        for (int i = 0; i < slots.length; i++) {
            // Slots past the old length get new sprites; every slot starts hidden, so spawn can
            // use it.
            slots[i] = i < old.length ? old[i] : new Sprite();
            slots[i].hidden = true;
        }
        layers[layer] = slots;
        frozen[layer] = false;
        // The layer count becomes this layer plus one, so layers must be loaded in ascending
        // order.
        layerCount = layer + 1;
    }

    static void loadType(int type) {
        short[][] f = new short[ACTIONS][];
        byte[] next = new byte[ACTIONS], terrain = new byte[ACTIONS];
        short[] mask = new short[ACTIONS];
        int count = 0;
        ConfigReader in = new ConfigReader();
        try {
            in.open("/spr/a" + type + ".dat");
            count = in.readByte();
            for (int a = 0; a < count; a++) {
                next[a] = in.readByte();
                terrain[a] = in.readByte();
                mask[a] = in.readShort();
                // Frame count times 17 shorts; 3 frames give 51.
                f[a] = new short[in.readByte() * FRAME];
                for (int k = 0; k < f[a].length; k++) {
                    f[a][k] = in.readShort();
                }
            }
            // The art loads only after the whole animation file has been read; if it is missing,
            // images stays null and paintLayer draws nothing.
            images[type] = ImageResource.load("spr/i" + type + ".dat");
        } catch (IOException e) {
            // Count 0 means the file failed before its action count was read; the type then gets
            // one empty, looping frame.
            if (count == 0) {
                f[0] = new short[FRAME];
                f[0][0] = -1;
                next[0] = -1;
                terrain[0] = -1;
                count = 1;
            }
        }
        in.close();
        // Actions past the file's count share action 0's frames, terrain follow-up and mask; their
        // next stays 0 from the array default, so they return to action 0.
        for (int a = count; a < ACTIONS; a++) {
            f[a] = f[0];
            terrain[a] = terrain[0];
            mask[a] = mask[0];
        }
        frames[type] = f;
        nextOf[type] = next;
        terrainOf[type] = terrain;
        GameState.actionCollisionFlags[type] = mask;
    }

    Sprite s(int layer, int slot) {
        return layers[layer][slot];
    }

    /** Puts a sprite of the type in the slot and shows it from the first frame of the action. */
    public int spawnAt(int layer, int slot, int x, int y, int type, byte action, byte dir, byte p3, byte p4, byte p5, short tag) {
        // A type's animation is loaded the first time a sprite of it spawns.
        if (frames[type] == null) {
            loadType(type);
        }
        Sprite s = s(layer, slot);
        s.type = type;
        s.x = x;
        s.y = y;
        s.action = action;
        s.dir = dir;
        s.tag = tag;
        s.frame = 0;
        // A fresh sprite has no queued action.
        s.next = -1;
        s.hidden = false;
        s.changed = true;
        return slot;
    }

    /** Like spawnAt in the highest free slot of the layer; -1 when the layer is full. */
    public int spawn(int layer, int x, int y, short type, byte action, byte dir, byte p3, byte p4, byte p5, short tag) {
        // Searches from the top slot down, so the highest hidden slot is reused first.
        for (int i = layers[layer].length - 1; i >= 0; i--) {
            if (layers[layer][i].hidden) {
                return spawnAt(layer, i, x, y, type, action, dir, p3, p4, p5, tag);
            }
        }
        return -1;
    }

    /** Runs one tick of every shown sprite of the layer, unless the layer is frozen. */
    public void updateLayer(int layer) {
        if (frozen[layer]) {
            return;
        }
        Sprite[] slots = layers[layer];
        for (int i = 0; i < slots.length; i++) {
            Sprite s = slots[i];
            if (s.hidden) {
                continue;
            }
            // Cleared each tick, so only an action change made by this tick's listener keeps the
            // frame from advancing.
            s.changed = false;
            // A false first pass skips the frame advance and the end-of-action handling for this
            // tick.
            if (listener != null && !listener.dispatchFirstPass(layer, i)) {
                continue;
            }
            // A sprite removed or given a new action shows that action's first frame first.
            if (s.hidden || s.changed || ++s.frame < frames[s.type][s.action].length / FRAME) {
                continue;
            }
            // Steps back to the last frame, so the second pass and a held action (-2) read valid
            // frame data.
            s.frame--;
            byte ended = s.action;
            // Cleared so that a setAction call in the second pass can be seen, even one giving the
            // same action.
            s.touched = false;
            if (listener != null) {
                listener.dispatchSecondPass(layer, i);
            }
            if (s.hidden || s.touched) {
                // The listener chose the action; setting the ended one again restarts it.
                if (s.action == ended) {
                    s.frame = 0;
                }
                continue;
            }
            // A queued action beats the file's follow-up and is used once.
            int next = s.next >= 0 ? s.next : nextOf[s.type][ended];
            s.next = -1;
            if (next == -3) {
                s.hidden = true;
            } else if (next != -2) {
                // -1 and any other negative value except -2 and -3 replay the ended action; -2
                // leaves it on its last frame.
                s.action = next < 0 ? ended : (byte) next;
                s.frame = 0;
            }
        }
    }

    /** Draws the shown sprites of the layer over the camera. */
    public void paintLayer(int layer, Canvas2 g) {
        Sprite[] slots = layers[layer];
        for (int i = 0; i < slots.length; i++) {
            Sprite s = slots[i];
            short[] f = frames[s.type] == null ? null : frames[s.type][s.action];
            // Hidden sprites, frames with image -1 and types without art are skipped.
            if (s.hidden || f == null || f[s.frame * FRAME] < 0 || images[s.type] == null) {
                continue;
            }
            int o = s.frame * FRAME, img = f[o];
            // Mirrored, the image's left edge is the foot x minus drawX minus its width: x 100,
            // drawX 2, width 10 draws 102-111 facing right and 88-97 mirrored.
            int x = mirrored(s) ? s.x - f[o + 1] - images[s.type].getFrameWidth(img) : s.x + f[o + 1];
            // Only the image is flipped here; the position is already mirrored.
            g.drawFrame(images[s.type], img, x - BitMasks.layout[0][3], s.y + f[o + 2] - BitMasks.layout[1][3], 0, mirrored(s));
        }
    }

    static boolean mirrored(Sprite s) {
        // Directions 1 and 2 face left; any other direction uses the art as given.
        return s.dir == 1 || s.dir == 2;
    }

    /** Value k (0 image frame ... 4 dy, 5.. boxes) of the sprite's current frame. */
    int value(int layer, int slot, int k) {
        Sprite s = s(layer, slot);
        // k runs 0 to 16 within the current frame's 17 shorts.
        return frames[s.type][s.action][s.frame * FRAME + k];
    }

    /** Box b's world left edge, top edge, width or height (part 0..3). */
    public int box(int layer, int slot, int b, int part) {
        Sprite s = s(layer, slot);
        // Box b starts at value 5 + 4b: terrain at 5, attack at 9, body at 13.
        int k = 5 + b * 4;
        if (part == 0) {
            int x = value(layer, slot, k);
            // The left edge is mirrored like the art: foot x minus box x minus box width.
            return mirrored(s) ? s.x - x - value(layer, slot, k + 2) : s.x + x;
        }
        // For width and height (parts 2 and 3), k + part is k + 2 or k + 3, unchanged by facing.
        return part == 1 ? s.y + value(layer, slot, k + 1) : value(layer, slot, k + part);
    }

    /** Whether box b1 of the first sprite overlaps box b2 of the second (edges included). */
    public boolean isInRangeOf(int l1, int i1, byte b1, int l2, int i2, byte b2) {
        // A box of zero width or height counts as absent and overlaps nothing.
        if (box(l1, i1, b1, 2) == 0 || box(l1, i1, b1, 3) == 0 || box(l2, i2, b2, 2) == 0 || box(l2, i2, b2, 3) == 0) {
            return false;
        }
        return CollisionUtil.rectsOverlap(box(l1, i1, b1, 0), box(l1, i1, b1, 1), box(l1, i1, b1, 2), box(l1, i1, b1, 3),
                box(l2, i2, b2, 0), box(l2, i2, b2, 1), box(l2, i2, b2, 2), box(l2, i2, b2, 3));
    }

    /** Whether the sprite's body box is in the camera's view. */
    public boolean isInView(int l, int i) {
        // The view rectangle includes the shake offset.
        return CollisionUtil.rectsOverlap(box(l, i, 2, 0), box(l, i, 2, 1), box(l, i, 2, 2), box(l, i, 2, 3),
                BitMasks.layout[0][3], BitMasks.layout[1][3], BitMasks.layout[0][14], BitMasks.layout[1][14]);
    }

    /** Changes the action (from its first frame); setting the current one again changes nothing. */
    public void setAction(int l, int i, byte action) {
        Sprite s = s(l, i);
        // The same action keeps its frame and its queued next action.
        if (s.action != action) {
            s.action = action;
            s.frame = 0;
            s.next = -1;
            s.changed = true;
        }
        // Always set, so updateLayer knows the listener chose the action, even an unchanged one.
        s.touched = true;
    }

    /** Starts the action's terrain follow-up (landing, starting to fall), if it has one. */
    public void onTerrainChange(int l, int i) {
        // A terrain follow-up of -1 (or any negative value) starts nothing.
        int next = terrainOf[s(l, i).type][s(l, i).action];
        if (next >= 0) {
            setAction(l, i, (byte) next);
        }
    }

    public void setActionAndFacing(int l, int i, byte action, byte dir) {
        // The facing is set first, so the new action starts already facing the right way.
        setDirection(l, i, dir);
        setAction(l, i, action);
    }

    /** Hides (removes) or shows the sprite again. */
    public void setHidden(int l, int i, boolean hidden) {
        // A hidden slot is free for spawn to reuse; showing it again resumes its old state.
        s(l, i).hidden = hidden;
    }

    public void clearSprites() {
        for (int l = 0; l < layers.length; l++) {
            for (int i = 0; i < layers[l].length; i++) {
                layers[l][i].hidden = true;
            }
        }
    }

    /** Frozen layers (value 1) do not update. */
    public void setFrozen(int layer, byte value) {
        // Any non-zero value freezes the layer.
        frozen[layer] = value != 0;
    }

    /**
     * A byte moves at most -128 to 127 pixels per call.
     */
    public void move(int l, int i, byte dx, byte dy) {
        s(l, i).x += dx;
        s(l, i).y += dy;
    }

    public int getDeltaX(int l, int i) {
        // dx is given facing right, so it is negated when the sprite faces left.
        return mirrored(s(l, i)) ? -value(l, i, 3) : value(l, i, 3);
    }

    public int getDeltaY(int l, int i) { return value(l, i, 4); }
    public int getType(int l, int i) { return s(l, i).type; }
    public byte getAction(int l, int i) { return s(l, i).action; }
    public void setNextAction(int l, int i, byte action) { s(l, i).next = action; }
    public byte getDirection(int l, int i) { return s(l, i).dir; }
    public void setDirection(int l, int i, byte dir) { s(l, i).dir = dir; }
    public int getFrame(int l, int i) { return s(l, i).frame; }
    public int getX(int l, int i) { return s(l, i).x; }
    public int getY(int l, int i) { return s(l, i).y; }
    public void setPosX(int l, int i, int x) { s(l, i).x = x; }
    public void setPosY(int l, int i, int y) { s(l, i).y = y; }
    public int getTag(int l, int i) { return s(l, i).tag; }
    public boolean isHidden(int l, int i) { return s(l, i).hidden; }
    public int getCount(int layer) { return layers[layer].length; }
    public int getLayerCount() { return layerCount; }

    public void setPosition(int l, int i, int x, int y) { setPosX(l, i, x); setPosY(l, i, y); }
    public void moveX(int l, int i, byte dx) { move(l, i, dx, (byte) 0); }
    public int getLeft(int l, int i) { return box(l, i, 0, 0); }
    public int getRight(int l, int i) { return box(l, i, 0, 0) + box(l, i, 0, 2); }
    public int getTop(int l, int i) { return box(l, i, 0, 1); }
    public int getBottom(int l, int i) { return box(l, i, 0, 1) + box(l, i, 0, 3); }
    public int getWidth(int l, int i) { return box(l, i, 0, 2); }
    public int getHeight(int l, int i) { return box(l, i, 0, 3); }
    /**
     * The signed distance from the foot x to the terrain box's left edge, cut to a byte.
     */
    public byte getRadius(int l, int i) { return (byte) (box(l, i, 0, 0) - getX(l, i)); }
    /**
     * Value 6 is the terrain box's y offset from the foot point.
     */
    public byte getOffsetY(int l, int i) { return (byte) value(l, i, 6); }
    public int getTwoX(int l, int i) { return box(l, i, 1, 0); }
    public int getTwoY(int l, int i) { return box(l, i, 1, 1); }
    public int getTwoW(int l, int i) { return box(l, i, 1, 2); }
    public int getTwoH(int l, int i) { return box(l, i, 1, 3); }
    public int getThreeX(int l, int i) { return box(l, i, 2, 0); }
    public int getThreeY(int l, int i) { return box(l, i, 2, 1); }
    public int getThreeW(int l, int i) { return box(l, i, 2, 2); }
    public int getThreeH(int l, int i) { return box(l, i, 2, 3); }
}
