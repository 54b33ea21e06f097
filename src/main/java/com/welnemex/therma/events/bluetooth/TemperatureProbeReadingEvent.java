/*
 * Converts a little-endian integer in thousandths of a degree Celsius into a float at
 * construction, records whether a button press triggered the reading, and offers a Fahrenheit
 * view.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BusEvent;
import com.welnemex.therma.util.ByteUtilities;

public class TemperatureProbeReadingEvent implements BusEvent {

    private final float temperature;
    private final BluetoothDevice bluetoothDevice;
    private final boolean isButtonOrigin;

    public TemperatureProbeReadingEvent(byte[] data, BluetoothDevice bluetoothDevice, boolean isButtonOrigin) {
        // Example: 23500 becomes 23.5 C, and getFahrenheitDegrees then gives 23.5*1.8+32 = 74.3.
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
