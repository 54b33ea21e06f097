package com.welnemex.bluetooth;

/**
 * Receives the battery level in percent and the voltage it came from.
 */
public interface OnBatteryLevelCaptureListener {
    void onBatteryLevel(ColorInstrument instrument, int level, double voltage);
}
