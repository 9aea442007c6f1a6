/*
 * Adds listener bookkeeping to a module. Two built-in methods update a count per event, and
 * JSBridgeDispatcher.dispatchEvent asks hasEventListener before it sends this module's events.
 */
package com.netease.cloudmusic.core.jsbridge.rpc.handler.base

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.handler.ModuleHandler
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import java.util.Collections

/**
 * A module with events: the page adds and removes listeners with `_addEventListener` /
 * `_removeEventListener` {event}; the dispatcher hands the module's events to the page only while
 * their listener count is above zero.
 */
abstract class RpcModuleHandler(dispatcher: JSBridgeDispatcher) : ModuleHandler(dispatcher) {
    /** Event name -> number of listeners the page added. */
    protected val mEventListenerMap: MutableMap<String?, Int> = Collections.synchronizedMap(HashMap())

    override fun onInit() {
        // Runs before initHandler, so a subclass that maps the same method names replaces the
        // built-in handlers.
        initListener()
        super.onInit()
    }

    open fun initListener() {
        mHandlerClassMap["_addEventListener"] = AddEventListenerHandler::class.java
        mHandlerClassMap["_removeEventListener"] = RemoveEventListenerHandler::class.java
    }

    protected open fun addEvent(rpcMessage: NativeRpcMessage) {
        // A call without an event changes nothing but is still answered with success.
        val event = rpcMessage.event ?: return
        synchronized(mEventListenerMap) {
            // Example: two adds for "play" leave a count of 2, so after one remove the page is
            // still listening.
            mEventListenerMap[event] = (mEventListenerMap[event] ?: 0) + 1
        }
    }

    protected open fun removeEvent(rpcMessage: NativeRpcMessage) {
        synchronized(mEventListenerMap) {
            val count = mEventListenerMap[rpcMessage.event] ?: return
            // At a count of 1 the key is removed, and hasEventListener reads the missing entry as
            // 0; removing an unknown event does nothing.
            if (count > 1) mEventListenerMap[rpcMessage.event] = count - 1 else mEventListenerMap.remove(rpcMessage.event)
        }
    }

    /**
     * Reads without the outer lock; the synchronized map still makes the single get atomic.
     */
    fun hasEventListener(event: String?): Boolean = (mEventListenerMap[event] ?: 0) > 0

    /**
     * Declared as an inner class so it can reach addEvent; getHandler builds it with this module
     * and the dispatcher.
     */
    inner class AddEventListenerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            addEvent(rpcMessage)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }
    }

    inner class RemoveEventListenerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            removeEvent(rpcMessage)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }
    }
}
