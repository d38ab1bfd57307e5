package com.evdedex.infra.messaging_ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evdedex.infra.messaging_ui";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.25.0";
}
