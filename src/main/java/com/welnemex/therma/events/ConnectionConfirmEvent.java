/*
 * Immutable bus event that pairs a Bluetooth device with an integer device type, both set once in
 * the constructor.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

public class ConnectionConfirmEvent implements BusEvent {

    private final int variableDeviceType;
    private final BluetoothDevice bluetoothDevice;

    /**
     * Takes the device first and the type second.
     */
    public ConnectionConfirmEvent(BluetoothDevice bluetoothDevice, int variableDeviceType) {
        this.variableDeviceType = variableDeviceType;
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getVariableDeviceType() {
        return variableDeviceType;
    }
}
