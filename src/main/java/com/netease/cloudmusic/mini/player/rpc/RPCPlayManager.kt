/*
 * Bridges the page's player interface and the play service in both directions. Commands go
 * straight to MiniPlayerManager, with song lists packed into an Intent. Reads go to the controller
 * PlayHelper binds on each access, or to GlobalPlayConnectionInfoManager for the current song.
 * Service messages arrive through dispatchPlayCommand, are turned by their what code into
 * PlayEventCallback calls, and fan out to every registered callback. Neighbour songs and play rate
 * are fixed or local fields, not read from the service.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.content.Context
import android.content.Intent
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.player.common.ResourceType
import com.netease.cloudmusic.miniplayer.PlayHelper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The player as the page drives it: commands go to MiniPlayerManager, queries to the bound play
 * controller, and the service's messages come back as PlayEventCallback events.
 */
class RPCPlayManager : IRPCPlayManager, IPlayCommandDispatcher {

    /**
     * A copy-on-write list lets callbacks be added or removed while a dispatch is iterating; each
     * forEach walks a snapshot.
     */
    private val callbacks = CopyOnWriteArrayList<PlayEventCallback>()

    fun addPlayEventCallback(callback: PlayEventCallback) {
        // The contains check keeps one entry per callback, so a callback added twice still hears
        // each event once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun removePlayEventCallback(callback: PlayEventCallback) {
        callbacks.remove(callback)
    }

    /**
     * This is a getter, not a stored value: each read calls bindController again and so uses
     * whatever controller is bound at that moment.
     */
    private val controller get() = PlayHelper.bindController(null).playController

    override var playerMode: PlayMode
        get() = mapRpcPlayMode(wrapPlayController(controller, { it.playMode }) ?: 0)
        set(value) = MiniPlayerManager.setPlayMode(value.value)

    override val playerProgress: Long
        get() = (wrapPlayController(controller, { it.currentTime }) ?: 0).toLong()

    override val playerState: PlayState
        get() = mapRpcPlayState(PlayHelper.bindController(null).playbackState)

    override val currentSong: RpcSong
        get() = RpcSong.from(GlobalPlayConnectionInfoManager.getInstance().musicInfo)

    override val currentPlayerType: PlayerType
        get() = mapRpcPlayerType(PlayHelper.bindController(null).playType)

    // The service tells no neighbours of the current song.
    override val nextSong: RpcSong? = null

    override val previousSong: RpcSong? = null

    /**
     * The rate is held only here; setting it does not reach the player.
     */
    override var playerRate: Float = 1.0f

    override fun playerPlay() = MiniPlayerManager.play()

    override fun playerPause() = MiniPlayerManager.pause()

    override fun playerStop() = MiniPlayerManager.stop()

    override fun playerSeek(progress: Long) = MiniPlayerManager.seek(progress.toInt())

    override fun playerPreviousSong() = MiniPlayerManager.playPrev()

    override fun playerNextSong() = MiniPlayerManager.playNext()

    /**
     * Ids travel as strings under "music_ids", with the index, mapped play type, need_play and the
     * start time truncated to Int. For example, a startTime of 90000L becomes 90000.
     * MiniPlayerManager reads them all from the Intent.
     */
    override fun playSongs(songIds: List<Long>, songIndex: Int, playBaseParams: PlayBaseParams) {
        val intent = Intent()
        intent.putStringArrayListExtra("music_ids", ArrayList(songIds.map { it.toString() }))
        intent.putExtra("position", songIndex)
        intent.putExtra("playType", mapRpcPlayType(playBaseParams.playerType))
        intent.putExtra("need_play", playBaseParams.play)
        intent.putExtra("targetToSeek", playBaseParams.startTime.toInt())
        MiniPlayerManager.setPlayList(intent)
    }

    override fun playResources(resource: Long, resourceType: ResourceType, playBaseParams: PlayBaseParams) {
        // Only songs are played here; programs have no player.
        if (resourceType == ResourceType.MUSIC) {
            // A single resource becomes a one-song list at index 0.
            playSongs(listOf(resource), 0, playBaseParams)
        }
    }

    override fun switchPlayerIfNeededAndAddToPlaylist(songIds: List<Long>, songIndex: Int, playBaseParams: PlayBaseParams) {
        // Unlike playSongs, this Intent carries only the ids and need_play, for
        // addSongsToPlaylist.
        val intent = Intent()
        intent.putStringArrayListExtra("music_ids", ArrayList(songIds.map { it.toString() }))
        intent.putExtra("need_play", playBaseParams.play)
        MiniPlayerManager.addSongsToPlaylist(intent)
    }

    override fun dispatchPlayCommand(context: Context, what: Int, arg1: Int, arg2: Int, obj: Any?) {
        // Codes not listed here are ignored. Each branch builds its value once and hands the same
        // object to every callback.
        when (what) {
            5226 -> callbacks.forEach { it.onPlayStateChange(mapRpcPlayState(arg1)) }
            // Code 51 carries no song, so the song is read afresh from
            // GlobalPlayConnectionInfoManager. Codes 68 and 165 take it from obj, and an obj that
            // is not a MusicInfo yields the empty RpcSong.
            51 -> currentSong.let { song -> callbacks.forEach { it.onSongChange(song) } }
            68 -> RpcSong.from(obj as? MusicInfo).let { song -> callbacks.forEach { it.onSongSwitch(song) } }
            165 -> RpcSong.from(obj as? MusicInfo).let { song -> callbacks.forEach { it.onPrepared(song) } }
            164 -> callbacks.forEach { it.onProgressChange(arg1.toLong()) }
            166 -> {
                val id = (obj as? MusicInfo)?.id ?: ""
                // The position is read from the controller at dispatch time, not from the message.
                val position = playerProgress.toInt()
                callbacks.forEach { it.onSeekComplete(position, id) }
            }
            100 -> {
                // The id is taken from the first item of an array obj; anything else gives an
                // empty id. The text shows both args; for example, arg1 1 and arg2 2 give "play
                // error 1/2", with arg2 also passed as the code.
                val id = ((obj as? Array<*>)?.getOrNull(0) as? String) ?: ""
                callbacks.forEach { it.onPlayError(arg2, "play error $arg1/$arg2", id, false) }
            }
            53 -> {
                // A non-array obj ends the dispatch with no callback. info[0] over info[1] gives
                // the progress; for example, 512000 of 2048000 gives 0.25, and a total of 0 gives
                // 0. info[2], if it is a String, is passed first.
                val info = obj as? Array<*> ?: return
                val size = (info[0] as? Long) ?: 0L
                val fileSize = (info[1] as? Long) ?: 0L
                val progress = if (fileSize > 0) size.toFloat() / fileSize else 0f
                callbacks.forEach { it.onBufferChange((info[2] as? String) ?: "", progress) }
            }
            9 -> callbacks.forEach { it.onModeChange(mapRpcPlayMode(arg1)) }
            270 -> callbacks.forEach { it.onPlayListChanged() }
        }
    }
}
