/*
 * Formats pool task timings: both pool loggers share logPoolTask, passing no finish time at start
 * so only the wait is logged then.
 */
package com.netease.cloudmusic.minisdkbase

import android.util.Log
import com.netease.cloudmusic.minisdkbase.network.config.KThreadPool
import java.util.concurrent.TimeUnit

/**
 * Logs how long a traced task waited in the queue and how long it ran. Times are nano
 * timestamps: queued at [queuedAt], started at [startedAt], finished at [finishedAt].
 */
internal fun logPoolTask(pool: Any, hash: Int, queuedAt: Long, startedAt: Long, finishedAt: Long?, cause: Throwable?) {
    // toMillis truncates: queued at 1,000,000 ns and started at 3,900,000 ns logs waited 2ms.
    val wait = TimeUnit.NANOSECONDS.toMillis(startedAt - queuedAt)
    // Empty when finishedAt is null.
    val run = finishedAt?.let { ", run ${TimeUnit.NANOSECONDS.toMillis(it - startedAt)}ms" } ?: ""
    Log.i("PoolLogger", "$pool task $hash waited ${wait}ms$run${cause?.let { ", failed: $it" } ?: ""}")
}

/**
 * Logs the tasks of a traced OkHttp dispatcher pool.
 */
internal class PoolLogger(private val pool: KThreadPool) {
    fun onTaskStarted(record: PoolTaskRecord) {
        logPoolTask(pool, record.hash, record.queuedAt, record.startedAt, null, null)
    }

    fun onTaskFinished(record: PoolTaskRecord) {
        // record.finishedAt is never null here, so the run time always appears.
        logPoolTask(pool, record.hash, record.queuedAt, record.startedAt, record.finishedAt, record.cause)
    }
}
