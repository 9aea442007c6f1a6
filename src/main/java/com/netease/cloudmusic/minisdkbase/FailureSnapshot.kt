package com.netease.cloudmusic.minisdkbase

/**
 * Same fields as FailureRecord; only hash is fixed at construction.
 */
internal class FailureSnapshot(val hash: Int) {
    var primaryError: Throwable? = null
    var cause: Throwable? = null
    var firstTime: Long = 0
    var lastTime: Long = 0
    var duration: Long = 0
    var flagged: Boolean = false
}
