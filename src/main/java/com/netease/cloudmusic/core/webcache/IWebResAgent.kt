/*
 * The web-resource cache as the WebView side sees it: set up once, then asked for URL responses,
 * package ids and rows, preloads and single loads.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.webkit.WebResourceResponse
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

interface IWebResAgent {
    fun init(context: Context, config: WebResConfig, mainProcess: Boolean, urlResIdMap: Map<String, String>)

    fun intercept(): Boolean

    fun getAllResId(): Set<String>

    fun getRes(url: String?): WebResourceResponse?

    fun getResInfoById(resId: String): WebResInfo?

    fun preload()

    fun loadRes(resId: String, versionCode: String?, listener: LoadResListener)
}
