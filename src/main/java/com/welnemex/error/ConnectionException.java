/*
 * Abstract base that pairs an error code with the Bluetooth device involved. Its package-private
 * constructor means only subclasses in this package can create one.
 */
package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

public abstract class ConnectionException extends VariableException {
    private final BluetoothDevice device;

    ConnectionException(BluetoothDevice device, int code) {
        super(code);
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

}
