/*
 * Bus event that pairs one signal-strength reading with its device, so subscribers can tell which
 * connection it belongs to.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * Holds a signal strength read from the device
 */
public class SignalStrengthReadEvent implements BusEvent {

    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }
}
