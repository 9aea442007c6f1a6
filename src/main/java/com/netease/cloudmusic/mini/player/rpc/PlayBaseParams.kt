/*
 * A mutable, serializable set of options sent with each play request. By default it asks the music
 * player to show its UI and start playing at once.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.minisdkbase.INoProguard
import java.io.Serializable

class PlayBaseParams: INoProguard, Serializable {
    /**
     * This holds a PlayerType's string value, not the enum. mapRpcPlayType or
     * mapRpcPlayerType(String) turns it into a code or a type.
     */
    var playerType: String = PlayerType.MUSIC.value
    var showUI: Boolean = true
    var play: Boolean = true
    var sourceId: String? = ""
    var sourceIdStr: String? = ""
    var sourceResourceName: String? = null
    var sourceModuleName: String? = null
    var sourceIconUrl: String? = null
    var extInfoForFront: String? = null
    var subSourceType: Int = 0
    var insertBefore: Boolean = false
    var toast: String? = null
    var switchToast: String? = null
    var paused: Boolean = false
    var startTime: Long = 0
    var shieldMiniCashier: Boolean? = false
    var trialSceneMode: Int? = 0
    var playingShowUI: Boolean? = false

    companion object {
        const val serialVersionUID = -1918295121617924841L
    }
}
