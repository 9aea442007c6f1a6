/*
 * Collects the string keys and switch-source codes that the playback service code shares, so that
 * every writer and reader of a value uses the same spelling. SWITCH_SOURCE is an annotation kept
 * only in source, and its companion holds the switch-source codes.
 */
package com.netease.cloudmusic.mini.player.service

object PlayServiceConst {
    @Retention(AnnotationRetention.SOURCE)
    annotation class SWITCH_SOURCE{
        /**
         * These are plain Int constants, so nothing stops a value outside 0 to 2 from being passed
         * where one of them is expected.
         */
        companion object {
            const val UNKNOWN = 0
            const val BY_USER = 1
            const val BY_PLAY_END = 2
        }
    }

    /**
     * The key strings mix naming styles, so each one must match character for character wherever
     * it is read.
     */
    const val PLAY_MODE = "playMode"
    const val POSITION = "position"
    const val PLAY_TYPE = "playType"
    const val EXTRA = "extra"
    const val MUSIC_ID = "music_id"
    const val USER_ID = "user_id"
    const val ACTION_SOURCE = "action_source"
    const val TARGET_TO_SEEK = "targetToSeek"
    const val FOR_DLNA = "forDlna"
    const val CONTENT = "content"
    const val FROM_ALL = "fromAll"
    const val PLAY_ACTION = "playaction"
    const val RANDOM_LIST = "random_list"
    const val MUSIC_IDS = "music_ids"
    const val NEED_PLAY = "need_play"
    const val SONG_REFER = "song_refer"
    const val SONG_EXTRA_INFO = "song_extra_info"
    const val PLAY_SONG_ID = "play_song_id"
    const val MUSIC_LIKED = "music_liked"
    const val NEED_PAUSE_FOR_MUSIC_TYPE = "need_pause_for_music_type"
    const val FROM_START_FOREGROUND = "FROM_START_FOREGROUND"
    const val FORCE_REFRESH_SP = "force_refresh_sp"
    const val LISTEN_TOGETHER_NO_NEED_UPLOAD = "listen_together_no_need_upload"
    const val LISTEN_TOGETHER_MODE_INIT = "listen_together_mode_init"
    const val SWITCH_SOURCE_KEY = "switch_source"
    const val SERVICE_START_INFO = "service_start_info"

    const val PLAYER_VOLUME = "player_volume"
}
