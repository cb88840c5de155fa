package app.battle;

import app.util.ConfigReader;
import engine.core.display.ScreenInfo;

import java.io.IOException;

/**
 * The engine's static facade. Its screen part holds the screen size and centre, and its key part
 * maps device key codes to the game's keys 0-18.
 *
 * Its engine part holds the three engine objects (the sprite layers, the tile map with its
 * camera, the scene loader), the hero's layer and slot, each sprite type's collision masks by
 * action, and the hero's input tables: the action that a key press (pressTable), release
 * (releaseTable) or held key (heldTable) starts from each action, as [action][key], -1 none.
 * Input tables file /gd/keys.dat, big-endian: three times (press, release, held) { byte rows,
 * byte keys, rows x keys bytes }.
 */
public class GameState {
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static int centerX = 160;
    public static int centerY = 120;
    /** Set while the screen size still has to be taken from the canvas. */
    public static boolean screenSizePending = true;
    /** Extra device key codes by game key, for keyboards whose letters stand for the keypad. */
    public static int[] keyCodes = new int[19];
    public static int menuKey = 12;
    public static int statusKey = 13;
    public static String weatherName = "";
    public static int playerLayer = 2;
    public static byte playerIndex;
    public static short[][] pressTable, releaseTable, heldTable;
    public static short[][] actionCollisionFlags = new short[SpriteLayers.TYPES][];
    /** The enemy stats rows (GameScreen's npcStats is this array), read by BoardRenderer. */
    public static int[][] npcStats = new int[50][7];
    public static final SpriteLayers actors = new SpriteLayers();
    public static final TileMap grid = new TileMap();
    public static final SceneLoader sceneManager = new SceneLoader();

    /** Sets the screen size, here and in ScreenInfo, from the canvas size. */
    public static void setScreenSize(int width, int height) {
        screenWidth = ScreenInfo.screenWidth = width;
        screenHeight = ScreenInfo.screenHeight = height;
        // The centre is half the size, rounded down: a width of 321 gives 160.
        centerX = ScreenInfo.centerX = width >> 1;
        centerY = ScreenInfo.centerY = height >> 1;
        screenSizePending = false;
        // The tile map clamps its camera against the new view size straight away.
        grid.setViewport(0, 0, width, height);
    }

    /** Loads the tile flags, the hero's input tables and the unit types. */
    public static void init() throws IOException {
        ConfigReader in = new ConfigReader();
        in.open("/gd/tile.dat");
        CollisionUtil.load(in);
        in.close();
        in.open("/gd/keys.dat");
        // The three tables follow one another in one file, so they must be read press, release,
        // held.
        pressTable = readTable(in);
        releaseTable = readTable(in);
        heldTable = readTable(in);
        in.close();
        // Unit types load after the input tables.
        UnitBase.loadTypes();
    }

    static short[][] readTable(ConfigReader in) throws IOException {
        // Java evaluates the dimensions left to right, so the row count is read before the key
        // count.
        short[][] table = new short[in.readByte()][in.readByte()];
        for (int a = 0; a < table.length; a++) {
            for (int k = 0; k < table[a].length; k++) {
                // Each entry is a signed byte, so -1 stays -1 (none) and any value above 127 reads
                // as negative and counts as none too.
                table[a][k] = in.readByte();
            }
        }
        return table;
    }

    /** Reads one layer of a scene: the layer's index came first, its capacity follows. */
    public static void loadLayer(ConfigReader in, byte layer) throws IOException {
        actors.loadLayer(in, layer);
    }

    public static void refresh() {
        System.gc();
    }

    /**
     * Starts the action the table gives for the sprite's action and the key, if any; keys 2/16
     * turn it left and 3/17 right.
     */
    public static void applyTable(short[][] table, int key, int layer, int slot) {
        int action = actors.getAction(layer, slot);
        // Out-of-range keys and actions without a row start nothing, and the facing is not changed
        // either.
        if (action >= table.length || key < 0 || key >= table[action].length || table[action][key] < 0) {
            return;
        }
        // The turn happens only when the table starts an action; directions 2 and 3 face left
        // (mirrored) and right.
        if (key == 2 || key == 16) {
            actors.setDirection(layer, slot, (byte) 2);
        } else if (key == 3 || key == 17) {
            actors.setDirection(layer, slot, (byte) 3);
        }
        // Giving the sprite's current action again keeps its frame, but still marks the sprite as
        // set by the listener.
        actors.setAction(layer, slot, (byte) table[action][key]);
    }

    /**
     * The game key of a device key code: 0-3 the directions, 4 fire, 12 and 13 the left and right
     * soft keys, 5-11 and 14-18 the keypad keys 0, 1, 3, 7, 9, *, # and
     * 2, 8, 4, 6, 5; a code in the keyCodes table gives its index; 125 is no key.
     */
    public static int getGameKey(int keyCode) {
        switch (keyCode) {
            // The negative codes are the device's direction, fire and soft keys; digits, '*' and
            // '#' arrive as their characters.
            case -1: return 0;
            case -2: return 1;
            case -3: return 2;
            case -4: return 3;
            case -5: return 4;
            case -6: return 12;
            case -7: return 13;
            case '0': return 5;
            case '1': return 6;
            case '3': return 7;
            case '7': return 8;
            case '9': return 9;
            case '*': return 10;
            case '#': return 11;
            case '2': return 14;
            case '8': return 15;
            case '4': return 16;
            case '6': return 17;
            case '5': return 18;
        }
        for (int i = 0; i < keyCodes.length; i++) {
            // A 0 entry is an unset slot, so a key code of 0 never matches it.
            if (keyCodes[i] == keyCode && keyCode != 0) {
                return i;
            }
        }
        return 125;
    }
}
