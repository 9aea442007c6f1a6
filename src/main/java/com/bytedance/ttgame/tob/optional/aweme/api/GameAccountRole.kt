package com.bytedance.ttgame.tob.optional.aweme.api

import com.google.gson.annotations.SerializedName

/**
 * A game role to report: which role, on which server. extra is free data of the game, sent as its
 * string form.
 */
data class GameAccountRole(
    @SerializedName("role_id") val roleId: String? = null,
    @SerializedName("role_name") val roleName: String? = null,
    @SerializedName("server_id") val serverId: String? = null,
    @SerializedName("server_name") val serverName: String? = null,
    val extra: Any? = null,
)
