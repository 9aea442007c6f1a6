package com.netease.cloudmusic.minisdk.model

/**
 * The playing song as the game sees it. The flags are named playFlag and liked (not isX) so Java
 * reads getPlayFlag() and getLiked().
 */
data class SdkMusicInfo(
    val id: String?,
    val name: String?,
    val coverImgUrl: String?,
    val duration: Int,
    val playFlag: Boolean,
    val liked: Boolean,
    val album: SdkAlbum?,
    val artists: List<SdkArtist>?
)
