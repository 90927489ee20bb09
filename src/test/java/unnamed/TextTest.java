/*
 * Checks the game's text handling on a running phone. It covers switching languages through the
 * options menus, and version substitution in the About text. It also checks wrapping into a short
 * array of line offsets, pixel-exact anchoring of drawn text, and CharCodec's language rules. Most
 * tests first reach the main menu by pressing whatever key the polled state needs. They then drive
 * menus through choose, which waits for the wanted menu title before moving the selection. Drawing
 * is checked by rendering into off-screen images and comparing their pixel arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 5: the texts, languages and font (CharCodec, TextBuffer) of the running game. */
@RunWith(PhoneRunner.class)
public class TextTest {
    /**
     * 124 is the character code of '|', handed to wrapText as the break character.
     */
    private static final short BAR = 124;

    /** Job 2: Options > Language switches every text pack to the other language, and the choice is kept. */
    @Test
    public void optionsLanguageSwitchesEveryTextAndKeepsTheChoice() {
        GameCanvas canvas = toMainMenu();
        int before = CharCodec.getLanguage();
        String[] was = texts();
        // Taken before browsing, to show this text changes as soon as down moves to another
        // language, before anything is confirmed.
        String title = text(45);
        openLanguageList(canvas);
        Phone.press(Phone.DOWN);
        assertFalse("the list's title follows the browsed language", title.equals(text(45)));
        Phone.press(Phone.FIRE);
        assertTrue("back in options", await(canvas, 11));
        int now = CharCodec.getLanguage();
        assertTrue("another language", now != before);
        assertEquals("kept in the settings", now, Phone.getInt(canvas, "language"));
        String[] is = texts();
        assertFalse("menu title (pack 1)", is[17].equals(was[17]));
        assertFalse("level name (pack 2)", is[73].equals(was[73]));
        // Down then fire brings back the first language only because the list holds two languages,
        // as validLanguage(2) returning -1 shows further down.
        openLanguageList(canvas);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(await(canvas, 11));
        assertEquals(before, Phone.getInt(canvas, "language"));
        assertArrayEquals("switching back restores every text", was, texts());
    }

    /** Job 4: About shows text 26 with the descriptor's MIDlet-Version on its own line. */
    @Test
    public void aboutShowsTheDescriptorsVersion() {
        GameCanvas canvas = toMainMenu();
        choose(canvas, 17, 20);
        assertTrue("about", await(canvas, 13));
        // CharCodec.app is the MIDlet, so this reads the same descriptor value the About text
        // substitutes.
        String version = CharCodec.app.getAppProperty("MIDlet-Version");
        assertNotNull("MIDlet-Version", version);
        String shown = Phone.get(GameCanvas.class, "currentText").toString();
        // lineStarts holds the wrap of the shown text, so lines[2] to lines[3] span its second
        // line, including the bar at its end.
        short[] lines = (short[]) Phone.get(GameCanvas.class, "lineStarts");
        assertEquals(shown, "Version " + version + "|", shown.substring(lines[2], lines[3]));
        // Only \0 has an argument here, so \1 is kept as written.
        assertEquals("a backslash before a letter with no argument stays as written", "v2 \\1 \\A",
                new TextBuffer("v\\0 \\1 \\A").substitute("2").toString());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", await(canvas, 10));
    }

