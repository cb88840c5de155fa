import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.battle.GameState;
import app.core.data.table.ItemTable;
import app.core.platform.SaveStore;

/**
 * The SMS offers, each from where the game makes it, played from New game
 * through the scene exits of the shipped world. The billing stand-in refuses every purchase; only
 * grantedPurchaseIsAppliedAndSaved makes it grant, by its own call.
 */
public class SmsOffersTest {
    /** The last column of scenes 1-6, 12, 14, 15 and 22: the exit on. */
    static final int[][] EXITS = {{1, 39}, {2, 47}, {3, 55}, {4, 67}, {5, 47}, {6, 39}, {12, 47}, {14, 29},
        {15, 39}, {22, 29}};
    /**
     * Created by playTo and stopped after each test; it stays null if the test fails before playTo
     * runs.
     */
    WorldDriver game;

    @Before
    public void noSave() throws Exception {
        // GameScreen's flags are static and outlive a test in the same JVM, so each one is reset
        // here before the next game starts.
        Midp.startWithoutSaves();
        // a fresh start without a settings record: nothing bought, and the first decline of an
        // offer from 3 on shows the notice
        GameScreen.soundEnabled = GameScreen.vibrateEnabled = GameScreen.cheatUnlocked = GameScreen.cheatHealth = false;
        GameScreen.retryCount = 2;
    }

    @After
    public void end() {
        // Billing grants only while grantForTest(true) is set, and that switch is static, so it is
        // turned off again after every test.
        SmsEngine.grantForTest(false);
        if (game != null) {
            game.stop();
        }
    }

    /** A new game played on through the exits (open, as after each scene's kill script) into the scene. */
    void playTo(int scene) {
        game = new WorldDriver();
        game.newGame();
        // The new game opens on a script, which has to be played through before the hero can walk
        // to the first exit.
        resume();
        travelTo(scene);
    }

    void travelTo(int scene) {
        // A single pass over EXITS, so a scene's entry must come after the entry of the scene that
        // leads into it. Each exit gets up to three tries while the hero is still in its scene.
        for (int i = 0; i < EXITS.length && game.scene() != scene; i++) {
            for (int j = 0; j < 3 && EXITS[i][0] == game.scene(); j++) {
                leave(EXITS[i][1]);
            }
        }
        assertEquals(scene, game.scene());
        game.settle(20);
    }

    /** Stands on the exit at the column, the exits open, and plays out the next scene's script. */
    void leave(int col) {
        int from = game.scene();
        // Up to 60 rounds of 3 frames. The loop waits out the wipe and the bar too, not only the
        // scene change.
        for (int i = 0; i < 60 && (game.scene() == from || GameCanvas.wipeActive || GameCanvas.barActive); i++) {
            // The hero is only put back on the exit while still in the old scene with no wipe
            // running. A script started on the way is played out first.
            if (game.scene() == from && !GameCanvas.wipeActive) {
                resume();
                GameScreen.sceneReady = true;
                // This is the centre of a 16-pixel column, for example column 39 gives x 632.
                game.place(col * 16 + 8, game.y());
            }
            game.frames(3);
        }
        // This plays out the script the new scene starts on entry.
        resume();
    }

