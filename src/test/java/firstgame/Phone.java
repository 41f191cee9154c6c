package firstgame;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One phone in this JVM: BluetoothFlirt started in MicroEmulator's headless host the way the start
 * script starts it (JAD properties, emulated Bluetooth radio, SMS number), and a user's hand on its
 * screens. Tests begin behind the trial check.
 */
class Phone {
    static int radioPort;
    static File smsDir;
    static BluetoothFlirt flirt;

    /** Starts the host and waits for the expiry box that a real start shows. */
    static BluetoothFlirt start(String number) throws Exception {
        if (radioPort == 0) {
            // another phone's test hands its radio and SMS folder on; else this phone serves them
            radioPort = Integer.getInteger("bluecove.emu.rmiRegistryPort", 0).intValue();
            if (radioPort == 0) {
                radioPort = freePort();
                File fast = File.createTempFile("radio", ".properties");
                Files.write(fast.toPath(), "deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n".getBytes());
                System.setProperty("bluecove.emulator.properties", fast.getPath());
                System.setProperty("bluecove.emu.rmiRegistry", "true");
                System.setProperty("sms.dir", Files.createTempDirectory("sms").toString());
            }
            smsDir = new File(System.getProperty("sms.dir"));
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(radioPort));
        System.setProperty("sms.number", number);
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                "src/main/resources/BluetoothFlirt.jad", "firstgame.BluetoothFlirt"});
        return started();
    }

    private static BluetoothFlirt started() throws Exception {
        for (int i = 0; i < 200; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof BluetoothFlirt && m != flirt && ((BluetoothFlirt) m).state == BluetoothFlirt.helpState
                    && serving(((BluetoothFlirt) m).pictureServer)) {
                flirt = (BluetoothFlirt) m;
                settle();
                return flirt;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Whether the picture server has logged its start and waits in acceptAndOpen. */
    private static boolean serving(Thread server) {
        StackTraceElement[] frames = server.getStackTrace();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getMethodName().equals("acceptAndOpen")) {
                return true;
            }
        }
        return false;
    }

    /** Ends the MIDlet with Exit on the main menu and starts it again in the same host. */
    static BluetoothFlirt restart() throws Exception {
        behindTrial();
        press("Exit");
        Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), BluetoothFlirt.class, MIDletBridge.getMIDletAccess());
        return started();
    }

    static BluetoothFlirt startBehindTrial() throws Exception {
        start("100");
        behindTrial();
        return flirt;
    }

    /** What a valid trial with an accepted licence runs. */
    static void behindTrial() throws Exception {
        flirt.buildMenues();
        flirt.showMainMenu();
        settle();
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Waits until the screen changes queued so far have been made. */
    static void settle() throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            flirt.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            if (!ran[0]) {
                done.wait(2000); // an ended MIDlet's display runs nothing
            }
        }
    }

    static Displayable current() throws Exception {
        settle();
        return flirt.display.getCurrent();
    }

    /** Chooses the command with this label on the current screen. */
    static void press(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        fire(find((Vector) commands.invoke(d), label, d), d);
    }

    private static void fire(Command c, Displayable d) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
        settle();
    }

    /** Dismisses the info box on the screen. */
    static void dismiss() throws Exception {
        fire(Alert.DISMISS_COMMAND, current());
    }

    /** Chooses the command with this label on one item of the current form. */
    static void press(Item item, String label) throws Exception {
        java.lang.reflect.Field commands = Item.class.getDeclaredField("commands");
        java.lang.reflect.Field listener = Item.class.getDeclaredField("commandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command c = find((Vector) commands.get(item), label, item);
        ((ItemCommandListener) listener.get(item)).commandAction(c, item);
        settle();
    }

    private static Command find(Vector commands, String label, Object on) {
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label + " on " + on);
    }

    /** Releases a key on the current screen. */
    static void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(flirt).getDisplayAccess().keyReleased(keyCode);
        settle();
    }

    /** A private field of the app, read as the screen shows it. */
    static Object field(Object of, String name) throws Exception {
        java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Picks a row of the current implicit list, as the select key does. */
    static void select(int row) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(row, true);
        fire(List.SELECT_COMMAND, list);
    }
}
