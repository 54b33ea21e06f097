package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Called when the instrument's device disconnects.
 */
public interface OnDisconnectListener {
    void onDisconnect(BluetoothDevice device);
}
