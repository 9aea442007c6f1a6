/*
 * Holds the process-wide OkHttp client for the SDK and the hooks its network layer reads. The
 * client is built once, when the object is first used. configBuilder sets up a dispatcher backed
 * by a cached KThreadPool, timeouts, the CMCookieStore cookie jar, the allowed connection specs
 * and the interceptor chain. configOKHttpClient then raises the per-host request limit on the
 * finished client. The client and the two handler fields are plain mutable properties, so callers
 * can replace them at any time.
 */
package com.netease.cloudmusic.minisdkbase.network.config

import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.internal.Util
import com.netease.cloudmusic.minisdkbase.AccessTokenRefreshInterceptor
import com.netease.cloudmusic.minisdkbase.immutableListOf
import com.netease.cloudmusic.minisdkbase.InitAccessTokenInterceptor
import com.netease.cloudmusic.minisdkbase.HeaderInterceptor
import com.netease.cloudmusic.minisdkbase.network.interceptor.HttpLoggingInterceptor
import com.netease.cloudmusic.minisdkbase.network.interceptor.IAccessTokenRefreshHandler
import com.netease.cloudmusic.minisdkbase.network.interceptor.INoAccessTokenHandler

import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

object CMNetworkConfig {
    var okHttpClient: OkHttpClient = configOKHttpClient()
    var noAccessTokenHandler: INoAccessTokenHandler? = null
    var accessTokenRefreshHandler: IAccessTokenRefreshHandler? = null
    var openLog = false

    private fun configBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        // The dispatcher gets non-daemon threads with this name, run by a cached pool that has
        // zero core threads, no practical maximum and a 60 s idle timeout.
        val threadFactory: ThreadFactory = Util.threadFactory("OkHttp Dispatcher", false)
        builder.dispatcher(Dispatcher(KThreadPool.createCachedPool(threadFactory)))
        // Read, write and connect timeouts are each 10 000 ms, which is 10 s.
        builder.readTimeout(10000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(10000, TimeUnit.MILLISECONDS)
        builder.connectTimeout(10000, TimeUnit.MILLISECONDS)
        builder.cookieJar(CMCookieStore)
        builder.connectionSpecs(
            immutableListOf(
                ConnectionSpec.MODERN_TLS,
                ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT
            )
        )
        // OkHttp runs application interceptors in the order they are added, so the logging
        // interceptor, when present, sees each request after these three have handled it.
        builder.addInterceptor(InitAccessTokenInterceptor())
        builder.addInterceptor(AccessTokenRefreshInterceptor())
        builder.addInterceptor(HeaderInterceptor())
        // openLog is read only here, while this builder is assembled.
        if (openLog) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            builder.addInterceptor(interceptor)
        }
        return builder
    }

    private fun configOKHttpClient(): OkHttpClient {
        val httpClient = configBuilder().build()
        // This is set on the built client's dispatcher and caps concurrent calls to any one host
        // at 20. Total concurrency still follows the dispatcher's own overall maximum.
        httpClient.dispatcher().maxRequestsPerHost = 20
        return httpClient
    }
}
