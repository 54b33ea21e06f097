/*
 * Holds an immutable CIE L*a*b* colour tagged with its reference illuminant and observer angle. It
 * can be built from numbers, from an Android Parcel, or from JSON in three shapes. toXYZ is the
 * hub conversion: RGB, hex and colour-int output and re-targeting to another illuminant all go
 * through it. LCH is computed directly from a* and b*. Averaging first brings other colours onto
 * this colour's illuminant, and the Parcel read order must match writeToParcel.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class Lab implements Parcelable, LabColor {
	
	/**
	 * Cube-root cutoff used in toXYZ: an f-value whose cube is above e is inverted by cubing,
	 * otherwise by the linear formula using k.
	 */
	private final static double e = .00885645167903563082; //216/24389
	private final static double k = 903.2962962962963; //24389/27

    private final Observer observer;
    private final Illuminants illuminant;
    private final double lightness;
    private final double aStar;
    private final double bStar;

    public Lab(double _lightness, double _aStar, double _bStar, Illuminants _illuminant) {
        this(_lightness, _aStar, _bStar, _illuminant, Observer.TWO_DEGREE);
    }

    public Lab(double _lightness, double _aStar, double _bStar, Illuminants _illuminant, Observer observerAngle) {
        lightness = _lightness;
        aStar = _aStar;
        bStar = _bStar;
        illuminant = _illuminant;
        observer = observerAngle;
    }
    
    /**
     * Reads the fields in writeToParcel's order: L, a, b, illuminant ordinal, observer ordinal.
     * Reordering either enum's constants changes ordinals and breaks values that are already
     * parceled.
     */
    protected Lab(Parcel in) {
        lightness = in.readDouble();
        aStar = in.readDouble();
        bStar = in.readDouble();
        illuminant = Illuminants.values()[in.readInt()];
        observer = Observer.values()[in.readInt()];
    }
    
    /**
     * Three shapes are accepted. The first uses keys "d50L", "d50a" and "d50b", with optional
     * illuminant (default D50) and observer (default 2°). The second is a nested "lab" object. The
     * third uses "L", "a", "b", "illuminant" and "observer", all required. In the third shape a
     * missing key makes Gson's get return null, so the getAs call throws a NullPointerException.
     */
    public Lab(JsonObject jsonObject) {
    	Observer o;
    	if (jsonObject.has("d50L")) {
	    	lightness = jsonObject.get("d50L").getAsDouble();
			aStar = jsonObject.get("d50a").getAsDouble();
			bStar = jsonObject.get("d50b").getAsDouble();
			
			if (!jsonObject.has("illuminant")) {
				illuminant = Illuminants.D50;
			} else {
				String ill = jsonObject.get("illuminant").getAsString();
				illuminant = Illuminants.fromString(ill);
			}
			
			if (!jsonObject.has("observer")){
				o = Observer.TWO_DEGREE;
			} else {
				String obsKey = jsonObject.get("observer").getAsString();
				o = Observer.fromString(obsKey);
			}
    	} else if (jsonObject.has("lab")) {
    		JsonObject nested = jsonObject.getAsJsonObject("lab");
    		// Recursion means the nested object may itself use any of the three shapes.
    		Lab lab = new Lab(nested);
    		
    		lightness = lab.lightness;
    		aStar = lab.aStar;
    		bStar = lab.bStar;
    		illuminant = lab.illuminant;
    		o = lab.observer;
    		
    	} else {
    	
	    	lightness = jsonObject.get("L").getAsDouble();
			aStar = jsonObject.get("a").getAsDouble();
			bStar = jsonObject.get("b").getAsDouble();
			
			String ill = jsonObject.get("illuminant").getAsString();
			illuminant = Illuminants.fromString(ill);
			
			String obsKey = jsonObject.get("observer").getAsString();
			o = Observer.fromString(obsKey);
    	}
    	
		observer = o;
    }
    
    public Lab(double[] tristimulus, Illuminants ill, Observer observer){
    	this(tristimulus[0], tristimulus[1], tristimulus[2], ill, observer);
    }
    
    public Lab(double[] tristimulus, Illuminants ill, Observer observer, boolean unused) {
    	this(tristimulus, ill, observer);
    }
    
    /**
     * The result keeps this colour's illuminant and observer, and the addend's observer is not
     * checked. Example: L 50 and L 70 average to 60.
     */
    public Lab average(LabColor addend){
    	if (addend.getIlluminant() != getIlluminant())
    		addend = addend.toLab(illuminant);
    	
    	return new Lab((addend.getL() + lightness) / 2,
				(addend.getA() + aStar) / 2,
				(addend.getB() + bStar) / 2,
				illuminant, observer);
    }

	/**
	 * This colour counts as one sample, so the divisor is size + 1. Example: this L=40, addends 50
	 * and 60 gives 150 / 3 = 50. An empty list returns this colour's values unchanged.
	 */
	public Lab average(List<Lab> addends) {
		double [] results = new double[] {lightness, aStar, bStar};

		for (LabColor addend: addends) {
			if (addend.getIlluminant() != getIlluminant()) {
				addend = addend.toLab(illuminant);
			}
			results[0] += addend.getL();
			results[1] += addend.getA();
			results[2] += addend.getB();
		}

		for (int i = 0; i < results.length; i++)
			results[i] /= addends.size() + 1;

		return new Lab(results, illuminant, observer);
	}
	
	@Override
	public double compare(ColorDelta.Types type, LabColor other) {
		switch (type) {
		case DeltaCMC_1_1:
			return ColorDelta.deltaCMC(1, 1, this, other);
		case DeltaCMC_2_1:
			return ColorDelta.deltaCMC(2, 1, this, other);
		case DeltaE_1976:
			return ColorDelta.delta1976(this, other);
		case DeltaE_1994_Textiles:
			return ColorDelta.delta1994(ColorDelta.CIE_1994_TEXTILES_TYPE, this, other);
		case Delta_1994_GraphicArts:
			return ColorDelta.delta1994(ColorDelta.CIE_1994_GRAPHIC_ARTS_TYPE, this, other);
		default:
			return ColorDelta.delta2000(this, other);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public double getA() {
		return aStar;
	}
	
	public double getB() {
		return bStar;
	}

	public Illuminants getIlluminant() {
		return illuminant;
	}

	public double getL() {
		return lightness;
	}
	
	public Observer getObserverAngle() {
		return observer;
	}
	
	public double[] toArray() {
		return new double[] {lightness, aStar, bStar};
	}

	public int toColor() {
		return toRGB(RGB.ColorProfile.sRGB).getColor();
	}
	
	public String toHex() {
		return toRGB(RGB.ColorProfile.sRGB).toHexString();
	}
	
	/**
	 * Chroma is the length of (a*, b*), and hue is atan2 converted from radians to degrees, then
	 * wrapped into [0, 360). Example: a=0, b=-10 gives atan2 of -π/2, which is -90, wrapped to
	 * 270. For a=b=0, atan2 is 0, giving 360, which wraps to 0.
	 */
	public LCH toLCH() {
		double c = sqrt(aStar * aStar + bStar * bStar);
		double h = atan2(bStar, aStar);
		
		if (c > 0) {
			h = (h / PI) * 180.0;
		} else {
			h = 360.0 - (abs(h) / PI) * 180.0;
		}
		
		if (h < 0) {
			h += 360.0;
		} else {
			if (h >= 360) {
				h -= 360;
			}
		}
		
		return new LCH(lightness, c, h, illuminant, observer);
	}
	
	/**
	 * With the same illuminant this instance itself is returned, not a copy. Otherwise it converts
	 * through XYZ to the new white and back to Lab.
	 */
	public LabColor toLab(Illuminants newIlluminant) {
		if (illuminant == newIlluminant) {
			return this;
		}
		
		return toXYZ().toXYZ(newIlluminant).toLab();
	}
	
	@Override
	public Map<String, Object> toMap() {
		// Insertion order is kept. The keys match the plain JSON shape the constructor reads, and
		// observer.name() gives "TWO_DEGREE" or "TEN_DEGREE", both accepted by
		// Observer.fromString.
		Map<String, Object> results = new LinkedHashMap<>();
		results.put("L", lightness);
		results.put("a", aStar);
		results.put("b", bStar);
		results.put("observer", observer.name());
		results.put("illuminant", illuminant.toString());
		
		return results;
	}

	public RGB toRGB(RGB.ColorProfile profile) {
		return toXYZ().toRGB(profile);
	}
	
	@Override
	public String toString() {
		// The default locale may print commas as decimal separators, so this text is for display,
		// not parsing.
		return String.format(Locale.getDefault(), "L:%.5f a:%.5f b:%.5f (%s %s)", lightness, aStar, bStar, illuminant.toString(), observer.toString());
	}
	
	public XYZ toXYZ() {
		// White point is scaled by 100 so the result uses the 0-100 XYZ range.
		double [] xr = XYZ.getWhitePointReference(observer, illuminant);
		for (int i = 0; i < xr.length; i++)
			xr[i] *= 100;

		double [] f = new double[] {  (lightness + 16) / 116 + aStar / 500,
										(lightness + 16) / 116,
										(lightness + 16) / 116 - bStar / 200};
		
		// X and Z use the e cutoff on f³, while Y tests L > 8, which is the same cutoff expressed
		// in L. Example: L=50 gives fy = 66/116 ≈ 0.569, whose cube is ≈ 0.184, which is scaled by
		// the white Y.
		double wx = pow(f[0], 3) > e ? pow(f[0], 3) : (116 * f[0] - 16) / k;
		double wy = lightness > 8 ? pow((lightness + 16) / 116.0, 3) : lightness / k;
		double wz = pow(f[2], 3) > e ? pow(f[2], 3) : (116 * f[2] - 16) / k;
		return new XYZ(wx * xr[0], wy * xr[1], wz * xr[2], illuminant, observer);
	}

	public static final Parcelable.Creator<Lab> CREATOR = new Creator<Lab>() {

        @Override
        public Lab createFromParcel(Parcel parcel) {
            return new Lab(parcel);
        }

        @Override
        public Lab[] newArray(int count) {
            return new Lab[count];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor.
        out.writeDouble(lightness);
        out.writeDouble(aStar);
        out.writeDouble(bStar);
        out.writeInt(illuminant.ordinal());
        out.writeInt(observer.ordinal());
    }


}
