/*
 * Holds UP until the speed passes 400 and checks that the clock fell and the score rose meanwhile.
 * It then holds LEFT to move the car more than 300 to the left and leaves with POUND for the
 * high-score table.
 */
package GarnoLix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void upAcceleratesLeftSteersTheClockRunsAndPoundLeavesTheRace() throws Exception {
        Phone phone = Phone.atMenu();
        phone.toRace();
        MainPRG game = phone.game;
        int timeLeft = game.timeLeft;
        int score = game.score;
        phone.hold(Phone.UP, "speed", () -> game.speed > 400);
        assertTrue(game.timeLeft < timeLeft);
        phone.check("score grows", () -> game.score > score);
        int lateralPos = game.lateralPos;
        phone.hold(Phone.LEFT, "steered left", () -> game.lateralPos < lateralPos - 300);
        phone.press(Phone.POUND);
        phone.check("high-score table", () -> Phone.inMethod("showHighScores"));
    }
}
