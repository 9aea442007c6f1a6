/*
 * Checks responses to the requests that the configured refresh handler selects, and reacts when
 * the token has a problem. When TokenCheckUtils.isTokenExpireBefore() is true, or the body's
 * ApiResult code is 1406, it runs the refresh handler and sends the same request again. For the
 * no-token codes it runs the no-access-token handler and keeps the original response. A static
 * lock lets only one request at a time read its body and refresh. Any other result, including a
 * body that cannot be parsed or an exception, returns the original response.
 */
package com.netease.cloudmusic.minisdkbase

import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.Response
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.const_.CodeConst
import com.netease.cloudmusic.minisdkbase.network.retrofit.ApiResult
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import com.netease.cloudmusic.minisdkbase.utils.TokenCheckUtils
import java.nio.charset.Charset
import java.util.concurrent.locks.ReentrantLock

/**
 * 基于ApiResult格式实现接口错误时AccessToken失效和未登录的处理
 */
internal class AccessTokenRefreshInterceptor : Interceptor {
    companion object {
        const val logTag = "AccessTokenRefreshInterceptor"
        private val utf8Charset: Charset = Charset.forName("UTF-8")
        /**
         * Static, so every instance shares it; holdCount counts only the calling thread's holds.
         */
        private val refreshLock = ReentrantLock()
    }

    /**
     * False when no refresh handler is configured, so those requests pass straight through.
     */
    fun needsTokenRefresh(url: String): Boolean =
        CMNetworkConfig.accessTokenRefreshHandler?.needCheckAccessTokenRefresh(url) == true

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val originReqUrl = request.url().toString()
        if (!needsTokenRefresh(originReqUrl)) {
            return response
        }
        // A thread that already holds the lock skips the whole check and gets the response as is;
        // other threads wait at lock() until the current check ends.
        if (refreshLock.holdCount == 0) {
            MiniSDKLogUtils.i(logTag, "Before Lock originReqUrl:$originReqUrl， thread:${Thread.currentThread().id}")
            refreshLock.lock()
            MiniSDKLogUtils.i(logTag, "Lock originReqUrl:$originReqUrl， thread:${Thread.currentThread().id}")
            try {
                val responseBody = response.body() ?: return response
                val source = responseBody.source()
                // The whole body is buffered and a clone of the buffer is read, so the body handed
                // back to the caller is still unread.
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer()

                var charset: Charset? = utf8Charset
                val contentType = responseBody.contentType()
                if (contentType != null) {
                    // Uses the charset declared in Content-Type, or UTF-8 when none is declared.
                    charset = contentType.charset(utf8Charset)
                }
                if (charset == null) return response

                val bodyString = buffer.clone().readString(charset)
                // Checked before parsing, so a token near expiry is refreshed and the request
                // retried whatever the body says.
                if (TokenCheckUtils.isTokenExpireBefore()) {
                    CMNetworkConfig.accessTokenRefreshHandler?.onAccessTokenRefreshHandle()
                    return chain.proceed(request)
                }
                //解析结果看是否需要刷新Token
                val resBodyResult: ApiResult<Any> = Gson().fromJson<ApiResult<Any>>(
                    bodyString,
                    ApiResult::class.java
                ) ?: return response
                // For example, a body of {"code":1406} ends here: the retried response takes the
                // place of the original.
                if (isTokenExpiredCode(resBodyResult.code)) {
                    CMNetworkConfig.accessTokenRefreshHandler?.onAccessTokenRefreshHandle()
                    //登录态过后，重新发起接口请求
                    return chain.proceed(request)
                } else if (isNoTokenCode(resBodyResult.code)) {
                    CMNetworkConfig.noAccessTokenHandler?.onNoAccessTokenHandle()
                    return response
                }
            } catch (e: Exception) {
                // Errors such as malformed JSON are only printed, and the original response is
                // returned below.
                e.printStackTrace()
            } finally {
                MiniSDKLogUtils.i(logTag, "Unlock originReqUrl:$originReqUrl， thread:${Thread.currentThread().id}")
                // Runs on every early return inside the try as well, so the lock is never left
                // held.
                refreshLock.unlock()
            }
        }
        return response
    }

    //AccessToken 失效
    fun isTokenExpiredCode(code: Int): Boolean = code == 1406

    //未登录或登录失效
    fun isNoTokenCode(code: Int): Boolean = code == CodeConst.API_GRANT_CODE_ERROR || code == CodeConst.API_ACCESS_TOKEN_LOSE_EFFICACY
}
