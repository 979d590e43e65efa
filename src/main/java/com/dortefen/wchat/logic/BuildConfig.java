package com.dortefen.wchat.logic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dortefen.wchat.logic";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2104011722;
  public static final String VERSION_NAME = "1.8.10.0";
}
