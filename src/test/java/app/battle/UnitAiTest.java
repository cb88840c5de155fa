package app.battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each AI class takes a unit of the scene from patrol (0) through notice (5) and the decision (9)
 * to its attack (3, then 8 with the entry's action), called as GameEventHandler calls it: the
 * update every tick, the transition when an animation ends. The hero (layer 2) is the target; each
 * kind is taken from the scene that holds it.
 */
public class UnitAiTest {
    /**
     * Static, so the helper methods can place and target the same hero.
     */
    static int hero;
    /** Set, the scene's unit types pick their attack by weight among three entries (mode 3). */
    static boolean weighted;

    /** Loads the scene, finds the first unit of the kind and puts the hero dx, dy from it. */
    static int scene(int scene, int kind, int dx, int dy) throws Exception {
        Class.forName("Midp").getMethod("start").invoke(null);
        GameState.init();
        // In weighted mode each type's single attack sits between two entries of weight 0; only
        // the middle one can be picked.
        for (int t = 0; weighted && t < UnitBase.unitTypes.length; t++) {
            TileRecord type = UnitBase.unitTypes[t];
            if (type != null) {
                // an idle entry of weight 0 on either side of the type's own attack
                EntryData own = type.entries[0];
                own.weight = own.chance = 100;
                // Entries and attacks share one array, so changing either changes both.
                type.entries = type.attacks = new EntryData[] {new EntryData(), own, new EntryData()};
                type.entryCount = type.attackCount = type.mode = type.attackMode = 3;
            }
        }
        GameState.sceneManager.load(scene, 0);
        int u = 0;
        // The scene must hold a unit of the kind; the search has no other bound.
        while (GameState.actors.getType(1, u) != kind) {
            u++;
        }
        // Spawned at the origin and moved at once next to the unit.
        hero = GameState.actors.spawn(2, 0, 0, (short) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        moveHero(u, dx, dy);
        return u;
    }

    static void moveHero(int u, int dx, int dy) {
        GameState.actors.setPosition(2, hero, GameState.actors.getX(1, u) + dx, GameState.actors.getY(1, u) + dy);
    }

    /**
     * Kinds 3, 4 and 6 go to UnitAi; 5, 7 and 8 each have their own class; every other kind goes
     * to MoveAi.
     */
    static void update(int kind, int u) {
        if (kind == 3 || kind == 4 || kind == 6) {
            UnitAi.update(1, u, 2, hero);
        } else if (kind == 5) {
            UnitLogic2.updateUnit(1, u, 2, hero);
        } else if (kind == 7) {
            UnitLogic.updateUnit(1, u, 2, hero);
        } else if (kind == 8) {
            AttackAi.updateUnit(1, u, 2, hero);
        } else {
            MoveAi.updateUnit(1, u, 2, hero);
        }
    }

    static void animationEnds(int kind, int u) {
        if (kind == 3 || kind == 4 || kind == 6) {
            UnitAi.updateActionState(1, u);
        } else if (kind == 5) {
            UnitLogic2.updateActionState(1, u);
        } else if (kind == 7) {
            UnitLogic.updateActionState(1, u);
        } else if (kind == 8) {
            AttackAi.checkTransition(1, u);
        } else {
            MoveAi.checkTransition(1, u);
        }
    }

    /**
     * Notice at (far, dy), approach, then attack from (near, dy): the states after each step, the
     * action of the attack, and the state its end leads to.
     */
    static void fight(int scene, int kind, int far, int near, int dy, int action, int after) throws Exception {
        // 400 px away the unit does not yet see the hero.
        int u = scene(scene, kind, 400, dy);
        update(kind, u);
        assertEquals(0, UnitBase.units[1][u].state);                  // out of sight
        moveHero(u, far, dy);
        update(kind, u);
        assertEquals(5, UnitBase.units[1][u].state);
        // The notice animation ending leads to the decision state 9.
        animationEnds(kind, u);
        assertEquals(9, UnitBase.units[1][u].state);
        update(kind, u);
        assertEquals(1, UnitBase.units[1][u].state);                  // approach or aim
        moveHero(u, near, dy);
        update(kind, u);
        assertEquals(3, UnitBase.units[1][u].state);
        update(kind, u);
        assertEquals(8, UnitBase.units[1][u].state);
        assertEquals(action, GameState.actors.getAction(1, u));
        animationEnds(kind, u);
        assertEquals(after, UnitBase.units[1][u].state);
    }

    @Test
    public void unitAiFlyersStrikeFromJustAboveTheHero() throws Exception {
        // kinds 3, 4 and 6, all run by UnitAi; the hero 16 px below the flyer
        fight(1, 3, 60, 8, 16, 2, 6);
        fight(2, 4, 60, 8, 16, 2, 6);
        fight(4, 6, 60, 8, 16, 2, 6);
    }

    @Test
    public void walkersOfUnitLogicAndUnitLogic2() throws Exception {
        fight(14, 7, 120, 8, 0, 2, 6);  // UnitLogic: close in, then strike at hand
        fight(3, 5, 10, 80, 0, 7, 6);   // UnitLogic2: too close, then aim (7, then shoot) across its range
    }

    @Test
    public void bossesOfMoveAiAndAttackAi() throws Exception {
        fight(22, 9, 190, 100, 0, 6, 9); // MoveAi: aims beyond 180 px, summons within
        attackAi();
    }

    /** AttackAi: wakes, decides and fires within 150 px. */
    static void attackAi() throws Exception {
        // Starts 100 px away, inside AttackAi's 150 px, so the unit goes from the decision
        // straight to attack state 3 with no approach.
        int u = scene(31, 8, 100, 0);
        update(8, u);
        assertEquals(5, UnitBase.units[1][u].state);
        animationEnds(8, u);
        update(8, u);
        assertEquals(3, UnitBase.units[1][u].state);
        update(8, u);
        assertEquals(4, GameState.actors.getAction(1, u));
        animationEnds(8, u);
        assertEquals(9, UnitBase.units[1][u].state);
    }

    @Test
    public void weightedPickReachesTheEntryBeforeTheLast() throws Exception {
        weighted = true;
        // A fixed seed makes the weighted picks repeat run after run; the finally block clears the
        // static flag so other tests see the plain types.
        MathUtil.rnd.setSeed(1);
        try {
            fight(14, 7, 120, 8, 0, 2, 6);
            fight(3, 5, 10, 80, 0, 7, 6);
            fight(22, 9, 190, 100, 0, 6, 9);
            attackAi();
        } finally {
            weighted = false;
        }
    }

    @Test
    public void anAttackEndsOnItsOwnActionWhenAnotherUnitAttackedSince() throws Exception {
        // a kind-3 and a kind-4 unit of scene 2 (both UnitAi), whose attacks are given other actions
        int u3 = scene(2, 3, 400, 0);
        int u4 = 0;
        while (GameState.actors.getType(1, u4) != 4) {
            u4++;
        }
        // Type 4's attack gets action 1; unit 4 attacks after unit 3, yet unit 3's end still leads
        // to state 6.
        UnitBase.unitTypes[4].entries[0].action = 1;
        UnitBase.units[1][u3].state = 3;
        UnitBase.units[1][u4].state = 3;
        update(3, u3);
        update(4, u4);
        animationEnds(3, u3);
        assertEquals(6, UnitBase.units[1][u3].state);
    }
}
