/*
 * Keeps the ids of liked songs as keys in one preference file. Each value is empty, so only
 * whether a key is present counts.
 */
package com.netease.cloudmusic.minisdkbase.song

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

// Name of the preference file that holds the ids of liked songs
const val STAR_MUSIC_IDS_KEY = "star_music_ids"

fun addToFavorite(musicId: String) {
    // The value is an empty string, because isInFavoriteList checks only whether the key exists.
    CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).edit().putString(musicId, "").apply()
}

fun removeFromFavorite(musicId: String) {
    CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).edit().remove(musicId).apply()
}

fun isInFavoriteList(musicId: String) =
    CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).contains(musicId)

fun clearFavoriteList() {
    // apply() writes asynchronously. It removes every stored id at once.
    CMSharedPreferences.getMainPreference(STAR_MUSIC_IDS_KEY).edit().clear().apply()
}
