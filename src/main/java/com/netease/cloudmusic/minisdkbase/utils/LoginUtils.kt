/*
 * Derives login state from stored preferences: a non-blank accessToken means logged in, and the
 * key_has_login flag then splits that into a user login or an anonymous one.
 */
package com.netease.cloudmusic.minisdkbase.utils

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object LoginUtils {

    /**
     * 判断是否有云音乐登录的token
     */
    fun isLogin() =
        CMSharedPreferences.getString("accessToken")
            .isNullOrBlank().not()

    /**
     * 判断是否模拟登录
     */
    fun isAnonymousLogin() =
        isLogin() &&
                !CMSharedPreferences.getBoolean("key_has_login")


    /**
     * 判断是否用户登录
     */
    fun isUserLogin() =
        isLogin() &&
                CMSharedPreferences.getBoolean("key_has_login")
}
