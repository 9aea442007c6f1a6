/*
 * Two things the bridge needs from a page host: its web type, checked on every call, and the
 * delivery of replies and events.
 */
package com.netease.cloudmusic.core.rpc.webcontainer.base

import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult

/**
 * A page container the bridge answers through.
 */
interface IWebContainer {
    fun getWebType(): WebType

    /**
     * Hands a reply or event to the page; action 2 runs it with evaluateJavascript, any other
     * value loads it as a javascript: URL.
     */
    fun callbackWithAction(action: Int, result: NativeRpcResult)
}
