package com.netease.cloudmusic.minisdkbase.log.bean

/**
 * The content of a play record; the property names are the record's keys.
 */
data class PlayerBiEntity(
    val resource: String,
    val resourceid: String,
    val source: String,
    val playStatus: Int,
    val cloudMusicBitrate: Int,
    val clientVersion: Int,
    val strartPlayTime: Long,
    val seq: Long,
    val currentPlayProgress: Double,
    val sceneStatus: String,
    val scene: String,
    val clientChannel: String,
    val allPlayerSrc: String,
    val cloudMusicFee: Int,
    val st: String
)
