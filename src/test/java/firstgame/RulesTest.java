/*
 * Checks the rules that the one-phone features rest on: record layout and filtering in the flirt
 * store, the settings record, bit masks for music and sport, line wrapping on the log and chat
 * canvases, the service record round trip, the match score and the handling of found Bluetooth
 * services. All tests share one MIDlet started in start() and the same record stores, so the
 * storage tests first delete what earlier tests left.
 */
package firstgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the one-phone jobs rest on, in the host's record stores and fonts. */
public class RulesTest {
    /**
     * Set once for the class; tests reuse its profile, stores and picture server.
     */
    static BluetoothFlirt flirt;

    @BeforeClass
    public static void start() throws Exception {
        flirt = Phone.startBehindTrial();
    }

    /**
     * Derives nickname, text and phone number from the timestamp so entries read back can be told
     * apart; the picture bytes cover the lowest, zero and highest signed byte.
     */
    private static FlirtEntry entry(String url, int type, long time) {
        FlirtEntry e = new FlirtEntry();
        e.type = type;
        e.timestamp = time;
        e.connectionUrl = url;
        e.profile = new UserProfile();
        e.profile.nickname = "D" + time;
        e.profile.age = 31;
        e.profile.maxAge = 45;
        // Bit 16 together with bits 0 and 2, so a mask wider than 16 bits must survive storage.
        e.profile.musicFlags = 1 << 16 | 5;
        e.profile.sportFlags = 3;
        e.flirtText = "text " + time;
        e.phoneNumber = "+49" + time;
        e.picture = new byte[] {-128, 0, 127};
        return e;
    }

    /** Deletes the stored flirts of this type that another test left. */
    private static void clear(int type) {
        // Used with types 4 and 2, which the tests below write.
        int[] ids = flirt.appState.store.findFlirtIdsByStatus(type);
        for (int i = 0; i < ids.length; i++) {
            flirt.appState.store.deleteFlirt(ids[i]);
        }
    }

    @Test
    public void storageKeepsTheRecordLayoutFiltersByTypeOrdersByTimeAndFindsByUrl() throws Exception {
        clear(4);
        clear(2);
        FlirtStorage store = flirt.appState.store;
        // Written out of time order so that the load below must sort: 300 first, then 100.
        store.addFlirt(entry("btspp://b:1", 4, 300));
        store.addFlirt(entry("btspp://a:1", 4, 100));
        store.addFlirt(entry("btspp://c:1", 2, 200));

        FlirtEntry[] received = store.loadFlirts(4);
        assertEquals(2, received.length);
        // Sorted by timestamp, so the entry stamped 100 comes before the one stamped 300.
        assertEquals("btspp://a:1", received[0].connectionUrl);
        assertEquals("btspp://b:1", received[1].connectionUrl);
        FlirtEntry a = received[0];
        // Written as 4 but expected back with bit 8 also set, which loadFlirts(4) still returns.
        assertEquals(4 | 8, a.type);
        assertEquals(100, a.timestamp);
        assertEquals("D100", a.profile.getNickname());
        assertEquals(31, a.profile.getAge());
        assertEquals(45, a.profile.getMaxAge());
        assertEquals(1 << 16 | 5, a.profile.getMusicFlags());
        assertEquals(3, a.profile.getSportFlags());
        assertEquals("text 100", a.flirtText);
        assertEquals("+49100", a.phoneNumber);
        assertArrayEquals(new byte[] {-128, 0, 127}, a.picture);
        // The type-2 entry is kept apart from the type-4 ones.
        assertEquals("btspp://c:1", store.loadFlirts(2)[0].connectionUrl);

        // Lookup by connection URL gives record ids, which deleteFlirt takes.
        int[] ids = store.findFlirtIds("btspp://b:1");
        assertEquals(1, ids.length);
        store.deleteFlirt(ids[0]);
        assertEquals(0, store.findFlirtIds("btspp://b:1").length);
        assertEquals(1, store.loadFlirts(4).length);
    }

    @Test
    public void settingsKeepEachFlagWhenTheOtherIsWritten() throws Exception {
        SettingsStore settings = flirt.appState.settingsRecord;
        settings.setSound2(true);
        settings.setLicenceAccepted(false);
        assertFalse(settings.getSetting("SOUND"));
        assertTrue(settings.getSetting("LICENCE"));
        // The in-memory settings object is checked as well as the stored record.
        assertFalse(flirt.appState.settings.playEnabled);
        settings.setSound2(false);
        assertFalse(settings.getSetting("SOUND"));
        assertFalse(settings.getSetting("LICENCE"));
    }