    /** Wrapping: '|' forces a break, a blank ends a full line, else the last blank or a hard cut; the array's layout. */
    @Test
    public void wrapBreaksAtBarsAndBlanksWithinTheWidth() {
        toMainMenu();
        // Layout: the line count, then count + 1 offsets (each line's start plus the last line's
        // end), then 124. Empty text still yields one empty line. "ab|cd" gives lines starting at
        // 0 and 3, ending at 5.
        assertEquals("[1, 0, 0, 124]", wrap("", 100));
        assertEquals("[2, 0, 3, 5, 124]", wrap("ab|cd", 100));
        // The width exactly fits "ab cd", so the blank after cd overflows and ends the line. Lines
        // start at 0 and 6, then the bar at 8 starts a third line at 9, and the text ends at 11.
        assertEquals("overflowing blank", "[3, 0, 6, 9, 11, 124]", wrap("ab cd ef|gh", width("ab cd")));
        // One pixel short of "ab cde", so the line falls back to the last blank and "cdef" starts
        // at 3.
        assertEquals("back to the last blank", "[2, 0, 3, 7, 124]", wrap("ab cdef", width("ab cde") - 1));
        // With no blank at all, the line is cut after the four characters that fit.
        assertEquals("hard cut", "[2, 0, 4, 6, 124]", wrap("abcdef", width("abcd")));
        // 255 entries are ample for this text; wrapText writes into the array given and returns
        // it.
        short[] into = new short[255];
        assertSame("fills the caller's array", into, CharCodec.wrapText(new TextBuffer("ab|cd"), into, 100, BAR));
        assertEquals(5, into[3]);
        // widths: glyph advances add up; 8-bit codes above 127 decode to their glyph; a missing glyph is a blank
        assertEquals(width("ab"), width("a") + width("b"));
        int e = CharCodec.getTextWidth(new TextBuffer(4, 0).appendText("\u00e9"));
        assertEquals(e, width("\u00e9"));
        assertTrue(e != width(" "));
        assertEquals(width(" "), CharCodec.getTextWidth(new TextBuffer(4, 0).appendText("\u4e00")));
        // long2 alone is three copies of long1, well past the initial 100, so append must grow the
        // buffer; the string compare proves nothing was lost.
        String long1 = "a text longer than the buffer's first size, as a long item name and its message make, ";
        String long2 = long1 + long1 + long1;
        assertEquals("the buffer grows", long2 + long1,
                new TextBuffer(100, 0).appendText(long2).append(new TextBuffer(long1)).toString());
        // A soft hyphen inside a line adds no width, but one at the end is drawn and widens the
        // text.
        assertEquals("soft hyphen only shows at the end", width("ab"), width("a\u00adb"));
        assertTrue(width("a\u00ad") > width("a"));
    }

    /** Anchors: drawText moves the point by the text's width and the font's height; drawLines stacks and centres lines. */
    @Test
    public void anchorsPlaceTextAndLinesAroundThePoint() {
        toMainMenu();
        TextBuffer t = new TextBuffer("Wq");
        int w = CharCodec.getTextWidth(t);
        int h = CharCodec.getFontHeight();
        int ascent = Phone.getInt(Phone.get(CharCodec.class, "font"), "ascent");
        // Reference shot with the top-left at (40, 20). Each other anchor is given a point moved
        // back by the same amount, so the pixels must match, e.g. RIGHT at 40 + w.
        int[] top = shot(t, null, 0, 0, 40, 20, Graphics.LEFT | Graphics.TOP);
        int ink = 0;
        for (int i = 0; i < top.length; i++) {
            // top[0] is the black corner, so counting pixels that differ from it proves glyphs
            // were drawn.
            ink += top[i] != top[0] ? 1 : 0;
        }
        assertTrue("glyphs drawn", ink > 10);
        assertArrayEquals("right", top, shot(t, null, 0, 0, 40 + w, 20, Graphics.RIGHT | Graphics.TOP));
        assertArrayEquals("hcenter", top, shot(t, null, 0, 0, 40 + w / 2, 20, Graphics.HCENTER | Graphics.TOP));
        assertArrayEquals("bottom", top, shot(t, null, 0, 0, 40, 20 + h, Graphics.LEFT | Graphics.BOTTOM));
        assertArrayEquals("baseline", top, shot(t, null, 0, 0, 40, 20 + ascent, Graphics.LEFT | Graphics.BASELINE));
        // drawText leaves y unchanged for VCENTER, so it draws as TOP would.
        assertArrayEquals("vcenter is moved by the caller", top, shot(t, null, 0, 0, 40, 20, Graphics.LEFT | Graphics.VCENTER));
        TextBuffer two = new TextBuffer("ab|cd");
        short[] lines = CharCodec.wrapText(two, null, 100, BAR);
        // The block is 2h minus one line spacing tall, and VCENTER at 30 moves the top up by half
        // of that. For example, h = 12 and spacing 2 give y = 30 - 11 = 19.
        int y = 30 - (2 * h - CharCodec.getLineSpacing()) / 2;
        int[] ab = shot(new TextBuffer("ab"), null, 0, 0, 60, y, Graphics.HCENTER | Graphics.TOP);
        int[] cd = shot(new TextBuffer("cd"), null, 0, 0, 60, y + h, Graphics.HCENTER | Graphics.TOP);
        int[] both = new int[ab.length];
        for (int i = 0; i < both.length; i++) {
            // OR over the shared black background combines the ink of both lines into one expected
            // image.
            both[i] = ab[i] | cd[i];
        }
        // first = 1 and count = 2 draw both lines; the bar is not drawn, or the compare would
        // fail.
        assertArrayEquals("centred block, bar not drawn", both, shot(two, lines, 1, 2, 60, 30, Graphics.HCENTER | Graphics.VCENTER));
        // Anchor 20 is LEFT | TOP (4 + 16); first = 2 starts the window at the second line, so
        // only "cd" appears.
        assertArrayEquals("scroll window from line 2", shot(new TextBuffer("cd"), null, 0, 0, 5, 5, 20), shot(two, lines, 2, 1, 5, 5, 20));
        // BOTTOM lifts the block by its full height, 2h minus the spacing.
        assertArrayEquals("bottom of the block", shot(two, lines, 1, 2, 5, 5, 20),
                shot(two, lines, 1, 2, 5, 5 + 2 * h - CharCodec.getLineSpacing(), Graphics.LEFT | Graphics.BOTTOM));
    }

