package com.welnemex.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.welnemex.sdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.welnemex.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20001;
  public static final String VERSION_NAME = "2.0.1";
  public static final String SDK_NAME = "ChromaKit";
}
