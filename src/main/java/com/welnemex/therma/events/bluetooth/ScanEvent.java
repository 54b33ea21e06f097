/*
 * Holds three scan values for a device, either decoded from a big-endian byte payload or passed in
 * directly through the second constructor.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BusEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An event that stores the scan values from the device
 */

public class ScanEvent implements BusEvent {

    private final int x;
    private final int y;
    private final int z;

    //the device that we scanned on
    private final BluetoothDevice bluetoothDevice;

    public ScanEvent(byte[] data, BluetoothDevice bluetoothDevice) {

        this.bluetoothDevice = bluetoothDevice;

        // Reads x, y, z in that order from bytes 0-1, 2-3 and 4-5; fewer than six bytes throws
        // BufferUnderflowException and extra bytes are ignored.
        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.BIG_ENDIAN);

        // getChar yields an unsigned value, so bytes FF FF give 65535 rather than -1.
        x = bb.getChar();
        y = bb.getChar();
        z = bb.getChar();
    }

    public ScanEvent(int x, int y, int z, BluetoothDevice device) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bluetoothDevice = device;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getX() {
        return x;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
