package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

/**
 * The connected device does not offer the expected GATT service.
 */
public class ServiceDiscoveryException extends ConnectionException {
    public ServiceDiscoveryException(BluetoothDevice device) {
        super(device, INITIALIZATION_FAILED);
    }
}
