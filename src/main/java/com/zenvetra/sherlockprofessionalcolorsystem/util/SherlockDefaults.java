/*
 * Default values, numeric limits, and preference file and key names for user settings. Code that
 * writes a setting and code that reads it share one key and fall back to the same default.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.util;

public class SherlockDefaults {

    //Default dose values
    public static final float DEFAULT_DOSE_METRIC = 100.0f;
    /**
     * The metric default is 100.0 and the imperial default is 4.0, each inside its own range
     * below.
     */
    public static final float DEFAULT_DOSE_IMPERIAL = 4.0f;
    //Default match thresholds
    public static final float MATCH_RED_THRESHOLD = 6.0f;
    /**
     * Red is the larger bound; a delta E of 4.5 lies between amber (3.0) and red (6.0).
     */
    public static final float MATCH_AMBER_THRESHOLD = 3.0f;
    //Dose limits
    public static final float MIN_DOSE_METRIC = 10.0f;
    /**
     * The metric range is 10–1000 and the imperial range is 0.5–50; the two pairs are separate, so
     * the pair must match the units in use.
     */
    public static final float MAX_DOSE_METRIC = 1000.0f;
    public static final float MIN_DOSE_IMPERIAL = 0.5f;
    public static final float MAX_DOSE_IMPERIAL = 50.0f;

    /**
     * These are boxed Booleans, but as constants they are never null, so unboxing them is fine.
     */
    public static final Boolean UNITS_METRIC = true;
    public static final Boolean MODE_AUTO = true;
    public static final Boolean COLOR_CORRECTION = false;

    public static final int DEFAULT_SCAN_COUNT = 100;
    public static final int SCAN_COUNT_REMINDER = 10;
    public static final int MAX_SCANS = 3;

    /**
     * Settings and the user id are kept in two separate files, so a key must be read from the same
     * file it was written to.
     */
    public static final String defaultPreferencesFile = "SherlockPreferencesMain";
    public static final String userPreferencesFile = "SherlockUserID";

    public static final String UNITS_METRIC_KEY = "unitsMetric";
    public static final String MODE_AUTO_KEY = "autoMode";
    public static final String DEFAULT_DOSE_KEY = "defaultUserDosage";
    public static final String MATCH_RED_KEY = "redThreshold";
    public static final String MATCH_AMBER_KEY = "amberThreshold";
    public static final String MAX_DOSE_KEY = "maxDose";
    public static final String MIN_DOSE_KEY = "minDose";

    public static final String USER_KEY = "username";
    /**
     * These hold key names only; the stored values live in the preference file.
     */
    public static final String PASSWORD_KEY = "password";
    public static final String DEVICE_SERIAL = "device_serial";

    public static final String SAVED_DEVICE_KEY = "SavedDeviceAddress";
    public static final String SCAN_COUNT_KEY = "scan_count";

    //Color correction setting
    public static final String COLOR_CORRECTION_KEY = "color_correction";

}
