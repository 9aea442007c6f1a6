package com.netease.cloudmusic.mini.player.audiobasecore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.cloudmusic.mini.player.audio.base.core";
  public static final String BUILD_TYPE = "release";
}
