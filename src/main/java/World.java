import app.engine.ui.Canvas2;

/**
 * The hero controller as the game screen calls it: GameLogic, with the screen's names for its
 * calls (its statics are GameLogic's).
 */
public class World extends GameLogic {
    void resetHero() {
        placeUnit();
    }

    void handleKey(int key) {
        handleAction(key);
    }

    void handleKeyUp(int key) {
        applyPassive(key);
    }

    void handleKeyDown(int key) {
        useSkill(key);
    }

    void paintBackground(Canvas2 g) {
        render(g);
    }

    void paintHero(Canvas2 g) {
        renderOverlay(g);
    }

    /** The hero controller holds nothing to free. */
    void freeResources() {
    }
}
