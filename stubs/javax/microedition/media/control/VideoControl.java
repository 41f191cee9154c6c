// Stand-in for MMAPI's (JSR-135) VideoControl, which no registry serves: only the members this app
// calls. The camera behind it is javax.microedition.media.CameraPlayer.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    /** With USE_GUI_PRIMITIVE, returns the viewfinder as an lcdui Item. */
    Object initDisplayMode(int mode, Object arg);

    /** Returns the picture in view, encoded as the given "encoding=..&width=..&height=.." asks. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
