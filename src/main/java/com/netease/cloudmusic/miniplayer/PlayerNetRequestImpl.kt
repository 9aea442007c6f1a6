/*
 * Connects the player's network interface to SongDataSource. newPlayRequest wraps a URL and a byte
 * range in a PlayDataRequest. Its play() runs the audio-stream call synchronously and wraps the
 * Retrofit response in a PlayDataResponse, which exposes the status, headers and body stream.
 * getSongUrlInfo fetches a song's play URL and turns the result, or an ApiException, into a
 * SongUrlInfo carrying a code. Each request keeps the Call from its latest play(), so cancel() and
 * isCanceled() act on that call, and cancel() does nothing before play().
 */
package com.netease.cloudmusic.miniplayer

import android.util.Base64
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import com.netease.cloudmusic.mini.player.meta.SongUrlInfo
import com.netease.cloudmusic.mini.player.meta.UrlInfo
import com.netease.cloudmusic.mini.player.network.IDataRequest
import com.netease.cloudmusic.mini.player.network.IDataResponse
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest
import com.netease.cloudmusic.mini.player.service.PlayService
import com.netease.cloudmusic.minisdkbase.network.exception.ApiException
import com.netease.cloudmusic.minisdkbase.song.SongDataSource
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import java.io.InputStream

class PlayerNetRequestImpl : IPlayerNetRequest {

    private val tag = "PlayerDataRequest"

    /**
     * Missing headers come back as empty strings rather than null, so callers must treat "" as
     * absent.
     */
    class PlayDataResponse(var response: Response<ResponseBody>) : IDataResponse {

        override fun code(): Int {
            return response.code()
        }

        override fun contentType(): String {
            return response.headers()["Content-Type"] ?: ""
        }

        override fun contentLengthStr(): String {
            return response.headers()["Content-Length"] ?: ""
        }

        override fun contentRange(): String {
            return response.headers()["Content-Range"] ?: ""
        }

        override fun byteStream(): InputStream {
            // Retrofit leaves body() null on an unsuccessful response, so calling this then throws
            // NullPointerException.
            return response.body()!!.byteStream()
        }

        override fun message(): String {
            return response.message()
        }
    }

    class PlayDataRequest(private var url: String, private var range: String) : IDataRequest {

        /**
         * Null until play() runs. Each later play() replaces it.
         */
        var call: Call<ResponseBody>? = null

        /**
         * Blocks until the response arrives. Returns null when the data source gives no call or
         * when execute() throws, for example on an I/O failure or after cancel().
         */
        override fun play(): IDataResponse? {
            val param = buildMarkParam()
            val call = SongDataSource.getAudioStream(url, range, param)
            // Stored before the blocking execute() so that cancel() from another thread has a call
            // to abort.
            this.call = call
            try {
                val response = call?.execute()
                if (response != null) {
                    return PlayDataResponse(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun cancel() {
            call?.cancel()
        }

        /**
         * Reports true when no call exists yet, so a request that never started reads as canceled.
         */
        override fun isCanceled(): Boolean {
            call?.apply {
                return isCanceled
            }
            return true
        }

        // URL-safe Base64 of the fixed bitrate mark
        private fun buildMarkParam(): String {
            val markParamBuilder = StringBuilder("mark=")
            markParamBuilder.append("bitrate_128000")
            // The flags also drop '=' padding and line breaks, keeping the value on one line.
            return String(
                Base64.encode(
                    markParamBuilder.toString().toByteArray(Charsets.UTF_8),
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                ),
                Charsets.UTF_8
            )
        }


    }

    /**
     * Returns null if either argument is null. No network work happens until play() is called on
     * the result.
     */
    override fun newPlayRequest(url: String?, range: String?): IDataRequest? {
        if (url == null) {
            return null
        }
        if (range == null) {
            return null
        }
        return PlayDataRequest(url, range)
    }

    override fun getSongUrlInfo(id: String?, bitrate: Int): UrlInfo? {
        if (id == null) {
            return null
        }
        return requestSongUrlInfo(id, bitrate)
    }

    /**
     * Returns null for a null or failed result and for any exception other than ApiException. An
     * ApiException instead yields a SongUrlInfo with a null url and the error code.
     */
    private fun requestSongUrlInfo(id: String, bitrate: Int): UrlInfo? {
        var ret: UrlInfo? = null
        try {
            // play type 6 is requested as "fm"
            val typeStr = if (PlayService.resolvePlayType() == 6) {
                "fm"
            } else {
                ""
            }

            val result = SongDataSource.fetchPlayUrl(id, 128, typeStr)
            if (result != null) {
                // A non-success result, or one without data, is logged and produces null rather
                // than a SongUrlInfo.
                if (!result.isSuccess() || result.data == null) {
                    MiniSDKLogUtils.e(tag, "getSongUrlInfo error: code = ${result.code} msg = ${result.message}")
                    return null
                }
                result.data?.let {
                    MiniSDKLogUtils.i(tag, "getSongUrlInfo success : $it")
                    ret = SongUrlInfo().apply {
                        url = it.url
                        br = it.br
                        size = it.size
                        md5 = it.md5
                        // cannot-listen reasons 2 and 3 get their own codes
                        this.code = if (it.freeTrialPrivilege?.cannotListenReason == 2) {
                            -2000
                        } else if (it.freeTrialPrivilege?.cannotListenReason == 3) {
                            -2001
                        } else if (result.code == 200) {
                            // A top-level 200 defers to subCode. For example, code 200 with
                            // subCode 0 gives 0, while code 500 gives 500.
                            result.subCode
                        } else {
                            result.code
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            if (e is ApiException) {
                val errCode = e.code
                val subCode = e.subCode

                ret = SongUrlInfo().apply {
                    url = null
                    // Uses the same rule as the success path: errCode 200 yields subCode, and any
                    // other errCode is used as is.
                    code = if (errCode == 200) {
                        subCode
                    } else {
                        errCode
                    }
                }
            }
        }
        return ret
    }
}
