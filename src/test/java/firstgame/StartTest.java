/*
 * Starts a phone without passing the trial and checks that Cancel on the expiry box ends the
 * MIDlet and closes its SMS and notifier connections.
 */
package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InterruptedIOException;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void expiredTrialShowsBoxWhoseCancelEndsTheMidlet() throws Exception {
        BluetoothFlirt flirt = Phone.start("100");
        assertNotNull(flirt.splashScreen.image);
        TextBox box = (TextBox) Phone.current();
        assertEquals("Testversion expired", box.getTitle());

        Phone.press("Cancel");
        assertTrue(flirt.notifierClosed);
        try {
            // A receive on a closed SMS connection is expected to throw InterruptedIOException at
            // once instead of waiting.
            flirt.server.connection.receive();
            fail("the SMS connection is still open");
        } catch (InterruptedIOException closed) {
        }
        // The host no longer runs this MIDlet.
        assertNotSame(flirt, MIDletBridge.getCurrentMIDlet());
    }
}
