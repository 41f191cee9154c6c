package firstgame;

import javax.bluetooth.DataElement;

class FlirtServiceRecord2 extends UserProfile {

    FlirtData owner;

    FlirtServiceRecord2(FlirtData owner) {
        super();
        personalityIndex = 1;
        this.owner = owner;
        loadFromStore();
        buildRecord();
    }

    public DataElement getRecord() {
        return dataElement;
    }

    public synchronized void buildRecord() {
        buildKey();
        dataElement = new DataElement(DataElement.DATSEQ);
        dataElement.addElement(new DataElement(DataElement.U_INT_1, personalityIndex));
        dataElement.addElement(new DataElement(DataElement.STRING, nickname));
        dataElement.addElement(new DataElement(DataElement.U_INT_2, age));
        dataElement.addElement(new DataElement(DataElement.U_INT_2, weight));
        dataElement.addElement(new DataElement(DataElement.STRING, description));
        dataElement.addElement(new DataElement(DataElement.STRING, name));
    }


    // packs the profile values into a string, one char per value; the int flags take two chars each
    public void buildKey() {
        textBuffer = new StringBuffer(13);
        textBuffer.append((char) genderIndex);
        textBuffer.append((char) ageGroup);
        textBuffer.append((char) regionIndex);
        textBuffer.append((char) hairColor);
        textBuffer.append((char) eyeColor);
        textBuffer.append((char) sexIndex);
        textBuffer.append((char) genreFlags);
        textBuffer.append((char) musicIndex);
        textBuffer.append((char) sportIndex);
        textBuffer.append((char) ((interestFlags & 0xFFFF0000) >>> 16));
        textBuffer.append((char) (interestFlags & 0x0000FFFF));
        textBuffer.append((char) ((sportFlags & 0xFFFF0000) >>> 16));
        textBuffer.append((char) (sportFlags & 0x0000FFFF));
        name = textBuffer.toString();
    }


    public void loadFromStore() {
        description = owner.current.profile.getDescription();
        genderIndex = owner.current.profile.getGenderIndex();
        ageGroup = owner.current.profile.getAgeGroup();
        regionIndex = owner.current.profile.getRegionIndex();
        hairColor = owner.current.profile.getHairColor();
        eyeColor = owner.current.profile.getEyeColor();
        sexIndex = owner.current.profile.getSexIndex();
        genreFlags = owner.current.profile.getGenreFlags();
        musicIndex = owner.current.profile.getMusicIndex();
        sportIndex = owner.current.profile.getSportIndex();
        interestFlags = owner.current.profile.getInterestFlags();
        sportFlags = owner.current.profile.getSportFlags();
    }


    public void setVersion(int user_version) {
        genderIndex = user_version;
        buildRecord();
        saveToStore();
    }


    public void setSlot(int out_index) {
        ageGroup = out_index;
        buildRecord();
        saveToStore();
    }


    public void setMode(byte i) {
        sexIndex = i;
        buildRecord();
        saveToStore();
    }


    public void setStatus(int i) {
        hairColor = i;
        buildRecord();
        saveToStore();
    }


    public void setStamp(int i) {
        sportIndex = i;
        buildRecord();
        saveToStore();
    }


    public void setLevel(int i) {
        musicIndex = i;
        buildRecord();
        saveToStore();
    }


    public void setMusic(int i) {
        interestFlags = i;
        Log.debug("set_music: " + interestFlags);
        buildRecord();
        saveToStore();
    }


    public void setText(String name) {
        description = name;
        buildRecord();
        saveToStore();
    }


    public void setPicture(byte i) {
        genreFlags = i;
        buildRecord();
        saveToStore();
    }


    public void setId(int i) {
        sportFlags = i;
        buildRecord();
        saveToStore();
    }


    public void setRecordInfo(String name, int user_version, int out_index) {
        nickname = name;
        age = user_version;
        weight = out_index;
        buildRecord();
    }


    public void setCount(int i) {
        eyeColor = i;
        buildRecord();
        saveToStore();
    }


    public void setFlag(int i) {
        personalityIndex = i;
        buildRecord();
    }


    public void setGroup(int i) {
        regionIndex = i;
        buildRecord();
        saveToStore();
    }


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
