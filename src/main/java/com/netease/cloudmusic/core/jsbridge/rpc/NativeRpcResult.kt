/*
 * Holds one answer or event for the page: the seq and objectId that match it to a call, the module
 * and event it belongs to, and whether the page's callback stays alive. The factories differ only
 * in which of errString and resultString they fill, and each fills exactly one.
 */
package com.netease.cloudmusic.core.jsbridge.rpc

import org.json.JSONObject

/**
 * A reply or event for the page: `MNBCallback(seq, err, result, ext)` gets compatData's errString
 * and resultString as they are, so both are JSON text (or null).
 */
class NativeRpcResult private constructor(
    val seq: Long,
    val objectId: String?,
    private val moduleName: String?,
    private val eventName: String?,
    private val live: Boolean,
    val compatData: CompatData
) {
    class CompatData(val errString: String?, val resultString: String?)

    /** True for an event: the page keeps its callback for more. */
    fun keepLive(): Boolean = live

    fun getModule(): String? = moduleName

    fun getEvent(): String? = eventName

    companion object {
        /**
         * The result is the empty object {}.
         */
        @JvmStatic
        fun configSuccess(msg: NativeRpcMessage): NativeRpcResult = configSuccess(msg, JSONObject())

        @JvmStatic
        fun configSuccess(msg: NativeRpcMessage, data: JSONObject): NativeRpcResult =
            NativeRpcResult(msg.seq, msg.objectId, msg.module, msg.event, false, CompatData(null, data.toString()))

        /**
         * The error carries the module and event of msg, so the page can match it just like a
         * success.
         */
        @JvmStatic
        fun configError(msg: NativeRpcMessage, code: Int): NativeRpcResult =
            NativeRpcResult(msg.seq, msg.objectId, msg.module, msg.event, false, CompatData(codeJson(code), null))

        /** A success carrying only a code, `{"code":code}`. */
        @JvmStatic
        fun configCode(code: Int, seq: Long, objectId: String?): NativeRpcResult =
            NativeRpcResult(seq, objectId, null, null, false, CompatData(null, codeJson(code)))

        /**
         * The dispatcher uses this for its 400 to 500 codes; module and event stay null because no
         * message is at hand.
         */
        @JvmStatic
        fun configError(code: Int, seq: Long, objectId: String?): NativeRpcResult =
            NativeRpcResult(seq, objectId, null, null, false, CompatData(codeJson(code), null))

        /** An event: its params are the result, keepLive is true. */
        @JvmStatic
        fun configEvent(msg: NativeRpcMessage): NativeRpcResult =
            NativeRpcResult(msg.seq, msg.objectId, msg.module, msg.event, true, CompatData(null, msg.params.toString()))

        /**
         * Example: code 404 gives the text {"code":404}.
         */
        private fun codeJson(code: Int) = JSONObject().put("code", code).toString()
    }
}
