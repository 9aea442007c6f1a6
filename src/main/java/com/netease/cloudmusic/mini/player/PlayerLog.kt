/*
 * Static helpers that prefix every tag with MiniPlayer_ and pick the level by the kind of event.
 * Normal goes to debug, abnormal to warn, break to error, and procedure and stage both go to info.
 * The info kinds can append an extra map built with keyVals; with an odd count, keyVals maps the
 * last key to null.
 */
package com.netease.cloudmusic.mini.player

import android.util.Log

/**
 * The player's log, over android.util.Log, one level a kind of event.
 */
class PlayerLog {
    companion object {
        private const val PREFIX = "MiniPlayer_"

        @JvmStatic
        fun logNormal(tag: String, msg: String) {
            Log.d(PREFIX + tag, msg)
        }

        @JvmStatic
        fun logAbnormal(tag: String, msg: String) {
            Log.w(PREFIX + tag, msg)
        }

        @JvmStatic
        fun logBreak(tag: String, msg: String) {
            Log.e(PREFIX + tag, msg)
        }

        @JvmStatic
        @JvmOverloads
        fun logProcedure(tag: String, msg: String, extra: Map<String, Any?>? = null) {
            Log.i(PREFIX + tag, withExtra(msg, extra))
        }

        @JvmStatic
        @JvmOverloads
        fun logStage(tag: String, msg: String, extra: Map<String, Any?>? = null) {
            Log.i(PREFIX + tag, withExtra(msg, extra))
        }

        /**
         * Pairs keys and values: keyVals("state", 3, "id", "1") gives {state=3, id=1}.
         */
        @JvmStatic
        fun keyVals(vararg keyVals: Any?): Map<String, Any?> =
            keyVals.toList().chunked(2).associate { it[0].toString() to it.getOrNull(1) }

        /**
         * A null or empty extra leaves msg bare; otherwise the map's toString follows after a
         * space, e.g. "start {state=3}".
         */
        private fun withExtra(msg: String, extra: Map<String, Any?>?): String =
            if (extra.isNullOrEmpty()) msg else "$msg $extra"
    }
}
