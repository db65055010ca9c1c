package com.evmetia.medinav;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.adventhealth.wayfinder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "adventFlavour";
  public static final int VERSION_CODE = 8636;
  public static final String VERSION_NAME = "4.2.18636-ADV";
  public static final long BUILD_TIME = 1629834938699L;
  public static final String APPCENTER_ID = "YOUR_APPCENTER_APP_ID";
  public static final String SDK_API_KEY = "YOUR_SDK_API_KEY";
  public static final String CXTADMIN_ENVIRONMENT = "PROD";
  public static final boolean SYNC_ENABLED = true;
  public static final String SYNC_ROOT_URL = "";
  public static final String LICENSE_ROOT_URL = "";
  public static final Integer REPORT_HOSPITAL_ID = 0;
  public static final String DYNAMIC_LINK_DOMAIN_URI_PREFIX = "https://links.example";
  public static final String DYNAMIC_LINK_DOMAIN_IOS_BUNDLE_ID = "com.adventhealth.wayfinder";
  public static final String DYNAMIC_LINK_DOMAIN_IOS_APPSTORE_ID = "YOUR_APPSTORE_APP_ID";
}
