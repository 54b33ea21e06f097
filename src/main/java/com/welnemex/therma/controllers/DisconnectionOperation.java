package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Closes the connection of a device
 */
class DisconnectionOperation extends Operation {
    DisconnectionOperation(BluetoothDevice device) {
        super(device);
    }
}
