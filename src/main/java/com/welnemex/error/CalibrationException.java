/*
 * Carries code MISSING_CALIBRATION and the serial it concerns. No message is set, so getMessage
 * falls back to the base class default.
 */
package com.welnemex.error;

public class CalibrationException extends VariableException {

    private final String serial;

    public CalibrationException(String serial) {
        super(VariableException.MISSING_CALIBRATION);
        this.serial = serial;
    }

    public String getSerial() {
        return this.serial;
    }

}
