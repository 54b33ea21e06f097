package com.zenvetra.nixsensor_lib;

import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.color.RGB;
import com.welnemex.color.XYZ;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Colour maths on plain arrays. XYZ arrays here use the Illuminant scale (white Y = 1), except
 * calibrateXYZ, which returns Y on a 0-100 scale. The conversions hand on to com.welnemex.color,
 * which works on a 0-100 scale against D50.
 */
public class ColorUtils {

    /**
     * Block layout: each of blockA, blockB and blockC is one row of a 3x3 matrix that maps the raw
     * channels to XYZ (D50, 2 degrees, Y 0-100). A block holds three IEEE-754 float32 coefficients,
     * little-endian, at byte offsets 0, 4 and 8 (12 bytes); blockA gives X, blockB gives Y and
     * blockC gives Z. The coefficient at offset 4 * j multiplies values[j], with values in the
     * order NixDevice.parseCalibration stores them.
     */
    public static double[] calibrateXYZ(int[] values, byte[] blockA, byte[] blockB, byte[] blockC) {
        byte[][] blocks = {blockA, blockB, blockC};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            ByteBuffer row = ByteBuffer.wrap(blocks[i]).order(ByteOrder.LITTLE_ENDIAN);
            for (int j = 0; j < 3; j++) {
                xyz[i] += row.getFloat(4 * j) * values[j];
            }
        }
        return xyz;
    }

    /**
     * Rescales each component from the white "from" to the white "to" and by factor. The D50
     * conversions of com.welnemex.color then give results relative to any white point.
     */
    private static double[] rescale(double[] xyz, double[] from, double[] to, double factor) {
        return new double[]{xyz[0] * to[0] / from[0] * factor, xyz[1] * to[1] / from[1] * factor,
                xyz[2] * to[2] / from[2] * factor};
    }

    private static XYZ toD50(double[] xyz, double[] whitePoint) {
        return new XYZ(rescale(xyz, whitePoint, Illuminant.D50_2, 100), Illuminants.D50, Observer.TWO_DEGREE);
    }

    public static double[] xyzToLab(double[] xyz, double[] whitePoint) {
        Lab lab = toD50(xyz, whitePoint).toLab();
        return new double[]{lab.getL(), lab.getA(), lab.getB()};
    }

    public static double[] labToXyz(double[] lab, double[] whitePoint) {
        XYZ xyz = new Lab(lab[0], lab[1], lab[2], Illuminants.D50).toXYZ();
        return rescale(new double[]{xyz.getX(), xyz.getY(), xyz.getZ()}, Illuminant.D50_2, whitePoint, 0.01);
    }

    /**
     * @return sRGB channels 0-255, clamped, for Color.rgb
     */
    public static short[] xyzTosRGB(double[] xyz, double[] whitePoint) {
        RGB rgb = toD50(xyz, whitePoint).toRGB(RGB.ColorProfile.sRGB);
        return new short[]{(short) rgb.getRed(), (short) rgb.getGreen(), (short) rgb.getBlue()};
    }

    /**
     * CIEDE2000 difference of two {L, a, b} arrays.
     */
    public static double deltaE00(double[] lab1, double[] lab2) {
        return ColorDelta.delta2000(lab1[0], lab1[1], lab1[2], lab2[0], lab2[1], lab2[2]);
    }
}
