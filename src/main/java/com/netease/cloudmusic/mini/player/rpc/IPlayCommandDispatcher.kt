/*
 * Takes one callback per play service message, carrying the message's what, two int args and an
 * optional object.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.content.Context

/**
 * Hears every message the play service sends to this process, on the main thread.
 */
interface IPlayCommandDispatcher {
    fun dispatchPlayCommand(context: Context, what: Int, arg1: Int, arg2: Int, obj: Any?)
}
