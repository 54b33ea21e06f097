/*
 * Mutable holder for an instrument's lifetime scan count and its scan count at the last
 * calibration. Only the lifetime count can be incremented, while setScanCounts replaces both. The
 * constructor and setScanCounts both take the lifetime count first.
 */
package com.welnemex.bluetooth;

public class ScanCount {
    private long lastCalibrationScanCount;
    private long lifetimeScanCount;

    public ScanCount(long lifetimeScanCount, long lastCalibrationScanCount) {
        this.lifetimeScanCount = lifetimeScanCount;
        this.lastCalibrationScanCount = lastCalibrationScanCount;
    }

    public long getLastCalibrationScanCount() {
        return lastCalibrationScanCount;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public void incrementLifetimeScanCount() {
        this.lifetimeScanCount++;
    }

    public void setScanCounts(long lifetimeCount, long lastCalibrationCount) {
        this.lifetimeScanCount = lifetimeCount;
        this.lastCalibrationScanCount = lastCalibrationCount;
    }
}
