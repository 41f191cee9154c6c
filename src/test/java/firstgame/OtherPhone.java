/*
 * Lets a test drive a second copy of the app over a line protocol. The constructor starts a child
 * JVM running main. ask writes one command and reads lines until one carries the "@@ " prefix, and
 * end destroys the process. In the child, main either brings the app up through Phone or opens a
 * plain serial-port service, then answers each command through run. describe turns a screen into
 * one comparable line and is used on both sides.
 */
package firstgame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * The other phone of a two-phone test, in a JVM of its own on this test's radio and SMS folder:
 * BluetoothFlirt behind the trial check, taking one command a line and answering each with one
 * line that starts with "@@ ". Started with "plain" it is a device whose only service lacks
 * attribute 0x0A00.
 */
public class OtherPhone {
    private final Process process;
    /**
     * answer skips any line without the "@@ " prefix, so other output on stdout does not break the
     * protocol.
     */
    private final BufferedReader answers;
    private final PrintWriter commands;
    /** What the phone said once it was up: "started", or the plain device's name. */
    final String hello;

    OtherPhone(String number, String mode) throws Exception {
        // Starts the child with the same java binary as this JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Surefire's test class path is preferred when set, so the child sees the test classes.
        // The radio port and SMS folder are passed on, so both phones share them.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dbluecove.emu.rmiRegistryPort=" + Phone.radioPort, "-Dsms.dir=" + Phone.smsDir,
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                OtherPhone.class.getName(), number, mode);
        // Error output goes to a temp file, so an unread error pipe cannot fill up.
        pb.redirectError(File.createTempFile("other-phone", ".log"));
        process = pb.start();
        answers = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Autoflush on println, so each command reaches the child at once.
        commands = new PrintWriter(process.getOutputStream(), true);
        hello = answer();
    }

    /** Runs a command on the other phone and returns its answer. */
    String ask(String command) throws Exception {
        commands.println(command);
        return answer();
    }

    private String answer() throws Exception {
        // End of stream means the child exited, which is reported as an AssertionError instead of
        // returning null.
        for (String line; (line = answers.readLine()) != null;) {
            if (line.startsWith("@@ ")) {
                return line.substring(3);
            }
        }
        throw new AssertionError("the other phone ended");
    }

    void end() {
        process.destroy();
    }

    public static void main(String[] args) throws Exception {
        // Both streams use UTF-8, matching the reader in the constructor.
        PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(System.out, "UTF-8"), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        if (args[1].equals("plain")) {
            // The plain device is discoverable and offers a serial-port UUID (0x1101) service
            // without attribute 0x0A00. A background thread accepts one connection and then leaves
            // it.
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            final StreamConnectionNotifier plain = (StreamConnectionNotifier) Connector.open(
                    "btspp://localhost:" + new javax.bluetooth.UUID(0x1101).toString() + ";name=Plain");
            new Thread() {
                public void run() {
                    try {
                        plain.acceptAndOpen();
                    } catch (Exception e) {
                    }
                }
            }.start();
            out.println("@@ " + LocalDevice.getLocalDevice().getFriendlyName());
        } else {
            Phone.start(args[0]);
            Phone.behindTrial();
            out.println("@@ started");
        }
        for (String line; (line = in.readLine()) != null;) {
            try {
                // Any Throwable becomes an answer starting with "! ", so the parent's ask returns
                // instead of waiting.
                out.println("@@ " + run(line));
            } catch (Throwable t) {
                out.println("@@ ! " + t);
            }
        }
        // Reached when the parent closes stdin.
        System.exit(0);
    }

    private static String run(String command) throws Exception {
        // The argument is everything after the first space. With no space, indexOf gives -1 and
        // arg is the whole command.
        String arg = command.substring(command.indexOf(' ') + 1);
        if (command.startsWith("nickname ")) {
            Phone.flirt.appState.profile.setNickname(arg);
        } else if (command.startsWith("phone ")) {
            Phone.flirt.appState.setPhoneNumber(arg);
        } else if (command.startsWith("select ")) {
            Phone.select(Integer.parseInt(arg));
        } else if (command.startsWith("press ")) {
            Phone.press(arg);
        } else if (command.equals("screen")) {
            return describe(Phone.current());
        } else if (command.equals("slots")) {
            return Phone.flirt.appState.receivedRecords.size() + "/" + Phone.flirt.appState.recordCache.size();
        } else if (command.equals("flirts")) {
            StringBuffer names = new StringBuffer();
            // 6 combines types 2 and 4. Each flirt prints as nickname/number, for example "Anna/"
            // when no number is stored, and a null result gives "".
            FlirtEntry[] stored = Phone.flirt.appState.store.loadFlirts(6);
            for (int i = 0; stored != null && i < stored.length; i++) {
                names.append(stored[i].profile.getNickname()).append('/').append(stored[i].phoneNumber).append(' ');
            }
            return names.toString().trim();
        }
        // Commands that change state, and any unknown command, answer "ok".
        return "ok";
    }

    /** The current screen as a line: its title and first item, or the newest chat line. */
    static String describe(Displayable d) throws Exception {
        if (d instanceof ChatListCanvas) {
            // The newest line of the canvas's private lines vector, for example "<Anna: Hallo Ben"
            // on the sender's side.
            return "chat " + ((Vector) Phone.field(d, "lines")).lastElement();
        }
        if (d instanceof Alert) {
            return "alert " + ((Alert) d).getString();
        }
        if (d instanceof Form && ((Form) d).size() > 0) {
            Item first = ((Form) d).get(0);
            // The title and the label of item 0, for example "Last Flirt: Ben".
            return d.getTitle() + ": " + first.getLabel();
        }
        // valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(d.getTitle());
    }
}
