/*
 * Tests the More games pane in three name-ordered methods. The first two build panes directly and
 * feed keys through recordKey followed by handleInput. They read the pane's private fields back as
 * one space-separated string. The last test drives the running game's own pane, and its confirm
 * ends the MIDlet, which is why it must sort last. Panes are loaded from a bundled resource, and
 * their descriptor properties are answered by a proxy placed on MicroEmulator's static
 * MIDletBridge field. pane() puts the real bridge back once hasMode has read the properties, while
 * the final test leaves its proxy in place to capture platformRequest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Job 11, More games: the pane's key rules, the descriptor properties that fill it, and the link handed to the phone. */
@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    /**
     * These values only need to be distinct, so each assertion can tell which link the pane chose.
     */
    static final String BUY = "http://localhost/wolverine/buy", CAT = "http://localhost/wolverine/catalogue";

    @Test
    public void a_keysBrowseFocusConfirmAndBack() throws Exception {
        // WOLF2 has both links and LOG has only a catalogue link, both in wap mode.
        StoreMenu p = pane("wap", "WOLF2,LOG", "MG_BUYURI_WOLF2", BUY, "MG_CATURI_WOLF2", CAT, "MG_CATURI_LOG", "http://localhost/all");
        p.initialize();
        // The look string reads as: entry, buy shown, catalogue shown, focus (0 buy, 1 catalogue),
        // state. As the assertions show, state 1 asks to confirm and state 2 shows the message.
        assertEquals("WOLF2 shows both buttons, buy focused", "0 true true 0 0", look(p));
        assertEquals("down focuses the catalogue", "0 true true 1 0", key(p, Phone.DOWN));
        assertEquals("up back to buy", "0 true true 0 0", key(p, Phone.UP));
        // Browsing to an entry with no buy link moves focus to the catalogue button.
        assertEquals("right browses to LOG: catalogue only", "1 false true 1 0", key(p, Phone.RIGHT));
        assertEquals("one button: up keeps focus", "1 false true 1 0", key(p, Phone.UP));
        assertEquals("right wraps to the first", "0 true true 0 0", key(p, Phone.RIGHT));
        assertEquals("keypad 4 is left, wrapping to the last", "1 false true 1 0", key(p, '4'));
        assertEquals("fire asks to confirm", "1 false true 1 1", key(p, Phone.FIRE));
        assertEquals("the LOG catalogue link", "http://localhost/all", Phone.get(p, "pendingUrl"));
        // Declining returns to state 0 and keeps both the entry and the focus.
        assertEquals("right soft declines", "1 false true 1 0", key(p, Phone.SOFT_RIGHT));
        key(p, Phone.LEFT);
        // Left from LOG wraps back to WOLF2 with buy focused, and the left soft key confirms the
        // focused button directly, without fire.
        assertEquals("left soft chooses buy", "0 true true 0 1", key(p, Phone.SOFT_LEFT));
        assertEquals(BUY, Phone.get(p, "pendingUrl"));
        // The first right soft key only dismisses the confirm, so the pane stays ready; the second
        // one leaves it.
        key(p, Phone.SOFT_RIGHT);
        assertTrue(p.isReady());
        key(p, Phone.SOFT_RIGHT);
        assertFalse("right soft leaves the pane", p.isReady());
    }

    @Test
    public void b_propertiesDecideProductsAndButtons() throws Exception {
        // Each of these four setups leaves mode 0. Product codes must match exactly, so a
        // lower-case wolf2 is not accepted.
        assertEquals("no MG_Impl", 0, mode(pane(null, "WOLF2", "MG_BUYURI_WOLF2", BUY)));
        assertEquals("unknown MG_Impl", 0, mode(pane("web", "WOLF2", "MG_BUYURI_WOLF2", BUY)));
        assertEquals("no MG_PRODUCTS", 0, mode(pane("wap", null)));
        assertEquals("only unknown codes (exact case)", 0, mode(pane("wap", "GAME9,wolf2")));
        // The unknown GAME9 is skipped, so WOLF2 and LOG become entries 0 and 1. The buy link is
        // padded with blanks to prove it gets trimmed.
        StoreMenu p = pane("wap", "GAME9,WOLF2,LOG", "MG_BUYURI_WOLF2", " " + BUY + " ");
        assertEquals(2, mode(p));
        assertEquals("unknown code skipped", "[0, -1]", Arrays.toString((int[]) Phone.get(p, "productTypes")));
        assertEquals("trimmed", BUY, ((String[]) Phone.get(p, "buyUris"))[0]);
        p.initialize();
        assertEquals("wap without catalogue link: buy only", "0 true false 0 0", look(p));
        // With neither button shown, focus goes to 2 and no left soft key is set, so fire changes
        // nothing.
        assertEquals("wap LOG without link: no button", "1 false false 2 0", key(p, Phone.RIGHT));
        assertNull("no select key", Phone.get(p, "leftSoftKey"));
        assertEquals("nothing to choose", "1 false false 2 0", key(p, Phone.FIRE));

        p = pane("STATIC", "WOLF2", "MG_BUYURI_WOLF2", BUY, "MG_CATURI_WOLF2", CAT);
        // MG_Impl is matched regardless of case, so STATIC gives mode 1.
        assertEquals("case-insensitive", 1, mode(p));
        p.initialize();
        assertEquals("static: catalogue only", "0 false true 1 0", look(p));
        // In static mode, choosing the catalogue shows the message (state 2) instead of asking to
        // confirm a link.
        assertEquals("static catalogue shows the message", "0 false true 1 2", key(p, Phone.FIRE));
        assertEquals("back from the message", "0 false true 1 0", key(p, Phone.SOFT_RIGHT));

        p = pane("wapstatic", "WOLF2", "MG_BUYURI_WOLF2", BUY);
        assertEquals(3, mode(p));
        p.initialize();
        assertEquals("wapstatic: both buttons", "0 true true 0 0", look(p));
        key(p, Phone.DOWN);
        // wapstatic with no catalogue link still shows the catalogue button, which falls back to
        // the message.
        assertEquals("no catalogue link: the message", "0 true true 1 2", key(p, Phone.FIRE));
        p = pane("wapstatic", "WOLF2", "MG_CATURI_WOLF2", CAT);
        p.initialize();
        // Only a catalogue link is given here, so buy is hidden and fire asks to confirm that
        // link.
        assertEquals("wapstatic with a link: catalogue only", "0 false true 1 1", key(p, Phone.FIRE));
        assertEquals(CAT, Phone.get(p, "pendingUrl"));
    }

    /** Last: confirming ends the MIDlet (notifyDestroyed). */
    @Test
    public void z_jobMoreGamesHandsTheLinkToThePhone() throws Exception {
        // Uses the running game's own pane, filled from the MIDlet's real properties with no proxy
        // in place.
        GameCanvas canvas = Phone.mainMenu();
        openMoreGames(canvas);
        StoreMenu p = canvas.pane;
        assertEquals("the product's title", "Sample Game", String.valueOf(Phone.get(p, "titleText")));
        assertEquals("its buttons", "0 true true 0 0", look(p));
        // Right soft returns to the main menu; reopening checks that the pane can be entered a
        // second time.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", Phone.waitState(canvas, 10, 5000));
        openMoreGames(canvas);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Keys are handled on the game loop's tick, not here, so this polls for up to five seconds
        // for the confirm state.
        for (int i = 0; i < 100 && !look(p).equals("0 true true 1 1"); i++) {
            Phone.sleep(50);
        }
        assertEquals("catalogue chosen, asks to confirm", "0 true true 1 1", look(p));
        Vector seen = new Vector();
        // Installs the capturing proxy just before confirming, with mg null so the real properties
        // still answer.
        wrapPhone(null, seen);
        Phone.press(Phone.SOFT_LEFT);
        // Polls for up to five seconds for platformRequest to be reached.
        for (int i = 0; i < 100 && seen.isEmpty(); i++) {
            Phone.sleep(50);
        }
        assertEquals("the phone receives the catalogue link", "[" + CAT + "]", seen.toString());
    }


    private static void openMoreGames(GameCanvas canvas) {
        short[] menu = (short[]) Phone.get(canvas, "menuItems");
        // menu[0] is the item count and menu[4 + menu[3]] the selected item's id. The array is
        // read only once, so the loop relies on key presses updating it in place. It stops at id
        // 23 or after one press per item.
        for (int i = 0; i < menu[0] && menu[4 + menu[3]] != 23; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("More games listed", 23, menu[4 + menu[3]]);
        Phone.press(Phone.FIRE);
        assertTrue("pane open", Phone.waitState(canvas, 18, 5000));
    }

    /**
     * A pane as the loader builds it, after it has read (hasMode) the given descriptor properties: MG_Impl,
     * MG_PRODUCTS, then key/value pairs.
     */
    private static StoreMenu pane(String impl, String products, String... props) throws Exception {
        // Reaching the main menu first ensures canvas.pane exists, since its fonts are borrowed
        // below.
        GameCanvas canvas = Phone.mainMenu();
        // Hashtable rejects null values, hence the null checks. props must come in key/value
        // pairs, or props[i + 1] runs past the end.
        Hashtable mg = new Hashtable();
        if (impl != null) {
            mg.put("MG_Impl", impl);
        }
        if (products != null) {
            mg.put("MG_PRODUCTS", products);
        }
        for (int i = 0; i < props.length; i += 2) {
            mg.put(props[i], props[i + 1]);
        }
        // A fresh instance, so these tests leave the game's own pane untouched.
        StoreMenu p = new FillLayer(canvas, canvas.getWidth(), canvas.getHeight());
        // Copies the whole /moregames resource into memory byte by byte, because loadData takes
        // one complete array.
        InputStream in = StoreTest.class.getResourceAsStream("/moregames");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            data.write(b);
        }
        p.loadData(data.toByteArray());
        p.setFonts((Object[]) Phone.get(canvas.pane, "fonts"));
        CharCodec.loadTextPack(3);
        // Only hasMode sees the proxy. The finally restores the real phone even if hasMode throws,
        // so the game and later tests keep it.
        Object phone = wrapPhone(mg, null);
        try {
            p.hasMode();
        } finally {
            bridge().set(null, phone);
        }
        return p;
    }

    /** The phone's side of the MIDlet API: MicroEmulator's MIDletBridge, as the game's MIDlet class sees it. */
    private static Field bridge() throws Exception {
        // Loaded through MIDlet's class loader so the field is the one the game's MIDlet class
        // uses, not a copy in the test's loader. The field is static, hence the null receiver in
        // get and set.
        Field f = Class.forName("org.microemu.MIDletBridge", true, MIDlet.class.getClassLoader()).getDeclaredField("emulator");
        f.setAccessible(true);
        return f;
    }

    /**
     * Puts a stand-in in front of the phone that answers the MG_ properties from mg (if given), notes in seen (if
     * given) each link handed to platformRequest, and passes everything on to the phone, which it returns.
     */
    private static Object wrapPhone(final Hashtable mg, final Vector seen) throws Exception {
        Field f = bridge();
        final Object phone = f.get(null);
        // Proxy needs the field's declared type to be an interface; the handler forwards each call
        // to the saved phone by reflection.
        f.set(null, Proxy.newProxyInstance(f.getType().getClassLoader(), new Class[] {f.getType()}, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] a) throws Throwable {
                // An MG_ key that is missing from mg returns null, hiding the phone's own value,
                // so a test can simulate an absent property.
                if (mg != null && m.getName().equals("getAppProperty") && ((String) a[0]).startsWith("MG_")) {
                    return mg.get(a[0]);
                }
                // The link is noted before the call is forwarded, so it is recorded even if the
                // phone's call then fails.
                if (seen != null && m.getName().equals("platformRequest")) {
                    seen.addElement(a[0]);
                }
                return m.invoke(phone, a);
            }
        }));
        // The real phone is returned so the caller can put it back.
        return phone;
    }

    /** 0: no More games item; 1 static, 2 wap, 3 wapstatic. */
    private static int mode(StoreMenu p) {
        return Phone.getInt(p, "mode");
    }

    /** selected entry, buy shown, catalogue shown, focus, pane state. */
    private static String look(StoreMenu p) {
        // Example: "1 false true 1 0" means entry 1, no buy button, catalogue shown, focus on the
        // catalogue, state 0.
        return Phone.getInt(p, "selectedIndex") + " " + Phone.get(p, "buyEnabled") + " " + Phone.get(p, "catEnabled") + " "
                + Phone.getInt(p, "focus") + " " + Phone.getInt(p, "state");
    }

    /** One key as the canvas passes it on: recordKey, then handleInput on the next tick. */
    private static String key(StoreMenu p, int keyCode) {
        // Both steps run synchronously on the test thread, so the look afterwards reflects this
        // key alone.
        p.recordKey(keyCode);
        p.handleInput();
        return look(p);
    }
}
