package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.ota.OtaCharacteristicWriteEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared routing for all device types. It logs every callback and posts events for firmware,
 * battery, serial, OTA and connection-confirm characteristics. Subclasses call super first, then
 * match their own UUIDs.
 */
public abstract class GenericBluetoothGattCallbacks implements BluetoothGattCallback {

    /**
     * Types 2 and 3 share the Spectro handler but get different service UUIDs. Any other type
     * throws IllegalArgumentException.
     */
    public static final BluetoothGattCallback create(final int deviceType) {
        switch (deviceType) {
            case 0:
                return new ColorMuseGattCallback("26db67ab-fc40-420a-b080-2ce709bfb7d0", deviceType);
            case 1:
                return new ThermaGattCallback("0b2785a6-b86f-4ccd-8385-accb93fc6988", deviceType);
            case 2:
                return new SpectroGattCallback("89504ca4-c879-446f-a10e-f6c2da131d41", deviceType);
            case 3:
                return new SpectroGattCallback("ff5b4221-2321-4edc-8946-d53d1fc684e5", deviceType);
            default:
                throw new IllegalArgumentException("unknown device_type with device_type: " + deviceType);
        }
    }

    protected final String mServiceUUID;

    protected final int mDeviceType;

    public GenericBluetoothGattCallbacks(String serviceUUID, int deviceType) {
        mDeviceType = deviceType;
        mServiceUUID = serviceUUID;
    }

    @Override
    public String getServiceUUID() {
        return mServiceUUID;
    }

    @Override
    public int getDeviceType() {
        return mDeviceType;
    }

    @Override
    public void onDescriptorWrite(BlueGeckoController gecko, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        Log.d("com.welnemex.therma", "onDescriptorWrite uuid: " + bluetoothGattDescriptor.getCharacteristic().getUuid().toString());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        Log.d("com.welnemex.therma", String.format("onCharacteristicRead uuid: %s status: %d", uuid, status));
        // UUID.toString() yields lowercase, so case labels must be lowercase to match. Read events
        // are posted whatever the status.
        switch (uuid) {
            case "591eddc9-0ebe-4512-af25-b83ce44d24de": {
                EventBus.getDefault().post(new FirmwareReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice()));
                break;
            }
            case "4aecb80d-0f0a-45d4-a2da-4796f114b8d3": {
                // Battery voltage is the only read event that also carries the device type.
                EventBus.getDefault().post(new BatteryVoltageReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice(), getDeviceType()));
                break;
            }
            case "9e60ce27-9f77-40f8-a916-2c0b5f606a68": {
                EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice()));
                break;
            }
            case "06bee248-ac7e-439a-aa35-07a6a500750a": {
                EventBus.getDefault().post(new SerialReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice()));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        Log.d("com.welnemex.therma", "onCharacteristicChanged uuid: " + bluetoothGattCharacteristic.getUuid().toString() + " device: " + bluetoothGatt.getDevice().getAddress());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        Log.d("com.welnemex.therma", "onCharacteristicWrite status: " + status + " device: " + bluetoothGatt.getDevice().getName());
        // OTA writes are reported before the status check, so listeners also learn of failed
        // writes.
        if ("984227f3-34fc-4045-a5d0-2c581f81a153".equals(uuid) ||
                "f7bf3564-fb6d-4e53-88a4-5e37e0326063".equals(uuid)) {
            EventBus.getDefault().post(new OtaCharacteristicWriteEvent(uuid, bluetoothGattCharacteristic.getValue(), status, bluetoothGatt.getDevice()));
        }
        // Only a successful write may confirm the connection.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        switch (uuid) {
            case "3a796671-b41b-4b54-a929-00f880c8833b": {
                EventBus.getDefault().post(new ConnectionConfirmEvent(bluetoothGatt.getDevice(), getDeviceType()));
                break;
            }
        }
    }

}
