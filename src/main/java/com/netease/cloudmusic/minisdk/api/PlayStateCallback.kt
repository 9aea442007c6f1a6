/*
 * Receives ongoing player updates: the song now playing and each change of its state.
 */
package com.netease.cloudmusic.minisdk.api

import com.netease.cloudmusic.minisdk.model.SdkMusicInfo

interface PlayStateCallback {
    fun onMusicInfo(sdkMusicInfo: SdkMusicInfo?)

    /**
     * 100 playing, 200 paused, 300 stopped, 0 none.
     */
    fun onStateChange(state: Int)
}
