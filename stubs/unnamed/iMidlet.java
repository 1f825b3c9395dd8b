// Stand-in for the vendor helper unnamed.iMidlet, which no package registry serves. Its fxEnd()
// is the game's last step: it ends the running MIDlet so that the host closes the program.
package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class iMidlet {

    private static MIDlet ended;

    public static void fxEnd() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The host calls destroyApp, which calls this again, while it ends the MIDlet.
        if (midlet != null && midlet != ended) {
            ended = midlet;
            midlet.notifyDestroyed();
        }
    }
}
