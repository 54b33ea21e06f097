/*
 * Holds an immutable CIE L*u*v* colour with its observer and illuminant, supporting value
 * equality, Parcel transport and conversion to XYZ. toXYZ derives the reference chromaticities u0
 * and v0 from the white point and solves for X and Z from L, u* and v*. Unlike Lab, the
 * constructor takes the observer before the illuminant.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import static java.lang.Math.pow;

public class Luv implements Parcelable{

	private final Observer observer;
    private final Illuminants illuminant;
    private final double lightness;
    private final double uStar;
    private final double vStar;
    
    public Luv(double lightness, double uStar, double vStar, Observer observer, Illuminants illuminant) {
        this.lightness = lightness;
        this.uStar = uStar;
        this.vStar = vStar;
        this.observer = observer;
        this.illuminant = illuminant;
    }

    /**
     * Reads in writeToParcel's order, with the illuminant ordinal before the observer ordinal.
     */
    private Luv(Parcel in) {
        lightness = in.readDouble();
        uStar = in.readDouble();
        vStar = in.readDouble();
        illuminant = Illuminants.values()[in.readInt()];
        observer = Observer.values()[in.readInt()];
    }

    @Override
	public int describeContents() {
		return 0;
	}
    
    @Override
	public boolean equals(Object obj) {
    	// Fields are compared with ==, so 0.0 equals -0.0 and a NaN component never equals
    	// anything, itself included.
    	if(!(obj instanceof Luv))
    		return false;
    	Luv other = (Luv) obj;
    	return other.lightness == this.lightness && other.uStar == this.uStar && other.vStar == this.vStar && other.illuminant == this.illuminant && other.observer == this.observer;
	}

	public double getL() {
        return lightness;
    }

    public double getU() {
        return uStar;
    }


    public double getV() {
        return vStar;
    }
    
    /**
     * Sum of field hashes, consistent with equals: adding 0.0 turns -0.0 into 0.0, which equals
     * treats as the same value. Values swapped between L, u and v give the same hash.
     */
    @Override
	public int hashCode() {
		return  (Double.valueOf(lightness + 0.0).hashCode() + Double.valueOf(uStar + 0.0).hashCode() + Double.valueOf(vStar + 0.0).hashCode() + illuminant.hashCode() + observer.hashCode()) * 43;
	}
    
    public double[] toArray() {
        return new double[] {lightness, uStar, vStar};
    }
    
    @Override
    public String toString() {
        // Shows only two decimals and omits illuminant and observer.
        return String.format(Locale.getDefault(), "Luv: %.2f, %.2f, %.2f", lightness, uStar, vStar);
    }
    
    public XYZ toXYZ() {
    	double [] xr = XYZ.getWhitePointReference(observer, illuminant);
    	// u0 and v0 are ratios, so the white point needs no ×100 scaling here.
    	double u0 = (4 * xr[0]) / (xr[0] + 15 * xr[1] + 3 * xr[2]);
    	double v0 = (9 * xr[1]) / (xr[0] + 15 * xr[1] + 3 * xr[2]);
    	// Same Y recovery as Lab: cube for L > 8, otherwise L divided by the CIE slope constant.
    	double wy = lightness > 8 ? pow((lightness + 16) / 116.0, 3) : lightness / 903.2962962962963;
    	// If L and u* are both 0, this is 0/0 and the result components become NaN.
    	double a = (1.0/3.0) * ((52 * lightness) / ((uStar) + 13 * lightness * u0 ) - 1);
    	double b = -5 * wy;
    	// X solves the two linear relations; the denominator is a + 1/3.
    	double wx = (((39 * lightness) / ((vStar) + 13 * lightness * v0 ) - 5) * wy - b) / (a - (-1.0/3.0));
    	double wz = a * wx + b;
    	
    	// Scaled to 0-100 to match the XYZ range used elsewhere.
    	return new XYZ(wx * 100, wy * 100, wz * 100, illuminant, observer);
    }
    
    @Override
	public void writeToParcel(Parcel out, int i) {
        // The write order must match the private Parcel constructor.
        out.writeDouble(lightness);
        out.writeDouble(uStar);
        out.writeDouble(vStar);
        out.writeInt(illuminant.ordinal());
        out.writeInt(observer.ordinal());
    }

    public static final Parcelable.Creator<Luv> CREATOR = new Creator<Luv>() {

        @Override
        public Luv createFromParcel(Parcel parcel) {
            return new Luv(parcel);
        }

        @Override
        public Luv[] newArray(int count) {
            return new Luv[count];
        }
    };
}
