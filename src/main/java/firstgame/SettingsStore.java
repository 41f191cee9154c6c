/*
 * Keeps two booleans in one record of the "settings" record store, written one after the other.
 * The constructor opens or creates the store; an empty store gets its first record through
 * setLicenceAccepted, otherwise the first boolean is applied to the owner's player. Each setter
 * reads the value it keeps, deletes the first enumerated record and adds a new one with both
 * booleans.
 */
package firstgame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//Settings-Aufbau: 1. boolean Sound, 2. boolean Licence
	
class SettingsStore {
	private RecordStore store = null;
	FlirtData owner;

	public SettingsStore(FlirtData p_owner) {
		owner = p_owner;
		Log.debug("SettingRecord() Constructor called");

		try {
			store = RecordStore.openRecordStore( "settings", true);
			
			// An empty store means nothing has been saved yet, so an initial record is written.
			if ( store.getNumRecords() == 0 ) // noch nie zuvor gespeichert
				setLicenceAccepted(true);
			else {
				boolean sound = getSetting("SOUND");
				owner.settings.setPlayEnabled( sound );
			}
		} catch (RecordStoreException e) {
			Log.debug("RecordStoreException: " + e );
			Log.debug("by SettingRecord()");
		}
	}

	public boolean getSetting( String p_type) {
		// Returned when the record cannot be read, for example on an empty store, where
		// nextRecordId throws a RecordStoreException.
		boolean sound_bool = true;

		boolean licence_bool = false;

		try {
			RecordEnumeration rEnum = store.enumerateRecords( null, null, true);
			int id = rEnum.nextRecordId();
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(id));
			DataInputStream dis = new DataInputStream(bais);
			Log.debug("ID: " + id);
			Log.debug("by Sound");
			sound_bool = dis.readBoolean();
			licence_bool = dis.readBoolean();
			
			Log.debug("after read");
		} catch (EOFException e) {
			Log.debug("EOFException: " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.debug("IOException: " + e);
			e.printStackTrace();
		} catch (RecordStoreException e) {
			Log.debug("RecordStoreException: " + e );
			Log.debug("by SettingRecord.getSound()");
		}

		// Any type other than "SOUND" returns the second boolean.
		if( p_type.equals("SOUND") ){
			return sound_bool;
		} else {
			return licence_bool;
		}
	}

	public void setSound2( boolean p_sound_out ){
		// Keeps the first boolean and replaces the second with the argument.
		boolean bluetooth_state = getSetting("SOUND");
		try{
			 RecordEnumeration rEnum = store.enumerateRecords( null, null, true);
			 // At most one record is deleted before the new one is added, so the store normally
			 // holds a single record.
			 if( rEnum.hasNextElement() ){
				  int id = rEnum.nextRecordId();
				  store.deleteRecord(id);
			 }
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);
			 dos.writeBoolean(bluetooth_state);
			 dos.writeBoolean(p_sound_out);
			 
			 byte data[] = baos.toByteArray(); 
			 store.addRecord(data,0,data.length);
		}catch (RecordStoreException e) {
			Log.debug("RecordStoreException: " + e );
			Log.debug("by setSound()");
		} catch (IOException e) {
			Log.debug("IOException: " + e );
		}
	}
	
	public void setLicenceAccepted( boolean p_licence ){
		
		// Keeps the second boolean; the argument becomes the first boolean and is also applied to
		// the player.
		boolean sound_state = getSetting("LICENCE");
		owner.settings.setPlayEnabled(p_licence);
		try{
			 RecordEnumeration rEnum = store.enumerateRecords( null, null, true);
			 if( rEnum.hasNextElement() ){
				  int id = rEnum.nextRecordId();
				  store.deleteRecord(id);
			 }
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);
			 dos.writeBoolean(p_licence);
			 dos.writeBoolean(sound_state);
			 
			 byte data[] = baos.toByteArray(); 
			 store.addRecord(data,0,data.length);
		}catch (RecordStoreException e) {
			Log.debug("RecordStoreException: " + e );
			Log.debug("by setSound()");
		} catch (IOException e) {
			Log.debug("IOException: " + e );
		}
	}

}
