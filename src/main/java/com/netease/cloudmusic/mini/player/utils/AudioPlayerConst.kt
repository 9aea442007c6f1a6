/*
 * Groups the string tags that name kinds of music info, such as MUSIC and PROGRAM.
 */
package com.netease.cloudmusic.mini.player.utils

object AudioPlayerConst {
    object MusicInfoType {
        const val MUSIC = "MUSIC"
        const val MIGU = "MIGU"
        const val AIDJ_AUDIO = "AIDJ_AUDIO"
        const val PROGRAM = "PROGRAM"
    }
}
