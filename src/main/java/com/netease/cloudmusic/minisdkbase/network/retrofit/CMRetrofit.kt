/*
 * Exposes one Retrofit instance: every read of retrofit returns RELEASE, which is created on first
 * access and then reused.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

import retrofit2.Retrofit

/**
 * Retrofit wrapper
 **/
object CMRetrofit {

    private const val TAG = "CMRetrofit"

    val retrofit: Retrofit
        get() = getRetrofitWithUrl()

    private val RELEASE by lazy {
        CMRetrofitRelease()
    }

    private fun getRetrofitWithUrl(baseUrl: String? = null): Retrofit {
        return RELEASE
    }
}
