/*
 * Builds a user profile from a Bluetooth service-record attribute: parseRecord reads six values in
 * fixed order, then decodeFields unpacks profile fields from the key's characters.
 */
package firstgame;

import java.util.Enumeration;

import javax.bluetooth.DataElement;

class FlirtServiceRecord extends UserProfile {

   FlirtServiceRecord(DataElement de) {
      this.dataElement = de;
      this.parseRecord();
   }

   public synchronized void parseRecord() {
      // The element must be a sequence holding flag, stripe, stripe count, stripe index, nickname
      // and key in this order; a missing element ends the parse with an exception from
      // nextElement.
      Enumeration e = (Enumeration) dataElement.getValue();

      recordFlag = (int) ((DataElement) e.nextElement()).getLong();

      // Stripe
      stripe = (String) ((DataElement) e.nextElement()).getValue();

      // Stripe count
      stripeCount = (int) ((DataElement) e.nextElement()).getLong();

      // Stripe index
      stripeIndex = (int) ((DataElement) e.nextElement()).getLong();

      // Nickname
      nickname = (String) ((DataElement) e.nextElement()).getValue();

      // Key
      key = (String) ((DataElement) e.nextElement()).getValue();

      decodeFields();
   }

   public void decodeFields() {
      // Each key character is one field value, so the key needs at least 13 characters.
      this.textBuffer = new StringBuffer(this.key);

      this.age = this.textBuffer.charAt(0);
      this.length = this.textBuffer.charAt(1);
      this.weight = this.textBuffer.charAt(2);
      this.location = this.textBuffer.charAt(3);
      this.typeIndex = this.textBuffer.charAt(4);
      this.gender = (byte) this.textBuffer.charAt(5);
      this.searchGender = (byte) this.textBuffer.charAt(6);
      this.minAge = this.textBuffer.charAt(7);
      this.maxAge = this.textBuffer.charAt(8);
      // Two characters form one 32-bit mask, high half first: characters 1 and 2 give (1 << 16) |
      // 2 = 65538.
      this.musicFlags = (this.textBuffer.charAt(9) << 16)
            | this.textBuffer.charAt(10);
      this.sportFlags = (this.textBuffer.charAt(11) << 16)
            | this.textBuffer.charAt(12);
   }
}
