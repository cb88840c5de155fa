
/*
 * Runs the game's title flow as a state machine: the host calls render once per frame and
 * handleKey once per key, and each routes on the state field to a paint or input method. The first
 * attach shows the splash pages, then a one-frame blank, the music prompt and a press-key screen,
 * and only then the menu; later attaches open straight on the menu. The menu's entries come from
 * menuIds, which loadTitleImages picks by GameLoader.loadState. Confirming an entry either
 * switches to a sub-screen or hands control to the GameController to start the game or go back.
 * Static data carries settings and text across screens and attaches: the music flag, GameScreen.ui
 * and the text widgets held by GameController and GameLoader.
 */
import engine.core.display.ScreenInfo;
import app.core.data.ui.UiLoader;
import app.engine.ui.Canvas2;
import app.core.platform.ImageResource;
import engine.core.util.MidiPlayer;
import app.engine.ui.ArrayLoader;
import app.core.platform.SaveStore;
import java.io.IOException;

/**
 * One instance is used between attach and detach; gc is only set in that window, and the handlers
 * that launch the game, go back or open URLs rely on it.
 */
public class TitleScreen {
    byte spareFlag;
    /**
     * Static flag: Continue sets it to true when it finds a save, and each path that starts a new
     * game sets it to false, so it outlives this screen's detach.
     */
    static boolean isContinue = false;
    /**
     * Static, so the choice made at the music prompt or on the sound screen carries over, and
     * attach restarts the menu tune whenever it is still true.
     */
    static boolean isMusicOn;
    byte loadStep;
    ImageResource imgTitleEn;
    ImageResource imgBg;
    ImageResource imgMusicPrompt;
    /**
     * Menu images kept parallel to menuIds: images[i] is loaded from "title" + menuIds[i] +
     * ".dat", so entry id 10 reads title10.dat.
     */
    ImageResource[] images;
    ImageResource imgFog;
    /**
     * Static text rows drawn with ArrayLoader.drawText. The paint methods use row 8 as the sound
     * title, 9 for the press-key prompt, 10 and 11 for on and off, 15 for no save, 16 for exit, 21
     * and 22 for the new-game warning and 23 between the help page numbers.
     */
    static short[][] spec;
    short[][] txts;
    /**
     * Order of the menu's entries; currentIndex points into it and wraps at both ends.
     */
    byte[] menuIds;

    // Menu entry ids
    final byte ITEM_NEW_GAME = 0;
    final byte ITEM_CONTINUE = 1;
    final byte ITEM_MORE_GAMES = 2;
    final byte ITEM_SOUND = 3;
    final byte ITEM_HELP = 4;
    final byte ITEM_ABOUT = 5;
    final byte ITEM_EXIT = 6;
    final byte ITEM_GAME_CENTER = 7;
    final byte ITEM_SPARE_8 = 8;
    final byte ITEM_SPARE_9 = 9;
    final byte ITEM_RECOMMEND = 10;

    /**
     * Host set by attach and cleared by detach; the input handlers call it to launch the game, go
     * back or reach the midlet.
     */
    GameController gc;

    // Screen states
    private final byte STATE_SPLASH = 0;
    /**
     * Starts on the splash pages; attach sets it straight to STATE_MENU on every attach after the
     * first. render and handleKey both switch on it, and a value with no case makes both do
     * nothing.
     */
    private byte state = STATE_SPLASH;
    private final byte STATE_START = 1;
    private final byte STATE_MUSIC_PROMPT = 2;
    private final byte STATE_INTRO = 3;
    private final byte STATE_PRESS_KEY = 4;
    private final byte STATE_MENU = 5;
    private final byte STATE_SOUND = 6;
    private final byte STATE_HELP = 7;
    private final byte STATE_ABOUT = 8;
    private final byte STATE_MORE_GAMES = 9;
    private final byte STATE_NO_SAVE = 10;
    private final byte STATE_EXIT = 11;
    private final byte STATE_NEW_GAME = 12;
    private final byte STATE_IDLE = 13;

