/*
 * Queued subscription to one characteristic of a device, with the UUID kept as text until the
 * operation runs.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Subscribes to a characteristic; indications unless asked for plain notifications.
 */
class EnablesNotificationsOperation extends Operation {
    private final String characteristicUUID;
    private final boolean indicate;

    EnablesNotificationsOperation(BluetoothDevice device, String characteristicUUID) {
        this(device, characteristicUUID, true);
    }

    EnablesNotificationsOperation(BluetoothDevice device, String characteristicUUID, boolean indicate) {
        super(device);
        this.characteristicUUID = characteristicUUID;
        this.indicate = indicate;
    }

    public UUID getCharacteristicUUID() {
        // The text is parsed on each call, so a malformed UUID throws IllegalArgumentException
        // here, not when the operation is built.
        return UUID.fromString(characteristicUUID);
    }

    public boolean isIndicate() {
        return indicate;
    }
}
