/*
 * Writes login state to CMSharedPreferences under four keys shared by both writers; only a user
 * login also broadcasts the new token with its scene.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdk.utils.BroadcastUtils
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils

private const val LOG_TAG = "LoginSp"

/**
 * Stores a user login (refresh, or the page's login) where LoginUtils and TokenCheckUtils read it
 * and tells the page. The expiry is kept in epoch ms.
 */
fun saveSpByLogin(token: AccessToken, scene: Int) {
    MiniSDKLogUtils.i(LOG_TAG, "saveSpByLogin, scene : $scene")
    // A null token removes the key rather than storing null.
    CMSharedPreferences.putString("accessToken", token.accessToken)
    CMSharedPreferences.putString("key_refresh_token", token.refreshToken)
    // Seconds to ms: an expiredTime of 3600 stores 3600000.
    CMSharedPreferences.putLong("key_expire_time", token.expiredTime * 1000)
    CMSharedPreferences.putBoolean("key_has_login", true)
    BroadcastUtils.sendRefreshLoginBroadcast(token, scene)
}

/**
 * Stores an anonymous token; a user's refresh token and expiry no longer apply.
 */
fun saveSpByAnonymousLogin(accessToken: String?, scene: Int) {
    MiniSDKLogUtils.i(LOG_TAG, "saveSpByAnonymousLogin, scene : $scene")
    CMSharedPreferences.putString("accessToken", accessToken)
    // The user's refresh token is removed, not blanked.
    CMSharedPreferences.putString("key_refresh_token", null)
    CMSharedPreferences.putLong("key_expire_time", 0L)
    // No broadcast follows, unlike saveSpByLogin.
    CMSharedPreferences.putBoolean("key_has_login", false)
}
