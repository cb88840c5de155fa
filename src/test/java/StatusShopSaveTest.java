import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.battle.GameState;
import app.core.data.mission.MissionStore;
import app.core.data.table.ItemTable;
import app.core.platform.SaveStore;
import app.engine.ui.Canvas2;

/**
 * The status pages, the shop, saving and Continue, the chest and the switch, played from New game
 * through the scenes of the shipped world
 * (3: shop keeper x 560, save point x 760, chest 2 x 840; 4: lever slot 2, gate slot 1; 5: the
 * question door, layer 1 slot 5), and the rules they rest on.
 */
public class StatusShopSaveTest {
    WorldDriver game;

    @Before
    public void noSave() throws Exception {
        Midp.startWithoutSaves();
    }

    @After
    public void end() {
        if (game != null) {
            game.stop();
        }
    }

    /** A new game played to the scene, through the exits of scenes 1, 2, 3 and 4. */
    WorldDriver playTo(int scene) {
        game = new WorldDriver();
        game.newGame();
        // The exits are indexed by the current scene. Index 0 is never used, so playTo reaches
        // scene 5 at most.
        int[] exits = {0, 39, 47, 55, 67};
        // Each exit has to lead to the scene one number up, or this loop does not end.
        while (game.scene() < scene) {
            travel(exits[game.scene()]);
        }
        assertEquals(scene, game.scene());
        return game;
    }

    /** Leaves through the exit at the column, past any script its trigger starts on the way. */
    void travel(int col) {
        int from = game.scene();
        // Up to three tries at the exit. Each try waits up to 60 frames for the scene change and
        // the wipe and bar to finish.
        for (int i = 0; i < 3 && game.scene() == from; i++) {
            game.exitAt(col);
            resume();
            for (int j = 0; j < 60 && (game.scene() == from || GameCanvas.wipeActive || GameCanvas.barActive); j++) {
                game.frames(1);
            }
            resume();
        }
    }

    /** Money and goods together, as a treasure box adds to one of them. */
    int wealth() {
        // The sum rises whatever the box gives, whether money or any of goods 0 to 11.
        int n = ItemTable.money;
        for (int i = 0; i < 12; i++) {
            n += GameScreen.itemBank.countOf(i);
        }
        return n;
    }

    /** Presses fire through a running script (talk, prompt, box) until play goes on. */
    void resume() {
        for (int i = 0; i < 30 && GameLogic.paused; i++) {
            game.press(GameDriver.FIRE);
        }
    }

    /** Walks the hero (as place does) up to a scene object, runs any script that starts, and waits for its prompt. */
    void stand(int x, int y) {
        game.place(x, y);
        game.settle(20);
        resume();
        game.settle(20);
    }

    /** Takes the enemies of the scene out of the fight (as if beaten), so that they do not knock the hero about. */
    void clearEnemies() {
        for (int i = 0; i < GameState.actors.getCount(1); i++) {
            // Only types 3 to 9 are hidden. Other layer-1 actors stay in place.
            if (GameState.actors.getType(1, i) >= 3 && GameState.actors.getType(1, i) <= 9) {
                GameState.actors.setHidden(1, i, true);
            }
        }
    }

    int stat(byte index) {
        return GameLogic.stats[index];
    }

