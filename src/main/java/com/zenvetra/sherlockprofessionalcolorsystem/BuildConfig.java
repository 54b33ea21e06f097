package com.zenvetra.sherlockprofessionalcolorsystem;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenvetra.sherlockprofessionalcolorsystem";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1340;
  public static final String VERSION_NAME = "1.34";
  // Fields from default config.
  public static final String INQUIRY_URL = "http://inquiry.example/s3/form";
  public static final String WS_MAINTENANCE_REGION = "base/region/us/announcement.json";
  public static final String WS_MAINTENANCE_URL_1 = "https://static1.maintenance.example/";
  public static final String WS_MAINTENANCE_URL_2 = "https://static2.maintenance.example/";
  public static final String WS_MAINTENANCE_URL_3 = "https://static3.maintenance.example/";
}
