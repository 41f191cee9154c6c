package firstgame;

import java.util.Enumeration;

import javax.bluetooth.DataElement;

class FlirtServiceRecord extends UserProfile {

   FlirtServiceRecord(DataElement de) {
      this.dataElement = de;
      this.parseRecord();
   }

   public synchronized void parseRecord() {
      Enumeration e = (Enumeration) dataElement.getValue();

      personalityIndex = (int) ((DataElement) e.nextElement()).getLong();

      // Nickname
      nickname = (String) ((DataElement) e.nextElement()).getValue();

      // Alter
      age = (int) ((DataElement) e.nextElement()).getLong();

      // Gewicht
      weight = (int) ((DataElement) e.nextElement()).getLong();

      // Beschreibung
      description = (String) ((DataElement) e.nextElement()).getValue();

      // Name
      name = (String) ((DataElement) e.nextElement()).getValue();

      decodeFields();
   }

   public void decodeFields() {
      this.textBuffer = new StringBuffer(this.name);

      this.genderIndex = this.textBuffer.charAt(0);
      this.ageGroup = this.textBuffer.charAt(1);
      this.regionIndex = this.textBuffer.charAt(2);
      this.hairColor = this.textBuffer.charAt(3);
      this.eyeColor = this.textBuffer.charAt(4);
      this.sexIndex = (byte) this.textBuffer.charAt(5);
      this.genreFlags = (byte) this.textBuffer.charAt(6);
      this.musicIndex = this.textBuffer.charAt(7);
      this.sportIndex = this.textBuffer.charAt(8);
      this.interestFlags = (this.textBuffer.charAt(9) << 16)
            | this.textBuffer.charAt(10);
      this.sportFlags = (this.textBuffer.charAt(11) << 16)
            | this.textBuffer.charAt(12);
   }
}
