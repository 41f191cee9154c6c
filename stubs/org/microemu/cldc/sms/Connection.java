// Stand-in for the SMS network behind WMA (JSR-120), which MicroEmulator lacks: MicroEmulator's
// Connector loads this class for sms:// URLs. Phones on this machine share one folder, the system
// property sms.dir (default: <java.io.tmpdir>/sms); a phone's number is the property sms.number.
// A message sent to sms://<number>:<port> is a file in <sms.dir>/<number>/<port>/, which the
// phone that opened sms://:<port> with that number takes out and hands to its listener.
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Serves both ends of a connection. With a number it is a client whose send writes a .tmp file and
 * renames it to .sms, so a reader never sees a half-written message. Without a number,
 * openConnection starts a daemon poller that reads the .sms files in name order into a queue that
 * receive drains. The poller also notifies the listener of each file, and close ends both the
 * poller and a blocked receive.
 */
public class Connection implements ConnectionImplementation, MessageConnection, Runnable {

    private String number;
    private String port;
    private File inbox;
    private final Vector received = new Vector();
    private MessageListener listener;
    private volatile boolean open;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String target = name.substring("sms://".length());
        int colon = target.indexOf(':');
        number = colon < 0 ? target : target.substring(0, colon);
        port = colon < 0 ? "" : target.substring(colon + 1);
        if (!number.matches("\\+?[0-9]*") || !port.matches("[0-9]*")) {
            throw new IllegalArgumentException("invalid sms address: " + name);
        }
        open = true;
        if (number.length() == 0) {
            inbox = folder(System.getProperty("sms.number", ""), port);
            inbox.mkdirs();
            Thread poller = new Thread(this, "sms inbox " + inbox);
            poller.setDaemon(true);
            poller.start();
        }
        return this;
    }

    private static File folder(String number, String port) {
        String dir = System.getProperty("sms.dir", new File(System.getProperty("java.io.tmpdir"), "sms").getPath());
        return new File(new File(dir, number), port);
    }

    /** Moves arriving files into the queue and tells the listener of each. */
    public void run() {
        while (open) {
            File[] files = inbox.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().endsWith(".tmp")) {
                        continue;
                    }
                    try {
                        DataInputStream in = new DataInputStream(new FileInputStream(files[i]));
                        try {
                            String sender = in.readUTF();
                            Sms sms = new Sms("sms://" + sender + ":" + port);
                            sms.setPayloadText(in.readUTF());
                            synchronized (received) {
                                received.addElement(sms);
                                received.notifyAll();
                            }
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        System.out.println("sms: unreadable " + files[i] + ": " + e);
                    }
                    files[i].delete();
                    if (listener != null) {
                        listener.notifyIncomingMessage(this);
                    }
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The type argument is ignored and every message is a text message, unlike WMA, where
     * BINARY_MESSAGE gives a BinaryMessage and any other unknown type throws
     * IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return new Sms("sms://" + number + ":" + port);
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        String to = msg.getAddress().substring("sms://".length());
        int colon = to.indexOf(':');
        File box = folder(to.substring(0, colon), to.substring(colon + 1));
        box.mkdirs();
        File tmp = File.createTempFile(System.currentTimeMillis() + "-", ".tmp", box);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
        try {
            out.writeUTF(System.getProperty("sms.number", ""));
            out.writeUTF(((TextMessage) msg).getPayloadText());
        } finally {
            out.close();
        }
        String name = tmp.getName();
        if (!tmp.renameTo(new File(box, name.substring(0, name.length() - 4) + ".sms"))) {
            throw new IOException("sms not delivered to " + box);
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        synchronized (received) {
            while (received.isEmpty()) {
                if (!open) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    received.wait(200);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message msg = (Message) received.elementAt(0);
            received.removeElementAt(0);
            return msg;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public void close() throws IOException {
        open = false;
    }

    /** A text message as the sender fills it in and the receiver reads it. */
    static class Sms implements TextMessage {
        private final String address;
        private String text;

        Sms(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
