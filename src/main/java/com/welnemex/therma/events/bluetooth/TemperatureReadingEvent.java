/*
 * Holds one temperature from the device, decoded at construction from a little-endian integer in
 * thousandths of a degree Celsius; Celsius is stored, Fahrenheit is computed on each call, and a
 * flag records whether a button press produced it.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BusEvent;
import com.welnemex.therma.util.ByteUtilities;

/**
 * Holds the temperature data from the device
 */

public class TemperatureReadingEvent implements BusEvent {

    private final float temperature;
    private final BluetoothDevice bluetoothDevice;
    private final boolean isButtonOrigin;

    public TemperatureReadingEvent(byte[] data, BluetoothDevice bluetoothDevice, boolean isButtonOrigin) {
        // Float division keeps fractions: -1500 gives -1.5 C, which getFahrenheitDegrees turns
        // into -1.5*1.8+32 = 29.3 F.
        temperature = ByteUtilities.byteArrayToIntLE(data) / 1000f;
        this.bluetoothDevice = bluetoothDevice;
        this.isButtonOrigin = isButtonOrigin;
    }

    public float getCelsiusDegrees() {
        return temperature;
    }

    public float getFahrenheitDegrees() {
        return ((temperature * 1.8f) + 32);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isButtonOrigin() {
        return isButtonOrigin;
    }
}
