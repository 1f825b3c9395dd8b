/*
 * Drives the first stage up to its fork and steers left while the road forks. It checks that the
 * left branch sets forkDirection to 1, loads stage 2 with route[2] set to 2, and adds time.
 */
package GarnoLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ForkTest {
    @Test
    public void theSideTheCarIsOnAtTheForkPicksTheNextStageWhichAddsTime() throws Exception {
        Phone phone = Phone.atMenu();
        phone.canvas.frameDelay = 20;
        phone.toRace();
        MainPRG game = phone.game;
        phone.display().keyPressed(Phone.UP);
        phone.check("speed", () -> game.speed > 300);
        // The first stage's last straight: the road forks at the next track step.
        game.stageSegment = 20;
        phone.check("fork", () -> game.forkRoad);
        // LEFT is held until the game records a branch, so the car is left of centre, with a
        // negative lateralPos, when the branch is picked.
        phone.hold(Phone.LEFT, "branch chosen", () -> game.forkDirection != 0);
        assertTrue(game.lateralPos < 0);
        assertEquals(1, game.forkDirection);
        // The time is sampled once the branch is known, so the later comparison shows the time the
        // next stage adds.
        int timeLeft = game.timeLeft;
        phone.check("next stage", () -> game.stageNumber == 2 && game.loadStep == 16);
        assertEquals(2, game.stageId);
        assertEquals(2, game.route[2]);
        assertTrue(game.timeLeft > timeLeft);
    }
}
