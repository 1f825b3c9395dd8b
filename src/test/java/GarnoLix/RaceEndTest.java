/*
 * Drives up to speed and jumps to the last track step, checking that the finish stops the car and
 * opens the high-score table. It then races again with almost no time left, checking that a
 * time-out opens the table without a finish.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceEndTest {
    @Test
    public void theRaceEndsAtTheFinishAndOnTimeOutInTheHighScoreTable() throws Exception {
        Phone phone = Phone.atMenu();
        phone.canvas.frameDelay = 20;
        MainPRG game = phone.game;
        phone.toRace();
        // UP is pressed directly rather than through press, which would release it at once, and is
        // held until after the finish.
        phone.display().keyPressed(Phone.UP);
        phone.check("speed", () -> game.speed > 300);
        // The last track step: the car drives itself over the finish and stops there.
        game.trackIndex = 116;
        phone.check("finish", () -> game.finished == 1);
        phone.check("high scores after the finish", () -> Phone.inMethod("showHighScores"));
        assertEquals(0, game.speed);
        phone.display().keyReleased(Phone.UP);
        phone.press(Phone.POUND);
        phone.check("menu", () -> Phone.inMethod("runMenu") && !Phone.inMethod("showHighScores"));

        phone.toRace();
        // Little time is left, so the clock runs out soon.
        game.timeLeft = 3;
        phone.check("high scores after time out", () -> Phone.inMethod("showHighScores"));
        // A time-out leaves finished at 0.
        assertEquals(0, game.finished);
    }
}
