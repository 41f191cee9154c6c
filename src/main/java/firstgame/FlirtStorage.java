package firstgame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A class that holds and provides access to the user's records.
 */
public class FlirtStorage implements RecordComparator {
    /**
     * Owner of the received and history vectors that the constructor fills.
     */
    FlirtData app;

    /**
     * Upper limit on saved flirts. FlirtListListener refuses "Save" once loadFlirts(2) returns
     * this many entries.
     */
    static final int MAX_ENTRIES = 5;

    //record store used read/write records.
    private RecordStore store = null;

    //Constructor - opens the record store and loads the stored flirts
    public FlirtStorage(FlirtData app) {
        this.app = app;

        // A RecordStoreException is only logged. Entries added to the vectors before the failure
        // stay there.
        try {
            //open the record store, creating it if needed.
            store = RecordStore.openRecordStore("flirt", true);

            Log.debug("gespeichert: " + (store.getNumRecords()));

            // Each received entry gets one null slot in recordCache, so recordCache grows by
            // exactly as many elements as receivedRecords does here.
            FlirtEntry[] remoteFlirts = loadFlirts(4);
            if (remoteFlirts != null) {
                Log.debug("remoteFlirts geladen: " + (remoteFlirts.length));
                for (int i = 0; i < remoteFlirts.length; i++) {
                    app.receivedRecords.addElement(remoteFlirts[i]);
                    app.recordCache.addElement(null);
                }
            }

            // History entries get no recordCache slot.
            FlirtEntry[] history = loadFlirts(2);
            if (history != null) {
                Log.debug("savedFlirts geladen: " + (history.length));
                for (int i = 0; i < history.length; i++) {
                    app.historyRecords.addElement(history[i]);
                }
            }
        } catch (RecordStoreException rse) {
            Log.debug("" + rse);
            rse.printStackTrace();
        }
    }

    /**
     * Adds the given flirt to the store.
     * @param flirt the flirt to be added to the store
     */
    public void addFlirt(FlirtEntry flirt) {
        app.flirt.logger.log("addFlirt begin");

        ByteArrayOutputStream b_out = new ByteArrayOutputStream();
        DataOutputStream d_out = new DataOutputStream(b_out);

        // Record layout: int type, long timestamp, UTF url, UTF nickname, eleven profile ints,
        // UTF text, UTF phone, then raw picture bytes. readFlirts reads the fields in this order,
        // so both methods must change together.
        try {
            // Type must stay first and the timestamp second, because compare() skips one int and
            // then reads a long.
            d_out.writeInt(flirt.type);
            d_out.writeLong(flirt.timestamp);
            d_out.writeUTF(flirt.connectionUrl);

            //write profile
            d_out.writeUTF(flirt.profile.getNickname());
            d_out.writeInt(flirt.profile.getAge());
            d_out.writeInt(flirt.profile.getLength());
            d_out.writeInt(flirt.profile.getWeight());
            d_out.writeInt(flirt.profile.getLocation());
            d_out.writeInt(flirt.profile.getTypeIndex());
            d_out.writeInt(flirt.profile.getGender());
            d_out.writeInt(flirt.profile.getSearchGender());
            d_out.writeInt(flirt.profile.getMinAge());
            d_out.writeInt(flirt.profile.getMaxAge());
            d_out.writeInt(flirt.profile.getMusicFlags());
            d_out.writeInt(flirt.profile.getSportFlags());

            d_out.writeUTF(flirt.flirtText);

            //write phone number
            d_out.writeUTF(flirt.phoneNumber);

            // The picture has no length prefix. It must stay the last field, because readFlirts
            // takes every remaining byte as the picture.
            d_out.write(flirt.picture);
        } catch (IOException ioe) {
            Log.debug("IOException: " + ioe);
            ioe.printStackTrace();

            app.flirt.logger.log("IOException: ");
            app.flirt.logger.log("" + ioe);
            app.flirt.logger.log("by addFlirt");
        } catch (Exception ioe) {
            app.flirt.logger.log("Exception: ");
            app.flirt.logger.log("" + ioe);
            app.flirt.logger.log("by addFlirt");
        }

        byte[] data = b_out.toByteArray();
        app.flirt.logger.log("b-l:" + data.length);

        try {
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException rse) {
            app.flirt.logger.log("RecordStoreException: " + rse);
            rse.printStackTrace();
        }
        app.flirt.logger.log("addFlirt end");
    }

