/*
 * Fetches the user's details from the server and passes them to Session, which stores them and
 * notifies its listeners. It then broadcasts the stored profile JSON to receivers in this app's
 * own package.
 */
package com.netease.cloudmusic.minisdkbase.user

import android.content.Intent
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.user.bean.UserApi
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext

object ProfileHelper {

    private const val ACTION_REFRESH_USER = "com.miniplayer.refreshUserInfo"

    /**
     * Any failure, network errors included, is printed and swallowed. A response with null data
     * leaves Session untouched and sends no broadcast.
     */
    suspend fun refreshUserData() {
        try {
            val userApi = CMRetrofit.retrofit.create(UserApi::class.java)
            val response = userApi.fetchUserDetail()
            response.data?.let {
                Session.updateProfile(it)
                sendRefreshUserInfoBroadcast()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun sendRefreshUserInfoBroadcast() {
        val context = MiniSDKContext.appContext ?: return
        val intent = Intent()
        intent.action = ACTION_REFRESH_USER
        intent.setPackage(context.packageName)
        // The extra is read back from storage, so it carries the JSON that Session.updateProfile
        // has just saved under the same key.
        intent.putExtra("userInfo", CMSharedPreferences.getString(Session.KEY_PROFILE))
        context.sendBroadcast(intent)
    }

}
