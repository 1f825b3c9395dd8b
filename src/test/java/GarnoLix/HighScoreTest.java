/*
 * Sets a score of 25000 in a race, leaves the race with POUND, and types BD by multi-tap into the
 * open slot at index 4. It then confirms the name and checks the stored record. A second start of
 * the game must read the same name and score back.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void aScoreThatBeatsAnEntryTakesAKeypadNameAndTheTableIsKept() throws Exception {
        Phone phone = Phone.atMenu();
        MainPRG game = phone.game;
        phone.toRace();
        // 25000 beats CPU4's 23000 but not CPU3's 34500, so the new entry goes to index 4 and CPU4
        // moves down to 5.
        game.score = 25000;
        phone.press(Phone.POUND);
        phone.check("name entry", () -> Phone.inMethod("showHighScores") && "".equals(game.scoreNames[4]));
        assertEquals("CPU3", game.scoreNames[3]);
        assertEquals("CPU4", game.scoreNames[5]);
        // Slower frames, so that the two presses of 2 fall in one multi-tap pause of 10 frames.
        phone.canvas.frameDelay = 250;
        phone.press('2');
        phone.press('2');
        // Past the pause another key starts a new letter.
        Thread.sleep(3500);
        phone.press('3');
        phone.check("name typed", () -> "BD".equals(game.scoreNames[4]));
        phone.press(Phone.FIRE);
        phone.press(Phone.POUND);
        phone.check("menu", () -> Phone.inMethod("runMenu"));
        String table = HighScoreRulesTest.storedTable(phone);
        // The first four entries stay as they were. The new entry is BD padded to four characters,
        // with the score formatted by the game, followed by CPU4; CPU5 has dropped off.
        assertEquals(HighScoreRulesTest.DEFAULTS.substring(0, 40) + "BD  " + game.formatScore(game.scoreValues[4])
                + "CPU4023000", table);

        // Item 6 ends the game, so the next start has to read the table from the record store.
        phone.choose(6);
        phone.check("game ended", () -> !Phone.inMethod("run"));
        Phone next = Phone.atMenu();
        next.toRace();
        next.press(Phone.POUND);
        next.check("table read back", () -> "BD  ".equals(next.game.scoreNames[4]));
        assertEquals(game.scoreValues[4], next.game.scoreValues[4]);
    }
}
