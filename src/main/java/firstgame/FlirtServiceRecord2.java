/*
 * Keeps the local user's profile values and publishes them as a Bluetooth service attribute. The
 * constructor copies the values from owner.current.profile, and buildRecord packs them, with the
 * current stripe, into the DataElement sequence that getRecord returns. Each profile setter
 * changes one field, rebuilds the sequence and persists through saveToStore. saveToStore writes
 * this object back as owner.current.profile and replaces the status-1 record in owner.store.
 * setStripe and setFlag only rebuild and do not save.
 */
package firstgame;

import javax.bluetooth.DataElement;

class FlirtServiceRecord2 extends UserProfile {

    FlirtData owner;

    FlirtServiceRecord2(FlirtData owner) {
        super();
        recordFlag = 1;
        this.owner = owner;
        // loadFromStore must run before buildRecord so the first record and key carry the stored
        // profile; the stripe fields keep what UserProfile leaves in them until setStripe is
        // called.
        loadFromStore();
        buildRecord();
    }

    public DataElement getRecord() {
        return dataElement;
    }

    /**
     * Rebuilds the whole sequence on each call. It holds the flag as U_INT_1, the stripe text, the
     * stripe count and index as U_INT_2, then the nickname and the packed key. The JSR-82
     * DataElement constructor throws IllegalArgumentException for a flag outside 0..255 or a count
     * or index outside 0..65535. It is synchronized so two rebuilds do not interleave on
     * dataElement and key.
     */
    public synchronized void buildRecord() {
        buildKey();
        dataElement = new DataElement(DataElement.DATSEQ);
        dataElement.addElement(new DataElement(DataElement.U_INT_1, recordFlag));
        dataElement.addElement(new DataElement(DataElement.STRING, stripe));
        dataElement.addElement(new DataElement(DataElement.U_INT_2, stripeCount));
        dataElement.addElement(new DataElement(DataElement.U_INT_2, stripeIndex));
        dataElement.addElement(new DataElement(DataElement.STRING, nickname));
        dataElement.addElement(new DataElement(DataElement.STRING, key));
    }


    // packs the profile values into a string, one char per value; the int flags take two chars each
    public void buildKey() {
        // Thirteen chars in all. A single value above 65535 keeps only its low 16 bits. Example:
        // musicFlags 0x00030005 gives char 0x0003 followed by 0x0005.
        textBuffer = new StringBuffer(13);
        textBuffer.append((char) age);
        textBuffer.append((char) length);
        textBuffer.append((char) weight);
        textBuffer.append((char) location);
        textBuffer.append((char) typeIndex);
        textBuffer.append((char) gender);
        textBuffer.append((char) searchGender);
        textBuffer.append((char) minAge);
        textBuffer.append((char) maxAge);
        textBuffer.append((char) ((musicFlags & 0xFFFF0000) >>> 16));
        textBuffer.append((char) (musicFlags & 0x0000FFFF));
        textBuffer.append((char) ((sportFlags & 0xFFFF0000) >>> 16));
        textBuffer.append((char) (sportFlags & 0x0000FFFF));
        key = textBuffer.toString();
    }


    public void loadFromStore() {
        nickname = owner.current.profile.getNickname();
        age = owner.current.profile.getAge();
        length = owner.current.profile.getLength();
        weight = owner.current.profile.getWeight();
        location = owner.current.profile.getLocation();
        typeIndex = owner.current.profile.getTypeIndex();
        gender = owner.current.profile.getGender();
        searchGender = owner.current.profile.getSearchGender();
        minAge = owner.current.profile.getMinAge();
        maxAge = owner.current.profile.getMaxAge();
        musicFlags = owner.current.profile.getMusicFlags();
        sportFlags = owner.current.profile.getSportFlags();
    }


    public void setAge(int i) {
        age = i;
        buildRecord();
        saveToStore();
    }


    public void setLength(int i) {
        length = i;
        buildRecord();
        saveToStore();
    }


    public void setGender(byte i) {
        gender = i;
        buildRecord();
        saveToStore();
    }


    public void setLocation(int i) {
        location = i;
        buildRecord();
        saveToStore();
    }


    public void setMaxAge(int i) {
        maxAge = i;
        buildRecord();
        saveToStore();
    }


    public void setMinAge(int i) {
        minAge = i;
        buildRecord();
        saveToStore();
    }


    public void setMusicFlags(int i) {
        musicFlags = i;
        Log.debug("set_music: " + musicFlags);
        buildRecord();
        saveToStore();
    }


    public void setNickname(String text) {
        nickname = text;
        buildRecord();
        saveToStore();
    }


    public void setSearchGender(byte i) {
        searchGender = i;
        buildRecord();
        saveToStore();
    }


    public void setSportFlags(int i) {
        sportFlags = i;
        buildRecord();
        saveToStore();
    }


    /**
     * Sets one chunk of broadcast data with its position: count chunks in all, this one at index.
     * It rebuilds the record but does not call saveToStore itself.
     */
    public void setStripe(String text, int count, int index) {
        stripe = text;
        stripeCount = count;
        stripeIndex = index;
        buildRecord();
    }


    public void setTypeIndex(int i) {
        typeIndex = i;
        buildRecord();
        saveToStore();
    }


    /**
     * Like setStripe, it changes only the broadcast record; the constructor starts the flag at 1.
     */
    public void setFlag(int i) {
        recordFlag = i;
        buildRecord();
    }


    public void setWeight(int i) {
        weight = i;
        buildRecord();
        saveToStore();
    }


    /**
     * Refreshes the timestamp before each write. The local entry is found by status 1: when
     * loadFlirts(1) returns null the entry is added. Otherwise the first status-1 record is
     * deleted and the updated entry added, so repeated saves replace rather than accumulate.
     */
    public void saveToStore() {
        owner.current.profile = this;
        owner.current.timestamp = System.currentTimeMillis();
        if (owner.store.loadFlirts(1) == null) {
            Log.debug("localFlirtElement nicht resistent!");
            Log.debug("URL: " + owner.current.connectionUrl);
            Log.debug("FE: " + owner.current.profile);
            Log.debug("FlirtText: " + owner.current.flirtText);
            Log.debug("Picture: " + owner.current.picture);
            Log.debug("Status: " + owner.current.type);
            Log.debug("TimeStamp: " + owner.current.timestamp);
            owner.store.addFlirt(owner.current);
        } else {
            Log.debug("resistent!");
            int[] tmp_ids = owner.store.findFlirtIdsByStatus(1);
            owner.store.deleteFlirt(tmp_ids[0]);
            owner.store.addFlirt(owner.current);
        }
    }
}
