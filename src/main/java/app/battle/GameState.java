package app.battle;

import engine.core.display.ScreenInfo;

/**
 * The engine's static facade. Its screen part holds the screen size under each name the game
 * reads it by (width: screenWidth, viewWidth, viewOffset; height: screenHeight, sceneNameTimer,
 * viewHeight; centre: centerX, menuItems, menuData, menuSprites and centerY, cueData,
 * textSprites), and its key part maps device key codes to the game's keys 0-18.
 */
public class GameState {
    public static int screenWidth = 320, viewWidth = 320, viewOffset = 320;
    public static int screenHeight = 240, sceneNameTimer = 240, viewHeight = 240;
    public static int centerX = 160, menuItems = 160, menuData = 160, menuSprites = 160;
    public static int centerY = 120, cueData = 120, textSprites = 120;
    /** Set while the screen size still has to be taken from the canvas. */
    public static boolean resetFlags = true;
    /** Soft-key labels and codes swapped. */
    public static boolean swapKeys;
    /** Extra device key codes by game key, for keyboards whose letters stand for the keypad. */
    public static int[] hours = new int[19];
    public static int menuKey = 12;
    public static int statusKey = 13;
    public static String weatherName = "";

    /** Sets every screen-size name from the canvas size. */
    public static void setupNpcStats(int width, int height) {
        screenWidth = viewWidth = viewOffset = ScreenInfo.screenWidth = width;
        screenHeight = sceneNameTimer = viewHeight = ScreenInfo.sceneNameTimer = height;
        centerX = menuItems = menuData = menuSprites = ScreenInfo.menuItems = width >> 1;
        centerY = cueData = textSprites = ScreenInfo.cueText = height >> 1;
        resetFlags = false;
    }

    /**
     * The game key of a device key code: 0-3 the directions, 4 fire, 12 and 13 the left and right
     * soft keys (exchanged when swapKeys), 5-11 and 14-18 the keypad keys 0, 1, 3, 7, 9, *, # and
     * 2, 8, 4, 6, 5; a code in the hours table gives its index; 125 is no key.
     */
    public static int setMapLayout(int keyCode) {
        switch (keyCode) {
            case -1: return 0;
            case -2: return 1;
            case -3: return 2;
            case -4: return 3;
            case -5: return 4;
            case -6: return swapKeys ? 13 : 12;
            case -7: return swapKeys ? 12 : 13;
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
        for (int i = 0; i < hours.length; i++) {
            if (hours[i] == keyCode && keyCode != 0) {
                return i;
            }
        }
        return 125;
    }
}
