package com.evmetia.medinav3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evmetia.medinav3";
  public static final String BUILD_TYPE = "release";
  public static final long BUILD_TIME = 1629834938296L;
  public static final String CXTADMIN_ENVIRONMENT = "PROD";
  public static final String CXT_GKEY = "YOUR_GOOGLE_API_KEY_BASE64";
  public static final String deepLinksScheme = "medinav3";
  public static final int VERSION_CODE = 241;
  public static final String VERSION_NAME = "4.2.1";
}
