/*
 * Checks the update paths of the app against a local update server reached as the http proxy.
 * Platform requests made by the MIDlet are caught from the host's log, since the headless host
 * only logs the URL it was asked to open. update() opens the update check from the menus of a
 * phone behind the trial; the other tests go from the expiry box or from the second menu.
 */
package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import updateserver.UpdateServer;

public class UpdateTest {
    /**
     * URLs the MIDlet asked the platform to open, collected for the whole class.
     */
    static final Vector requested = new Vector();

    @BeforeClass
    public static void watchPlatformRequests() {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                String m = event.getMessage();
                // The host logs each platform request with this phrase; the URL is the text after
                // it.
                if (m != null && m.indexOf("handle the following URL: ") >= 0) {
                    requested.addElement(m.substring(m.indexOf("URL: ") + 5));
                }
            }
        });
    }

    /** Starts the update server stand-in with a JAD of this version and points http at it. */
    private static void publish(String version) throws Exception {
        File jad = File.createTempFile("published", ".jad");
        // A JAD with only name and version, so the app can compare the published version with its
        // own.
        Files.write(jad.toPath(), ("MIDlet-Name: BluetoothFlirt\nMIDlet-Version: " + version + "\n").getBytes());
        int port = Phone.freePort();
        UpdateServer.start(port, jad);
        // All http requests go through the proxy, so the app's request for the JAD reaches the
        // local server whatever host it names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static void assertRequested(String url) throws Exception {
        // Polls for up to 50 × 100 ms, five seconds, because the request is logged on another
        // thread.
        for (int i = 0; i < 50 && !requested.contains(url); i++) {
            Thread.sleep(100);
        }
        assertTrue(requested.toString(), requested.contains(url));
    }

    private static BluetoothFlirt update() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        // Row 5 of the main menu, then row 5 of the menu it opens, where the update check starts.
        Phone.select(5);
        Phone.select(5);
        return flirt;
    }

    @Test
    public void expiryBoxUpdateRequestsTheJadAndEnds() throws Exception {
        BluetoothFlirt flirt = Phone.start("100");
        Phone.press("Update");
        assertRequested(BluetoothFlirt.jadUrl);
        assertNotSame(flirt, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void anotherPublishedVersionOffersTheInstall() throws Exception {
        // Differs from 1.0.0, which the next test expects the running app to report as no update.
        publish("1.0.1");
        BluetoothFlirt flirt = update();
        TextBox box = (TextBox) Phone.current();
        assertEquals("Install new Version?\n   V 1.0.1", box.getString());
        Phone.press("Cancel");
        assertSame(flirt.mainMenu, Phone.current());
        Phone.select(5);
        Phone.select(5);
        // Update on the install box makes a platform request for the JAD and ends the MIDlet.
        Phone.press("Update");
        assertRequested(BluetoothFlirt.jadUrl);
        assertNotSame(flirt, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theSameVersionIsNoUpdate() throws Exception {
        publish("1.0.0");
        update();
        assertEquals("No new update available!", ((Alert) Phone.current()).getString());
    }

    @Test
    public void aServerThatIsDownIsLoggedAndTheAppGoesOn() throws Exception {
        System.setProperty("http.proxyHost", "localhost");
        // A port that was just freed, so the connection is refused.
        System.setProperty("http.proxyPort", String.valueOf(Phone.freePort()));
        BluetoothFlirt flirt = update();
        Vector lines = (Vector) Phone.field(flirt.logger, "lines");
        // Wrapped log lines are joined without separators, because wrapping may split the message.
        String shown = "";
        for (int i = 0; i < lines.size(); i++) {
            shown += lines.elementAt(i);
        }
        assertTrue(shown.endsWith("IOException: java.net.ConnectException: Connection refused"));
        // After the failure the app stays on the second menu, and its row 0 goes back to the main
        // menu.
        assertSame(flirt.secondMenu, Phone.current());
        Phone.select(0);
        assertSame(flirt.mainMenu, Phone.current());
    }

    @Test
    public void webAsksThePhoneToOpenTheWebsite() throws Exception {
        update();
        // Back to the main menu, then row 5 and row 3 of the second menu, which asks the phone to
        // open the website.
        Phone.select(0);
        Phone.select(5);
        Phone.select(3);
        assertRequested("http://mobile.datingapp.example/");
    }
}
