/*
 * Before each request, checks the locally stored access token. If it is missing or blank, it runs
 * the configured no-access-token handler under a shared static lock, then sends the request either
 * way. The anonymous login request is exempt from the check.
 */
package com.netease.cloudmusic.minisdkbase

import okhttp3.Interceptor
import okhttp3.Response
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import java.util.concurrent.locks.ReentrantLock

/**
 * 请求前本地没有AccessToken时，先触发无AccessToken的处理
 */
internal class InitAccessTokenInterceptor : Interceptor {

    companion object {
        const val LOG_TAG = "InitAccessTokenInterceptor"
        private val loginLock = ReentrantLock()
    }

    /**
     * A null or whitespace-only value under the key accessToken counts as missing.
     */
    fun isAccessTokenMissing(): Boolean = CMSharedPreferences.getString("accessToken").let { it == null || it.isBlank() }
    fun isAnonymousLoginUrl(path: String): Boolean = path.contains("/openapi/music/basic/oauth2/login/anonymous")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originReqUrl = request.url().toString()
        if (!isAnonymousLoginUrl(originReqUrl) && isAccessTokenMissing()) {
            // A thread already holding the lock skips this block; other threads that find no token
            // wait their turn.
            if (loginLock.holdCount == 0) {
                MiniSDKLogUtils.i(LOG_TAG, "Before Lock url:$originReqUrl， thread:${Thread.currentThread().id}")
                loginLock.lock()
                MiniSDKLogUtils.i(LOG_TAG, "Lock Url:$originReqUrl， thread:${Thread.currentThread().id}")
                try {
                    // Checked again after locking. If two threads both saw no token and the first
                    // one's handler stored one, the second finds it present and does not call the
                    // handler.
                    if (isAccessTokenMissing()) {
                        CMNetworkConfig.noAccessTokenHandler?.onNoAccessTokenHandle()
                    }
                } finally {
                    MiniSDKLogUtils.i(LOG_TAG, "Unlock Url:$originReqUrl， thread:${Thread.currentThread().id}")
                    loginLock.unlock()
                }
            }
        }
        return chain.proceed(request)
    }
}
