/*
 * The INDEX_ names alias the MUSIC_INFO_INDEX_ slots, so the two sets always agree.
 * INDEX_PLAYER_STATE reads slot 1, INDEX_PLAYER_STATE_VALUE reads slot 2, and slot 3, the flag,
 * has no alias.
 */
package com.netease.cloudmusic.mini.player.config

/**
 * Slots of the music-info message (51) and the player's volume.
 */
object PlayerConfig {
    const val MUSIC_INFO_INDEX_REF = 0
    const val MUSIC_INFO_INDEX_POSITION = 1
    const val MUSIC_INFO_INDEX_DURATION = 2
    const val MUSIC_INFO_INDEX_FLAG = 3
    const val MUSIC_INFO_INDEX_IS_PLAYING = 4
    const val MUSIC_INFO_INDEX_IS_REAL_PLAYING = 5

    // The client reads the slots the service fills under these names.
    const val INDEX_MUSIC_INFO = MUSIC_INFO_INDEX_REF
    const val INDEX_PLAYER_STATE = MUSIC_INFO_INDEX_POSITION
    const val INDEX_PLAYER_STATE_VALUE = MUSIC_INFO_INDEX_DURATION
    const val INDEX_IS_PLAYING = MUSIC_INFO_INDEX_IS_PLAYING
    const val INDEX_IS_REAL_PLAYING = MUSIC_INFO_INDEX_IS_REAL_PLAYING

    /**
     * The player's volume, 0..1, handed to the play service when it starts.
     */
    @JvmField
    var volume: Float = 1.0f
}
