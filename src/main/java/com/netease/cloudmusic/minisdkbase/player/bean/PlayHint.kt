package com.netease.cloudmusic.minisdkbase.player.bean

/**
 * The hint shown for a song the user may not play.
 */
class PlayHint
