package com.welnemex.error;

/**
 * A discovery found no colorimeter.
 */
public class ZeroColorimetersDiscoveredException extends VariableException {
    public ZeroColorimetersDiscoveredException() {
        super(BLUETOOTH_SCAN_FAILED);
    }
}
