/*
 * Keeps one BlueGeckoController per known BluetoothDevice and routes requests from clients to it.
 * Scan results come in through newBluetoothDevice, which decides the device type from the
 * advertised service UUIDs and stores a controller. Later calls find that controller by device and
 * hand the work to it: connect, disconnect, read, write and signal strength. A device that has not
 * been added first, by a scan or by putBluetoothDevice, is silently ignored by most methods.
 * onCreate registers the service with OperationManager, whose handler thread looks up controllers
 * in the same map.
 */
package com.welnemex.therma.controllers;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.Log;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.events.web.FirmwareDownloadCompleteEvent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class BluetoothLeService extends Service {
    private BluetoothAdapter mBluetoothAdapter;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Entries are added only by newBluetoothDevice and putBluetoothDevice, and nothing here
     * removes one, so a device stays known after it disconnects.
     */
    private final ArrayMap<BluetoothDevice, BlueGeckoController> deviceMap = new ArrayMap<>();

    /**
     * Static, so it works before the service exists; returns false at the first missing piece (the
     * LE feature, the BluetoothManager, or the adapter) and does not check whether Bluetooth is
     * switched on.
     */
    public static boolean hasBluetoothHardware(Context context){
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return false;

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return false;

        return bluetoothManager.getAdapter() != null;
    }

    /**
     * Asks the system manager on each call rather than using the cached adapter, and also requires
     * the adapter to be switched on.
     */
    public boolean isBluetoothEnabled(){
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null || bluetoothManager.getAdapter() == null)
            return false;
        return bluetoothManager.getAdapter().isEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // OperationManager's handler thread resolves each queued operation's device through this
        // instance, so it must be set before any operation is handled.
        OperationManager.setService(this);
    }

    /**
     * In-process binding: a client casts the IBinder from onBind to LocalBinder and calls
     * getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public int getConnectedCount(){
        int connected = 0;
        for (BluetoothDevice d : deviceMap.keySet()){
            connected += deviceMap.get(d).isConnected() ? 1 : 0;
        }
        return connected;
    }

    /**
     * Starts from a copy of every key and removes the disconnected ones from that copy, so the map
     * is never changed during iteration and the caller gets a new list.
     */
    public List<BluetoothDevice> getConnectedDevices(){
        List<BluetoothDevice> connected = new ArrayList<>(deviceMap.keySet());
        for (BluetoothDevice d : deviceMap.keySet()){
            if(!deviceMap.get(d).isConnected())
                connected.remove(d);
        }
        return connected;
    }

    /**
     * Returns false for an unknown device instead of failing on a missing controller.
     */
    public boolean isDeviceConnected(BluetoothDevice device){
        return deviceMap.containsKey(device) && deviceMap.get(device).isConnected();
    }

    /**
     * The controller receives this service as its context.
     */
    public void connectDevice(BluetoothDevice device){
        if(deviceMap.containsKey(device))
            deviceMap.get(device).connect(this,device);
    }

    public void disconnectDevice(BluetoothDevice device){
        if(deviceMap.containsKey(device))
            deviceMap.get(device).disconnect(device);
    }

    @SuppressWarnings({"deprecation", "unused"})
    @Deprecated
    public void uploadFirmware(BluetoothDevice device, FirmwareDownloadCompleteEvent firmwareDownloadCompleteEvent) {
        throw new RuntimeException("i'm no longer implemented");
    }

    @SuppressWarnings({"unused"})
    @Deprecated
    public void uploadFirmware(BluetoothDevice device, byte[] firmwareData) {
        throw new RuntimeException("i'm no longer implemented");
    }

    @SuppressWarnings({"unused"})
    public void uploadFirmware(BluetoothDevice device, byte[] firmwareData, boolean show) {
        throw new RuntimeException("i'm no longer implemented");
    }

    /**
     * Sorts in place, strongest signal first, because the comparison is reversed: a device at -50
     * comes before one at -80. Every device in the list must be in the map, or the comparator
     * throws IllegalArgumentException and the sort stops.
     */
    public void sortBySignalStrength(List<BluetoothDevice> devices){
        Collections.sort(devices, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                BlueGeckoController ble1 = getBleDevice(lhs);
                BlueGeckoController ble2 = getBleDevice(rhs);
                if(ble1 == null || ble2 == null)
                    throw new IllegalArgumentException("unknown bluetooth device...");
                else
                    return Integer.compare(ble2.getRssiStrength(),ble1.getRssiStrength());// reverse order (descending)
            }
        });
    }

    /**
     * Adds a controller without scan data, starting at RSSI -100 so it sorts low until a scan
     * updates it; an existing entry and its type are left unchanged.
     */
    public void putBluetoothDevice(BluetoothDevice device, int type){
        if(!deviceMap.containsKey(device))
            deviceMap.put(device,new BlueGeckoController(type,-100));
    }

    /**
     * Returns true when the device is already known or has just been recognized and stored, and
     * false when it is skipped.
     */
    public boolean newBluetoothDevice(ScanResult result) {
        // Throws NullPointerException if the result carries no scan record.
        ScanRecord scanRecord = Objects.requireNonNull(result.getScanRecord());
        List<ParcelUuid> uuids = scanRecord.getServiceUuids();

        // if the device did not advertise with any services, then we don't
        // know what kind of device it is, so skip it
        if (null == uuids) {
            return false;
        }

        BluetoothDevice device = result.getDevice();
        // For a known device only the RSSI is refreshed; the type decided at first sighting is
        // kept.
        if (deviceMap.containsKey(device)) {
            //it was already added to the device map, we can return true
            deviceMap.get(device).setRssiStrength(result.getRssi());
            return true;
        }
        else { //it is a new device that we need to parse the advertising packet

            // The checks run in order, so an advertisement listing both the COLOR_MUSE and THERMA
            // UUIDs is stored as COLOR_MUSE.
            if (uuids.contains(ParcelUuid.fromString(GattServices.COLOR_MUSE))) {
                deviceMap.put(device, new BlueGeckoController(BlueGeckoController.Devices.COLOR_MUSE, result.getRssi()));
                return true;
            }
            else if (uuids.contains(ParcelUuid.fromString(GattServices.THERMA))) {
                deviceMap.put(device, new BlueGeckoController(BlueGeckoController.Devices.THERMA_2, result.getRssi()));
                return true;
            }
            else if (uuids.contains(ParcelUuid.fromString(GattServices.SPECTRO)) ||
                        uuids.contains(ParcelUuid.fromString(GattServices.COLOR_MUSE_PRO))) {
                // SPECTRO and COLOR_MUSE_PRO share this path: the controller is built from the
                // manufacturer data under company id 0x02FF, not from the UUID. Android returns
                // null when the record has no data for that id, and that value is passed on as it
                // is.
                byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x02FF);
                AdvertisingPacket packet = new AdvertisingPacket(manufacturerData);
                deviceMap.put(device, new BlueGeckoController(packet, result.getRssi()));
                return true;
            }
            else {
                Log.d("com.welnemex.therma", "unrecognized device from scan record");
                return false;
            }
        }
    }

    /**
     * With no adapter, or with the adapter off, this does nothing: no scan starts and the callback
     * never fires.
     */
    public void startLeScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, callback);
    }

    public void startLeScan(List<ScanFilter> filters, ScanCallback callback) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Balanced scan mode is the base setting for every API level.
            ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED);

            if(Build.VERSION.SDK_INT >= 23){
                // setting the match mode = aggressive will return results faster,
                // but beware... this is a high power consumption mode
                builder = builder.setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            // The enabled check runs again in the overload, so a state change between the two
            // calls still stops the scan from starting.
            startLeScan(filters, builder.build(), callback);
        }
    }

    public void stopLeScan(ScanCallback callback) {
        // The adapter is null without Bluetooth hardware, the scanner while Bluetooth is turned off.
        if(mBluetoothAdapter == null || mBluetoothAdapter.getBluetoothLeScanner() == null)
            return;
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
    }

    /**
     * Returns null for an unknown device, which sortBySignalStrength treats as an error.
     */
    public BlueGeckoController getBleDevice(BluetoothDevice device){
        return deviceMap.get(device);
    }

    public void requestSignalStrength(BluetoothDevice device) {
        BlueGeckoController ble = deviceMap.get(device);
        if(ble == null)
            return;
        ble.requestRSSI();
    }

    /**
     * Requests fresh readings of the device's attributes.
     *
     * @param device device to poll attributes from
     */
    public void refreshDevice(BluetoothDevice device) {
        BlueGeckoController ble = deviceMap.get(device);
        if(ble == null)
            return;
        // A known but disconnected device is skipped, so reads are only issued over a live
        // connection.
        if (!isDeviceConnected(device))
            return;
        // Battery, charging state, firmware version and serial are requested first, then the
        // connection confirmation and RSSI.
        ble.read(Characteristics.BATTERY);
        ble.read(Characteristics.STATUS_CHARGING);
        ble.read(Characteristics.FIRMWARE_VERSION);
        ble.read(Characteristics.SERIAL);
        ble.sendConnectionConfirm();
        ble.requestRSSI();
        // Only SPECTRO devices also read their scan counts.
        if (ble.getDeviceType() == BlueGeckoController.Devices.SPECTRO) {
            ble.read(Characteristics.SPECTRO_SCAN_COUNTS);
        }
    }

    public void readCharacteristic(BluetoothDevice device, String characteristic) {
        // Unknown devices are ignored; the characteristic is a UUID string such as those in
        // Characteristics.
        if (deviceMap.containsKey(device)) {
            BlueGeckoController ble = deviceMap.get(device);
            ble.read(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothDevice device, String characteristic, String value) {
        if (deviceMap.containsKey(device)) {
            // Encoded as ASCII, so "25" becomes the two bytes 0x32 0x35; characters outside ASCII
            // become the charset's replacement byte. The whole array is written, from offset 0.
            byte[] bytesToWrite = value.getBytes(Charset.forName("ASCII"));
            BlueGeckoController ble = deviceMap.get(device);
            ble.write(characteristic, bytesToWrite, 0, bytesToWrite.length);
        }
    }

    public void writeCharacteristic(BluetoothDevice device, String characteristic, byte[] value) {
        // A null value throws NullPointerException only when the device is known, because the
        // length is read inside this check.
        if (deviceMap.containsKey(device)) {
            BlueGeckoController ble = deviceMap.get(device);
            ble.write(characteristic, value, 0, value.length);
        }
    }

    /**
     * Service UUIDs that newBluetoothDevice matches against a scan's advertised services to pick
     * the device type.
     */
    public interface GattServices {
        String THERMA = "0b2785a6-b86f-4ccd-8385-accb93fc6988";
        String SPECTRO = "89504ca4-c879-446f-a10e-f6c2da131d41";
        String COLOR_MUSE_PRO = "ff5b4221-2321-4edc-8946-d53d1fc684e5";
        String COLOR_MUSE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
    }

    /**
     * Characteristic UUID strings passed to read and write; ReadOperation turns them into UUID
     * objects when asked.
     */
    public interface Characteristics {
        String BATTERY =
                "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
        String STATUS_CHARGING =
                "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
        String PREVIOUS_READING =
                "7f8fbd65-f026-404f-a786-895b630edfb1";
        String TEMPERATURE_PROBE =
                "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6";
        String BUTTON =
                "4229bdb5-8b55-4c6f-9216-d71ab06f246a"; // button for the sensor
        String BUTTON_THERMA =
                "48b34b0a-081f-46e7-b973-979908e0f681"; // button for the therma unit
        String FIRMWARE_VERSION =
                "591eddc9-0ebe-4512-af25-b83ce44d24de";
        String SERIAL =
                "06bee248-ac7e-439a-aa35-07a6a500750a"; // device serial number
        String STREAM_REQUEST =
                "d11e1160-6b54-4e92-ae41-d5686dff1514";
        String SPECTRO_SCAN_COUNTS =
                "baf9126c-68d0-413a-884f-d1da34bee3fc";
        String EMISSIVE_SPECTRAL_SCAN =
                "ec4ca502-982a-4fc2-82ec-033e37ab4fe9";
        String SPECTRAL_SCAN =
                "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
        String COLOR_SCAN =
                "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
        String TEMPERATURE =
                "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7";
        String TEMPERATURE_SCALE =
                "9e744af0-747a-4539-b65f-e6b9aae53394";
        String CALIBRATION_CORRECTION_FACTOR =
                "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
        String CONNECTION_CONFIRM =
                "3a796671-b41b-4b54-a929-00f880c8833b";
        String OLED_CONTROL =
                "d48193b1-911e-4b27-90d4-395b28244fdf";
        @Deprecated
        String OTA1 = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
        @Deprecated
        String OTA2 = "a8a52e81-5c93-4f8f-b18f-96bba3387bab";
        String ERROR_NOTIFICATION =
                "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
        @Deprecated
        String OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
        @Deprecated
        String OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";
    }
}
