/*
 * Shows a scrolling chat transcript on a canvas. addMessage formats each message with a direction
 * marker and the sender name, and gives that name a color. It wraps the text into pieces that fit
 * the screen width and appends them to lines and lineColors, which paint reads together at the
 * same index. keyReleased moves scrollOffset within the range that keeps a full window, and
 * addMessage jumps to the end so the newest lines show. The three commands hand control to the
 * BluetoothFlirt owner, which either goes back or switches its state and shows one of its two
 * flirt lists.
 */
package firstgame;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatListCanvas extends Canvas implements CommandListener {
    private final int maxLines;
    Command backCommand;
    private Vector lineColors;
    Command lastFlirtsCommand;
    Command savedFlirtsCommand;
    /**
     * Wrapped display rows; lineColors holds the color of each row at the same index, so both
     * vectors must always grow together.
     */
    private final Vector lines;
    Hashtable nameColors;
    private String partnerName;
    private int[] colors;
    int colorIndex;
    Font font;
    private final int lineHeight;
    private final int maxWidth;
    private final int visibleLines;
    private String ownName;
    BluetoothFlirt flirt;
    /**
     * Index in lines of the top visible row; keyReleased and addMessage keep it between 0 and
     * lines.size() - visibleLines once more rows exist than fit.
     */
    private int scrollOffset;

    public ChatListCanvas(BluetoothFlirt flirt) {
        maxLines = 9;
        lines = new Vector();
        lineColors = new Vector();
        scrollOffset = 0;
        // Palette for names seen for the first time, taken in order through colorIndex and
        // restarting at the first entry after the last.
        colors = new int[]{16711680, 255, 65280, 10066176, 10027161, 39321};
        colorIndex = 0;
        this.flirt = flirt;
        nameColors = new Hashtable();
        backCommand = new Command("Back", Command.BACK, 1);
        lastFlirtsCommand = new Command("Chat Last Flirts", Command.ITEM, 3);
        savedFlirtsCommand = new Command("Chat Saved Flirts", Command.ITEM, 3);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Leaves a one pixel margin on each side, matching the x of 1 used when drawing rows.
        maxWidth = getWidth() - 2;
        // Adds a one pixel gap between rows; row i is drawn at y = lineHeight * i + 1.
        lineHeight = font.getHeight() + 1;
        visibleLines = 9;
        addCommand(backCommand);
        addCommand(lastFlirtsCommand);
        addCommand(savedFlirtsCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            flirt.invoke();
        } else if (c == lastFlirtsCommand) {
            flirt.state = BluetoothFlirt.lastFlirtsState;
            flirt.showFlirtList(flirt.appState.receivedRecords);
        } else if (c == savedFlirtsCommand) {
            flirt.state = BluetoothFlirt.savedFlirtsState;
            flirt.showFlirtList(flirt.appState.historyRecords);
        }
    }

    protected void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                if (scrollOffset != 0) {
                    scrollOffset--;
                    repaint();
                }
                break;
            case DOWN:
                // Scrolls only while rows remain below the window, e.g. 12 rows with 9 visible
                // allow offsets 0 to 3.
                if (scrollOffset + visibleLines < lines.size()) {
                    scrollOffset++;
                    repaint();
                }
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(206, 206, 206);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        g.setFont(font);
        if (lines.size() != 0) {
            for (int i = 0; i < visibleLines && i < lines.size(); i++) {
                // Color and text come from the same index, which relies on addMessage appending to
                // both vectors in step.
                g.setColor(((Integer) lineColors.elementAt(scrollOffset + i)).intValue());
                g.drawString((String) lines.elementAt(scrollOffset + i), 1, lineHeight * i + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void addMessage(boolean fromPartner, String name, String message) {
        String line;
        if (fromPartner) {
            line = ">" + name + ": " + message;
        } else {
            line = "<" + name + ": " + message;
            // The own name gets the value 0 before the lookup below, so it never consumes a
            // palette entry.
            nameColors.put(name, new Integer(0));
        }
        // each new name gets the next color of the palette
        if (!nameColors.containsKey(name)) {
            flirt.logger.log(name + "added in chat_color");
            nameColors.put(name, new Integer(colors[colorIndex]));
            flirt.logger.log("" + colors[colorIndex]);
            colorIndex++;
            if (colorIndex >= colors.length) {
                colorIndex = 0;
            }
        }
        if (font.stringWidth(line + name) + 2 > maxWidth) {
            // wrap the line into pieces that fit the screen width
            int start = 0;
            int length = 1;
            while (true) {
                // Grows the piece while start..start+length still fits and stays inside the line;
                // when it fails, length - 1 characters is the longest piece that fits.
                if (start + length <= line.length() && font.substringWidth(line, start, length) <= maxWidth) {
                    length++;
                    continue;
                }
                lines.addElement(line.substring(start, start + length - 1));
                // Every piece of a wrapped message gets the sender's color, so the message keeps
                // one color across rows.
                lineColors.addElement(nameColors.get(name));
                start += length - 1;
                length = 1;
                if (start + length > line.length()) {
                    break;
                }
            }
        } else {
            lines.addElement(line);
            lineColors.addElement(nameColors.get(name));
        }
        // scroll so the newest lines are visible
        if (lines.size() > visibleLines) {
            // Example: with 12 rows and 9 visible the offset becomes 3, showing rows 3 to 11.
            scrollOffset = lines.size() - visibleLines;
        }
        repaint();
    }
}