    @Test
    public void joinSelectedNamesTheSetBits() {
        String[] names = {"none", "a", "b", "c"};
        // Mask 5 has bits 0 and 2, which name entries 1 and 3: bit i names entry i + 1, each
        // followed by a newline.
        assertEquals("a\nc\n", flirt.joinSelected(names, 5));
        // A zero mask gives entry 0 alone, without a newline.
        assertEquals("none", flirt.joinSelected(names, 0));
    }

    @Test
    public void musicAndSportListsTickTheBitsOfTheMasksAndGiveThemBack() throws Exception {
        // Bits 16 and 0, so rows 16 and 0 of the 17-row music list must be ticked.
        int music = 1 << 16 | 1;
        int sport = 1 << 15 | 2;
        flirt.appState.profile.setMusicFlags(music);
        flirt.appState.profile.setSportFlags(sport);
        flirt.showProfile();
        Phone.press(flirt.musicItem, "Change");
        // Seventeen slots, one per row from 0 to 16.
        boolean[] ticked = new boolean[17];
        ((List) Phone.current()).getSelectedFlags(ticked);
        assertTrue(ticked[0] && ticked[16] && !ticked[1]);
        // Back with the ticks unchanged must give the same mask back, high bit included.
        Phone.press("Back");
        assertEquals(music, flirt.appState.profile.getMusicFlags());
        Phone.press(flirt.sportItem, "Change");
        Phone.press("Back");
        assertEquals(sport, flirt.appState.profile.getSportFlags());
        // Bit 1 names Basketball, as row 1 does in the profile test; bit 15 names Tennis.
        assertEquals("Basketball\nTennis\n", flirt.sportItem.getText());
    }

