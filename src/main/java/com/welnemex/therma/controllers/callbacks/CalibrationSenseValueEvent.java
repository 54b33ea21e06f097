/*
 * Holds a device plus calibration values decoded from a raw characteristic value;
 * SpectroGattCallback builds it on a calibration-correction read and posts it on the EventBus.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationSenseValueEvent {

    private final BluetoothDevice bluetoothDevice;

    private float[] senseValues;

    public CalibrationSenseValueEvent(BluetoothDevice bluetoothDevice, byte[] value) {
        this.bluetoothDevice = bluetoothDevice;
        ByteBuffer buffer = ByteBuffer.wrap(value, 0, value.length)
                .order(ByteOrder.BIG_ENDIAN);
        // Two bytes make one value, so an odd trailing byte is dropped and an empty array gives an
        // empty result.
        senseValues = new float[value.length / 2];
        for (int i = 0; i < senseValues.length; i++) {
            // getChar reads an unsigned big-endian 16-bit value, so results span 0.2 to 1.2; bytes
            // 0x80 0x00 give 32768/65535 ≈ 0.5, plus 0.2 ≈ 0.7.
            senseValues[i] = (buffer.getChar() / 65535.f) + 0.2f;
        }
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

}
