package app.battle;

/**
 * The overlay's view of the unit AI.
 * The getters are two of the boxes BoardRenderer's overlay draws for a unit: its sight box and its
 * attack box, 0 for a sprite without AI; its home area is UnitBase's getX, getY, getW and getH.
 */
public class UnitBoxes extends UnitBase {
    static boolean has(int l, int i) {
        // A unit needs both its own record and a type record for its sprite's type. Otherwise the
        // boxes read 0 and UnitAi is never asked.
        return unit(l, i) != null && unitTypes[GameState.actors.getType(l, i)] != null;
    }

    /**
     * Every getter asks has first, so UnitAi only sees sprites that have AI.
     */
    public static int getSightX(int l, int i) { return has(l, i) ? UnitAi.getSightX(l, i) : 0; }
    public static int getSightY(int l, int i) { return has(l, i) ? UnitAi.getSightY(l, i) : 0; }
    public static int getSightWidth(int l, int i) { return has(l, i) ? UnitAi.getSightWidth(l, i) : 0; }
    public static int getSightHeight(int l, int i) { return has(l, i) ? UnitAi.getSightHeight(l, i) : 0; }
    public static int getAttackX(int l, int i) { return has(l, i) ? UnitAi.getAttackX(l, i) : 0; }
    public static int getAttackY(int l, int i) { return has(l, i) ? UnitAi.getAttackY(l, i) : 0; }
    public static int getAttackWidth(int l, int i) { return has(l, i) ? UnitAi.getAttackWidth(l, i) : 0; }
    public static int getAttackHeight(int l, int i) { return has(l, i) ? UnitAi.getAttackHeight(l, i) : 0; }
}
