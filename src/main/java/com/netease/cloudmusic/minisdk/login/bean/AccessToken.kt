package com.netease.cloudmusic.minisdk.login.bean

/**
 * A user's tokens, from the refresh answer or the page's login. expiredTime is in epoch seconds.
 */
data class AccessToken(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiredTime: Long = 0
)
