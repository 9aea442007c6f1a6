/*
 * Flattens a MusicInfo into the shape the page reads, with defaults throughout so a missing song
 * becomes an all-empty instance. from copies fields one to one, turns null ids into empty strings,
 * and rebuilds the album, artists and trial privilege as the page's own types.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.player.bean.Album
import com.netease.cloudmusic.minisdkbase.player.bean.Artist

/**
 * A song as the page sees it. An empty songId stands for no song.
 */
data class RpcSong(
    val songId: String = "",
    val songName: String? = null,
    val coverImgUrl: String? = null,
    val duration: Int = 0,
    val vipPlayFlag: Boolean = false,
    val liked: Boolean = false,
    val album: Album? = null,
    val artists: List<Artist>? = null,
    val playMaxBr: Int = 0,
    val playFlag: Boolean = false,
    val extraInfo: String? = null,
    val freeTrailPrivilegeVO: FreeTrialPrivilegeVO? = null,
    val songFee: Int? = null
) {
    /** The song's trial privilege; any field may be absent. */
    data class FreeTrialPrivilegeVO(
        val cannotListenReason: Int? = null,
        val resConsumable: Boolean? = null,
        val userConsumable: Boolean? = null
    )

    companion object {
        @JvmStatic
        fun from(musicInfo: MusicInfo?): RpcSong {
            // A null MusicInfo returns the all-default instance.
            musicInfo ?: return RpcSong()
            // A null MusicInfo id also becomes "", so a song without an id reads exactly like no
            // song at all. A missing album stays null, while each artist's null id becomes "" and
            // its name passes through unchanged.
            return RpcSong(
                songId = musicInfo.id ?: "",
                songName = musicInfo.musicName,
                coverImgUrl = musicInfo.coverImgUrl,
                duration = musicInfo.duration,
                vipPlayFlag = musicInfo.isVipPlayFlag,
                liked = musicInfo.isLiked,
                album = musicInfo.album?.let { Album(it.id ?: "", it.name) },
                artists = musicInfo.simpleArtists.map { Artist(it.id ?: "", it.name) },
                playMaxBr = musicInfo.playMaxBr,
                playFlag = musicInfo.isPlayFlag,
                extraInfo = musicInfo.extraInfo,
                freeTrailPrivilegeVO = musicInfo.freeTrialPrivilege?.let {
                    FreeTrialPrivilegeVO(it.cannotListenReason, it.resConsumable, it.userConsumable)
                },
                songFee = musicInfo.fee
            )
        }
    }
}
