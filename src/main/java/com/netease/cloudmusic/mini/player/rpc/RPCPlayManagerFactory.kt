/*
 * Creates the single RPCPlayManager on first init, registers it once as a dispatcher with
 * GlobalPlayConnectionInfoManager, and adds each caller's callback to it.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager

/**
 * Hands out the one RPCPlayManager, registered once to hear the play service.
 */
object RPCPlayManagerFactory {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still build and register
     * one manager.
     */
    private val manager: RPCPlayManager by lazy {
        RPCPlayManager().also { GlobalPlayConnectionInfoManager.getInstance().addDispatcher(it) }
    }

    fun init(callback: PlayEventCallback): RPCPlayManager = manager.also { it.addPlayEventCallback(callback) }
}
