/*
 * Wraps BluetoothDevice.connectGatt so that each connection it opens asks for the LE transport,
 * using the context given at construction.
 */
package com.welnemex.therma.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Opens GATT connections over Bluetooth LE
 */
public class BleConnectionCompat {
    private final Context context;

    public BleConnectionCompat(Context context) {
        this.context = context;
    }

    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        // TRANSPORT_LE forces Bluetooth LE, so a dual-mode device is not reached over classic
        // transport instead.
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