    /** Opens the in-game menu's store with the hero standing. */
    void openStore() {
        game.settle(20);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameScreen.scene);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SOFT_LEFT);
        // SOFT_LEFT opens the in-game menu (scene 1), and DOWN then SOFT_LEFT picks its store
        // entry.
        assertEquals(1, game.controller().game.menuState);
    }

    boolean paying() {
        return game.controller().payment != null;
    }

    /** Presses fire (and the tutorial keys 0 and 7) through a running script until play or an offer. */
    void resume() {
        int[] keys = {GameDriver.FIRE, '0', '7'};
        // Up to 120 presses, cycling fire, 0 and 7 by i % 3. The loop stops as soon as an offer is
        // up, so that refuse finds it waiting.
        for (int i = 0; i < 120 && GameLogic.paused && !paying(); i++) {
            game.press(keys[i % 3]);
        }
    }

    /** On the offer text: confirm, ask to buy and send; the stand-in refuses; back twice declines. */
    void refuse(int reward) {
        assertTrue(paying());
        assertEquals(reward, GameScreen.pendingReward);
        assertEquals(0, GameScreen.resultState);
        // The first SOFT_LEFT moves from the offer text to the buy question, the second to the
        // engine's confirm state, and the third sends, which billing refuses.
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameScreen.resultState);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(GameLoader.engine.confirmState, GameLoader.engine.state);
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(GameLoader.engine.idleState, GameLoader.engine.state);
        assertTrue(GameLoader.engine.refused);
        // The first back returns to the offer text with the offer still pending. Only the second
        // one declines it.
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameScreen.resultState);
        assertTrue(paying());
        game.press(GameDriver.SOFT_RIGHT);
        assertFalse(paying());
    }

    /** Kills the scene's enemy in layer 1 at the slot with the hero's attacks, its hp run down first. */
    void kill(int slot) {
        // Column 1 of the enemy's stats is zeroed first, so the first hit that lands beats it.
        GameScreen.npcStats[slot][1] = 0;
        // Up to 20 rounds. Each round puts the hero 24 px left of the enemy's current place, then
        // attacks.
        for (int i = 0; i < 20 && !GameState.actors.isHidden(1, slot); i++) {
            game.place(GameState.actors.getX(1, slot) - 24, GameState.actors.getY(1, slot));
            GameState.actors.setDirection(2, GameState.playerIndex, (byte) 3);
            game.settle(10);
            game.press(GameDriver.FIRE);
            game.frames(4);
        }
        assertTrue(GameState.actors.isHidden(1, slot));
    }

    @Test
    public void activationOfferedInSceneSixIsRefusedAndTheWayStaysShut() {
        playTo(6);
        resume();
        kill(0);
        kill(1);
        // the second kill's script (Script_3_0) offers the activation (reward 0)
        resume();
        refuse(0);
        resume();
        // A granted reward 0 is what sets soundEnabled, so after the decline it must still be
        // false.
        assertFalse(GameScreen.soundEnabled);
        assertFalse(GameLoader.engine.isActivated());
        // the exit offers it again, and declined the hero stays in scene 6
        game.place(39 * 16 + 8, game.y());
        for (int i = 0; i < 20 && !paying(); i++) {
            game.frames(1);
        }
        refuse(0);
        game.frames(30);
        assertEquals(6, game.scene());
        assertFalse(GameScreen.sceneReady);
        assertEquals(0, GameScreen.scene);
        game.hold(GameDriver.LEFT, 10);
        // The hero can walk back left past x 624, so the exit did not take him.
        assertTrue(game.x() < 39 * 16);
    }

    @Test
    public void chapterOfferedOnEnteringSceneTwentyThreeIsRefused() {
        playTo(15);
        resume();
        // Scene 15's own script offers reward 6 first. It has to be declined and its notice closed
        // before the hero can travel on.
        refuse(6);
        game.press(GameDriver.FIRE);
        resume();
        travelTo(23);
        // Script_11 offers the chapter (reward 1); declined, its script goes on and play resumes
        resume();
        refuse(1);
        resume();
        assertFalse(GameScreen.vibrateEnabled);
        assertFalse(GameLogic.paused);
        assertEquals(0, GameScreen.scene);
        assertEquals(23, game.scene());
    }

    @Test
    public void rageOfferedBySceneFifteensScriptIsRefusedWithTheNotice() {
        playTo(15);
        resume();
        // Heat is read before the decline, so that the check shows it unchanged.
        int heat = GameLogic.stats[GameLogic.heat];
        refuse(6);
        // the first decline shows the notice; any of the keys closes it, and the script ends
        assertTrue(GameScreen.dialogActive);
        game.press(GameDriver.FIRE);
        assertFalse(GameScreen.dialogActive);
        resume();
        assertFalse(GameLogic.paused);
        assertFalse(GameScreen.cheatHealth);
        assertEquals(heat, GameLogic.stats[GameLogic.heat]);
    }

    @Test
    public void storeOffersAreRefusedWithTheNoticesAndTheLimits() {
        playTo(1);
        openStore();
        // shop unlock (3): declined, the notice shows over the store
        game.press(GameDriver.SOFT_LEFT);
        refuse(3);
        assertEquals(1, GameScreen.scene);
        assertTrue(GameScreen.dialogActive);
        game.press(GameDriver.SOFT_RIGHT);
        assertFalse(GameScreen.dialogActive);
        assertFalse(GameScreen.cheatUnlocked);
        // money (4) and levels (5): no notice until the third decline after it
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SOFT_LEFT);
        refuse(4);
        assertFalse(GameScreen.dialogActive);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SOFT_LEFT);
        refuse(5);
        assertFalse(GameScreen.dialogActive);
        game.press(GameDriver.UP);
        game.press(GameDriver.SOFT_LEFT);
        // After money and levels were each declined once, this second money decline is the one
        // that brings the notice.
        refuse(4);
        assertTrue(GameScreen.dialogActive);
        game.press(GameDriver.FIRE);
        // These are the opening money and wave count, left unchanged by the declines.
        assertEquals(1000, ItemTable.money);
        assertEquals(1, GameLogic.stats[GameLogic.waveCounter]);
        // at the caps the store shows the limit notice instead, and back closes it
        ItemTable.money = 100000;
        game.press(GameDriver.SOFT_LEFT);
        assertFalse(paying());
        assertTrue(game.controller().game.limitReached);
        game.press(GameDriver.SOFT_RIGHT);
        assertFalse(game.controller().game.limitReached);
        GameLogic.stats[GameLogic.waveCounter] = 99;
        game.press(GameDriver.DOWN);
        game.press(GameDriver.SOFT_LEFT);
        assertTrue(game.controller().game.limitReached);
        game.press(GameDriver.SOFT_RIGHT);
        // The three backs close the limit notice, then the store, then the menu, which returns to
        // play (scene 0).
        game.press(GameDriver.SOFT_RIGHT);
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameScreen.scene);
    }

    @Test
    public void moneyOfferedByTheShopAfterThreeFailedBuysIsRefused() {
        playTo(3);
        // The shop keeper in scene 3.
        game.place(570, 191);
        game.settle(20);
        resume();
        game.settle(20);
        assertTrue(GameScreen.showSignPrompt);
        game.press(GameDriver.FIRE);
        assertEquals(6, GameScreen.scene);
        // a hero with 10 money tries three times to buy what costs more
        ItemTable.money = 10;
        for (int i = 0; i < 3; i++) {
            assertFalse(paying());
            game.press(GameDriver.FIRE);
            game.press(GameDriver.FIRE);
            assertEquals(3, game.controller().game.buyState);
            game.press(GameDriver.FIRE);
        }
        refuse(4);
        assertEquals(6, GameScreen.scene);
        assertTrue(GameScreen.dialogActive);
        game.press(GameDriver.FIRE);
        assertFalse(GameScreen.dialogActive);
        assertEquals(10, ItemTable.money);
    }

    @Test
    public void reviveOfferedOnDeathWhenActivatedIsRefusedAndQuits() {
        playTo(1);
        // activated, as a bought activation (reward 0) leaves the game; no potion to drink
        GameScreen.soundEnabled = true;
        for (int id = 0; id < 4; id++) {
            GameScreen.itemBank.remove(id, GameScreen.itemBank.countOf(id));
        }
        // At 1 HP, one touch from enemy 0 ends the hero. There are up to 300 rounds of walking
        // into it.
        GameLogic.stats[GameLogic.hp] = 1;
        for (int i = 0; i < 300 && !paying(); i++) {
            game.place(GameState.actors.getX(1, 0) - 20, GameState.actors.getY(1, 0));
            game.frames(3);
        }
        refuse(2);
        // declining the revive leaves the game for the title
        assertNull(game.controller().game);
        assertNotNull(game.title());
    }

    @Test
    public void grantedPurchaseIsAppliedAndSaved() throws Exception {
        playTo(1);
        openStore();
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(3, GameScreen.pendingReward);
        // The grant is switched on only once the offer is already showing, and end() switches it
        // off.
        SmsEngine.grantForTest(true);
        game.press(GameDriver.SOFT_LEFT);
        game.press(GameDriver.SOFT_LEFT);
        game.press(GameDriver.SOFT_LEFT);
        // Three SOFT_LEFT presses (buy question, confirm, send) reach the paid state. The fourth
        // closes the offer.
        assertEquals(GameLoader.engine.paidState, GameLoader.engine.state);
        game.press(GameDriver.SOFT_LEFT);
        assertFalse(paying());
        // the shop is unlocked with 10000 money, and both are saved
        assertTrue(GameScreen.cheatUnlocked);
        // The opening 1000 plus the 10000 granted.
        assertEquals(11000, ItemTable.money);
        assertTrue(SaveStore.open("XXGSMS"));
        // The settings record is read back as four bytes, in the order it was written.
        int[] flags = {SaveStore.readByte(), SaveStore.readByte(), SaveStore.readByte(), SaveStore.readByte()};
        SaveStore.close();
        assertArrayEquals(new int[] {1, 1, 0, 1}, flags);
        assertTrue(SaveStore.open("XXGLM"));
        assertEquals(11000, SaveStore.readInt());
        SaveStore.close();
        // the store's shop entry now opens the shop itself
        game.press(GameDriver.SOFT_LEFT);
        // Scene 6 is the shop screen.
        assertEquals(6, GameScreen.scene);
    }
}
