/*
 * Wraps the plain handle call into a NativeRpcMessage for subclasses.
 */
package com.netease.cloudmusic.core.jsbridge.rpc.handler.base

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.handler.InnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import org.json.JSONObject

/**
 * An inner handler that takes the call as a NativeRpcMessage; its event is the params' "event".
 */
abstract class RpcInnerHandler(dispatcher: JSBridgeDispatcher) : InnerHandler(dispatcher) {
    abstract fun handleInner(rpcMessage: NativeRpcMessage)

    override fun handle(params: JSONObject?, seq: Long, objectId: String?) {
        val p = params ?: JSONObject()
        // A missing or empty "event" becomes null; the dispatcher copies the call's event into the
        // params before handle runs.
        val event = p.optString("event").takeIf { it.isNotEmpty() }
        // The names come from ModuleHandler.getHandler, which set them when it built this handler.
        handleInner(NativeRpcMessage(moduleName, methodName, event, p, seq, objectId))
    }
}
