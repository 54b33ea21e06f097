/*
 * Decodes a payload of big-endian unsigned 16-bit samples into floats scaled from 0 to 1, keeping
 * the characteristic UUID it arrived on and the device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BusEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An event used to store data from the spectral scan process
 */

public class SpectralScanEvent implements BusEvent {

    private final float[] senseValues;
    private final String characteristicUUID;
    private final BluetoothDevice bluetoothDevice;

    public SpectralScanEvent(String characteristicUUID, byte[] data, BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.characteristicUUID = characteristicUUID;
        ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.BIG_ENDIAN);
        // One value per byte pair, so a trailing odd byte is ignored.
        senseValues = new float[data.length/2];
        for(int i = 0; i < senseValues.length; i++){
            // Dividing by 65535 maps 0 to 0.0 and 65535 to 1.0; 32768 gives about 0.5.
            senseValues[i] = ((float)bb.getChar()) / 65535;
        }
    }

    /**
     * Returns the internal array itself, so writes by a caller change this event's values.
     */
    public float[] getSenseValues() {
        return senseValues;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
