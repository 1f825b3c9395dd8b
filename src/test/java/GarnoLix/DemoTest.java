/*
 * Leaves the main menu idle and expects a self-driving demo race to start, gain speed, move along
 * the track and then return to the menu.
 */
package GarnoLix;

import org.junit.Test;

public class DemoTest {
    @Test
    public void leftIdleTheMenuStartsARaceThatDrivesItselfAndComesBack() throws Exception {
        Phone phone = Phone.atMenu();
        // Shorter frames let the demo run through within the waits.
        phone.canvas.frameDelay = 20;
        MainPRG game = phone.game;
        phone.check("demo race", () -> Phone.inMethod("playGame") && game.autoDrive && game.demoMode);
        phone.check("car drives", () -> game.speed > 500);
        int segment = game.segmentDistance;
        int track = game.trackIndex;
        // Progress counts as a change in either the segment distance or the track index.
        phone.check("car moves on", () -> game.segmentDistance != segment || game.trackIndex != track);
        phone.check("back to the menu", () -> Phone.inMethod("runMenu") && !Phone.inMethod("playGame"));
    }
}
