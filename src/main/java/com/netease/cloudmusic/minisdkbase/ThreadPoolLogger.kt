/*
 * Logs each MPThreadPool task twice through logPoolTask: before it runs with its wait, after it
 * runs adding run time and any failure.
 */
package com.netease.cloudmusic.minisdkbase

import com.netease.cloudmusic.minisdkbase.utils.thread.MPThreadPool

/**
 * Logs the tasks of a traced [MPThreadPool].
 */
internal class ThreadPoolLogger(private val pool: MPThreadPool) {
    fun onBeforeExecute(record: TaskRecord) {
        logPoolTask(pool, record.hash, record.queuedAt, record.startedAt, null, null)
    }

    fun onAfterExecute(record: TaskRecord) {
        logPoolTask(pool, record.hash, record.queuedAt, record.startedAt, record.finishedAt, record.cause)
    }
}
