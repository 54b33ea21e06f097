package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Reads the signal strength of a connected device
 */
class ReadSignalStrengthOperation extends Operation {
    ReadSignalStrengthOperation(BluetoothDevice device) {
        super(device);
    }
}
