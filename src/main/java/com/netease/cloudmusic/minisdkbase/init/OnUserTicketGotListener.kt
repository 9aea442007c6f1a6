/*
 * Listener whose callback has an empty default, so overriding is optional.
 */
package com.netease.cloudmusic.minisdkbase.init

import org.json.JSONException

// 事件监听，接收用户Ticket的回调
interface OnUserTicketGotListener {
    @Throws(JSONException::class)
    fun onTicketGot(ticket:String?){}
}
