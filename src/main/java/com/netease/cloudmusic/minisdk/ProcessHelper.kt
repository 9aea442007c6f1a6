/*
 * Classifies the current process by its name: equal to the package name is MAIN, the package plus
 * ":play" is PLAY, and any other name, or none, is OTHER.
 */
package com.netease.cloudmusic.minisdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * Tells which process the SDK runs in: the app's main process, the play service's ":play"
 * process, or another one.
 */
object ProcessHelper {

    fun getProcessType(context: Context): Int {
        val packageName = context.packageName
        return when (currentProcessName(context)) {
            packageName -> ProcessConst.MAIN
            "$packageName:play" -> ProcessConst.PLAY
            else -> ProcessConst.OTHER
        }
    }

    private fun currentProcessName(context: Context): String? {
        // API 28 and later read the name directly; older releases search the running app processes
        // for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val pid = Process.myPid()
        // Null if there is no ActivityManager or no entry has this pid, which getProcessType turns
        // into OTHER.
        return activityManager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
