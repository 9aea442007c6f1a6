/*
 * Gates Android log output behind one switch and a shared default tag that the tag-less overloads
 * use. Logging stays off until setEnabled or configure turns it on, and null messages are dropped
 * either way.
 */
package com.netease.cloudmusic.minisdkbase.network.interceptor

import android.util.Log

object HttpLogger {
    var logTag: String = "MiniSDK_OKHttp"
    private var enabled = false

    fun debug(msg: String?) {
        debug(logTag, msg)
    }

    fun info(msg: String?) {
        info(logTag, msg)
    }

    fun verbose(msg: String?) {
        verbose(logTag, msg)
    }

    fun warn(msg: String?) {
        warn(logTag, msg)
    }

    fun setEnabled(isEnable: Boolean) {
        // Keeps the current tag and only flips the switch.
        configure(logTag, isEnable)
    }

    fun info(tag: String?, msg: String?) {
        if (msg == null) return
        if (enabled) {
            Log.i(tag, msg)
        }
    }

    fun verbose(tag: String?, msg: String?) {
        if (msg == null) return
        if (enabled) {
            Log.v(tag, msg)
        }
    }

    fun warn(tag: String?, msg: String?) {
        if (msg == null) return
        if (enabled) {
            Log.w(tag, msg)
        }
    }

    fun configure(logTag: String, isEnable: Boolean) {
        // Changes the tag for all later tag-less calls.
        this.logTag = logTag
        this.enabled = isEnable
    }

    fun debug(tag: String?, msg: String?) {
        if (msg == null) return
        if (enabled) {
            Log.d(tag, msg)
        }
    }

    /**
     * Prints even when logging is switched off.
     */
    fun printThrowable(t: Throwable) {
        t.printStackTrace()
    }
}
