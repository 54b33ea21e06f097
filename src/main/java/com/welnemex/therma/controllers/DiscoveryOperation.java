package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Discovers the services of a connected device
 */
class DiscoveryOperation extends Operation {
    DiscoveryOperation(BluetoothDevice device) {
        super(device);
    }
}
