package firstgame;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Receives chat messages via SMS on the given port and shows them in the
 * chat screen.
 */
public class SmsFlirtConnection implements MessageConnectionListener {
    MessageConnection connection = null;

    String port, smsUrl;

    BluetoothFlirt owner;

    /**
     * Opens the SMS connection on the given port and registers the listener.
     */
    public SmsFlirtConnection(BluetoothFlirt owner, String port) {
        this.owner = owner;
        this.port = port;

        // With no host before the colon, the URL opens a server connection that listens on this
        // port.
        smsUrl = "sms://:" + this.port;

        // If opening fails, connection stays null and no listener is registered.
        try {
            connection = (MessageConnection) Connector.open(smsUrl);

            MessageReceiverListener msgReceiver = new MessageReceiverListener(this);
            connection.setMessageListener(msgReceiver);
        } catch (IOException ie) {
            Log.debug("IOException ie: " + ie);
        }
    }

    /**
     * Returns the nickname of the stored flirt with the given
     * phone number, or the phone number itself if none is found.
     */
    public String findFlirtName(String phoneNumber) {
        String flirtName = phoneNumber;

        // If several stored flirts share the number, the last in enumeration order, the newest,
        // wins. A null result falls back to the number itself.
        FlirtEntry[] f_s = owner.appState.store.loadFlirts(6);

        if (f_s != null) {
            owner.logger.log("f_s.length: " + f_s.length);
            for (int i = 0; i < f_s.length; i++) {
                if (f_s[i].phoneNumber.equals(phoneNumber)) {
                    // found existing flirt
                    flirtName = f_s[i].profile.getNickname();
                }
            }
        } else {
            Log.debug("f_s ist null");
        }
        return flirtName;
    }

    /**
     * Returns the connection URL of the stored flirt with the given phone
     * number, or null if none is found.
     */
    public String findFlirtTag(String phoneNumber) {
        String flirtTag = null;

        // As in findFlirtName, the newest match wins. The result stays null when nothing matches.
        FlirtEntry[] f_s = owner.appState.store.loadFlirts(6);

        if (f_s != null) {
            Log.debug("f_s.length: " + f_s.length);
            for (int i = 0; i < f_s.length; i++) {
                if (f_s[i].phoneNumber.equals(phoneNumber)) {
                    // found existing flirt
                    flirtTag = f_s[i].connectionUrl;
                }
            }
        } else {
            Log.debug("f_s ist null");
        }
        return flirtTag;
    }

    /**
     * The MessageConnection listener will call this method whenever
     * it encounters an error.
     */
    public void onError(MessageConnection conn, Throwable error) {
        Log.debug("messageError called");
    }

    /**
     * The MessageConnection listener calls this method whenever a new
     * BinaryMessage or TextMessage is received over the connection.
     */
    public void onMessage(MessageConnection conn, Message msg) {
        owner.logger.log("messageReceived called");

        if (msg instanceof BinaryMessage) {
            BinaryMessage binaryMessage = (BinaryMessage) msg;
            // The binary payload is read and discarded. Only text messages reach the chat screen.
            binaryMessage.getPayloadData();
        } else {
            TextMessage textMessage = (TextMessage) msg;
            String smsText = textMessage.getPayloadText();

            Log.debug("address: " + msg.getAddress());

            //receive message

            //the address has the form "sms://<number>:<port>" or "sms://<number>"
            Log.debug("+Pos: " + msg.getAddress().indexOf('+'));
            String fullAddress = msg.getAddress();
            int separatorPos = fullAddress.indexOf(':', 6);
            // an address without a port ends with the number
            if (separatorPos < 0)
                separatorPos = fullAddress.length();
            String senderAddress = fullAddress.substring(6, separatorPos);
            owner.logger.log("address after cut: " + senderAddress);

            owner.logger.log(smsText);
            owner.chatScreen.addMessage(true, findFlirtName(senderAddress), smsText);
            Log.debug("Marker 1");
            owner.showDisplayable(owner.chatScreen);
            Log.debug("Marker 2");
        }
    }
}
