/*
 * Passes GATT callbacks from the connection to BluetoothLeService, which republishes them as local
 * broadcast actions for NixDevice's receiver. A completed connection starts service discovery
 * right away. Discovery, reads, writes and descriptor writes are broadcast only on GATT_SUCCESS
 * and dropped otherwise, while notifications are always broadcast.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

class ServiceGattCallback extends BluetoothGattCallback {

    final BluetoothLeService service;

    ServiceGattCallback(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // Discovery has to be started here; its result arrives in onServicesDiscovered, whose
        // broadcast announces that the services can be queried.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.broadcastAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            service.broadcastAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        }
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        }

    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic,
                                     final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastCharacteristic("com.zenvetra.sensorlib.ACTION_DATA_READ", characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic characteristic,
                                      final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastCharacteristic("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE", characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt,
                                        final BluetoothGattCharacteristic characteristic) {
        service.broadcastCharacteristic("com.zenvetra.sensorlib.ACTION_DATA_CHANGED", characteristic);
    }
}
