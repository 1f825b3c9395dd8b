/*
 * Hides and reshows the canvas while the language choice is up and no tune is loaded yet. It then
 * checks that FIRE still reaches the main menu with language 1 and its texts.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheLanguageChoiceToTheMainMenuAlsoWhenHiddenBeforeAnyTuneIsLoaded() throws Exception {
        Phone phone = new Phone();
        phone.check("language choice", () -> Phone.inMethod("loadTexts") && phone.canvas.images[1] != null);
        // Another screen takes the display and gives it back before the first tune is loaded.
        phone.display().setCurrent(new Form("other"));
        phone.display().setCurrent(phone.canvas);
        phone.press(Phone.FIRE);
        phone.check("main menu", () -> Phone.inMethod("runMenu"));
        // FIRE on the language choice picks language 1, whose texts name item 1 Start.
        assertEquals(1, phone.canvas.languageIndex);
        assertEquals("Start", phone.game.menuItems[1]);
    }
}
