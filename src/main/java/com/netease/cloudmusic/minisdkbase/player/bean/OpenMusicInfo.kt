package com.netease.cloudmusic.minisdkbase.player.bean

import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege

/**
 * A song as the open API answers it.
 */
data class OpenMusicInfo(
    val id: String = "",
    val name: String? = null,
    val duration: Long = 0,
    val artists: List<Artist>? = null,
    val album: Album? = null,
    val albumId: String? = null,
    val albumName: String? = null,
    val coverImgUrl: String? = null,
    val vipPlayFlag: Boolean = false,
    val playMaxBr: Int = 0,
    val liked: Boolean = false,
    val playFlag: Boolean = false,
    val songFee: Int? = null,
    val freeTrialPrivilege: FreeTrialPrivilege? = null,
    val br: Any? = null,
    val audioFlag: Any? = null,
    val effects: Any? = null
)
