/*
 * Album metadata where only id is required; the other fields default to empty text or an empty
 * artist list, but may be null.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class Album(
    val id: String,
    val name: String? = "",
    val language: String? = "",
    val coverImgUrl: String? = "",
    val genre: String? = "",
    val artists: List<Artist>? = listOf(),
    val company: String? = "",
    val transName: String? = "",
    val aliaName: String? = "",
    val briefDesc: String? = "",
    val description: String? = ""
)
