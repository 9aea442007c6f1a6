/*
 * Sends song play events to the BI record endpoint in the background. logPlay drops a call that
 * repeats the last action and song id. Otherwise it builds a JSON body with
 * buildContentForMusicInfo on an IO coroutine and posts it through BiLogApi, while logBi posts a
 * body that is already built. A non-play action saves "songId-millis" to shared preferences, and a
 * later play action for the same id reads that time back and clears it.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.log.bean.PlayerBiEntity
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONException

internal object BiLogger {
    private const val TAG = "BiLogger"

    /**
     * Increments once for each body built, so the first record sends 1, and the count keeps rising
     * for as long as this object lives.
     */
    private var seq: Long = 0L
    /**
     * Holds the last action and song id accepted by logPlay; both are set before the upload runs,
     * so a failed upload still blocks an immediate repeat.
     */
    private var lastPlayAction: String? = null
    private var lastMusicId: String? = null

    private var biScope = MainScope()
    internal val logApi = CMRetrofit.retrofit.create(BiLogApi::class.java)

    /**
     * Returns the saved time only when the stored prefix equals musicId. For example, "42-1700"
     * with id "42" gives 1700 and clears the key. A missing, one-part or other-song value gives 0
     * and leaves the key as it is. An id that contains '-' never matches, because split breaks it
     * apart.
     */
    private fun getStartPlayTime(musicId: String): Long {
        val logStartTime = CMSharedPreferences.getString(BiLogConst.LOG_START_TIME, "")
            ?: return 0L
        val timeSplits = logStartTime.split("-")
        if (timeSplits.size < 2) {
            return 0L
        }
        if (timeSplits[0] != musicId) {
            return 0L
        }
        val time = timeSplits[1].toLongOrNull()
        // Clears the key before parsing, so a non-numeric time is also removed and returns 0.
        setStartPlayTime(null)
        return time ?: 0L
    }

    /**
     * Synchronized so that concurrent coroutines do not interleave the seq increment or the read
     * and write of the saved start time.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun buildContentForMusicInfo(
        action: String,
        musicInfo: MusicInfo,
        map: HashMap<String, Any>
    ): String {
        // Each map value is used only if it has the expected type; otherwise the defaults are file
        // 4, time 0, and empty end and mode.
        val file = map["file"] as? Int ?: 4
        // A play action reads back the time stamped earlier; any other action stamps the current
        // time and saves it for this song.
        val startplayTime = if (action == BiLogConst.LogAction.PLAY) {
            getStartPlayTime(musicInfo.id)
        } else {
            System.currentTimeMillis()
                .also { setStartPlayTime("${musicInfo.id}-$it") }
        }

        seq++
        val time = (map["time"] as? Int ?: 0) / 1000.0
        val end = map["end"] as? String ?: ""
        val mode = map["mode"] as? String ?: ""
        return PlayerBiEntity(
            resource = "song",
            resourceid = musicInfo.id,
            source = "-",
            playStatus = 1,
            cloudMusicBitrate = musicInfo.currentBitRate,
            clientVersion = file,
            strartPlayTime = startplayTime,
            seq = seq,
            currentPlayProgress = time,
            sceneStatus = end,
            scene = BiLogConst.Scene.SCENE_ID,
            clientChannel = OAuthConst.getDeviceInfo()?.channel ?: "",
            allPlayerSrc = musicInfo.refer ?: "",
            cloudMusicFee = musicInfo.fee,
            st = mode
        ).toJson()
    }

    private fun setStartPlayTime(time: String?) {
        CMSharedPreferences.putString(BiLogConst.LOG_START_TIME, time)
    }

    /**
     * Posts a prebuilt body with no duplicate check; a failure is logged and dropped.
     */
    fun logBi(action: String, content: String) {
        MiniSDKLogUtils.i(TAG, "logBi action : $action, content: $content")
        biScope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                logApi.logBi(action, content)
            }.onFailure {
                MiniSDKLogUtils.e(TAG, "logStart error", it)
                it.printStackTrace()
            }
        }
    }

    fun logPlay(action: String, musicInfo: MusicInfo, map: HashMap<String, Any>) {
        MiniSDKLogUtils.i(
            TAG,
            "logPlayBi action : $action, musicInfo : $musicInfo，lastPlayAction : $lastPlayAction, lastMusicId : $lastMusicId"
        )
        // Drops only consecutive duplicates: play then play for the same id sends once, but play,
        // startplay, play sends all three.
        if (action == lastPlayAction && musicInfo.id == lastMusicId) {
            return
        }
        lastPlayAction = action
        lastMusicId = musicInfo.id

        biScope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                buildContentForMusicInfo(action, musicInfo, map).also {
                    MiniSDKLogUtils.i(TAG, "uploadMusicInfo= $it")
                }.let {
                    logApi.logBi(action, it)
                }
            }.onFailure {
                MiniSDKLogUtils.e(TAG, "logStart error", it)
                it.printStackTrace()
            }
        }
    }
}
