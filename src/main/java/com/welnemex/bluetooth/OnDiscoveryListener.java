package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Receives the devices found by a discovery, strongest signal first.
 */
public interface OnDiscoveryListener {
    void onDiscoveryComplete(List<BluetoothDevice> devices);
}
