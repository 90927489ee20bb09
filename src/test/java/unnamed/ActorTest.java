package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Issue 4 and job 6: the actors of a level on the running game, the hero driven by keys (or put
 * where the program itself puts actors), and the boss fight won through to the game's end.
 */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {
    private static final int BLOCK = 35; // the '#' key

    private static int state(Object o) {
        return Phone.getInt(o, "state");
    }




    /**
     * The two extra ticks let the new state settle before the next key.
     */
    private static void at(GameCanvas c, int state) {
        assertTrue("state " + state + " (is " + state(c) + ")", Phone.waitState(c, state, 20000));
        Phone.ticks(2);
    }

    private static void pick(GameCanvas c, int item) {
        // Steps down at most 8 times, stopping as soon as the item is selected.
        for (int i = 0; i < 8 && GameCanvas.getSelectedItem((short[]) Phone.get(c, "menuItems")) != item; i++) {
            Phone.hold(Phone.DOWN, 2);
        }
        Phone.hold(Phone.FIRE, 2);
    }

    /** The main menu; the first call answers the first run (language, sound: no, title). */
    private static GameCanvas mainMenu() {
        GameCanvas c = Phone.start();
        // Waits up to 20 s for the first-run screen (state 4), the main menu (state 10) or a
        // running level (mode 2).
        for (long end = System.currentTimeMillis() + 20000; state(c) != 4 && state(c) != 10
                && Phone.getInt(c, "mode") != 2 && System.currentTimeMillis() < end; Phone.sleep(50)) {
        }
        if (Phone.getInt(c, "mode") == 2) { // leaves the level as its quit does (GameView: canvas.setMode(1, -1))
            c.pause();
            Phone.sleep(300);
            c.setMode(1, -1);
            c.resume();
        }
        return Phone.mainMenu();
    }

    /** Skips the level's texts as a player does: the skip soft key where it is offered, else FIRE. */
    private static void skip() {
        Phone.hold(Phone.getInt(GameCanvas.getInstance(), "rightSoftKey") == 4096 ? Phone.SOFT_RIGHT : Phone.FIRE, 1);
    }

    /** Goes through the level's loading screen and intro texts (FIRE) into play. */
    private static GameView play(GameCanvas c, int level) {
        for (long end = System.currentTimeMillis() + 20000; Phone.getInt(c, "mode") != 2
                && System.currentTimeMillis() < end; Phone.sleep(20)) {
        }
        assertEquals("level", level, c.getLevel());
        GameView v = (GameView) Phone.get(c, "view");
        // Skips texts every 3 ticks for up to 30 s until the view is in play (state 6).
        for (long end = System.currentTimeMillis() + 30000; state(v) != 6 && System.currentTimeMillis() < end; Phone.ticks(3)) {
            skip();
        }
        assertEquals("playing", 6, state(v));
        return v;
    }

    /** Level 1 in play, started the first time from the main menu: Play > New game. */
    private static GameView level1() {
        GameCanvas c = Phone.start();
        // With NAME_ASCENDING the tests share one running game, so a level 1 already in play is
        // reused with the state the previous test left.
        if (Phone.getInt(c, "mode") != 2 || c.getLevel() != 0) {
            c = mainMenu();
            pick(c, 54);
            at(c, 19);
            pick(c, 19);
        }
        return play(c, 0);
    }

    /** The unit of this type code nearest to x px (within 100). */
    private static Sprite unit(GameView v, int code, int x) {
        Sprite found = null;
        for (int i = 0; i < v.units.length; i++) {
            Sprite s = v.units[i];
            // Positions are 16.16 fixed point, so >> 16 gives pixels. A candidate must be within
            // 100 px and nearer than the one found so far.
            if (s.typeCode == code && Math.abs((s.posX >> 16) - x) < (found == null ? 100 : Math.abs((found.posX >> 16) - x))) {
                found = s;
            }
        }
        assertTrue("a unit " + code + " near x " + x, found != null);
        return found;
    }

    /** Puts an actor where the program puts one (a spawn, a push): at x px on the floor, facing 1 left / 2 right. */
    private static void place(GameObject o, int x, int dir) {
        // 287 px is the floor height the tests use for spawns.
        o.posY = 287 << 16;
        o.posX = x << 16;
        o.direction = (byte) dir;
    }

    private static boolean energyBelow(GameObject o, int energy, int maxTicks) {
        for (int i = 0; i < maxTicks && o.energy >= energy; i++) {
            Phone.ticks(1);
        }
        return o.energy < energy;
    }

    @Test
    public void a_tilesStopTheHeroAndLandHim() {
        GameView v = level1();
        Character hero = v.player;
        Phone.hold(Phone.LEFT, 8);
        int x = hero.posX >> 16;
        // Starting right of the tower, he must be stopped between 74 and 88 px after 8 ticks of
        // LEFT.
        assertTrue("the tower's side (x 64) stops him: " + x, x >= 74 && x < 88);
        Phone.hold(Phone.LEFT, 4);
        assertEquals("and keeps him out", x, hero.posX >> 16);
        hero.posY = 150 << 16;
        hero.posX = 50 << 16;
        Phone.ticks(10);
        assertEquals("he falls onto the tower's solid top", 207, hero.posY >> 16);
        hero.posY = 200 << 16;
        hero.posX = 460 << 16;
        Phone.ticks(10);
        assertEquals("and onto a one-way shelf", 255, hero.posY >> 16);
        assertEquals("and stands", 1, hero.mode);
    }

    @Test
    public void b_heroAndEnemyHitEachOther() {
        GameView v = level1();
        Character hero = v.player;
        Sprite enemy = unit(v, -3, 408);
        // The hero is put 38 px left of the enemy, facing right toward him.
        place(hero, (enemy.posX >> 16) - 38, 2);
        Phone.hold(Phone.FIRE, 1);
        assertTrue("the hero's hit lowers the enemy's health", energyBelow(enemy, enemy.maxEnergy, 20));
        assertTrue("the enemy's hit lowers the hero's", energyBelow(hero, hero.maxEnergy, 80));
    }

    @Test
    public void c_enemyBlowsHitTheHeroButNotFellowEnemies() {
        GameView v = level1();
        Character hero = v.player;
        Sprite e0 = unit(v, -3, 416);
        Sprite e1 = unit(v, -3, 584);
        place(hero, 391, 2);
        place(e0, 416, 1); // his blows reach x 386..416
        place(e1, 396, 2);
        int energy0 = e0.energy;
        int energy1 = e1.energy;
        assertTrue("two blows on the hero", energyBelow(hero, hero.energy - 700, 60));
        assertEquals("none on the enemy in them", energy1, e1.energy);
        assertEquals("nor on the other", energy0, e0.energy);
    }

    @Test
    public void d_deadActorsLeaveTheirPools() {
        GameView v = level1();
        Character hero = v.player;
        Guard crate = null;
        for (int i = 0; i < v.effects.length; i++) {
            if (v.effects[i].typeCode == 8 && v.effects[i].posX >> 16 == 328) {
                crate = v.effects[i];
            }
        }
        place(hero, 300, 2);
        Phone.hold(Phone.FIRE, 1);
        for (int i = 0; i < 20 && crate.typeCode == 8; i++) {
            Phone.ticks(1);
        }
        // typeCode -128 marks an actor that has been removed.
        assertEquals("the hero's hit breaks the crate, which is removed", -128, crate.typeCode);
        Guard pickup = null;
        for (int i = 0; i < v.effects.length; i++) {
            assertNotSame("its slot is freed", crate, v.effects[i]);
            if (v.effects[i].typeCode == -5) {
                pickup = v.effects[i];
            }
        }
        assertTrue("and it drops its pickup", pickup != null && pickup.posX >> 16 == 328);

        Sprite enemy = unit(v, -3, 416);
        place(enemy, 520, 1); // away from the other, his back to the hero
        place(hero, 550, 1);
        Phone.hold(Phone.FIRE, 1);
        assertTrue("a hit from behind kills at once", energyBelow(enemy, 1, 3));
        for (int i = 0; i < 30 && enemy.typeCode == -3; i++) {
            Phone.ticks(1);
        }
        assertEquals("the dead enemy is removed", -128, enemy.typeCode);
        for (int i = 0; i < v.units.length; i++) {
            assertNotSame("and his slot is freed", enemy, v.units[i]);
        }
    }

    @Test
    public void d_heroHangingFromALedgeLetsGoLeftwards() throws Exception {
        GameView v = level1();
        Character hero = v.player;
        Phone.settle(GameCanvas.getInstance());
        // Reflection is used because the ledge fields are private to Character.
        Field[] ledge = {Character.class.getDeclaredField("ledgeX"), Character.class.getDeclaredField("ledgeY")};
        ledge[0].setAccessible(true);
        ledge[1].setAccessible(true);
        ledge[0].setInt(hero, 28); // as a jump into a grab tile sets them
        ledge[1].setInt(hero, 16);
        hero.direction = 2;
        // Mode 8388608 (bit 23) is the hanging mode that the assertion below checks for.
        hero.setMode(8388608);
        Phone.ticks(2);
        // With ledgeX 28 he hangs at the middle of 16 px tile 28: 16 * 28 + 8 = 456 px.
        assertEquals("he hangs at the ledge", 16 * 28 + 8, hero.posX >> 16);
        Phone.hold(Phone.LEFT, 2);
        assertTrue("left lets him go leftwards: mode " + hero.mode, hero.mode != 8388608 && hero.direction == 1
                && hero.posX >> 16 < 16 * 28 + 8);
    }

    /** Level 6, as a campaign saved at the last level continues it. */
    private static GameView bossLevel(GameCanvas c) {
        // With five levels completed, Continue starts level index 5.
        c.setCompletedLevels(5);
        pick(c, 54);
        at(c, 19);
        pick(c, 18);
        return play(c, 5);
    }

    @Test
    public void e_bossCannotWalkThroughTheHero() {
        GameView v = bossLevel(mainMenu());
        Player boss = (Player) unit(v, 0, 360);
        Character hero = v.player;
        int side = 0; // -1: the hero is on his left, 1: on his right
        for (int i = 0; i < 100 && boss.mode != 4; i++) {
            Phone.ticks(1);
            if (boss.mode == 1 && hero.mode == 1) { // both standing: the hero steps into his walking range, facing him
                Phone.settle(GameCanvas.getInstance());
                side = ((GameObject) boss).direction == 1 ? -1 : 1;
                // The hero is put 45 px from the boss on the side he faces, and turned toward him.
                hero.posX = boss.posX + side * (45 << 16);
                hero.direction = (byte) (side < 0 ? 2 : 1);
            }
        }
        assertEquals("he walks at the hero", 4, boss.mode);
        Phone.settle(GameCanvas.getInstance());
        hero.posX = boss.posX + side * (28 << 16); // in his path, as a push puts him
        int closest = 28;
        for (int i = 0; i < 30 && boss.mode == 4; i++) {
            Phone.ticks(1);
            // side * (hero.posX - boss.posX) is the hero's distance on the side he stands, in
            // 16.16 units before the shift.
            closest = Math.min(closest, side * (hero.posX - boss.posX) >> 16);
        }
        // The distance must stay above 25 px, the 15 + 10 px of the two bodies.
        assertTrue("his walk stops at the hero's body (15 + 10 px): " + closest, closest > 25);
    }

    /** One tick of the boss fight as a player plays it: skip texts, face him, strike while he strikes or reels. */
    private static void fight(GameView v, Player boss) {
        Character hero = v.player;
        int face = boss.posX < hero.posX ? 1 : 2;
        if (state(v) == 7) {
            skip();
        } else if (hero.direction != face && hero.mode == 1) {
            Phone.hold(face == 1 ? Phone.LEFT : Phone.RIGHT, 1);
        } else if (boss.mode == 4096 && hero.mode != 4096 || boss.mode == 8192) {
            Phone.hold(Phone.FIRE, 1);
        } else {
            Phone.ticks(1);
        }
    }

    /** One tick of the finish: crouch facing him and strike low, which his block no longer stops. */
    private static void finish(GameView v, Player boss) {
        Character hero = v.player;
        int face = boss.posX < hero.posX ? 1 : 2;
        if (state(v) == 7) {
            skip();
        } else if (hero.direction != face && (hero.mode & 0x901) != 0) { // standing, crouching, blocking
            Phone.hold(face == 1 ? Phone.LEFT : Phone.RIGHT, 1);
        } else if (hero.mode == 1) {
            Phone.hold(Phone.DOWN, 1);
        } else if (hero.mode == 256) {
            Phone.hold(Phone.FIRE, 1);
        } else {
            Phone.ticks(1);
        }
    }

    /** One tick of the boss's retreat: face him and hold the block against his shots. */
    private static void block(GameView v, Player boss) {
        Character hero = v.player;
        int face = boss.posX < hero.posX ? 1 : 2;
        if (state(v) == 7) {
            skip();
        } else if (hero.direction != face) {
            Phone.hold(face == 1 ? Phone.LEFT : Phone.RIGHT, 1);
        } else if (hero.mode != 2048) {
            Phone.hold(BLOCK, 1);
        } else {
            Phone.ticks(1);
        }
    }

    @Test
    public void e_bossIsWornDownChargedAgainstAndBeatenWhichEndsTheGame() throws Exception {
        GameCanvas c = mainMenu();
        // the campaign's last level, with the attack upgraded to its cap
        Field attack = GameCanvas.class.getDeclaredField("attackStat");
        attack.setAccessible(true);
        // attackStat is static, so it is set on null before the level is built.
        attack.setInt(null, 35);
        GameView v = bossLevel(c);
        Player boss = (Player) unit(v, 0, 360);
        Character hero = v.player;
        for (int i = 0; i < 300 && !boss.retreating; i++) {
            fight(v, boss);
        }
        assertTrue("countered until below half health, he retreats", boss.retreating && boss.energy < boss.maxEnergy / 2);
        // hitCount is set this way so that only the last few blocks are needed to fill the bar.
        hero.hitCount = hero.maxHits - 5; // 19 blocked shots: the last one takes the same path
        for (int i = 0; i < 100 && boss.retreating; i++) {
            block(v, boss);
        }
        assertTrue("the last block fills the bar", hero.isExhausted());
        assertFalse("and he comes back to be finished", boss.retreating);
        for (int i = 0; i < 300 && boss.energy > 0; i++) {
            finish(v, boss);
        }
        assertEquals("beaten", 0, boss.energy);
        boolean ending = false;
        for (int i = 0; i < 150 && Phone.getInt(c, "mode") == 2; i++) {
            fight(v, boss);
            // menuKind 3 is taken as the ending texts, as the assertion message states.
            ending |= Phone.getInt(v, "menuKind") == 3;
        }
        assertTrue("the ending texts", ending);
        assertEquals("then the menus", 1, Phone.getInt(c, "mode"));
        // A finished campaign counts one more than the number of levels.
        assertEquals("with the campaign done", GameView.levelCount() + 1, c.getCompletedLevels());
    }
}
