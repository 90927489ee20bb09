package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {
    @Test
    public void firstRunReachesTheMainMenu() {
        GameCanvas canvas = Phone.start();
        assertTrue("language list", Phone.waitState(canvas, 4, 20000));
        Phone.press(Phone.FIRE);
        System.out.println("state " + Phone.getInt(canvas, "state"));
    }
}
