/*
 * Covers two searches that find no BluetoothFlirt partner. In the first, a plain device in another
 * JVM offers a service without the flirt attribute, and the info screen names it. In the second,
 * this phone's radio is off, and the menu entry has to come back to Flirt.
 */
package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.emu.DeviceManagerService;

public class NoFlirtDeviceTest {

    @Test
    public void aDeviceWithoutTheFlirtAttributeIsShownByName() throws Exception {
        BluetoothFlirt anna = Phone.start("1111");
        Phone.behindTrial();
        OtherPhone plain = new OtherPhone("0", "plain");
        try {
            Phone.select(0);
            for (int i = 0; i < 300 && !(Phone.current() instanceof InfoScreen); i++) {
                Thread.sleep(100);
            }
            InfoScreen info = (InfoScreen) Phone.current();
            // The bottom text is the friendly name the plain phone reported when it started.
            assertEquals("without BluetoothFlirt", info.topText);
            assertEquals(plain.hello, info.bottomText);
            // Waits up to 5 s for searchCount to settle at 1, after the search has given its count
            // back.
            for (int i = 0; i < 50 && anna.flirtSearch.searchTask.searchCount != 1; i++) {
                Thread.sleep(100);
            }
            assertEquals("the device search gives its count back", 1, anna.flirtSearch.searchTask.searchCount);
            Phone.press("Back");
            assertSame(anna.mainMenu, Phone.current());
        } finally {
            plain.end();
        }
    }

    /** Switches this phone's device on the emulated radio on or off. */
    private static void power(boolean on) throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        // Reaches the emulator's local device through the private bluetoothStack field, because
        // power is switched by its device manager service.
        Object device = Phone.field(Phone.field(local, "bluetoothStack"), "localDevice");
        Method service = device.getClass().getDeclaredMethod("getDeviceManagerService");
        service.setAccessible(true);
        ((DeviceManagerService) service.invoke(device)).setLocalDevicePower(
                Long.parseLong(local.getBluetoothAddress(), 16), on);
    }

    @Test
    public void withTheRadioOffFlirtGivesItsEntryBack() throws Exception {
        BluetoothFlirt anna = Phone.start("1111");
        Phone.behindTrial();
        // The radio is off before Flirt is chosen, so the search cannot run. The label must go
        // back to Flirt within 5 s, and power is restored in finally.
        power(false);
        try {
            Phone.select(0);
            for (int i = 0; i < 50 && !anna.mainMenu.getString(0).equals("Flirt"); i++) {
                Thread.sleep(100);
            }
            assertEquals("Flirt", anna.mainMenu.getString(0));
        } finally {
            power(true);
        }
    }
}
