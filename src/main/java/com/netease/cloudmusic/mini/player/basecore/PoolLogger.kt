package com.netease.cloudmusic.mini.player.basecore

import com.netease.cloudmusic.mini.player.util.KThreadPool
import com.netease.cloudmusic.minisdkbase.logPoolTask

/**
 * Logs the tasks of a traced player [KThreadPool].
 */
class PoolLogger(private val pool: KThreadPool) {
    fun logBeforeExecute(record: ExecutionRecord) {
        logPoolTask(pool, record.hash, record.startTime, record.endTime, null, null)
    }

    fun logAfterExecute(record: ExecutionRecord) {
        logPoolTask(pool, record.hash, record.startTime, record.endTime, record.elapsed, record.cause)
    }
}
