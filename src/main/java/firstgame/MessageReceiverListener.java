package firstgame;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Implementation of the MessageListener interface responsible for receiving 
 * an incoming message, creating a MessageConnectionListener object and notifying it
 * about the message receipt.
 */
class MessageReceiverListener implements MessageListener {

	/**
	 * Strategy for obtaining the proper MessageConnectionListener instance.
	 */
	private MessageConnectionListener receiver;

	/**
	 * Used only when no receiver instance was given; a new instance is then created for every
	 * message, so the class needs a public no-argument constructor.
	 */
	private Class receiverClass;

	/**
	 * After close, new notifications are ignored; threads already started still deliver.
	 */
	private boolean closed;

	public MessageReceiverListener(MessageConnectionListener receiver) {
		Log.debug("MessageReceiverListener contructor - MessageReceiver");
		this.receiver = receiver;
	}

	public MessageReceiverListener(Class receiverClass) {
		Log.debug("MessageReceiverListener contructor - Class");
		this.receiverClass = receiverClass;
	}

	public void notifyIncomingMessage(MessageConnection conn) {
		if (!closed) {
			// receive() can block, so it runs on its own thread instead of the notifier's.
			new ReceiveThread(this, conn).start();
		}
	}

	public void close() {
		closed = true;
	}

	/**
	 * Implementation of the background Thread responsible for receiving an
	 * incoming WMA message and notifying proper MessageConnectionListener instance.
	 */
	private static class ReceiveThread extends Thread {
		/**
		 * A MessageReceiverListener instance the ReceiveThread was created by.
		 */
		private final MessageReceiverListener listener;

		/**
		 * A MessageConnection instance used to read a message.
		 */
		private MessageConnection conn;

		ReceiveThread(MessageReceiverListener listener, MessageConnection conn) {
			this.listener = listener;

			this.conn = conn;
		}

		public void run() {
			Log.debug("run");
			Message msg = null;
			Throwable error = null;

			try {
				msg = conn.receive();
			} catch (Throwable e) {
				error = e;
			}

			MessageConnectionListener mr = listener.receiver;
			if (mr == null) {
				try {
					mr = (MessageConnectionListener) listener.receiverClass
							.newInstance();
				} catch (Exception e) {
				}
			}

			if (msg != null) {
				mr.onMessage(conn, msg);
			} else {
				mr.onError(conn, error);
			}
		}
	}
}
