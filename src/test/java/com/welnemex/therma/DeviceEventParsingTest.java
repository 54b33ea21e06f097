/*
 * Builds device events straight from raw little-endian byte arrays and checks the values and error
 * classes they decode.
 */
package com.welnemex.therma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;

import org.junit.Test;

public class DeviceEventParsingTest {

    @Test
    public void parsesLittleEndianReadings() {
        // 0xB3, 0x09 read little-endian is 0x09B3, or 2483; the third constructor argument alone
        // turns that same count into two different voltages.
        byte[] adc2483 = {(byte) 0xB3, 0x09, 0, 0};
        assertEquals(4.0009, new BatteryVoltageReadEvent(adc2483, null, 0).getVoltage(), 1e-4);
        assertEquals(4.1210, new BatteryVoltageReadEvent(adc2483, null, 2).getVoltage(), 1e-4);

        // Two four-byte counts: 0x2710 is 10000 and 0x2328 is 9000.
        SpectroScanCountEvent counts = new SpectroScanCountEvent(null, new byte[]{0x10, 0x27, 0, 0, 0x28, 0x23, 0, 0});
        assertEquals(10000, counts.getLifetimeScanCount());
        assertEquals(9000, counts.getLastCalibratedScanCount());

        // the selector byte after the four value bytes is not part of the value
        assertEquals(23.5f, new TemperatureReadingEvent(new byte[]{(byte) 0xCC, 0x5B, 0, 0, 1}, null, true).getCelsiusDegrees(), 1e-6);
        // Both readings scale by 1/1000: 0x5BCC is 23500, giving 23.5, and 0xFFFFFA24 as a signed
        // int is -1500, giving -1.5.
        assertEquals(-1.5f, new TemperatureProbeReadingEvent(new byte[]{0x24, (byte) 0xFA, (byte) 0xFF, (byte) 0xFF, 3}, null, true).getCelsiusDegrees(), 1e-6);
    }

    @Test
    public void classifiesDeviceErrorCodes() {
        // Code 0x08 counts as a scan error; 0x02 does not, but it marks calibration or batching as
        // missing.
        assertTrue(new BluetoothErrorCodeEvent(null, new byte[]{0x08}).isScanError());
        assertFalse(new BluetoothErrorCodeEvent(null, new byte[]{0x02}).isScanError());
        assertTrue(new BluetoothErrorCodeEvent(null, new byte[]{0x02}).isCalibrationOrBatchingMissing());
    }
}
