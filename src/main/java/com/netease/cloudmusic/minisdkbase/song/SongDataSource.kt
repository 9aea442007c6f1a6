/*
 * Turns song data from the network API into player objects and reports results to callers.
 * Synchronous methods run Retrofit calls on the calling thread and map each OpenMusicInfo to a
 * MusicInfo through convertOpenMusicToMusic. Suspend methods wrap the API call in runCatching and
 * send one outcome to onSuccess or onError. Both detail fetches also bring the local favourite
 * store in line with the server's liked flag. Exceptions thrown by the callbacks themselves are
 * not caught here.
 */
package com.netease.cloudmusic.minisdkbase.song

import okhttp3.ResponseBody
import retrofit2.Call
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.meta.album.Album
import com.netease.cloudmusic.mini.player.meta.artist.Artist
import com.netease.cloudmusic.mini.player.meta.artist.IArtist
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege
import com.netease.cloudmusic.minisdkbase.network.const_.SubCodeConst
import com.netease.cloudmusic.minisdkbase.network.exception.ApiException
import com.netease.cloudmusic.minisdkbase.network.retrofit.ApiResult
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import com.netease.cloudmusic.minisdkbase.player.bean.OpenUrlInfo
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import java.io.IOException

object SongDataSource {

    private const val TAG = "SongDataSource"
    /**
     * Built once when the object is first used, from the shared CMRetrofit instance, and reused by
     * every method.
     */
    private val api: SongApi = CMRetrofit.retrofit.create(SongApi::class.java)

    @JvmStatic
    fun batchFMMusicInfos(limit: Int, withPlayUrl: Boolean): ArrayList<MusicInfo> {
        // execute() blocks the calling thread and can throw IOException, so this must run off the
        // main thread. A missing body or null data gives an empty list, not an error.
        val data = api.batchFetchRadios(limit, withPlayUrl).execute().body()?.data ?: return arrayListOf()
        val musicInfoList = ArrayList<MusicInfo>()
        data.forEach {
            val musicInfo = convertOpenMusicToMusic(it).apply {
                refer = "userfm"
                extraInfo = ""
            }
            musicInfoList.add(musicInfo)
        }
        return musicInfoList
    }

    @JvmStatic
    @Throws(IOException::class)
    fun batchMusicInfosWithIds(
        multiSongIds: List<String>?,
        refer: String? = null,
        extraInfo: String? = null
    ): ArrayList<MusicInfo> {
        val musicInfoList = ArrayList<MusicInfo>()
        multiSongIds ?: return musicInfoList

        // The ids are sent in chunks of at most 499 per request. For example, 1000 ids make three
        // requests, of 499, 499 and 2 ids.
        val songIdsListList = splitArrayList(multiSongIds, 499)
        songIdsListList.forEach { innerSongIdList ->
            val data = api.batchFetchMusicInfoWithIds(
                songIdList = innerSongIdList.toJson()
            ).execute().body()?.data ?: return arrayListOf()
            val innerList = ArrayList<MusicInfo>()
            data.forEach {
                val musicInfo = convertOpenMusicToMusic(it).apply {
                    this.refer = refer ?: ""
                    this.extraInfo = extraInfo ?: ""
                }
                innerList.add(musicInfo)
            }
            musicInfoList.addAll(innerList)
        }
        return musicInfoList
    }

    private fun convertOpenMusicToMusic(openMusicInfo: OpenMusicInfo): MusicInfo {
        return MusicInfo().apply {
            id = openMusicInfo.id
            musicName = openMusicInfo.name
            setDuration(openMusicInfo.duration.toInt())
            // The bit rate is always set to 128000 here, whatever the server reports.
            setCurrentBitRate(128000)
            setArtistsForIArtistList(ArrayList<IArtist>().apply {
                openMusicInfo.artists?.forEach {
                    add(
                        Artist(
                            it.id,
                            it.name ?: "未知"
                        )
                    )
                }
            })
            coverImgUrl = openMusicInfo.coverImgUrl
            album =
                Album(
                    openMusicInfo.album?.id ?: openMusicInfo.albumId ?: "",
                    openMusicInfo.album?.name ?: openMusicInfo.albumName ?: ""
                )
            isVipPlayFlag = openMusicInfo.vipPlayFlag
            playMaxBr = openMusicInfo.playMaxBr
            isLiked = openMusicInfo.liked
            isPlayFlag = openMusicInfo.playFlag
            // The trial privilege is copied field by field only when the server sent one.
            // Otherwise the MusicInfo keeps its default.
            openMusicInfo.freeTrialPrivilege?.let {
                freeTrialPrivilege = FreeTrialPrivilege().also { privilege ->
                    privilege.cannotListenReason = it.cannotListenReason
                    privilege.resConsumable = it.resConsumable
                    privilege.userConsumable = it.userConsumable
                }
            }
            // A null song fee is stored as 0.
            fee = openMusicInfo.songFee ?: 0
        }
    }

    /**
     * Makes the local favourite store match the server flag. A liked song is added if absent, and
     * an unliked one is removed if present. A song already in the right state causes no write.
     */
    private fun fixMusicInfoLiked(openMusicInfo: OpenMusicInfo) {
        if (openMusicInfo.liked) {
            if (!isInFavoriteList(openMusicInfo.id)) {
                addToFavorite(openMusicInfo.id)
            }
        }
        if (!openMusicInfo.liked) {
            if (isInFavoriteList(openMusicInfo.id)) {
                removeFromFavorite(openMusicInfo.id)
            }
        }
    }

