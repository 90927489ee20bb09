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

    private static void at(Object o, String f, int v) {
        // Polls every 50 ms for up to 30 s, then waits two ticks so the state settles.
        for (long end = System.currentTimeMillis() + 30000; get(o, f) != v && System.currentTimeMillis() < end; Phone.sleep(50)) {
        }
        assertEquals(f, v, get(o, f));
        Phone.ticks(2);
    }

    @Test
    public void killedEnemyIsRemovedThoughTheHeroWalksIntoHim() {
        GameCanvas c = Phone.mainMenu();
        c.setCompletedLevels(2); // Continue to level 3, the alarm level
        Phone.pick(c, 54);
        at(c, "state", 19);
        Phone.pick(c, 18);
        at(c, "mode", 2);
        GameView v = (GameView) Phone.get(c, "view");
        for (long end = System.currentTimeMillis() + 30000; get(v, "state") != 6 && System.currentTimeMillis() < end; Phone.ticks(2)) {
            Phone.hold(get(c, "rightSoftKey") == 4096 ? Phone.SOFT_RIGHT : Phone.FIRE, 2);
        }
        Sprite e = v.units[0];
        assertEquals("a chase enemy", -3, e.typeCode);
        Phone.ticks(42); // the hero's ride cooldown (4 s) runs out
        Character hero = v.player;
        hero.posY = e.posY;
        // The hero is put 30 px to the enemy's right with both facing left, so the hero is behind
        // him.
        hero.posX = e.posX + (30 << 16);
        hero.direction = 1;
        e.direction = 1;
        Phone.hold(Phone.FIRE, 2); // from behind: killed at once, and turned to face the hero
        assertEquals("killed", 0, e.energy);
        // The key stays pressed across the ticks below, so the hero keeps walking until
        // keyReleased.
        c.keyPressed(Phone.LEFT); // walks on into him
        for (int i = 0; i < 40 && e.typeCode == -3; i++) {
            Phone.ticks(1);
        }
        c.keyReleased(Phone.LEFT);
        // -128 is the typeCode of a removed actor.
        assertEquals("removed", -128, e.typeCode);
    }
}
