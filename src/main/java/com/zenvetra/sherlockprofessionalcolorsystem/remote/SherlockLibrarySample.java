/*
 * Holds one library color sample: two reference Lab triples, 14 color amounts, quantities and the
 * nested customer, manufacturer and swatch category, plus fields the app keeps itself. setScanLab
 * or setScanLab2 stores a scanned Lab and sets deltaE from ColorUtils.deltaE00 against the
 * matching reference triple. compareTo and sortByDeltaE then order samples by that deltaE, so a
 * scan must be set first; until then every deltaE is 0.0 and the order carries no meaning.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.remote;

import com.zenvetra.nixsensor_lib.ColorUtils;

import java.util.Arrays;
import java.util.Comparator;

public class SherlockLibrarySample implements Comparable<SherlockLibrarySample> {
    public int id;
    public String data_readed;
    public String color_ref1;
    public String color_ref2;
    public String color_code1;
    public String color_code2;
    public double[] lab_values = new double[3];
    public double[] lab_reader2_values = new double[3];
    public double[] scanLab;
    public double[] colors = new double[14];
    public double addictive_quantity;
    public double thinner_quantity;
    public double sample_total_weight;
    public SherlockCustomer customer;
    public SherlockManufacturer manufacturer;
    public SherlockSwatchCategory swatch_category;

    // computed from the scanned Lab in setScanLab / setScanLab2
    public double deltaE;

    // additional data not present in API
    public double userDosage;

    public boolean unitsMetric;
    public String saveName;
    public String imagePath;
    public long saveDate;
    public String userId;

    /**
     * Creating the nested objects here lets the parser and database code write customer.id and
     * similar fields directly, without null checks.
     */
    public SherlockLibrarySample () {
        Arrays.fill(lab_values, 0.0);
        Arrays.fill(lab_reader2_values, 0.0);
        Arrays.fill(colors, 0.0);
        scanLab = new double[3]; Arrays.fill(scanLab, 0.0);

        customer = new SherlockCustomer();
        manufacturer = new SherlockManufacturer();
        swatch_category = new SherlockSwatchCategory();

        userDosage = 0.0;
        unitsMetric = true;
        imagePath = "";
        saveDate = 0;
        userId = "";
    }

    /**
     * These are inner, not static, classes, so each instance is tied to an enclosing sample and is
     * created through it, as the constructor does.
     */
    public class SherlockCustomer {
        public int id = 0;
        public String name = "";
    }

    public class SherlockManufacturer {
        public int id = 0;
        public String name = "";
    }

    public class SherlockSwatchCategory {
        public int id = 0;
        public String value = "";
    }

    public static class sortById implements Comparator<SherlockLibrarySample> {
        // Used for sorting in ascending order of id
        @Override
        public int compare(SherlockLibrarySample a, SherlockLibrarySample b) {
            return Integer.compare(a.id, b.id);
        }
    }

    public void setScanLab (double [] lab) {
        // The caller's array is stored by reference, so later writes to it change scanLab without
        // updating deltaE.
        scanLab = lab;
        deltaE = ColorUtils.deltaE00(lab_values, scanLab);
    }

    /**
     * Same as setScanLab, but measures against the second reader's reference triple,
     * lab_reader2_values.
     */
    public void setScanLab2 (double [] lab) {
        scanLab = lab;
        deltaE = ColorUtils.deltaE00(lab_reader2_values, scanLab);
    }


    public static class sortByDeltaE implements Comparator<SherlockLibrarySample> {
        // Used for sorting in ascending order of deltaE
        @Override
        public int compare(SherlockLibrarySample a, SherlockLibrarySample b) {
            return Double.compare(a.deltaE, b.deltaE);
        }
    }

    @Override
    public int compareTo(SherlockLibrarySample a) {
        // Gives the same ascending deltaE order as sortByDeltaE, so Collections.sort without a
        // comparator ranks the closest match first.
        return Double.compare(deltaE, a.deltaE);
    }

}
