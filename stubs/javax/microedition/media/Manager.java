// Stand-in for MicroEmulator's Manager, placed before it on the classpath, which answers every
// locator with null: "capture://video" gives the camera stand-in CameraPlayer; sound from a stream
// is handed on to MicroEmulator's own MIDI player, as MicroEmulator's Manager does it.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return "capture://video".equals(locator) ? new CameraPlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!"audio/midi".equals(type)) {
            return null;
        }
        MidiAudioPlayer player = new MidiAudioPlayer();
        player.open(stream, type);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
