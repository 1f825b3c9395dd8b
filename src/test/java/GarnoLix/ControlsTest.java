/*
 * Checks that choosing the Controls item turns on sticky controls, marked by an asterisk in the
 * item, and that during a race one tap of UP keeps the car accelerating while DOWN taps change the
 * throttle.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void controlsTogglesStickyControlsWhereOnePressLatchesTheThrottle() throws Exception {
        Phone phone = Phone.atMenu();
        MainPRG game = phone.game;
        assertEquals("Controls( )", game.menuItems[5]);
        phone.choose(5);
        phone.check("sticky", () -> "Controls(*)".equals(game.menuItems[5]));
        assertEquals(1, game.stickyControls);

        phone.toRace();
        phone.press(Phone.UP);
        // The speed is sampled after press has released UP, so a rise of more than 200 can only
        // come from the latched throttle.
        int speed = game.speed;
        phone.check("accelerates with no key held", () -> game.speed > speed + 200);
        // The first DOWN after UP is expected to leave the throttle at -1, and the second to bring
        // it back to 0.
        phone.press(Phone.DOWN);
        assertEquals(-1, game.throttle);
        phone.press(Phone.DOWN);
        assertEquals(0, game.throttle);
    }
}
