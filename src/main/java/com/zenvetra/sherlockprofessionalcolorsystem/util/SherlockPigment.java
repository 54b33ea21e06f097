/*
 * A mutable holder for one pigment line: its name, its share relative to the mix, its absolute
 * amount, a color int for display, and a flag for metric or imperial units.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.util;

public class SherlockPigment {

    public String pigmentName;
    public double relativeDose;
    public double totalDose;
    public int pigmentColor;
    public Boolean unitsMetric;

    public SherlockPigment(String name, double relDose, double dose, int pigmentColor, Boolean metricBoolean) {
        this.pigmentName = name;
        this.relativeDose = relDose; //relative
        this.totalDose = dose; //actual amount in units of measure
        this.pigmentColor = pigmentColor; //Output Color
        this.unitsMetric = metricBoolean; //Unit Type
    }

    /**
     * With no arguments you get an empty name, zero doses, color 0 and metric units.
     */
    public SherlockPigment() {
        this.pigmentName = "";
        this.relativeDose = 0;
        this.totalDose = 0;
        this.pigmentColor = 0;
        this.unitsMetric = true;
    }
}