    @Test
    public void statusPagesUseAPotionAndEquipACurse() {
        playTo(1);
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(2, GameScreen.scene);
        assertEquals(0, game.controller().game.statusPage);
        // page 1: a potion restores HP up to the most and is used up
        game.press(GameDriver.RIGHT);
        // From 150, one potion brings energy to the most, 250, and 10 potions become 9.
        GameLogic.stats[GameLogic.energy] = 150;
        assertEquals(0, GameScreen.itemBank.selectedItem());
        game.press(GameDriver.FIRE);
        assertEquals(250, stat(GameLogic.energy));
        assertEquals(9, GameScreen.itemBank.countOf(0));
        game.press(GameDriver.FIRE);
        // page 2: the skill grid is entered and left
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.RIGHT);
        assertEquals(1, game.controller().game.skillIndex);
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, game.controller().game.skillSelect);
        // page 3: the quest Script_1 gave
        game.press(GameDriver.RIGHT);
        assertEquals(3, game.controller().game.statusPage);
        assertEquals(1, MissionStore.count());
        assertEquals("除妖", MissionStore.getTitle(0));
        assertFalse(GameLoader.messageBox.isEmpty());
        // page 4: a curse made from its materials is equipped with its bonus; a second replaces it
        game.press(GameDriver.RIGHT);
        int hpMax = stat(GameLogic.energyMax), mpMax = stat(GameLogic.manaMax);
        // Without materials, the first FIRE fails and the second closes the failure.
        game.press(GameDriver.FIRE);
        assertTrue(game.controller().game.actionFailed);
        game.press(GameDriver.FIRE);
        // Two of goods 8, three of 9 and one of 10 are the materials for curse 0, which adds 100
        // to energyMax.
        GameScreen.itemBank.add(8, 2);
        GameScreen.itemBank.add(9, 3);
        GameScreen.itemBank.add(10, 1);
        game.press(GameDriver.FIRE);
        assertEquals(0, stat(GameLogic.equippedCurse));
        assertEquals(hpMax + 100, stat(GameLogic.energyMax));
        assertEquals(0, GameScreen.itemBank.countOf(8));
        game.press(GameDriver.FIRE);
        // Curse 3 asks before replacing. Once it is equipped, curse 0's 100 comes off energyMax
        // and 100 goes on manaMax.
        game.press(GameDriver.DOWN, 3);
        game.press(GameDriver.FIRE);
        assertTrue(game.controller().game.confirmReplace);
        game.press(GameDriver.FIRE);
        assertEquals(3, stat(GameLogic.equippedCurse));
        assertEquals(hpMax, stat(GameLogic.energyMax));
        assertEquals(mpMax + 100, stat(GameLogic.manaMax));
        game.press(GameDriver.FIRE);
        // page 5: the achievements list, then back to play
        game.press(GameDriver.RIGHT);
        assertEquals(5, game.controller().game.statusPage);
        game.press(GameDriver.DOWN);
        assertEquals(23, GameScreen.curseBank.selectedEntry());
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameScreen.scene);
    }

    @Test
    public void shopBuysWithCountAndPriceAndSells() {
        playTo(3);
        stand(570, 191);
        assertTrue(GameScreen.showSignPrompt);
        game.press(GameDriver.FIRE);
        assertEquals(6, GameScreen.scene);
        // three MP potions (goods 4, entry 3 of the list) at 50
        game.press(GameDriver.DOWN, 3);
        assertEquals(4, GameScreen.curseBank.selectedEntry());
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN, 2);
        // Three MP potions at 50 cost 150: money goes from 1000 to 850 and the count from 10 to
        // 13.
        game.press(GameDriver.FIRE);
        assertEquals(850, ItemTable.money);
        assertEquals(13, GameScreen.itemBank.countOf(4));
        game.press(GameDriver.FIRE);
        // two of the 500 material are more than the money left: nothing changes
        game.press(GameDriver.DOWN, 6);
        assertEquals(11, GameScreen.curseBank.selectedEntry());
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN);
        // Two at 500 cost 1000, which is more than 850. The buy fails (buyState 3) and neither
        // money nor goods change.
        game.press(GameDriver.FIRE);
        assertEquals(3, game.controller().game.buyState);
        assertEquals(850, ItemTable.money);
        assertEquals(0, GameScreen.itemBank.countOf(11));
        game.press(GameDriver.FIRE);
        // the sell tab: two small HP potions at half their price
        game.press(GameDriver.RIGHT);
        assertEquals(2, GameScreen.shopTab);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        // Two potions of price 50 sell for 25 each: 850 + 50 = 900, and the count goes from 10 to
        // 8.
        assertEquals(900, ItemTable.money);
        assertEquals(8, GameScreen.itemBank.countOf(0));
        game.press(GameDriver.FIRE);
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameScreen.scene);
    }

    @Test
    public void savePointSavesAndContinueRestores() {
        game = new WorldDriver();
        game.toMenu();
        // without a save, Continue shows the notice
        game.select(1);
        // Continue without a save leads to state 10, the notice.
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(10, game.state());
        game.stop();
        playTo(3);
        stand(770, 191);
        assertTrue(GameScreen.showLeverPrompt);
        ItemTable.money = 1234;
        GameLogic.stats[GameLogic.energy] = 123;
        GameScreen.itemBank.add(9, 2);
        GameScreen.playMinutes = 42;
        // Scene 5 is the save screen. SOFT_LEFT saves, and after two frames saveState is 2.
        game.press(GameDriver.FIRE);
        assertEquals(5, GameScreen.scene);
        game.press(GameDriver.SOFT_LEFT);
        game.frames(2);
        assertEquals(2, game.controller().game.saveState);
        assertTrue(SaveStore.exists("XXG") && SaveStore.exists("XXGLM"));
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(0, GameScreen.scene);
        int x = game.x(), y = game.y();
        // changes after the save are lost
        ItemTable.money = 5;
        GameScreen.itemBank.add(9, 5);
        // the in-game menu's exit leads to the title
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameScreen.scene);
        // UP from the first menu entry reaches the exit, and the second SOFT_LEFT confirms it.
        game.press(GameDriver.UP);
        game.press(GameDriver.SOFT_LEFT);
        game.press(GameDriver.SOFT_LEFT);
        assertNull(game.controller().game);
        game.toMenu();
        // New game over a save asks first
        game.select(0);
        game.press(GameDriver.SOFT_LEFT);
        // With a save present, New game asks first (state 12). SOFT_RIGHT backs out of it.
        assertEquals(12, game.state());
        game.press(GameDriver.SOFT_RIGHT);
        game.select(1);
        game.press(GameDriver.SOFT_LEFT);
        // Loading takes frames. The loop waits up to 50 for the game screen.
        for (int i = 0; i < 50 && game.controller().game == null; i++) {
            game.frames(1);
        }
        game.frames(3);
        assertEquals(3, game.scene());
        assertEquals(x, game.x());
        assertEquals(y, game.y());
        assertEquals(1234, ItemTable.money);
        assertEquals(123, stat(GameLogic.energy));
        assertEquals(2, GameScreen.itemBank.countOf(9));
        assertEquals(42, GameScreen.playMinutes);
        assertTrue(GameLogic.triggeredFlags[0]);
        assertEquals(1, MissionStore.count());
        assertEquals("除妖", MissionStore.getTitle(0));
        assertEquals(0, GameScreen.scene);
    }

    @Test
    public void aPromptLeftForTheTitleDoesNotFollowIntoANewGame() {
        playTo(3);
        stand(770, 191);
        assertTrue(GameScreen.showLeverPrompt);
        game.press(GameDriver.SOFT_LEFT);
        game.press(GameDriver.UP);
        game.press(GameDriver.SOFT_LEFT);
        game.press(GameDriver.SOFT_LEFT);
        // The lever prompt was open when the game was left. The FIRE below must not act on it in
        // the new game.
        game.newGame();
        assertEquals(1, game.scene());
        game.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.scene);
    }

    @Test
    public void chestRunsTheBoxAndStaysOpen() {
        playTo(3);
        stand(850, 191);
        assertTrue(GameScreen.showDoorPrompt);
        // The chest's slot is read while its prompt shows, so it can be checked after the hero
        // leaves.
        int chest = GameLogic.doorSlot;
        int goods = wealth();
        game.press(GameDriver.FIRE);
        assertTrue(GameScreen.defeatedFlags[1]);
        assertTrue(GameLogic.paused);
        assertTrue(wealth() > goods);
        resume();
        game.frames(5);
        assertEquals(2, GameState.actors.getAction(1, chest));
        assertFalse(GameScreen.showDoorPrompt);
        // back through scene 2, the chest is still open
        travel(0);
        assertEquals(2, game.scene());
        travel(47);
        assertEquals(3, game.scene());
        game.frames(10);
        assertEquals(2, GameState.actors.getAction(1, chest));
        game.place(850, 191);
        game.frames(5);
        assertFalse(GameScreen.showDoorPrompt);
    }

    @Test
    public void switchOpensTheGateAndTheDoorQuestionAnswers() {
        playTo(4);
        assertEquals(1, GameState.grid.cells[12][54]);
        clearEnemies();
        stand(800, 207);
        assertTrue(GameScreen.showGatePrompt);
        game.press(GameDriver.FIRE);
        assertTrue(GameScreen.eventFlags[0]);
        // The lever (slot 2) shows action 1 at once. The gate (slot 1) opens only as the script
        // plays out, and its grid cell turns from 1 to 0.
        assertEquals(1, GameState.actors.getAction(1, 2));
        resume();
        assertEquals(2, GameState.actors.getAction(1, 1));
        assertEquals(0, GameState.grid.cells[12][54]);
        // scene 5: the door asks; a wrong answer leaves it shut, the right one opens it
        travel(67);
        assertEquals(5, game.scene());
        clearEnemies();
        stand(440, 207);
        // The door is walked up to from the left. Holding RIGHT brings its prompt.
        game.hold(GameDriver.RIGHT, 20);
        assertTrue(GameScreen.showGatePrompt);
        game.press(GameDriver.FIRE);
        assertEquals(7, GameScreen.scene);
        // FIRE keeps the first answer, which is the wrong one, so door slot 5 stays at action 0.
        game.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.scene);
        resume();
        assertEquals(0, GameState.actors.getAction(1, 5));
        stand(400, 207);
        game.hold(GameDriver.RIGHT, 30);
        game.press(GameDriver.FIRE);
        assertEquals(7, GameScreen.scene);
        // DOWN picks the other answer, which opens the door (action 2).
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        resume();
        assertEquals(2, GameState.actors.getAction(1, 5));
    }

    /** The buy list as drawn now, the rows of its price line. */
    int[] priceLine() {
        Image image = Image.createImage(320, 240);
        Canvas2 canvas = new Canvas2();
        canvas.bind(image.getGraphics(), 320, 240);
        canvas.setFont(GameCanvas.font);
        game.controller().game.paintBuyList(canvas);
        int[] rgb = new int[100 * 14];
        // The left edge is the centre offset of a 176-wide panel plus 60. Since - binds before >>,
        // a 240 width gives (240 - 176 >> 1) + 60 = 92.
        image.getRGB(rgb, 0, 100, (GameState.screenWidth - 176 >> 1) + 60, (GameState.screenHeight - 200 >> 1) + 158, 100, 14);
        return rgb;
    }

    @Test
    public void theBuyListShowsThePriceItCharges() {
        playTo(3);
        stand(570, 191);
        game.press(GameDriver.FIRE);
        // entries 0 and 3 are goods 0 and 4, both at 50; entry 3's place is goods 3's id (800)
        int[] fifty = priceLine();
        game.press(GameDriver.DOWN);
        // Entry 1 draws another price, so the pixels are able to tell prices apart.
        assertFalse(java.util.Arrays.equals(fifty, priceLine()));
        game.press(GameDriver.DOWN, 2);
        // Entry 3 draws the same pixels as entry 0, so its price comes from goods 4, not from its
        // place in the list.
        assertArrayEquals(fifty, priceLine());
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        assertEquals(950, ItemTable.money);
    }

    @Test
    public void aPotionIsKeptWhenItsStatIsFull() {
        playTo(1);
        game.press(GameDriver.SOFT_RIGHT);
        game.press(GameDriver.RIGHT);
        // With energy at the most, the potion fails and is kept, so the count stays at 10.
        game.press(GameDriver.FIRE);
        assertTrue(game.controller().game.actionFailed);
        assertEquals(10, GameScreen.itemBank.countOf(0));
        assertEquals(stat(GameLogic.energyMax), stat(GameLogic.energy));
    }

    @Test
    public void theSaveRecordsReadBack() throws Exception {
        playTo(1);
        GameScreen screen = game.controller().game;
        GameScreen.cheatUnlocked = true;
        GameScreen.saveSettings();
        ItemTable.money = 4321;
        GameLogic.stats[GameLogic.manaMax] = 777;
        GameScreen.defeatedFlags[3] = true;
        GameScreen.curseFlags[2] = true;
        GameScreen.playMinutes = 7;
        GameScreen.itemBank.add(9, 4);
        GameScreen.saveHeroData();
        screen.saveProgress();
        // Every saved value is clobbered before the loads, so each assert shows what was read
        // back.
        GameScreen.cheatUnlocked = false;
        ItemTable.money = 0;
        GameLogic.stats[GameLogic.manaMax] = 1;
        GameScreen.defeatedFlags[3] = false;
        GameScreen.curseFlags[2] = false;
        GameScreen.playMinutes = 0;
        GameScreen.itemBank.remove(9, 4);
        // This re-inits the missions, so a count of 1 has to come from loadProgress.
        MissionStore.init(100, 3, 3);
        screen.loadSettings();
        screen.loadGameState();
        screen.loadProgress();
        assertTrue(GameScreen.cheatUnlocked);
        assertEquals(4321, ItemTable.money);
        assertEquals(777, stat(GameLogic.manaMax));
        assertTrue(GameScreen.defeatedFlags[3]);
        assertTrue(GameScreen.curseFlags[2]);
        assertEquals(7, GameScreen.playMinutes);
        assertEquals(1, GameScreen.savedScene);
        assertEquals(4, GameScreen.itemBank.countOf(9));
        assertEquals(1, MissionStore.count());
    }
}
