/*
 * Receives the SDK setup outcome, success or an ERROR, and requests for the game's user ticket.
 */
package com.netease.cloudmusic.minisdkbase.init

import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR

// SDK 初始化结果回调
interface SDKInitCallback {
    fun onSuccess()

    fun onError(error: ERROR)

    /**
     * The page asks for the game's user ticket; the host answers through the listener.
     */
    fun onUserTicketRequired(listener: OnUserTicketGotListener)
}
