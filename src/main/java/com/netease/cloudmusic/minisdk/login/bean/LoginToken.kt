package com.netease.cloudmusic.minisdk.login.bean

/**
 * The anonymous login's answer.
 */
data class LoginToken(val accessToken: String? = null)
