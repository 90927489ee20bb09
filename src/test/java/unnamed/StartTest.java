/*
 * Follows a first start by polling the canvas's state field and pressing keys. Fire confirms the
 * language list (4), the left soft key answers the sound question (5), the splashes and title
 * play, and fire then leads into the main menu (10).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the first start goes language, sound question, three splashes, title, main menu. */
@RunWith(PhoneRunner.class)
public class StartTest {
    @Test
    public void firstRunGoesThroughLanguageSoundSplashesAndTitleToTheMainMenu() {
        GameCanvas canvas = Phone.start();
        assertTrue("language list", Phone.waitState(canvas, 4, 20000));
        Phone.press(Phone.FIRE);
        assertTrue("sound question", Phone.waitState(canvas, 5, 20000));
        Phone.press(Phone.SOFT_LEFT);
        StringBuffer seen = new StringBuffer();
        int last = -1;
        // Samples the state every 20 ms for up to 30 s and records each change, until the title
        // state 9 is seen.
        for (long end = System.currentTimeMillis() + 30000; last != 9 && System.currentTimeMillis() < end; Phone.sleep(20)) {
            int state = Phone.getInt(canvas, "state");
            if (state != last) {
                seen.append(state).append(' ');
                last = state;
            }
        }
        // Compares from the first 6 onward, so states passed before sampling began are ignored; a
        // skipped splash would show as a gap, e.g. "6 8 9 ".
        assertEquals("splashes then title", "6 7 8 9 ", seen.toString().substring(seen.indexOf("6")));
        assertTrue("sound was switched on", SpriteRenderer.isSoundEnabled());
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitState(canvas, 10, 10000));
    }
}
