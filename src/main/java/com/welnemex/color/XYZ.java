/*
 * Holds an immutable CIE XYZ color tagged with an illuminant and an observer, and converts it to
 * Lab, Luv, LCH, xyY or RGB, or adapts it to another illuminant. The conversions expect
 * coordinates on a 0–100 scale, and each one reads the reference white from getWhitePointReference
 * for the color's illuminant and observer. chromaticAdapt and createAdaptationMatrix both map the
 * white points into the same fixed 3×3 space, scale each channel by a ratio of white responses,
 * and map back. For Parcelable, the three coordinates and the two enum ordinals are written and
 * read in one fixed order.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.util.MatrixUtil;

import java.util.Locale;

/**
 * The XYZ color space.
 *
 */
public class XYZ implements Parcelable {
    /**
     * Rebuilds instances through the private Parcel constructor, which must read fields in the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<XYZ> CREATOR = new Parcelable.Creator<XYZ>() {
        @Override
        public XYZ createFromParcel(Parcel source) {
            return new XYZ(source);
        }

        @Override
        public XYZ[] newArray(int size) {
            return new XYZ[size];
        }
    };
    /**
     * All fields are final and set once, so an XYZ never changes. Conversions return new objects,
     * except toXYZ, which may return this same instance.
     */
    private final double x, y, z;
    private final Illuminants illuminant;
    private final Observer observer;

    /**
     * Constructs an XYZ color with the given coordinates and illuminant at a 2.0 observer angle.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param z The z coordinate.
     * @param i The illuminant.
     */
    public XYZ(double x, double y, double z, Illuminants i) {
        this(x, y, z, i, Observer.TWO_DEGREE);
    }

