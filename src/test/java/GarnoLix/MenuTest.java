/*
 * Checks that arrows and the keypad digits 2, 4, 6 and 8 move the menu highlight, and that item
 * labels come from the loaded texts.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void directionsAndDigitsMoveTheHighlightOverItemsDrawnFromTheTexts() throws Exception {
        Phone phone = Phone.atMenu();
        MainPRG game = phone.game;
        int[] keys = {Phone.DOWN, Phone.RIGHT, '8', '6', Phone.UP, Phone.LEFT, '2', '4', Phone.UP};
        // DOWN, RIGHT, 8 and 6 each step forward, UP, LEFT, 2 and 4 step back, and UP from item 1
        // wraps to item 6.
        int[] expected = {2, 3, 4, 5, 4, 3, 2, 1, 6};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            assertEquals(expected[i], game.menuIndex);
        }
        phone.check("exit item shown", () -> phone.shows("Exit"));
        assertEquals("Help", game.menuItems[2]);
        assertEquals("About", game.menuItems[3]);
    }
}
