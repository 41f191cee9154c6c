/*
 * Callbacks for a message connection: one takes a message, the other an error.
 */
package firstgame;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

interface MessageConnectionListener {

   void onMessage(MessageConnection conn, Message m);

   void onError(MessageConnection conn, Throwable e);
}
