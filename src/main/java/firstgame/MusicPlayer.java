/*
 * Loads the tusch.mid resource in the constructor and builds a realized, prefetched MIDI player
 * from it, so start can play it without further setup. start replays the tune from the beginning
 * and stop halts it. If initPlayer hits an IOException or MediaException it leaves player null,
 * and start and stop then skip playback, so a failed load only means silence. playEnabled gates
 * start alone; stop works whatever its value.
 */
package firstgame;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Example playing a MIDI file to play sound.
 */
class MusicPlayer
{
	InputStream        midiStream;
	Player             player;
	StopTimeControl    stopTimeControl;
	VolumeControl      volumeControl;
	boolean            playEnabled = true;

	static final long  NANOS_PER_MS = 1000000;


	public MusicPlayer() {
		midiStream = getClass().getResourceAsStream("/tusch.mid");
		initPlayer();
	}

	
	public void initPlayer() {
		try
		{
			stopTimeControl = null;

			player = Manager.createPlayer( midiStream, "audio/midi");
			Log.debug("marker1");

			player.realize();
			player.prefetch();
			// getControl returns null when the device lacks that control, so each control is
			// checked before use.
			stopTimeControl = (StopTimeControl) player.getControl("StopTimeControl");
			if (stopTimeControl != null) {
				Log.debug("stc not null");
			}
			
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeControl != null) {
				// 100 is the top of VolumeControl's 0 to 100 level range.
				volumeControl.setLevel( 100 );
			}
			
		}
		catch (IOException e)
		{
			Log.debug("IOException");
			// without a player the tusch stays silent; start and stop then do nothing
			player = null;
		}
		catch (MediaException e)
		{
			Log.debug( "MediaException: " + e );
			player = null;
		}
	}

	
	public void setPlayEnabled( boolean en ) {
		playEnabled = en;
	}
	
	public void start() {
		try {
			if (playEnabled && player != null) {
				// Rewinding to media time 0 makes every start replay from the beginning instead of
				// resuming where stop left off.
				player.setMediaTime( 0 );
				player.start();

				if (stopTimeControl != null) {
					Log.debug("stc not null");
					Log.debug( "::" + stopTimeControl.getStopTime() );
				}
			}
		}
		catch (MediaException e)
		{
			Log.debug( "MediaException: " + e );
		}
	}
	
	public void stop() {
		try {
			if (player != null)
				player.stop();
		}
		catch (MediaException e)
		{
			Log.debug( "MediaException: " + e );
		}		
	}
	
} // end of class MusicPlayer
