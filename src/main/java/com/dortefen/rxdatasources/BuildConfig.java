package com.dortefen.rxdatasources;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dortefen.rxdatasources";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "wuba";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean DEBUG_ENABLED = false;
  public static final boolean ENABLED = Boolean.parseBoolean("true");
  public static final String FLAVOR_SUFFIX = "";

}
