package com.netease.cloudmusic.minisdkbase

/**
 * Every field but hash is mutable and starts null, zero or false.
 */
internal class FailureRecord(val hash: Int) {
    var primaryError: Throwable? = null
    var cause: Throwable? = null
    var firstTime: Long = 0
    var lastTime: Long = 0
    var duration: Long = 0
    var flagged: Boolean = false
}
