package com.netease.cloudmusic.mini.player.basebridge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.cloudmusic.mini.player.base.bridge";
  public static final String BUILD_TYPE = "release";
}
