package com.britetix.android.forms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.britetix.android.forms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whitelabel";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.26";
  public static final boolean DEBUG_MODE = false;
  public static final String DEVICE_MAGIC_BASE_URL = "https://forms.example";
  public static final boolean IS_ORIGINAL_LABEL = false;
  public static final boolean IS_WHITELABEL = true;
}
