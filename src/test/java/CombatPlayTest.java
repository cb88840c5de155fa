import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import app.battle.GameState;

/**
 * Combat, played from New game through MainMid and GameController with
 * device key codes: scene 1 holds two flyers (kind 3, layer 1 slots 0 and 1); the bosses' scenes
 * lie behind the purchase check and are reached through scene 1's exit led there. What a
 * purchase or a later scene would give (a full rage bar, more hit points) the test sets itself.
 */
public class CombatPlayTest {
    WorldDriver game;

    WorldDriver play() {
        game = new WorldDriver();
        game.newGame();
        // The companion slots start at -1, so the later assertions see only the slots the skills
        // fill.
        GameLogic.companionA = GameLogic.companionB = GameLogic.companionC = -1;
        return game;
    }

    @After
    public void end() {
        if (game != null) {
            game.stop();
        }
    }

    static int stat(byte index) {
        return GameLogic.stats[index];
    }

    /** Taps the key (or holds it for ms) and returns the hero's actions seen meanwhile, by action. */
    boolean[] watch(int code, boolean hold, int ms) {
        boolean[] seen = new boolean[64];
        game.midlet.canvas.keyPressed(code);
        // Polls every 10 ms, ms / 10 times, and records the hero's action at each poll.
        for (int t = 0; t < ms; t += 10) {
            // For a tap, the key is released once pressedKey reads 125; hold is then set so it is
            // released only once here.
            if (!hold && game.midlet.canvas.pressedKey == 125) {
                game.midlet.canvas.keyReleased(code);
                hold = true;
            }
            seen[game.action()] = true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        // Released again in any case, then 40 frames let the action play out.
        game.midlet.canvas.keyReleased(code);
        game.settle(40);
        return seen;
    }

    /** Stands the hero dx px right of the layer-1 sprite, on the floor (below row 8), facing it. */
    void stand(int slot, int dx) {
        int x = GameState.actors.getX(1, slot) + dx;
        // y is at least 9 * 16 = 144, so the floor is looked for below row 8.
        game.place(x, WorldDriver.floor(x, Math.max(GameState.actors.getY(1, slot), 9 * 16)));
        game.settle(10);
        // The direction follows the side dx puts the hero on, so he faces the sprite.
        GameState.actors.setDirection(2, GameState.playerIndex, (byte) (dx < 0 ? 3 : 2));
    }

    void beside(int slot) {
        stand(slot, -8);
    }

    /** Strikes the layer-1 sprite until it is gone (or a script runs). */
    void kill(int slot) {
        // At most 40 strikes; a script pausing the game stops the loop.
        for (int i = 0; i < 40 && !GameState.actors.isHidden(1, slot) && !GameLogic.paused; i++) {
            beside(slot);
            game.press(GameDriver.FIRE);
            game.frames(4);
        }
    }

    /** Leads the current scene's exit 0 to the scene, stands the hero on it and plays the wipe. */
    void travel(int target) throws Exception {
        byte[] exits = game.exits();
        // The target goes into the exit before the hero is placed on it.
        exits[4] = (byte) target;
        game.exitAt(exits[0]);
        for (int i = 0; i < 60 && GameLogic.paused; i++) {
            // Fire, with '0' every third press, plays through any script shown on the way, for up
            // to 60 presses.
            game.press(i % 3 == 2 ? '0' : GameDriver.FIRE);
        }
        assertEquals(target, game.scene());
    }

    /** Waits up to n frames for a sprite of type a or b to show on layer 3; its type, or -1. */
    int await(int a, int b, int n) {
        for (int i = 0; i < n; i++) {
            // Scans every layer-3 slot each frame; hidden sprites do not count.
            for (int s = 0; s < GameState.actors.getCount(3); s++) {
                int type = GameState.actors.getType(3, s);
                if (!GameState.actors.isHidden(3, s) && (type == a || type == b)) {
                    return type;
                }
            }
            game.frames(1);
        }
        return -1;
    }

    @Test
    public void comboSkillsAndRage() {
        play();
        // held fire chains the combo: 9 and 10 at level 1, 11 from level 3 on
        boolean[] seen = watch(GameDriver.FIRE, true, 1500);
        assertTrue(seen[9] && seen[10]);
        assertFalse(seen[11]);
        // Level 3 unlocks combo 11, and marking cue 7 first keeps its achievement script from
        // pausing the game.
        GameLogic.stats[GameLogic.waveCounter] = 3;
        GameScreen.curseFlags[7] = true; // its achievement already marked
        assertTrue(watch(GameDriver.FIRE, true, 1500)[11]);
        // fire in the air: an air attack
        game.press(GameDriver.UP);
        assertTrue(watch(GameDriver.FIRE, false, 400)[37]);
        // '7' (key 8): skill 16 for 20 mana, its companion at frame 3
        int mana = stat(GameLogic.mana);
        assertTrue(watch('7', false, 600)[16]);
        assertEquals(mana - 20, stat(GameLogic.mana));
        assertEquals(36, GameState.actors.getType(3, GameLogic.companionA));
        // '9' (key 9): skill 17 for 50 mana, two companions at frames 11 and 18
        assertTrue(watch('9', false, 1500)[17]);
        assertEquals(mana - 70, stat(GameLogic.mana));
        assertEquals(36, GameState.actors.getType(3, GameLogic.companionB));
        assertEquals(36, GameState.actors.getType(3, GameLogic.companionC));
        // '0' (key 5): nothing while the rage is locked; unlocked (scene 15) and full (bought), the
        // rage strike 14, then the flash mode 15 until the bar is empty
        GameLogic.stats[GameLogic.heat] = stat(GameLogic.heatLimit);
        // A full bar alone does nothing while the rage is locked.
        assertFalse(watch('0', false, 300)[14]);
        GameLogic.stats[GameLogic.slotB] = 1;
        game.midlet.canvas.keyPressed('0');
        game.midlet.canvas.keyReleased('0');
        boolean flash = false;
        for (int i = 0; i < 150 && game.action() != 15; i++) {
            game.frames(1);
        }
        for (int i = 0; i < 150 && game.action() == 15; i++) {
            // The dialog must show at some point during flash mode and be closed once it ends.
            flash |= GameLogic.dialogOpen;
            game.frames(1);
        }
        assertTrue(flash);
        assertFalse(GameLogic.dialogOpen);
        assertEquals(0, stat(GameLogic.heat));
    }

    @Test
    public void enemiesNoticeApproachAndStrikeAndTheBossesUseTheirSpecials() throws Exception {
        play();
        // the flyer of scene 1 notices the hero, comes over him and strikes (action 2)
        int hp = stat(GameLogic.hp);
        boolean struck = false;
        stand(0, 40);
        // Waits up to 200 frames for the hit, noting whether action 2 appeared before it.
        for (int i = 0; i < 200 && stat(GameLogic.hp) == hp; i++) {
            struck |= GameState.actors.getAction(1, 0) == 2;
            game.frames(1);
        }
        assertTrue(struck);
        assertTrue(stat(GameLogic.hp) < hp);
        // behind the purchase check, with hit points enough to stand the bosses
        GameLogic.stats[GameLogic.maxHp] = GameLogic.stats[GameLogic.hp] = 100000;
        travel(14);
        stand(0, -60);
        // boss 7 at frame 9 of its strike: falling rocks (21) or the target marker and the sweep (20)
        assertTrue(await(21, 20, 300) != -1);
    }

    @Test
    public void hitsKillsExperienceAndTheLevelUp() throws Exception {
        play();
        // set before the first hit, as the frame loop's swing may fell the enemy at any moment
        GameLogic.stats[GameLogic.exp] = 60;
        int maxHp = stat(GameLogic.maxHp), attack = stat(GameLogic.attack);
        // (a hit while a script holds the game counts no combo: such a script is played out)
        for (int i = 0; i < 40 && GameScreen.comboCount == 0; i++) {
            // Each try first plays out any open script, so the next hit counts toward the combo.
            game.skipScript();
            beside(0);
            game.press(GameDriver.FIRE);
            game.frames(4);
        }
        // a hit: the damage number, the combo counter and the enemy's bar
        assertTrue(GameScreen.npcStats[0][1] < GameScreen.npcStats[0][2]);
        assertTrue(GameScreen.comboCount > 0);
        assertTrue(GameScreen.bossBarVisible);
        assertEquals(3, GameScreen.bossType);
        kill(0);
        // the kill: counted, 10 experience (64 to the next level) level the hero up, and the first
        // kill of scene 1 runs its script
        assertTrue(GameState.actors.isHidden(1, 0));
        assertEquals(1, stat(GameLogic.kills));
        assertEquals(2, stat(GameLogic.waveCounter));
        // 60 + 10 = 70 passes 64 and leaves 6; the next level needs 76.
        assertEquals(6, stat(GameLogic.exp));
        assertEquals(76, stat(GameLogic.expNext));
        assertEquals(maxHp + 40, stat(GameLogic.maxHp));
        assertEquals(attack + 5, stat(GameLogic.attack));
        boolean column = false;
        for (int s = 0; s < GameState.actors.getCount(1); s++) {
            column |= GameState.actors.getType(1, s) == 32;
        }
        assertTrue(column);
        assertTrue(GameLogic.paused);
        assertEquals("Script_1", ScriptRunner.scriptName);
        game.skipScript();
        // scene 12: the switch hint shows until the 11th kill, which runs showSwitch
        travel(12);
        // 10, so that the next kill is the 11th.
        GameEventHandler.killCount = 10;
        kill(0);
        // (a swing may fell a neighbour too)
        assertTrue(GameEventHandler.killCount >= 11);
        assertEquals("showSwitch", ScriptRunner.scriptName);
    }

    @Test
    public void hitsOnTheHeroThePotionAndDeath() {
        play();
        // the auto-potion: below 100 hit points the first red potion is drunk
        int potions = GameScreen.itemBank.countOf(0);
        // 90 is below the 100 that triggers the auto-potion.
        GameLogic.stats[GameLogic.hp] = 90;
        game.frames(3);
        assertEquals(potions - 1, GameScreen.itemBank.countOf(0));
        assertTrue(stat(GameLogic.hp) > 90);
        // a strike of the flyer: the hero recoils (action 5) and loses hit points (counted from
        // when he stands, as a strike while he lands has its recoil over before he stands)
        stand(0, 40);
        int hp = stat(GameLogic.hp);
        boolean recoil = false;
        // Waits for the first frame the hit points drop, then looks for the recoil in the next 5
        // frames.
        for (int i = 0; i < 200 && stat(GameLogic.hp) == hp; i++) {
            game.frames(1);
        }
        for (int i = 0; i < 5; i++) {
            recoil |= game.action() == 5;
            game.frames(1);
        }
        assertTrue(recoil);
        assertEquals(hp - GameScreen.playerDamage, stat(GameLogic.hp));
        // no potion left: the next strike that empties the hit points shows the death screen,
        // whose back key quits to the title
        for (int item = 0; item < 4; item++) {
            GameScreen.itemBank.remove(item, GameScreen.itemBank.countOf(item));
        }
        // With 1 hit point, the next strike empties them.
        GameLogic.stats[GameLogic.hp] = 1;
        for (int i = 0; i < 300 && GameScreen.scene != 9; i++) {
            game.frames(1);
        }
        assertEquals(9, GameScreen.scene);
        assertEquals(0, stat(GameLogic.hp));
        game.press(GameDriver.SOFT_RIGHT);
        game.frames(3);
        // Back on the title, the controller drops the game.
        assertNull(game.controller().game);
        assertNotNull(game.controller().title);
    }

    @Test
    public void achievementsMarkTheirCueAndRunTheCueScript() {
        play();
        // level 3 (as a level-up gives it): cue 0
        GameLogic.stats[GameLogic.waveCounter] = 3;
        game.frames(3);
        assertTrue(GameScreen.curseFlags[7]);
        assertTrue(GameLogic.paused);
        assertEquals("Cue", ScriptRunner.scriptName);
        game.skipScript();
        // 50 kills: cue 3; a best combo of 99: cue 8
        GameLogic.stats[GameLogic.kills] = 50;
        game.frames(3);
        assertTrue(GameScreen.curseFlags[0]);
        game.skipScript();
        GameLogic.stats[GameLogic.maxCombo] = 99;
        game.frames(3);
        assertTrue(GameScreen.curseFlags[5]);
        game.skipScript();
        // With every cue script skipped, the game runs again.
        assertFalse(GameLogic.paused);
    }
}
