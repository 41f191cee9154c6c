/*
 * Runs repeated Bluetooth search rounds for nearby devices that offer the flirt service. Each
 * round starts the connection guard and runs an inquiry. It then searches each found device's
 * services one at a time, blocking on a listener after every request. After a round the guard is
 * marked and the loop waits for it to be ready. halt() ends the loop after the current round, and
 * the Flirt label is reset on exit.
 */
package firstgame;

import java.util.Enumeration;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;

// Master Thread - Koordinator der ServiceDisc. Threads
public class DeviceDiscoveryThread extends Thread {

   private static boolean active = true;

   /**
    * Attributes requested from each device; 2560 is the attribute
    * PictureServerThread.updateServiceStripe rewrites with the profile record.
    */
   int[] attributeIds = { 256, 2560 };

   BluetoothFlirt flirt;

   DiscoveryAgent discoveryAgent;

   ServiceSearchListener serviceListener;

   /**
    * Cleared by halt() or by a constructor failure, and read once per round.
    */
   boolean running = true;

   DeviceInquiryListener inquiryListener;

   LocalDevice localDevice;

   ServiceListener searchTask;

   String uuid;

   String localName;

   String status;

   String address;

   String info;

   public DeviceDiscoveryThread(BluetoothFlirt var_flirt) {

      flirt = var_flirt;

      flirt.setStopFlirtLabel();

      uuid = flirt.appState.getFullId();

      try {
         localDevice = LocalDevice.getLocalDevice();

         // bringt LocalDevice des Mobilgeräts in "sichtbaren" Modus (in Reichw.
         // anderer Endgeräte)
         localDevice.setDiscoverable(DiscoveryAgent.GIAC);

         discoveryAgent = localDevice.getDiscoveryAgent();// holt DiscoveryAgent,
         // an den
         // wir Bluetooth-Geräte
         // melden können

         inquiryListener = new DeviceInquiryListener(flirt);

         serviceListener = new ServiceSearchListener(flirt, discoveryAgent);

         searchTask = new ServiceListener(flirt, discoveryAgent);

      } catch (Exception e) {

         // Fehlermeldung bei Exception
         Log.debugLine("Exception: " + e);
         // without the radio there is nothing to search: run() only gives the Flirt entry back
         running = false;
      }

   }

   public void run() {

      Log.debug("starting master run() ...");

      while (running) {
         Log.debug("master - run() - after begin while");

         flirt.connectionGuard.start();
         inquiryListener.initVectors();

         // Inquiry starten - Geräte in der Nähe suchen...

         try {

            // wait() needs this monitor. Starting the inquiry while holding it means a wake-up
            // sent under the same lock can only arrive after wait() has released it.
            synchronized (inquiryListener) {
               discoveryAgent.startInquiry(DiscoveryAgent.GIAC,
                     inquiryListener);
               inquiryListener.wait(); // wartet bis der Listener weckt

               // ab hier werden die gefundenen Geräte nach dem benötigen
               // BT-Dienst abgefragt
            }

            Log.debug("master run UUID: " + uuid);
            UUID[] uuids = new UUID[1];
            // The same UUID PictureServerThread registers its service under.
            uuids[0] = new UUID(256L); // Flirtbereit-Überprüf-UUID

            Log.debug("cached_devices.size(): "
                  + inquiryListener.devices.size());

            Enumeration devicelistIterator = inquiryListener.devices.elements();
            int i_count = 0;

            flirt.logger.log("devices: " + inquiryListener.devices.size());

            while (devicelistIterator.hasMoreElements()) {

               synchronized (serviceListener) {

                  flirt.logger.log("disc_agent started");

                  // Counts the service searches in flight on the shared ServiceListener.
                  searchTask.searchCount++;

                  discoveryAgent.searchServices(this.attributeIds, uuids,
                        (RemoteDevice) devicelistIterator.nextElement(),
                        serviceListener);
                  // One search at a time: the listener's deviceName and attributeFound are read
                  // only after it wakes this thread.
                  serviceListener.wait(); // wartet bis der Listener weckt
                  searchTask.searchCount--;

               }

               flirt.logger.log("Name: " + serviceListener.deviceName);

               flirt.logger.log("btf_support: " + serviceListener.attributeFound);
            }

            int number_of_players = flirt.appState.receivedRecords.size();
            Log.debug("number_of_players: " + number_of_players);

            for (i_count = 0; i_count < number_of_players; i_count++) {
               Log.debug("Player: " + i_count);
            }
         } catch (Exception e) {
            // A failed round is only logged; the guard is still marked below and the loop goes on.
            Log.debugLine("Exception: " + e);
         }

         flirt.connectionGuard.mark();

         // Spins until the guard is ready; only then does the next round begin or running get
         // rechecked.
         while (!flirt.connectionGuard.isReady()) {

         }

      }

      flirt.resetFlirtLabel();

      Log.debug("end of run()");
   }

   public void halt() {
      running = false;
   }
}
