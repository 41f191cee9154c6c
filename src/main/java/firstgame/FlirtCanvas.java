/*
 * Full-screen splash canvas. It draws the application name, version, a beta notice, the vendor and
 * two URLs, each centered on a gray background. Any key release asks the owner to show its second
 * menu. paint reads the name, version, vendor and info URL from the MIDlet descriptor through
 * getAppProperty on every repaint. commandAction is empty.
 */
package firstgame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FlirtCanvas extends Canvas implements CommandListener {
    BluetoothFlirt flirt;
    Image image = null;

    public FlirtCanvas(BluetoothFlirt flirt) {
        // set reference to Parent
        this.flirt = flirt;
        setFullScreenMode(true);
    }

    public void commandAction(Command c, Displayable s) {
    }

    protected void keyReleased(int i) {
        // Every game action falls to the default branch, so any key, mapped or not, leaves the
        // splash.
        switch (this.getGameAction(i)) {
            default:
                Log.debug("key pressed");
                flirt.showSecondMenu();
        }
    }

    public void paint(Graphics g) {

        Font fontPlain = Font.getDefaultFont();
        Font fontEmphasized = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int width = getWidth();
        int height = getHeight();

        //clear all
        g.setColor(153, 153, 153);
        g.fillRect(0, 0, getWidth(), getHeight());

        String versionStr = "Version " + flirt.getAppProperty("MIDlet-Version");
        String nameStr = flirt.getAppProperty("MIDlet-Name");
        String byStr = "by " + flirt.getAppProperty("MIDlet-Vendor");
        String infoUrlStr = flirt.getAppProperty("MIDlet-Info-URL");
        String vendorUrlStr = "http://mobile.vendor.example/";
        String betaStr = "(Beta valid to 04/12/31)";

        // Each width is measured with the font its string is drawn in, so (width - textWidth) / 2
        // centers it, e.g. a 100 pixel text on a 176 pixel screen starts at x 38.
        int versionWidth = fontPlain.charsWidth(versionStr.toCharArray(), 0, versionStr.length());
        int nameWidth = fontPlain.charsWidth(nameStr.toCharArray(), 0, nameStr.length());
        int byWidth = fontPlain.charsWidth(byStr.toCharArray(), 0, byStr.length());
        int infoUrlWidth = fontEmphasized.charsWidth(infoUrlStr.toCharArray(), 0, infoUrlStr.length());
        int betaWidth = fontEmphasized.charsWidth(betaStr.toCharArray(), 0, betaStr.length());
        int vendorUrlWidth = fontEmphasized.charsWidth(vendorUrlStr.toCharArray(), 0, vendorUrlStr.length());

        g.setColor(34, 34, 34);
        g.setFont(fontEmphasized);
        // Rows sit at eighths of the height: name 1/8, version 2/8, beta 3/8, vendor 5/8, info URL
        // 6/8, second URL 7/8.
        g.drawString(infoUrlStr, (width - infoUrlWidth) / 2, 6 * height / 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(vendorUrlStr, (width - vendorUrlWidth) / 2, 7 * height / 8, Graphics.TOP | Graphics.LEFT);
        g.setFont(fontPlain);
        g.setColor(34, 34, 34);
        g.drawString(byStr, (width - byWidth) / 2, 5 * height / 8, Graphics.TOP | Graphics.LEFT);
        // Color and font are set again before each draw because Graphics keeps the last ones set.
        g.setColor(255, 0, 0);
        g.drawString(versionStr, (width - versionWidth) / 2, 2 * height / 8, Graphics.TOP | Graphics.LEFT);
        g.setFont(fontEmphasized);
        g.drawString(betaStr, (width - betaWidth) / 2, 3 * height / 8, Graphics.TOP | Graphics.LEFT);
        g.setColor(34, 34, 255);
        g.setFont(fontPlain);
        g.drawString(nameStr, (width - nameWidth) / 2, 1 * height / 8, Graphics.TOP | Graphics.LEFT);

    }
}
