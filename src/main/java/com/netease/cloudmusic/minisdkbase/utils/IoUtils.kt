/*
 * Closes a stream if present, printing an IOException instead of throwing; null does nothing.
 */
package com.netease.cloudmusic.minisdkbase.utils

import java.io.Closeable
import java.io.IOException

object IoUtils {
    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
