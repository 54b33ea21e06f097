/*
 * Tests the colour library in four ways. Conversions between Lab, LCH, XYZ, LUV, RGB and xyY must
 * round trip. A flat spectral curve must integrate to white. Chromatic adaptation between
 * illuminants must agree with RGB matrices built for each illuminant. The colour-difference
 * formulas must match published reference values. Tolerances widen with the number of conversion
 * steps, from 1e-9 for Lab to LCH up to 1e-3 for paths through RGB.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.welnemex.util.MatrixUtil;

import java.util.Arrays;

import org.junit.Test;

public class ColorTest {

    /**
     * Checks all three Lab components against one shared tolerance.
     */
    private static void assertLab(double l, double a, double b, LabColor lab, double delta) {
        assertEquals(l, lab.getL(), delta);
        assertEquals(a, lab.getA(), delta);
        assertEquals(b, lab.getB(), delta);
    }

    @Test
    public void conversionsRoundTrip() {
        Lab lab = new Lab(50, 20, -30, Illuminants.D50);
        assertLab(50, 20, -30, lab.toLCH().toLAB(), 1e-9);
        assertLab(50, 20, -30, lab.toXYZ().toLUV().toXYZ().toLab(), 1e-6);
        // The path through RGB has the most steps, so it gets the loosest tolerance.
        assertLab(50, 20, -30, lab.toRGB(RGB.ColorProfile.sRGB).toXYZ().toLab(), 1e-3);
        // These D65 Lab values are those of sRGB red, so the hex string must come out as pure red.
        assertEquals("#FF0000", new Lab(53.2408, 80.0925, 67.2032, Illuminants.D65).toHex());
        // Illuminants other than D50/D65 invert the XYZ->RGB matrix.
        RGB red = new RGB(1, 0, 0, Illuminants.A, Observer.TWO_DEGREE, RGB.ColorProfile.sRGB).toXYZ().toRGB(RGB.ColorProfile.sRGB);
        assertEquals(1, red.getRawRed(), 1e-4);
        assertEquals(0, red.getRawGreen(), 1e-4);
        // The D65 white point's XYZ must give its standard chromaticity 0.3127, 0.3290.
        double[] xyY = new XYZ(95.047, 100, 108.883, Illuminants.D65).toXyY();
        assertEquals(0.3127, xyY[0], 1e-4);
        assertEquals(0.3290, xyY[1], 1e-4);
    }

    @Test
    public void illuminantEHasItsOwnRgbMatrix() {
        // Equal-energy white under E must map to full scale on the red and blue channels.
        RGB white = new XYZ(100, 100, 100, Illuminants.E).toRGB(RGB.ColorProfile.sRGB);
        assertEquals(1, white.getRawRed(), 1e-4);
        assertEquals(1, white.getRawBlue(), 1e-4);
        RGB red = new RGB(1, 0, 0, Illuminants.E, Observer.TWO_DEGREE, RGB.ColorProfile.sRGB).toXYZ().toRGB(RGB.ColorProfile.sRGB);
        assertEquals(1, red.getRawRed(), 1e-4);
        assertEquals(0, red.getRawGreen(), 1e-4);
        // a matrix with no inverse is refused, not half inverted
        assertThrows(IllegalArgumentException.class, () -> MatrixUtil.invertInPlace(new double[][]{{1, 2}, {2, 4}}));
    }

    @Test
    public void whiteSpectrumIsWhiteUnderEveryIlluminant() {
        // A perfect reflector, 400-700 nm at 10 nm; F2/F7/F11 take the 5 nm interpolated path.
        double[] white = new double[31];
        Arrays.fill(white, 1.0);
        // The loops cover every illuminant and observer pair, so a new enum value is tested here
        // without further changes.
        for (Illuminants ill : Illuminants.values()) {
            for (Observer obs : Observer.values()) {
                // The 31 samples start at 400 with a step of 10, so they end at 700 nm.
                assertLab(100, 0, 0, new SpectralCurve(white, 400, 10).toLab(ill, obs), 0.3);
            }
        }
    }

    @Test
    public void adaptationMatchesTheAdaptedSrgbMatrix() {
        XYZ d65Red = new RGB(1, 0, 0, Illuminants.D65, Observer.TWO_DEGREE, RGB.ColorProfile.sRGB).toXYZ();
        XYZ d50Red = new RGB(1, 0, 0, Illuminants.D50, Observer.TWO_DEGREE, RGB.ColorProfile.sRGB).toXYZ();
        // Adapting the D65 reading of sRGB red to D50 must land within 0.01 of the reading built
        // directly under D50.
        XYZ adapted = d65Red.toXYZ(Illuminants.D50);
        assertEquals(d50Red.getX(), adapted.getX(), 0.01);
        assertEquals(d50Red.getY(), adapted.getY(), 0.01);
        assertEquals(d50Red.getZ(), adapted.getZ(), 0.01);
        Lab lab = new Lab(50, 20, -30, Illuminants.D50);
        // Going from D50 to D65 and back must return the starting values within 1e-4.
        assertLab(50, 20, -30, lab.toLab(Illuminants.D65).toLab(Illuminants.D50), 1e-4);
        // White must stay white when adapted to illuminant A.
        assertLab(100, 0, 0, new Lab(100, 0, 0, Illuminants.D50).toLab(Illuminants.A), 1e-3);
        // compare converts the other colour to this one's illuminant first.
        for (ColorDelta.Types type : ColorDelta.Types.values()) {
            // Each delta type must give about zero when a colour is compared with itself expressed
            // under another illuminant.
            assertEquals(0, lab.compare(type, lab.toLab(Illuminants.D65)), 1e-3);
        }
    }

    @Test
    public void deltaEOnReferencePairs() {
        // Sharma, Wu & Dalal CIEDE2000 test data: L1 a1 b1 L2 a2 b2 dE00.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, -0.001, 2.49, 50, 0.0011, -2.49, 4.7461},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {2.0776, 0.0795, -1.1350, 0.9033, -0.0636, -0.5514, 0.9082},
        };
        for (double[] p : pairs) {
            // Each row holds both Lab colours in indices 0 to 5 and the expected dE00 in index 6.
            assertEquals(p[6], ColorDelta.delta2000(p[0], p[1], p[2], p[3], p[4], p[5]), 1e-4);
        }
        // python-colormath's reference pair for the other formulas, through Lab.compare's dispatch.
        Lab one = new Lab(0.9, 16.3, -2.22, Illuminants.D50);
        Lab two = new Lab(0.7, 14.2, -1.80, Illuminants.D50);
        assertEquals(2.151, one.compare(ColorDelta.Types.DeltaE_1976, two), 1e-3);
        assertEquals(1.249, one.compare(ColorDelta.Types.Delta_1994_GraphicArts, two), 1e-3);
        assertEquals(1.204, one.compare(ColorDelta.Types.DeltaE_1994_Textiles, two), 1e-3);
        assertEquals(1.523, one.compare(ColorDelta.Types.DeltaE2000, two), 1e-3);
        assertEquals(1.443, one.compare(ColorDelta.Types.DeltaCMC_2_1, two), 1e-3);
        assertEquals(1.482, one.compare(ColorDelta.Types.DeltaCMC_1_1, two), 1e-3);
        // One hue: the hue difference rounds a hair below zero.
        assertEquals(10.107, ColorDelta.deltaCMC(2, 1, 50, 10, 10, 50, 20, 20), 1e-3);
        // This pair is the second CIEDE2000 row's, at CMC 2:1.
        assertEquals(3.505, ColorDelta.deltaCMC(2, 1, 50, 0, 0, 50, -1, 2), 1e-3);
    }
}
