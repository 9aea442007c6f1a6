/*
 * Timing and failure state for one task of a traced MPThreadPool, read by ThreadPoolLogger.
 */
package com.netease.cloudmusic.minisdkbase

/**
 * Every field but hash is mutable and starts null, zero or false.
 */
internal class TaskRecord(val hash: Int) {
    var submitTrace: Throwable? = null
    var cause: Throwable? = null
    var queuedAt: Long = 0
    var startedAt: Long = 0
    var finishedAt: Long = 0
    var started: Boolean = false
}
