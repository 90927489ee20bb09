/*
 * JUnit tests that drive the running game on the phone runner through key taps and reflective
 * field reads and writes, checking the level data, the timed, alarm and item level rules, failure
 * and retry, pausing, the pause menu, results and the ending. The tests run in name order on one
 * shared game, so level() takes the game from whatever screen the previous test left to a chosen
 * level in play. until and skipTo wait for game state by polling fields, and set writes fields
 * only between ticks. Failures end in dialogs that the tests answer with the soft keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.ea.wolverine.WolverineApp;

/** Issue 7 and jobs 6-9, 13 on the level side: the maps, each level's rule, fail and retry, pause, results. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {


    /** Waits until the field of the canvas or the level view has the value. */
    private static void until(Object v, String field, int value) {
        // Polls every 20 ms for up to 20 s, then asserts, so a timeout fails with the field's
        // name. It settles afterwards so the next step starts between ticks.
        for (long end = System.currentTimeMillis() + 20000; Phone.getInt(v, field) != value
                && System.currentTimeMillis() < end; Phone.sleep(20)) {
        }
        assertEquals(field, value, Phone.getInt(v, field));
        Phone.settle(GameCanvas.getInstance());
    }

    /** Sets a field between two ticks, where the program itself would set it. */
    private static void set(Object owner, String name, int value) throws Exception {
        // Settles first, so the write cannot race a tick that reads the field.
        Phone.settle(GameCanvas.getInstance());
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Field.set does not narrow an Integer into a byte field, so byte fields get a Byte; every
        // other field type gets an Integer.
        f.set(owner, f.getType() == byte.class ? (Object) new Byte((byte) value) : new Integer(value));
    }

    private static boolean paused(GameView v) {
        return ((Boolean) Phone.get(v, "paused")).booleanValue();
    }

    /**
     * Menu arrays hold the item count at index 0 and the item ids from index 4; the ids are joined
     * with spaces, such as "40 41 21 22 42".
     */
    private static String items(short[] menu) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < menu[0]; i++) {
            s.append(i == 0 ? "" : " ").append(menu[4 + i]);
        }
        return s.toString();
    }

    /** Moves down the menu to the item and selects it. */
    private static void pick(short[] menu, int item) {
        // At most menu[0] DOWN taps, so an item missing from the menu fails the assertion instead
        // of looping.
        for (int i = 0; i < menu[0] && GameCanvas.getSelectedItem(menu) != item; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals("selected", item, GameCanvas.getSelectedItem(menu));
        Phone.tap(Phone.FIRE);
    }

    /** Skips the level's texts as the player does (skip key, else next page) until the field has the value. */
    private static void skipTo(GameView v, String field, int value) {
        for (long end = System.currentTimeMillis() + 20000; Phone.getInt(v, field) != value
                && System.currentTimeMillis() < end; Phone.sleep(50)) {
            // Keys are tapped only in state 7 with subState 2, and each tap is followed by a 300
            // ms wait before polling on.
            if (Phone.getInt(v, "state") == 7 && Phone.getInt(v, "subState") == 2) {
                Phone.tap(Phone.getInt(GameCanvas.getInstance(), "rightSoftKey") == 4096 ? Phone.SOFT_RIGHT : Phone.FIRE);
                Phone.sleep(300);
            }
        }
        until(v, field, value);
    }

    /** The level under way, else started from the main menu: New game (level 1) or Continue; loaded, past its intro. */
    private static GameView level(GameCanvas c, int level) {
        // A level other than the one wanted is left first, with the same calls its quit makes.
        if (Phone.getInt(c, "mode") == 2 && c.getLevel() != level) {
            c.pause(); // leaves it as its quit does
            Phone.sleep(300);
            c.setMode(1, -1);
            c.resume();
        }
        if (Phone.getInt(c, "mode") != 2 || c.getLevel() != level) {
            // Waits for the first-run language screen (state 4) or the main menu (state 10).
            for (long end = System.currentTimeMillis() + 20000; Phone.getInt(c, "state") != 4
                    && Phone.getInt(c, "state") != 10 && System.currentTimeMillis() < end; Phone.sleep(50)) {
            }
            if (Phone.getInt(c, "state") == 4) { // first run: language, sound no, title
                Phone.tap(Phone.FIRE);
                until(c, "state", 5);
                Phone.tap(Phone.SOFT_RIGHT);
                until(c, "state", 9);
                Phone.tap(Phone.FIRE);
            }
            until(c, "state", 10);
            // Sets the completed count to the level wanted, so Continue (18) starts it; level 0
            // goes through New game (19).
            c.setCompletedLevels(level);
            pick((short[]) Phone.get(c, "menuItems"), 54);
            until(c, "state", 19);
            pick((short[]) Phone.get(c, "menuItems"), level == 0 ? 19 : 18);
            until(c, "mode", 2);
        }
        assertEquals("level", level, c.getLevel());
        GameView v = (GameView) Phone.get(c, "view");
        // Waits for loading to finish; a level that is not yet marked loaded takes a FIRE to go
        // on.
        until(v, "loadStep", 100);
        if (!v.isLoaded()) {
            Phone.tap(Phone.FIRE);
        }
        skipTo(v, "state", 6);
        if (paused(v)) {
            Phone.tap(Phone.SOFT_RIGHT); // closes an in-game menu left open
        }
        return v;
    }

    private static Enemy enemy(GameView v, int kind) {
        // Only the first 17 unit slots are searched, and only active ones; null if none matches.
        for (int i = 0; i < 17; i++) {
            if (v.units[i].active && v.units[i].typeCode == kind) {
                return (Enemy) v.units[i];
            }
        }
        return null;
    }

    /** The hero strikes until the view's field changes. */
    private static void strike(GameView v, String field, int value) {
        // Taps FIRE for up to 10 s while the field keeps its value. It does not assert; the
        // callers check the result.
        for (long end = System.currentTimeMillis() + 10000; Phone.getInt(v, field) == value
                && System.currentTimeMillis() < end; ) {
            Phone.tap(Phone.FIRE);
        }
    }

    /** Puts the hero at x on the floor, as a section start does. */
    private static Character hero(GameView v, int x) {
        Phone.settle(GameCanvas.getInstance());
        // Positions are 16.16 fixed point; y 287 is the floor line, and the hero keeps his energy.
        v.player.spawn(x << 16, 287 << 16, v.player.energy);
        return v.player;
    }

    @Test
    public void a_everyMapLoadsWithItsSectionsStartsExitAndSpawns() {
        Phone.start();
        int[][] levels = (int[][]) Phone.get(GameView.class, "levels");
        int[] all = new int[28];
        for (int l = 0; l < levels.length; l++) {
            TileMap m = new TileMap(levels[l][2], null);
            short[] s = m.sections;
            int sections = m.sectionCount(), last = (sections - 1) * 10;
            assertTrue("sections", sections > 0);
            for (int i = 0; i <= last; i += 10) {
                // Ten shorts per section: x range at +0 and +2, y range at +1 and +3, and the
                // start point at +4 and +5, which must lie strictly inside.
                assertTrue("start in section", s[i] < s[i + 4] && s[i + 4] < s[i + 2] && s[i + 1] < s[i + 5] && s[i + 5] < s[i + 3]);
                // Pixels >> 4 give the tile, so the start tile must have flag bits 1 and 4 clear
                // and the tile below bit 4 set.
                assertEquals("start in the open", 0, m.flagsAt(s[i + 4] >> 4, s[i + 5] >> 4) & 5);
                assertEquals("start on a floor", 4, m.flagsAt(s[i + 4] >> 4, (s[i + 5] >> 4) + 1) & 4);
                // An end value of -1 is allowed only before the last section; otherwise it must be
                // non-zero or index an object, 7 shorts each.
                assertTrue("section end", s[i + 6] == -1 ? i < last : s[i + 6] != 0 || s[i + 7] < m.objects.length / 7);
            }
            int[] n = new int[28];
            for (int i = 0; i < m.spawns.length; i += 6) {
                // Six shorts per spawn: type at +0, x at +1, object index at +4, and a bitmask of
                // the sections it belongs to at +5.
                int type = m.spawns[i], x = m.spawns[i + 1], mask = m.spawns[i + 5];
                for (int k = 0; k < sections; k++) {
                    assertTrue("spawn " + type + " in its section", (mask & 1 << k) == 0 || s[k * 10] <= x && x < s[k * 10 + 2]);
                }
                if (type == 27) {
                    int z = m.spawns[i + 4] * 7;
                    assertTrue("exit zone in the last section", (mask & 1 << sections - 1) != 0 && s[last] <= m.objects[z] && m.objects[z + 2] <= s[last + 2]);
                }
                // A boss (type 0) counts only when it is placed in section 0.
                n[type] += type == 0 && (mask & 1) == 0 ? 0 : 1;
                all[type]++;
            }
            assertEquals("map" + l + " exit", l == 5 ? 0 : 1, n[27]);
            assertEquals("boss in section 0 of the last level", l == 5 ? 1 : 0, n[0]);
            assertTrue("alarm level has enemies", l != 2 || n[1] + n[2] + n[6] + n[7] >= 2);
            assertTrue("timed levels have time pickups", l != 0 && l != 4 || n[9] > 0);
            assertTrue("item level: six switch and reward pairs", l != 4 || n[17] == 6 && n[19] == 6);
        }
        int[] kinds = {0, 1, 2, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 27};
        for (int i = 0; i < kinds.length; i++) {
            assertTrue("every kind the actors handle is placed: " + kinds[i], all[kinds[i]] > 0);
        }
    }

    @Test
    public void b_timedLevelPickupAddsTenSecondsTimeOutFailsAndRetryRestarts() throws Exception {
        GameCanvas c = Phone.start();
        GameView v = level(c, 0);
        assertEquals("180 s", 180000, Phone.getInt(v, "timeLimitMs"));
        hero(v, 200);
        // Taps FIRE until one tap lowers elapsed by at least 5 s; since time keeps running between
        // the two reads, the drop is checked as 9.7 to 10 s.
        int before = Phone.getInt(v, "elapsed"), now = before;
        for (long end = System.currentTimeMillis() + 10000; now > before - 5000 && System.currentTimeMillis() < end; ) {
            before = Phone.getInt(v, "elapsed");
            Phone.tap(Phone.FIRE); // breaks the crate, then takes the pickup it drops
            now = Phone.getInt(v, "elapsed");
        }
        assertTrue("pickup adds 10 s: " + before + " -> " + now, before - now >= 9700 && before - now <= 10000);

        set(v, "elapsed", 179800);
        until(v, "state", 4);
        assertEquals("out of time", 118, Phone.getInt(v, "dialogText"));
        // SOFT_LEFT answers the failure dialog with a retry, which replays the intro texts (state
        // 7) before play.
        Phone.tap(Phone.SOFT_LEFT);
        until(v, "state", 7);
        skipTo(v, "state", 6);
        assertTrue("timer restarted", Phone.getInt(v, "elapsed") < 3000);
        assertEquals("hero back at the start", 88, v.player.posX >> 16);
        boolean crate = false;
        for (int i = 0; i < v.effects.length; i++) {
            crate |= v.effects[i].active && v.effects[i].typeCode == 9 && v.effects[i].posX >> 16 == 232;
        }
        assertTrue("crates back", crate);
    }

    @Test
    public void c_phoneInterruptionPausesSilencesAndComesBack() {
        GameCanvas c = Phone.start();
        GameView v = level(c, 0);
        WolverineApp app = GameCanvas.appOf(c);
        SpriteRenderer.setSoundEnabled(true);
        // Sound is switched on only for this test and off again at its end, so other tests run
        // silent.
        c.playSound(8, -1);
        assertEquals("a sound plays", 8, SpriteRenderer.playingSound);
        Phone.settle(c);
        // Stands for the phone taking the application away, for example during a call.
        app.pauseApp();
        assertTrue("game paused", c.isPaused());
        assertEquals("silent", -1, SpriteRenderer.playingSound);
        int elapsed = Phone.getInt(v, "elapsed");
        Phone.sleep(500);
        // With the game paused, elapsed must not move over 500 ms.
        assertEquals("time stands", elapsed, Phone.getInt(v, "elapsed"));
        app.startApp(); // as the phone's window does when restored
        Phone.sleep(300);
        boolean running = !c.isPaused();
        if (!running) {
            c.showNotify(); // lets the next tests run
        }
        assertTrue("running again", running);
        // Coming back opens the in-game menu, and SOFT_RIGHT closes it again.
        assertTrue("at the in-game menu", paused(v));
        Phone.tap(Phone.SOFT_RIGHT);
        assertFalse("resumed", paused(v));
        // A hidden canvas pauses both the canvas and the level; after showNotify the menu is still
        // open and needs another SOFT_RIGHT.
        c.hideNotify();
        assertTrue("hidden: paused", c.isPaused() && paused(v));
        c.showNotify();
        assertFalse(c.isPaused());
        Phone.tap(Phone.SOFT_RIGHT);
        for (long end = System.currentTimeMillis() + 5000; Phone.getInt(v, "elapsed") <= elapsed
                && System.currentTimeMillis() < end; Phone.sleep(20)) {
        }
        assertTrue("time runs", Phone.getInt(v, "elapsed") > elapsed);
        SpriteRenderer.setSoundEnabled(false);
    }

    @Test
    public void d_pauseMenuResumesRestartsShowsOptionsAndHelpAndQuits() throws Exception {
        GameCanvas c = Phone.start();
        GameView v = level(c, 0);
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue("paused", paused(v));
        short[] menu = (short[]) Phone.get(v, "pauseMenu");
        // SOFT_RIGHT in play opens the pause menu; options leads to state 11, help to state 10 and
        // a help page to state 9, each closed with SOFT_RIGHT.
        assertEquals("resume, restart, options, help, quit", "40 41 21 22 42", items(menu));
        pick(menu, 21);
        until(v, "state", 11);
        assertEquals("sound, vibration, hints", "43 44 46", items((short[]) Phone.get(v, "optionsMenu")));
        Phone.tap(Phone.SOFT_RIGHT);
        until(v, "state", 6);
        pick(menu, 22);
        until(v, "state", 10);
        pick((short[]) Phone.get(v, "helpMenu"), 25);
        until(v, "state", 9);
        Phone.tap(Phone.SOFT_RIGHT);
        until(v, "state", 10);
        Phone.tap(Phone.SOFT_RIGHT);
        until(v, "state", 6);
        assertTrue("back at the pause menu", paused(v));
        pick(menu, 40);
        assertFalse("resumed", paused(v));

        set(v, "elapsed", 60000);
        Phone.tap(Phone.SOFT_RIGHT);
        pick(menu, 41);
        until(v, "state", 4);
        assertEquals("restart question", 36, Phone.getInt(v, "dialogText"));
        // In the question dialogs SOFT_RIGHT answers no and SOFT_LEFT yes.
        Phone.tap(Phone.SOFT_RIGHT);
        until(v, "state", 6);
        assertFalse("no: play on", paused(v));
        assertTrue("time kept", Phone.getInt(v, "elapsed") >= 60000);
        Phone.tap(Phone.SOFT_RIGHT);
        pick(menu, 41);
        until(v, "state", 4);
        Phone.tap(Phone.SOFT_LEFT);
        until(v, "state", 7);
        skipTo(v, "state", 6);
        assertTrue("yes: restarted", Phone.getInt(v, "elapsed") < 60000);

        Phone.tap(Phone.SOFT_RIGHT);
        pick(menu, 42);
        until(v, "state", 4);
        assertEquals("quit question", 37, Phone.getInt(v, "dialogText"));
        Phone.tap(Phone.SOFT_LEFT);
        // Yes to quit returns the canvas to the main menu (state 10).
        until(c, "state", 10);
    }

    @Test
    public void e_alarmLevelGaugeFillsFromAlertedEnemiesAndFailsFullOrAfterThreeAlarms() throws Exception {
        GameCanvas c = Phone.start();
        GameView v = level(c, 2);
        Enemy guard = enemy(v, -3), gunner = enemy(v, -4);
        // At x 330 the hero is seen, which sets hitPending and starts filling the gauge.
        Character hero = hero(v, 330);
        until(v, "hitPending", 1);
        Phone.sleep(500);
        assertTrue("gauge fills", Phone.getInt(v, "gauge") > 0);
        Phone.tap(Phone.LEFT);
        Phone.settle(c);
        // Killing with a hit of his full energy clears his pending alarm, and the gauge drains to
        // zero; that alarm still counts once in hitCount.
        guard.takeHit(guard.energy, hero);
        assertEquals("killing him ends his alarm", 0, Phone.getInt(v, "hitPending"));
        until(v, "gauge", 0);
        assertEquals(1, Phone.getInt(v, "hitCount"));
        set(v, "hitCount", 3);
        Phone.tap(Phone.RIGHT);
        Phone.settle(c);
        gunner.takeHit(gunner.energy, hero);
        until(v, "state", 4);
        assertEquals("more than three alarms", 112, Phone.getInt(v, "dialogText"));

        Phone.tap(Phone.SOFT_LEFT);
        skipTo(v, "state", 6);
        assertEquals("retry resets the alarms", 0, Phone.getInt(v, "hitCount"));
        hero(v, 330);
        until(v, "hitPending", 1);
        set(v, "gauge", 9500);
        until(v, "state", 4);
        assertEquals("full gauge", 113, Phone.getInt(v, "dialogText"));
        Phone.tap(Phone.SOFT_RIGHT);
        until(c, "state", 10);
    }

    @Test
    public void f_itemLevelNeedsFourItemsThenResultsUpgradeAndNextLevel() throws Exception {
        GameCanvas c = Phone.start();
        GameView v = level(c, 4);
        assertEquals("timed too", 180000, Phone.getInt(v, "timeLimitMs"));
        // At x 120 the hero stands by the first switch; strike repeats FIRE until itemsCollected
        // changes from 0.
        hero(v, 120);
        strike(v, "itemsCollected", 0); // hits the switch: its locker opens and the item is taken
        assertEquals("one item", 1, Phone.getInt(v, "itemsCollected"));
        skipTo(v, "state", 6);
        set(v, "itemsCollected", 3); // as two more switches would
        // x 1208 is at the exit, where only a fourth item lets the level end.
        hero(v, 1208);
        until(v, "state", 4);
        assertEquals("three items are too few at the exit", 114, Phone.getInt(v, "dialogText"));
        // Retrying from the exit dialog returns straight to play in section 1, with the items of
        // earlier sections kept.
        Phone.tap(Phone.SOFT_LEFT);
        until(v, "state", 6);
        assertEquals("retry in the same section", 1, Phone.getInt(v, "currentSection"));
        assertEquals("items of the sections before kept", 3, Phone.getInt(v, "itemsCollected"));
        hero(v, 664);
        strike(v, "itemsCollected", 3);
        assertEquals("four items", 4, Phone.getInt(v, "itemsCollected"));
        skipTo(v, "state", 6);
        hero(v, 1208);
        // Reaching the exit with four items opens the results texts (menuKind 1); skipping them
        // leads to the canvas results screen, state 16.
        until(v, "menuKind", 1);
        skipTo(v, "state", 2);
        until(c, "state", 16);
        assertEquals("campaign: next level unlocked", 5, c.getCompletedLevels());
        // FIRE goes through state 20 to state 5, where SOFT_LEFT starts the unlocked level 5.
        Phone.tap(Phone.FIRE);
        until(c, "state", 20);
        Phone.tap(Phone.FIRE);
        until(c, "state", 5);
        Phone.tap(Phone.SOFT_LEFT);
        until(c, "mode", 2);
        assertEquals("next level", 5, c.getLevel());
    }

    @Test
    public void g_bossDeathEndsTheGameWithTheEndingTexts() {
        GameCanvas c = Phone.start();
        GameView v = level(c, 5);
        Player boss = v.boss;
        assertTrue("boss", boss != null && boss.active);
        // Repeats until the boss's mode has a bit of 0xc000 set: the hero turns to face him, then
        // deals a hit equal to his remaining energy.
        for (long end = System.currentTimeMillis() + 10000; (Phone.getInt(boss, "mode") & 0xc000) == 0
                && System.currentTimeMillis() < end; ) {
            int face = boss.posX < v.player.posX ? 1 : 2;
            if (v.player.direction != face) {
                Phone.tap(face == 1 ? Phone.LEFT : Phone.RIGHT);
            } else {
                Phone.settle(c);
                boss.takeHit(boss.energy, v.player); // the hero's blow, as GameView hands it on
            }
        }
        // The boss's death opens the ending texts (menuKind 3); skipping them returns to the main
        // menu with every level counted as done.
        skipTo(v, "menuKind", 3);
        assertEquals("ending texts", 7, Phone.getInt(v, "state"));
        skipTo(v, "state", 2);
        until(c, "state", 10);
        assertEquals("game done", GameView.levelCount() + 1, c.getCompletedLevels());
    }
}
