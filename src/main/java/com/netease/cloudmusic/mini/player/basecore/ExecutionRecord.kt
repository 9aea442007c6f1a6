/*
 * Holds per-task timestamps, a started flag and captured throwables, alongside an integer hash.
 */
package com.netease.cloudmusic.mini.player.basecore

class ExecutionRecord(val hash:Int) {
    var queuedAt:Long = 0
    var startedAt:Long = 0
    var finishedAt:Long = 0
    var started:Boolean = false
    var submitTrace: Throwable? = null
    var cause:Throwable? = null
}
