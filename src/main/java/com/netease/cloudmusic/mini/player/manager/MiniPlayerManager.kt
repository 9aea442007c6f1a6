/*
 * Facade for a mini player. Most calls forward a numbered message, with optional int and object
 * arguments, to the playback service through the global connection manager. State and volume reads
 * go straight to the controller from PlayHelper. A recently played list lives in an MMKV store:
 * one key holds comma-joined song ids in play order, and each song id keys that song's JSON.
 * Audition limits reported through processSpecialError stay in memory for getAuditionLimit, and
 * service callbacks are passed on to the SDK's playStateCallback.
 */
package com.netease.cloudmusic.mini.player.manager

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.netease.cloudmusic.mini.player.config.PlayerConfig
import com.netease.cloudmusic.mini.player.consts.AudioPlayerErrorCode
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.rpc.RpcSong
import com.netease.cloudmusic.mini.player.rpc.mapRPCSongToJson
import com.netease.cloudmusic.mini.player.rpc.mapToInt
import com.netease.cloudmusic.mini.player.rpc.mapToPlayMode
import com.netease.cloudmusic.miniplayer.PlayHelper
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.tencent.mmkv.MMKV
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * 迷你播放器相关
 *
 */
object MiniPlayerManager {
    const val TAG = "MiniPlayerManager"
    /**
     * MMKV store name, and the key inside it that holds the comma-joined recent song ids, oldest
     * first.
     */
    private const val RECENT_PLAY = "recent_play"
    private const val RECENT_PLAY_IDS = "ids_2"
    /**
     * Once the list reaches MAX_SAVE_COUNT ids, the oldest are dropped until fewer than
     * SAVE_COUNT_THRESHOLD remain, so trimming happens in batches rather than on every add.
     */
    private const val MAX_SAVE_COUNT = 300
    private const val SAVE_COUNT_THRESHOLD = 280

    /**
     * Within this object, only processPlayMusicInfo writes this flag, and only ever to true.
     */
    var hasListenVIPSong = false