    private fun <T> splitArrayList(arrayList: List<T>, eachSize: Int): ArrayList<ArrayList<T>> {
        val listList = ArrayList<ArrayList<T>>()
        // i takes the values 0, eachSize, 2·eachSize and so on. toIndex is capped at the list
        // size, so the last chunk can be shorter. An empty input gives an empty result.
        for (i in arrayList.indices step eachSize) {
            val innerList = ArrayList<T>()
            val toIndex = (i + eachSize).coerceAtMost(arrayList.size)
            for (index in i until toIndex) {
                innerList.add(arrayList[index])
            }
            listList.add(innerList)
        }
        return listList
    }

    suspend fun batchFetchMusicInfo(
        songIdList: List<String>,
        onSuccess: (suspend (data: List<OpenMusicInfo>?) -> Unit)? = null,
        onError: ((error: ERROR) -> Unit)? = null
    ) {
        runCatching {
            MiniSDKLogUtils.i(TAG, "batchFetchMusicInfo songIdList = $songIdList")
            api.batchFetchMusicInfo(songIdList.toJson())
        }.onSuccess { apiResult ->
            MiniSDKLogUtils.i(TAG, "batchFetchMusicInfo songIdList = ${apiResult.data}")
            // There are three outcomes. Null data calls onError without a subCode. Data with a
            // subCode other than API_SUCCESS calls onError with the subCode. Data on success syncs
            // the liked state, then calls onSuccess.
            if (apiResult.data != null) {
                if (apiResult.subCode == SubCodeConst.API_SUCCESS) {
                    apiResult.data?.apply {
                        if (isNotEmpty()) {
                            // Every returned song writes its liked state to local preferences
                            // before onSuccess runs, so the store is already updated when the
                            // callback reads it.
                            forEach { fixMusicInfoLiked(it) }
                        }
                    }
                    onSuccess?.invoke(apiResult.data)
                } else {
                    onError?.invoke(
                        ERROR(
                            msg = apiResult.message,
                            code = apiResult.code,
                            exception = apiResult.exception,
                            subCode = apiResult.subCode
                        )
                    )
                }
            } else {
                onError?.invoke(
                    ERROR(
                        msg = apiResult.message,
                        code = apiResult.code,
                        exception = apiResult.exception
                    )
                )
            }
        }.onFailure { e ->
            e.printStackTrace()
            // Only an ApiException carries a code and a subCode. Any other throwable, such as a
            // network error, is reported with its message and the exception alone.
            if (e is ApiException) {
                onError?.invoke(
                    ERROR(
                        msg = e.message,
                        code = e.code,
                        exception = e,
                        subCode = e.subCode
                    )
                )
            } else {
                onError?.invoke(
                    ERROR(
                        msg = e.message,
                        exception = e
                    )
                )
            }
        }
    }

    suspend fun fetchMusicInfo(
        songId: String,
        withUrl: Boolean = true,
        bitrate: Int?,
        onSuccess: (suspend (data: OpenMusicInfo?) -> Unit)? = null,
        onError: (suspend (error: ERROR) -> Unit)? = null
    ) {
        runCatching {
            MiniSDKLogUtils.i(TAG, "fetchMusicInfo songId = $songId, bitrate = $bitrate")
            // The bitrate may be null and is passed to the API unchanged.
            api.fetchMusicInfoDetail(songId = songId, withUrl = withUrl, bitrate = bitrate)
        }.onSuccess { apiResult ->
            val musicInfo = apiResult.data
            if (musicInfo != null) {
                // Unlike the batch fetch, this checks for non-null data before logging, and on
                // failure it does not print the stack trace.
                MiniSDKLogUtils.i(TAG, "fetchMusicInfo musicInfo br = ${musicInfo.br},audioFlag = ${musicInfo.audioFlag},effects = ${musicInfo.effects}")

                if (apiResult.subCode == SubCodeConst.API_SUCCESS) {
                    // The liked state is synced only on API_SUCCESS, and before onSuccess is
                    // called.
                    fixMusicInfoLiked(musicInfo)
                    onSuccess?.invoke(musicInfo)
                } else {
                    onError?.invoke(
                        ERROR(
                            msg = apiResult.message,
                            code = apiResult.code,
                            exception = apiResult.exception,
                            subCode = apiResult.subCode
                        )
                    )
                }
            } else {
                onError?.invoke(
                    ERROR(
                        msg = apiResult.message,
                        code = apiResult.code,
                        exception = apiResult.exception
                    )
                )
            }
        }.onFailure { e ->
            if (e is ApiException) {
                onError?.invoke(
                    ERROR(
                        msg = e.message,
                        code = e.code,
                        exception = e,
                        subCode = e.subCode
                    )
                )
            } else {
                onError?.invoke(
                    ERROR(
                        msg = e.message,
                        exception = e
                    )
                )
            }
        }
    }

    @Throws(IOException::class)
    fun fetchPlayUrl(songId: String, bitrate: Int?, scene: String = ""): ApiResult<OpenUrlInfo?>? {
        MiniSDKLogUtils.i(TAG, "fetchPlayUrl songId = $songId, bitrate = $bitrate , scene = $scene")
        // This runs synchronously. IOException goes to the caller, and a response without a body
        // returns null rather than throwing.
        return api.fetchMusicPlayUrl(songId, bitrate, scene).execute().body()
    }

    fun getAudioStream(url: String, range: String, tag: String? = null): Call<ResponseBody> {
        MiniSDKLogUtils.i(TAG, "getAudioStream url = $url, range = $range")
        // The Call is returned without being executed. The caller must execute or enqueue it, and
        // must close the ResponseBody.
        return api.getAudioStream(url, range, tag)
    }

}
