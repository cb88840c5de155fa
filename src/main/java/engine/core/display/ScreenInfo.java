package engine.core.display;

/**
 * The screen size as the title screen reads it: width, height (sceneNameTimer) and the centre
 * (menuItems, cueText). GameState.setupNpcStats sets them with its own names.
 */
public class ScreenInfo {
    public static int screenWidth = 320;
    public static int sceneNameTimer = 240;
    public static int menuItems = 160;
    public static int cueText = 120;
}
