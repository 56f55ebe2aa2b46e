package com.app.revenda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.revenda";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.2.3.3989";
  // Fields from build type: release
  public static final String ENDPOINT = "http://203.0.113.10:3009";
  public static final String UPDATE_ENDPOINT = "http://updates.example:8090/";
  public static final boolean REPORT_CRASH = true;
}
