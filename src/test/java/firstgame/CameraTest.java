/*
 * Drives the camera form reached by New on the profile item, from main menu row 1. System
 * properties choose whether capture is supported and which file the camera is given. Each test
 * starts a fresh app behind the trial check. The capture test follows the snapshot into the store,
 * the advertised stripes and a restart.
 */
package firstgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;

public class CameraTest {

    @Test
    public void withoutCaptureSupportTheFormSaysSoAndBackReturns() throws Exception {
        // Without this property, capture counts as unsupported and the form holds only the text
        // item.
        System.clearProperty("supports.video.capture");
        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(1);
        Phone.press(flirt.profileItem, "New");
        Form camera = (Form) Phone.current();
        assertEquals("Snapper cannot use this device to take pictures.", ((StringItem) camera.get(0)).getText());
        Phone.press("Back");
        assertSame(flirt.profileForm, Phone.current());
    }

    @Test
    public void captureStoresAdvertisesAndKeepsTheSnapshot() throws Exception {
        // A solid red 320×240 frame. The stored capture is expected at 160×120 and still red.
        BufferedImage red = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                red.setRGB(x, y, 0xFF0000);
            }
        }
        File seen = File.createTempFile("seen", ".png");
        ImageIO.write(red, "png", seen);
        System.setProperty("camera.image", seen.getPath());
        System.setProperty("supports.video.capture", "true");

        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(1);
        PictureServerThread server = flirt.pictureServer;
        Phone.press(flirt.profileItem, "New");
        assertTrue(((Form) Phone.current()).get(0) instanceof CustomItem);
        Phone.press("Capture");
        assertSame(flirt.profileForm, Phone.current());

        // Capture writes the picture to the store as the type 1 entry that is read here.
        byte[] picture = flirt.appState.store.loadFlirts(1)[0].picture;
        BufferedImage taken = ImageIO.read(new ByteArrayInputStream(picture));
        assertEquals(160, taken.getWidth());
        assertEquals(120, taken.getHeight());
        // Checks the centre pixel (80, 60). A red channel above 200 allows small colour changes in
        // the stored image.
        assertTrue(new Color(taken.getRGB(80, 60)).getRed() > 200);
        assertEquals(160, flirt.profileItem.image.getWidth());

        // Capture replaces the picture server. This waits up to 10 s for a new server whose stripe
        // sender has started, before reading its stripes.
        for (int i = 0; i < 100 && (flirt.pictureServer == server || flirt.pictureServer.stripeSender == null); i++) {
            Thread.sleep(100);
        }
        assertNotSame(server, flirt.pictureServer);
        StringBuffer advertised = new StringBuffer();
        for (int i = 0; i < flirt.pictureServer.stripes.length; i++) {
            advertised.append(flirt.pictureServer.stripes[i]);
        }
        byte[] sent = new byte[advertised.length()];
        for (int i = 0; i < sent.length; i++) {
            // Uses the same char-minus-128 decoding as the advertising step, so the joined stripes
            // must give back the stored picture.
            sent[i] = (byte) (advertised.charAt(i) - 128);
        }
        assertArrayEquals(picture, sent);

        // After a restart, the current profile picture is loaded back from the store.
        flirt = Phone.restart();
        assertArrayEquals(picture, flirt.appState.current.picture);
    }

    @Test
    public void backReleasesTheCameraAndACameraThatCannotOpenSaysSo() throws Exception {
        System.clearProperty("camera.image");
        System.setProperty("supports.video.capture", "true");
        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(1);
        Phone.press(flirt.profileItem, "New");
        // Reads the private player field, so its state can be checked after Back.
        Player first = (Player) Phone.field(flirt, "player");
        Phone.press("Back");
        assertEquals(Player.CLOSED, first.getState());

        // An empty .txt file is not an image, so opening the camera fails and shows the same
        // message as with no capture support.
        System.setProperty("camera.image", File.createTempFile("seen", ".txt").getPath());
        Phone.press(flirt.profileItem, "New");
        Form camera = (Form) Phone.current();
        assertEquals("Snapper cannot use this device to take pictures.", ((StringItem) camera.get(0)).getText());
        Phone.press("Back");
        assertSame(flirt.profileForm, Phone.current());
    }
}