    private final byte STATE_EMPTY = 20;
    private final byte STATE_RECOMMEND = 21;
    /**
     * Static, so only the first TitleScreen ever attached runs the splash and start-up prompts.
     */
    private static boolean isFirst = true;
    private byte pageCount = 0;
    private byte[][] pageColors;
    private ImageResource[] pageImages;
    /**
     * paintPages counts pageTimer up from 0 to 45 and advances on the frame after that, so a page
     * left alone stays up for 46 frames.
     */
    private final byte PAGE_FRAMES = 45;
    private int pageTimer = 0;
    /**
     * Used for two things: the splash page index while state is STATE_SPLASH, then the selected
     * menu entry. paintPages sets it back to 0 when the pages end, so the menu opens on its first
     * entry.
     */
    private byte currentIndex = 0;
    short[][] extraTexts;
    /**
     * Frame counter for the press-key blink; paintPressKey keeps it in 0..101.
     */
    int blinkTimer;
    /**
     * Three promotion texts, shown one at a time by paintRecommend; their count must match the
     * wrap limit 2 in handleRecommendInput and the "/3" counter.
     */
    public String[] promoTexts = new String[]{"\u534e\u4e3d\u7684\u6280\u80fd\uff0c\u72ec\u7279\u7684\u53cc\u6b66\u5668\uff0c\u5168\u65b0\u7684\u4f53\u9a8c\u5c3d\u5728\u6076\u9b54\u730e\u624b\uff01", "\u534e\u4e3d\u7684\u6280\u80fd\uff0c\u72ec\u7279" +
            "\u7684\u53cc\u6b66\u5668\uff0c\u5168\u65b0\u7684\u4f53\u9a8c\u5c3d\u5728\u6076\u9b54\u730e\u624b2\uff01", "\u4e3b\u89d2\u66f9\u64cd\u63a8\u7ffb\u4f20\u7edf" +
            "\uff0c\u8d85\u7ea7\u53d8\u8eab\u66f4\u6dfb\u6740\u622e\u5feb\u611f"};
    /**
     * Index into promoTexts, kept in 0..2 by handleRecommendInput and shown to the user as 1..3.
     */
    public byte promoIndex = 0;
    public String[] productCodes = new String[]{"MA2009071500009", "MA2010012100042"};
    /**
     * Static rows loaded by showAbout when loadState is 0; only row 0 is put into the text box.
     */
    static short[][] aboutTexts;

    public TitleScreen() {
    }

    /**
     * gc is set first because the handlers and paintMusicPrompt call it. The title resources load
     * after onLoaded on every attach, including those that jump straight to the menu.
     */
    protected void attach(GameController gameHost) {
        gc = gameHost;
        if (isFirst) {
            isFirst = false;
        } else {
            state = STATE_MENU;
        }
        // The tune restarts here only when an earlier prompt or toggle left the static flag on.
        if (isMusicOn) {
            playMusic("/menu.mid");
        }
        onLoaded();
        loadTitleResources();
    }

    /**
     * Releases the title images and then drops the host, so no handler that calls gc may run after
     * this.
     */
    protected void detach() {
        releaseTitleResources();
        gc = null;
    }

