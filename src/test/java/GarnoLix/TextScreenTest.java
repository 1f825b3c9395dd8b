/*
 * Opens Help and About from the menu and checks that their text is wrapped into lines that fit the
 * screen and is shown. POUND or FIRE then closes each back to the menu.
 */
package GarnoLix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreenTest {
    @Test
    public void helpAndAboutWrapTheirTextToTheScreenAndClose() throws Exception {
        Phone phone = Phone.atMenu();
        GameCanvas canvas = phone.canvas;
        phone.choose(2);
        phone.check("help", () -> Phone.inMethod("showText"));
        // The help file has 11 lines; its long ones are wrapped to the screen's width.
        phone.check("help wrapped", () -> canvas.lineCount > 11);
        // The shown line ends with a space, so the check is against the exact wrapped piece of a
        // longer help line.
        phone.check("a wrapped line shown", () -> phone.shows("Where the road forks, the side "));
        phone.press(Phone.POUND);
        phone.check("menu again", () -> !Phone.inMethod("showText"));

        phone.choose(3);
        // About is expected to fill exactly 16 lines.
        phone.check("about", () -> Phone.inMethod("showText") && canvas.lineCount == 16);
        phone.check("about shown", () -> phone.shows("A racing game for phones."));
        phone.press(Phone.FIRE);
        phone.check("menu after about", () -> !Phone.inMethod("showText") && Phone.inMethod("runMenu"));
        // A wrapped line must fit the canvas width less 12, leaving a margin.
        assertTrue(canvas.stringWidth("Where the road forks, the side ") <= canvas.canvasWidth - 12);
    }
}
