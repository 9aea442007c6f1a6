/*
 * Receives one answer to a play-state query: the current song, if any, and its state.
 */
package com.netease.cloudmusic.minisdk.api

import com.netease.cloudmusic.minisdk.model.SdkMusicInfo

interface OnGetPlayStateListener {
    /**
     * Called on the main thread; sdkMusicInfo is null when nothing is playing.
     */
    fun onGetPlayState(sdkMusicInfo: SdkMusicInfo?, playState: Int)
}
