/*
 * Queued write of a byte payload to one characteristic of a device, with the UUID kept as text.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Writes bytes to a characteristic of a connected device
 */
class WriteOperation extends Operation {
    private final String characteristicUUID;
    private final byte[] bytes;

    WriteOperation(BluetoothDevice device, String characteristicUUID, byte[] bytes) {
        super(device);
        this.characteristicUUID = characteristicUUID;
        // The array is kept by reference, not copied.
        this.bytes = bytes;
    }

    public UUID getCharacteristicUUID() {
        // The text is parsed on each call, so a malformed UUID throws IllegalArgumentException
        // only when this is read.
        return UUID.fromString(characteristicUUID);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
