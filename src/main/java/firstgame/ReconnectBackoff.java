/*
 * Paces Bluetooth reconnects: after start and a mark, once more than five seconds pass it fixes a
 * wait equal to the time since start, clamped to 45–150 seconds. It also keeps a logged busy flag
 * for the link.
 */
package firstgame;

public class ReconnectBackoff {
    // NOTE: these are seconds
    private final int minDelay       =  45;
    private final int maxDelay       = 150;

    private final int checkInterval  =   5;
    private final int idleLimit      = 180;
    
    private final int multiplier     =   1;
    
    BluetoothFlirt flirt;
    
    boolean btBusy;

    long startTime = 0;
    long markTime = 0;
    
    long waitMillis = 0;
    boolean waiting = true;
    
    /**
     * The object starts in the waiting state with a zero wait, so isReady returns true until start
     * is called.
     */
    public ReconnectBackoff(BluetoothFlirt flirt) {
        this.flirt = flirt;
        this.startTime = 0;
        this.markTime = 0;
        this.waiting = true;
        this.waitMillis = 0;
        btBusy = false;
    }
    
    public boolean isReady() {
        if(!waiting) {
            if (!(markTime == 0) && System.currentTimeMillis() - markTime > checkInterval * 1000) {
                waiting = true;
                // Example: checked 60 s after start, the wait is 60 000 ms. At 10 s it is raised
                // to 45 000 ms, and at 200 s it is cut to 150 000 ms.
                waitMillis = multiplier*(System.currentTimeMillis()-startTime);
                // clamp the wait between minDelay and maxDelay
                if(waitMillis > maxDelay * 1000) waitMillis = maxDelay * 1000;
                else if(waitMillis < minDelay * 1000)
                    waitMillis = minDelay * 1000;
            }
            return false;
        }
        // The wait counts from the last mark, so a later mark pushes readiness back.
        if(System.currentTimeMillis() >= markTime+waitMillis) {
            return true;
        }
        
        return false;
    }
    
    public void start() {
        startTime = System.currentTimeMillis();
        waiting = false;
        markTime = 0;
        waitMillis = minDelay*1000;
    }
    
    public boolean isBtBusy() { 
        flirt.logger.log("getBt: " + btBusy);
        return btBusy; 
    }
    
    public void mark() {
        markTime = System.currentTimeMillis();
    }

    public void setBtBusy(boolean busy) { 
        this.btBusy = busy; 
        flirt.logger.log("setBt: " + this.btBusy);
    }
  
}
