/*
 * Sends an entry analytics event. It packs the cached playing state, login status, the action
 * (click for type 100, impression for any other type) and the current song id, or empty when none,
 * into an EnterLogEntity, then logs it as JSON under app_entr.
 */
package com.netease.cloudmusic.mini.player.manager

import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.miniplayer.PlayHelper
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogger
import com.netease.cloudmusic.minisdkbase.log.bilog.EnterLogEntity
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils

object PlayerBiLog {
    fun logEnter(type: Int) {
        val state = if (PlayHelper.bindController(null).isPlayingCached()) "play" else "pause"
        val userState = if (LoginUtils.isUserLogin()) 1 else 0
        val action = if (type == 100) "click" else "impress"
        val musicInfo = PlayHelper.bindController(null).getMusicInfo()
        val info = EnterLogEntity(
            "song",
            state,
            userState,
            action,
            musicInfo?.id ?: ""
        )
        BiLogger.logBi("app_entr", info.toJson())
    }
}
