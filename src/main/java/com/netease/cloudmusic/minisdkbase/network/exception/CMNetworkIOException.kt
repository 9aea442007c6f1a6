/*
 * An IOException for network failures, built from a cause or a message, whose printed stack trace
 * is the cause's when one exists.
 */
package com.netease.cloudmusic.minisdkbase.network.exception

import androidx.annotation.Keep
import java.io.IOException

@Keep
class CMNetworkIOException : IOException {

    @Keep
    constructor(cause: Throwable) : super(cause)

    @Keep
    constructor(cause: String) : super(cause)

    override fun printStackTrace() {
        cause?.printStackTrace() ?: super.printStackTrace()
    }

    companion object Defaults {
        private const val serialVersionUID: Long = 4108883799571801101L
    }
}
