/*
 * Chooses the Volume item five times and checks the volume level and the item's label after each
 * choice.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VolumeTest {
    @Test
    public void eachChoiceRaisesTheVolumeBy16UntilPast100ItGoesTo0() throws Exception {
        Phone phone = Phone.atMenu();
        MainPRG game = phone.game;
        assertEquals(50, phone.canvas.volume);
        assertEquals("Volume >>>", game.menuItems[4]);
        // From 50 each step adds 16 (66, 82, 98), and past 100 the volume goes to 0, shown as X,
        // then 16. The label shows the volume divided by 16 as > marks, so 98 gives 6.
        int[] volumes = {66, 82, 98, 0, 16};
        String[] items = {"Volume >>>>", "Volume >>>>>", "Volume >>>>>>", "Volume X", "Volume >"};
        for (int i = 0; i < volumes.length; i++) {
            String item = items[i];
            phone.choose(4);
            phone.check(item, () -> item.equals(game.menuItems[4]));
            assertEquals(volumes[i], phone.canvas.volume);
        }
    }
}
