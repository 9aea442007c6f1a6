/*
 * Builds JSONObjects from flat key, value argument lists.
 */
package com.netease.cloudmusic.core.jsbridge.rpc

import org.json.JSONObject

object NativeRpcUtils {
    /** A JSONObject of key/value pairs; a null value leaves its key out. */
    @JvmStatic
    fun json(vararg kv: Any?): JSONObject {
        val o = JSONObject()
        // An odd last key is skipped: three arguments run only i = 0.
        for (i in 0 until kv.size - 1 step 2) {
            o.put(kv[i].toString(), kv[i + 1])
        }
        return o
    }
}
