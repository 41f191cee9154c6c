/*
 * Drives the profile and search forms of a phone started behind the trial, the way a user does.
 * The edit and choose helpers open an item's edit box or multiple-choice list through its Change
 * command, set the value and close it. Each test then restarts the MIDlet in the same host and
 * checks that the values reach the record store and show again on the items.
 */
package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ProfileTest {

    /** Change on an item, then the text typed into its edit box and the command that closes it. */
    private static TextBox edit(StringItem item, String text, String close) throws Exception {
        // Item commands are reached through the item's own listener, not the form's, so this is
        // the item overload of press.
        Phone.press(item, "Change");
        TextBox box = (TextBox) Phone.current();
        box.setString(text);
        // OK keeps the typed text and Back drops it, as the Zoe and empty-age steps below show;
        // the box is returned so callers can check its constraints.
        Phone.press(close);
        return box;
    }

    /** Change on an item, then the rows ticked in its list, confirmed with Back. */
    private static void choose(StringItem item, int... rows) throws Exception {
        Phone.press(item, "Change");
        List list = (List) Phone.current();
        // Every row starts unticked, so the call replaces the whole selection rather than adding
        // to it; a row number at or past list.size() throws ArrayIndexOutOfBoundsException.
        boolean[] flags = new boolean[list.size()];
        for (int i = 0; i < rows.length; i++) {
            flags[rows[i]] = true;
        }
        list.setSelectedFlags(flags);
        Phone.press("Back");
    }

    @Test
    public void profileIsEditedStoredAndBackAfterARestart() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        // Row 1 of the main menu opens the profile form.
        Phone.select(1);
        assertSame(flirt.profileForm, Phone.current());

        edit(flirt.nicknameItem, "Anna", "OK");
        assertEquals(TextField.NUMERIC, edit(flirt.ageItem, "27", "OK").getConstraints());
        edit(flirt.lengthItem, "170", "OK");
        edit(flirt.weightItem, "60", "OK");
        edit(flirt.flirtTextItem, "Hallo du", "OK");
        assertEquals(TextField.PHONENUMBER, edit(flirt.phoneItem, "+491234", "OK").getConstraints());
        // Back throws away the typed text, so the nickname stays Anna.
        edit(flirt.nicknameItem, "Zoe", "Back");
        assertSame(flirt.profileForm, Phone.current());
        assertEquals("Anna", flirt.nicknameItem.getText());
        assertEquals("27", flirt.ageItem.getText());
        // An empty age is not taken: the form comes back with 27 still shown.
        edit(flirt.ageItem, "", "OK");
        assertSame(flirt.profileForm, Phone.current());
        assertEquals("27", flirt.ageItem.getText());

        choose(flirt.profileGenderItem, 1);
        choose(flirt.locationItem, 3);
        choose(flirt.typeItem, 4);
        // Rows 0 and 16 are shown as the two names, each ended by a newline.
        choose(flirt.musicItem, 0, 16);
        choose(flirt.sportItem, 1);
        assertEquals("Pop\nOper\n", flirt.musicItem.getText());
        assertSame(flirt.profileForm, Phone.current());

        flirt = Phone.restart();
        // The phone's own profile is read back as the first stored flirt of type 1, which holds
        // nickname, phone number and flirt text.
        FlirtEntry stored = flirt.appState.store.loadFlirts(1)[0];
        assertEquals("Anna", stored.profile.getNickname());
        assertEquals("+491234", stored.phoneNumber);
        assertEquals("Hallo du", stored.flirtText);
        String[] shown = {flirt.nicknameItem.getText(), flirt.ageItem.getText(), flirt.lengthItem.getText(),
            flirt.weightItem.getText(), flirt.flirtTextItem.getText(), flirt.phoneItem.getText(),
            flirt.profileGenderItem.getText(), flirt.locationItem.getText(), flirt.typeItem.getText(),
            flirt.musicItem.getText(), flirt.sportItem.getText()};
        // Single choices show their name alone, multiple choices one name per line with a trailing
        // newline.
        assertEquals(java.util.Arrays.asList("Anna", "27", "170", "60", "Hallo du", "+491234", "weiblich",
            "Berlin", "cool", "Pop\nOper\n", "Basketball\n"), java.util.Arrays.asList(shown));
    }

    @Test
    public void searchParametersAreKeptTheSameWay() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(2);
        assertSame(flirt.searchForm, Phone.current());
        choose(flirt.searchGenderItem, 2);
        assertEquals(TextField.NUMERIC, edit(flirt.minAgeItem, "20", "OK").getConstraints());
        edit(flirt.maxAgeItem, "30", "OK");
        assertSame(flirt.searchForm, Phone.current());

        flirt = Phone.restart();
        assertEquals("Mensch", flirt.searchGenderItem.getText());
        assertEquals("20", flirt.minAgeItem.getText());
        assertEquals("30", flirt.maxAgeItem.getText());
    }
}
