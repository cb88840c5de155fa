/**
 * A number or message floating over the game for a few frames: a damage number when value is not
 * 0 (kind 1 a critical hit, 2 the level-up text), otherwise the cue text of row kind. direction
 * 0 drifts it right and 2 left.
 */
public class FloatText {
    int x;
    int y;
    int value;
    int direction;
    int kind;
    /**
     * Not set by the constructor, so every new text starts at age 0 and counts up from there.
     */
    int age;

    /** The fourth argument is unused by the callers, which pass null. */
    FloatText(int x, int y, int value, Object unused, int direction, int kind) {
        this.x = x;
        this.y = y;
        this.value = value;
        this.direction = direction;
        this.kind = kind;
    }
}
