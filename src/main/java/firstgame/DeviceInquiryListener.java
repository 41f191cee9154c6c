/*
 * Collects devices found by a Bluetooth inquiry. deviceDiscovered reads the friendly name and
 * major class for logging, and stores each new device with its address in the parallel vectors
 * devices and addresses. inquiryCompleted wakes a thread waiting on this listener. initVectors
 * empties both lists; the constructor calls it. The service-search callbacks do nothing here.
 */
package firstgame;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class DeviceInquiryListener implements DiscoveryListener {
    public Vector devices;
    public Vector addresses;
    private static boolean enabled = true;
    BluetoothFlirt flirt;

    public DeviceInquiryListener(BluetoothFlirt flirt) {
        this.flirt = flirt;
        Log.debug("InquiryListener constructor started ... ");
        initVectors();
    }

    public void deviceDiscovered(RemoteDevice btDevice, javax.bluetooth.DeviceClass cod) {
        String deviceName = "Device";
        try {
            // Reads the cached name without a new radio query; on IOException the placeholder
            // stays.
            deviceName = btDevice.getFriendlyName(false);
        } catch (IOException e) {}
        ;
        Log.debug("deviceDiscovered(...) start ...");
        int major2;
        major2 = cod.getMajorDeviceClass();
        Log.debug("major: " + major2);
        // remember each device only once, keyed by its Bluetooth address
        if (addresses.contains(btDevice.getBluetoothAddress()) == false) {
            Log.debug("nicht vorhanden: " + btDevice.getBluetoothAddress());
            devices.addElement(btDevice);
            addresses.addElement(btDevice.getBluetoothAddress());
        }
        Log.debug("hash: " + btDevice.getBluetoothAddress().hashCode());
        Log.debug("gBA: " + btDevice.getBluetoothAddress());
        Log.debug("deviceDiscovered(...) end ...");
    }

    public void initVectors() {
        devices = new Vector();
        addresses = new Vector();
    }

    public void serviceSearchCompleted(int transactionID, int respCode) {
    }

    public void servicesDiscovered(int transID,
            javax.bluetooth.ServiceRecord[] servRecord) {
    }

    public void inquiryCompleted(int discType) {

        Log.debug("inquiryCompleted(...) started ...");
        synchronized(this) {
            // notify wakes only a thread already waiting on this object, so a caller must be in
            // wait before the inquiry ends or the signal is lost.
            this.notify();
        }
    }
}
