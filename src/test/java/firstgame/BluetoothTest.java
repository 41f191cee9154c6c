/*
 * Plays one meeting between two phones as steps that must run in name order. Anna's app runs in
 * this JVM through Phone, and Ben's runs in a child JVM driven by OtherPhone commands. The tests
 * share static state, so each step builds on the ones before it. For example, step b has to find
 * Ben before any later step can use bensEntry(). Helpers poll screens with a bounded wait, because
 * the radio and the other process answer asynchronously.
 */
package firstgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Anna's phone in this JVM meets Ben's in another, on one emulated radio and one SMS folder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    /**
     * Set once in meet() and used by every step, so it is static. The app object is replaced on
     * restart, so this must hold the value that Phone.restart returned.
     */
    static BluetoothFlirt anna;
    static OtherPhone ben;

    @BeforeClass
    public static void meet() throws Exception {
        // A saved flirt (type 2) is written between start and restart, so the restarted app has to
        // read existing data back from the store.
        anna = Phone.start("1111");
        // a flirt saved at an earlier start
        FlirtListsTest.store(anna, "001122334455", 2, 1);
        anna = Phone.restart();
        Phone.behindTrial();
        anna.appState.profile.setNickname("Anna");
        anna.appState.setPhoneNumber("1111");
        // The constructor blocks until the child prints its first "@@ " line, so the nickname
        // command below is only sent once Ben's app is up.
        ben = new OtherPhone("2222", "flirt");
        ben.ask("nickname Ben");
    }

    @AfterClass
    public static void part() {
        // Destroys Ben's process once every step has run.
        ben.end();
    }

    /** Waits up to a minute for the other phone's screen to read so. */
    private static void assertBenShows(String screen) throws Exception {
        String shown = null;
        // Polls every 100 ms, at most 600 times, which is about a minute. The last answer is kept,
        // so if the wait runs out the assertion shows what Ben's screen did read.
        for (int i = 0; i < 600 && !screen.equals(shown = ben.ask("screen")); i++) {
            Thread.sleep(100);
        }
        assertEquals(screen, shown);
    }

    private static FlirtEntry bensEntry() {
        // Assumes Ben is at index 0 of Anna's received list once step b has found him.
        return (FlirtEntry) anna.appState.receivedRecords.elementAt(0);
    }

    /** Ben's details on Anna's phone, and a command chosen there. */
    private static void onBensDetails(String command) throws Exception {
        // Builds the details form for Ben's entry and makes it current, so Phone.press finds the
        // command on that screen.
        anna.showFlirtDetails(bensEntry(), "Last Flirt");
        anna.showDisplayable(anna.flirtForm);
        Phone.press(command);
    }

    /** Anna's Info, waited for until Ben's server has shown her details again, off his chat box. */
    private static void infoSeenByBen() throws Exception {
        // Ben first moves to his chat box. His screen then only turns back into the details form
        // when Anna's info arrives, so a form left over from an earlier step cannot satisfy the
        // wait.
        assertEquals("ok", ben.ask("press Chat via Bluetooth"));
        onBensDetails("Info via Bluetooth");
        assertBenShows("Last Flirt: Anna");
    }

    /**
     * Opens a chat box from Ben's details with the command how, types into the TextBox that is now
     * current, and sends.
     */
    private static void chat(String how, String text) throws Exception {
        onBensDetails(how);
        ((TextBox) Phone.current()).setString(text);
        Phone.press("Send");
    }

    @Test
    public void a_advertisingCyclesTextAndPictureStripesThroughTheServiceRecord() throws Exception {
        // Two slots for the text plus one per picture stripe. Every read announces this total and
        // one index. Over 100 reads 50 ms apart, each slot is expected to turn up at least once.
        String[] seen = new String[anna.pictureServer.stripes.length + 2];
        for (int i = 0; i < 100; i++) {
            FlirtServiceRecord shown = new FlirtServiceRecord(anna.pictureServer.serviceRecord.getAttributeValue(0x0A00));
            assertEquals("Anna", shown.getNickname());
            assertEquals(seen.length, shown.getStripeCount());
            seen[shown.getStripeIndex()] = shown.getStripe();
            Thread.sleep(50);
        }
        // Indices 0 and 1 carry the flirt text in two parts. Here it is the default text, because
        // Anna never set one.
        assertEquals("nicht ausgef\u00fcllt", seen[0] + seen[1]);
        StringBuffer stripes = new StringBuffer();
        for (int i = 2; i < seen.length; i++) {
            stripes.append(seen[i]);
        }
        byte[] picture = new byte[stripes.length()];
        for (int i = 0; i < picture.length; i++) {
            // Each char holds a byte raised by 128, so subtracting 128 restores it. For example,
            // char 0 gives byte -128 and char 255 gives 127.
            picture[i] = (byte) (stripes.charAt(i) - 128);
        }
        assertArrayEquals(anna.appState.current.picture, picture);
    }

    @Test
    public void b_flirtFindsBenAndCollectsHisPictureAndText() throws Exception {
        // Row 0 of the main menu starts the search, and its label turns to Stop Flirt while the
        // search runs.
        Phone.select(0);
        assertEquals("Stop Flirt", anna.mainMenu.getString(0));
        // the details shown when Ben is found are shown again once his picture is whole
        for (int i = 0; i < 600 && (anna.appState.receivedRecords.isEmpty() || bensEntry().picture.length < 2
                || !(((Form) Phone.current()).get(2) instanceof javax.microedition.lcdui.ImageItem)); i++) {
            Thread.sleep(100);
        }
        FlirtEntry found = bensEntry();
        assertEquals("Ben", found.profile.getNickname());
        // Byte-for-byte equality with the bundled image shows that every stripe was collected into
        // its right place.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/jane_doe.jpg")), found.picture);
        assertEquals("nicht ausgef\u00fcllt", found.flirtText);
        Form details = (Form) Phone.current();
        assertEquals("Last Flirt: Ben", OtherPhone.describe(details));
        assertTrue(details.get(2) instanceof javax.microedition.lcdui.ImageItem);
        // The received picture was also written to the store as a type 4 flirt.
        assertArrayEquals(found.picture, anna.appState.store.loadFlirts(4)[0].picture);
        assertEquals(Player.STARTED, anna.appState.settings.player.getState());
    }

    @Test
    public void c_chatViaBluetoothReachesBenWhoStoresTheNewFlirt() throws Exception {
        chat("Chat via Bluetooth", "Hallo Ben");
        assertEquals("chat <Anna: Hallo Ben", OtherPhone.describe(Phone.current()));
        assertBenShows("chat >Anna: Hallo Ben");
        // Ben's store lists Anna with an empty number ("Anna/"). "1/1" means his received list and
        // stripe cache have the same length.
        assertEquals("Anna/", ben.ask("flirts"));
        assertEquals("1/1", ben.ask("slots"));
    }

    @Test
    public void d_infoViaBluetoothSwapsDetails() throws Exception {
        onBensDetails("Info via Bluetooth");
        assertEquals("Flirt: Ben", OtherPhone.describe(Phone.current()));
        // Ben has not set a number yet, so the details Anna stored for him hold "-".
        assertEquals("-", anna.appState.store.loadFlirts(4)[0].phoneNumber);
        assertBenShows("Last Flirt: Anna");

        // While the guard is busy, Info shows an alert instead of connecting. The flag is cleared
        // before the assertion, so a failure does not leave it set for later steps.
        anna.connectionGuard.setBtBusy(true);
        onBensDetails("Info via Bluetooth");
        anna.connectionGuard.setBtBusy(false);
        assertEquals("currently con not possible", ((Alert) Phone.current()).getString());
    }

    @Test
    public void e_chatViaSmsGoesToTheNumberLearntByInfo() throws Exception {
        chat("Chat via SMS", "Hallo per SMS");
        // No Info has yet carried Ben's number, so SMS chat is refused.
        assertEquals("No phonenumber!", ((Alert) Phone.current()).getString());

        // A number containing '*' is passed on by Info but then refused as malformed.
        ben.ask("phone 12*34");
        infoSeenByBen();
        chat("Chat via SMS", "Hallo per SMS");
        assertEquals("No correct phonenumber", ((Alert) Phone.current()).getString());

        ben.ask("phone 2222");
        infoSeenByBen();
        chat("Chat via SMS", "Hallo per SMS");
        assertEquals("chat <Anna: Hallo per SMS", OtherPhone.describe(Phone.current()));
        assertBenShows("chat >Anna: Hallo per SMS");
    }

    @Test
    public void f_stopFlirtEndsTheSearch() throws Exception {
        anna.showMainMenu();
        assertEquals("Stop Flirt", anna.mainMenu.getString(0));
        Phone.select(0);
        // Waits up to 2000 × 100 ms for the search to end and the label to go back to Flirt.
        for (int i = 0; i < 2000 && !anna.mainMenu.getString(0).equals("Flirt"); i++) {
            Thread.sleep(100);
        }
        assertEquals("Flirt", anna.mainMenu.getString(0));
    }

    @Test
    public void g_benDeletesAnnaAndGetsHerBackByHerInfoWithHerOwnSlot() throws Exception {
        // Ben deletes Anna from his received list, which leaves both his lists at 0. Her Info then
        // adds her back with a matching cache slot.
        ben.ask("press Chat Last Flirts");
        ben.ask("press Delete");
        assertEquals("0/0", ben.ask("slots"));
        onBensDetails("Info via Bluetooth");
        assertBenShows("Last Flirt: Anna");
        assertEquals("1/1", ben.ask("slots"));
    }

    @Test
    public void h_anEmptyPictureReachesBenWithHerDetails() throws Exception {
        byte[] own = anna.appState.current.picture;
        // The empty picture is in place for one exchange only. The finally block restores it, so
        // later steps keep Anna's picture.
        anna.appState.current.picture = new byte[0];
        try {
            infoSeenByBen();
        } finally {
            anna.appState.current.picture = own;
        }
    }

    @Test(timeout = 30000)
    public void i_benClosesALinkThatBreaksOffMidway() throws Exception {
        // Speaks the details exchange by hand. After GET DETAILS it reads two strings and a byte
        // block prefixed by its length, then sends its own details with a picture length of -1.
        StreamConnection link = (StreamConnection) Connector.open(bensEntry().connectionUrl);
        DataOutputStream out = link.openDataOutputStream();
        DataInputStream in = link.openDataInputStream();
        out.writeUTF("GET DETAILS");
        out.flush();
        in.readUTF();
        in.readUTF();
        in.readFully(new byte[in.readInt()]);
        out.writeUTF("");
        out.writeUTF("");
        out.writeUTF("Anna");
        out.writeUTF(anna.appState.current.connectionUrl);
        out.writeInt(-1);
        out.flush();
        try {
            // Ben has to close the link. Either end of stream or an IOException counts, and the 30
            // s timeout fails the step if neither comes.
            assertEquals(-1, in.read());
        } catch (IOException closed) {
        }
        link.close();
    }
}
