// Stand-in for MMAPI's (JSR-135) StopTimeControl, which no registry serves: only the members this
// app calls. MicroEmulator's players offer no such control, so getControl returns null for it.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface StopTimeControl extends Control {
    long getStopTime();
}
