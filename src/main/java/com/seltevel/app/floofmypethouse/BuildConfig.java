package com.seltevel.app.floofmypethouse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seltevel.app.floofmypethouse";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12000007;
  public static final String VERSION_NAME = "12.0.7";
}
