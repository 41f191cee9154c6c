/*
 * Handles the results of a service search on one remote device. servicesDiscovered checks whether
 * the first record carries attribute 0xA00. If it does, it compares the first 20 characters of
 * each record's connection URL with the owner's receivedRecords and historyRecords, and passes
 * records to the search task to add or update. Otherwise it records whether the device is already
 * in receivedRecords and keeps its name. serviceSearchCompleted uses the flags left behind to
 * decide whether to show an info screen, then wakes a waiting thread. The two counters only feed
 * log messages.
 */
package firstgame;

import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

class ServiceSearchListener implements DiscoveryListener {
    BluetoothFlirt flirt;
    boolean attributeFound;
    DiscoveryAgent agent;
    boolean alreadyKnown = false;
    String deviceName = "Handy";
    int searchCount;
    int serviceCount;

    public ServiceSearchListener(BluetoothFlirt flirt, DiscoveryAgent agent) {
        this.flirt = flirt;
        attributeFound = false;
        this.agent = agent;
        Log.debug("ServiceListener constructor started ...");
        serviceCount = 0;
        searchCount = 0;
    }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
    }

    public void inquiryCompleted(int discType) {
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        flirt.logger.log("searchCompleted: " + ++searchCount);
        flirt.logger.log("respCode= " + respCode);
        // The screen appears only when no first record carried attribute 0xA00 and the device was
        // not in lastFlirts. Both flags keep whatever the last servicesDiscovered call on this
        // listener left.
        if ((attributeFound == false) && (alreadyKnown == false) && (respCode == SERVICE_SEARCH_COMPLETED)) {
            // deviceName is the one stored by the last servicesDiscovered call that took the
            // branch without the attribute.
            flirt.showDisplayable(new InfoScreen(flirt, "without BluetoothFlirt", deviceName));
            flirt.logger.log("no btf: " + deviceName);
        }
        synchronized(this) {
            // Wakes a thread waiting on this listener, which is the same monitor
            // servicesDiscovered synchronizes on.
            this.notify();
        }
    }

    public synchronized void servicesDiscovered(int transID,
            ServiceRecord[] servRecord) {
        flirt.logger.log("serviceDiscovered" + ++serviceCount);
        Log.debug(servRecord.length + " = length");
        String remoteDevice_name = "";
        try {
            remoteDevice_name = servRecord[0].getHostDevice().getFriendlyName(false);
        } catch (IOException e) {
            Log.debug("IOE: " + e);
        }
        ;
        Log.debug("first_listener: serviceDiscovered(.) started ...");
        int[] get_id = servRecord[0].getAttributeIDs();
        String ids = "";
        // Builds a colon-separated list of the attribute IDs in reverse order, used only for
        // logging.
        for (int id_loop = get_id.length - 1; id_loop >= 0; id_loop--) {
            ids = ids + ":" + get_id[id_loop];
        }
        flirt.logger.log("get_id.length: " + get_id.length);
        flirt.logger.log(ids);
        // Reset on each call so the flag reflects only the latest batch of records.
        attributeFound = false;
        if (servRecord[0].getAttributeValue(0xA00) != null) {
            Log.debug("Abfrage true");
            attributeFound = true;
            int index = 0, len = servRecord.length;
            for (index = 0; index < len; index++) {
                // false does not demand the master role
                String connectionURL = servRecord[index].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                flirt.logger.log("url: ");
                flirt.logger.log(connectionURL);
                FlirtEntry element = new FlirtEntry();

                boolean known = false;
                Enumeration en = flirt.appState.receivedRecords.elements();
                while (en.hasMoreElements()) {
                    element = (FlirtEntry) en.nextElement();
                    // Only the first 20 characters are compared, so URLs that differ after that
                    // prefix count as the same service.
                    if (element.connectionUrl.substring(0, 20).equals(connectionURL.substring(0, 20))) {
                        known = true;
                        break;
                    }
                }
                Enumeration ex = flirt.appState.historyRecords.elements();
                // The saved list is scanned only when the received list had no match; element then
                // holds the matching entry, or else the last entry scanned or a fresh FlirtEntry.
                while (!known && ex.hasMoreElements()) {
                    element = (FlirtEntry) ex.nextElement();
                    if (element.connectionUrl.substring(0, 20).equals(connectionURL.substring(0, 20))) {
                        known = true;
                        break;
                    }
                }
                // known is true when the URL prefix already appears in lastFlirts or
                // savedFlirts. Only prefixes found in neither list are added.
                if (!known) {
                    flirt.flirtSearch.searchTask.addService(servRecord[index], connectionURL);
                }
                // checks the entry that matched; one just added is not loaded (bit 8)
                if (!known || (element.type & 8) == 0)
                    flirt.flirtSearch.searchTask.updateService(servRecord[index], connectionURL);
            }

        } else { // end if attribute==
            attributeFound = false;
            Log.debug("anders");
            String connectionURL = servRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            FlirtEntry element = new FlirtEntry();
            // Reset before the scan so a match left by an earlier device does not carry over.
            alreadyKnown = false;
            Enumeration en = flirt.appState.receivedRecords.elements();
            while (en.hasMoreElements()) {
                element = (FlirtEntry) en.nextElement();
                // This scan does not break on a match, but the flag ends up the same.
                if (element.connectionUrl.substring(0, 20).equals(connectionURL.substring(0, 20))) {
                    alreadyKnown = true;
                }
            }
            // This fallback stays if the name query fails, and it is the name the info screen
            // shows.
            deviceName = "unkown";
            try {
                deviceName = servRecord[0].getHostDevice().getFriendlyName(false);
            } catch (IOException e) {
                Log.debug("IOE: " + e);
            }
        } // END ELSE


    }
}
