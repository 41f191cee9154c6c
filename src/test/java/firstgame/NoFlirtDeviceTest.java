package firstgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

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
            assertEquals("without BluetoothFlirt", info.topText);
            assertEquals(plain.hello, info.bottomText);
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
}
