/*
 * Stores reflectance samples at evenly spaced wavelengths as SpectralPoint entries and keeps the
 * raw array too. toLab integrates the samples against an illuminant's spectral power and the
 * observer's colour-matching functions, all taken from ColorMatchingTables. It normalises by the
 * illuminant's own Y to get XYZ and then Lab. For F2, F7 and F11 the samples are first doubled by
 * midpoint interpolation to a 5 nm step.
 */
package com.welnemex.color;

import com.welnemex.bluetooth.spectro.ColorMatchingTables;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.util.MatrixUtil;

import java.util.ArrayList;

public class SpectralCurve extends ArrayList<SpectralPoint> {
    private final double spectrum[];
    
    /**
     * Wavelength i is start + i × interval. For example, start 400 and interval 10 give 400, 410
     * and so on. The array is stored as given, so getRawData returns that same array.
     */
    public SpectralCurve(double [] rawSpectral, int start, int interval) {
        this.spectrum = rawSpectral;
        
        for (int i = 0; i < spectrum.length; i++){
            add(new SpectralPoint((start + (i * interval)), (float)spectrum[i]));
        }
    }


    //FIXME: Check to make sure this works!
    private static double [] interpolate(double [] src, int to){
        // Even output slots copy src[i/2] and odd slots average their two neighbours. Example: {1,
        // 3} with to=3 gives {1, 2, 3}. With to = 2n − 1 the highest index read is n − 1.
        double [] data = new double[to];

        for (int i = 0; i < data.length; i++){
            int ndx = i % 2;

            if (ndx == 0) {
                data[i] = src[i/2];
            } else {
                data[i] = (src[(i - 1)/2] + src[(i + 1)/2]) / 2.0;
            }
        }

        return data;
    }
    
    public double[] getRawData() {
        return spectrum;
    }

    public LabColor toLab(Illuminants ill, Observer observerAngle){

        double [] data = spectrum;

        // Needs at least two points, because the step is taken from the first two wavelengths.
        int start = get(0).getWavelength();
        int increment = get(1).getWavelength() - start;

        switch (ill) {
            // For these illuminants, n samples become 2n − 1 and the step is set to 5.
            case F2, F7, F11 -> {
                increment = 5;
                data = interpolate(data, (spectrum.length * 2) - 1);
            }
        }
    
        int resultLength = data.length;
        // Index into tables that begin at 340 nm, in units of the step. Example: start 400 with
        // step 10 gives 6.
        int pickStart = (start - 340) / increment; //Start picking from 340nm + (whatever)

        double [] illuminantSpd = ColorMatchingTables.getIlluminantSpd(ill, pickStart, resultLength);

        double[] xBar = ColorMatchingTables.getColorMatchingFunction(0, observerAngle, pickStart, resultLength, increment);
        double[] yBar = ColorMatchingTables.getColorMatchingFunction(1, observerAngle, pickStart, resultLength, increment);
        double[] zBar = ColorMatchingTables.getColorMatchingFunction(2, observerAngle, pickStart, resultLength, increment);
    
        double [] whiteY = MatrixUtil.multiplyElementwise(yBar, illuminantSpd);
        double [] reflectedSpd = MatrixUtil.multiplyElementwise(data, illuminantSpd);
    
        double [] reflectedX = MatrixUtil.multiplyElementwise(reflectedSpd, xBar);
        double [] reflectedY = MatrixUtil.multiplyElementwise(reflectedSpd, yBar);
        double [] reflectedZ = MatrixUtil.multiplyElementwise(reflectedSpd, zBar);
        
        // k is the illuminant's Y sum, so a reflectance of 1 at every sample gives y = 1, which
        // becomes Y = 100.
        double k = MatrixUtil.sum(whiteY);
    
        double x = MatrixUtil.sum(reflectedX) / k;
        double y = MatrixUtil.sum(reflectedY) / k;
        double z = MatrixUtil.sum(reflectedZ) / k;
    
        // Scaled to the 0-100 XYZ range, tagged with the chosen illuminant and observer.
        XYZ xyz = new XYZ(x * 100, y * 100, z * 100, ill, observerAngle);

        return xyz.toLab();
    }

}
