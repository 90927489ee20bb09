package unnamed;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet on MicroEmulator's headless device, as the phone does, and drives its keys. */
public final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Starts the game on the phone, once per JVM, and returns the class loader that the phone
     * loaded it with: the game's classes and these tests run in it, as on the device.
     */
    public static synchronized ClassLoader boot() {
        // Headless starts only once per JVM; later runners reuse the running MIDlet. Test classes
        // are on its class path so PhoneRunner can load them through the MIDlet's loader.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--appclasspath", "target/classes" + java.io.File.pathSeparator
                    + "target/test-classes", "com.ea.wolverine.WolverineApp", "--propertiesjad", "wolverine.jad"});
        }
        // Waits up to 10 s (200 × 50 ms). If no MIDlet appears, app() is null and the next line
        // throws.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            sleep(50);
        }
        return app().getClass().getClassLoader();
    }

    /** The running game's canvas. */
    static GameCanvas start() {
        // Same 10 s wait; returns null if the canvas never appears.
        for (int i = 0; i < 200 && GameCanvas.getInstance() == null; i++) {
            sleep(50);
        }
        return GameCanvas.getInstance();
    }

    /** The MIDlet, as the phone's side sees it (only the runner calls this). */
    static MIDlet app() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key on the game's screen, as the phone's key events do. */
    static void press(int key) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(key);
        sleep(250);
        canvas.keyReleased(key);
        sleep(250);
    }

    /** Waits for the tick now running to end: ticks and paints take turns. */
    static void settle(GameCanvas c) {
        // Gives up silently after 10 s.
        for (long end = System.currentTimeMillis() + 10000; GameCanvas.repaintPendingOf(c)
                && System.currentTimeMillis() < end; sleep(5)) {
        }
    }

    /** Presses a key until a tick has taken and handled it, then lets it go. */
    static void tap(int key) {
        GameCanvas c = GameCanvas.getInstance();
        c.keyPressed(key);
        // keyCount back at 0 means a tick took the press. The release is sent only after that, so
        // the press is seen before it is let go.
        for (long end = System.currentTimeMillis() + 10000; getInt(c, "keyCount") != 0
                && System.currentTimeMillis() < end; sleep(5)) {
        }
        settle(c);
        c.keyReleased(key);
    }

    /** Waits for the state, then for the tick that entered it to end (its menu is built). */
    static void at(GameCanvas c, int state) {
        org.junit.Assert.assertTrue("state " + state + " (is " + getInt(c, "state") + ")", waitState(c, state, 20000));
        settle(c);
    }

    /** Moves the shorter way round the current menu to the item and selects it. */
    static void pick(GameCanvas c, int item) {
        short[] menu = (short[]) get(c, "menuItems");
        int down = 0;
        // menu[3] is the selected index. This counts steps down, wrapping, until the item is
        // found. With 6 items, selection 0 and the item at 4: down is 4, and 4 × 2 > 6, so two
        // UPs. An absent item moves nothing and fails the selected check.
        while (down < menu[0] && menu[4 + (menu[3] + down) % menu[0]] != item) {
            down++;
        }
        for (int i = 0; i < Math.min(down, menu[0] - down); i++) {
            tap(down * 2 <= menu[0] ? DOWN : UP);
        }
        org.junit.Assert.assertEquals("selected", item, GameCanvas.getSelectedItem((short[]) get(c, "menuItems")));
        tap(FIRE);
    }

    /** Waits until the game loop has started n more ticks. */
    static void ticks(int n) {
        long end = System.currentTimeMillis() + 10000;
        // Counts changes of the boxed tick value, so several ticks between two polls count as one.
        // It stops after 10 s whatever n is left.
        for (Object t = get(GameCanvas.class, "elapsedTicks"); n > 0 && System.currentTimeMillis() < end; sleep(5)) {
            if (!get(GameCanvas.class, "elapsedTicks").equals(t)) {
                t = get(GameCanvas.class, "elapsedTicks");
                n--;
            }
        }
    }

    /** Holds a key for n ticks, as the phone's key events do. */
    static void hold(int key, int n) {
        GameCanvas.getInstance().keyPressed(key);
        ticks(n);
        GameCanvas.getInstance().keyReleased(key);
        ticks(1);
    }

    /** The main menu; the first call answers the first run (language, sound: no, title). */
    static GameCanvas mainMenu() {
        GameCanvas c = start();
        // On the first run the game stops at the language list (4); on later calls it is already
        // at the main menu (10).
        for (long end = System.currentTimeMillis() + 20000; getInt(c, "state") != 4 && getInt(c, "state") != 10
                && System.currentTimeMillis() < end; sleep(50)) {
        }
        if (getInt(c, "state") == 4) {
            at(c, 4);
            tap(FIRE);
            at(c, 5);
            tap(SOFT_RIGHT);
            at(c, 9);
            tap(FIRE);
        }
        at(c, 10);
        return c;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field of the game object, private ones included. */
    static Object get(Object owner, String name) {
        try {
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            Field f = null;
            // Walks up the superclasses; a field no class declares ends in NoSuchFieldException,
            // wrapped as unchecked.
            for (; f == null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    /** Waits until the canvas reaches the state, or fails after the time limit. */
    static boolean waitState(GameCanvas canvas, int state, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50)) {
            if (getInt(canvas, "state") == state) {
                return true;
            }
        }
        return false;
    }
}
