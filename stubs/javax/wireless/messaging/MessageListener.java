// Stand-in for the WMA API (JSR-120), which no registry serves: only the members this app calls.
package javax.wireless.messaging;

public interface MessageListener {
    /** Called once for every message that arrives; the listener fetches it with receive(). */
    void notifyIncomingMessage(MessageConnection conn);
}
