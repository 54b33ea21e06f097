/*
 * Reads two scan counters from a payload through ByteUtilities little-endian decoding, the
 * lifetime count at offset 0 and the count since last calibration at offset 4, and keeps the
 * device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BusEvent;
import com.welnemex.therma.util.ByteUtilities;

/**
 * Holds the data for the number of scans that the device has done
 */

public class SpectroScanCountEvent implements BusEvent{

    private final long lifetimeScanCount;
    private final long lastCalibratedScanCount;
    private final BluetoothDevice bluetoothDevice;

    /**
     * Field order is fixed by offset: offset 0 fills the lifetime count and offset 4 the
     * post-calibration count, so the payload must reach past offset 4.
     */
    public SpectroScanCountEvent(BluetoothDevice bluetoothDevice, byte[] data) {
        this.bluetoothDevice = bluetoothDevice;
        lifetimeScanCount = ByteUtilities.byteArrayToIntLE(data, 0);
        lastCalibratedScanCount = ByteUtilities.byteArrayToIntLE(data, 4);
    }

    public long getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
