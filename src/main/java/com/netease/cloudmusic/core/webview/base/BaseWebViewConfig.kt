/*
 * Settings the wrapper reads: channel, channelId and extraData label the reports. When
 * dataUploadProxy is null, the wrapper's client skips all monitoring.
 */
package com.netease.cloudmusic.core.webview.base

import com.netease.cloudmusic.core.webview.WebViewPerformanceMonitor

/**
 * What a web container reports its page under, and the monitor that measures it.
 */
open class BaseWebViewConfig {
    var channel: String = ""
    var channelId: String = ""
    var extraData: Map<String, String> = emptyMap()

    /** Also log every step of the page as it happens. */
    var reportRealTime: Boolean = false
    var dataUploadProxy: WebViewPerformanceMonitor? = null
}
