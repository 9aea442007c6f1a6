/*
 * Extends ThreadPoolExecutor to time and trace each submitted task while the shared enabled flag
 * is on. execute creates a record keyed by the task's hash code and adds it to actives.
 * beforeExecute then stamps its start, and afterExecute stamps its end and any failure, moves it
 * into a bounded history and passes it to the logger. Every constructor ends in the main one, so
 * each instance adds itself to the shared pools list until it is shut down.
 */
package com.netease.cloudmusic.mini.player.util

import android.os.SystemClock
import com.netease.cloudmusic.mini.player.basecore.DelegatingRejectionHandler
import com.netease.cloudmusic.mini.player.basecore.ExecutionRecord
import com.netease.cloudmusic.mini.player.basecore.PoolLogger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class KThreadPool : ThreadPoolExecutor {

    /**
     * Holds records for tasks that have been submitted but have not finished. Its monitor also
     * guards history, which is changed only while that lock is held.
     */
    val actives by lazy { ArrayList<ExecutionRecord>() }
    /**
     * Holds finished records, oldest first, capped at historySize by afterExecute.
     */
    val history by lazy { ArrayList<ExecutionRecord>() }
    val logger by lazy { PoolLogger(this) }

    constructor(
        corePoolSize: Int,
        maximumPoolSize: Int,
        keepAliveTime: Long,
        unit: TimeUnit,
        workQueue: BlockingQueue<Runnable>
    ) : this(
        corePoolSize,
        maximumPoolSize,
        keepAliveTime,
        unit,
        workQueue,
        Executors.defaultThreadFactory(),
        AbortPolicy()
    )

    constructor(
        corePoolSize: Int,
        maximumPoolSize: Int,
        keepAliveTime: Long,
        unit: TimeUnit,
        workQueue: BlockingQueue<Runnable>,
        threadFactory: ThreadFactory
    ) : this(
        corePoolSize,
        maximumPoolSize,
        keepAliveTime,
        unit,
        workQueue,
        threadFactory,
        AbortPolicy()
    )

    constructor(
        corePoolSize: Int,
        maximumPoolSize: Int,
        keepAliveTime: Long,
        unit: TimeUnit,
        workQueue: BlockingQueue<Runnable>,
        handler: RejectedExecutionHandler
    ) : this(
        corePoolSize,
        maximumPoolSize,
        keepAliveTime,
        unit,
        workQueue,
        Executors.defaultThreadFactory(),
        handler
    )

    /**
     * The other constructors delegate here, so every pool has its rejection handler wrapped and is
     * registered in pools. Without a given handler, AbortPolicy is wrapped.
     */
    constructor(
        corePoolSize: Int,
        maximumPoolSize: Int,
        keepAliveTime: Long,
        unit: TimeUnit,
        workQueue: BlockingQueue<Runnable>,
        threadFactory: ThreadFactory,
        handler: RejectedExecutionHandler
    ) : super(
        corePoolSize,
        maximumPoolSize,
        keepAliveTime,
        unit,
        workQueue,
        threadFactory,
        DelegatingRejectionHandler(handler)
    ) {
        pools.add(this)
    }

    companion object {
        /**
         * Checked at the start of execute, beforeExecute and afterExecute; while it is false, no
         * records are made and both hooks return at once.
         */
        var enabled = false

        /**
         * 是否记录堆栈，false 只记录时间
         */
        var recordStack = true

        /**
         * 历史记录最大数量
         */
        var historySize = 10

        val pools = ArrayList<KThreadPool>()

        /**
         * Core and maximum size are both nThreads and the queue is unbounded, so tasks beyond
         * nThreads wait in the queue instead of starting new threads.
         */
        @JvmStatic
        fun newFixedThreadPool(
            nThreads: Int,

            threadFactory: ThreadFactory
        ): ExecutorService {
            return KThreadPool(
                nThreads, nThreads,
                0L, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                threadFactory
            )
        }

        /**
         * There are no core threads and the queue only hands tasks over, so each task runs on an
         * idle thread or a new one. Idle threads end after 60 seconds.
         */
        @JvmStatic
        fun newCachedThreadPool(
            threadFactory: ThreadFactory
        ): KThreadPool? {
            return KThreadPool(
                0, Int.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                SynchronousQueue<Runnable>(),
                threadFactory
            )
        }
    }

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        if (!enabled) return
        if (r != null) {
            // The lookup takes the first record with a matching hash code, so when two active
            // tasks share a hash, the earliest queued record is the one closed.
            val record = synchronized(actives) {
                actives.find { it.hash == r.hashCode() }?.apply {
                    actives.remove(this)
                    // With historySize 10 and 10 stored entries, the oldest is dropped before the
                    // add, so the size stays at 10.
                    if (history.size >= historySize) history.removeAt(0)
                    history.add(this)
                }
            }
            // Timestamps and logging run outside the lock. A task that was queued while recording
            // was off has no record and is skipped.
            record?.apply {
                finishedAt = SystemClock.elapsedRealtimeNanos()
                cause = t
                logger.logAfterExecute(this)
            }
        }
    }

    override fun beforeExecute(t: Thread?, r: Runnable?) {
        if (!enabled) return
        if (r != null) {
            val record = synchronized(actives) {
                actives.find { it.hash == r.hashCode() }
            }
            record?.apply {
                /**
                 * Set just before the task runs, so startedAt minus queuedAt is the time spent
                 * waiting in the queue.
                 */
                startedAt = SystemClock.elapsedRealtimeNanos()
                started = true
                logger.logBeforeExecute(record)
            }
        }
    }

    override fun execute(command: Runnable?) {
        if (enabled && command != null) {
            val record = ExecutionRecord(command.hashCode())
            if (recordStack) {
                // Throwable captures the submitting thread's stack at this point, before the task
                // reaches a worker.
                record.submitTrace = Throwable()
            }
            // The record is added before super.execute so that it already exists when a worker
            // calls beforeExecute.
            record.queuedAt = SystemClock.elapsedRealtimeNanos()
            synchronized(actives) {
                actives.add(record)
            }
        }
        super.execute(command)
    }

    /**
     * shutdown unregisters the pool after it stops taking tasks, while shutdownNow unregisters it
     * before draining the queue and returning the queued tasks.
     */
    override fun shutdown() {
        super.shutdown()
        pools.remove(this)
    }

    override fun shutdownNow(): MutableList<Runnable> {
        pools.remove(this)
        return super.shutdownNow()
    }
}