    /**
     * Constructs an XYZ color with the given coordinates, illuminant, and observer angle.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param z The z coordinate.
     * @param i The illuminant.
     * @param a The observer angle.
     */
    public XYZ(double x, double y, double z, Illuminants i, Observer a) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.illuminant = i;
        observer = a;
    }

    /**
     * Reads x, y and z, then the illuminant and observer ordinals. Ordinals index values(), so
     * reordering Illuminants or Observer constants changes which value a parcel maps back to. An
     * out-of-range ordinal throws ArrayIndexOutOfBoundsException.
     */
    private XYZ(Parcel in) {
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.z = in.readDouble();
        this.illuminant = Illuminants.values()[in.readInt()];
        this.observer = Observer.values()[in.readInt()];
    }

    /**
     * Constructs an XYZ color from an array of xyz coordinates and an illuminant, with an observer angle.
     *
     * @param xyz An array of exactly 3 numbers.
     * @param i   The illuminant.
     * @param a   The observer angle.
     */
    public XYZ(double[] xyz, Illuminants i, Observer a) {
        // Only the first three entries are read. A shorter array throws
        // ArrayIndexOutOfBoundsException, and extra entries are ignored.
        this(xyz[0], xyz[1], xyz[2], i, a);
    }

    /**
     * Converts one XYZ color into another color space illuminant.
     *
     * @param xyz2Convert    The XYZ color to convert.
     * @param newIlluminant  The new illuminant.
     * @param newObserverAng The new observer angle.
     * @return The XYZ color converted.
     */
    static double[] chromaticAdapt(XYZ xyz2Convert, Illuminants newIlluminant, Observer newObserverAng) {

        // CAT matrix transformation, these values are constant
        double[][] ma = new double[][]{
                {
                        0.8951000f, 0.2664000f, -0.1614000f
                },
                {
                        -0.7502000f, 1.7135000f, 0.0367000f
                },
                {
                        0.0389000f, -0.0685000f, 1.0296000f
                }
        };

        // mbi undoes ma: the first row of ma times the first column of mbi gives about 1.0000, so
        // mbi·ma is close to the identity and the result returns to XYZ.
        double[][] mbi = new double[][]{
                {
                        0.9869929f, -0.1470543f, 0.1599627f
                },
                {
                        0.4323053f, 0.5183603f, 0.0492912f
                },
                {
                        -0.0085287f, 0.0400428f, 0.9684867f
                }
        };

        // The source white uses the color's own observer, while the destination white uses
        // newObserverAng.
        double[] wp = getWhitePointReference(xyz2Convert.observer, xyz2Convert.illuminant); // whitepoint is Source

        // whitePoint to convert to (Destination)

        double[] wpc = getWhitePointReference(newObserverAng, newIlluminant);

        // Both white points are taken into ma space, where adaptation becomes a separate scale for
        // each channel.
        double[] s_an = MatrixUtil.multiplyMatrixVector(ma, wp);
        double[] d_an = MatrixUtil.multiplyMatrixVector(ma, wpc);

        // These diagonal gains map the source white's response onto the destination white's. When
        // both whites are the same, every gain is 1, m is the identity, and the color comes back
        // almost unchanged.
        double[][] m = new double[][]{
                {
                        d_an[0] / s_an[0], 0, 0
                },
                {
                        0, d_an[1] / s_an[1], 0
                },
                {
                        0, 0, d_an[2] / s_an[2]
                }
        };

        // Order matters: ct = mbi·m·ma applies ma to the color first, then the gains, then mbi,
        // and matrix products do not commute.
        double[][] ct = MatrixUtil.multiply(MatrixUtil.multiply(mbi, m), ma);

        // Expands ct times the color vector by hand. The result is a bare array, which callers
        // wrap with the target illuminant and observer.
        return new double[]{
                ct[0][0] * xyz2Convert.x + ct[0][1] * xyz2Convert.y + ct[0][2] * xyz2Convert.z,
                ct[1][0] * xyz2Convert.x + ct[1][1] * xyz2Convert.y + ct[1][2] * xyz2Convert.z,
                ct[2][0] * xyz2Convert.x + ct[2][1] * xyz2Convert.y + ct[2][2] * xyz2Convert.z
        };
    }

    /**
     * Picks a fixed XYZ-to-linear-RGB matrix by illuminant. D50 and any other illuminant without a
     * case of its own use the default matrix; toRGB is the caller.
     */
    static double[][] getRgbMatrix(final Observer observer, Illuminants illuminant) {
        final double[][] rgb;
        switch (illuminant) {
            case A:
                rgb = new double[][]{
                        {
                                2.907412, -2.012059, -0.510701
                        },
                        {
                                -1.071738, 2.180039, -0.007685
                        },
                        {
                                0.159296, -0.374451, 3.370700
                        }
                };
                break;
            case B:
                rgb = new double[][]{
                        {
                                3.111665, -1.671782, -0.482272
                        },
                        {
                                -0.992484, 1.953565, 0.034859
                        },
                        {
                                0.071858, -0.227974, 1.357360
                        }
                };
                break;
            case C:
                rgb = new double[][]{
                        {
                                3.230293, -1.587713, -0.490869
                        },
                        {
                                -0.983364, 1.912496, 0.043920
                        },
                        {
                                0.053868, -0.200449, 0.970650
                        }
                };
                break;
            case D65:
                rgb = new double[][]{
                        {
                                3.240454, -1.537138, -0.498532
                        },
                        {
                                -0.969266, 1.876011, 0.041556
                        },
                        {
                                0.055643, -0.204026, 1.057225
                        }
                };
                break;
            case E:
                rgb = new double[][]{
                        {
                                3.146252, -1.666124, -0.480127
                        },
                        {
                                -0.995535, 1.955764, 0.039772
                        },
                        {
                                0.063598, -0.214597, 1.150999
                        }
                };
                break;
            case F2:
                rgb = new double[][]{
                        {
                                3.058588, -1.705798, -0.486539
                        },
                        {
                                -0.995816, 1.969929, 0.026384
                        },
                        {
                                0.087412, -0.253521, 1.731368
                        }
                };
                break;
            case F7:
                rgb = new double[][]{
                        {
                                3.240057, -1.537264, -0.498513
                        },
                        {
                                -0.969248, 1.876029, 0.041523
                        },
                        {
                                0.055702, -0.204115, 1.058581
                        }
                };
                break;
            case F11:
                rgb = new double[][]{
                        {
                                3.033506, -1.751646, -0.483361
                        },
                        {
                                -1.006511, 2.000250, 0.024777
                        },
                        {
                                0.092064,-0.260777, 1.814806
                        }
                };
                break;
            default:
                rgb = new double[][]{
                        {
                                3.133856, -1.616866, -0.490615
                        },
                        {
                                -0.978768, 1.916141, 0.033454
                        },
                        {
                                0.071945, -0.228991, 1.405243
                        }
                };
        }

        return rgb;
    }

    /**
     * Builds a matrix that re-expresses a color relative to the D50 two-degree white as a color
     * relative to sourceWhite. Each diagonal gain is the sourceWhite response divided by the D50
     * response in bfd space, and the product bfdInv·gains·bfd applies bfd first.
     */
    static double[][] createAdaptationMatrix(double[] sourceWhite) {
        final double[][] bfd = new double[][]{
                {0.8951, 0.2664, -0.1614},
                {-0.7502, 1.7135, 0.0367},
                {0.0389, -0.0685, 1.0296}
        };
        // The inverse is built in a separate array because the uninverted bfd is still needed for
        // p1, p2 and the right-hand side of the product.
        final double[][] bfdInv = MatrixUtil.copy(bfd);
        MatrixUtil.invertInPlace(bfdInv);
        final double[] desData = getWhitePointReference(Observer.TWO_DEGREE, Illuminants.D50);
        final double[] p1 = MatrixUtil.multiplyMatrixVector(bfd, desData);
        final double[] p2 = MatrixUtil.multiplyMatrixVector(bfd, sourceWhite);
        final double[][] buff = new double[][]{
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0}
        };

        // Only the diagonal is filled. If sourceWhite equals the D50 two-degree white, each gain
        // is 1 and the result is bfdInv·bfd, the identity up to rounding.
        for (int i = 0; i < 3; ++i) {
            buff[i][i] = p2[i] / p1[i];
        }

        return MatrixUtil.multiply(MatrixUtil.multiply(bfdInv, buff), bfd);
    }

    /**
     * Applies the adaptation matrix to the first len rows of src, each a three-element XYZ vector.
     * Rows from len onward stay zero-filled in dst. src needs at least one row, because the width
     * is read from src[0], and len must not exceed src.length.
     */
    public static double[][] d50XYZ2CustomIlluminant(double[][] src, int len, double[] sourceWhite) {
        final double[][] r = createAdaptationMatrix(sourceWhite);
        double[][] dst = new double[src.length][src[0].length];

        for (int i = 0; i < len; ++i) {
            // Each dst row is replaced by the array multiplyMatrixVector returns, rather than
            // being filled in place.
            dst[i] = MatrixUtil.multiplyMatrixVector(r, src[i]);
        }

        return dst;
    }

    /**
     * Gets the x, y and z white point values for its illuminant and observer angle.
     *
     * @param oa The observer angle.
     * @param i  The illuminant.
     * @return An array of length 3, which is the white point values.
     */
    public static double[] getWhitePointReference(Observer oa, Illuminants i) {
        // Every call returns a newly built array, so callers may modify it. D65 checks only for
        // two-degree and gives its second triple to every other observer.
        switch (i) {
            case D65:
                if (oa == Observer.TWO_DEGREE) {
                    return new double[]{0.95047, 1.0, 1.08883};
                }
                return new double[]{0.94811, 1.0, 1.07304};
            // for other observer angles each case falls through to the next one
            case A:
                switch (oa) {
                    case TWO_DEGREE:
                        return new double[]{1.0985, 1.0, 0.35585};
                    case TEN_DEGREE:
                        return new double[]{1.11142, 1.0, 0.3519978};
                    default:
                        break;
                }
            case B:
                switch (oa) {
                    case TWO_DEGREE:
                        return new double[]{0.99072, 1.0, 0.85223};
                    case TEN_DEGREE:
                        return new double[]{0.99177, 1.0, 0.84349};
                    default:
                        break;
                }
            case C:
                switch (oa) {
                    case TWO_DEGREE:
                        return new double[]{0.98074, 1.0, 1.18232};
                    case TEN_DEGREE:
                        return new double[]{0.97286, 1.0, 1.16145};
                    default:
                        break;
                }
            case E:
                switch (oa) {
                    case TWO_DEGREE:
                    case TEN_DEGREE:
                        // E uses one white for both observers.
                        return new double[]{1, 1, 1};
                    default:
                        break;
                }
            case F11:
                switch (oa) {
                    case TWO_DEGREE:
                        return new double[]{1.00962, 1.0, 0.64350};
                    case TEN_DEGREE:
                        return new double[]{1.038197, 1.0, 0.65560};
                    default:
                        break;
                }
            case F7:
                switch (oa) {
                    case TWO_DEGREE:
                        return new double[]{0.95041, 1.0, 1.08747};
                    case TEN_DEGREE:
                        return new double[]{0.95780, 1.0, 1.07618};
                    default:
                        break;
                }
            case F2:
                switch (oa) {
                    case TWO_DEGREE:
                        return new double[]{0.99186, 1.0, 0.67393};
                    case TEN_DEGREE:
                        return new double[]{1.03245, 1.0, 0.68990};
                    default:
                        break;
                }
            // This branch is reached by D50, by any illuminant with no case of its own, and at the
            // end of the fall-through chain. Any observer other than two-degree gets the second
            // triple.
            default:
                if (oa == Observer.TWO_DEGREE) {
                    return new double[]{0.96422, 1.0, 0.82521};
                }
                return new double[]{0.96720, 1.0, 0.81427};
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returning 0 signals no special contents such as file descriptors.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Coordinates are compared with exact ==, so values that differ only by rounding, for
        // example after a conversion round trip, count as unequal. instanceof also rejects null.
        if (!(o instanceof XYZ)) return false;

        final XYZ other = (XYZ) o;

        return other.x == x && other.y == y && other.z == z && other.illuminant == illuminant && other.observer == observer;
    }

    public Illuminants getIlluminant() {
        return illuminant;
    }

    /**
     * Get the observer angle.
     *
     * @return The observer angle.
     */
    public Observer getObserver() {
        return observer;
    }

    /**
     * Gets the x coordinate.
     *
     * @return The x coordinate.
     */
    public double getX() {
        return x;
    }

    /**
     * Gets the y coordinate.
     *
     * @return The y coordinate.
     */
    public double getY() {
        return y;
    }

    /**
     * Gets the z coordinate.
     *
     * @return The z coordinate.
     */
    public double getZ() {
        return z;
    }

    @Override
    public int hashCode() {
        // Adds the hashes of the same five fields that equals compares.
        return Double.valueOf(x).hashCode() + Double.valueOf(y).hashCode() + Double.valueOf(z).hashCode() + illuminant.hashCode() + observer.hashCode();
    }

    /**
     * Encodes a linear channel. Values up to 0.0031308 are multiplied by 12.92, larger ones become
     * 1.055·c^(1/2.4) − 0.055, and the result is clamped to [0, 1]. For example, 0.001 gives
     * 0.01292, 1.0 gives 1.0, and 2.0 gives about 1.353 before clamping to 1.
     */
    public double rgbconv(double channel) {

        if (channel <= 0.0031308) {
            channel = 12.92 * channel;
        } else {
            channel = 1.055 * Math.pow(channel, 1.0 / 2.4) - 0.055;
        }

        // Negative inputs stay negative through the linear branch, so this lower clamp is what
        // brings them up to 0.
        channel = Math.max(0, channel);
        return Math.min(channel, 1);
    }

    /**
     * Converts the XYZ color into LCH color space.
     *
     * @return The XYZ color converted to LCH.
     */
    public LCH toLCH() {
        // Goes through toLab, so it uses the same white point and 0–100 scale.
        return toLab().toLCH();
    }

    /**
     * Converts the XYZ color into Luv color space.
     *
     * @return The XYZ color converted to Luv.
     */
    public Luv toLUV() {
        double[] wp = XYZ.getWhitePointReference(this.observer, this.illuminant);
        // Inputs are multiplied by 0.01 so they are on the same 0–1 scale as the white point,
        // whose Y is 1.
        double y_r = this.y * 0.01 / wp[1];
        double divisor = (this.x * 0.01) + (15 * this.y * 0.01) + (3 * this.z * 0.01);

        double u_p = (4 * this.x * 0.01) / divisor;
        // uy_p and vy_p apply the same formulas as u_p and v_p, but to the reference white.
        double uy_p = (4 * wp[0]) / (wp[0] + (15 * wp[1]) + (3 * wp[2]));

        double v_p = (9 * this.y * 0.01) / divisor;
        double vy_p = (9 * wp[1]) / (wp[0] + (15 * wp[1]) + (3 * wp[2]));

        double l;
        // The cube-root branch above 216/24389 and the linear branch below it give the same L at
        // the threshold. For example, y_r = 1 gives L = 116 − 16 = 100.
        if (y_r > 216.0 / 24389.0) {
            l = 116 * Math.cbrt(y_r) - 16;
        } else {
            l = y_r * (24389.0 / 27.0);
        }

        // A color with the white point's chromaticity gets u = v = 0, whatever its lightness.
        double u = 13 * l * (u_p - uy_p);
        double v = 13 * l * (v_p - vy_p);

        return new Luv(l, u, v, this.observer, this.illuminant);
    }

    /**
     * Converts the XYZ color into CIELab color space.
     *
     * @return The XYZ color converted to CIELab.
     */
    public Lab toLab() {
        // The white point is multiplied by 100 because coordinates are on a 0–100 scale. For
        // example, the default two-degree white times 100, (96.422, 100, 82.521), gives xr = yr =
        // zr ≈ 1, so each f is 1 and Lab = (100, 0, 0).
        double[] wp = XYZ.getWhitePointReference(this.observer, this.illuminant);

        double xr = x / (wp[0] * 100);
        double yr = y / (wp[1] * 100);
        double zr = z / (wp[2] * 100);

        double fx, fy, fz;

        // 0.008856451679035631 equals 216/24389 and 903.2962962962963 equals 24389/27, the same
        // constants toLUV writes as fractions. Below the threshold a linear form replaces the cube
        // root: at yr = 0 it gives fy = 16/116, so L = 0.
        if (xr > 0.008856451679035631) {
            fx = Math.pow(xr, 0.333333333333);
        } else {
            fx = (903.2962962962963 * xr + 16) / 116;
        }

        if (yr > 0.008856451679035631) {
            fy = Math.pow(yr, 0.333333333333);
        } else {
            fy = (903.2962962962963 * yr + 16) / 116;
        }

        if (zr > 0.008856451679035631) {
            fz = Math.pow(zr, 0.333333333333);
        } else {
            fz = (903.2962962962963 * zr + 16) / 116;
        }

        double l, a, b;
        // L depends only on fy, while a and b are scaled differences between fx, fy and fz, so a
        // neutral color with fx = fy = fz gets a = b = 0.
        l = (116 * fy) - 16;
        a = 500 * (fx - fy);
        b = 200 * (fy - fz);

        return new Lab(l, a, b, this.illuminant, this.observer);
    }

    /**
     * Converts the XYZ color into RGB color space.
     *
     * @return The XYZ color converted to RGB.
     */
    public RGB toRGB(RGB.ColorProfile cp) {
        // Coordinates are divided by 100 to reach 0–1, and negative values are clamped to 0 so
        // they never enter the matrix.
        final double[] xyz = new double[]{
                x / 100.0f, y / 100.0f, z / 100.0f
        };

        for (int i = 0; i < 3; ++i) {
            xyz[i] = Math.max(0, xyz[i]);
        }

        // The result is linear RGB, which rgbconv then encodes and clamps channel by channel.
        final double[][] wr = getRgbMatrix(getObserver(), getIlluminant());
        final double[] rgb = MatrixUtil.multiplyMatrixVector(wr, xyz);

        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] = rgbconv(rgb[i]);
        }
        return new RGB(rgb,illuminant,observer,cp);
    }

    @Override
    public String toString() {
        // Because it uses the default locale, the decimal separator follows the device locale and
        // can be a comma, so code that parses this text must not assume a dot.
        return String.format(Locale.getDefault(), "XYZ: %.3f, %.3f, %.3f", x, y, z);
    }

    public XYZ toXYZ(Illuminants illuminant) {
        // Returns this same instance when the illuminant already matches. Otherwise the color is
        // adapted to the new illuminant and keeps its current observer, and both branches below
        // make the same chromaticAdapt call.
        if (illuminant == this.illuminant) return this;
        if (this.illuminant == Illuminants.D50 && illuminant ==Illuminants.D65) {
            final double[] adapt = chromaticAdapt(this, illuminant, observer);
            return new XYZ(adapt[0], adapt[1], adapt[2], illuminant, observer);
        } else {
            final double[] adapt = chromaticAdapt(this, illuminant,  observer);
            return new XYZ(adapt[0], adapt[1], adapt[2], illuminant, observer);
        }
    }

    /**
     * Converts the XYZ color to xyY.
     *
     * @return The converted xyY color.
     */
    public double[] toXyY() {
        // An all-zero XYZ would make the sum zero, so the white point reference array is returned
        // in its place. Otherwise, for example, (20, 30, 50) gives x = 0.2, y = 0.3 and Y = 30.
        if (this.x == 0 && this.y == 0 && this.z == 0) {
            return XYZ.getWhitePointReference(this.observer, this.illuminant);
        } else {
            double x = this.x / (this.y + this.x + this.z);
            double y = this.y / (this.x + this.y + this.z);
            return new double[]{x, y, this.y};
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order x, y, z, illuminant, observer must match the Parcel constructor's read
        // order, and the enums are written as ordinals.
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.z);
        dest.writeInt(this.illuminant.ordinal());
        dest.writeInt(this.observer.ordinal());
    }
}
