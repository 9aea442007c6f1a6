/*
 * Passes events between pages as broadcasts inside the app. _addEventListener leads to addEvent,
 * which registers a BroadcastReceiver filtered on the event name and raises that name's count in
 * mEventListenerMap. post sends a package-restricted broadcast carrying the page's params. Each
 * receiver turns a matching broadcast back into a dispatcher event. release unregisters the
 * receivers it created.
 */
package com.netease.cloudmusic.core.jsbridge.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import org.json.JSONObject

/**
 * 主要用于页面之间通信
 */
open class EventHandler(dispatcher: JSBridgeDispatcher) : RpcModuleHandler(dispatcher) {
    /**
     * Holds every receiver this handler registers, so that release can unregister each one.
     */
    private val mReceiversList: MutableList<BroadcastReceiver>
    /**
     * Read once at construction; when it is null, no receiver is registered or unregistered.
     */
    private val context: Context?

    companion object {
        const val PARAMS = "params"
    }

    init {
        mReceiversList = ArrayList()
        context = MiniSDKContext.appContext
    }

    /**
     * Each receiver is bound to the message that created it, so every broadcast it gets is
     * forwarded with that message's module and event.
     */
    private fun createReceiver(rpcMessage: NativeRpcMessage): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var data = intent.getStringExtra(PARAMS)
                // When the params extra is missing or empty, every extra is collected into a JSON
                // object instead: extras {a=1} give data {"a":1}. With no extras, data stays as it
                // was received.
                if (TextUtils.isEmpty(data)) {
                    val extrasJson = JSONObject()
                    val extras = intent.extras
                    if (extras != null) {
                        val keyIter: Iterator<String> = extras.keySet().iterator()
                        while (keyIter.hasNext()) {
                            val key = keyIter.next()
                            val value = intent.extras?.get(key)
                            extrasJson.put(key, value)
                        }
                    }
                    if (extrasJson.length() > 0) {
                        data = extrasJson.toString()
                    }
                }
                mDispatcher.dispatchEvent(NativeRpcMessage.configEvent(rpcMessage.module, rpcMessage.event, data))
            }
        }
    }

    private fun getEventAction(rpcMessage: NativeRpcMessage): String? {
        return rpcMessage.event
    }

    private fun registerAction(rpcMessage: NativeRpcMessage) {
        // The also block runs before the negation. With no activity the method returns without
        // registering, yet addEvent still raises the listener count afterwards.
        if (!hasEventListener(rpcMessage.event).also {
                // 如果在Activity下，才用broadcast
                if (mDispatcher.activity == null) {
                    return
                }
            }) {
            // The event name serves as the broadcast action, so a post whose name param equals
            // this event reaches the receiver.
            val intentFilter = IntentFilter(getEventAction(rpcMessage))
            val receiver: BroadcastReceiver = createReceiver(rpcMessage)
            mReceiversList.add(receiver)
            // From API 33 the receiver is registered as not exported, so it accepts broadcasts
            // only from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context?.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context?.registerReceiver(receiver, intentFilter)
            }
        }
    }

    public override fun addEvent(rpcMessage: NativeRpcMessage) {
        if (!TextUtils.isEmpty(rpcMessage.event)) {
            registerAction(rpcMessage)
            // A missing entry counts as 0, so the first addEvent for an event stores 1 and the
            // second stores 2.
            val count = (if (mEventListenerMap.get(rpcMessage.event) == null)  0 else mEventListenerMap.get(rpcMessage.event))
            if (count != null) {
                mEventListenerMap.put(rpcMessage.event, count + 1)
            }
        }
    }

    fun getContext(): Context? {
        return context
    }

    override fun initHandler() {
        mHandlerClassMap.put("post", EventPostHandler::class.java)
    }

    override fun initListener() {
        super.initListener()
        mHandlerClassMap.put("_addEventListener", EventOnHandler::class.java)
        mHandlerClassMap.put("_removeEventListener", EventOffHandler::class.java)
    }

    override fun release() {
        super.release()
        // Each unregister is wrapped on its own, so one failure does not stop the rest.
        if (context != null) {
            for (receiver in mReceiversList) {
                runCatching {
                    context?.unregisterReceiver(receiver)
                }.onFailure {
                    it.printStackTrace()
                }
            }
        }
    }

    override fun supportWebType(webType: WebType): Boolean {
        return webType == WebType.H5
    }

    inner class EventOnHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            addEvent(rpcMessage)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class EventOffHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // removeEvent is inherited from the base class, and the page is answered with success
            // either way.
            removeEvent(rpcMessage)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    class EventPostHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // name becomes the broadcast action and params becomes the PARAMS extra, which
            // receivers from createReceiver read first.
            val action = rpcMessage.params.optString("name")
            val data = rpcMessage.params.optString("params")
            val intent = Intent(action)
            intent.putExtra(PARAMS, data)
            val appContext = MiniSDKContext.appContext
            if (appContext != null) {
                // Restricting the Intent to this app's package keeps the broadcast inside the app.
                // Without an app context nothing is sent, but success is still returned.
                intent.setPackage(appContext.packageName)
                appContext.sendBroadcast(intent)
            }
            // 发送完事件，就直接返回
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }


}
