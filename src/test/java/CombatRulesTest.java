import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import app.battle.GameState;
import app.battle.UnitBase;
import app.core.data.table.ItemTable;
import app.core.data.table.ItemUtil;

/**
 * The rules under the combat jobs, run through GameEventHandler and GameLogic on a loaded scene
 * without the frame loop (the hero on layer 2 at the scene's start): the damage of each hero
 * action and its critical, the hits on the hero, the experience curve, and the bosses' specials
 * at the frames of their animations.
 */
public class CombatRulesTest {
    final GameEventHandler events = new GameEventHandler();
    int hero;

    void scene(int id) throws Exception {
        Midp.start();
        GameState.init();
        GameState.setScreenSize(320, 240);
        GameState.sceneManager.load(id, 0);
        hero = GameState.actors.spawn(2, 48, 207, (short) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        GameState.playerIndex = (byte) hero;
        for (int slot = 0; slot < GameState.actors.getCount(1); slot++) {
            GameScreen.applyNpcStats(slot, 1);
        }
        GameLogic.resetStats();
        GameLogic.paused = false;
        ItemUtil.load("/goods.bin", "/string/goods.str", false);
        GameScreen.itemBank = new ItemTable(100, 3);
    }

    /** The hero in the action strikes layer-1 slot 0 once, always (true) or never critically. */
    void strike(int action, boolean critical) {
        GameState.actors.setAction(2, hero, (byte) action);
        // The rate at 100 or -1 fixes the outcome, and the assertion below checks that it came out
        // that way.
        GameLogic.stats[GameLogic.critRate] = critical ? 100 : -1;
        int hp = GameScreen.npcStats[0][1];
        events.resolveAttack(1, 0);
        assertEquals(critical ? 1 : 0, GameLogic.critical);
        // The damage reported is exactly what left the target's hit points.
        assertEquals(hp - GameLogic.damage, GameScreen.npcStats[0][1]);
    }

    static void between(int low, int high, int value) {
        assertTrue(value + " in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void heroDamageByActionAndCritical() throws Exception {
        scene(1);
        // A million hit points keep the target alive through all 24 strikes, since a kill would
        // hide it and spoil the checks that follow.
        GameScreen.npcStats[0][1] = 1000000;
        int attack = GameLogic.stats[GameLogic.attack], combo = GameScreen.comboCount;
        // Actions 9 to 13 and 37 to 41 add these bonuses in turn. With attack 20, action 11 deals
        // 45 to 49, and 90 to 94 critically, so a critical doubles the base but not the spread.
        int[] bonus = {0, 10, 25, 50, 80};
        for (int i = 0; i < 10; i++) {
            int action = i < 5 ? 9 + i : 32 + i, base = attack + bonus[i % 5];
            strike(action, false);
            between(base, base + 4, GameLogic.damage);
            strike(action, true);
            between(2 * base, 2 * base + 4, GameLogic.damage);
        }
        // the rage strike and the flash mode (outside the opening scene 0)
        for (int action = 14; action <= 15; action++) {
            strike(action, false);
            between(5 * attack, 5 * attack + 9, GameLogic.damage);
            strike(action, true);
            between(10 * attack, 10 * attack + 19, GameLogic.damage);
        }
        // Ten actions plus the two here, struck twice each, give 24 combo counts.
        assertEquals(combo + 24, GameScreen.comboCount);
        assertEquals(3, GameState.actors.getAction(1, 0));
        assertTrue(GameScreen.bossBarVisible);
        // The boss bar shows the target's remaining hit points after the last strike.
        assertEquals(GameScreen.npcStats[0][1], GameScreen.bossHp);
    }

    @Test
    public void hitsOnTheHeroTheirCriticalThePotionAndDeath() throws Exception {
        scene(1);
        boolean normal = false, critical = false;
        // Three hundred hits make both a normal and a critical hit near certain. The hit points
        // are reset each time so that no potion or death gets in the way.
        for (int i = 0; i < 300; i++) {
            GameLogic.stats[GameLogic.hp] = 1000;
            events.applyDamage(1, 0, 0, 30);
            assertEquals(1000 - GameScreen.playerDamage, GameLogic.stats[GameLogic.hp]);
            if (GameScreen.playerCritical == 1) {
                // A critical doubles the power of 30 but not the spread of 0 to 9.
                between(60, 69, GameScreen.playerDamage);
                critical = true;
            } else {
                between(30, 39, GameScreen.playerDamage);
                normal = true;
            }
        }
        assertTrue(normal && critical);
        // the reaction: recoil facing the attacker (on his right); kinds 1 and 2 bounce or knock back
        assertEquals(5, GameState.actors.getAction(2, hero));
        // The hero stands at x 48 with the attacker to his right, and 3 is the direction that
        // faces it.
        assertEquals(3, GameState.actors.getDirection(2, hero));
        events.applyDamage(1, 0, 1, 30);
        assertEquals(42, GameState.actors.getAction(2, hero));
        events.applyDamage(1, 0, 2, 30);
        assertEquals(29, GameState.actors.getAction(2, hero));
        // immune in the rage strike
        GameState.actors.setAction(2, hero, (byte) 14);
        GameLogic.stats[GameLogic.hp] = 1000;
        events.applyDamage(1, 0, 0, 30);
        assertEquals(1000, GameLogic.stats[GameLogic.hp]);
        // below 100 the first red potion is drunk at once
        GameScreen.itemBank.add(0, 2);
        GameState.actors.setAction(2, hero, (byte) 0);
        GameLogic.stats[GameLogic.hp] = 120;
        events.applyDamage(1, 0, 0, 30);
        assertEquals(120 - GameScreen.playerDamage + 100, GameLogic.stats[GameLogic.hp]);
        assertEquals(1, GameScreen.itemBank.countOf(0));
        // none left: the hit that empties the hit points shows the death screen
        GameScreen.itemBank.remove(0, 1);
        // Any hit of 30 or more takes 20 below zero, and the hit points are held at 0.
        GameLogic.stats[GameLogic.hp] = 20;
        events.applyDamage(1, 0, 0, 30);
        assertEquals(0, GameLogic.stats[GameLogic.hp]);
        assertEquals(9, GameScreen.scene);
        // GameScreen's state is static, so the death screen is cleared for the tests that run
        // after this one.
        GameScreen.scene = 0;
    }

    @Test
    public void experienceCurveAndTheKill() throws Exception {
        scene(1);
        GameLogic.stats[GameLogic.exp] = 70;
        // One level up gives 300 to 340 hp, 150 to 170 mana, 20 to 25 attack and 15 to 16
        // critical.
        GameLogic.advanceWaveStats();
        // level 2: 6 carried over, 6L^2 + L + 50 to the next, +40 hp, +20 mana (refilled), +5 attack,
        // +1 critical on even levels
        assertEquals(2, GameLogic.stats[GameLogic.waveCounter]);
        assertEquals(6, GameLogic.stats[GameLogic.exp]);
        assertEquals(76, GameLogic.stats[GameLogic.expNext]);
        assertEquals(340, GameLogic.stats[GameLogic.maxHp]);
        assertEquals(340, GameLogic.stats[GameLogic.hp]);
        assertEquals(170, GameLogic.stats[GameLogic.mana]);
        assertEquals(25, GameLogic.stats[GameLogic.attack]);
        assertEquals(16, GameLogic.stats[GameLogic.critRate]);
        // With only 6 experience the level still rises to 3. The remainder is held at 0, 6*9 + 3 +
        // 50 = 107, and 3 is odd, so the critical rate stays at 16.
        GameLogic.advanceWaveStats();
        assertEquals(0, GameLogic.stats[GameLogic.exp]);
        assertEquals(107, GameLogic.stats[GameLogic.expNext]);
        assertEquals(16, GameLogic.stats[GameLogic.critRate]);
        // the kill: removed, counted, and worth its column 4 times the experience rate
        GameLogic.stats[GameLogic.expRate] = 2;
        // At 0 hit points any strike is the kill.
        GameScreen.npcStats[0][1] = 0;
        GameState.actors.setAction(2, hero, (byte) 9);
        events.resolveAttack(1, 0);
        assertTrue(GameState.actors.isHidden(1, 0));
        assertEquals(1, GameLogic.stats[GameLogic.kills]);
        // The experience was 0 before the kill, so 20 = 2 × 10 from the target's column 4.
        assertEquals(20, GameLogic.stats[GameLogic.exp]);
    }

    /** Puts layer-1 slot 0 in the action, its AI holding (state 8), and runs the layer n ticks. */
    void run(int action, int n) throws Exception {
        // The unit's AI state is private, and holding it at 8 stops the AI from replacing the
        // action under test.
        Field units = UnitBase.class.getDeclaredField("units");
        units.setAccessible(true);
        Object unit = ((Object[][]) units.get(null))[1][0];
        Field state = unit.getClass().getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(unit, 8);
        // The animation frame events reach the handler through the listener, and the specials
        // spawn there.
        GameState.actors.listener = events;
        // Passing through 0 makes the action start anew each run, even when the slot is already in
        // it.
        GameState.actors.setAction(1, 0, (byte) 0);
        GameState.actors.setAction(1, 0, (byte) action);
        for (int i = 0; i < n; i++) {
            GameState.actors.updateLayer(1);
        }
    }

    /** The shown layer-3 sprites of the type. */
    static int count(int type) {
        int n = 0;
        for (int s = 0; s < GameState.actors.getCount(3); s++) {
            n += !GameState.actors.isHidden(3, s) && GameState.actors.getType(3, s) == type ? 1 : 0;
        }
        return n;
    }

    static void clear3() {
        for (int s = 0; s < GameState.actors.getCount(3); s++) {
            // Hides every layer-3 sprite so that count sees only what this run spawns. The
            // highlight is cleared so that a new one can be told apart.
            GameState.actors.setHidden(3, s, true);
        }
        GameEventHandler.highlightActive = false;
    }

    @Test
    public void bossSpecials() throws Exception {
        // boss 7, frame 9 of its strike (2): one falling rock (21), or the target marker and the
        // sweep (20); three rocks at half its hit points
        scene(14);
        boolean rock = false, sweep = false;
        // The special is chosen at random, so up to 40 runs are tried, stopping once both kinds
        // have been seen.
        for (int i = 0; i < 40 && !(rock && sweep); i++) {
            clear3();
            // Ten ticks reach frame 9 of the strike, in the same way that 14 ticks reach frame 13
            // and 3 ticks reach frame 2 below.
            run(2, 10);
            rock |= count(21) == 1;
            sweep |= count(20) == 1 && count(30) == 1 && GameEventHandler.highlightActive;
        }
        assertTrue(rock && sweep);
        // Column 2 holds the full hit points.
        GameScreen.npcStats[0][1] = GameScreen.npcStats[0][2] / 2;
        for (int i = 0; i < 40 && count(21) != 3; i++) {
            clear3();
            run(2, 10);
        }
        assertEquals(3, count(21));
        // boss 8, frame 13 of its strike (4): a shot (22) or a sweep (19); the ground shock (23) too at
        // half its hit points; vanishing (1), it reappears (2) 80 to 120 px beside the hero
        scene(31);
        boolean shot = false, back = false;
        for (int i = 0; i < 40 && !(shot && back); i++) {
            clear3();
            run(4, 14);
            shot |= count(22) == 1;
            back |= count(19) == 1;
            assertEquals(0, count(23));
        }
        assertTrue(shot && back);
        GameScreen.npcStats[0][1] = GameScreen.npcStats[0][2] / 2;
        clear3();
        run(4, 14);
        assertEquals(1, count(23));
        run(1, 8);
        assertEquals(2, GameState.actors.getAction(1, 0));
        // The hero is at x 48, so the boss reappears between x 128 and 168.
        between(48 + 80, 48 + 120, GameState.actors.getX(1, 0));
        // boss 9, frame 2 of its summoning (6): three drops (27) over the hero
        scene(22);
        clear3();
        run(6, 3);
        assertEquals(3, count(27));
    }
}
