package com.netease.cloudmusic.mini.player.basecore

/**
 * Timing and failure data for one execution, keyed by hash. All times start at zero.
 */
class ExecutionRecord(val hash:Int) {
    var startTime:Long = 0
    var endTime:Long = 0
    var elapsed:Long = 0
    var finished:Boolean = false
    var error: Throwable? = null
    var cause:Throwable? = null
}
