/*
 * Checks, across two name-ordered tests, that leaving the game through its exit stores progress
 * and settings, and that a new start reads them back or resets records stamped with another
 * version. The restart helper clears the statics a fresh JVM would have and then builds a new
 * canvas from the old one's application. After that, every value asserted must have come from
 * storage. Order matters: the second test relies on the first having closed the game and left both
 * stores behind, and it opens them without creating them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Jobs 10 and 12: Exit saves and closes; a new start reads progress and settings back. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /** A new start of the game, as the phone makes it: the statics of a fresh JVM, then a new canvas. */
    private static GameCanvas restart(GameCanvas old) throws Exception {
        // Statics outlive the canvas swap inside one JVM, so they are zeroed here; otherwise the
        // checks after a restart could pass on leftovers instead of loaded values.
        GameCanvas.statPoints = 0;
        MenuTest.set(GameCanvas.class, "attackStat", 0);
        MenuTest.set(GameCanvas.class, "healingStat", 0);
        CharCodec.setLanguage(0);
        // Builds a new instance from the same application object; the assertNotSame below proves
        // init did not hand back the old canvas.
        GameCanvas.init(GameCanvas.appOf(old));
        GameCanvas canvas = GameCanvas.getInstance();
        assertNotSame(old, canvas);
        canvas.startMenu();
        return canvas;
    }

    /**
     * Reads the leading int of record 1 from a store that must already exist, since the create
     * flag is false; the finally closes the store even if the read throws.
     */
    private static int version(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_exitSavesAndANewStartReadsProgressAndSettingsBack() throws Exception {
        GameCanvas c = Phone.start();
        // Steps through the first-run screens by key, starting from the language list (state 4)
        // and moving down one entry; this is why the language reads back as 1 after the restart.
        Phone.at(c, 4);
        Phone.tap(Phone.DOWN);
        MenuTest.key(c, Phone.FIRE, 5);
        MenuTest.key(c, Phone.SOFT_LEFT, 9);
        MenuTest.key(c, Phone.FIRE, 10);

        // progress as a campaign level's end leaves it (GameView: setCompletedLevels, statPoints += ...)
        c.setCompletedLevels(3);
        // Each value differs from the zeros that restart sets, so each equality checked later
        // proves a real load.
        GameCanvas.statPoints = 9;
        MenuTest.set(GameCanvas.class, "attackStat", 14);
        MenuTest.set(GameCanvas.class, "healingStat", 21);
        MenuTest.open(c, 21, 11);
        // After picking item 44, vibration is off and hints are on; vibration is the opposite of
        // the default the reset test expects, so the restart can tell a loaded setting from a
        // default.
        Phone.pick(c, 44);
        assertFalse(c.isVibrate());
        assertTrue(c.isHintsOn());
        MenuTest.key(c, Phone.SOFT_RIGHT, 10);
        MenuTest.open(c, 13, 5);
        Phone.tap(Phone.SOFT_LEFT);
        Thread loop = (Thread) Phone.get(c, "thread"); // its run() holds its own lock: no join()
        // Polls every 50 ms for up to ten seconds and stops early once the loop thread has died.
        for (long end = System.currentTimeMillis() + 10000; loop.isAlive() && System.currentTimeMillis() < end;) {
            Phone.sleep(50);
        }
        assertFalse("the game closed", loop.isAlive() || GameCanvas.activeOf(c));

        GameCanvas r = restart(c);
        assertEquals("levels", 3, r.getCompletedLevels());
        assertEquals("points", 9, GameCanvas.statPoints);
        assertEquals("attack", 14, Phone.getInt(GameCanvas.class, "attackStat"));
        assertEquals("healing", 21, Phone.getInt(GameCanvas.class, "healingStat"));
        assertFalse("vibration", r.isVibrate());
        assertTrue("hints", r.isHintsOn());
        assertEquals("language", 1, CharCodec.getLanguage());
        // With a language already saved, the start skips the language list: the canvas is loading
        // towards the menus and its pending state is not 4.
        assertTrue("no language list: loads for the menus", ((Boolean) Phone.get(r, "loading")).booleanValue()
                && Phone.getInt(r, "pendingState") != 4);
    }

    @Test
    public void b_recordsOfAnotherVersionAreReset() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        // Depends on a_ having run first and closed the game.
        assertFalse("runs after the game closed", GameCanvas.activeOf(c));
        // version() reads the first four bytes as the int 11, not the 12 the game writes, so both
        // stores look like records of another version.
        byte[] old = {0, 0, 0, 11, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        for (int i = 0; i < 2; i++) {
            // The stores are opened without being created, so both must exist from the first
            // test's save.
            RecordStore rs = RecordStore.openRecordStore(i == 0 ? "Wol_data" : "Wol_sett", false);
            rs.setRecord(1, old, 0, old.length);
            rs.closeRecordStore();
        }
        GameCanvas r = restart(c);
        // A reset means zero levels and points, vibration back on, and the language list shown
        // again on start.
        assertEquals("levels", 0, r.getCompletedLevels());
        assertEquals("points", 0, GameCanvas.statPoints);
        assertTrue("vibration", r.isVibrate());
        assertTrue("hints", r.isHintsOn());
        assertEquals("language list again", 4, Phone.getInt(r, "pendingState"));
        // The reset also rewrites record 1 of each store with the current version stamp.
        assertEquals("progress rewritten", 12, version("Wol_data"));
        assertEquals("settings rewritten", 12, version("Wol_sett"));
    }
}
