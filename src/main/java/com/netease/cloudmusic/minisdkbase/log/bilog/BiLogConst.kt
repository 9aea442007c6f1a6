/*
 * Constants for the BI logging code: action names, the preferences key for the saved start time, a
 * scene id and entry types.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

object BiLogConst {
    object LogAction {
        const val STARTPLAY = "startplay"
        const val PLAY = "play"
    }

    /**
     * BiLogger saves "songId-millis" under this key.
     */
    const val LOG_START_TIME = "log_start_time"
    
    object Scene {
        const val SCENE_ID = "7-2"
    }

    object EnterLogType {
        const val ENTER_TYPE_PRIMARY = 100
        const val ENTER_TYPE_SECONDARY = 200
    }
}
