/*
 * Turns the two page events that the monitor script emits into calls on the monitor. The WebView
 * calls emit on its own background bridge thread, not on the main thread.
 */
package com.netease.cloudmusic.core.webview

import android.webkit.JavascriptInterface

/**
 * window.MonitorBridge: the monitor script reports the page's DOMContentLoaded and load here.
 */
class JsBridge(private val monitor: WebViewPerformanceMonitor) {
    @JavascriptInterface
    fun emit(event: String) {
        // Any other event name matches no branch and is ignored.
        when (event) {
            "DOMContentLoaded" -> monitor.postDomReady()
            "load" -> monitor.postLoad()
        }
    }
}
