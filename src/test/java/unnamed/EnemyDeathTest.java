package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A killed enemy dies and leaves its pool even when the hero walks on into him (no ride on a dying enemy). */
@RunWith(PhoneRunner.class)
public class EnemyDeathTest {
    private static int get(Object o, String f) {
        return Phone.getInt(o, f);
    }

    private static void ticks(int n) {
        long t = 0, end = System.currentTimeMillis() + 10000;
        for (; n >= 0 && System.currentTimeMillis() < end; Phone.sleep(5)) {
            if (((Long) Phone.get(GameCanvas.class, "elapsedTicks")).longValue() != t) {
                t = ((Long) Phone.get(GameCanvas.class, "elapsedTicks")).longValue();
                n--;
            }
        }
    }

    private static void key(int key) {
        GameCanvas.getInstance().keyPressed(key);
        ticks(2);
        GameCanvas.getInstance().keyReleased(key);
        ticks(1);
    }

    private static void at(Object o, String f, int v) {
        for (long end = System.currentTimeMillis() + 30000; get(o, f) != v && System.currentTimeMillis() < end; Phone.sleep(50)) {
        }
        assertEquals(f, v, get(o, f));
        ticks(2);
    }

    private static void pick(GameCanvas c, int item) {
        for (int i = 0; i < 8 && GameCanvas.getSelectedItem((short[]) Phone.get(c, "menuItems")) != item; i++) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
    }

    @Test
    public void killedEnemyIsRemovedThoughTheHeroWalksIntoHim() {
        GameCanvas c = Phone.start();
        at(c, "state", 4); // first run: language, sound no, title
        key(Phone.FIRE);
        at(c, "state", 5);
        key(Phone.SOFT_RIGHT);
        at(c, "state", 9);
        key(Phone.FIRE);
        at(c, "state", 10);
        c.setDifficulty(2); // Continue to level 3, the alarm level
        pick(c, 54);
        at(c, "state", 19);
        pick(c, 18);
        at(c, "mode", 2);
        GameView v = (GameView) Phone.get(c, "menu");
        for (long end = System.currentTimeMillis() + 30000; get(v, "state") != 6 && System.currentTimeMillis() < end; ticks(2)) {
            key(get(c, "hudLeftMode") == 4096 ? Phone.SOFT_RIGHT : Phone.FIRE);
        }
        Sprite e = v.units[0];
        assertEquals("a chase enemy", -3, e.stateCode);
        ticks(42); // the hero's ride cooldown (4 s) runs out
        Character hero = v.player;
        hero.posY = e.posY;
        hero.posX = e.posX + (30 << 16);
        hero.direction = 1;
        e.direction = 1;
        key(Phone.FIRE); // from behind: killed at once, and turned to face the hero
        assertEquals("killed", 0, e.energy);
        c.keyPressed(Phone.LEFT); // walks on into him
        for (int i = 0; i < 40 && e.stateCode == -3; i++) {
            ticks(1);
        }
        c.keyReleased(Phone.LEFT);
        assertEquals("removed", -128, e.stateCode);
    }
}
