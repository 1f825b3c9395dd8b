package GarnoLix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        Phone phone = new Phone();
        assertTrue("language choice", phone.waitFor(10, () -> Phone.inMethod("startup") && phone.canvas.images[1] != null));
        phone.press(Phone.FIRE);
        assertTrue("main menu", phone.waitFor(10, () -> Phone.inMethod("runMenu")));
        System.out.println(phone.game.menuItems[1]);
    }
}
