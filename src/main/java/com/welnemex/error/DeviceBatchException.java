/*
 * Fixed code 9013 with the serial it concerns. The message stays empty, so getMessage reports the
 * base default.
 */
package com.welnemex.error;

public class DeviceBatchException extends VariableException {

    private final String serial;

    public DeviceBatchException(String serial) {
        super(9013);
        this.serial = serial;
    }

    public String getSerial() {
        return this.serial;
    }
}
