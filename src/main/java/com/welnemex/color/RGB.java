/*
 * Holds RGB channels as raw doubles, nominally 0-1, with a reference illuminant, observer and
 * profile. Values come from an Android colour int, from arrays, or from a Parcel. Integer and hex
 * getters clamp and round each channel to 0-255, while toXYZ works on the raw values. It undoes
 * the sRGB transfer curve, then applies a linear-RGB-to-XYZ matrix chosen by illuminant and scales
 * to 0-100; toLAB continues through XYZ.
 */
package com.welnemex.color;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.util.MatrixUtil;

import static java.lang.Math.pow;

public class RGB implements Parcelable {

    public enum ColorProfile {
        sRGB
    }

    private final Observer observer;
    private final Illuminants sourceIlluminants;
    private final ColorProfile rgbProfile;

    private final double red;
    private final double green;
    private final double blue;

    /**
     * Create an instance of {@link RGB} using a specific reference white.
     *
     * @param r  The red value 0-1.0
     * @param g  The green value 0-1.0
     * @param b  The blue value 0-1.0
     * @param w  The {@link Illuminants reference whitepoint} used for transformations
     * @param o  The {@link Observer} angle of the reference whitepoint
     * @param cp The {@link com.welnemex.color.RGB.ColorProfile} used
     */
    public RGB(double r, double g, double b, Illuminants w, Observer o, ColorProfile cp) {
        red = r;
        green = g;
        blue = b;
        sourceIlluminants = w;
        rgbProfile = cp;
        observer = o;
    }

    /**
     * Defaults to a D50 white and the 2° observer.
     */
    public RGB(int color) {
        this(color, Illuminants.D50, Observer.TWO_DEGREE);
    }

    public RGB(int color, Illuminants reference, Observer observerAngle) {
        // Color.red and its siblings give 0-255, divided here to 0-1. Alpha is dropped.
        red = Color.red(color) / 255f;
        green = Color.green(color) / 255f;
        blue = Color.blue(color) / 255f;
        sourceIlluminants = reference;
        rgbProfile = ColorProfile.sRGB;
        observer = observerAngle;
    }

    /**
     * The profile ordinal sits between illuminant and observer, matching writeToParcel.
     */
    private RGB(Parcel in) {
        red = in.readDouble();
        green = in.readDouble();
        blue = in.readDouble();
        sourceIlluminants = Illuminants.values()[in.readInt()];
        rgbProfile = ColorProfile.values()[in.readInt()];
        observer = Observer.values()[in.readInt()];
    }

    public RGB(double[] tristimulus, Illuminants ill, Observer observer, ColorProfile profile) {
        this(tristimulus[0], tristimulus[1], tristimulus[2], ill, observer, profile);
    }

    /**
     * Clamps to [0, 1] before scaling. Examples: 1.2 becomes 255, -0.1 becomes 0, and 0.5 gives
     * 127.5, which Math.round takes to 128.
     */
    private static int toByteChannel(double channel) {
        return (int) Math.round(Math.max(0, Math.min(1, channel)) * 255);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBlue() {
        return toByteChannel(blue);
    }

    public int getColor() {
        // Color.rgb produces an opaque colour, with alpha 0xFF.
        return Color.rgb(toByteChannel(red), toByteChannel(green), toByteChannel(blue));
    }

    public ColorFilter getColorFilter() {
        // Row-major 4×5 ColorMatrix: each channel is multiplied by its unclamped raw value, with
        // no offset, and alpha is left unchanged.
        float[] colorTransform = {
                (float) red, 0, 0, 0, 0,
                0, (float) green, 0, 0, 0,
                0, 0, (float) blue, 0, 0,
                0, 0, 0, 1f, 0};
        return new ColorMatrixColorFilter(new ColorMatrix(colorTransform));
    }

    public int getGreen() {
        return toByteChannel(green);
    }

    public ColorProfile getRGBProfile() {
        return rgbProfile;
    }

    public double getRawBlue() {
        return blue;
    }

    public double getRawGreen() {
        return green;
    }

    public double getRawRed() {
        return red;
    }

    public int getRed() {
        return toByteChannel(red);
    }

    public Illuminants getSourceIlluminants() {
        return this.sourceIlluminants;
    }

    public String toHexString() {
        // getColor always has alpha FF, so the hex string is eight digits and substring(2) leaves
        // RRGGBB. Example: 0xFF336699 gives "#336699".
        return "#" + Integer.toHexString(getColor()).substring(2).toUpperCase();
    }

    public Lab toLAB() {
        return toXYZ().toLab();
    }

    @Override
    public String toString() {
        // Same as toHexString but lowercase.
        return "#" + Integer.toHexString(getColor()).substring(2);
    }

    public XYZ toXYZ() {
        double[] tristimulus = new double[]{getRawRed(), getRawGreen(), getRawBlue()};

        // The enhanced for gives values only, so i tracks the slot. Each slot is read before it is
        // overwritten.
        int i = 0;
        //If RGB is greater than 4.045% ... else
        for (double val : tristimulus) {
            // Linear segment below 0.04045, power 2.4 above it. Example: 0.5 gives ((0.555) /
            // 1.055)^2.4 ≈ 0.214.
            if (val <= 0.04045)
                tristimulus[i] = val / 12.92;
            else
                tristimulus[i] = pow((val + 0.055) / 1.055, 2.4);
            i++;
        }

        //Linear RGB -> CIEXYZ
        double[][] matrix;

        // D65 and D50 use fixed matrices. Any other illuminant inverts the matrix from
        // getRgbMatrix on every call.
        if (sourceIlluminants == Illuminants.D65) {
            matrix = new double[][]{
                    {0.4124564, 0.3575761, 0.1804375},
                    {0.2126729, 0.7151522, 0.0721750},
                    {0.0193339, 0.1191920, 0.9503041}
            };
        } else if (sourceIlluminants == Illuminants.D50) {
            matrix = new double[][]{
                    {0.4360747, 0.3850649, 0.1430804},
                    {0.2225045, 0.7168786, 0.0606169},
                    {0.0139322, 0.0971045, 0.7141733}
            };
        } else {
            matrix = XYZ.getRgbMatrix(observer, sourceIlluminants);
            MatrixUtil.invertInPlace(matrix);
        }

        // The matrix output is in 0-1 and is scaled by 100 to match the XYZ range Lab.toXYZ
        // produces.
        double[] xyz = MatrixUtil.multiplyMatrixVector(matrix, tristimulus);
        for (int j = 0; j < xyz.length; j++)
            xyz[j] *= 100;

        return new XYZ(xyz, sourceIlluminants, observer);
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The write order must match the private Parcel constructor.
        out.writeDouble(red);
        out.writeDouble(green);
        out.writeDouble(blue);
        out.writeInt(sourceIlluminants.ordinal());
        out.writeInt(rgbProfile.ordinal());
        out.writeInt(observer.ordinal());
    }

    public static final Creator<RGB> CREATOR = new Creator<RGB>() {

        @Override
        public RGB createFromParcel(Parcel parcel) {
            return new RGB(parcel);
        }

        @Override
        public RGB[] newArray(int count) {
            return new RGB[count];
        }
    };
}
