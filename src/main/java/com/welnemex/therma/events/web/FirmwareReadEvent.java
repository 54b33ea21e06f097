package com.welnemex.therma.events.web;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.therma.events.BusEvent;

import java.util.Locale;

/**
 * Holds the firmware version read from the device: major and minor number in its first two bytes.
 */
public class FirmwareReadEvent implements BusEvent {

    private final byte[] value;
    private final BluetoothDevice bluetoothDevice;

    public FirmwareReadEvent(byte[] value, BluetoothDevice bluetoothDevice) {
        this.value = value;
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * "MM.mm", e.g. bytes 01 07 give "01.07"; a shorter value keeps the placeholder "XX.XX".
     */
    public String getFirmwareText(Context context) {
        if (value == null || value.length < 2) {
            return "XX.XX";
        }
        return String.format(Locale.US, "%02d.%02d", value[0] & 0xFF, value[1] & 0xFF);
    }
}
