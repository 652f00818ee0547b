package com.weltaza.cpm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltaza.cpm";
  public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
  public static final String BUILD_TYPE = "release";
  public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.0";
}
