/*
 * Holds the local user's flirt entry and the lists of entries received from other devices, and
 * runs the Bluetooth detail exchange with a remote device. The constructor builds the lists and
 * stores, loads the saved local entry or fills a default one, creates and saves the service
 * record, and may set its nickname from the device's friendly name. updateRemoteData reads a
 * remote entry's text, number and picture over its connection URL and answers with the local
 * details, using the connectionGuard busy flag around the link. The setters change the current
 * entry and then rebuild and save the service record, and matchScore scores a remote profile
 * against the local record's profile fields.
 */
package firstgame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlirtData {
	private static boolean isReady = true;
	/**
	 * Kept index-aligned with receivedRecords: removeReceived drops the same index from both
	 * lists.
	 */
	public Vector recordCache;
	public Vector receivedRecords;
	final int maxRecords = 200;
	public Vector historyRecords;
	/**
	 * Joined with deviceId in the constructor to form the id that getFullId returns.
	 */
	private final String prefix = "00000000000010008000";
	private final String deviceId = "006057028C19";
	BluetoothFlirt flirt;
	public FlirtStorage store;
	/**
	 * SettingsStore's constructor and setLicenceAccepted switch this player's playback on or off.
	 */
	public MusicPlayer settings;

	String friendlyName;
	
	FlirtServiceRecord2 profile;
	/**
	 * The local user's entry; setFlirtText, setPicture and setPhoneNumber change it and re-save
	 * the service record.
	 */
	public FlirtEntry current;
	private String full_id;
	public SettingsStore settingsRecord;
	public FlirtEntry pending;
	
	public FlirtData(BluetoothFlirt p_flirt) {
		flirt = p_flirt;
		full_id = prefix + deviceId;
		recordCache = new Vector();		
		settings = new MusicPlayer();
		
		receivedRecords = new Vector();

		historyRecords = new Vector();	
		flirt.logger.log("frf.size vorher: " + receivedRecords.size() + "/" + historyRecords.size());
		Log.debug("fd Marker");
		// The lists must already exist when FlirtStorage is built with this instance; their sizes
		// are logged before and after so any change made by its constructor shows up.
		store = new FlirtStorage(this);
		flirt.logger.log("frf.size nachher: " + receivedRecords.size() + "/" + historyRecords.size());
		
		// Must come after settings is created, because SettingsStore's constructor reads
		// owner.settings.
		settingsRecord = new SettingsStore(this);
		
		current = new FlirtEntry();
		// With nothing saved, builds a default local entry with placeholder text and number, an
		// empty URL and the bundled image; otherwise takes the first loaded entry and puts the
		// same placeholders in place of empty text or number.
		if(store.loadFlirts(1) == null) {
			current.type = 1;
			current.timestamp = System.currentTimeMillis();
			current.flirtText = "nicht ausgef\u00fcllt";
			current.phoneNumber = "-";
			current.connectionUrl = "";
			current.picture = readResourceBytes("/jane_doe.jpg");
			Log.debug("after ro");
			current.profile = new UserProfile();
		} else {
			flirt.logger.log("not null");
			current = (store.loadFlirts(1))[0];
			if (current.flirtText.equals(""))
				current.flirtText = "nicht ausgef\u00fcllt";
			if (current.phoneNumber.equals(""))
				current.phoneNumber = "-";
		}
		// Built only after current is settled, so the saved record reflects the loaded or default
		// entry.
		profile = new FlirtServiceRecord2(this);
		profile.saveToStore();

		// Null when the local Bluetooth device cannot be read, which skips the nickname step
		// below.
		friendlyName = readFriendlyName();
		flirt.logger.log("FriendlyName " + friendlyName);
			
		// set FriendlyName
				if (friendlyName != null) {
					// cut to the length that the nickname box takes
					if(profile.getNickname() == "")
						profile.setNickname(friendlyName.substring(0, Math.min(friendlyName.length(), BluetoothFlirt.nicknameMaxLength)));
				}
		flirt.logger.log("Ende von FlirtData Contructor");
	}

//-------------------------------------------------------------------------------------------	
	public synchronized FlirtEntry updateRemoteData(FlirtEntry remote) {
		// The request and reply must match the peer's order: send the command string, read text,
		// number, an int size and that many picture bytes, then write local text, phone, nickname,
		// URL, picture length and bytes. The same remote object is returned; on failure it keeps
		// whatever fields were read before the exception.
		flirt.logger.log("updateBtStore begin");
		StreamConnection con = null;
		DataOutputStream dout = null;
		DataInputStream din = null;
		byte picture[];
		try {
			// When the guard reports Bluetooth busy, no connection is opened and only a notice is
			// shown.
			if(!flirt.connectionGuard.isBtBusy()){
				con = (StreamConnection) Connector.open(remote.connectionUrl);
				// Set only after the open succeeds; if opening throws, the catch blocks still
				// clear the flag.
				flirt.connectionGuard.setBtBusy(true);
				dout = con.openDataOutputStream();
				dout.writeUTF("GET DETAILS");
				dout.flush();
				flirt.logger.log("after CMD"); 
				din = con.openDataInputStream();
				flirt.logger.log("after DaIn");
				remote.flirtText = din.readUTF();
				flirt.logger.log("received: flirt_text");
				flirt.logger.log(remote.flirtText);
				remote.phoneNumber = din.readUTF();
				flirt.logger.log("received: phone_number");
				flirt.logger.log(remote.phoneNumber);
				int pic_size = din.readInt();
				flirt.logger.log("received pic_size: " + pic_size);
				// A negative size or a stream that ends early raises an IOException, handled by
				// the catch below.
				picture = readPicture(din, pic_size);
				// Logs at most the first 15 bytes: a 4-byte picture logs 4, a 5000-byte one logs
				// 15.
				int till = Math.min(pic_size, 15);
				for(int k = 0; k < till; k++) {
					flirt.logger.log("picture[" + k + "]: " + picture[k] );
				}
				
				flirt.logger.log("Flirtdata - GET DETAILS");
				// The reply fields follow the same order the peer must read them in, ending with
				// the length and then the raw picture bytes.
				dout.writeUTF(flirt.appState.getFlirtText());
				dout.writeUTF(flirt.appState.getPhoneNumber());
				flirt.logger.log("sended: phone");
				dout.writeUTF(flirt.appState.current.profile.getNickname());
				dout.writeUTF(flirt.appState.current.connectionUrl);
				dout.writeInt(flirt.appState.current.picture.length);
				flirt.logger.log("sended: size");
				dout.write(flirt.appState.current.picture, 0, flirt.appState.current.picture.length);
				flirt.logger.log("sended: pic");
				dout.flush();
				dout.close();
				din.close();
				con.close();
				flirt.logger.log("after con.close");
				// The picture is stored only after the reply has been sent, so a failed reply
				// leaves the old picture.
				remote.picture = picture;
				flirt.connectionGuard.setBtBusy(false);
			
			} else
				flirt.showInfo("currently con not possible");
		} catch (IOException e) {
			// Clearing the flag on every failure, including a failed open, keeps later exchanges
			// from being refused.
			flirt.connectionGuard.setBtBusy(false);
			flirt.logger.log("IOException: ");
			flirt.logger.log("" + e);
			flirt.logger.log("by updateBTStore");
			Log.debug("IOException: " + e);
			Log.debug("by flirt_data - setRemotePicture()");
		} catch (Exception e) {
			flirt.connectionGuard.setBtBusy(false);
			flirt.logger.log("Exception: ");
			flirt.logger.log("" + e);
			flirt.logger.log("by updateBTStore");
			Log.debug("Exception: " + e);
			Log.debug("by flirt_data - setRemotePicture()");
		} finally {
			// a failed exchange releases its link too: it ends only once both streams and the
			// connection are closed
			try {
				if (din != null)
					din.close();
				if (dout != null)
					dout.close();
				if (con != null)
					con.close();
			} catch (IOException e) {
				flirt.logger.log("IOException: " + e);
			}
		}
		flirt.logger.log("updateBtStore end");
		return remote;
	}

	// a received flirt leaves recordCache at its own index, so the two lists stay parallel
	public void removeReceived(FlirtEntry entry) {
		int index = receivedRecords.indexOf(entry);
		// indexOf gives -1 for an entry not in the list, and then nothing is removed.
		if (index >= 0) {
			receivedRecords.removeElementAt(index);
			recordCache.removeElementAt(index);
		}
	}

	public String getFlirtText() {
		return current.flirtText;
	}

	// reads the announced number of bytes in chunks, so memory grows only with the data actually received
	private byte[] readPicture(DataInputStream p_in, int p_size) throws IOException {
		// Rejected before any buffer is sized, so a negative length cannot reach the array
		// allocation.
		if (p_size < 0)
			throw new IOException("invalid picture size: " + p_size);
		// Chunks of at most 4096 bytes: a size of 10000 reads 4096, 4096 and 1808 when each read
		// returns a full chunk; a size of 0 skips the loop and yields an empty array.
		int chunkSize = Math.min(p_size, 4096);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = p_size;
		while (remaining > 0) {
			// A read may return fewer bytes than asked, so the loop subtracts what actually
			// arrived.
			int n = p_in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

//-------------------------------------------------------------------------------------------
	public String readFriendlyName() {
		// Returns null when LocalDevice cannot be obtained or queried.
		String mFriendlyName = null;
		try {
			mFriendlyName = LocalDevice.getLocalDevice().getFriendlyName();
		} catch (BluetoothStateException e) {
			flirt.logger.log("BluetoothStateException: " + e);
			flirt.logger.log("by getFriendlyName");
		} catch (Exception f) {
			Log.debug("Exception: " + f);
		}
		Log.debug("friendlyName");

		return mFriendlyName;
	}

//-------------------------------------------------------------------------------------------	
	public String getLastRemoteName() {
		// Null when nothing has been received; otherwise the nickname of the entry at the end of
		// receivedRecords.
		String mNickname = null;
		if (receivedRecords.size() > 0) {
			mNickname = ((FlirtEntry) receivedRecords.lastElement()).profile.getNickname();
	    }	
		return mNickname;
	}
//-------------------------------------------------------------------------------------------
	public Image getLastRemoteImage() {
		Log.debug("FlirtData - getLastRemoteStripeImage");
		Image mImage = null;

		if (receivedRecords.size() > 0) {

			byte[] picture = ((FlirtEntry) receivedRecords.lastElement()).picture;

			// Pictures that are null or shorter than two bytes give a null image.
			if (picture != null && picture.length > 1) {

				mImage = Image.createImage(picture, 0, picture.length);
			}
		}

		return mImage;

	}
//-------------------------------------------------------------------------------------------	
	public Image getLocalImage() {
		return Image.createImage(current.picture, 0, current.picture.length);
	}
//-------------------------------------------------------------------------------------------	
	public String getPhoneNumber() {
		return current.phoneNumber;
	}
//-------------------------------------------------------------------------------------------	
	public String getFullId() {
		return full_id;
	}

//-------------------------------------------------------------------------------------------
	private Image loadLocalPicture(String p_resource) {
		Image mImage;
		try {
			mImage = Image.createImage(p_resource);
		} catch (IOException e) {
			mImage = null;
			Log.debug("IOException: " + e);
			Log.debug("by loadLocalPicture");
		}
		return mImage;

	}
//-------------------------------------------------------------------------------------------

	// reads the resource twice: first to count its bytes, then to fill the array
	private byte[] readResourceBytes(String p_resource) {
		DataInputStream dis = null;
		byte data[];
		InputStream is = null;
		int zaehler = 0;

		try {

			is = this.getClass().getResourceAsStream(p_resource);
			// The first pass only counts bytes so the array in the second pass can be sized
			// exactly.
			while (is.read() != -1)
				zaehler++;
			is.close();

		} catch (IOException e) {
			Log.debug("IOException: " + e);
			Log.debug("by setLocalPicture");
		}
		Log.debug("Zaehler: " + zaehler);

		// If the first pass stops early, the count covers only the bytes read before the failure.
		data = new byte[zaehler];
		
		try {

			is = this.getClass().getResourceAsStream(p_resource);
			dis = new DataInputStream(is);
			dis.readFully(data);
			dis.close();
		} catch (IOException e) {
			Log.debug("IOException: " + e);
			Log.debug("by setLocalPicture");
		}
		return data;
	}

//-------------------------------------------------------------------------------------------
	public void setFlirtText(String p_text) {
		current.flirtText = p_text;
		// The record is rebuilt from current before saving, so the stored copy carries the new
		// value; the other two setters do the same.
		profile.buildRecord();
		profile.saveToStore();
	}

//-------------------------------------------------------------------------------------------
	public void setPicture(byte[] p_pic) {
		current.picture = p_pic;
		profile.buildRecord();
		profile.saveToStore();
	}
//--------------------------------------------------------------------------------------------
	public void setPhoneNumber(String p_number) {
		current.phoneNumber = p_number;
		profile.buildRecord();
		profile.saveToStore();
	}

//--------------------------------------------------------------------------------------------	
	private Image scaleImage(Image p_source) {
		Image mImage = null;
		int sourceWidth = p_source.getWidth();
		int sourceHeight = p_source.getHeight();
		int destWidth = 160;
		// -1 marks an unset height, which the next step derives from the width.
		int destHeight = -1;
		
		// if height isn't set we'll calculate the scale from the width
		if (destHeight == -1) {
			// Keeps the aspect ratio with integer division: a 320x240 source gives 160x120.
			destHeight = (destWidth * sourceHeight) / sourceWidth;
		}

		// create the dest image buffer
		mImage = Image.createImage(destWidth, destHeight);

		// get the graphics object
		Graphics graphics = mImage.getGraphics();

		// nearest neighbor: draw the source once per destination pixel,
		// clipped to that pixel
		for (int y = 0; y < destHeight; y++) {

			for (int x = 0; x < destWidth; x++) {
				int clipX = x;
				int clipY = y;
				int clipW = 1;
				int clipH = 1;
				graphics.setClip(clipX, clipY, clipW, clipH);
				// Shifting the source left by its sample offset puts source pixel
				// x*sourceWidth/destWidth at x: with width 320 to 160 and x 10, source pixel 20 is
				// drawn at 10.
				graphics.drawImage(p_source, x - (x * sourceWidth / destWidth),
						y - (y * sourceHeight / destHeight),
						Graphics.LEFT | Graphics.TOP);
			}
		}

		return mImage;

	}

//--------------------------------------------------------------------------------------------
	public int matchScore(FlirtEntry p_remote) { // liefert einen matchscore
		UserProfile r_profile = p_remote.profile;

		int sum = 0;

		int acc = 0;

		// Each direction gives 8 for an exact gender match, or 3 when the searching side's value
		// is 2.
		if (profile.getGender() == r_profile.getSearchGender()) {
			sum += 8;
			acc++;
		} else
		if (r_profile.getSearchGender() == 2) {
			sum += 3;
			acc++;
		}

		if (profile.getSearchGender() == r_profile.getGender()) {
			sum += 8;
			acc++;

		} else
		if (profile.getSearchGender() == 2) {
			sum += 3;
			acc++;
		}

		// The 42 bonus needs both directions to have matched in either way, so the gender part is
		// 0 to 58.
		if (acc >= 2) {
			sum += 42;
		}

		// each age must lie within the other's min. and max. age

		acc = 0;

		// Each age inside the other side's min and max range adds 3.
		if (profile.getAge() >= r_profile.getMinAge()) {

			if (profile.getAge() <= r_profile.getMaxAge()) {
				sum += 3;
				acc++;
			}
		}

		if (r_profile.getAge() >= profile.getMinAge()) {

			if (r_profile.getAge() <= profile.getMaxAge()) {
				sum += 3;
				acc++;
			}
		}

		// These 8 points are added for every pair, so the lowest possible score is 8 and the
		// highest 99.
		sum += 8;

		

		// Location bonus

		if (profile.getLocation() == r_profile.getLocation()) {
			sum += 3;
		}
		
		// 3 points per common flag bit, at most 12
		int froSum = 0;
		
		Log.debug("back vorher: " + sum);

		int res = profile.getMusicFlags() & r_profile.getMusicFlags();

		int mask;
		// Only the low 16 bits are tested: shared flags 1011 in binary count 3 bits for 9 points,
		// while 5 shared bits would give 15 and be capped at 12.
		for (int j = 0; j < 16; j++) {
			mask = 1 << j;
			if ((mask & res) > 0) {
				Log.debug("add 3");
				froSum += 3;
			}
		}

		if (froSum > 12) {
			froSum = 12;
		}

		sum += froSum;

		froSum = 0;

		res = profile.getSportFlags() & r_profile.getSportFlags();
		for (int j = 0; j < 16; j++) {
			mask = 1 << j;
			if ((mask & res) > 0) {
				Log.debug("add 3");
				froSum += 3;
			}
		}

		if (froSum > 12) {
			froSum = 12;
		}

		sum += froSum;

		return sum;
	}
}
