package engine.core.display;

/** The screen size and centre as the title screen reads them; GameState.setScreenSize sets them. */
public class ScreenInfo {
    /**
     * Defaults for a 320 by 240 screen, with the centre at half of each size.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static int centerX = 160;
    public static int centerY = 120;
}
