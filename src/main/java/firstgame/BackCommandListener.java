/*
 * Returns to the main menu when the activated command's label is exactly "Back"; every other
 * command is ignored.
 */
package firstgame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class BackCommandListener implements CommandListener {

    BluetoothFlirt flirt;

    public BackCommandListener(BluetoothFlirt var_flirt) {
        this.flirt = var_flirt;
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("Back")) {
            Log.debug("Back called");

            flirt.showMainMenu();
        }
    }

}
