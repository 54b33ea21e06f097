package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * One queued GATT operation of one device; OperationManager runs them one at a time.
 */
abstract class Operation {
    private final BluetoothDevice bluetoothDevice;

    Operation(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + bluetoothDevice.getAddress();
    }
}
