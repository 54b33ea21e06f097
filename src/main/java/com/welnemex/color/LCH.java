/*
 * Holds a Lab color in polar form (lightness, chroma and hue in degrees) with its illuminant and
 * observer, and can convert back to Lab or travel through an Android Parcel.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.Locale;

public class LCH  implements Parcelable {
    private final double lightness;
    private final double chroma;
    private final double hue;
    private final Illuminants illuminant;
    private final Observer observer;

    public LCH(double lightness, double chroma, double hue, Illuminants illuminants, Observer observer) {
        this.lightness = lightness;
        this.chroma = chroma;
        this.hue = hue;
        this.illuminant = illuminants;
        this.observer = observer;
    }

    private LCH(Parcel parcel) {
        this.lightness = parcel.readDouble();
        this.chroma = parcel.readDouble();
        this.hue = parcel.readDouble();
        this.illuminant = Illuminants.values()[parcel.readInt()];
        this.observer = Observer.values()[parcel.readInt()];
    }

    public double getChroma() {
        return chroma;
    }

    public double getHue() {
        return hue;
    }

    public double getLightness() {
        return lightness;
    }

    public Lab toLAB() {
        // Projects chroma onto the a and b axes; chroma 10 at hue 90 gives an a near 0 and b = 10.
        return new Lab(lightness, chroma * Math.cos(Math.toRadians(hue)), chroma * Math.sin(Math.toRadians(hue)), illuminant, observer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LCH> CREATOR = new Parcelable.Creator<LCH>() {

        @Override
        public LCH createFromParcel(Parcel parcel) {
            return new LCH(parcel);
        }

        @Override
        public LCH[] newArray(int i) {
            return new LCH[i];
        }
    };

    public String toShortString() {
        // The #.## pattern drops trailing zeros and keeps at most two decimals, so 50.456 prints
        // as 50.46 and 50.0 as 50.
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(lightness) + ", " + df.format(chroma) + ", " + df.format(hue);
    }

    @Override
    public String toString() {
        // Uses the device locale, so the decimal separator can be a comma.
        return String.format(Locale.getDefault(), "L: %.2f, c:%.2f, h:%.2f", lightness, chroma, hue);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields must be written in the same order the Parcel constructor reads them. The enums
        // travel as ordinals, so reordering either enum changes what a written parcel decodes to.
        // A null observer is written as ordinal 0 and reads back as the first Observer value.
        parcel.writeDouble(lightness);
        parcel.writeDouble(chroma);
        parcel.writeDouble(hue);
        parcel.writeInt(illuminant.ordinal());
        parcel.writeInt(observer == null ? 0 : observer.ordinal());
    }
}
