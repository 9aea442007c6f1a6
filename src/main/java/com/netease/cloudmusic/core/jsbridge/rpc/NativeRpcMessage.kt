/*
 * Carries a call into a handler or an event out to the page; configEvent builds events with seq 0
 * and no objectId or method.
 */
package com.netease.cloudmusic.core.jsbridge.rpc

import org.json.JSONException
import org.json.JSONObject

/**
 * A call as a module's inner handler sees it, or an event on its way to the page.
 */
class NativeRpcMessage(
    val module: String?,
    val method: String?,
    val event: String?,
    var params: JSONObject,
    val seq: Long,
    val objectId: String?
) {
    companion object {
        /**
         * An event of module; data that is a JSON object becomes the params, other non-empty
         * text goes under "data".
         */
        @JvmStatic
        fun configEvent(module: String?, event: String?, data: String?): NativeRpcMessage {
            // Example: "abc" or "[1]" fails to parse and becomes {"data":"abc"} or {"data":"[1]"};
            // null or empty data gives {}.
            val params = if (data.isNullOrEmpty()) JSONObject() else try {
                JSONObject(data)
            } catch (e: JSONException) {
                JSONObject().put("data", data)
            }
            return NativeRpcMessage(module, null, event, params, 0L, null)
        }
    }
}
