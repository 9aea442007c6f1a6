/*
 * A process-wide flag, on by default, that isEnabled reads.
 */
package com.netease.cloudmusic.core.webcache

/**
 * Whether the WebView asks the cache before the network.
 */
object WebCacheSwitch {
    @Volatile
    var enabled = true

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
