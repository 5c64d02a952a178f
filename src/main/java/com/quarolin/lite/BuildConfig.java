package com.quarolin.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quarolin.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorMain";
  public static final int VERSION_CODE = 80104;
  public static final String VERSION_NAME = "8.1.4";
}
