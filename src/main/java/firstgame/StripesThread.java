/*
 * Steps through stripeLabels on its own thread, passing each label, its index and the label count
 * to server.updateServiceStripe every 350 ms, and repeats until halt() clears running. The current
 * index is kept in server.stripeIndex. When the loop ends, whether normally or through an
 * exception, it notifies any thread waiting on this object.
 */
package firstgame;

class StripesThread extends Thread implements Callback {
    LogScreen logScreen;

    PictureServerThread server;

    /**
     * halt() clears this flag, but the loop checks it only after a full pass through all labels.
     */
    volatile boolean running = true;

    String[] stripeLabels;

    public StripesThread(PictureServerThread server, String[] stripeLabels) {
        logScreen = new LogScreen(this);

        this.stripeLabels = stripeLabels;
        this.server = server;
    }

    public void invoke() {
        server.flirt.showMainMenu();
    }

    public void run() {
        Log.debug("showStripes started");
        try {
            while (running) {
                server.stripeIndex = 0;
                while (server.stripeIndex < stripeLabels.length) {
                    server.updateServiceStripe(stripeLabels.length, server.stripeIndex,
                            stripeLabels[server.stripeIndex]);
                    // With 4 labels, one pass takes about 4 × 350 = 1400 ms, so a halt can take up
                    // to that long to take effect.
                    Thread.sleep(350);
                    server.stripeIndex++;
                }
            }
        } catch (InterruptedException ie) {
            logScreen.log("InterruptedException: " + ie);
            server.flirt.showMainMenu();

            Log.debug("InterruptedException: " + ie);
            Log.debug("by ShowStripes, run()");
        } catch (Exception ie) {
            logScreen.log("Exception: " + ie);
            server.flirt.showMainMenu();
        }
        server.flirt.logger.log("showStripes run ende");

        server.flirt.logger.log("before notify");
        // notify() requires holding this object's monitor.
        synchronized (this) {
            notify();
        }
        server.flirt.logger.log("after notify");
    }

    public void halt() {
        server.flirt.logger.log("show_stripes.stop()");
        running = false;
    }
}