    /**
     * Load failures are only printed, so the screen carries on with whatever resources did load.
     * The font sheet is stored on GameScreen and used by every screen that calls
     * fontSheet.draw.
     */
    public void loadTitleResources() {
        try {
            // A new UiLoader replaces the shared GameScreen.ui on each load; the paint methods
            // draw its components 32, 33, 36, 37, 42 and 43.
            GameScreen.ui = new UiLoader();
            GameScreen.ui.load("ai.dat", "/UI.bin");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        loadStep = 0;
        imgTitleEn = GameScreen.loadDataOrNull("title.dat");
        imgBg = GameScreen.loadDataOrNull("titleback.dat");
        // Builds menuIds and the menu images, so GameLoader.loadState must already be set when
        // this runs.
        loadTitleImages();
    }

    /**
     * Drops the references to the background, title and menu images so their memory can be
     * reclaimed, then requests a collection.
     */
    public void releaseTitleResources() {
        imgTitleEn = null;
        imgBg = null;
        images = null;
        System.gc();
    }

    public void onLoaded() {
    }

    /**
     * Opens the player, starts the file with the "audio/midi" type, loops it and sets volume 50.
     * Any exception is swallowed, so a missing file or device leaves the menu silent without an
     * error.
     */
    public static void playMusic(String sndFilePath) {
        try {
            MidiPlayer.open("", 1);
            MidiPlayer.playFile(sndFilePath, "audio/midi");
            MidiPlayer.setLooping(true);
            MidiPlayer.setVolume(50);
        } catch (Exception err) {
        }
    }

    /**
     * Wraps MidiPlayer.ensurePlaying and ignores any exception; the music prompt and the sound
     * toggle call it straight after playMusic.
     */
    public static void stopMusic() {
        try {
            MidiPlayer.ensurePlaying();
        } catch (Exception err) {
        }
    }

    /**
     * Wraps MidiPlayer.pause and ignores failures; handleMusicToggle calls it before resumeMusic
     * when sound is turned off.
     */
    public static void pauseMusic() {
        try {
            MidiPlayer.pause();
        } catch (Exception err) {
        }
    }

    /**
     * Wraps MidiPlayer.release and ignores failures.
     */
    public static void resumeMusic() {
        try {
            MidiPlayer.release();
        } catch (Exception err) {
        }
    }

    /**
     * Only page 1 loads an image here, because paintPages draws page 0 from
     * GameLoader.splashImage; pageImages[0] stays null.
     */
    void loadPages() {
        pageCount = 2;
        pageImages = new ImageResource[pageCount];
        try {
            pageImages[1] = ImageResource.load("sphinx.dat");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Each page gets (0, 0, 0) as its clear colour.
        pageColors = new byte[pageCount][3];
        for (int i = 0; i < pageColors.length; i++) {
            for (int j = 0; j < pageColors[i].length; j++) {
                pageColors[i][j] = 0;
            }
        }
    }

    /**
     * Sets both arrays to null, so paintPages calls loadPages again if the splash state is ever
     * entered again.
     */
    void releasePages() {
        if (pageImages != null) {
            for (int i = 0; i < pageImages.length; i++) {
                if (pageImages[i] != null) {
                    pageImages[i] = null;
                }
            }
            pageImages = null;
        }
        if (pageColors != null) {
            for (int i = 0; i < pageColors.length; i++) {
                if (pageColors[i] != null) {
                    pageColors[i] = null;
                }
            }
            pageColors = null;
        }
    }

    /**
     * Each frame draws the page at currentIndex, then finishes, waits or advances. With pageCount
     * 2, indices 0 and 1 are drawn; once currentIndex reaches 2, nothing is drawn that frame, the
     * pages are released and state moves to STATE_START.
     */
    private void paintPages(Canvas2 graphics) {
        if (pageImages == null) {
            loadPages();
        }
        switch (currentIndex) {
            case 0:
                // Page 0 clears to the colour held in GameLoader and centres the splash image
                // loaded there.
                graphics.clearScreen(GameLoader.pointsA, GameLoader.pointsB, GameLoader.pointsC);
                GameCanvas.graphics.drawImage(GameLoader.splashImage, ScreenInfo.centerX, ScreenInfo.centerY, 3);
                break;
            case 1:
                graphics.clearScreen(pageColors[currentIndex][0], pageColors[currentIndex][1], pageColors[currentIndex][2]);
                graphics.drawImage(pageImages[currentIndex], ScreenInfo.centerX, ScreenInfo.centerY, 3);
                break;
        }
        // Tested with >= because several key presses through advancePage can raise currentIndex
        // past pageCount between two frames.
        if (currentIndex >= pageCount) {
            pageTimer = 0;
            currentIndex = 0;
            releasePages();
            onPagesDone();
            state = STATE_START;
        } else if (pageTimer < PAGE_FRAMES) {
            pageTimer++;
        } else if (currentIndex < pageCount) {
            pageTimer = 0;
            currentIndex++;
        }
    }

    /**
     * Any key skips to the next page and restarts its timer; the next paintPages call handles the
     * end.
     */
    private void advancePage(int keyCode) {
        pageTimer = 0;
        currentIndex++;
    }

    private void onPagesDone() {
    }

    /**
     * Lasts a single frame: after clearing to black it moves on to the music prompt without
     * waiting for input.
     */
    private void paintBlank(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        state = STATE_MUSIC_PROMPT;
    }

    /**
     * Acts only on a key that arrives during the single blank frame. Code 12 goes on to the music
     * prompt and clears extraTexts and the text box; code 13 goes back through the host.
     */
    private void handleStartInput(int keyCode) {
        if (keyCode == 12) {
            state = STATE_MUSIC_PROMPT;
            extraTexts = null;
            GameController.textBox.reset();
        } else if (keyCode == 13) {
            gc.goBack();
        }
    }

    /**
     * The prompt image is loaded on first paint and dropped by handleMusicPrompt once a choice is
     * made.
     */
    private void paintMusicPrompt(Canvas2 graphics) {
        if (imgMusicPrompt == null) {
            try {
                imgMusicPrompt = ImageResource.load("music.dat");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        graphics.clearScreen(0, 0, 0);
        GameScreen.ui.draw(graphics, 32, null, 0, 0);
        graphics.drawImage(imgMusicPrompt, ScreenInfo.centerX, ScreenInfo.centerY, 17);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        gc.drawFrame(graphics, (byte) 2, (byte) 3, 0, 0, ScreenInfo.screenWidth,
                ScreenInfo.screenHeight);
    }

    /**
     * Code 12 turns music on and starts the menu tune, and code 13 turns it off. Both go to
     * STATE_INTRO and drop the prompt image; any other code leaves the prompt on screen.
     */
    private void handleMusicPrompt(int keyCode) {
        if (keyCode == 12) {
            isMusicOn = true;
            playMusic("/menu.mid");
            TitleScreen.stopMusic();
            state = STATE_INTRO;
            imgMusicPrompt = null;
        } else if (keyCode == 13) {
            isMusicOn = false;
            state = STATE_INTRO;
            imgMusicPrompt = null;
        }
    }

    /**
     * Draws nothing and passes on to the press-key screen at once, so STATE_INTRO never sees its
     * own key input.
     */
    private void paintIntro(Canvas2 graphics) {
        state = STATE_PRESS_KEY;
    }

    private void handleNothing(int keyCode) {
    }

    private void paintPressKey(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        // The post-increment keeps the new value unless the old one was above 100. blinkTimer
        // therefore counts 0, 1, ... 101, and the next frame resets it to 0.
        blinkTimer = blinkTimer++ > 100 ? 0 : blinkTimer;
        graphics.drawImage(imgBg, 0, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        // blink: visible on two of every four frames
        if ((blinkTimer & 3) == 0 || (blinkTimer & 3) == 1) {
            // Drawn when the low two bits are 0 or 1: at 4 and 5 the text shows, at 6 and 7 it is
            // hidden. Around the reset, 100, 101, 0 and 1 all show, giving four visible frames in
            // a row.
            ArrayLoader.drawText(graphics, spec[9], ScreenInfo.centerX,
                    ScreenInfo.screenHeight - 30, 17);
        }
    }

    /**
     * Any key code leaves the press-key screen for the menu.
     */
    private void returnToMenu(int keyCode) {
        state = STATE_MENU;
    }

    /**
     * If one menu image fails to load, the exception ends that loop, so the later images stay null
     * while menuIds is still complete.
     */
    public void loadTitleImages(){
        try {
            imgFog = ImageResource.load("tm.dat");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // With loadState 0, or loadState 1 without sound support, the menu has six entries and no id 2.
        // With sound support, loadState 1 adds id 2. loadState 2 adds ids 7 and 10 after Continue. For
        // any other value, menuIds and images stay unset.
        if (GameLoader.loadState==0){
            menuIds = new byte[6];
            menuIds[0] = ITEM_NEW_GAME;
            menuIds[1] = ITEM_CONTINUE;
            menuIds[2] = ITEM_SOUND;
            menuIds[3] = ITEM_HELP;
            menuIds[4] = ITEM_ABOUT;
            menuIds[5] = ITEM_EXIT;
            images = new ImageResource[6];
            try {
                for (int i = 0; i < images.length; i++) {
                    images[i] = ImageResource.load("title" + menuIds[i] + ".dat");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }else if (GameLoader.loadState == 1) {
            if (GameLoader.soundOn) {
                menuIds = new byte[7];
                menuIds[0] = ITEM_NEW_GAME;
                menuIds[1] = ITEM_CONTINUE;
                menuIds[2] = ITEM_MORE_GAMES;
                menuIds[3] = ITEM_SOUND;
                menuIds[4] = ITEM_HELP;
                menuIds[5] = ITEM_ABOUT;
                menuIds[6] = ITEM_EXIT;
                images = new ImageResource[7];
                try {
                    for (int i = 0; i < images.length; i++) {
                        images[i] = ImageResource.load("title" + menuIds[i] + ".dat");
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                menuIds = new byte[6];
                menuIds[0] = ITEM_NEW_GAME;
                menuIds[1] = ITEM_CONTINUE;
                menuIds[2] = ITEM_SOUND;
                menuIds[3] = ITEM_HELP;
                menuIds[4] = ITEM_ABOUT;
                menuIds[5] = ITEM_EXIT;
                images = new ImageResource[6];
                try {
                    for (int i = 0; i < images.length; i++) {
                        images[i] = ImageResource.load("title" + menuIds[i] + ".dat");
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }else if (GameLoader.loadState==2){
            menuIds = new byte[8];
            menuIds[0] = ITEM_NEW_GAME;
            menuIds[1] = ITEM_CONTINUE;
            menuIds[2] = ITEM_GAME_CENTER;
            menuIds[3] = ITEM_RECOMMEND;
            menuIds[4] = ITEM_SOUND;
            menuIds[5] = ITEM_HELP;
            menuIds[6] = ITEM_ABOUT;
            menuIds[7] = ITEM_EXIT;
            images = new ImageResource[8];
            try {
                for (int i = 0; i < images.length; i++) {
                    images[i] = ImageResource.load("title" + menuIds[i] + ".dat");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Draws the background, frame 6 of the title sheet, the image of the entry at currentIndex and
     * the fog strip. images must cover every index of menuIds.
     */
    private void paintTitle(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        graphics.drawImage(imgBg, 0, 0, 0);
        graphics.drawFrame(imgTitleEn, 6, ScreenInfo.centerX, ScreenInfo.screenHeight - 30, 3);
        graphics.drawImage(images[currentIndex], ScreenInfo.centerX, ScreenInfo.screenHeight - 30, 3);
        graphics.drawImage(imgFog, ScreenInfo.centerX, ScreenInfo.screenHeight - 5, 3);
    }

    /**
     * Codes 2 and 16 step back and 3 and 17 step forward, with wrapping: with six entries, back
     * from index 0 gives 5 and forward from 5 gives 0. Codes 12, 18 and 4 act on
     * menuIds[currentIndex].
     */
    private void handleTitleInput(int keyCode) {
        if (keyCode == 2 || keyCode == 16) {
            currentIndex--;
            if (currentIndex < 0) currentIndex = (byte) (menuIds.length - 1);
        } else if (keyCode == 3 || keyCode == 17) {
            currentIndex++;
            if (currentIndex > menuIds.length - 1) currentIndex = 0;
        } else if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
            switch(menuIds[currentIndex]){
                case ITEM_NEW_GAME:
                    // A save stored under "XXG" sends the player to the overwrite warning first;
                    // without one, the game starts at once as a new game.
                    try {
                        SaveStore.open("XXG");
                        if (SaveStore.exists("XXG")) {
                            state = STATE_NEW_GAME;
                        }else{
                            gc.launchGame();
                            isContinue = false;
                        }
                        SaveStore.close();
                    } catch (Exception err) {
                        System.out.println("==========111111");
                    }
                    break;
                case ITEM_CONTINUE:
                    // Continue needs the same save: with one, the game starts with isContinue
                    // true; without one, the no-save notice is shown.
                    try {
                        SaveStore.open("XXG");
                        if (SaveStore.exists("XXG")) {
                            gc.launchGame();
                            isContinue = true;
                        } else {
                            state = STATE_NO_SAVE;
                        }
                        SaveStore.close();
                    } catch (Exception err) {
                        System.out.println("=========222222");
                    }
                    break;
                case ITEM_MORE_GAMES:
                    state = STATE_MORE_GAMES;
                    break;
                case ITEM_SOUND:
                    state = STATE_SOUND;
                    break;
                case ITEM_HELP:
                    showHelp();
                    state = STATE_HELP;
                    break;
                case ITEM_ABOUT:
                    showAbout();
                    state = STATE_ABOUT;
                    break;
                case ITEM_EXIT:
                    state = STATE_EXIT;
                    break;
                case ITEM_GAME_CENTER:
                    // Opens the URL held in the app property GameCenterUrl, then leaves the title
                    // screen through the host.
                    gc.midletHost.midlet.openUrl(gc.midletHost.midlet.getAppProperty("GameCenterUrl"));
                    gc.goBack();
                    break;
                // The promo list always opens on its first text, and the message box is hidden so
                // that paintRecommend reloads it.
                case ITEM_RECOMMEND:
                    promoIndex = 0;
                    GameLoader.messageBox.reset();
                    state = STATE_RECOMMEND;
                    break;
            }
        }
    }

    /**
     * Input for STATE_EMPTY: code 13 returns to the menu and any other code is ignored.
     */
    public void handleCommand(int keyCode) {
        if (keyCode == 13) {
            state = STATE_MENU;
        }
    }

    public void paintEmpty(Canvas2 graphics) {
    }

    /**
     * Clears the screen to black, then fills the message box with the current promo text, 200 by
     * 180, only when the box is empty. Each navigation resets the box, which forces this reload.
     */
    public void paintRecommend(Canvas2 g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
        g.setColor(0xFFFFFF);
        if (GameLoader.messageBox.isEmpty()) {
            GameLoader.messageBox.setText(promoTexts[promoIndex], 200, 180, false, 0);
        }
        GameLoader.messageBox.drawBox(g, 20, 20, -1, 5, true);
        // The counter is 1-based: promoIndex 0 prints "1/3" and promoIndex 2 prints "3/3".
        g.drawString("" + (1 + promoIndex) + "/3", ScreenInfo.centerX, ScreenInfo.screenHeight - 30, 17);
        // The soft-key labels swap sides to match GameController.swapSoftKeys.
        if(GameController.swapSoftKeys){
            g.drawString("\u7acb\u5373\u4e0b\u8f7d", 10, ScreenInfo.screenHeight, 36);
            g.drawString("\u8fd4\u56de\u83dc\u5355", ScreenInfo.screenWidth, ScreenInfo.screenHeight, 40);
        } else {
            g.drawString("\u8fd4\u56de\u83dc\u5355", 10, ScreenInfo.screenHeight, 36);
            g.drawString("\u7acb\u5373\u4e0b\u8f7d", ScreenInfo.screenWidth, ScreenInfo.screenHeight, 40);
        }
    }

    /**
     * Code 12 opens the URL held in the app property "Tj" + (promoIndex + 1) + "Url", so the
     * second text opens Tj2Url, then leaves through the host. Code 13 returns to the menu and
     * empties the box.
     */
    public void handleRecommendInput(int keyCode) {
        if (keyCode == 12) {
            gc.midletHost.midlet.openUrl(gc.midletHost.midlet.getAppProperty("Tj" + (promoIndex + 1) + "Url"));
            gc.goBack();
        } else if (keyCode == 13) {
            state = STATE_MENU;
            GameLoader.messageBox.reset();
        } else if (keyCode == 14 || keyCode == 0 || keyCode == 16 || keyCode == 2) {
            // Back wraps index 0 to 2 and forward wraps 2 to 0; resetting the box makes
            // paintRecommend load the new text.
            if (promoIndex > 0) {
                promoIndex--;
            } else {
                promoIndex = 2;
            }
            GameLoader.messageBox.reset();
        } else if (keyCode == 15 || keyCode == 1 || keyCode == 17 || keyCode == 3) {
            if (promoIndex < 2) {
                promoIndex++;
            } else {
                promoIndex = 0;
            }
            GameLoader.messageBox.reset();
        }
    }

    /**
     * Sound settings screen: spec rows 10 and 11 show the on and off state, and the soft-key
     * components 42 and 43 swap sides with swapSoftKeys.
     */
    private void paintSoundSettings(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        GameScreen.ui.draw(graphics, 32, null, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        ArrayLoader.drawText(graphics, spec[8], ScreenInfo.centerX, 40, 17);
        graphics.setColor(0xFFFF00);
        if (isMusicOn) {
            ArrayLoader.drawText(graphics, spec[10], ScreenInfo.centerX, ScreenInfo.centerY, 17);
        } else {
            ArrayLoader.drawText(graphics, spec[11], ScreenInfo.centerX, ScreenInfo.centerY, 17);
        }
        if (GameController.swapSoftKeys) {
            GameScreen.ui.draw(graphics, 42, null, 0, ScreenInfo.screenHeight - 20);
            GameScreen.ui.draw(graphics, 43, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
        } else {
            GameScreen.ui.draw(graphics, 43, null, 0, ScreenInfo.screenHeight - 20);
            GameScreen.ui.draw(graphics, 42, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
        }
    }

    /**
     * Code 12 flips the flag and starts or stops the tune at once; code 13 returns to the menu and
     * keeps the flag as set.
     */
    private void handleMusicToggle(int keyCode) {
        if (keyCode == 12) {
            isMusicOn = !isMusicOn;
            // Turning sound on plays menu.mid through playMusic and then stopMusic, the same pair
            // the music prompt uses; turning it off calls pauseMusic and then resumeMusic.
            if (isMusicOn) {
                playMusic("/menu.mid");
                stopMusic();
            } else {
                pauseMusic();
                resumeMusic();
            }
        } else if (keyCode == 13) {
            state = STATE_MENU;
        }
    }

    /**
     * Reads help.str each time Help opens and lays out its first row in the shared text box, 30
     * pixels narrower and 100 shorter than the screen; handleHelpInput pages through it.
     */
    private void showHelp() {
        GameController.textBox.reset();
        txts = ArrayLoader.load("/string/help.str");
        GameController.textBox.setText(txts[0], ScreenInfo.screenWidth - 30, ScreenInfo.screenHeight - 100, false, 0);
    }

    /**
     * Draws the text box at (15, 40). The lower right shows the current page, then spec row 23,
     * then the page total.
     */
    private void paintHelp(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        GameScreen.ui.draw(graphics, 33, null, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        GameController.textBox.draw(graphics, 15, 40);
        ArrayLoader.drawNumber(graphics, GameController.textBox.currentPage(), ScreenInfo.screenWidth - 35, ScreenInfo.screenHeight - 40, 1, false);
        ArrayLoader.drawText(graphics, spec[23], ScreenInfo.screenWidth - 27, ScreenInfo.screenHeight - 40, 0);
        ArrayLoader.drawNumber(graphics, GameController.textBox.pageCount(), ScreenInfo.screenWidth - 19, ScreenInfo.screenHeight - 40, 1, false);
        if (GameController.swapSoftKeys) {
            GameScreen.ui.draw(graphics, 43, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
        } else {
            GameScreen.ui.draw(graphics, 43, null, 0, ScreenInfo.screenHeight - 20);
        }
    }

    /**
     * Code 12 is ignored, and 13 returns to the menu after clearing the box and the help rows.
     * Codes 14, 0, 16 and 2 scroll up; 15, 1, 17 and 3 scroll down.
     */
    private void handleHelpInput(int keyCode) {
        if (keyCode == 12) {
        } else if (keyCode == 13) {
            state = STATE_MENU;
            GameController.textBox.reset();
            txts = null;
        } else if (keyCode == 14 || keyCode == 0 || keyCode == 16 || keyCode == 2) {
            GameController.textBox.scrollUp();
        } else if (keyCode == 15 || keyCode == 1 || keyCode == 17 || keyCode == 3) {
            GameController.textBox.scrollDown();
        }
    }

    /**
     * loadState 0 shows about.str in textBox; other builds show GameLoader.aboutText in messageBox.
     * paintAbout must choose the same widget by the same test.
     */
    private void showAbout() {
        GameController.textBox.reset();
        if (GameLoader.loadState==0) {
            aboutTexts = ArrayLoader.load("/string/about.str");
            GameController.textBox.setText(aboutTexts[0], ScreenInfo.screenWidth - 30, ScreenInfo.screenHeight - 50, false, 0);
        }else {
            GameLoader.messageBox.reset();
            GameLoader.messageBox.setText(GameLoader.aboutText, ScreenInfo.screenWidth - 30, ScreenInfo.screenHeight - 50, false, 0);
        }
    }

    /**
     * Only soft-key component 43 is drawn, on the side that swapSoftKeys selects.
     */
    private void paintAbout(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        GameScreen.ui.draw(graphics, 36, null, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        if (GameLoader.loadState==0) {
            GameController.textBox.draw(graphics, 15, 40);
        }else {
            GameLoader.messageBox.draw(graphics, 15, 40);
        }
        if (GameController.swapSoftKeys) {
            GameScreen.ui.draw(graphics, 43, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
        } else {
            GameScreen.ui.draw(graphics, 43, null, 0, ScreenInfo.screenHeight - 20);
        }
    }

    /**
     * Code 13 returns to the menu and resets textBox. The static aboutTexts and the message box
     * keep their content until showAbout reloads or resets them.
     */
    private void handleAboutInput(int keyCode) {
        if (keyCode == 12) {
        } else if (keyCode == 13) {
            state = STATE_MENU;
            GameController.textBox.reset();
            txts = null;
        }
    }

    /**
     * Shows entry 1 of GameLoader.fields as the address to visit, inside the frame drawn by
     * gc.drawFrame.
     */
    private void paintWebsite(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        graphics.drawString("\u66f4\u591a\u6e38\u620f", ScreenInfo.centerX, 10, 17);
        graphics.drawString("\u8bf7\u8bbf\u95ee\uff1a" + GameLoader.fields[1], ScreenInfo.centerX, ScreenInfo.centerY, 17);
        gc.drawFrame(graphics, (byte) 0, (byte) 1, 0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
    }

    /**
     * Code 12 opens GameLoader.gameUrl and leaves through the host; code 13 returns to the menu.
     */
    private void handleWebsiteInput(int keyCode) {
        if (keyCode == 12) {
            gc.midletHost.midlet.openUrl(GameLoader.gameUrl);
            gc.goBack();
        } else if (keyCode == 13) {
            state = STATE_MENU;
        }
    }

    /**
     * Shown when Continue finds no save; only code 13 leaves it, back to the menu.
     */
    private void paintNoSave(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        GameScreen.ui.draw(graphics, 32, null, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        ArrayLoader.drawText(graphics, spec[15], ScreenInfo.centerX, ScreenInfo.centerY, 17);
        if (GameController.swapSoftKeys) {
            GameScreen.ui.draw(graphics, 43, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
        } else {
            GameScreen.ui.draw(graphics, 43, null, 0, ScreenInfo.screenHeight - 20);
        }
    }

    private void handleNoSaveInput(int keyCode) {
        if (keyCode == 13) {
            state = STATE_MENU;
        }
    }

    private void paintExit(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        GameScreen.ui.draw(graphics, 32, null, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        ArrayLoader.drawText(graphics, spec[16], ScreenInfo.centerX, ScreenInfo.centerY - 20, 17);
        if (GameController.swapSoftKeys) {
            GameScreen.ui.draw(graphics, 37, null, 0, ScreenInfo.screenHeight - 20);
            GameScreen.ui.draw(graphics, 43, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
        } else {
            GameScreen.ui.draw(graphics, 43, null, 0, ScreenInfo.screenHeight - 20);
            GameScreen.ui.draw(graphics, 37, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
        }
    }

    /**
     * Code 12 leaves the title screen through the host; code 13 returns to the menu.
     */
    private void handleExitInput(int keyCode) {
        if (keyCode == 12) {
            gc.goBack();
        } else if (keyCode == 13) {
            state = STATE_MENU;
        }
    }

    /**
     * Warning shown when New Game finds an existing save, using spec rows 21 and 22.
     */
    private void paintNewGame(Canvas2 graphics) {
        graphics.clearScreen(0, 0, 0);
        GameScreen.ui.draw(graphics, 32, null, 0, 0);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        ArrayLoader.drawText(graphics, spec[21], ScreenInfo.centerX, ScreenInfo.centerY - 20, 17);
        ArrayLoader.drawText(graphics, spec[22], ScreenInfo.centerX, ScreenInfo.centerY, 17);

        GameScreen.ui.draw(graphics, 37, null, 0, ScreenInfo.screenHeight - 20);
        GameScreen.ui.draw(graphics, 43, null, ScreenInfo.screenWidth - 40, ScreenInfo.screenHeight - 20);
    }

    /**
     * Code 12 starts a new game with isContinue false; code 13 returns to the menu without
     * starting one.
     */
    private void handleNewGameInput(int keyCode) {
        if (keyCode == 12) {
            gc.launchGame();
            isContinue = false;
        } else if (keyCode == 13) {
            state = STATE_MENU;
        }
    }

    private void paintNothing(Canvas2 graphics) {

    }

    private void handleIdle(int keyCode) {
    }

    /**
     * Routes a key to the handler for the current state. Each state here pairs with the paint
     * method in the same case of render, and a state change made here shows on the next frame.
     */
    protected void handleKey(int keyCode) {
        switch (state) {
            case STATE_SPLASH:
                advancePage(keyCode);
                break;
            case STATE_START:
                handleStartInput(keyCode);
                break;
            case STATE_MUSIC_PROMPT:
                handleMusicPrompt(keyCode);
                break;
            case STATE_INTRO:
                handleNothing(keyCode);
                break;
            case STATE_PRESS_KEY:// introduction - press any key to continue
                returnToMenu(keyCode);
                break;
            case STATE_MENU:
                handleTitleInput(keyCode);
                break;
            case STATE_SOUND:
                handleMusicToggle(keyCode);
                break;
            case STATE_HELP:
                handleHelpInput(keyCode);
                break;
            case STATE_ABOUT:
                handleAboutInput(keyCode);
                break;
            case STATE_MORE_GAMES:
                handleWebsiteInput(keyCode);
                break;
            case STATE_NO_SAVE:
                handleNoSaveInput(keyCode);
                break;
            case STATE_EXIT:
                handleExitInput(keyCode);
                break;
            case STATE_NEW_GAME:
                handleNewGameInput(keyCode);
                break;
            case STATE_IDLE:
                handleIdle(keyCode);
                break;
            case STATE_EMPTY:
                handleCommand(keyCode);
                break;
            case STATE_RECOMMEND:
                handleRecommendInput(keyCode);
                break;
        }
    }

    /**
     * Routes a frame to the paint method for the current state. paintPages, paintBlank and
     * paintIntro also change state, so the splash, blank and intro steps move on from frames
     * alone, with no key needed.
     */
    protected void render(Canvas2 graphics) {
        switch (state) {
            case STATE_SPLASH:
                paintPages(graphics);
                break;
            case STATE_START:
                paintBlank(graphics);
                break;
            case STATE_MUSIC_PROMPT:
                paintMusicPrompt(graphics);
                break;
            case STATE_INTRO:
                paintIntro(graphics);
                break;
            case STATE_PRESS_KEY:// introduction - press any key to continue
                paintPressKey(graphics);
                break;
            case STATE_MENU:
                paintTitle(graphics);
                break;
            case STATE_SOUND:
                paintSoundSettings(graphics);
                break;
            case STATE_HELP:
                paintHelp(graphics);
                break;
            case STATE_ABOUT:
                paintAbout(graphics);
                break;
            case STATE_MORE_GAMES:
                paintWebsite(graphics);
                break;
            case STATE_NO_SAVE:
                paintNoSave(graphics);
                break;
            case STATE_EXIT:
                paintExit(graphics);
                break;
            case STATE_NEW_GAME:
                paintNewGame(graphics);
                break;
            case STATE_IDLE:
                paintNothing(graphics);
                break;
            case STATE_EMPTY:
                paintEmpty(graphics);
                break;
            case STATE_RECOMMEND:
                paintRecommend(graphics);
                break;
        }
    }

}
