/*
 * Shared network limits and URL scheme names; TIMEOUT_MILLIS is 10,000 ms.
 */
package com.netease.cloudmusic.minisdkbase

class NetConstants {
    companion object {
        const val MAX_CONCURRENT: Int = 50
        const val TIMEOUT_MILLIS: Long = 1000 * 10
        const val HTTP_SCHEME: String = "http"
        const val HTTPS_SCHEME: String = "https"
    }
}
