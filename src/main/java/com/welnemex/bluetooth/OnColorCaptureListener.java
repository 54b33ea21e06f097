package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;

/**
 * Receives scans: colour scans in onColorCapture, spectral scans of a Spectro in onSpectrumCapture.
 */
public interface OnColorCaptureListener {
    void onColorCapture(ColorInstrument instrument, ColorScan scan);

    void onSpectrumCapture(ColorInstrument instrument, ColorScan scan);
}
