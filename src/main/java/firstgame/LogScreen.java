package firstgame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A scrollable log view. Every log() call also stores its message as its own record in the "out"
 * store, and the constructor replays those records.
 */
class LogScreen extends Canvas implements CommandListener {
    private static boolean logEnabled = true;

    //--- GUI Elements ---
    Command backCommand;
    Command clearCommand;
    Callback controller;
    Command extraCommand;

    Font font;

    //--- Private data ---
    private final Vector lines = new Vector();

    private String lastMessage;

    private final int lineHeight;
    private String title;
    private final int textWidth;
    private final int visibleLines;

    private int scrollOffset = 0;

    //record store used read/write records.
    private RecordStore store = null;

    public LogScreen(Callback controller) {
        Log.debug("out started");
        this.controller = controller;

        backCommand = new Command("Back", Command.ITEM, 4);
        clearCommand = new Command("Clear", Command.ITEM, 3);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // Leaves a 1 px margin on each side.
        textWidth = getWidth() - 2;
        lineHeight = font.getHeight() + 1;
        // Fixed at 9 lines whatever the screen height.
        visibleLines = 9;
        addCommand(backCommand);
        addCommand(clearCommand);
        setCommandListener(this);

        // The log screens share the "out" store, which MicroEmulator's file record stores can't
        // open from two threads at once, so every use of it holds one lock.
        synchronized (LogScreen.class) {
        try {
            //open the record store, creating it if needed.
            store = RecordStore.openRecordStore("out", true);
            // The comparator is null, so the replay order is whatever the record store's
            // enumeration gives.
            RecordEnumeration re =
                    store.enumerateRecords(null, null, true);
            Log.debug(store.getNumRecords() + "numRe");
            while (re.hasNextElement()) {
                // The return value is discarded, so this line has no effect on which record is
                // read.
                store.getNextRecordID();
                ByteArrayInputStream bin =
                        new ByteArrayInputStream(re.nextRecord());
                DataInputStream din =
                        new DataInputStream(bin);
                String utfString = din.readUTF();
                wrapAndAddLine(utfString);
            }
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
            Log.debug("" + rse);
        } catch (IOException ioe) {
        }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            controller.invoke();
        } else if (c == clearCommand) {
            // Deletes the whole store. The log(" ") call below then recreates it, so it starts
            // again with one blank line.
            clearStore();
            lines.removeAllElements();
            scrollOffset = 0;
            log(" ");
            repaint();
        }
    }

    void clearStore() {
        synchronized (LogScreen.class) {
        try {
            RecordStore.deleteRecordStore("out");
        } catch (RecordStoreException rse) {
            Log.debug("RecordStoreException: " + rse);
        }
        }
    }

    protected void keyReleased(int key) {
        switch (getGameAction(key)) {
            case Canvas.UP:
                if (scrollOffset != 0) {
                    scrollOffset--;
                    repaint();
                }
                break;
            case Canvas.DOWN:
                // Stops once the last line is on screen.
                if (scrollOffset + visibleLines < lines.size()) {
                    scrollOffset++;
                    repaint();
                }
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);
        g.setFont(font);
        if (lines.size() != 0) {
            // After log() runs, scrollOffset + visibleLines never exceeds lines.size(), which
            // keeps the index in range.
            for (int y = 0; y < visibleLines && y < lines.size(); y++)
                g.drawString((String) lines.elementAt(scrollOffset + y), 1, lineHeight * y + 1,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * The store is opened and closed for every message, so each line is stored even if the screen
     * is never shown.
     */
    void log(String s) {
        if (logEnabled) {
            Log.debug("::" + s);

            wrapAndAddLine(s);
            synchronized (LogScreen.class) {
            try {
                //open the record store, creating it if needed.
                store = RecordStore.openRecordStore("out", true);

                //collects the written bytes
                ByteArrayOutputStream baos =
                        new ByteArrayOutputStream();
                //used for writing data
                DataOutputStream d_out =
                        new DataOutputStream(baos);
                //writes the string as UTF to the underlying output stream
                d_out.writeUTF(s);
                //creates a new byte array and writes current contents of
                //output stream to the array.
                byte[] data = baos.toByteArray();
                //add the data to the record store
                store.addRecord(data, 0, data.length);
            } catch (RecordStoreException rse) {
                Log.debug("RecordStoreException: " + rse);
            } catch (IOException ioe) {
                Log.debug("IOException: " + ioe);
            } finally {
                //close the record store, also when the record could not be added
                try {
                    if (store != null)
                        store.closeRecordStore();
                } catch (RecordStoreException rse) {
                    Log.debug("RecordStoreException: " + rse);
                }
            }
            }

            // Auto-scrolls to the newest lines. With 12 lines and 9 visible, scrollOffset becomes
            // 3.
            if (lines.size() > visibleLines)
                scrollOffset = lines.size() - visibleLines;

            repaint();
        }
    }

    /**
     * Wraps a string so that each part fits within <code>textWidth</code>
     * pixels and adds the parts to the list of lines.
     */
    void wrapAndAddLine(String string) {
        int lastPos;
        // Strings that fit go in as one line. Longer ones are cut greedily: each piece grows one
        // character at a time until the next character would exceed textWidth.
        if (font.stringWidth(string) + 2 > textWidth) {
            lastPos = 0;
            int i = 1;
            while (true) {
                if (lastPos + i <= string.length() &&
                        font.substringWidth(string, lastPos, i) <= textWidth) {
                    i++;
                    continue;
                }
                // The loop stops when i is one past the last fitting length, so each piece takes i
                // - 1 characters.
                lines.addElement(string.substring(lastPos, lastPos + i - 1));
                lastPos = lastPos + i - 1;
                i = 1; //reset i to refer to the character at the new lastPos
                if (lastPos + i > string.length()) {
                    return;
                }
            }
        } else {
            lines.addElement(string);
        }
    }
}
