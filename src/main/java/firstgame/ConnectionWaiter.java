package firstgame;

import javax.microedition.io.StreamConnectionNotifier;

class ConnectionWaiter extends Thread {
    BluetoothFlirt owner;
    StreamConnectionNotifier notifier;

    public ConnectionWaiter(BluetoothFlirt owner) {
        this.owner = owner;
        // The notifier is captured before the server thread is replaced, so the new thread reuses
        // it.
        notifier = owner.pictureServer.notifier;
    }

    public void run() {
        // halt() runs while holding the lock used by wait(), so a notify on that object cannot
        // arrive between stopping and waiting.
        synchronized (owner.pictureServer.stripeSender) {
            owner.pictureServer.halt();

            try {
                Log.debug("before wait");
                owner.pictureServer.stripeSender.wait();
                Log.debug("after wait");
            } catch (InterruptedException ie) {
                Log.debug("InterruptedException: " + ie);
            }
        }

        owner.pictureServer = new PictureServerThread(owner, notifier);
        owner.pictureServer.start();
    }
}
