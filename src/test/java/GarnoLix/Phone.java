package GarnoLix;

import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless launcher, as the host runs it, and presses keys on
 * its canvas. Record stores are files under a home folder of the test's own, so a second start
 * reads what the first one wrote.
 */
class Phone {
    /**
     * UP to FIRE are the negative key codes the emulated device gives; STAR and POUND are MIDP's
     * codes for * and #.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    final MainPRG game;
    final GameCanvas canvas;

    Phone() throws Exception {
        // Only the first Phone in a JVM makes a new home folder; later ones keep it, so saved
        // record stores carry over between starts.
        if (!System.getProperty("user.home").contains("hotrun-test")) {
            System.setProperty("user.home", Files.createTempDirectory("hotrun-test").toString());
        }
        // The MIDlet comes from the system class loader, so it can be cast to the MainPRG the
        // tests see.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GarnoLix.MainPRG"});
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
    }

    /** Starts the game and takes it through the language choice to the main menu. */
    static Phone atMenu() throws Exception {
        Phone phone = new Phone();
        // Also waits for images[1], so FIRE is not pressed before the language screen is ready.
        phone.check("language choice", () -> inMethod("loadTexts") && phone.canvas.images[1] != null);
        phone.press(FIRE);
        phone.check("main menu", () -> inMethod("runMenu"));
        return phone;
    }

    /** From the main menu, starts a race with the first tune and waits until the car may move. */
    void toRace() throws Exception {
        choose(1);
        check("music choice", () -> inMethod("selectMusic"));
        press(FIRE);
        check("race", () -> game.racePhase > 8);
    }

    /** Moves the menu highlight down to an item and chooses it. */
    void choose(int item) throws Exception {
        while (game.menuIndex != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /**
     * Presses a key once the current screen's loop runs (screens clear the keys as they open), and
     * holds it until the game has taken it (or a second has passed).
     */
    void press(int key) throws Exception {
        // 300 ms lets a screen that opened after the previous press start its loop and clear the
        // keys first.
        Thread.sleep(300);
        display().keyPressed(key);
        // The emulator hands the key to the canvas on its own event thread.
        waitFor(0.2, () -> canvas.isKeyDown(key));
        // A key the game has taken reads as up again; after a second the key is released anyway.
        waitFor(1, () -> !canvas.isKeyDown(key));
        display().keyReleased(key);
        // Two frames give the game time to act on the key before the caller checks any state.
        Thread.sleep(2 * canvas.frameDelay);
    }

    /** Holds a key down until a condition holds, then releases it. */
    void hold(int key, String what, Condition until) throws Exception {
        // Unlike press, this neither waits first nor releases until the condition holds; finally
        // releases the key even when the check fails.
        display().keyPressed(key);
        try {
            check(what, until);
        } finally {
            display().keyReleased(key);
        }
    }

    interface Condition {
        boolean holds();
    }

    boolean waitFor(double seconds, Condition condition) throws InterruptedException {
        // Polls every 10 ms and tries once more at the deadline, so a condition that turns true
        // late still counts.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.holds();
    }

    /** Waits up to 30 seconds for a condition, and fails the test if it never holds. */
    void check(String what, Condition condition) throws InterruptedException {
        if (!waitFor(30, condition)) {
            StringBuilder where = new StringBuilder("never reached: " + what);
            // On failure, the stack of the thread inside MainPRG.run is added, to show where the
            // game waits.
            for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                if (java.util.Arrays.toString(entry.getValue()).contains("GarnoLix.MainPRG.run")) {
                    for (StackTraceElement frame : entry.getValue()) {
                        where.append("\n  at ").append(frame);
                    }
                }
            }
            throw new AssertionError(where.toString());
        }
    }

    /** Whether the game thread is inside the named method of MainPRG or GameCanvas. */
    static boolean inMethod(String method) {
        // Searches every thread and every class of the package, so the name checked must be one
        // the tests' own methods do not use.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("GarnoLix.") && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts queued for the screen in the last frames. */
    boolean shows(String text) {
        // Only an exact match counts: a wrapped line must be given as the piece it was wrapped
        // into, trailing space included.
        for (String shown : canvas.textStrings) {
            if (text.equals(shown)) {
                return true;
            }
        }
        return false;
    }
}
