/*
 * Turns the first six bytes of a payload into a twelve-character uppercase hex serial string at
 * construction and keeps it alongside the device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BusEvent;

/**
 * An event to store the serial values from the device
 */

public class SerialReadEvent implements BusEvent{

    private final String serial;
    private final BluetoothDevice bluetoothDevice;

    public SerialReadEvent(byte[] normalizedData, BluetoothDevice bluetoothDevice) {
        serial = translateSerialFromBytes(normalizedData, 0);
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Each byte becomes two hex digits, so bytes 0x0A and 0xFF give "0AFF" and negative bytes
     * print unsigned; offset advances after every read, and a payload shorter than offset plus six
     * throws ArrayIndexOutOfBoundsException.
     */
    private String translateSerialFromBytes(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%02X", data[offset++]));
        sb.append(String.format("%02X", data[offset++]));
        sb.append(String.format("%02X", data[offset++]));
        sb.append(String.format("%02X", data[offset++]));
        sb.append(String.format("%02X", data[offset++]));
        sb.append(String.format("%02X", data[offset++]));
        return sb.toString();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
