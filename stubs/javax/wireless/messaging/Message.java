// Stand-in for the WMA API (JSR-120), which no registry serves: only the members this app calls.
package javax.wireless.messaging;

public interface Message {
    /** The address of the peer, "sms://<number>:<port>". */
    String getAddress();
}
