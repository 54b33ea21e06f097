/*
 * Signals that a Bluetooth scan could not start. It keeps the platform's scan error next to the
 * fixed code 8999 and builds its own message from that error.
 */
package com.welnemex.error;

public class BluetoothDiscoveryException extends VariableException {

    private final int scanError;

    public BluetoothDiscoveryException(int scanError) {
        super(8999);
        this.scanError = scanError;
    }

    @Override
    public String getMessage() {
        return "Failed to start discovery  android_error_code: {" + this.scanError + "}";
    }

    public int getScanError() {
        return this.scanError;
    }

}
