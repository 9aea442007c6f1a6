/*
 * A client implements this to receive player events: changes to state, mode, rate, playlist and
 * song, buffer and play progress, finished seeks, preparation and errors.
 */
package com.netease.cloudmusic.mini.player.rpc

interface PlayEventCallback {
    // 播放状态变化
    fun onPlayStateChange(newState: PlayState)

    // 缓冲区变化
    fun onBufferChange(musicId: String, progress: Float)

    fun onPlayError(errorCode: Int, errorMessage: String, musicId: String, isLoadMusic : Boolean)

    fun onModeChange(newMode: PlayMode)

    fun onPlayListChanged()

    // 进度变化
    fun onProgressChange(progress: Long)

    fun onSongChange(rpcSong: RpcSong)

    fun onSeekComplete(position: Int, musicId: String)

    fun onSongSwitch(song: RpcSong)

    fun onPrepared(rpcSong: RpcSong)

    fun onNextSongChange(rpcSong: RpcSong)

    fun onRateChanged(newRate: Float)
}
