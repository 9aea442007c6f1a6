/*
 * Converts player meta objects into SDK model objects through nullable extension functions. A null
 * receiver gives null at every level, so a MusicInfo with no album gets a null SdkAlbum. Artists
 * are converted one by one into a fresh list.
 */
package com.netease.cloudmusic.minisdk

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.meta.album.Album
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleArtist
import com.netease.cloudmusic.minisdk.model.SdkAlbum
import com.netease.cloudmusic.minisdk.model.SdkArtist
import com.netease.cloudmusic.minisdk.model.SdkMusicInfo

fun MusicInfo?.toSdkMusicInfo(): SdkMusicInfo? {
    if (this == null) {
        return null
    }

    val id = this.id
    val musicName = this.musicName
    val coverImgUrl = this.coverImgUrl
    val duration = this.duration
    val playFlag = this.isPlayFlag
    val liked = this.isLiked

    val sdkAlbum = this.album.toSdkAlbum()
    val simpleArtists = this.simpleArtists

    // Stays null when the source has no artist list, but becomes an empty list when the list
    // exists and is empty.
    var artists: ArrayList<SdkArtist>? = null
    if (simpleArtists != null) {
        artists = ArrayList()
        simpleArtists.forEach {
            val sdkArtist = it.toSdkArtist()
            // Null entries in simpleArtists convert to null and are left out, so the result can be
            // shorter than the source.
            if (sdkArtist != null) {
                artists.add(sdkArtist)
            }
        }
    }
    return SdkMusicInfo(
        id,
        musicName,
        coverImgUrl,
        duration,
        playFlag,
        liked,
        sdkAlbum,
        artists
    )
}

fun Album?.toSdkAlbum(): SdkAlbum? {
    if (this == null) {
        return null
    }
    return SdkAlbum(id, name)
}

fun SimpleArtist?.toSdkArtist(): SdkArtist? {
    if (this == null) {
        return null
    }
    return SdkArtist(id, name)
}
