package com.welnemex.therma.events.bluetooth;

import com.welnemex.therma.events.BusEvent;

/**
 * The the scale of temperature data that the device is giving
 */

public class TemperatureScaleReadingEvent implements BusEvent {

    private final char mUnits;

    public TemperatureScaleReadingEvent(byte[] data) {
        // Only the first byte is read, as a character; anything but 'C' counts as not Celsius.
        mUnits = (char) data[0];
    }

    public boolean isCelsius() {
        return mUnits == 'C';
    }

}
