// Stand-in for the vendor helper unnamed.iMidlet, which no package registry serves. Its fxEnd()
// is the game's last step: it ends the running MIDlet so that the host (here MicroEmulator)
// closes the program.
package unnamed;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

public class iMidlet {

    private static MIDlet ended;

    public static void fxEnd() {
        try {
            // The emulator loads its own classes for the MIDlet apart from the ones it runs on:
            // its bridge to the running MIDlet is reached through the class loader it runs on.
            ClassLoader host = ClassLoader.getSystemClassLoader();
            Class bridge = host.loadClass("org.microemu.MIDletBridge");
            Object emulator = bridge.getMethod("getMicroEmulator", new Class[0]).invoke(null, new Object[0]);
            Object launcher = emulator.getClass().getMethod("getLauncher", new Class[0]).invoke(emulator, new Object[0]);
            MIDlet midlet = (MIDlet) launcher.getClass().getMethod("getCurrentMIDlet", new Class[0])
                    .invoke(launcher, new Object[0]);
            // The host calls destroyApp, which calls this again, while it ends the MIDlet.
            if (midlet == null || midlet == ended) {
                return;
            }
            ended = midlet;
            // The game's own thread carries no MIDlet context of the emulator's: give it this one.
            Object context = bridge.getMethod("getMIDletContext", new Class[] {MIDlet.class})
                    .invoke(null, new Object[] {midlet});
            Method setContext = bridge.getMethod("setThreadMIDletContext",
                    new Class[] {host.loadClass("org.microemu.MIDletContext")});
            setContext.invoke(null, new Object[] {context});
            midlet.notifyDestroyed();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