    /** Languages: header rules, a switch reloads every loaded pack (pack 3 too), and leaving the list restores the kept one. */
    @Test
    public void languageSwitchReloadsLoadedPacksAndBackKeepsTheSavedOne() {
        GameCanvas canvas = toMainMenu();
        int lang = CharCodec.getLanguage();
        String[] was = texts();
        openLanguageList(canvas);
        Phone.press(Phone.DOWN);
        assertTrue("browsing switches live", CharCodec.getLanguage() != lang);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(await(canvas, 11));
        assertEquals("back restores the kept language", lang, CharCodec.getLanguage());
        assertArrayEquals(was, texts());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(await(canvas, 10));

        // -1, meaning no saved language, is passed through unchanged; 2 is out of range with two
        // languages, so it also gives -1.
        assertEquals("no saved language: the list comes first", -1, CharCodec.validLanguage(-1));
        assertEquals(1, CharCodec.validLanguage(1));
        assertEquals(-1, CharCodec.validLanguage(2));
        assertEquals("English", CharCodec.getLanguageName(0, null).toString());
        assertEquals("Fran\u00e7ais", CharCodec.getLanguageName(1, null).toString());
        // Text 137 lies in pack 3, outside the 0..130 covered by texts(), so pack 3 is loaded
        // explicitly.
        CharCodec.loadTextPack(3);
        String back = text(137);
        // Both out-of-range calls must leave the language untouched.
        CharCodec.setLanguage(2);
        CharCodec.setLanguage(-1);
        assertEquals("out of range is ignored", lang, CharCodec.getLanguage());
        // 1 - lang flips between languages 0 and 1.
        CharCodec.setLanguage(1 - lang);
        assertFalse("pack 3 reloaded", back.equals(text(137)));
        assertEquals("names don't follow the packs", "English", CharCodec.getLanguageName(0, null).toString());
        CharCodec.setLanguage(lang);
        assertEquals(back, text(137));
        assertArrayEquals(was, texts());
        // getText fills a reused buffer in place (GameCanvas draws its tempText); bad ids give an empty text
        TextBuffer reuse = new TextBuffer(100, 0).appendText("left over");
        // The buffer's left-over content is replaced, not appended to.
        assertSame(reuse, CharCodec.getText(17, reuse));
        assertEquals(was[17], reuse.toString());
        // Ids below 0 or past the table give an empty text instead of throwing.
        assertEquals(0, CharCodec.getText(-1, null).getLength());
        assertEquals(0, CharCodec.getText(999, null).getLength());
        // the version marker: \0 is the argument, \\ one backslash, other escapes stay; 8-bit and 16-bit texts
        assertEquals("aXb", new TextBuffer("a\\0b").substitute("X").toString());
        // A double backslash becomes one backslash, while \x stays as written.
        assertEquals("a\\b \\x", new TextBuffer("a\\\\b \\x").substitute("X").toString());
        assertEquals("V 1.2!", new TextBuffer(100, 0).appendText("V \\0!").substitute("1.2").toString());
        assertEquals("Gu\u00e9rison : 3", new TextBuffer(100, 0).append(new TextBuffer("Gu\u00e9rison")).appendText(" : 3").toString());
    }

