package com.ixtavik.googlecast;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.ixtavik.googlecast";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "auth";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.0.59";
  // Fields from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.ixtavik.googlecast";
}
