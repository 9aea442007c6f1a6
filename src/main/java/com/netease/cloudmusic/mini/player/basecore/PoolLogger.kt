/*
 * Forwards a task's timing record to logPoolTask. Before execution the finish time and cause go in
 * as null; after it, both come from the record.
 */
package com.netease.cloudmusic.mini.player.basecore

import com.netease.cloudmusic.mini.player.util.KThreadPool
import com.netease.cloudmusic.minisdkbase.logPoolTask

/**
 * Logs the tasks of a traced player [KThreadPool].
 */
class PoolLogger(private val pool: KThreadPool) {
    fun logBeforeExecute(record: ExecutionRecord) {
        logPoolTask(pool, record.hash, record.queuedAt, record.startedAt, null, null)
    }

    fun logAfterExecute(record: ExecutionRecord) {
        logPoolTask(pool, record.hash, record.queuedAt, record.startedAt, record.finishedAt, record.cause)
    }
}
