/*
 * Opens the tune choice from the menu and checks that RIGHT moves from the first tune's name to
 * the second. FIRE then leaves the choice and starts the race.
 */
package GarnoLix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
    @Test
    public void aDirectionChangesTheTuneAndFireStartsTheRace() throws Exception {
        Phone phone = Phone.atMenu();
        phone.choose(1);
        phone.check("music choice", () -> Phone.inMethod("selectMusic"));
        phone.check("first tune named", () -> phone.shows("Hot Rod"));
        phone.press(Phone.RIGHT);
        phone.check("second tune named", () -> phone.shows("Highway"));
        phone.press(Phone.FIRE);
        phone.check("race", () -> Phone.inMethod("playGame"));
        // The race must run after the tune choice has returned, not from inside it.
        assertTrue(!Phone.inMethod("selectMusic"));
    }
}
