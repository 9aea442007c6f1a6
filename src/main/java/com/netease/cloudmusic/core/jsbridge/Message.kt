/*
 * Turns the JSON text the page posts into an immutable call record. parse is the only way in, and
 * it never throws for bad text.
 */
package com.netease.cloudmusic.core.jsbridge

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A call from the page, parsed from the JSON text it posts to the bridge:
 * `{"module","method","params"{…},"seq","objectId"?,"event"?,"action"?,"dataInfo"?[{identifier,contentLength,encodeType}]}`.
 * action 2 (the default) answers through evaluateJavascript, any other value through loadUrl.
 */
class Message(
    val module: String?,
    val method: String?,
    val params: JSONObject?,
    val seq: Long,
    val objectId: String?,
    val event: String?,
    val action: Int,
    val dataInfo: JSONArray?
) {
    companion object {
        const val ACTION_EVALUATE = 2

        /** Null when the text is not a JSON object. */
        @JvmStatic
        fun parse(json: String?): Message? {
            // Null or empty text skips the parser and gives null.
            if (json.isNullOrEmpty()) return null
            return try {
                val o = JSONObject(json)
                // Missing keys take defaults: seq becomes 0 and action becomes ACTION_EVALUATE.
                Message(
                    o.stringOrNull("module"),
                    o.stringOrNull("method"),
                    o.optJSONObject("params"),
                    o.optLong("seq"),
                    o.stringOrNull("objectId"),
                    o.stringOrNull("event"),
                    o.optInt("action", ACTION_EVALUATE),
                    o.optJSONArray("dataInfo")
                )
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * A missing key or a JSON null gives null, and any other value is turned to text, so
         * {"module":5} gives "5".
         */
        private fun JSONObject.stringOrNull(name: String): String? =
            opt(name)?.takeIf { it != JSONObject.NULL }?.toString()
    }
}