    private static String text(int id) {
        return CharCodec.getText(id, null).toString();
    }

    /** Texts 0..130 (packs 1 and 2) in the current language. */
    private static String[] texts() {
        String[] all = new String[131];
        for (int id = 0; id < all.length; id++) {
            all[id] = text(id);
        }
        return all;
    }

    private static int width(String s) {
        return CharCodec.getTextWidth(new TextBuffer(s));
    }

    private static String wrap(String s, int width) {
        return java.util.Arrays.toString(CharCodec.wrapText(new TextBuffer(s), null, width, BAR));
    }

    /** Pixels of a text drawn on a black 120x60 image (drawLines when lines != null); the canvas is locked so its paint can't rebind the Graphics. */
    private static int[] shot(TextBuffer t, short[] lines, int first, int count, int x, int y, int anchor) {
        // A black fill makes any lit pixel ink, and the fixed size keeps every shot's array
        // comparable.
        Image img = Image.createImage(120, 60);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 60);
        synchronized (GameCanvas.getInstance()) {
            CharCodec.setGraphics(g);
            if (lines == null) {
                CharCodec.drawText(t, x, y, anchor);
            } else {
                CharCodec.drawLines(t, lines, first, count, x, y, anchor);
            }
        }
        int[] rgb = new int[120 * 60];
        // With scan length 120 the copy runs row by row, so pixel (x, y) lands at y * 120 + x.
        img.getRGB(rgb, 0, 120, 0, 0, 120, 60);
        return rgb;
    }

    private static boolean await(GameCanvas canvas, int state) {
        // The extra 300 ms lets the new state finish building its menu before the next key
        // arrives.
        boolean reached = Phone.waitState(canvas, state, 10000);
        Phone.sleep(300);
        return reached;
    }

    /** From wherever the game is (first run included) to the main menu, by keys; sound answered no. */
    private static GameCanvas toMainMenu() {
        GameCanvas canvas = Phone.start();
        // Polls every 100 ms for up to 40 s, pressing the key each state needs until the main menu
        // (10) appears.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Phone.sleep(100)) {
            int state = Phone.getInt(canvas, "state");
            if (state == 10) {
                Phone.sleep(300);
                return canvas;
            } else if (state == 9 || state == 4 && !((Boolean) Phone.get(canvas, "loading")).booleanValue()) {
                Phone.press(Phone.FIRE);
            } else if (state == 5 || state > 10) {
                // The sound question is answered no, and any state above 10 is backed out of with
                // the right soft key.
                Phone.press(Phone.SOFT_RIGHT);
            }
        }
        fail("main menu not reached");
        return null;
    }

    /** Options (from the main menu or already there) > Language. */
    private static void openLanguageList(GameCanvas canvas) {
        // Options is entered first only from the main menu; otherwise the caller must already be
        // in options (11).
        if (Phone.getInt(canvas, "state") == 10) {
            choose(canvas, 17, 21);
            assertTrue("options", await(canvas, 11));
        }
        choose(canvas, 21, 45);
        assertTrue("language list", await(canvas, 12));
    }

    /** Moves the selection of the menu titled title down to the item and confirms it (once the state has built its menu). */
    private static void choose(GameCanvas canvas, int title, int item) {
        short[] menu = (short[]) Phone.get(canvas, "menuItems");
        // Re-reads the field every 100 ms for up to 5 s, since after a state change it can hold a
        // new array with another title.
        for (int i = 0; i < 50 && menu[1] != title; i++, Phone.sleep(100)) {
            menu = (short[]) Phone.get(canvas, "menuItems");
        }
        // At most one press per item; the array is not re-read, so this relies on the key handling
        // updating it in place.
        for (int i = 0; i < menu[0] && GameCanvas.getSelectedItem(menu) != item; i++) {
            Phone.press(Phone.DOWN);
        }
        // Fails if the item is not in this menu.
        assertEquals(item, GameCanvas.getSelectedItem(menu));
        Phone.press(Phone.FIRE);
    }
}
