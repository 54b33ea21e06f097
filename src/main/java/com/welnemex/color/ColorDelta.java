/*
 * Computes color differences between two Lab colors with the CIE 1976, CIE 1994, CIEDE2000 and CMC
 * formulas. Each formula has a raw overload taking L, a and b components. Its LabColor overload
 * first converts the second color to the first color's illuminant, then calls the raw one. The two
 * int constants pick the 1994 weighting set.
 */
package com.welnemex.color;

public class ColorDelta {

    public final static int CIE_1994_TEXTILES_TYPE = 1;
    public final static int CIE_1994_GRAPHIC_ARTS_TYPE = 2;


    /**
     * Straight-line distance in Lab; for (50, 0, 0) and (53, 4, 0) it gives sqrt(9 + 16) = 5.
     */
    public static double delta1976(double L1, double a1, double b1, double L2, double a2, double b2) {
        return Math.sqrt(
            Math.pow(L1 - L2, 2.0) +
                Math.pow(a1 - a2, 2.0) +
                Math.pow(b1 - b2, 2.0)
        );
    }

    public static double delta1976(LabColor lab1, LabColor lab2) {
        if(!lab1.getIlluminant().equals(lab2.getIlluminant())) {
            lab2 = lab2.toLab(lab1.getIlluminant());
        }
        return Math.sqrt(
            Math.pow(lab1.getL() - lab2.getL(), 2.0) +
                Math.pow(lab1.getA() - lab2.getA(), 2.0) +
                Math.pow(lab1.getB() - lab2.getB(), 2.0)
        );
    }


    public static double delta1994( int type,
                                    double L1, double a1, double b1,
                                    double L2, double a2, double b2) {
        double deltaL = (L2 - L1);
        double deltaCab = Math.sqrt(Math.pow(a2, 2.0) + Math.pow(b2, 2.0)) -
                Math.sqrt(Math.pow(a1, 2.0) + Math.pow(b1, 2.0));
        // This squared hue difference is never negative in exact arithmetic, since the a, b
        // distance is at least the chroma difference; abs only absorbs rounding below zero.
        double deltaHab = (Math.pow(a2 - a1, 2.0) + Math.pow(b2 - b1, 2.0)) - Math.pow(deltaCab, 2.0);

        deltaHab = Math.sqrt(Math.abs(deltaHab));

        double k1 = 0;
        double k2 = 0;
        double kl = 1;

        // An unknown type keeps k1 and k2 at 0 and kl at 1, so SL, SC and SH are all 1 and the
        // squared terms add up to the 1976 distance.
        if (type == ColorDelta.CIE_1994_TEXTILES_TYPE) {
            k1 = 0.048;
            k2 = 0.014;
            kl = 2.0;
        } else if(type == ColorDelta.CIE_1994_GRAPHIC_ARTS_TYPE) {
            k1 = 0.045;
            k2 = 0.015;
            kl = 1;
        }

        double sl = 1;
        // Both chroma weights use the second color's chroma, sqrt(a2² + b2²).
        double sc = 1 + k1 * Math.sqrt(Math.pow(a2, 2.0) + Math.pow(b2, 2.0));
        double sh = 1 + k2 * Math.sqrt(Math.pow(a2, 2.0) + Math.pow(b2, 2.0));

        return Math.sqrt(
            Math.pow(deltaL /  (kl * sl), 2) +
                Math.pow(deltaCab / (sc), 2.0) +
                Math.pow(deltaHab / (sh), 2.0)
        );
    }

    public static double delta1994(int type, LabColor lab1, LabColor lab2) {
        if(lab1.getIlluminant() != lab2.getIlluminant()) {
            lab2 = lab2.toLab(lab1.getIlluminant());
        }
        // lab2 is passed as the first color, so the chroma weights come from lab1.
        return delta1994(type, lab2.getL(), lab2.getA(), lab2.getB(), lab1.getL(), lab1.getA(), lab1.getB());
    }


