/*
 * Defines the content-provider authority, the two content URIs built from it and the column-name
 * strings for stored scan and library rows. Keeping them as compile-time constants means every
 * query, insert and cursor read uses the same spelling. The Java constant name and the stored
 * column name do not always match, so code must use the string value, not a guess from the
 * constant name.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.util;

import android.net.Uri;

/**
 * Declared final, so it cannot be subclassed.
 */
public final class DatabaseConstants {

    /**
     * Content resolvers route requests by this authority, so it must equal the authority the
     * provider is registered under; both URIs below start with it.
     */
    public static final String AUTHORITY = "com.zenvetra.sherlockprofessionalcolorsystem";
    private static final String STR_CONTENT = "content://";

    public static final Uri URI_SCAN_LIST = Uri.parse(STR_CONTENT + AUTHORITY + "/scan_list");
    public static final Uri URI_LIBRARY_LIST = Uri.parse(STR_CONTENT + AUTHORITY + "/library_list");

    /**
     * Android cursor adapters look up the row id under the name "_id", which is why the column is
     * not called "id".
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_ID = "user_id";
    /**
     * Fourteen columns, color0 through color13, numbered from 0, so slot i has the name "color" +
     * i.
     */
    public static final String COLUMN_COLOR0 = "color0";
    public static final String COLUMN_COLOR1 = "color1";
    public static final String COLUMN_COLOR2 = "color2";
    public static final String COLUMN_COLOR3 = "color3";
    public static final String COLUMN_COLOR4 = "color4";
    public static final String COLUMN_COLOR5 = "color5";
    public static final String COLUMN_COLOR6 = "color6";
    public static final String COLUMN_COLOR7 = "color7";
    public static final String COLUMN_COLOR8 = "color8";
    public static final String COLUMN_COLOR9 = "color9";
    public static final String COLUMN_COLOR10 = "color10";
    public static final String COLUMN_COLOR11 = "color11";
    public static final String COLUMN_COLOR12 = "color12";
    public static final String COLUMN_COLOR13 = "color13";
    public static final String COLUMN_ADDICTIVE_QUANTITY = "addictive_quantity";
    public static final String COLUMN_THINNER_QUANTITY = "thinner_quantity";
    public static final String COLUMN_SAMPLE_TOTAL_WEIGHT = "sample_total_weight";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_CUSTOMER_NAME = "customer_name";
    /**
     * The stored name is "scan_delta", not "delta_e"; raw SQL and projections must use the string.
     */
    public static final String COLUMN_DELTA_E = "scan_delta";
    public static final String COLUMN_SCAN_L = "scan_l";
    public static final String COLUMN_SCAN_A = "scan_a";
    public static final String COLUMN_SCAN_B = "scan_b";
    public static final String COLUMN_DATA_READED = "data_readed";
    public static final String COLUMN_COLOR_CODE1 = "color_code1";
    public static final String COLUMN_COLOR_REF1 = "color_ref1";
    public static final String COLUMN_SWATCH_CATEGORY_ID = "swatch_category_id";
    public static final String COLUMN_SWATCH_CATEGORY_VALUE = "swatch_category_value";
    public static final String COLUMN_IMAGE_FILE = "image_filename";
    /**
     * The LAB triple of the first reading; the lab_reader2 columns below hold a second, separate
     * triple together with its own code and ref.
     */
    public static final String COLUMN_LAB_VALUE1 = "lab_value1";
    public static final String COLUMN_LAB_VALUE2 = "lab_value2";
    public static final String COLUMN_LAB_VALUE3 = "lab_value3";
    public static final String COLUMN_COLOR_CODE2 = "color_code2";
    public static final String COLUMN_COLOR_REF2 = "color_ref2";
    public static final String COLUMN_LAB_READER2_VALUE1 = "lab_reader2_value1";
    public static final String COLUMN_LAB_READER2_VALUE2 = "lab_reader2_value2";
    public static final String COLUMN_LAB_READER2_VALUE3 = "lab_reader2_value3";
    public static final String COLUMN_MANUFACTURER_ID = "manufacturer_id";
    public static final String COLUMN_MANUFACTURER_NAME = "manufacturer_name";
    public static final String COLUMN_SAVE_NAME = "save_name";
    public static final String COLUMN_SAVE_DATE = "save_date";
    public static final String COLUMN_USER_DOSE = "user_dose";
    /**
     * The column is named "units_metric", although the constant says dose units.
     */
    public static final String COLUMN_DOSE_UNITS = "units_metric";


}
