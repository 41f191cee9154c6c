/*
 * A text entry screen for a chat message of up to 256 characters. Send passes the typed text to
 * the midlet's sendChatMessage, and any other command returns to the main menu; setRecipients
 * titles the screen with the recipient names.
 */
package firstgame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class MessageBox extends TextBox implements CommandListener {
	private final BluetoothFlirt flirt;
	private final Command sendCommand;
	private final Command backCommand;

	MessageBox(final BluetoothFlirt mainMidlet) {
		// Empty title and text, at most 256 characters, any input.
		super("", "", 256, TextField.ANY);
		flirt = mainMidlet;
		sendCommand = new Command("Send", Command.SCREEN, 1);
		backCommand = new Command("Back", Command.BACK, 2);

		addCommand(sendCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Only two commands are added, so anything other than Send is Back.
	 */
	public void commandAction(final Command command, final Displayable displayable) {
		if (command == sendCommand) {
			Log.debug("sendCommand called");
			flirt.sendChatMessage(getString());
		} else
			flirt.showMainMenu();
	}

	void setRecipients(String[] names) {
		final StringBuffer sb = new StringBuffer("To ");

		// Names are joined with commas and no trailing one: {"A","B"} gives "To A,B", an empty
		// array gives "To ".
		for (int i = 0; i < names.length; i++) {
			sb.append(names[i]);
			sb.append((i != names.length - 1) ? "," : "");
		}
		setTitle(sb.toString());
	}
}
