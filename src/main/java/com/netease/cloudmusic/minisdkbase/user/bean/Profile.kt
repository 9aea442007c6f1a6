/*
 * A user's id and VIP grants, each grant a type with its expiry.
 */
package com.netease.cloudmusic.minisdkbase.user.bean

/**
 * The logged-in user, with the VIP grants Session checks.
 */
data class Profile(
    val id: String? = null,
    val vipDetail: List<VipDetail>? = null
) {
    data class VipDetail(val type: Int = 0, val expireTime: Long = 0)
}
