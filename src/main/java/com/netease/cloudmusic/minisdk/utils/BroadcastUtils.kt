/*
 * Sends two broadcasts through the SDK's application context: a throttled edge-tap action, and a
 * login-refresh action that carries the token as JSON and a scene code and is limited to the app's
 * own package. Nothing is sent while no context is set.
 */
package com.netease.cloudmusic.minisdk.utils

import android.content.Context
import android.content.Intent
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext

internal object BroadcastUtils {

    private const val ACTION_EDGE_TOUCH = "com.miniplayer.edgeDidTap"

    private const val ACTION_REFRESH_LOGIN = "com.miniplayer.refreshLoginInfo"

    private const val CLICK_INTERVAL = 1000

    private var lastClickTime: Long = 0

    fun sendEdgeTouchBroadcast() {
        // Sends only if more than 1000 ms passed since the previous call, and the time is updated
        // on every call, so calls at 0, 800 and 1700 ms send only the first.
        if (System.currentTimeMillis() - lastClickTime > CLICK_INTERVAL) {
            val intent = Intent()
            intent.action = ACTION_EDGE_TOUCH
            MiniSDKContext.appContext?.sendBroadcast(intent)
        }
        lastClickTime = System.currentTimeMillis()
    }

    fun sendRefreshLoginBroadcast(loginInfo: AccessToken?, scene: Int) {
        val intent = Intent()
        intent.action = ACTION_REFRESH_LOGIN
        intent.putExtra("loginInfo", loginInfo?.toJson())
        intent.putExtra("scene", scene)
        MiniSDKContext.appContext?.let { context ->
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }
}
