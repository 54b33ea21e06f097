/*
 * Checks ColorUtils' XYZ calibration and its Lab, sRGB and CIEDE2000 conversions against known
 * values.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ColorUtilsTest {

    private static byte[] block(float... row) {
        // Three little-endian floats fill the 12 bytes; a fourth would overflow the buffer.
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : row) b.putFloat(f);
        return b.array();
    }

    @Test
    public void calibrateXYZAppliesTheBlocksAsMatrixRows() {
        double[] xyz = ColorUtils.calibrateXYZ(new int[]{1000, 2000, 4000},
                block(0.01f, 0, 0), block(0, 0.005f, 0.0025f), block(0.5f, 0, -0.125f));
        // Each row times the counts (1000, 2000, 4000): 0.01*1000 = 10; 0.005*2000 + 0.0025*4000 =
        // 20; 0.5*1000 - 0.125*4000 = 0.
        assertArrayEquals(new double[]{10, 20, 0}, xyz, 1e-4);
    }

    @Test
    public void conversionsWorkOnTheWhitePointScale() {
        double[] d50 = Illuminant.D50_2;
        // XYZ is on the white point's own scale, so the white point itself maps to L 100 and to
        // full-white sRGB.
        assertArrayEquals(new double[]{100, 0, 0}, ColorUtils.xyzToLab(d50, d50), 1e-3);
        double[] lab = {50, 20, -30};
        assertArrayEquals(lab, ColorUtils.xyzToLab(ColorUtils.labToXyz(lab, d50), d50), 1e-6);
        assertArrayEquals(new short[]{255, 255, 255}, ColorUtils.xyzTosRGB(d50, d50));
        assertArrayEquals(new short[]{255, 0, 0}, ColorUtils.xyzTosRGB(new double[]{0.8, 0.4, 0}, d50));
        assertEquals(2.0425, ColorUtils.deltaE00(new double[]{50, 2.6772, -79.7751}, new double[]{50, 0, -82.7485}), 1e-3);
    }
}
