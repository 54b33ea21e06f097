/*
 * Abstract color instrument that is built with no peripheral or service and reports a sample
 * count.
 */
package com.welnemex.bluetooth;

abstract class BaseColorDevice extends BaseColorInstrument {
    protected BaseColorDevice() {
        super(null, null);
    }

    protected abstract int getSampleCount();
}
