/*
 * Tests how the high-score table is read from and written to the record store HotRunHS, whose
 * record 1 holds six entries, each a four-character name and a six-digit score. One phone is
 * started for the whole class, so each test first writes the table it needs. The tests cover the
 * name stored when none is typed, how entries are parsed, and a table too short to read.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreRulesTest {
    /**
     * Six 10-character entries, names CPU0 to CPU5, with scores zero-padded to six digits:
     * CPU0069000 is CPU0 with 69000.
     */
    static final String DEFAULTS = "CPU0069000CPU1057500CPU2046000CPU3034500CPU4023000CPU5011500";
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMenu();
    }

    /**
     * Opens and closes the store around the read, as the game also opens it itself.
     */
    static String storedTable(Phone phone) {
        phone.canvas.openStore("HotRunHS");
        String table = phone.canvas.getRecord(1);
        phone.canvas.closeStore();
        return table;
    }

    static void storeTable(String table) {
        phone.canvas.openStore("HotRunHS");
        // A missing record reads back as the text null, so the table is added the first time and
        // replaced after that.
        if (phone.canvas.getRecord(1).equals("null")) {
            phone.canvas.addRecord(table);
        } else {
            phone.canvas.setRecord(table, 1);
        }
        phone.canvas.closeStore();
    }

    @Test
    public void confirmingAnEmptyNameStoresHot() throws Exception {
        MainPRG game = phone.game;
        storeTable(DEFAULTS);
        phone.toRace();
        // 60000 falls between CPU0's 69000 and CPU1's 57500, so the new entry takes index 1.
        game.score = 60000;
        phone.press(Phone.POUND);
        phone.check("name entry", () -> "".equals(game.scoreNames[1]));
        phone.press(Phone.FIRE);
        phone.check("empty name confirmed", () -> "HOT".equals(game.scoreNames[1]));
        phone.press(Phone.POUND);
        phone.check("menu", () -> Phone.inMethod("runMenu"));
        // Characters 10 to 13 are the second entry's name, padded to four characters with a space.
        assertEquals("HOT ", storedTable(phone).substring(10, 14));
    }

    @Test
    public void storedEntriesAreReadWithAllSixDigitsAndAScoreThatDoesNotParseKeepsItsValue() {
        MainPRG game = phone.game;
        // The second entry's score holds an x, so it cannot be parsed as a number.
        storeTable("ACE 123456CPU1x57500CPU2046000CPU3034500CPU4023000CPU5011500");
        game.scoreValues[1] = 4242;
        game.syncHighScores(false);
        assertEquals("ACE ", game.scoreNames[0]);
        assertEquals(123456, game.scoreValues[0]);
        assertEquals("CPU1", game.scoreNames[1]);
        assertEquals(4242, game.scoreValues[1]);
        assertEquals(46000, game.scoreValues[2]);
        // The table is written back with the kept 4242 formatted as 004242.
        assertEquals("ACE 123456CPU1004242CPU2046000CPU3034500CPU4023000CPU5011500", storedTable(phone));
    }

    @Test(expected = StringIndexOutOfBoundsException.class)
    public void aStoredTableShorterThanSixEntriesCannotBeRead() {
        // Only one entry is stored, so reading the second runs past the end of the string.
        storeTable("ACE 123456");
        try {
            phone.game.syncHighScores(false);
        } finally {
            // Restores the default table so that later tests start from it.
            storeTable(DEFAULTS);
        }
    }
}
