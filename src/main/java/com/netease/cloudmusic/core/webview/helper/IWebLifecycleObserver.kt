/*
 * Gets the new state together with the loaded and ended times.
 */
package com.netease.cloudmusic.core.webview.helper

/**
 * Told each time the monitored page's state changes.
 */
interface IWebLifecycleObserver {
    fun onLifecycleChange(state: Int, loadedAt: Long, endedAt: Long)
}
