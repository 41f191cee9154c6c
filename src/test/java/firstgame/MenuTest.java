/*
 * Walks the menus of an app started behind the trial check: the sound setting, the second menu's
 * targets, the log screen, exit and the chat canvas. Main menu row 5 opens the second menu.
 * Several checks read private fields through Phone.field, so those field names are part of what
 * the tests rely on.
 */
package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void soundOffIsStoredAndKeepsTheFlirtSoundSilentAfterARestart() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(5);
        Phone.select(2);
        assertSame(flirt.settingsForm, Phone.current());
        Phone.press(flirt.soundItem, "Change");
        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.press("Back");
        assertEquals("off", flirt.soundItem.getText());
        Phone.press("Back");
        assertSame(flirt.mainMenu, Phone.current());

        flirt = Phone.restart();
        assertEquals("off", flirt.soundItem.getText());
        // With the licence not yet accepted, start() leaves the player not started. Once it is
        // accepted, the player reaches STARTED while the item still reads off.
        flirt.appState.settings.start();
        assertFalse(flirt.appState.settings.player.getState() == Player.STARTED);
        flirt.appState.settingsRecord.setLicenceAccepted(true);
        flirt.appState.settings.start();
        assertEquals(Player.STARTED, flirt.appState.settings.player.getState());
    }

    @Test
    public void secondMenuLeadsToMainMenuChatInfoAndHelp() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(5);
        Phone.select(0);
        assertSame(flirt.mainMenu, Phone.current());

        Phone.select(5);
        Phone.select(1);
        assertSame(flirt.chatScreen, Phone.current());
        Phone.press("Back");
        assertSame(flirt.secondMenu, Phone.current());

        Phone.select(4);
        assertTrue(Phone.current() instanceof FlirtCanvas);
        assertEquals("BluetoothFlirt", flirt.getAppProperty("MIDlet-Name"));
        ((FlirtCanvas) Phone.current()).paint(Image.createImage(176, 208).getGraphics());
        Phone.key(Canvas.KEY_NUM5);
        assertSame(flirt.secondMenu, Phone.current());

        Phone.select(6);
        assertEquals("Help Menü", Phone.current().getTitle());
        Phone.press("OK");
        assertSame(flirt.mainMenu, Phone.current());
    }

    @Test
    public void logScreenKeepsItsLinesScrollsClearsAndGoesBack() throws Exception {
        BluetoothFlirt flirt = Phone.start("100");
        // A line logged before the restart must still be in the lines after it.
        flirt.logger.log("line before the restart");
        flirt = Phone.restart();
        Phone.behindTrial();
        Phone.press("Debug");
        assertSame(flirt.logger, Phone.current());
        Vector lines = (Vector) Phone.field(flirt.logger, "lines");
        assertTrue(lines.contains("line before the restart"));

        // scrollOffset starts at the bottom. UP lowers it by one line and DOWN restores it.
        int bottom = ((Integer) Phone.field(flirt.logger, "scrollOffset")).intValue();
        Phone.key(flirt.logger.getKeyCode(Canvas.UP));
        assertEquals(bottom - 1, ((Integer) Phone.field(flirt.logger, "scrollOffset")).intValue());
        Phone.key(flirt.logger.getKeyCode(Canvas.DOWN));
        assertEquals(bottom, ((Integer) Phone.field(flirt.logger, "scrollOffset")).intValue());

        Phone.press("Clear");
        // Clear leaves one line, not an empty log.
        assertEquals(1, lines.size());
        Phone.press("Back");
        assertSame(flirt.mainMenu, Phone.current());

        // a build with logging off: Debug on the second menu does nothing
        java.lang.reflect.Field enabled = LogScreen.class.getDeclaredField("logEnabled");
        // logEnabled is static, so it is set on null. The finally block switches it back on for
        // later tests in this JVM.
        enabled.setAccessible(true);
        enabled.setBoolean(null, false);
        try {
            Phone.select(5);
            ((List) Phone.current()).setSelectedIndex(2, true);
            Phone.press("Debug");
            assertSame(flirt.secondMenu, Phone.current());
        } finally {
            enabled.setBoolean(null, true);
        }
    }

    @Test
    public void exitOnTheSecondMenuEndsTheMidlet() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(5);
        Phone.press("Exit");
        assertTrue(flirt.notifierClosed);
        assertNotSame(flirt, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void chatScreenColoursEachPartnerScrollsAndOpensTheFlirtLists() throws Exception {
        BluetoothFlirt flirt = Phone.startBehindTrial();
        Phone.select(5);
        Phone.select(1);
        ChatListCanvas chat = flirt.chatScreen;
        // Lines from Ben are red (0xFF0000), lines from Cara blue (0xFF) and own lines black (0).
        // Ben's second line is red again, so each partner keeps one colour.
        chat.addMessage(true, "Ben", "hi");
        chat.addMessage(true, "Cara", "hey");
        chat.addMessage(false, "Anna", "hallo");
        chat.addMessage(true, "Ben", "na");
        Vector colors = (Vector) Phone.field(chat, "lineColors");
        assertEquals(java.util.Arrays.asList(new Integer(0xFF0000), new Integer(0xFF), new Integer(0), new Integer(0xFF0000)),
                colors);
        for (int i = 0; i < 8; i++) {
            chat.addMessage(false, "Anna", "line " + i);
        }
        // After twelve lines the offset is 3, and UP lowers it to 2.
        assertEquals(3, ((Integer) Phone.field(chat, "scrollOffset")).intValue());
        Phone.key(chat.getKeyCode(Canvas.UP));
        assertEquals(2, ((Integer) Phone.field(chat, "scrollOffset")).intValue());

        Phone.press("Chat Last Flirts");
        // Each of these commands sets the app state to the matching list state. The received list
        // is empty here.
        assertEquals(BluetoothFlirt.lastFlirtsState, flirt.state);
        assertEquals("no flirts", ((List) Phone.current()).getString(0));
        Phone.press("Back");
        Phone.select(5);
        Phone.select(1);
        Phone.press("Chat Saved Flirts");
        assertEquals(BluetoothFlirt.savedFlirtsState, flirt.state);
    }
}
