/*
 * Checks ColorInstrument's static checks on model strings: 4.0 is a ColorMuse and 11.0 is not;
 * 11.1 is a Spectro and 12.0 is not; 12.1 is a Pro and 13.0 is not. The SCI checks accept "11.1"
 * and "12.1" but reject "12.10", so they compare text, not numbers.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelClassificationTest {

    @Test
    public void classifiesModelCodesByRangeAndText() {
        assertTrue(ColorInstrument.isColorMuse("4.0"));
        assertFalse(ColorInstrument.isColorMuse("11.0"));
        assertTrue(ColorInstrument.isSpectro("11.1"));
        assertTrue(ColorInstrument.isSpectroSCI("11.1"));
        assertFalse(ColorInstrument.isSpectro("12.0"));
        assertTrue(ColorInstrument.isColorMusePro("12.1"));
        assertTrue(ColorInstrument.isColorMuseProSCI("12.1"));
        assertFalse(ColorInstrument.isColorMuseProSCI("12.10"));
        assertFalse(ColorInstrument.isColorMusePro("13.0"));
    }
}
