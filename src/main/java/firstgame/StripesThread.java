package firstgame;

class StripesThread extends Thread implements Callback {
    LogScreen logScreen;

    PictureServerThread display;

    /**
     * halt() clears this flag, but the loop checks it only after a full pass through all labels.
     */
    volatile boolean running = true;

    String[] stripeLabels;

    public StripesThread(PictureServerThread display, String[] stripeLabels) {
        // Creating the LogScreen reopens the "out" store and replays its stored lines.
        logScreen = new LogScreen(this);

        this.stripeLabels = stripeLabels;
        this.display = display;
    }

    public void invoke() {
        display.flirt.showMainMenu();
    }

    public void run() {
        Log.debug("showStripes started");
        try {
            while (running) {
                display.stripeIndex = 0;
                while (display.stripeIndex < stripeLabels.length) {
                    display.updateServiceStripe(stripeLabels.length, display.stripeIndex,
                            stripeLabels[display.stripeIndex]);
                    // Each label shows for 350 ms, so a pass over 4 labels takes 1.4 s.
                    Thread.sleep(350);
                    display.stripeIndex++;
                }
            }
        } catch (InterruptedException ie) {
            logScreen.log("InterruptedException: " + ie);
            display.flirt.showMainMenu();

            Log.debug("InterruptedException: " + ie);
            Log.debug("by ShowStripes, run()");
        } catch (Exception ie) {
            logScreen.log("Exception: " + ie);
            display.flirt.showMainMenu();
        }
        display.flirt.logger.log("showStripes run ende");

        display.flirt.logger.log("before notify");
        // Wakes a thread waiting on this object. This is reached after a normal stop and after
        // either caught exception.
        synchronized (this) {
            notify();
        }
        display.flirt.logger.log("after notify");
    }

    public void halt() {
        display.flirt.logger.log("show_stripes.stop()");
        running = false;
    }
}
