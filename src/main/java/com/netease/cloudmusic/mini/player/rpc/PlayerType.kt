/*
 * Three player kinds, each paired with the scene string the page uses.
 */
package com.netease.cloudmusic.mini.player.rpc

/**
 * What the player plays, as the page's scene string: a song list or personal FM.
 */
enum class PlayerType(val value: String) {
    MUSIC("music"), PR_RADIO("prRadio"), UNKNOWN("unknown")
}
