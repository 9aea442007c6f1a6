/*
 * Declares the Retrofit endpoints for song audio, details, play URLs, favorites, radio and play
 * hints. Suspend methods return the ApiResult directly inside a coroutine, while Call methods must
 * be executed or enqueued by the caller.
 */
package com.netease.cloudmusic.minisdkbase.song

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url
import com.netease.cloudmusic.minisdkbase.network.retrofit.ApiResult
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import com.netease.cloudmusic.minisdkbase.player.bean.OpenUrlInfo
import com.netease.cloudmusic.minisdkbase.player.bean.PlayHint

internal interface SongApi {

    @GET
    @Streaming
    fun getAudioStream(@Url url: String, @Header("Range") range: String, @Header("x-cdn-trace-tag") traceTag: String? = null): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/openapi/music/basic/song/detail/get/v2")
    suspend fun fetchMusicInfoDetail(
        @Field("songId") songId: String,
        @Field("withUrl") withUrl: Boolean,
        @Field("bitrate") bitrate: Int?
    ): ApiResult<OpenMusicInfo?>

    /**
     * All ids travel as one form string, so the caller must join them beforehand.
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/list/get/v2")
    suspend fun batchFetchMusicInfo(@Field("songIdList") songIdList: String): ApiResult<List<OpenMusicInfo>?>

    /**
     * Hits the same endpoint as batchFetchMusicInfo but returns a Call for callers outside
     * coroutines.
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/list/get/v2")
    fun batchFetchMusicInfoWithIds(@Field("songIdList") songIdList: String): Call<ApiResult<List<OpenMusicInfo>?>>

    /**
     * A null bitrate leaves that field out of the form.
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/playurl/get/v2")
    fun fetchMusicPlayUrl(@Field("songId") songId: String, @Field("bitrate") bitrate: Int?, @Field("trailScene") scene: String): Call<ApiResult<OpenUrlInfo?>>

    @FormUrlEncoded
    @POST("/openapi/music/basic/playlist/song/like/v2")
    suspend fun addOrRemoveFromMyFavoritePl(
        @Field("songId") songId: String,
        @Field("isLike") isLike: Boolean
    ): ApiResult<Map<String, Any>?>

    /**
     * When withPlayUrl and scene are omitted, Kotlin sends false and "unisdk".
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/radio/fm/get/v2")
    fun batchFetchRadios(
        @Field("limit") limit: Int,
        @Field("withPlayUrl") withPlayUrl: Boolean = false,
        @Field("scene") scene: String = "unisdk"
    ): Call<ApiResult<List<OpenMusicInfo>?>>

    @POST("/openapi/music/basic/song/text/play/get/v2")
    @FormUrlEncoded
    suspend fun getHintForNoPrivilege(
        @Field("songId") songId: String
    ): ApiResult<PlayHint?>
}
