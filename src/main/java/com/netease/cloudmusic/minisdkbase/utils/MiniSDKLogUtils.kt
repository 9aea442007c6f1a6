/*
 * Wraps android.util.Log so every message goes out under the single tag MiniSDKLog, with the
 * caller's tag put in brackets at the front of the text. Each level has its own switch, on by
 * default, and each logging method checks its switch before calling Log, so a disabled level
 * writes nothing. The switches are plain fields changed through the enable methods.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.content.Context
import android.util.Log

/**
 * MiniSDK 日志打印方法
 */
object MiniSDKLogUtils {

    const val TAG = "MiniSDKLog"

    /**
     * 是否打印Debug级别日志,默认开启
     */
    private var enableDebug: Boolean = true

    /**
     * 是否打印Warn级别日志,默认开启
     */
    private var enableWarn: Boolean = true

    /**
     * 是否打印Info级别日志,默认开启
     */
    private var enableInfo: Boolean = true

    /**
     * 是否打印Error 级别日志,默认开启
     */
    private var enableError: Boolean = true

    /**
     * 打印 Debug 级别日志
     */
    fun d(tag: String, msg: String, tr: Throwable? = null) {
        if (enableDebug) {
            // For tag Player and msg start, Logcat shows tag MiniSDKLog and the text [Player]
            // start.
            Log.d(TAG, "[$tag] $msg", tr)
        }
    }

    /**
     * 打印 Warn 级别日志
     */
    fun w(tag: String, msg: String, tr: Throwable? = null) {
        if (enableWarn) {
            Log.w(TAG, "[$tag] $msg", tr)
        }
    }

    /**
     * 打印 Info 级别日志
     */
    fun i(tag: String, msg: String, tr: Throwable? = null) {
        if (enableInfo) {
            Log.i(TAG, "[$tag] $msg", tr)
        }
    }

    /**
     * 打印 Error 级别日志
     */
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (enableError) {
            Log.e(TAG, "[$tag] $msg", tr)
        }
    }

    // 辅助方法
    /**
     * 开启对应级别消息的打印
     *
     * @param enable
     */
    fun enableDebug(enable: Boolean) {
        enableDebug = enable
    }

    fun enableWarn(enable: Boolean) {
        enableWarn = enable
    }

    fun enableInfo(enable: Boolean) {
        enableInfo = enable
    }

    fun enableError(enable: Boolean) {
        enableError = enable
    }

    /**
     * Only the Debug and Info switches change here; Warn and Error keep whatever was set through
     * their own methods.
     */
    fun enableLog(enable: Boolean) {
        enableDebug(enable)
        enableInfo(enable)
    }

    /**
     * 获取 SDK 版本，未绑定 Context 时返回 "unknown"
     */
    private fun getSDKVersion(): String {
        val appContext: Context? = MiniSDKContext.appContext
        return if (appContext != null) MiniSdkVersionUtils.getSdkVersion(appContext) else "unknown"
    }
}
