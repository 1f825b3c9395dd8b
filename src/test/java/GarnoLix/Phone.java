package GarnoLix;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless launcher and presses its keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    final MainPRG game;
    final GameCanvas canvas;

    Phone() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "GarnoLix.MainPRG"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        game = (MainPRG) midlet;
        canvas = game.canvas;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for a few frames. */
    void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(3 * canvas.frameDelay);
        display().keyReleased(key);
        Thread.sleep(canvas.frameDelay);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to the given number of seconds for a condition; returns whether it held. */
    boolean waitFor(double seconds, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }

    /** The stack of the game thread, to tell which screen it is in. */
    static boolean inMethod(String method) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GarnoLix.MainPRG") && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }
}
