/*
 * Wraps an error payload from a Bluetooth device and sorts its first byte into one of two code
 * groups, keeping the raw bytes and the device for callers.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * An event that holds the status of any errors from the device
 */

public class BluetoothErrorCodeEvent {

    private final BluetoothDevice bluetoothDevice;
    private final byte[] data;

    public BluetoothErrorCodeEvent(BluetoothDevice bluetoothDevice, byte[] data) {
        this.bluetoothDevice = bluetoothDevice;
        this.data = data;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isCalibrationOrBatchingMissing() {
        // True only for first byte 1, 2 or 3; an empty array throws
        // ArrayIndexOutOfBoundsException.
        if (data[0] == (byte) 0x01 || data[0] == (byte) 0x02 ||
                data[0] == (byte) 0x03) {
            return true;
        }
        return false;
    }

    public boolean isScanError() {
        // True only for first byte 4 or 8; a value such as 5 falls in neither group.
        if (data[0] == (byte) 0x04 || data[0] == (byte) 0x08) {
            return true;
        }
        return false;
    }

    public byte[] getData() {
        return data;
    }
}
