/*
 * Checks first-start loading and title music, the loading of each level and of the menus, the
 * decoding of each resource id, and which animations each load mask brings in. It also checks that
 * drawing and hit boxes mirror for left-facing actors. Every test works on the one running canvas
 * and its SpriteRenderer engine. Test a only passes on a fresh run, since the language list (state
 * 4) appears only before the first-run questions are answered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Job 1's loading and sound, and the shipped resource files as SpriteRenderer reads them (issue 6). */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceTest {
    /**
     * The mask for the menu animation groups; the finally block in c reloads it, so the menus keep
     * their frames once the loop resumes.
     */
    static final int MENU_MASK = 16400;





    static Object sound(int index) {
        // sounds is a static array in SpriteRenderer indexed by sound number; each entry has a
        // private playing flag that shows whether the tone player is running it.
        return ((Object[]) Phone.get(SpriteRenderer.class, "sounds"))[index];
    }

    static boolean playing(int index) {
        return ((Boolean) Phone.get(sound(index), "playing")).booleanValue();
    }

    /** The level now in GameCanvas loads to 100%, starts on a key, and the game loop keeps ticking and painting. */
    static void loadAndStart(GameCanvas c, int level) {
        for (long end = System.currentTimeMillis() + 5000; Phone.getInt(c, "mode") != 2
                && System.currentTimeMillis() < end; Phone.sleep(20)) {
        }
        assertEquals(level, c.getLevel());
        Object view = Phone.get(c, "view");
        // GameView raises loadStep over several ticks until it reaches 100; only then does FIRE
        // start play.
        for (long end = System.currentTimeMillis() + 20000; Phone.getInt(view, "loadStep") != 100
                && System.currentTimeMillis() < end; Phone.sleep(50)) {
        }
        assertEquals("level " + level + " loaded", 100, Phone.getInt(view, "loadStep"));
        Phone.tap(Phone.FIRE);
        assertTrue("level " + level + " started", ((GameView) view).isLoaded());
        Object loop = Phone.get(c, "thread");
        // lastTime on the loop thread object must move within 800 ms, which proves that ticks go
        // on after the start and not just that loading finished.
        long tick = ((Long) Phone.get(loop, "lastTime")).longValue();
        Phone.sleep(800);
        assertTrue("level " + level + " keeps running", ((Long) Phone.get(loop, "lastTime")).longValue() > tick);
    }

    /** Job 1: the menu loader fills on the first start (after the language list); with sound on, the title loops its music until the menu. */
    @Test
    public void a_firstStartLoadsTheMenusAndPlaysTheTitleMusic() {
        GameCanvas c = Phone.start();
        Phone.at(c, 4);
        Phone.tap(Phone.FIRE);
        Phone.at(c, 5);
        assertEquals("menu loader done", 100, Phone.getInt(c, "loadProgress"));
        // SOFT_LEFT answers yes to sound, the opposite of Phone.mainMenu, so the title screen
        // (state 9) plays sound 10. Leaving it for the menu stops the tone and sets playingSound
        // to -1.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.at(c, 9);
        assertTrue("sound on", SpriteRenderer.isSoundEnabled());
        assertEquals("title music", 10, SpriteRenderer.playingSound);
        assertTrue("played by the tone player", playing(10));
        Phone.tap(Phone.FIRE);
        Phone.at(c, 10);
        assertFalse("stopped in the menu", playing(10));
        assertEquals(-1, SpriteRenderer.playingSound);
    }

    /** Job 1: each level's loader reaches 100% (the first through level select), and the menu loader after it. */
    @Test
    public void b_everyLevelLoadsAndTheMenusReload() throws Exception {
        GameCanvas c = Phone.start();
        Phone.at(c, 10);
        // All levels are unlocked so level 0 can be started through the menus; each later level is
        // started by writing the private level field and forcing mode 2.
        c.setCompletedLevels(GameView.levelCount() + 1);
        Phone.pick(c, 54);
        Phone.at(c, 19);
        Phone.pick(c, 49);
        Phone.at(c, 15);
        Phone.pick(c, 73);
        loadAndStart(c, 0);
        Field level = GameCanvas.class.getDeclaredField("level");
        level.setAccessible(true);
        for (int l = 1; l < GameView.levelCount(); l++) {
            // The loop is paused and settled before the level changes, so no tick sees it mid-run;
            // setMode(2, -1) then loads the view for the new level.
            c.pause();
            Phone.settle(c);
            level.setInt(c, l);
            c.setMode(2, -1);
            c.resume();
            loadAndStart(c, l);
        }
        c.pause();
        Phone.settle(c);
        // Returning to mode 1 reruns the menu loader, whose loadProgress must reach 100 again.
        c.setMode(1, -1);
        c.resume();
        Phone.at(c, 10);
        assertEquals("menu loader done", 100, Phone.getInt(c, "loadProgress"));
    }

    /** Every resource id resolves and decodes; each load mask brings every animation it plays, with its boxes. */
    @Test
    public void c_shippedFilesLoadAndEachGroupMaskSelectsItsAnimations() throws Exception {
        GameCanvas c = Phone.start();
        SpriteRenderer sp = GameCanvas.getEngine();
        for (int id = 0; id < 49; id++) {
            InputStream in = sp.openResource(id);
            assertNotNull("resource " + id, in);
            in.close();
        }
        assertEquals("tileset: 8 tiles of 16 px a row", 128, sp.loadImage(0).getWidth());
        for (int i = 0; i < TypeCodes.imageIds.length; i++) {
            assertNotNull("image " + TypeCodes.imageIds[i], sp.loadImage(TypeCodes.imageIds[i]));
        }
        // One spare byte lets read show that the file ends at 60 bytes, 3 per colour for 20
        // colours, instead of just filling the buffer.
        byte[] pal = new byte[61];
        InputStream in = sp.openResource(3);
        assertEquals("palette: 20 colours", 60, in.read(pal));
        in.close();
        assertEquals(60, ResourcePaths.resourceSizes[3]);
        for (int i = 0; i < FrameIds.soundIds.length; i++) {
            assertNotNull("tone " + i, sound(i));
        }
        int[][] levels = (int[][]) Phone.get(GameView.class, "levels");
        short[][] parts = null;
        // loadCommands replaces the frame data that ticks and paints use, so the loop stays paused
        // until finally has restored the menu mask.
        c.pause();
        Phone.settle(c);
        try {
            assertTrue("sprite table", sp.loadSpriteTable(sp));
            assertTrue(sp.loadCommands(sp, MENU_MASK));
            int[] menu = {25, 26, 27, 28, 29, 30, 31, 90, 92, 94, 96, 97, 98, 99};
            for (int i = 0; i < menu.length; i++) {
                assertTrue("menu anim " + menu[i], sp.getFrameCount(menu[i]) > 0);
            }
            assertTrue("soft-key icons 0..5", sp.getFrameCount(95) >= 6);
            // Under each level's mask levels[l][6], every id in these tables must have frames;
            // negative ids mark empty slots and are skipped.
            Object[] tables = {LookupTables.heroAnims, LookupTables.crateAnims, LookupTables.gunnerEnemyAnims,
                LookupTables.scorePickupAnims, LookupTables.timePickupAnims, LookupTables.hitSparkAnims, LookupTables.blockSparkAnims,
                LookupTables.hitSparkRightAnims, LookupTables.hitSparkLeftAnims, LookupTables.shotLeftAnims, LookupTables.shotRightAnims,
                LookupTables.throwLeftAnims, LookupTables.throwRightAnims, LookupTables.downBeamAnims, LookupTables.leftBeamAnims,
                LookupTables.switchAnims, LookupTables.itemBoxAnims, LookupTables.upTrapAnims, LookupTables.upTrapPartAnims,
                LookupTables.leftTrapAnims, LookupTables.leftTrapPartAnims, LookupTables.backdropAnims, LookupTables.chaseEnemyAnims,
                // the HUD, the soft keys and scroll arrows, and the boss's raw ids (every level ships them all)
                new short[] {21, 22, 23, 24, 53, 90, 92, 95, 96, 97, 1, 2, 3, 4, 5, 6, 7, 10, 11, 14, 15, 16}};
            // Each of these animations must hold a box in at least one frame when tested with
            // flags 2, right-facing as in test d, so every frame is tried.
            short[] strikes = {LookupTables.heroAnims[22], LookupTables.heroAnims[23], LookupTables.heroAnims[24],
                LookupTables.heroAnims[25], LookupTables.heroAnims[26], LookupTables.heroAnims[27],
                LookupTables.chaseEnemyAnims[9], LookupTables.chaseEnemyAnims[10], LookupTables.chaseEnemyAnims[11],
                LookupTables.gunnerEnemyAnims[9], LookupTables.gunnerEnemyAnims[10], LookupTables.gunnerEnemyAnims[11], 4, 2, 16};
            int[] box = new int[4];
            for (int l = 0; l < levels.length; l++) {
                assertTrue(sp.loadCommands(sp, levels[l][6]));
                for (int t = 0; t < tables.length; t++) {
                    short[] ids = (short[]) tables[t];
                    for (int k = 0; k < ids.length; k++) {
                        assertTrue("level " + l + " anim " + ids[k], ids[k] < 0 || sp.getFrameCount(ids[k]) > 0);
                    }
                }
                for (int s = 0; s < strikes.length; s++) {
                    boolean found = false;
                    for (int f = 0; f < sp.getFrameCount(strikes[s]); f++) {
                        found |= SpriteRenderer.findBox(box, strikes[s], f, 2);
                    }
                    assertTrue("level " + l + " strike box in anim " + strikes[s], found);
                }
                assertTrue("switch box", SpriteRenderer.getBox(box, LookupTables.switchAnims[0]));
                // Record 35 must stay null under every level mask; after a load with mask 1 << 4,
                // record 25 is null, so a load drops groups outside its mask rather than adding to
                // the current ones.
                parts = (short[][]) Phone.get(sp, "frameParts");
                assertNull("unused record stays out", parts[35]);
            }
            assertTrue(sp.loadCommands(sp, 1 << 4));
            parts = (short[][]) Phone.get(sp, "frameParts");
            assertNull("a load drops the groups outside its mask", parts[25]);
        } finally {
            sp.loadCommands(sp, MENU_MASK);
            c.resume();
        }
    }

    /** A left-facing actor (mode 8) is drawn and hit-tested as the mirror of the right-facing one (mode 2) about x. */
    @Test
    public void d_drawingAndBoxesMirrorForLeftFacing() {
        SpriteRenderer sp = GameCanvas.getEngine();
        int[] right = new int[4];
        int[] left = new int[4];
        // Flags 8 mirror a box's x about the anchor: a right box at x 5 with width 10 (covering 5
        // to 15) becomes x -15 (covering -15 to -5), while y, width and height stay the same.
        // Frame 0 has no box, and findBox leaves the width at 0.
        int strike = LookupTables.heroAnims[22];
        assertTrue(SpriteRenderer.findBox(right, strike, 1, 2));
        assertTrue(SpriteRenderer.findBox(left, strike, 1, 8));
        assertTrue("the strike is in front when facing right", right[0] >= 0);
        assertEquals("and mirrored in front when facing left", -(right[0] + right[2]), left[0]);
        for (int i = 1; i < 4; i++) {
            assertEquals(right[i], left[i]);
        }
        assertFalse("no box outside the strike frame", SpriteRenderer.findBox(left, strike, 0, 8));
        assertEquals(0, left[2]);

        // The same frame is drawn at x 120 both ways; column x facing right must match column 239
        // - x facing left, so pixel 120 maps to 119. The asymmetry check stops a blank or
        // symmetric row from passing.
        int[] rowRight = drawnRow(sp, 2);
        int[] rowLeft = drawnRow(sp, 8);
        boolean asymmetric = false;
        for (int x = 0; x < 240; x++) {
            assertEquals("column " + x, rowRight[x], rowLeft[239 - x]);
            asymmetric |= rowRight[x] != rowLeft[x];
        }
        assertTrue("the frame is not its own mirror", asymmetric);
    }

    /** Row 12 of the boss health frame (anim 22, drawn right of its anchor) drawn at x 120 with the flags. */
    static int[] drawnRow(SpriteRenderer sp, int flags) {
        // The black fill makes undrawn pixels equal in both images; getRGB then copies only row
        // 12.
        Image img = Image.createImage(240, 20);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 20);
        sp.drawCommands(g, 22, 0, 120, 0, flags);
        int[] row = new int[240];
        img.getRGB(row, 0, 240, 0, 12, 240, 1);
        return row;
    }
}
