/*
 * Sends play events to BiLogger. play logs under the action "play" and startPlay under
 * "startplay", each passing the song and extra map unchanged. A null song ends either call without
 * logging.
 */
package com.netease.cloudmusic.mini.player.playermanager

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogger

object PlayAnalyseHelper {
    
    /**
     * 播放歌曲
     *
     * @param musicInfo
     * @param extraMap
     */
    fun play(musicInfo: MusicInfo?, extraMap: HashMap<String, Any>) {
        if (musicInfo == null) {
            return
        }
        BiLogger.logPlay(
            "play",
            musicInfo,
            extraMap
        )
    }

    fun startPlay(musicInfo: MusicInfo?, extraMap: HashMap<String, Any>) {
        if (musicInfo == null) {
            return
        }
        BiLogger.logPlay(
            "startplay",
            musicInfo,
            extraMap
        )
    }
    
}
