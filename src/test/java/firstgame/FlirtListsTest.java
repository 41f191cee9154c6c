/*
 * Checks the list of received flirts (main menu row 3) and the list of saved ones (row 4): how
 * many rows each shows, their order, and how Save and Delete change both the store and the
 * in-memory lists. Most tests put flirts straight into the store and then restart, so the app
 * loads them as it would at launch. store and entry are also used by BluetoothTest to seed data.
 */
package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class FlirtListsTest {

    /** Stores a flirt the way the app stores received (4) and saved (2) ones. */
    static void store(BluetoothFlirt flirt, String name, int type, long time) {
        flirt.appState.store.addFlirt(entry(name, type, time));
    }

    /**
     * The name serves as both nickname and connection host, with empty text and number and a
     * one-byte picture, so rows can be told apart by nickname alone.
     */
    static FlirtEntry entry(String name, int type, long time) {
        FlirtEntry e = new FlirtEntry();
        e.type = type;
        e.timestamp = time;
        e.connectionUrl = "btspp://" + name + ":1";
        e.profile = new UserProfile();
        e.profile.nickname = name;
        e.flirtText = "";
        e.phoneNumber = "";
        e.picture = new byte[] {0};
        return e;
    }

    /** Each received flirt keeps its stripe cache at its own index. */
    static void assertParallel(BluetoothFlirt flirt) {
        assertEquals(flirt.appState.receivedRecords.size(), flirt.appState.recordCache.size());
    }

    /**
     * Joins the row labels with single spaces. For example, rows F7 and F6 give "F7 F6", and an
     * empty list gives "".
     */
    static String rows(List list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            b.append(list.getString(i)).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void emptyListsSayNoFlirtsWithOnlyBack() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        // When empty, rows 3 and 4 each show a single placeholder row.
        for (int row = 3; row <= 4; row++) {
            Phone.select(row);
            assertEquals("no flirts", rows((List) Phone.current()));
            Phone.press("Back");
            assertSame(flirt.mainMenu, Phone.current());
        }
    }

    @Test
    public void newestFiveAreListedAndSaveDeleteAndRestartKeepThem() throws Exception {
        BluetoothFlirt flirt = Phone.start("100");
        // Seven received flirts with timestamps 1001 to 1007. After the restart only the newest
        // five, F7 down to F3, are listed, newest first.
        for (int i = 1; i <= 7; i++) {
            store(flirt, "F" + i, 4, 1000 + i);
        }
        flirt = Phone.restart();
        Phone.behindTrial();
        Phone.select(3);
        assertEquals("F7 F6 F5 F4 F3", rows((List) Phone.current()));

        Phone.select(0);
        Form details = (Form) Phone.current();
        assertEquals("Last Flirt", details.getTitle());
        StringItem header = (StringItem) details.get(0);
        assertEquals("F7", header.getLabel());
        // The header text has to end in a percent sign. The number before it is not checked.
        assertTrue(header.getText(), header.getText().endsWith(" %"));
        Phone.press("Save");
        assertSame(flirt.mainMenu, Phone.current());
        assertParallel(flirt);

        Phone.select(4);
        assertEquals("F7", rows((List) Phone.current()));
        Phone.select(0);
        assertEquals("Saved Flirt", Phone.current().getTitle());
        Phone.press("Back");
        assertEquals("F7", rows((List) Phone.current()));
        Phone.press("Back");
        Phone.select(3);
        // Saving moved F7 out of the received list, so row 1 is now F5. Deleting it leaves F6 F4
        // F3 F2 F1 after the restart, with F2 and F1 moving up into the newest five.
        Phone.select(1);
        Phone.press("Delete");
        assertSame(flirt.mainMenu, Phone.current());
        assertParallel(flirt);

        flirt = Phone.restart();
        Phone.behindTrial();
        Phone.select(3);
        assertEquals("F6 F4 F3 F2 F1", rows((List) Phone.current()));
        Phone.press("Back");
        Phone.select(4);
        assertEquals("F7", rows((List) Phone.current()));
    }

    @Test
    public void saveRefusesADuplicateAndASixthFlirt() throws Exception {
        BluetoothFlirt flirt = Phone.start("100");
        // Four saved flirts, then a received S1 with the same nickname as a saved one.
        for (int i = 1; i <= 4; i++) {
            store(flirt, "S" + i, 2, 1000 + i);
        }
        store(flirt, "S1", 4, 2001);
        store(flirt, "X", 4, 2002);
        store(flirt, "Y", 4, 2003);
        flirt = Phone.restart();
        Phone.behindTrial();
        Phone.select(3);
        // Newest first, the received rows are Y X S1, so row 2 is S1, whose nickname is already
        // saved.
        Phone.select(2);
        Phone.press("Save");
        assertEquals("already saved", ((Alert) Phone.current()).getString());
        Phone.dismiss();
        assertEquals("Last Flirt", Phone.current().getTitle());
        Phone.press("Back");
        Phone.select(3);
        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.press("Save");
        assertSame(flirt.mainMenu, Phone.current());
        assertParallel(flirt);
        Phone.select(3);
        // Row 0 is now Y. A sixth save is refused, and the store still holds five saved flirts.
        Phone.select(0);
        Phone.press("Save");
        assertEquals("memory full", ((Alert) Phone.current()).getString());
        assertEquals(5, flirt.appState.store.loadFlirts(2).length);
    }

    @Test
    public void aReceivedFlirtWhoseRecordTheStoreLetGoIsStillSavedAndDeleted() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        // 2 | 4, which is 6, covers saved and received flirts together, so the store starts with
        // none of either.
        int[] ids = flirt.appState.store.findFlirtIdsByStatus(2 | 4);
        for (int i = 0; i < ids.length; i++) {
            flirt.appState.store.deleteFlirt(ids[i]);
        }
        // past five received flirts the store deletes the oldest record, and the list keeps it
        FlirtEntry g1 = entry("G1", 4, 3001);
        // G1 and G2 go only into the in-memory list, with null cache slots and no store record.
        // Save and Delete must still handle such entries.
        flirt.appState.receivedRecords.addElement(g1);
        flirt.appState.receivedRecords.addElement(entry("G2", 4, 3002));
        flirt.appState.recordCache.addElement(null);
        flirt.appState.recordCache.addElement(null);
        Phone.select(3);
        // Row 0 is G2, the newest.
        Phone.select(0);
        Phone.press("Save");
        assertSame(flirt.mainMenu, Phone.current());
        assertEquals("G2", flirt.appState.store.loadFlirts(2)[0].profile.getNickname());
        Phone.select(3);
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.press("Delete");
        assertSame(flirt.mainMenu, Phone.current());
        assertParallel(flirt);
        assertFalse(flirt.appState.receivedRecords.contains(g1));
    }
}
