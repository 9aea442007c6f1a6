/*
 * Declares activity-result handling that receives the JS bridge dispatcher and returns a Boolean.
 */
package com.netease.cloudmusic.core.webview.base.delivery

import android.content.Intent

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher

interface IDelivery {
    fun onActivityResult(dispatcher: JSBridgeDispatcher, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
