/*
 * Builds the release Retrofit on CMNetworkConfig's client with Gson conversion; the system
 * property, when set, replaces the built-in base URL.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The system property that points the SDK at another open-API host.
 */
const val BASE_URL_PROPERTY = "minisdk.baseUrl"

private const val BASE_URL = "https://mp.portal.example/"

/**
 * Retrofit rejects a base URL not ending in "/", so the property's value must end with one.
 */
fun CMRetrofitRelease(): Retrofit = Retrofit.Builder()
    .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL)
    .client(CMNetworkConfig.okHttpClient)
    .addConverterFactory(GsonConverterFactory.create())
    .build()
