/*
 * Serves the COLOR_MUSE device type on top of the shared handling: a button descriptor write marks
 * the connection ready, a color-scan read becomes a ScanEvent, and a button notification becomes a
 * ButtonPressedEvent. Each override calls the base method first, so the shared reads and logging
 * still run for this device. Characteristic writes are not overridden, so the base class handles
 * them entirely.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;

import org.greenrobot.eventbus.EventBus;

public class ColorMuseGattCallback extends GenericBluetoothGattCallbacks {

    /**
     * Package-private: instances come from GenericBluetoothGattCallbacks.create with the
     * COLOR_MUSE service UUID.
     */
    ColorMuseGattCallback(String serviceUUID, int deviceType) {
        super(serviceUUID, deviceType);
    }

    @Override
    public void onDescriptorWrite(BlueGeckoController gecko, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        super.onDescriptorWrite(gecko, bluetoothGatt, bluetoothGattDescriptor, status);
        // Only the button characteristic's descriptor write changes connection state here;
        // descriptor writes on other characteristics are only logged by the base.
        String uuid = bluetoothGattDescriptor.getCharacteristic().getUuid().toString();
        switch (uuid) {
            case Characteristics.BUTTON: {
                // Status is not checked first, so a failed descriptor write also posts the
                // connected event; the event carries the status, so receivers see the failure.
                EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothGatt.getDevice(), ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES, status, gecko));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        switch (uuid) {
            case Characteristics.COLOR_SCAN: {
                // The status is not checked; the event carries whatever bytes the characteristic
                // holds after the read.
                EventBus.getDefault().post(new ScanEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice()));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        switch (uuid) {
            case Characteristics.BUTTON: {
                // The button characteristic's own UUID is passed as the button identifier.
                EventBus.getDefault().post(new ButtonPressedEvent(bluetoothGatt.getDevice(), uuid));
                break;
            }
        }
    }
}
