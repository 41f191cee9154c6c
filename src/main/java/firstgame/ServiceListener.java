/*
 * Collects other devices' profiles from Bluetooth service searches and rebuilds pictures and text
 * from chunks spread over several searches. A URL not yet in receivedRecords gets a new status-4
 * entry, stored and given a parallel chunk array in recordCache. updateService then files each
 * record's stripe at its index. While chunks are missing, a SearchRunner thread searches the same
 * device again. Once MemoryCheck reports the array full, the picture and text are decoded into the
 * entry and its stored record is replaced. searchCount, shared with the runners and lowered in
 * serviceSearchCompleted, caps how many searches they start.
 */
package firstgame;

import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class ServiceListener
    implements DiscoveryListener {

    BluetoothFlirt flirt;
    DiscoveryAgent agent;
    /**
     * The only attribute requested in searchServices and read from every found record.
     */
    int[] attributeIds = {
        0x0A00
    };
    int searchCount;
    int pendingSearches;
    private static boolean active = true;

    public ServiceListener(BluetoothFlirt flirt, DiscoveryAgent agent) {
        searchCount = 0;
        pendingSearches = 0;
        this.flirt = flirt;
        this.agent = agent;
        // searchCount ends at 1, because this overrides the reset above.
        this.searchCount = 1;
        Log.debug("ServiceListener constructor started ...");
    }

    public void deviceDiscovered(RemoteDevice dev, DeviceClass deviceClass) {}

    public void inquiryCompleted(int inquiryType) {}

    public void serviceSearchCompleted(int transID, int respCode) {
        // notify wakes a thread waiting on this listener, such as updateService's wait(50).
        // SearchRunner waits on its own monitor and is not woken here. The decrement frees a slot
        // under the runners' limit of 10.
        flirt.connectionGuard.mark();
        synchronized (this) {
            notify();
        }
       searchCount--;
    }

    public synchronized void servicesDiscovered(int arg1, ServiceRecord record[]) {
        Log.debug("serv_listener: serviceDiscovered(.) started ...");
        record[0].getAttributeIDs();
        // Only the first record is tested for the attribute; without it the whole batch is
        // ignored.
        DataElement data = record[0].getAttributeValue(0x0A00);
        if (data == null) {
            return;
        }
        for (int i = 0; i < record.length; i++) {
            // This URL, requested without authentication or encryption and without master role, is
            // the key that matches entries in receivedRecords and in the store.
            String url = record[i].getConnectionURL(
                ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            boolean known = false;
            FlirtEntry flentry = new FlirtEntry();
            for (Enumeration en = flirt.appState.receivedRecords.elements();
                                     en.hasMoreElements();) {
                flentry = (FlirtEntry) en.nextElement();
                if (flentry.connectionUrl.equals(url)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                addService(record[i], url);
            }
            // the matching entry decides; one just added is not loaded (bit 8)
            if (!known || (flentry.type & 0x08) == 0) {
                updateService(record[i], url);
            }
        }
    }

    /**
     * Builds the entry for a newly seen URL with empty text and number, a one-byte placeholder
     * picture and type 4. updateService later treats that one-byte picture as not yet loaded.
     */
    public void addService(ServiceRecord record, String url) {
        byte[] picture;
        FlirtEntry e = new FlirtEntry();
        DataElement newService = record.getAttributeValue(0x0A00);
        Log.debug("newService nach getAttributeValue");
        FlirtServiceRecord fsr = new FlirtServiceRecord(newService);
        Log.debug("Marker");
        e.connectionUrl = url;
        e.profile = fsr;
        e.flirtText = "";
        e.phoneNumber = "";
        picture = new byte[1];
        picture[0] = 0;
        e.picture = picture;
        e.type = 4;
        e.timestamp = System.currentTimeMillis();

        // receivedRecords and recordCache are appended in the same call, so an entry's index in
        // one is its chunk array's index in the other. updateService relies on this through
        // indexOf.
        flirt.appState.receivedRecords.addElement(e);
        flirt.appState.store.addFlirt(e);
        Log.debug("added id: " + flirt.appState.store.findFlirtIds(e.connectionUrl)[0]
                  + " von " + flirt.appState.store.findFlirtIds(e.connectionUrl).length);
        Log.debug("after addFlirt");
        FlirtEntry temp[] = flirt.appState.store.loadFlirts(4);
        for (int i = 0; i < temp.length; i++) {
            Log.debug("el: " + temp[i].timestamp + " " + temp[i].profile.nickname);
        }
        int[] et = flirt.appState.store.findFlirtIdsByStatus(4);
        Log.debug("Anzahl: " + et.length);
        for (int i = 0; i < et.length; i++) {
            Log.debug("id[" + i + "]= " + et[i]);
        }
        // Keeps at most five status-4 records in the store: a sixth deletes the first id returned.
        if (et.length > 5) {
            flirt.appState.store.deleteFlirt(et[0]);
            Log.debug("deleted id: " + et[0] + " von " + et.length);
        }
        // The array gets stripeCount slots (a negative count gives zero) and holds only this
        // record's stripe. For count 5 and index 3, slot 3 is set and the rest stay null.
        int size = fsr.getStripeCount();
        String[] tmp = new String[size > 0 ? size : 0];
        int slot = fsr.getStripeIndex();
        if (slot >= 0 && slot < tmp.length) {
            tmp[slot] = fsr.getStripe();
        }
        flirt.appState.recordCache.addElement(tmp);
        if (flirt.appState.getLastRemoteName() != null) {
          flirt.showFlirtDetails(e, "Last Flirt");
          flirt.previousDisplayable = flirt.display.getCurrent();
          flirt.display.setCurrent(flirt.flirtForm);
          Log.debug("setCurrent aufgerufen");
        }
        Log.debug("end of newservice");
        flirt.appState.settings.start();
    }

    public void updateService(ServiceRecord record, String url) {
        int recno;

        // If no entry matches, old ends as the last entry scanned, or this fresh one when the list
        // is empty, and the URL check below returns.
        FlirtEntry old = new FlirtEntry();
        for (Enumeration en = flirt.appState.receivedRecords.elements();
                                 en.hasMoreElements();) {
            old = (FlirtEntry) en.nextElement();
            if (old.connectionUrl.equals(url)) {
                break;
            }
        }
        // a flirt no longer received (saved meanwhile) has no cache here, and another's stays as it is
        if (!url.equals(old.connectionUrl)) {
            return;
        }
        recno = flirt.appState.receivedRecords.indexOf(old);

        DataElement elAttr = record.getAttributeValue(0x0A00);
        FlirtServiceRecord flr = new FlirtServiceRecord(elAttr);
        int stripeIndex = flr.getStripeIndex();
        String stripe = flr.getStripe();
        String[] cache = (String[]) flirt.appState.recordCache.elementAt(recno);
        // A stripe index outside the array is dropped without starting another search.
        if (stripeIndex < 0 || stripeIndex >= cache.length) {
            return;
        }
        cache[stripeIndex] = stripe;
        Log.debugLine(flr.getNickname() + " " + stripeIndex);
        flirt.appState.recordCache.setElementAt(cache, recno);

        if (MemoryCheck.isFull(cache)) {
            synchronized (this) {
                byte[] tmp = ((FlirtEntry) flirt.appState.receivedRecords.elementAt(recno)).picture;
                // Decodes only while the picture is still null or the one-byte placeholder, so a
                // later full cache does not decode again. It also needs the two text chunks at
                // indexes 0 and 1.
                if ((tmp == null || tmp.length == 1) && cache.length >= 2) {
                    Log.debug("Speicher geladen!");
                    Log.debug("speicher.length: " + cache.length);
                    String msg = "";
                    // picture chunks start at index 2; each char holds one byte offset by 128
                     for (int i = 2; i < cache.length; i++) {
                        msg = msg.concat(cache[i]);
                    }
                    tmp = new byte[msg.length()];
                    for (int i = 0; i < msg.length(); i++) {
                        // For example, char 200 becomes byte 72 and char 0 becomes -128.
                        tmp[i] = (byte) (msg.charAt(i) - 128);
                    }

                    Log.debug("by - Length: " + tmp.length);
                    Log.debug(msg);
                    ((FlirtEntry) flirt.appState.receivedRecords.elementAt(recno)).picture = tmp;
                    ((FlirtEntry) flirt.appState.receivedRecords.elementAt(recno)).flirtText
                         = cache[0].concat(cache[1]);
                    ((FlirtEntry) flirt.appState.receivedRecords.elementAt(recno)).timestamp
                         = System.currentTimeMillis();
                    // The stored copy is replaced by deleting the first record with this URL, the
                    // one addService wrote, and adding the updated entry.
                    FlirtEntry tmp1 = (FlirtEntry) flirt.appState.receivedRecords.elementAt(recno);
                    int[] tmpids = flirt.appState.store.findFlirtIds(tmp1.connectionUrl);
                    Log.debug("the one id: " + tmpids[0] + " von " + tmpids.length);
                    flirt.appState.store.deleteFlirt(tmpids[0]);
                    flirt.appState.store.addFlirt(tmp1);
                    if (flirt.appState.getLastRemoteName() != null) {
                        flirt.previousDisplayable = flirt.display.getCurrent();
                        flirt.showFlirtDetails(tmp1, "Last Flirt");
                        flirt.display.setCurrent(flirt.flirtForm);
                        Log.debug("setCurrent aufgerufen");
                    }
                    flirt.appState.settings.start();
                }
            }
        } else {
            Log.debug("Speicher noch nicht voll!");
            try {
                synchronized (this) {
                    UUID[] serviceUUID = new UUID[1];
                    serviceUUID[0] = new UUID(0x0100);
                    try {
                        // Waits on this listener's monitor, so a completing search's notify can
                        // end the pause before 50 ms.
                        wait(50);
                    } catch(Exception e) {
                        Log.debug("Exception: " + e);
                        Log.debug("by updateService");
                    }
                    // The catch below compiles because the SearchRunner constructor declares
                    // BluetoothStateException; it gives back a searchCount slot.
                    SearchRunner r = new SearchRunner(this, record, serviceUUID);
                    r.start();
                }
            } catch (BluetoothStateException e) {
                Log.debug("BluetoothStateException: " + e);
                Log.debug("by ServiceListener serviceDiscovered()");
                searchCount--;
            }
        }
    }

    /**
     * A static nested thread that reaches the listener's fields through outer. Its waits lock the
     * runner itself and so act as timed pauses.
     */
    private static class SearchRunner
        extends Thread {
        UUID[] uuids;
        ServiceRecord record;
        private final ServiceListener outer;

        public SearchRunner(ServiceListener listener,
                            ServiceRecord serviceRecord,
                            UUID[] serviceUuids) throws BluetoothStateException {
            outer = listener;
            Log.debug("Runner serv_listener started");
            record = serviceRecord;
            uuids = serviceUuids;
        }

        public void run() {
            Log.debug("Runner - run started (serv_listener)");
            Log.debug("Runner - searches: " + outer.searchCount);
            // Polls every 10 ms while 10 or more searches are counted, then pauses 100 ms.
            while (outer.searchCount >= 10) {
                try {
                    synchronized (this) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                    Log.debug("InterruptedException: " + e);
                }
            }
            try {
                synchronized (this) {
                    wait(100);
                }
            } catch (InterruptedException e) {
                Log.debug("InterruptedException: " + e);
            }
            // Starts searches of the same host device, one every 300 ms, until searchCount reaches
            // 10. A failed start gives its slot back, and completions lowering the count also keep
            // the loop going.
            while (outer.searchCount < 10) {
                outer.searchCount++;
                try {
                    Log.debug("new search: " + outer.searchCount);
                    outer.agent.searchServices(outer.attributeIds, uuids, record.getHostDevice(),
                                         outer);
                } catch (BluetoothStateException e) {
                    Log.debug("BluetoothStateException: " + e);
                    outer.searchCount--;
                }
                try {
                    synchronized (this) {
                        wait(300);
                    }
                } catch (Exception e) {
                    Log.debug("Exception: " + e);
                    Log.debug("by setLocalPicture");
                }
            }
            Log.debug("end of Runner - run");
        }
    }
}
