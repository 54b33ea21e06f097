package com.zenvetra.nixsensor_lib;

/**
 * Each array is a white point as {X, Y, Z}, index 0 to 2, with Y scaled to 1.0. The suffix is the
 * observer angle in degrees. The fields are final but the arrays are shared and writable, so
 * writing an element changes it for every user; treat them as read-only.
 */
public class Illuminant {
    /**
     * Standard Observer 2 degrees value of perfect white reflecting diffuser
     */
    public final static double[] A_2 = {1.0985, 1.0000, 0.35585};

    /**
     * Standard Observer 10 degrees value of perfect white reflecting diffuser
     */
    public final static double[] A_10 = {1.11144, 1.00000, 0.35200};

    /**
     * Standard Observer 2 degrees value of perfect white reflecting diffuser
     */
    public final static double[] C_2 = {0.98074, 1.00000, 1.18232};

    /**
     * Standard Observer 10 degrees value of perfect white reflecting diffuser
     */
    public final static double[] C_10 = {0.97285, 1.00000, 1.16145};

    /**
     * Standard Observer 2 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D50_2 = {0.96422, 1.00000, 0.82521};

    /**
     * Standard Observer 10 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D50_10 = {0.96720, 1.00000, 0.81427};

    /**
     * Standard Observer 2 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D55_2 = {0.95682, 1.00000, 0.92149};

    /**
     * Standard Observer 10 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D55_10 = {0.95799, 1.00000, 0.90926};

    /**
     * Standard Observer 2 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D65_2 = {0.95047, 1.00000, 1.08883};

    /**
     * Standard Observer 10 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D65_10 = {0.94811, 1.00000, 1.07304};

    /**
     * Standard Observer 2 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D75_2 = {0.94972, 1.00000, 1.22638};

    /**
     * Standard Observer 10 degrees value of perfect white reflecting diffuser
     */
    public final static double[] D75_10 = {0.94416, 1.00000, 1.20641};
}
