/*
 * Drives the game's menus with simulated key taps on the live canvas inside the emulator, reading
 * private fields by reflection to check state codes, menu item ids and dialog ids. Each helper
 * taps or picks, then waits for the expected state, so an assertion never runs while the game loop
 * is still handling the key. All tests share one running canvas and its static stats, and they run
 * in name order. Each test begins at the main menu (state 10) and returns there, except f, which
 * leaves by starting a level.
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

/** Jobs 2-5, 9 and 12: the front-end menus, their dialogs and the upgrade screen, driven by keys. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static int state(GameCanvas c) {
        return Phone.getInt(c, "state");
    }

    static String items(GameCanvas c) {
        // As read here, menuItems holds the item count in element 0 and the selected index in
        // element 3, and its item ids start at element 4; a six-item menu therefore yields "54 21
        // 22 23 20 13" from menu[4] through menu[9].
        short[] menu = (short[]) Phone.get(c, "menuItems");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < menu[0]; i++) {
            s.append(i == 0 ? "" : " ").append(menu[4 + i]);
        }
        return s.toString();
    }


    /** Selects the menu item and waits for the state it leads to. */
    static void open(GameCanvas c, int item, int state) {
        Phone.pick(c, item);
        Phone.at(c, state);
    }

    /** Taps the key and waits for the state it leads to. */
    static void key(GameCanvas c, int key, int state) {
        Phone.tap(key);
        Phone.at(c, state);
    }

    static void set(Object owner, String name, int value) throws Exception {
        // Takes either a Class, for a static field with a null receiver, or an instance; unlike
        // Phone.get it looks only at that exact class's declared fields, never at its
        // superclasses.
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(owner instanceof Class ? null : owner, value);
    }

    /** Level started from the menus: in the level view, at this level, campaign or not. */
    static void assertLevel(GameCanvas c, int level, int campaign) {
        // Polls for up to five seconds for mode 2, because the level starts on the game thread
        // after the key is handled; on a timeout the assertion below reports the mode that was
        // reached instead.
        for (long end = System.currentTimeMillis() + 5000; Phone.getInt(c, "mode") != 2
                && System.currentTimeMillis() < end; Phone.sleep(20)) {
        }
        assertEquals("in a level", 2, Phone.getInt(c, "mode"));
        assertEquals("level", level, c.getLevel());
        assertEquals("campaign", campaign, c.campaignMode);
    }

    /** Leaves the level as GameView does: quit (arg -1, to the main menu) or its end (16, the results). */
    static void leaveLevel(GameCanvas c, int arg) {
        // Pausing and then sleeping lets the current tick finish before setMode switches modes
        // under it; after resume the loop reaches state 10 for arg -1, or otherwise the state
        // equal to arg, for example 16.
        c.pause();
        Phone.sleep(300);
        c.setMode(1, arg);
        c.resume();
        Phone.at(c, arg == -1 ? 10 : arg);
    }

    @Test
    public void a_exitAndBackAskToConfirmAndNoStays() {
        GameCanvas c = Phone.mainMenu();
        assertEquals("play, options, help, more games, about, exit", "54 21 22 23 20 13", items(c));
        // SOFT_RIGHT on the main menu and picking item 13 both raise dialog 2 in state 5;
        // SOFT_RIGHT in the dialog answers no and returns to state 10.
        key(c, Phone.SOFT_RIGHT, 5);
        assertEquals("exit question", 2, Phone.getInt(c, "dialogId"));
        key(c, Phone.SOFT_RIGHT, 10);
        open(c, 13, 5);
        assertEquals("exit question", 2, Phone.getInt(c, "dialogId"));
        key(c, Phone.SOFT_RIGHT, 10);
        assertTrue("still running", GameCanvas.activeOf(c));
    }

    @Test
    public void b_optionsToggleSoundVibrationHintsAndResetProgressAsks() {
        GameCanvas c = Phone.mainMenu();
        open(c, 21, 11);
        assertEquals("no reset before a level is unlocked", "43 44 46 45", items(c));
        // The vibration and hints values are captured first so the test checks that each pick
        // flips them, whatever they were before; pick returns only after a tick has handled FIRE.
        boolean vibrate = c.isVibrate();
        boolean hints = c.isHintsOn();
        assertFalse("sound was answered no", SpriteRenderer.isSoundEnabled());
        Phone.pick(c, 43);
        assertTrue("sound on", SpriteRenderer.isSoundEnabled());
        assertEquals("test sound", 8, SpriteRenderer.playingSound);
        Phone.pick(c, 44);
        assertEquals("vibration toggled", !vibrate, c.isVibrate());
        Phone.pick(c, 46);
        assertEquals("hints toggled", !hints, c.isHintsOn());
        key(c, Phone.SOFT_RIGHT, 10);

        // Progress and points are set directly, so item 52 is listed and the reset has something
        // to clear.
        c.setCompletedLevels(2);
        GameCanvas.statPoints = 5;
        open(c, 21, 11);
        assertEquals("reset listed", "43 44 46 45 52", items(c));
        open(c, 52, 5);
        assertEquals("reset question", 3, Phone.getInt(c, "dialogId"));
        // SOFT_RIGHT answers no and SOFT_LEFT answers yes; both return to options (state 11),
        // which rebuilds its list without 52 once progress is 0.
        key(c, Phone.SOFT_RIGHT, 11);
        assertEquals("no keeps progress", 2, c.getCompletedLevels());
        open(c, 52, 5);
        key(c, Phone.SOFT_LEFT, 11);
        assertEquals("yes resets levels", 0, c.getCompletedLevels());
        assertEquals("and points", 0, GameCanvas.statPoints);
        assertEquals("reset gone", "43 44 46 45", items(c));
        key(c, Phone.SOFT_RIGHT, 10);
    }

    @Test
    public void c_languageBrowsesBackRestoresSelectKeeps() {
        GameCanvas c = Phone.mainMenu();
        open(c, 21, 11);
        open(c, 45, 12);
        // The language field holds the saved choice, while CharCodec holds the language on screen;
        // DOWN changes only the one on screen, SOFT_RIGHT restores it, and FIRE commits both. The
        // expected 1 - chosen assumes two languages, so from 0 DOWN shows 1.
        int chosen = Phone.getInt(c, "language");
        assertEquals(chosen, CharCodec.getLanguage());
        Phone.tap(Phone.DOWN);
        assertEquals("browsing shows the next language", 1 - chosen, CharCodec.getLanguage());
        key(c, Phone.SOFT_RIGHT, 11);
        assertEquals("back restores it", chosen, CharCodec.getLanguage());
        open(c, 45, 12);
        Phone.tap(Phone.DOWN);
        key(c, Phone.FIRE, 11);
        assertEquals("chosen", 1 - chosen, CharCodec.getLanguage());
        assertEquals("kept for saving", 1 - chosen, Phone.getInt(c, "language"));
        key(c, Phone.SOFT_RIGHT, 10);
    }

    @Test
    public void d_helpPagesScrollAndAboutShowsTheVersion() {
        GameCanvas c = Phone.mainMenu();
        open(c, 22, 21);
        assertEquals("two pages", "24 25", items(c));
        open(c, 24, 14);
        assertEquals("page title", 24, Phone.getInt(c, "pageTitleId"));
        // Scrolling can only be tested if the page has more lines than fit on screen; UP at the
        // top leaves scrollPos at 0, then DOWN, DOWN, UP moves it 0 to 1 to 2 to 1.
        assertTrue("page longer than the screen", Phone.getInt(c, "scrollTotal") > Phone.getInt(c, "visibleCount"));
        Phone.tap(Phone.UP);
        assertEquals("top stays", 0, Phone.getInt(c, "scrollPos"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.UP);
        assertEquals("scrolled", 1, Phone.getInt(c, "scrollPos"));
        key(c, Phone.SOFT_RIGHT, 21);
        open(c, 25, 14);
        assertEquals("page title", 25, Phone.getInt(c, "pageTitleId"));
        key(c, Phone.SOFT_RIGHT, 21);
        key(c, Phone.SOFT_RIGHT, 10);
        open(c, 20, 13);
        // The about screen (state 13) keeps its text in the static currentText, so it is read
        // through the class, not the instance.
        assertTrue("version inserted", Phone.get(GameCanvas.class, "currentText").toString().indexOf("1.0.0") >= 0);
        key(c, Phone.SOFT_RIGHT, 10);
    }

    @Test
    public void e_playMenuListsByProgressAndStartsLevels() {
        GameCanvas c = Phone.mainMenu();
        // With no progress, the play menu (state 19) offers new game and level select only;
        // picking new game here skips the question because there is nothing to lose.
        c.setCompletedLevels(0);
        open(c, 54, 19);
        assertEquals("new game, level select", "19 49", items(c));
        open(c, 49, 15);
        assertEquals("first level only", "73", items(c));
        key(c, Phone.SOFT_RIGHT, 19);
        // New game starts level 0 with campaignMode 1, while a level picked from level select runs
        // with campaignMode 0.
        Phone.pick(c, 19);
        assertLevel(c, 0, 1);
        leaveLevel(c, -1);

        c.setCompletedLevels(2);
        open(c, 54, 19);
        assertEquals("continue listed", "18 19 49", items(c));
        open(c, 49, 15);
        assertEquals("unlocked levels", "73 74", items(c));
        // Item 74 starts level index 1, so level items run from 73 for level 0 upward.
        Phone.pick(c, 74);
        assertLevel(c, 1, 0);
        leaveLevel(c, 16);
        // Outside campaign, FIRE on the results (16) goes back to level select (15); in test f the
        // campaign goes to the upgrade screen instead.
        key(c, Phone.FIRE, 15);
        key(c, Phone.SOFT_RIGHT, 19);
        key(c, Phone.SOFT_RIGHT, 10);

        open(c, 54, 19);
        // With completedLevels 2, continue (item 18) starts level 2 in campaign mode.
        Phone.pick(c, 18);
        assertLevel(c, 2, 1);
        leaveLevel(c, -1);

        open(c, 54, 19);
        // When progress exists, new game first asks dialog 4; no keeps progress and returns to
        // state 19, yes clears it and starts level 0.
        open(c, 19, 5);
        assertEquals("new game question", 4, Phone.getInt(c, "dialogId"));
        key(c, Phone.SOFT_RIGHT, 19);
        assertEquals("no keeps progress", 2, c.getCompletedLevels());
        open(c, 19, 5);
        Phone.tap(Phone.SOFT_LEFT);
        assertLevel(c, 0, 1);
        assertEquals("yes resets progress", 0, c.getCompletedLevels());
        leaveLevel(c, -1);

        // levelCount() + 1 marks every level done: continue drops out, and level select lists the
        // six items 73 to 78.
        c.setCompletedLevels(GameView.levelCount() + 1);
        open(c, 54, 19);
        assertEquals("no continue once all are done", "19 49", items(c));
        open(c, 49, 15);
        assertEquals("all levels", "73 74 75 76 77 78", items(c));
        key(c, Phone.SOFT_RIGHT, 19);
        key(c, Phone.SOFT_RIGHT, 10);
    }

    /** Last: the upgrade screen has no way back but its confirmation, which starts the next level. */
    @Test
    public void f_upgradeScreenSpendsPointsWithinTheRules() throws Exception {
        GameCanvas c = Phone.mainMenu();
        // Campaign level 1 ends with 3 points, healing 7 and attack 34; after its results, FIRE
        // opens the upgrade screen (state 20).
        c.setCompletedLevels(1);
        c.campaignMode = 1;
        GameCanvas.statPoints = 3;
        set(GameCanvas.class, "healingStat", 7);
        set(GameCanvas.class, "attackStat", 34);
        leaveLevel(c, 16); // as campaign level 1 ends: its results, then the upgrades
        key(c, Phone.FIRE, 20);
        // Values never go below the saved ones, so LEFT at 7 does nothing; RIGHT, RIGHT, LEFT then
        // goes 7 to 8 to 9 to 8 and spends 1 of 3 points.
        Phone.tap(Phone.LEFT);
        assertEquals("not below the saved healing", 7, Phone.getInt(c, "chosenHealing"));
        assertEquals(3, Phone.getInt(c, "pointsLeft"));
        assertFalse("no left arrow", ((Boolean) Phone.get(c, "showLeftArrow")).booleanValue());
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LEFT);
        assertEquals("healing +1", 8, Phone.getInt(c, "chosenHealing"));
        assertEquals("points", 2, Phone.getInt(c, "pointsLeft"));
        assertTrue("left arrow", ((Boolean) Phone.get(c, "showLeftArrow")).booleanValue());
        // DOWN selects attack; from 34 the first RIGHT reaches the cap of 35 and spends 1 point (2
        // to 1), and the second is refused. LEFT twice refunds it, down to the floor of 34.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        assertEquals("attack capped at 35", 35, Phone.getInt(c, "chosenAttack"));
        assertEquals("points", 1, Phone.getInt(c, "pointsLeft"));
        assertFalse("no right arrow at the cap", ((Boolean) Phone.get(c, "showRightArrow")).booleanValue());
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        assertEquals("not below the saved attack", 34, Phone.getInt(c, "chosenAttack"));
        // With 2 points back, healing climbs 8 to 9 to 10 and the third RIGHT is refused, because
        // the points, not a cap, have run out.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        assertEquals("no points left", 10, Phone.getInt(c, "chosenHealing"));
        assertEquals(0, Phone.getInt(c, "pointsLeft"));
        key(c, Phone.FIRE, 5);
        // FIRE asks dialog 5; no returns to state 20 and discards the choices, so the screen
        // restarts from 7, 34 and 3 points.
        assertEquals("confirm question", 5, Phone.getInt(c, "dialogId"));
        key(c, Phone.SOFT_RIGHT, 20);
        assertEquals("no: nothing spent", 3, GameCanvas.statPoints);
        // After that reset, a single RIGHT makes healing 8; yes commits it, leaving 2 points, and
        // starts the next campaign level, index 1.
        Phone.tap(Phone.RIGHT);
        key(c, Phone.FIRE, 5);
        Phone.tap(Phone.SOFT_LEFT);
        assertLevel(c, 1, 1);
        assertEquals("points left", 2, GameCanvas.statPoints);
        assertEquals("healing", 8, Phone.getInt(GameCanvas.class, "healingStat"));
        assertEquals("attack", 34, Phone.getInt(GameCanvas.class, "attackStat"));
    }
}
