/*
 * Five player states, each carrying the string the page receives for it.
 */
package com.netease.cloudmusic.mini.player.rpc

/**
 * The player's state as the page hears it; value is the page's string.
 */
enum class PlayState(val value: String) {
    IDLE("idle"), STOPPED("stopped"), PAUSED("paused"), PLAYING("playing"), BUFFERING("buffering")
}
