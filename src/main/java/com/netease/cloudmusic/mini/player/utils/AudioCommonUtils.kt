/*
 * True only where myPid was set nonzero and equals this process's pid; before it is set, always
 * false.
 */
package com.netease.cloudmusic.mini.player.utils

import android.os.Process

object AudioCommonUtils {
    /**
     * The pid of the play service's process, set when the service is created.
     */
    @JvmField
    var myPid: Int = 0

    @JvmStatic
    fun isPlayServiceProcess(): Boolean = myPid != 0 && myPid == Process.myPid()
}
