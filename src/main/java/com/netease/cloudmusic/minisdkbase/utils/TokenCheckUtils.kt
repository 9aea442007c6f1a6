/*
 * Compares the stored key_expire_time, in epoch milliseconds, with the current clock to say
 * whether the token has expired or is within its last day.
 */
package com.netease.cloudmusic.minisdkbase.utils

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object TokenCheckUtils {
    /**
     * 过期时间，判断为1天
     */
    private const val ACCESS_TOKEN_EXPIRE_TIME: Int = 24 * 60 * 60 * 1000

    private const val TAG = "DateCheckUtils"

    fun isTokenExpire(): Boolean {
        val expireTime =
            CMSharedPreferences.getLong("key_expire_time", 0L)
        val systemTime = System.currentTimeMillis()
        MiniSDKLogUtils.i(
            TAG,
            "refreshToken expireTime = $expireTime, systemTime = $systemTime"
        )
        // With nothing stored, the default 0 is below the clock, so a missing time counts as
        // expired.
        return expireTime < systemTime
    }

    fun isTokenExpireBefore(): Boolean {
        val expireTime =
            CMSharedPreferences.getLong("key_expire_time", 0L)
        val preExpireTime = expireTime - ACCESS_TOKEN_EXPIRE_TIME
        val tokenTime = System.currentTimeMillis()
        MiniSDKLogUtils.i(
            TAG,
            "refreshToken preExpireTime = $preExpireTime, expireTime = $expireTime, systemTime = $tokenTime"
        )
        // Half-open window of 86,400,000 ms before expiry: with expireTime T, true for now in [T -
        // 86,400,000, T), false once expired.
        return preExpireTime <= tokenTime && tokenTime < expireTime
    }
}
