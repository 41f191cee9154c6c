/*
 * Publishes the local flirt over Bluetooth and serves peers that connect to it. run() registers a
 * serial-port service and cuts the local picture into 200-character stripes. It puts the flirt
 * text in front of them and starts a StripesThread with that array; updateServiceStripe and
 * sendCurrentStripe write one stripe at a time into the service record. run() then accepts
 * connections one after another and reads one command from each: "GET DETAILS" swaps flirt data
 * and stores the peer, and "SEND CHATTEXT" delivers a chat line. The connection guard is marked
 * busy while a link is open.
 */
package firstgame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PictureServerThread extends Thread implements Callback {

    private static boolean enabled = true;

    /**
     * Characters per picture stripe, and also the split point for the flirt text.
     */
    private int stripeSize;

    /**
     * Selects the stripe that sendCurrentStripe publishes; it must lie in 0 to stripeCount - 1.
     */
    int stripeIndex;

    String label;

    BluetoothFlirt flirt;

    LocalDevice localDevice;

    /**
     * Stays null unless given to the constructor, in which case run() opens its own notifier.
     */
    StreamConnectionNotifier notifier = null;

    /**
     * Failure screen shown by updateServiceStripe; it gets this object as its callback.
     */
    LogScreen log = new LogScreen(this);

    DataElement attribute;

    int stripeCount;

    ServiceRecord serviceRecord;

    String uuid;

    String deviceName;

    StripesThread stripeSender;

    String serviceUrl;

    StreamConnection connection;

    /**
     * The picture encoded one byte per character, with stripeSize characters per entry.
     */
    String[] stripes;

    /**
     * Reuses a notifier opened elsewhere, so run() skips opening one.
     */
    public PictureServerThread(BluetoothFlirt var_flirt, StreamConnectionNotifier var_notifier) {
        this(var_flirt);
        this.notifier = var_notifier;
    }

    public PictureServerThread(BluetoothFlirt var_flirt) {
        this.flirt = var_flirt;

        this.label = null;

        this.stripeSize = 200;
    }

    /**
     * Callback hook that returns the display to the main menu.
     */
    public void invoke() {
        flirt.showMainMenu();
    }

    public void run() {

        Log.debug("ShowDatas run() started");

        DataInputStream in = null;
        DataOutputStream out = null;
        try {

            // General discoverability lets other devices' inquiries find this one.
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            // The nickname is preferred; an empty one falls back to appState.friendlyName.
            if (!"".equals(flirt.appState.profile.getNickname())) {
                deviceName = flirt.appState.profile.getNickname();
            } else {
                deviceName = flirt.appState.friendlyName;
            }

            // The same UUID DeviceDiscoveryThread searches for, so its service searches can match
            // this record.
            uuid = (new UUID(256L)).toString();
            serviceUrl = "btspp://localhost:" + uuid;

            Log.debug("show_url: " + serviceUrl);

            if (notifier == null) {
                notifier = (StreamConnectionNotifier) Connector.open(serviceUrl,
                        Connector.READ_WRITE);

                flirt.logger.log("notifier initialized");
            }

            // The record behind the notifier. Its connection URL (no authentication, no
            // encryption, master role not required) is kept on the local entry, and
            // updateServiceStripe later rewrites its attribute 2560.
            serviceRecord = localDevice.getRecord(notifier);

            flirt.appState.current.connectionUrl = serviceRecord
                    .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                            false);

            int picture_size = flirt.appState.current.picture.length;
            int i;

            Log.debug("New Part Start");

            // One stripe more than the full ones: 450 bytes give 450/200 + 1 = 3 stripes of 200,
            // 200 and 50 characters. 400 bytes also give 3, with the last one empty, and an empty
            // picture gives one empty stripe.
            stripeCount = picture_size / stripeSize + 1;

            Log.debug("picture_stripes: " + stripeCount);

            stripes = new String[stripeCount];
            int curStripeNo = 0;

            // Bild in Streifen zerlegen, jedes Byte um 128 verschoben als Zeichen
            for (; curStripeNo < stripeCount; curStripeNo++) {
                StringBuffer sbf = new StringBuffer();
                for (int k = 0; k < stripeSize; k++) {

                    int charPos = curStripeNo * stripeSize + k;

                    if (charPos < picture_size) {
                        // Shifting into 0..255 keeps each byte in one character; for example, -1
                        // becomes 127 and 0 becomes 128.
                        int t = flirt.appState.current.picture[charPos] + 128;
                        char c = (char) t;
                        sbf.append(c);
                    }

                }

                stripes[curStripeNo] = sbf.toString();
            }

            Log.debug("picture_stripes: " + stripeCount);
            Log.debug("PICTURE_STRING_SIZE: " + stripeSize);
            Log.debug("bild_size: " + picture_size);

            // Layout of the array handed to StripesThread: w[0] and w[1] hold the flirt text, and
            // stripe i sits at w[i + 2]. A 250-character text splits into 200 and 50 characters.
            // Everything past 200 goes whole into w[1], and a short text leaves w[1] empty.
            String[] w = new String[stripes.length + 2];
            for (i = 2; i < w.length; i++) {
                w[i] = stripes[i - 2];
            }

            if (flirt.appState.getFlirtText().length() <= stripeSize) {
                w[0] = flirt.appState.getFlirtText();
                w[1] = "";
            } else {
                w[0] = flirt.appState.getFlirtText().substring(0, stripeSize);
                w[1] = flirt.appState.getFlirtText().substring(stripeSize);
            }

            Log.debug("w0: " + w[0]);
            Log.debug(w[1]);

            // The stripe sender runs alongside the accept loop below, which blocks from here on.
            stripeSender = new StripesThread(this, w);
            stripeSender.start();

            boolean go_on_run = true;
            // Nothing sets go_on_run to false, so the loop ends only when an exception leaves it.
            while (go_on_run == true) {

                flirt.logger.log("while begin");

                Log.debug("ShowDatas - vor acceptandopen");
                flirt.logger.log("before acceptandopen");
                // Blocks until a peer connects. The busy flag set next stays on until the link is
                // closed or an exception is caught.
                connection = notifier.acceptAndOpen(); // remote BTDevice
                // connected
                flirt.connectionGuard.setBtBusy(true);

                flirt.logger.log("after accept and open");

                in = connection
                        .openDataInputStream();

                flirt.logger.log("after DaIn");

                out = connection
                        .openDataOutputStream();

                flirt.logger.log("after DaOut");

                if (in.equals(null)) {

                    flirt.logger.log("in is null!");
                } else {

                    // Each connection carries one command; after handling it, the streams and
                    // connection are closed and the loop accepts the next peer.
                    String cmd = in.readUTF();
                    flirt.logger.log("after reading CMD");

                    if (cmd.equals("GET DETAILS")) {

                        flirt.logger.log("'GET DETAILS' called");

                        int local_picture_empf_length = (flirt.appState.current.picture.length);

                        flirt.logger.log("size local_picture: " + local_picture_empf_length);

                        // This side sends first: text, number, picture length and the raw picture
                        // bytes, flushed so the peer has them before it answers. The reads below
                        // must follow the peer's write order exactly.
                        out.writeUTF(flirt.appState.getFlirtText());
                        out.writeUTF(flirt.appState.getPhoneNumber());
                        out.writeInt(local_picture_empf_length);

                        out.write(flirt.appState.current.picture, 0, flirt.appState.current.picture.length);
                        out.flush();

                        flirt.logger.log("local_picture.length: " + flirt.appState.current.picture.length);
                        flirt.logger.log("local_picture gesendet");

                        FlirtEntry entry = new FlirtEntry();

                        entry.profile = new UserProfile();
                        entry.type = 4;

                        entry.timestamp = System.currentTimeMillis();

                        entry.flirtText = in.readUTF();
                        flirt.logger.log("received: flirt_text");
                        flirt.logger.log(entry.flirtText);

                        entry.phoneNumber = in.readUTF();
                        flirt.logger.log("received: phone_number");
                        flirt.logger.log(entry.phoneNumber);

                        entry.profile.nickname = in.readUTF();
                        flirt.logger.log("received: nickname ");
                        flirt.logger.log(entry.profile.nickname);

                        entry.connectionUrl = in.readUTF();
                        flirt.logger.log("received: connection_url ");

                        flirt.logger.log(entry.connectionUrl);

                        // The declared size comes before the bytes; readPicture rejects a negative
                        // one.
                        int pic_size = in.readInt();

                        flirt.logger.log("pic_size: " + pic_size);

                        byte[] picture = readPicture(in, pic_size);
                        flirt.logger.log("received pic!");

                        // Logs at most the first 15 bytes; min keeps a shorter picture from being
                        // indexed past its end.
                        for (int k = 0; k < Math
                                .min(pic_size, 15); k++) {
                            flirt.logger.log("picture[" + k + "]: " + picture[k]);
                        }

                        flirt.logger.log("Flirtdata - GET DETAILS");

                        flirt.logger.log("after con.close");
                        entry.picture = picture;

                        // Peers are matched by connection URL. For a known peer, its first stored
                        // record is deleted and its list entry is updated in place. entry is then
                        // pointed at that list object, so the store and the details view get the
                        // updated one.
                        int storedIds[] = flirt.appState.store.findFlirtIds(entry.connectionUrl);
                        int storedId = storedIds.length > 0 ? storedIds[0]
                                : -1;

                        if (storedIds.length > 0) {
                            flirt.appState.store.deleteFlirt(storedId);

                            FlirtEntry known = new FlirtEntry();
                            Enumeration e = flirt.appState.receivedRecords.elements();
                            while (e.hasMoreElements()) {
                                known = (FlirtEntry) e.nextElement();
                                if (known.connectionUrl
                                        .equals(entry.connectionUrl)) {
                                    break;
                                }
                            }

                            int knownIndex = flirt.appState.receivedRecords.indexOf(known);

                            ((FlirtEntry) flirt.appState.receivedRecords.elementAt(knownIndex)).picture = entry.picture;
                            ((FlirtEntry) flirt.appState.receivedRecords.elementAt(knownIndex)).flirtText = entry.flirtText;
                            ((FlirtEntry) flirt.appState.receivedRecords.elementAt(knownIndex)).timestamp = System
                                    .currentTimeMillis();
                            ((FlirtEntry) flirt.appState.receivedRecords.elementAt(knownIndex)).phoneNumber = entry.phoneNumber;
                            ((FlirtEntry) flirt.appState.receivedRecords.elementAt(knownIndex)).connectionUrl = entry.connectionUrl;

                            ((FlirtEntry) flirt.appState.receivedRecords.elementAt(knownIndex)).profile.nickname = entry.profile.nickname;

                            entry = (FlirtEntry) flirt.appState.receivedRecords.elementAt(knownIndex);

                        } else {
                            // A new peer is appended to receivedRecords with a null slot added to
                            // recordCache, so both vectors grow together.
                            flirt.appState.receivedRecords.addElement(entry);
                            flirt.appState.recordCache.addElement(null);
                        }

                        // Runs on both paths; for a known peer it replaces the stored record
                        // deleted above.
                        flirt.appState.store.addFlirt(entry);

                        // The received flirt becomes pending and is shown on the details form.
                        flirt.appState.pending = entry;

                        flirt.showFlirtDetails(flirt.appState.pending,
                                "Last Flirt");

                        flirt.showDisplayable(flirt.flirtForm);

                    } else if (cmd.equals("SEND CHATTEXT")) {
                        Log.debug("'SEND CHATTEXT' called");
                        {
                            flirt.logger.log("SEND CHATTEXT");

                            FlirtEntry sender = new FlirtEntry();

                            sender.profile = new UserProfile();
                            sender.timestamp = System.currentTimeMillis();
                            sender.type = 4;
                            // stored like a flirt found by a search: no text, number or picture yet
                            sender.flirtText = "";
                            sender.phoneNumber = "";
                            sender.picture = new byte[1];

                            int i_count;

                            // The peer sends URL, nickname and message in this order.
                            sender.connectionUrl = in.readUTF();
                            sender.profile.nickname = in.readUTF();
                            String message = in.readUTF();
                            String name = "unbekannt";
                            // A stored flirt with the same URL supplies the displayed name; the
                            // loop does not stop early, so the last match wins.
                            FlirtEntry f_s[] = flirt.appState.store.loadFlirts(6);
                            if (!(f_s == null)) {
                                Log.debug("f_s.length: " + f_s.length);
                                for (i_count = 0; i_count < f_s.length; i_count++) {
                                    Log.debug(f_s[i_count].connectionUrl + " :: "
                                            + sender.connectionUrl);
                                    if (f_s[i_count].connectionUrl
                                            .equals(sender.connectionUrl)) {
                                        name = f_s[i_count].profile
                                                .getNickname();
                                    }
                                }
                            }

                            // With no stored match, the sender is shown under the nickname it
                            // sent. It is stored as a new flirt, appended to receivedRecords with
                            // a null recordCache slot.
                            if (name.equals("unbekannt")) {
                                name = sender.profile.nickname;
                                flirt.appState.receivedRecords.addElement(sender);
                                flirt.appState.recordCache.addElement(null);
                                flirt.appState.store.addFlirt(sender);
                                Log.debug("f_s ist null");
                            }

                            flirt.chatScreen.addMessage(true, name, message);

                            flirt.showDisplayable(flirt.chatScreen);

                            flirt.logger.log("SEND CHATTEXT ends");
                        }

                    } else {
                        Log.debug("Unkown command: " + cmd);
                    }
                    flirt.logger.log("before in close");
                    in.close();
                    out.close();
                }

                flirt.logger.log("after in close");
                connection.close();
                flirt.connectionGuard.setBtBusy(false);

                flirt.logger.log("while end");
            }
            Log.debug("ShowDatas run - geschrieben ////////////////////////////////////////////////////////////////////////////////////////");
        } catch (InterruptedIOException ie) {
            // InterruptedIOException is a subclass of IOException and so must be caught first; it
            // is the only failure that ends run() without starting a new ConnectionWaiter.
            flirt.connectionGuard.setBtBusy(false);

            flirt.logger.log("InterruptedIOException: " + ie);
            flirt.logger.log("by run (ShowDatas)");
        } catch (IOException e) {
            flirt.connectionGuard.setBtBusy(false);
            flirt.logger.log("IOException: " + e);
            flirt.logger.log("by run (ShowDatas)");

            // Other I/O failures start a new ConnectionWaiter before run() returns.
            new ConnectionWaiter(flirt).start();
        } catch (Exception e) {
            flirt.connectionGuard.setBtBusy(false);

            flirt.logger.log("Exception: " + e);

            new ConnectionWaiter(flirt).start();
        } finally {
            // an exchange that failed midway releases its link too: it ends only once both
            // streams and the connection are closed
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
                flirt.logger.log("IOException: " + e);
            }
        }

        Log.debug("run (ShowDatas) - Ende");
    }

    /**
     * Only the stripe sender is stopped; an accept call blocking in run() is left as it is.
     */
    public void halt() {
        flirt.logger.log("<--- ShowDatas - stop()");
        stripeSender.halt();
    }

    /**
     * Synchronized so that one stripe's setStripe, attribute write and record update finish before
     * another starts. The profile's record goes into attribute 2560, the attribute
     * DeviceDiscoveryThread requests, and updateRecord publishes the change.
     */
    public void updateServiceStripe(int count, int index, String stripe) {
        synchronized (this) {

            flirt.appState.profile.setStripe(stripe, count, index);

            try {

                serviceRecord.setAttributeValue(2560,
                        flirt.appState.profile.getRecord());
            } catch (Exception e) {
                // On failure the log screen is shown and the calling thread sleeps 10 seconds
                // inside the lock, so other stripe updates wait too.
                this.log.log("E: " + e);
                flirt.showDisplayable(log);
                try {
                    sleep(10 * 1000);
                } catch (InterruptedException ie) {
                    this.log.log("IE: " + ie);
                    flirt.showDisplayable(log);
                }
            }

            try {
                localDevice.updateRecord(serviceRecord);
            } catch (ServiceRegistrationException ie) {
                // A registration failure is only logged; the log screen and the pause apply to
                // other exceptions.
                Log.debug("IOException: " + ie);
                Log.debug("by updatePictureStore");
            } catch (Exception e) {
                this.log.log("E: " + e);
                flirt.showDisplayable(log);
                try {
                    sleep(10 * 1000);
                } catch (InterruptedException ie) {
                    this.log.log("IE: " + ie);
                    flirt.showDisplayable(log);
                }
                Log.debug("Exception: " + e);
                Log.debug("by updatePictureStore");
            }
        }
    }

    public void sendCurrentStripe() {
        // Indexes stripes, not the array given to StripesThread, so index 0 is the first picture
        // stripe and not the flirt text.
        updateServiceStripe(stripeCount, stripeIndex, stripes[stripeIndex]);
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096. The buffer starts at min(length, 4096)
     * and grows only as bytes arrive, so a large declared size costs no memory up front. With full
     * reads, 10000 bytes arrive as 4096, 4096 and 1808. Length 0 returns an empty array, and a
     * stream that ends early throws EOFException.
     */
    private static byte[] readPicture(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid picture size: " + length);
        }
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
