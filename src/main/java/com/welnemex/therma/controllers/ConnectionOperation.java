/*
 * Queued GATT connect for one device, carrying a context for opening the connection.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Opens the GATT connection of a device
 */
class ConnectionOperation extends Operation {
    private final Context appContext;

    ConnectionOperation(BluetoothDevice device, Context context) {
        super(device);
        // Keeps the application context, not the given one, so a queued operation does not hold on
        // to an Activity.
        this.appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }
}
