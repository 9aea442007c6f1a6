/*
 * Receives the player's raw MusicInfo and state changes inside the SDK.
 */
package com.netease.cloudmusic.minisdkbase.init

import com.netease.cloudmusic.mini.player.meta.MusicInfo

// 播放器状态回调
interface InternalPlayStateCallback {
    fun onMusicInfo(musicInfo: MusicInfo)

    fun onStateChange(state: Int)
}