    @JvmStatic
    fun pause() {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            6,
            0,
            0,
            null
        )
    }

    @JvmStatic
    fun play() {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            1,
            0,
            0,
            null
        )
    }

    fun addRecentPlayInfo(rpcSong: RpcSong) {
        // Any failure while reading or writing the store is caught and printed, so the caller sees
        // no exception.
        try {
            Log.e("sss", "记录播放信息 "+ rpcSong.songId)
            val mmkv = MMKV.mmkvWithID(RECENT_PLAY)
            val idsStr = mmkv.getString(RECENT_PLAY_IDS, null)
            val ids = idsStr?.split(",")?.toMutableList() ?: mutableListOf()
            //删除
            val needDeleteIds: MutableList<String> = mutableListOf()
            // Example: with 300 stored ids, deleteCount counts down from 300, and the loop
            // collects the 21 oldest ids before the count falls to 279; adding the new song makes
            // 280.
            var deleteCount = ids.size
            if (deleteCount >= MAX_SAVE_COUNT) {
                val it = ids.iterator()
                while (it.hasNext()) {
                    val id = it.next()
                    needDeleteIds += id
                    deleteCount--
                    if (deleteCount < SAVE_COUNT_THRESHOLD) {
                        break
                    }
                }
            }
            if (needDeleteIds.size > 0) {
                ids.removeAll(needDeleteIds)
            }

            // Each trimmed id also loses its JSON entry; if the song being added was trimmed, its
            // JSON is written back below.
            for (deleteId in needDeleteIds) {
                mmkv.remove(deleteId)
            }

            // Removing an existing copy before appending moves a replayed song to the newest end
            // instead of duplicating it.
            if (ids.contains(rpcSong.songId)) {
                ids.remove(rpcSong.songId)
            }

            // 加入最近播放
            ids += rpcSong.songId
            mmkv.putString(RECENT_PLAY_IDS, ids.joinToString(","))
            mmkv.putString(rpcSong.songId, mapRPCSongToJson(rpcSong).toString())
            mmkv.clearMemoryCache()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun addSongsToPlaylist(intent: Intent) {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            167,
            0,
            0,
            intent
        )
    }

    private var songLimit = false
    private var oneSongLimitId = ""

    /**
     * Returns whether the overall audition limit was hit, and the id of the song that hit its own
     * limit, or empty if none.
     */
    fun getAuditionLimit(): Pair<Boolean, String> = songLimit to oneSongLimitId

    fun getPlayerState(): Int {
        return mapRpcPlayState(PlayHelper.bindController(null).getPlaybackState())
    }

    fun getPlayerVolume(): Int {
        // Scales the controller's fractional volume by 100 and truncates toward zero, matching the
        // 0 to 100 range that setPlayerVolume accepts.
        return (100 * PlayHelper.bindController(null).getAudioVolume()).toInt()
    }

    fun getPlayingMusicInfo(): MusicInfo? {
        return GlobalPlayConnectionInfoManager.getInstance().getMusicInfo()
    }

    /**
     * Returns songs newest first: ids are read oldest first, and each JSON is inserted at index 0.
     */
    fun getRecentPlayInfos(): List<JSONObject> {
        val result: MutableList<JSONObject> = mutableListOf()
        try {
            val mmkv = MMKV.mmkvWithID(RECENT_PLAY)
            val idsStr = mmkv.getString(RECENT_PLAY_IDS, null) ?: return result
            val ids = idsStr.split(",").toMutableList()
            var i = 0
            val size = ids.size
            while (i < size) {
                val id = ids[i] as? String
                if (id != null) {
                    // A missing entry yields an empty string, which JSONObject rejects; only that
                    // song is skipped.
                    val value = mmkv.getString(id, "")
                    try {
                        result.add(0, JSONObject(value))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                i++

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun musicLiked(id: String, liked: Boolean) {
        val intent = Intent()
        intent.putExtra("music_id", id)
        intent.putExtra("music_liked", liked)
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            168,
            0,
            0,
            intent
        )
    }

    fun playNext() {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            4,
            0,
            0,
            null
        )
    }

    fun playPrev() {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            5,
            0,
            0,
            null
        )
    }

    fun processPlayMusicInfo(info: MusicInfo) {
        MiniSDKContext.sdkConfig.playStateCallback?.onMusicInfo(info)
        if (info.isVipPlayFlag) {
            hasListenVIPSong = true
        }
    }

    fun processPlayState(state: Int) {
        MiniSDKContext.sdkConfig.playStateCallback?.onStateChange(mapRpcPlayState(state))
    }

    /**
     * A single-song limit clears the overall flag and records the id, and the overall limit sets
     * the flag and clears the id; other codes change nothing.
     */
    fun processSpecialError(errorCode: Int, musicId: String) {
        when (errorCode) {
            AudioPlayerErrorCode.PLAY_ERROR_CODE.ERROR_ONE_SONG_LIMIT -> saveAuditionLimit(false, musicId)
            AudioPlayerErrorCode.PLAY_ERROR_CODE.ERROR_SONG_LIMIT_REACHED -> saveAuditionLimit(true)
        }
    }

    fun resetPlayer() {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            169,
            0,
            0,
            null
        )
    }

    fun saveAuditionLimit(reachedSongLimit: Boolean, oneSongLimitId: String = "") {
        Log.e(TAG, "reaaa=$reachedSongLimit , limitId=$oneSongLimitId")
        songLimit = reachedSongLimit
        this.oneSongLimitId = oneSongLimitId
    }

    fun seek(position: Int) {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            2,
            position,
            0,
            null
        )
    }

    fun setPlayList(intent: Intent) {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            163,
            0,
            0,
            intent
        )
    }

    fun setPlayMode(mode: String) {
        val playMode = mapToPlayMode(mode).mapToInt()
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            9,
            playMode,
            0,
            null
        )
    }

    fun setPlayerVolume(volume: Int) {
        // Clamps to 0 to 100, then converts to a fraction: 150 becomes 1.0, -5 becomes 0.0, and 42
        // becomes 0.42.
        val playerVolume = max(min(volume, 100), 0).toFloat() / 100.0f
        PlayerConfig.volume = playerVolume
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            14,
            0,
            0,
            playerVolume
        )
    }

    fun stop() {
        GlobalPlayConnectionInfoManager.getInstance().sendMessageToService(
            3,
            0,
            0,
            null
        )
    }

    /**
     * Rewrites the JSON only for songs already in the recent list and leaves the id order
     * untouched, so updates never add entries.
     */
    fun updateRecordPlayInfo(rpcSong: RpcSong) {
        val mmkv = MMKV.mmkvWithID(RECENT_PLAY)
        val data: String? = mmkv.getString(rpcSong.songId, "")
        if (!TextUtils.isEmpty(data)) {
            mmkv.edit().putString(rpcSong.songId, mapRPCSongToJson(rpcSong).toString()).commit()
        }
    }

    // 将播放服务的状态值映射为对外的状态值
    private fun mapRpcPlayState(playState: Int): Int {
        // Service state 1 or 7 maps to 300, 2 to 200, 3 to 100, and any other state to 0.
        var externalState = 0
        when (playState) {
            1, 7 -> externalState = 300
            2 -> externalState = 200
            3 -> externalState = 100
        }
        return externalState
    }

}
