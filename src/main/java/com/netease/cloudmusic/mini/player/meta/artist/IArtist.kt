/*
 * Exposes an artist's id and name as read-only properties of a serializable type.
 */
package com.netease.cloudmusic.mini.player.meta.artist

import java.io.Serializable

/**
 * An artist of a song. Implementations travel inside MusicInfo, so they must be Serializable.
 */
interface IArtist : Serializable {
    val id: String
    val name: String
}
