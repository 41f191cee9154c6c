package firstgame;

import javax.microedition.io.StreamConnectionNotifier;

class ConnectionWaiter extends Thread {
    BluetoothFlirt owner;
    StreamConnectionNotifier notifier;

    public ConnectionWaiter(BluetoothFlirt owner) {
        this.owner = owner;
        // The notifier is captured before the server thread is replaced, so the new thread reuses
        // it.
        notifier = owner.notifier.notifier;
    }

    public void run() {
        // halt() runs while holding the lock used by wait(), so a notify on that object cannot
        // arrive between stopping and waiting.
        synchronized (owner.notifier.stripeSender) {
            owner.notifier.halt();

            try {
                Log.debug("before wait");
                owner.notifier.stripeSender.wait();
                Log.debug("after wait");
            } catch (InterruptedException ie) {
                Log.debug("InterruptedException: " + ie);
            }
        }

        owner.notifier = new PictureServerThread(owner, notifier);
        owner.notifier.start();
    }
}
