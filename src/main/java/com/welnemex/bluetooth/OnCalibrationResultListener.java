package com.welnemex.bluetooth;

/**
 * Tells whether the calibration scans were accepted.
 */
public interface OnCalibrationResultListener {
    void onCalibrationResult(ColorInstrument instrument, boolean calibrated);
}
