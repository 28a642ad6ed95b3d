package com.zalberio.pavview;

/**
 * Build constants for PavView, including the PAVVIEW_VARIANT identity.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalberio.pavview.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 118;
  public static final String VERSION_NAME = "1.5.38";
  public static final String PAVVIEW_VARIANT = "pro";
}