    // CIEDE2000 color difference
    public static double delta2000(double L1, double a1, double b1, double L2, double a2, double b2) {

        double avg_Lp = (L1 + L2) / 2;
        double C1 = Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2));
        double C2 = Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2));
        double avg_C2 = (C1 + C2) / 2;
        // G1 rises toward 1 as mean chroma grows; at mean chroma 25 it is sqrt(0.5) ≈ 0.707,
        // giving G ≈ 1.146, which stretches the a axis before chroma and hue are recomputed.
        double G1 = Math.sqrt(Math.pow(avg_C2, 7) / (Math.pow(avg_C2, 7) + Math.pow(25, 7)));
        double G2 = 1 - G1;

        double G = 1 + G2 / 2;

        double a_p1 = a1 * G;
        double a_p2 = a2 * G;
        double C_p1 = Math.sqrt(Math.pow(a_p1, 2) + Math.pow(b1, 2));
        double C_p2 = Math.sqrt(Math.pow(a_p2, 2) + Math.pow(b2, 2));
        double C_p = (( C_p1 + C_p2 ) / 2 );

        double h_p1 = Math.toDegrees(Math.atan2(b1, a_p1));
        if (h_p1 < 0) {
            h_p1 += 360;
        }

        double h_p2 = Math.toDegrees(Math.atan2(b2, a_p2));
        if (h_p2 < 0) {
            h_p2 += 360;
        }

        // Mean hue takes the short way around the circle: for 350 and 10 degrees the gap exceeds
        // 180, so the result is (350 + 10 + 360) / 2 = 360, the same direction as 0.
        double avg_Hp = Math.abs(h_p1 - h_p2) > 180 ?
                 ( (h_p1 + h_p2 + 360) / 2) :
                ((h_p1 + h_p2)  / 2 );

        double T =
            (1 - 0.17 * Math.cos(Math.toRadians(avg_Hp - 30))) +
            (0.24 * Math.cos(Math.toRadians(2 * avg_Hp))) +
            (0.32 * Math.cos(Math.toRadians(3 * avg_Hp + 6))) -
            ((0.20) * (Math.cos(Math.toRadians(4 * avg_Hp - 63))));

        double deltaH = h_p2 - h_p1;
        // Wraps the hue difference into -180 to 180; for h1 = 350 and h2 = 10 it starts at -340
        // and becomes 20.
        if (Math.abs(deltaH) > 180) {
            if (h_p2 <= h_p1) {
                deltaH += 360 ;
            } else {
                deltaH -= 360 ;
            }
        }

        double delta_avg_Lp = (L2 - L1);
        double delta_avg_Cp = C_p2 - C_p1;
        double delta_avg_Hp = 2 * Math.sqrt(C_p1 * C_p2) * Math.sin(Math.toRadians(deltaH) / 2);

        // SL is 1 at a mean lightness of 50 and grows as lightness moves away from it.
        double Sl = 1 + ((0.015 * Math.pow(avg_Lp - 50, 2)) / (Math.sqrt( 20 + Math.pow(avg_Lp - 50, 2))));
        double SC = 1 + 0.045 * C_p;
        double SH = 1 + 0.015 * C_p * T;

        double Rt = -2 * Math.sqrt(Math.pow(C_p, 7) / (Math.pow(C_p, 7) + Math.pow(25, 7))) *
                Math.sin(Math.toRadians(30 * Math.exp(-(Math.pow((avg_Hp - 275) / 25, 2)))) * 2);

        return Math.sqrt(
            Math.pow(delta_avg_Lp / Sl, 2) +
            Math.pow(delta_avg_Cp / SC, 2) +
            Math.pow(delta_avg_Hp / SH, 2) +
            Rt * (delta_avg_Cp / SC) * (delta_avg_Hp / SH)
        );

    }

    public static double delta2000(LabColor lab1, LabColor lab2) {
        if(lab1.getIlluminant() != lab2.getIlluminant()) {
            lab2 = lab2.toLab(lab1.getIlluminant());
        }
        return delta2000(lab1.getL(), lab1.getA(), lab1.getB(), lab2.getL(), lab2.getA(), lab2.getB());
    }

    public static double deltaCMC(double l, double c, double L1, double a1, double b1, double L2, double a2, double b2) {

        double C1 = Math.sqrt(Math.pow(a1, 2.0) + Math.pow(b1, 2.0));
        double C2 = Math.sqrt(Math.pow(a2, 2.0) + Math.pow(b2, 2.0));

        double deltaL = (L1 - L2);
        double deltaC = (C1 - C2);
        double deltaH = (Math.pow(a1 - a2, 2.0) + Math.pow(b1 - b2, 2.0)) - Math.pow(deltaC, 2.0);
        deltaH = Math.sqrt(Math.abs(deltaH));

        double H1 = Math.toDegrees 		(Math.atan2(b1, a1));

        if (H1 < 0) {
            H1 = 360 + H1;
        } else if (H1 >= 360) {
            H1 = H1 - 360;
        }

        double tmpHt;
        // FL stays 0.511 for L1 below 16 and otherwise follows L1; FC, the hue angle and F also
        // use the first color, so it acts as the reference for every weight.
        double tempFl = 0.511;
        double tempFc = (0.0638 * C1 / (1 + 0.0131 * C1)) + 0.638;

        if(L1 >= 16){
            tempFl = (0.040975 * L1) / (1 + (0.01765 * L1));
        }

        // The hue factor uses the 0.56 and 0.2 form for H1 from 164 to 345 degrees and the 0.36
        // and 0.4 form elsewhere.
        if (H1 >= 164 && H1 <= 345) {
            tmpHt = 0.56 + Math.abs(0.2 * Math.cos 	(Math.toRadians(H1 + 168)));
        } else {
            tmpHt = 0.36 + Math.abs(0.4 * Math.cos	(Math.toRadians(H1 + 35)));
        }

        double tempF = Math.sqrt(Math.pow(C1, 4.0) / (Math.pow(C1, 4.0) + 1900));

        return Math.sqrt(
                Math.pow(deltaL 	   				   /  (l * tempFl), 2.0) +
                        Math.pow(deltaC 			   / (c * tempFc), 2.0) +
                        Math.pow(deltaH	/ (tempFc * (tmpHt * tempF + 1 - tempF)), 2.0)
        );

    }

    /**
     * l and c divide the lightness and chroma terms, so larger values make those differences count
     * less against hue.
     */
    public static double deltaCMC(double l, double c, LabColor lab1, LabColor lab2) {
        if(lab1.getIlluminant() != lab2.getIlluminant()) {
            lab2 = lab2.toLab(lab1.getIlluminant());
        }
        return deltaCMC(l, c, lab1.getL(), lab1.getA(), lab1.getB(), lab2.getL(), lab2.getA(), lab2.getB());
    }

    public enum Types {
        DeltaE2000,
        DeltaCMC_2_1,
        DeltaCMC_1_1,
        DeltaE_1976,
        DeltaE_1994_Textiles,
        Delta_1994_GraphicArts
    }

    /**
     * Signed per-axis differences, first minus second; (60, 10, 5) against (50, 12, 5) gives {10,
     * -2, 0}. Unlike the delta methods, no illuminant conversion is done.
     */
    public double[] elementCompare(LabColor colorOne, LabColor colorTwo) {
        return new double[] {
            colorOne.getL() - colorTwo.getL(),
            colorOne.getA() - colorTwo.getA(),
            colorOne.getB() - colorTwo.getB()
        };
    }

}
