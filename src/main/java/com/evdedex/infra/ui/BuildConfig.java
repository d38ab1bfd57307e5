package com.evdedex.infra.ui;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.evdedex.infra.ui";
  /**
   * Debug mode = false.
   */
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 460;
  public static final String VERSION_NAME = "4.6.0";
}
