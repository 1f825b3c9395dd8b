/*
 * Changes the volume and the controls, then chooses Exit and checks that the MIDlet has ended. A
 * fresh start must then restore volume 66, sticky controls and language 1 from the saved options.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest {
    @Test
    public void exitSavesTheOptionsEndsTheMidletAndTheNextStartReadsThemBack() throws Exception {
        Phone phone = Phone.atMenu();
        phone.choose(4);
        // One Volume choice raises the default 50 by 16, to 66.
        phone.check("volume", () -> phone.canvas.volume == 66);
        phone.choose(5);
        phone.check("sticky", () -> phone.game.stickyControls == 1);
        phone.choose(6);
        phone.check("game ended", () -> !Phone.inMethod("run"));
        // fxEnd has the host destroy the MIDlet: its context is gone.
        assertNull(MIDletBridge.getMIDletContext(phone.game));

        // The new phone keeps the same home folder, so it reads the record store that the first
        // start wrote.
        Phone next = Phone.atMenu();
        assertEquals(66, next.canvas.volume);
        assertEquals(1, next.game.stickyControls);
        assertEquals(1, next.canvas.languageIndex);
        assertEquals("Controls(*)", next.game.menuItems[5]);
    }
}