    /** Compare two records by the timestamp that follows the leading
     * type field of each record.
     */
    public int compare(byte[] rec1, byte[] rec2) {
        // Skips the leading int type and compares the long timestamps. If a read fails, any
        // timestamp not yet read stays 0.
        ByteArrayInputStream bain = new ByteArrayInputStream(rec1);
        DataInputStream din = new DataInputStream(bain);
        long time1 = 0;
        ByteArrayInputStream bain2 = new ByteArrayInputStream(rec2);
        DataInputStream din2 = new DataInputStream(bain2);
        long time2 = 0;
        try {
            din.readInt();
            din2.readInt();
            time1 = din.readLong();
            time2 = din2.readLong();
        }

        //Catch exception thrown by readLong() method
        catch (EOFException error) {
            System.out.println(error);
            error.printStackTrace();
        }
        catch (IOException ioe) {
            //Catch exception thrown by readLong() method
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        // An earlier timestamp precedes, so sorted enumerations run oldest first. The last element
        // of the vectors filled from them is therefore the newest.
        if (time1 < time2) {
            return RecordComparator.PRECEDES;
        } else if (time1 > time2) {
            return RecordComparator.FOLLOWS;
        } else {
            return RecordComparator.EQUIVALENT;
        }
    }

    /**
     * Deletes the specified record
     * @param recordId the id of the record selected for deletion
     */
    public void deleteFlirt(int recordId) {
        //Remove the selected Flirt
        Log.debug("deleteFlirt called");
        try {
            store.deleteRecord(recordId);
        } catch (RecordStoreException rse) {
            Log.debug("RecordStoreException: " + rse);
            rse.printStackTrace();
        }
    }

    /**
     * Reads the stored flirts using the given RecordEnumeration.
     * @param re an enumeration of stored flirts
     * @return an array of stored flirts, null if the enumeration is empty
     */
    public FlirtEntry[] readFlirts(RecordEnumeration re) {
        // Returns null rather than an empty array, and callers test for null.
        if (re.numRecords() == 0)
            return null;
        Log.debug("numRecords: " + re.numRecords());
        // The array is sized before reading. A record that fails to read still fills its slot with
        // a partly set FlirtEntry and is not skipped.
        FlirtEntry[] flirts =
                new FlirtEntry[re.numRecords()];

        int id;
        int i = 0;
        while (re.hasNextElement()) {
            flirts[i] = new FlirtEntry();
            try {
                id = re.nextRecordId();
                ByteArrayInputStream bin =
                        new ByteArrayInputStream(store.getRecord(id));
                DataInputStream din =
                        new DataInputStream(bin);
                try {
                    Log.debug("ID: " + id);

                    flirts[i].type = din.readInt();
                    // every loaded flirt gets status bit 8
                    flirts[i].type |= 8;
                    Log.debug(flirts[i].type + " status");
                    flirts[i].timestamp = din.readLong();
                    flirts[i].connectionUrl = din.readUTF();

                    flirts[i].profile = new UserProfile();
                    flirts[i].profile.nickname = din.readUTF();
                    flirts[i].profile.age = din.readInt();
                    flirts[i].profile.length = din.readInt();
                    flirts[i].profile.weight = din.readInt();
                    flirts[i].profile.location = din.readInt();
                    flirts[i].profile.typeIndex = din.readInt();
                    // These two fields are stored as ints but narrowed to byte. Values outside
                    // -128..127 come back changed: 300 is written and 44 is read.
                    flirts[i].profile.gender = (byte) din.readInt();
                    flirts[i].profile.searchGender = (byte) din.readInt();
                    flirts[i].profile.minAge = din.readInt();
                    flirts[i].profile.maxAge = din.readInt();
                    flirts[i].profile.musicFlags = din.readInt();
                    flirts[i].profile.sportFlags = din.readInt();

                    flirts[i].flirtText = din.readUTF();

                    //read phone number
                    flirts[i].phoneNumber = din.readUTF();

                    // The stream wraps the whole record in memory, so available() here is exactly
                    // the count of bytes left after the phone number.
                    flirts[i].picture = new byte[din.available()];

                    // value of available() migth change after reading
                    // something - so this must done last
                    din.readFully(flirts[i].picture);
                } catch (EOFException eofe) {
                    Log.debug("EOFException: " + eofe);
                    eofe.printStackTrace();
                } catch (IOException ioe) {
                    Log.debug("IOException: " + ioe);
                    ioe.printStackTrace();
                }
            } catch (RecordStoreException rse) {
                Log.debug("RecordStoreException: " + rse);
                rse.printStackTrace();
            }
            i++;
        }
        return flirts;
    }

    /**
     * Gets the stored flirts which are marked as the given status
     * @return array of the matching flirts, null if none found
     */
    public FlirtEntry[] loadFlirts(int flags) {
        // The enumeration is sorted by compare() and kept updated. The method returns null both
        // when nothing matches and when enumerating fails.
        RecordFilter inboxFilter = new FlagRecordFilter(flags);
        FlirtEntry[] flirts = null;
        try {
            RecordEnumeration re =
                    store.enumerateRecords(inboxFilter, this, true);
            flirts = readFlirts(re);
            re.destroy();
        } catch (RecordStoreException rse) {
            System.out.println(rse);
            rse.printStackTrace();
        }
        return flirts;
    }

    /**
     * Finds the recordId's of the flirts that the NameRecordFilter matches
     * for the given string.
     * @return array of the matching record ids, empty if none found
     */
    public int[] findFlirtIds(String url) {
        // Ids come back oldest first. If enumerating fails, the result is null, not an empty
        // array.
        RecordFilter flirtFilter = new NameRecordFilter(url);
        int[] id = null;
        try {
            RecordEnumeration re =
                    store.enumerateRecords(flirtFilter, this, true);
            id = new int[re.numRecords()];
            for (int i = 0; i < id.length; i++) {
                id[i] = re.nextRecordId();
            }
            re.destroy();
        } catch (RecordStoreException rse) {
            System.out.println(rse);
            rse.printStackTrace();
        }
        return id;
    }

    /**
     * Finds the recordId's for the flirts that are marked as the given status
     * @return array of the matching record ids, empty if none found
     */
    public int[] findFlirtIdsByStatus(int flags) {
        // Same ordering and null-on-failure rules as findFlirtIds.
        RecordFilter inboxFilter = new FlagRecordFilter(flags);
        int[] id = null;
        try {
            RecordEnumeration re =
                    store.enumerateRecords(inboxFilter, this, true);
            id = new int[re.numRecords()];
            for (int i = 0; i < id.length; i++) {
                id[i] = re.nextRecordId();
            }
            re.destroy();
        } catch (RecordStoreException rse) {
            System.out.println(rse);
            rse.printStackTrace();
        }
        return id;
    }
}
