/*
 * Checks the licence form that checkLicence shows. Agree stores the LICENCE setting, so a
 * restarted app goes straight to the main menu. Cancel closes the notifier and ends the MIDlet.
 */
package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LicenceTest {

    @Test
    public void agreeStoresTheLicenceAndTheNextStartShowsTheMenu() throws Exception {
        BluetoothFlirt flirt = Phone.start("100");
        // A fresh start has not accepted the licence yet.
        assertFalse(flirt.appState.settingsRecord.getSetting("LICENCE"));
        flirt.checkLicence();
        assertEquals("Licence", ((Form) Phone.current()).getTitle());

        Phone.press("Agree");
        assertTrue(flirt.appState.settingsRecord.getSetting("LICENCE"));
        assertSame(flirt.mainMenu, Phone.current());

        flirt = Phone.restart();
        flirt.checkLicence();
        assertSame(flirt.mainMenu, Phone.current());
    }

    @Test
    public void cancelOnTheLicenceEndsTheMidlet() throws Exception {
        BluetoothFlirt flirt = Phone.start("100");
        flirt.checkLicence();
        Phone.press("Cancel");
        assertTrue(flirt.notifierClosed);
        // The emulator no longer reports this app as its running MIDlet.
        assertNotSame(flirt, MIDletBridge.getCurrentMIDlet());
    }
}
