package com.netease.allstar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.allstar";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.249422";
  public static final int VERSION_CODE = 249422;
}
