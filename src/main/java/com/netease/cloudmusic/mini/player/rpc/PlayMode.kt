/*
 * Each mode carries a string value that mapToPlayMode matches back to the enum.
 */
package com.netease.cloudmusic.mini.player.rpc

enum class PlayMode(val value: String) {
    LOOP("loop"), ORDER("order"), ONE_LOOP("singleRepeat"), RANDOM("random")
}
