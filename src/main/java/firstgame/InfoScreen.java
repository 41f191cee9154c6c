/*
 * Shows a two-line message on a Canvas: the top line in red at a quarter of the clip height and
 * the bottom line in blue at half, each centred across the clip width. Any command hands control
 * back through owner.invoke().
 */
package firstgame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class InfoScreen extends Canvas implements CommandListener {
    //constructer parameters
    String topText, bottomText;
    BluetoothFlirt owner;

    //other class members
    Command backCommand = new Command("Back", Command.BACK, 3);

    //Constructor
    public InfoScreen(BluetoothFlirt owner, String topText, String bottomText) {
        this.owner = owner;
        this.topText = topText;
        this.bottomText = bottomText;

        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(backCommand)) {
            Log.debug("Back called");
        }

        // This runs for every command, not only Back, so any command leaves the screen.
        owner.invoke();
    }

    public void paint(Graphics g) {
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        Font currentFont = Font.getDefaultFont();
        g.setColor(0xccccff);
        g.fillRect(g.getClipX(), g.getClipY(), clipWidth, clipHeight);
        g.setColor(0xff0000);
        g.setFont(currentFont);

        // Centring example: with a clip width of 176 and a text width of 60, x is (176 - 60) / 2 =
        // 58. Text wider than the clip gets a negative x.
        int topTextWidth = currentFont.charsWidth(topText.toCharArray(),
                0, topText.length());
        int bottomTextWidth = currentFont.charsWidth(bottomText.toCharArray(),
                0, bottomText.length());

        g.drawString(topText, (clipWidth - topTextWidth) / 2, clipHeight / 4,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0x1111bb);
        g.drawString(bottomText, (clipWidth - bottomTextWidth) / 2, (clipHeight * 2) / 4,
                Graphics.TOP | Graphics.LEFT);
    }
}
