package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Handler for device types 2 and 3. The factory gives each its own service UUID.
 */
public class SpectroGattCallback extends GenericBluetoothGattCallbacks {

    SpectroGattCallback(String serviceUUID, int deviceType) {
        super(serviceUUID, deviceType);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // Common reads are handled by super. Both branches below pass the raw value on whatever
        // the read status.
        super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        byte[] value = bluetoothGattCharacteristic.getValue();
        switch (uuid) {
            case "baf9126c-68d0-413a-884f-d1da34bee3fc": {
                EventBus.getDefault().post(new SpectroScanCountEvent(bluetoothGatt.getDevice(), value));
                break;
            }
            case "5357adb6-c11c-4c19-8bc0-a7c146003e5a": {
                // Parsed on construction, so listeners get scaled floats rather than raw bytes.
                EventBus.getDefault().post(new CalibrationSenseValueEvent(bluetoothGatt.getDevice(), value));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // Adds nothing to the shared write handling.
        super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
    }

    @Override
    public void onDescriptorWrite(BlueGeckoController gecko, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        super.onDescriptorWrite(gecko, bluetoothGatt, bluetoothGattDescriptor, status);
        // Unlike the other handlers, a failed descriptor write posts no state change here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        String uuid = bluetoothGattDescriptor.getCharacteristic().getUuid().toString();
        switch (uuid) {
            // Listed so a write on this characteristic is recognised yet triggers nothing.
            case "5357adb6-c11c-4c19-8bc0-a7c146003e5a": {
                break;
            }
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a": {
                // High priority is requested before listeners hear of the state change.
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothGatt.getDevice(), 6, status, gecko));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        byte[] value = bluetoothGattCharacteristic.getValue();
        switch (uuid) {
            case "80db9d9a-6db9-43fa-ac23-c38062ef3c9e": {
                EventBus.getDefault().post(new SpectralScanEvent(uuid, value, bluetoothGatt.getDevice()));
                break;
            }
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a": {
                EventBus.getDefault().post(new ButtonPressedEvent(bluetoothGatt.getDevice(), uuid));
                break;
            }
            case "8d6bfa01-c14e-4079-96f5-57a5b136fbdc": {
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(bluetoothGatt.getDevice(), value));
                break;
            }
        }
    }
}
