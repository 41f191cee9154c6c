/*
 * Plain holder for one flirt: sender link, profile, text, number, picture, time.
 */
package firstgame;

class FlirtEntry {

   String connectionUrl;

   UserProfile profile;

   String flirtText;

   String phoneNumber;

   byte[] picture;

   int type;

   long timestamp;

   public FlirtEntry() {
   }
}
