package app.battle;

/**
 * The AI of sprite types 4 and 6: UnitAi's, run through UnitBase.updateUnit and checkTransition.
 * The getters are the three boxes BoardRenderer's overlay draws for a unit: its sight box (Icon),
 * its attack box (Label) and its home area (Bar); 0 for a sprite without AI.
 */
public class UnitTypes extends UnitBase {
    static boolean has(int l, int i) {
        return unit(l, i) != null && unitTypes[GameState.actors.getType(l, i)] != null;
    }

    public static int getIconX(int l, int i) { return has(l, i) ? UnitAi.getSightX(l, i) : 0; }
    public static int getIconY(int l, int i) { return has(l, i) ? UnitAi.getSightY(l, i) : 0; }
    public static int getIconW(int l, int i) { return has(l, i) ? UnitAi.getSightWidth(l, i) : 0; }
    public static int getIconH(int l, int i) { return has(l, i) ? UnitAi.getSightHeight(l, i) : 0; }
    public static int getLabelX(int l, int i) { return has(l, i) ? UnitAi.getAttackX(l, i) : 0; }
    public static int getLabelY(int l, int i) { return has(l, i) ? UnitAi.getAttackY(l, i) : 0; }
    public static int getLabelW(int l, int i) { return has(l, i) ? UnitAi.getAttackWidth(l, i) : 0; }
    public static int getLabelH(int l, int i) { return has(l, i) ? UnitAi.getAttackHeight(l, i) : 0; }
    public static int getBarX(int l, int i) { return getX(l, i); }
    public static int getBarY(int l, int i) { return getY(l, i); }
    public static int getBarW(int l, int i) { return getW(l, i); }
    public static int getBarH(int l, int i) { return getH(l, i); }
}
