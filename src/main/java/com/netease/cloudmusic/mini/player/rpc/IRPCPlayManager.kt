/*
 * Declares how a player is driven over RPC: transport commands, seek, mode and rate, read-only
 * progress, state and the current, next and previous songs. It also offers three ways to start
 * playback from song ids or a resource.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.minisdkbase.player.common.ResourceType

interface IRPCPlayManager {
    var playerMode: PlayMode

    fun playerPlay()

    fun playerPause()

    fun playerStop()

    // 播放进度
    fun playerSeek(progress: Long)

    // 当前进度
    val playerProgress: Long

    val playerState: PlayState

    val currentSong: RpcSong?

    val currentPlayerType: PlayerType

    val nextSong: RpcSong?

    val previousSong: RpcSong?

    fun playerPreviousSong()

    fun playerNextSong()

    var playerRate: Float

    /**
     * songIndex defaults to 0, the first id in songIds.
     */
    fun playSongs(songIds: List<Long>, songIndex: Int = 0, playBaseParams: PlayBaseParams)

    fun playResources(resource: Long, resourceType: ResourceType, playBaseParams: PlayBaseParams)

    fun switchPlayerIfNeededAndAddToPlaylist(songIds: List<Long>, songIndex: Int = 0, playBaseParams: PlayBaseParams)
}
