/*
 * Holds fixed build settings: DEBUG is false, the build type is release, plus a player process
 * name.
 */
package com.netease.cloudmusic.miniplayer;

/**
 * Player build options.
 */
public final class PlayerBuildConfig {
    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String PLAYER_PROCESS_NAME = "com.netease.cloudmusic.miniplayer.player";
}
