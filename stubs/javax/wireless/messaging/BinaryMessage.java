// Stand-in for the WMA API (JSR-120), which no registry serves: only the members this app calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();
}
