/*
 * Reports whether the running Android release meets the mini player's minimum API level.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.os.Build
import com.netease.cloudmusic.minisdkbase.config.SDKConfig

object DeviceUtils {
    /**
     * The mini player needs Android 6.0 (API 23) or later.
     */
    fun checkBuild(config: SDKConfig): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
