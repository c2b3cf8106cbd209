package com.dravetro.travelguide;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.phileas_guides.kifissia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kifissia";
  public static final int VERSION_CODE = 507;
  public static final String VERSION_NAME = "3.207";
}
