/*
 * Queued read of one characteristic on one device, kept as a string and parsed on each
 * getCharacteristicUUID call, so a malformed UUID fails only then.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Reads characteristics from a connected device
 */
class ReadOperation extends Operation {
    private final String characteristicUUID;

    ReadOperation(BluetoothDevice device, String characteristicUUID) {
        super(device);
        this.characteristicUUID = characteristicUUID;
    }

    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }
}
