package com.netease.cloudmusic.minisdkbase

import com.netease.cloudmusic.minisdkbase.utils.thread.MPThreadPool

/**
 * Logs the tasks of a traced [MPThreadPool].
 */
internal class ThreadPoolLogger(private val pool: MPThreadPool) {
    fun onBeforeExecute(record: FailureRecord) {
        logPoolTask(pool, record.hash, record.firstTime, record.lastTime, null, null)
    }

    fun onAfterExecute(record: FailureRecord) {
        logPoolTask(pool, record.hash, record.firstTime, record.lastTime, record.duration, record.cause)
    }
}
