/*
 * Timing and failure state for one task of a traced dispatcher pool, keyed by hash.
 */
package com.netease.cloudmusic.minisdkbase

/**
 * Same fields as TaskRecord; only hash is fixed at construction.
 */
internal class PoolTaskRecord(val hash: Int) {
    var submitTrace: Throwable? = null
    var cause: Throwable? = null
    var queuedAt: Long = 0
    var startedAt: Long = 0
    var finishedAt: Long = 0
    var started: Boolean = false
}
