package com.netease.cloudmusic.minisdkbase.player.bean

import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege

/**
 * A song's play URL as the open API answers it.
 */
data class OpenUrlInfo(
    val url: String? = null,
    val br: Int = 0,
    val size: Long = 0,
    val md5: String? = null,
    val freeTrialPrivilege: FreeTrialPrivilege? = null
)
