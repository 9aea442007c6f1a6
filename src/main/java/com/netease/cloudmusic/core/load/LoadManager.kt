/*
 * Holds the application and the download settings for the whole process.
 */
package com.netease.cloudmusic.core.load

import android.app.Application
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The download engine: one plain HTTP client (not the signed open-API one) built from the config
 * given at initialize, or from the defaults before that.
 */
object LoadManager {
    var application: Application? = null
        private set

    @Volatile
    private var config = LoadConfig.Builder().build()

    /**
     * Built on first use with the config of that moment, so initialize must run before anything
     * reads client; otherwise the timeouts stay at 30 000 ms.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(config.timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(config.timeoutMillis, TimeUnit.MILLISECONDS)
            .build()
    }

    @JvmStatic
    fun initialize(application: Application, config: LoadConfig) {
        this.application = application
        this.config = config
    }
}
