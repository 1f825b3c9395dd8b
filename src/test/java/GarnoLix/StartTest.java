package GarnoLix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheLanguageChoiceToTheMainMenu() throws Exception {
        Phone phone = Phone.atMenu();
        assertEquals(1, phone.canvas.languageIndex);
        assertEquals("Start", phone.game.menuItems[1]);
    }
}
