package unnamed;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet on MicroEmulator's headless device, as the phone does, and drives its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Starts the game once per test run; later calls return the running canvas. */
    static synchronized GameCanvas start() {
        if (!started) {
            Headless.main(new String[] {"--appclassloader", "system", "com.ea.wolverine.WolverineApp",
                    "--propertiesjad", "wolverine.jad"});
            started = true;
        }
        for (int i = 0; i < 200 && GameCanvas.getInstance() == null; i++) {
            sleep(50);
        }
        return GameCanvas.getInstance();
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    static MIDlet app() {
        return midlet().midlet;
    }

    static void press(int key) {
        DisplayAccess display = midlet().getDisplayAccess();
        display.keyPressed(key);
        sleep(250);
        display.keyReleased(key);
        sleep(250);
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
