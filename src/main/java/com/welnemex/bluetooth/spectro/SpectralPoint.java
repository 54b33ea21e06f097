package com.welnemex.bluetooth.spectro;

/**
 * One sample of a spectral curve: a wavelength in nm and its value there.
 */
public class SpectralPoint {
    private final int wavelength;
    private final float value;

    public SpectralPoint(int wavelength, float value) {
        this.wavelength = wavelength;
        this.value = value;
    }

    public int getWavelength() {
        return wavelength;
    }
}