    /**
     * Lines from index from on must each fit the width and, joined with nothing between them, give
     * the text back exactly, so wrapping neither drops nor adds characters; the text must also
     * take more than two lines.
     */
    private static void assertWrapped(String text, Vector lines, int from, int width) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuffer joined = new StringBuffer();
        for (int i = from; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= width);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
        assertTrue(lines.size() - from > 2);
    }

    @Test
    public void logAndChatScreensWrapLongLinesToTheirWidth() throws Exception {
        String text = "a long line that is much wider than the small screen of this phone, so it wraps";
        // The logger's private line buffer; its size before the call marks where the new lines
        // start.
        Vector log = (Vector) Phone.field(flirt.logger, "lines");
        int from = log.size();
        flirt.logger.wrapAndAddLine(text);
        // Two pixels less than the canvas width is the room a line may fill.
        assertWrapped(text, log, from, flirt.logger.getWidth() - 2);
        flirt.logger.wrapAndAddLine("short");
        // A text that fits stays one line.
        assertEquals("short", log.lastElement());

        ChatListCanvas chat = new ChatListCanvas(flirt);
        chat.addMessage(true, "Ben", text);
        // A message marked true is shown with a leading > and the sender's name before the text,
        // and that prefix wraps with it.
        assertWrapped(">Ben: " + text, (Vector) Phone.field(chat, "lines"), 0, chat.getWidth() - 2);
    }

    @Test
    public void theServiceRecordKeyCarriesEveryProfileValueAndFlagsAboveBit15() {
        FlirtServiceRecord2 own = flirt.appState.profile;
        own.setAge(33);
        own.setLength(181);
        own.setWeight(72);
        own.setLocation(22);
        own.setTypeIndex(15);
        own.setGender((byte) 1);
        own.setSearchGender((byte) 2);
        own.setMinAge(25);
        own.setMaxAge(40);
        own.setMusicFlags(1 << 16 | 1 << 3);
        own.setSportFlags(1 << 15 | 1);
        own.setNickname("Anna");
        // Decodes the record the own profile publishes, as a remote phone would see it.
        FlirtServiceRecord seen = new FlirtServiceRecord(own.getRecord());
        // Music bit 16 and sport bit 15 check that flags above bit 15 come through.
        int[] expected = {33, 181, 72, 22, 15, 1, 2, 25, 40, 1 << 16 | 1 << 3, 1 << 15 | 1};
        int[] decoded = {seen.getAge(), seen.getLength(), seen.getWeight(), seen.getLocation(),
            seen.getTypeIndex(), seen.getGender(), seen.getSearchGender(), seen.getMinAge(), seen.getMaxAge(),
            seen.getMusicFlags(), seen.getSportFlags()};
        assertArrayEquals(expected, decoded);
        assertEquals("Anna", seen.getNickname());
    }

    @Test
    public void matchScoreWeighsGenderAgeLocationAndCappedCommonInterests() {
        FlirtServiceRecord2 own = flirt.appState.profile;
        own.setGender((byte) 1);
        own.setSearchGender((byte) 0);
        own.setAge(30);
        own.setMinAge(25);
        own.setMaxAge(35);
        own.setLocation(3);
        own.setMusicFlags(0x1F);
        own.setSportFlags(1);
        FlirtEntry other = entry("btspp://m:1", 4, 1);
        other.profile.gender = 0;
        other.profile.searchGender = 1;
        other.profile.age = 28;
        other.profile.minAge = 20;
        other.profile.maxAge = 40;
        other.profile.location = 3;
        other.profile.musicFlags = 0x1F;
        other.profile.sportFlags = 1;
        // The nine terms add to 90 for a mutual gender match, ages inside both ranges, the same
        // location and equal interests.
        assertEquals(8 + 8 + 42 + 3 + 3 + 8 + 3 + 12 + 3, flirt.appState.matchScore(other));
        other.profile.searchGender = 2;
        other.profile.age = 50;
        // With the other searching gender 2 and aged 50, outside the own range 25 to 35, the first
        // term drops from 8 to 3 and the fourth from 3 to 0, 82 in all.
        assertEquals(3 + 8 + 42 + 0 + 3 + 8 + 3 + 12 + 3, flirt.appState.matchScore(other));
    }

    @Test
    public void aProfileHasEachInterestAndSportThatIsSetAndNoOther() {
        UserProfile p = new UserProfile();
        p.musicFlags = 5;
        p.sportFlags = 1 << 16 | 2;
        // The argument is a mask: 4 and 5 both lie within flags 5, while 2 does not.
        assertTrue(p.hasMusic(4) && p.hasMusic(5) && !p.hasMusic(2));
        assertTrue(p.hasSport(1 << 16) && p.hasSport(2) && !p.hasSport(1));
    }

    @Test
    public void aFoundServiceUpdatesTheEntryItMatchesAndNoOther() throws Exception {
        clear(4);
        // receivedRecords and recordCache are kept in step, slot for slot, which is why the test
        // below always adds to both.
        flirt.appState.receivedRecords.removeAllElements();
        flirt.appState.recordCache.removeAllElements();
        ServiceRecord record = flirt.pictureServer.serviceRecord;
        // The URL of this phone's own picture service, so the listener sees itself as a remote
        // flirt.
        String url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        ServiceListener listener = new ServiceListener(flirt, null);
        // Appends a received entry and its cache slot for this service.
        listener.addService(record, url);
        FlirtEntry found = (FlirtEntry) flirt.appState.receivedRecords.lastElement();
        // its cache already holds every stripe, so one update completes the picture
        String[] cache = (String[]) flirt.appState.recordCache.lastElement();
        // The cache holds the flirt text in slot 0, an empty slot 1 and the picture stripes from
        // slot 2 on.
        cache[0] = flirt.appState.getFlirtText();
        cache[1] = "";
        for (int i = 2; i < cache.length; i++) {
            cache[i] = flirt.pictureServer.stripes[i - 2];
        }
        // A second entry at another address with no cache; the found entry must still be matched
        // to the record.
        flirt.appState.receivedRecords.addElement(entry("btspp://001122334455:1", 4 | 8, 1));
        flirt.appState.recordCache.addElement(null);
        // Discovery of the record fills in the entry it belongs to, so its picture equals the one
        // the picture server sends.
        listener.servicesDiscovered(0, new ServiceRecord[] {record});
        assertArrayEquals(flirt.appState.current.picture, found.picture);

        // a flirt saved meanwhile is found again: no received entry takes its stripe
        String[] other = new String[cache.length];
        flirt.appState.receivedRecords.addElement(entry("btspp://001122334466:1", 4, 2));
        flirt.appState.recordCache.addElement(other);
        // The URL matches no received entry, so the cache of the entry at another address must
        // stay all null.
        listener.updateService(record, "btspp://001122334477:1");
        assertArrayEquals(new String[cache.length], other);
    }

    @Test
    public void pastFiveReceivedFlirtsTheOldestStoredOneIsDeleted() throws Exception {
        clear(4);
        ServiceListener listener = new ServiceListener(flirt, null);
        // Seven services at seven addresses; the short sleep gives each stored entry a later
        // timestamp, so the age order is fixed.
        for (int i = 0; i < 7; i++) {
            listener.addService(flirt.pictureServer.serviceRecord, "btspp://0B10000000" + i + "0:1;authenticate=false");
            Thread.sleep(5);
        }
        FlirtEntry[] stored = flirt.appState.store.loadFlirts(4);
        // Only five are kept: the entries for i = 0 and 1 are deleted and the oldest left is i =
        // 2.
        assertEquals(5, stored.length);
        assertEquals("btspp://0B1000000020:1;authenticate=false", stored[0].connectionUrl);
    }
}
