/*
 * Holds process-wide SDK state: the application Context, null until attachApplication runs, and an
 * SDKConfig that throws if read before it is assigned.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.content.Context
import com.netease.cloudmusic.minisdkbase.config.SDKConfig

object MiniSDKContext {
    private var mAppContext: Context? = null

    fun attachApplication(context: Context) {
        mAppContext = context
    }

    val appContext: Context?
        get() = mAppContext

    lateinit var sdkConfig: SDKConfig
}
