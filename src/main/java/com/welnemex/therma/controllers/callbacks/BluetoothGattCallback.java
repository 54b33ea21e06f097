/*
 * Declares the handler each device type supplies: it names the GATT service UUID and device type
 * it serves, and receives read, notification, characteristic-write and descriptor-write results.
 * GenericBluetoothGattCallbacks.create builds the implementations.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;

public interface BluetoothGattCallback {

    String getServiceUUID();

    int getDeviceType();

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Only this method also receives the controller, which implementations pass into
     * connection-state events.
     */
    void onDescriptorWrite(BlueGeckoController gecko, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status);

    void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status);
}
