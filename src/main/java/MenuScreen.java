/*
 * Base menu screen whose hooks are mostly empty; drawing and key handling forward to static
 * helpers in GameScreen, Spinner and TitleScreen text rows. setOwner must be called before
 * handleKey, which asks the owner to go back.
 */
import app.battle.GameState;
import app.engine.ui.ArrayLoader;
import app.engine.ui.Canvas2;

public class MenuScreen {
    GameController owner;
    int ringAngle;

    protected void setOwner(GameController owner) {
        this.owner = owner;
    }

    protected void onEnter() {
    }

    protected void drawBackground(Canvas2 g) {
        GameScreen.paintResultDialog(g);
    }

    protected void handleAction(int action) {
        GameScreen.handleResultKey(action);
    }

    protected void handleKey(int key, int type) {
        // Only type 0 events for keys 18 or 4 go back; other keys and types are ignored.
        if (type == 0 && (key == 18 || key == 4)) {
            owner.goBack();
        }
    }

    protected void onKeyRepeat(int key, int type) {}

    protected void onPointer(int action, int type) {}

    protected void drawLoading(Canvas2 g, int pct, int totalWidth) {
        g.clearScreen(0, 0, 0);
        g.setColor(0xffffff);
        // Shift binds looser than minus, so this centres the bar: (screenWidth - totalWidth) / 2.
        g.fillRect(GameState.screenWidth - totalWidth >> 1, GameState.screenHeight - 20, totalWidth, 5);
        // pct sets the filled width in pixels, the red level and, halved, the last two ring
        // arguments; e.g. pct 100 fills 100 pixels in colour (100,0,0).
        g.setColor(pct, 0, 0);
        g.fillRect(GameState.screenWidth - totalWidth >> 1, GameState.screenHeight - 20, pct, 5);
        Spinner.drawRing(g, 10, 10, GameState.screenWidth - 10, GameState.screenHeight - 10,
                     ringAngle, 0, pct >> 1, pct >> 1);
        // The ring turns 10 degrees per call; past 360 it jumps to 0, so 370 is never drawn.
        ringAngle += 10;
        if (ringAngle > 360) {
            ringAngle = 0;
        }
        g.setColor(0xffffff);
        ArrayLoader.drawText(g, TitleScreen.spec[18], 20,
                      GameState.screenHeight - 40, 0);
    }

    protected void drawTitle(Canvas2 g) {
        g.clearScreen(0, 0, 0);
        g.setColor(0xffffff);
        ArrayLoader.drawText(g, TitleScreen.spec[19], GameState.centerX,
                      GameState.centerY - 10, 17);
        ArrayLoader.drawText(g, TitleScreen.spec[20], GameState.centerX,
                      GameState.centerY + 15, 17);
    }

    protected void onTick(int elapsed) {
    }

    protected void setColor(int color) {
    }

    public void drawLeftSoftKey(Canvas2 g, byte labelRow, int width, int height, int pageNo, int totalPages) {
        g.setColor(0xff, 0xff, 0xff);
        // Draws TitleScreen.spec row labelRow near the bottom-left corner, 5 pixels in from the
        // edges.
        ArrayLoader.drawText(g, TitleScreen.spec[labelRow], 5, GameState.screenHeight - 5, 36);
    }

    public void drawRightSoftKey(Canvas2 g, byte labelRow, int width, int height, int pageNo, int totalPages) {
        g.setColor(0xff, 0xff, 0xff);
        ArrayLoader.drawText(g, TitleScreen.spec[labelRow], GameState.screenWidth - 5,
                      GameState.screenHeight - 5, 40);
    }

    protected void onExitMenu() {
    }

    protected void onShow() {
    }
}
