/*
 * Opens the pause menu with STAR during a race and uses its items to raise the volume and resume.
 * It then reopens the menu by hiding and reshowing the canvas, and quits to the high-score table.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void starOrHidingOpensThePauseMenuWhoseItemsResumeSetTheVolumeAndQuit() throws Exception {
        Phone phone = Phone.atMenu();
        phone.toRace();
        MainPRG game = phone.game;
        phone.press(Phone.STAR);
        phone.check("pause menu", () -> Phone.inMethod("pauseMenu"));
        int volume = phone.canvas.volume;
        // Item 2 raises the volume by 16, the same step as the main menu's Volume item.
        phone.choose(2);
        phone.check("volume raised", () -> phone.canvas.volume == volume + 16);
        phone.choose(1);
        phone.check("race resumed", () -> !Phone.inMethod("pauseMenu"));
        // Sampled after resuming, so a later drop shows the clock is running again.
        int timeLeft = game.timeLeft;
        phone.check("clock runs", () -> game.timeLeft < timeLeft);

        // Showing another screen and then the canvas again counts as hiding the game, which opens
        // the pause menu.
        phone.display().setCurrent(new Form("other"));
        phone.display().setCurrent(phone.canvas);
        phone.check("pause menu on hide", () -> Phone.inMethod("pauseMenu"));
        // Item 3 quits the race, which sets quit and goes on to the high-score table.
        phone.choose(3);
        phone.check("race left", () -> Phone.inMethod("showHighScores"));
        assertEquals(true, game.quit);
    }
}
