/*
 * Drives the title screen with GameDriver key presses and, after each step, asserts the title
 * state number, the menu index, the static music and load flags, or the URLs opened before the app
 * ends. Each test builds its own driver, most through menu(), and end() stops it. Static values
 * such as the load state outlive a test, so end() resets the one a test changes.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.platform.SaveStore;

/**
 * The shell and the title screen, played through MainMid, GameCanvas and
 * GameController with device key codes. Title states: 0 splash, 2 music prompt, 4 press-key page,
 * 5 menu, 6 sound, 7 help, 8 about, 9 more games, 11 exit, 12 new-game confirm, 21 recommend.
 * The splash pages show on the first start of the process only, so the first-start test is named
 * to run first, and the save the last new-game test leaves comes after the one without a save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitlePlayTest {
    /**
     * Kept in a field so that end() can stop whichever driver the test started, even after a
     * failed assertion.
     */
    GameDriver game;

    /**
     * Starts a fresh driver, goes to the menu, checks that it is in state 5 and returns the driver
     * so a test can chain select().
     */
    GameDriver menu() {
        game = new GameDriver();
        game.toMenu();
        assertEquals(5, game.state());
        return game;
    }

    @After
    public void end() {
        // Undoes moreGamesOpensTheGameUrl's load state 1 so that later tests build the menu
        // variant without the extra entry; it runs after every test, including a failed one.
        GameLoader.loadState = 2;
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void aFirstStartShowsSplashMusicPromptAndPressKeyPage() {
        // First start: the splash opens on page 0 with a running timer, fire moves to page 1, and
        // fire again reaches the music prompt (2). Declining with the right soft key turns music
        // off and shows the press-key page (4), where any key, here '3', opens the menu (5).
        game = new GameDriver();
        assertEquals("10086000", GameLoader.servicePhone);
        assertEquals(0, game.state());
        assertEquals(0, game.titleField("currentIndex"));
        assertTrue(game.titleField("pageTimer") > 0);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.titleField("currentIndex"));
        game.press(GameDriver.FIRE);
        assertEquals(2, game.state());
        game.press(GameDriver.SOFT_RIGHT);
        assertFalse(TitleScreen.isMusicOn);
        assertEquals(4, game.state());
        game.press('3');
        assertEquals(5, game.state());
    }

    @Test
    public void menuCyclesItsEntries() {
        menu();
        // With 8 entries, LEFT from 0 wraps to 7 and '4' also steps left to 6. RIGHT returns to 7,
        // and '6' steps right past the end, wrapping to 0.
        assertEquals(8, game.title().menuIds.length);
        game.press(GameDriver.LEFT);
        assertEquals(7, game.titleField("currentIndex"));
        game.press('4');
        assertEquals(6, game.titleField("currentIndex"));
        game.press(GameDriver.RIGHT);
        game.press('6');
        assertEquals(0, game.titleField("currentIndex"));
    }

    @Test
    public void soundTogglesMusic() {
        // Each left soft press flips the music flag, so two presses bring it back to its starting
        // value.
        menu().select(3);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(6, game.state());
        boolean on = TitleScreen.isMusicOn;
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(!on, TitleScreen.isMusicOn);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(on, TitleScreen.isMusicOn);
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, game.state());
    }

    @Test
    public void helpScrollsItsPages() {
        // Help pages count from 1. DOWN and UP move by one page, and the right soft key returns to
        // the menu.
        menu().select(4);
        game.press(GameDriver.FIRE);
        assertEquals(7, game.state());
        assertTrue(GameController.textBox.pageCount() > 1);
        assertEquals(1, GameController.textBox.currentPage());
        game.press(GameDriver.DOWN);
        assertEquals(2, GameController.textBox.currentPage());
        game.press(GameDriver.UP);
        assertEquals(1, GameController.textBox.currentPage());
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, game.state());
    }

    @Test
    public void aboutShowsTheServiceText() {
        menu().select(5);
        // The '5' key opens the selected entry just as fire does.
        game.press('5');
        assertEquals(8, game.state());
        assertFalse(GameLoader.messageBox.isEmpty());
        assertTrue(GameLoader.aboutText.indexOf("service@localhost") > 0);
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, game.state());
    }

    @Test
    public void gameCenterOpensItsUrlAndEnds() {
        menu().select(7);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals("http://localhost/gamecenter", game.urls.elementAt(0));
        assertTrue(game.ended());
    }

    @Test
    public void recommendShowsThreePagesAndOpensTheShownOne() {
        menu().select(10);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(21, game.state());
        // Four steps right over three pages wrap 0, 1, 2, 0, 1, so the second page is the one
        // opened.
        game.press(GameDriver.RIGHT, 4);
        assertEquals(1, game.title().promoIndex);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals("http://localhost/tj2", game.urls.elementAt(0));
        assertTrue(game.ended());
    }

    @Test
    public void moreGamesOpensTheGameUrl() {
        // The menu variant with "more games": load state 1 with sound support (the /sms.dat flag).
        GameLoader.loadState = 1;
        menu().select(2);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(9, game.state());
        game.press(GameDriver.SOFT_LEFT);
        assertEquals("http://localhost/game", game.urls.elementAt(0));
        assertTrue(game.ended());
    }

    @Test
    public void exitAsksThenEnds() {
        // The right soft key cancels the exit prompt back to the menu. The left soft key reopens
        // it and a second press confirms.
        menu().select(6);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(11, game.state());
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, game.state());
        game.press(GameDriver.SOFT_LEFT);
        game.press(GameDriver.SOFT_LEFT);
        assertTrue(game.ended());
    }

    @Test
    public void newGameStartsWithoutASave() {
        // Without a save, New game skips the confirm: the game replaces the title and the canvas
        // thread keeps running.
        menu().select(0);
        game.press(GameDriver.SOFT_LEFT);
        game.frames(20);
        assertNotNull(game.controller().game);
        assertNull(game.controller().title);
        assertTrue(game.midlet.canvas.thread.isAlive());
    }

    @Test
    public void newGameWithASaveAsksThenStarts() {
        // A one-byte XXG record is enough for New game to ask first (state 12). Confirming then
        // starts the game.
        SaveStore.create("XXG", 1);
        SaveStore.writeByte(0);
        SaveStore.close();
        menu().select(0);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(12, game.state());
        assertNull(game.controller().game);
        game.press(GameDriver.SOFT_LEFT);
        game.frames(2);
        assertNotNull(game.controller().game);
        assertNull(game.controller().title);
    }
}
