/*
 * Provides a ThreadPoolExecutor that can keep a record of each task it runs, plus a shared
 * registry of live instances. When the global tracing flag is on, execute creates a record keyed
 * by the task's hashCode and stores it in actives before passing the task on. beforeExecute and
 * afterExecute look up that record by the same hash, stamp its start and finish times and hand it
 * to the logger. afterExecute then moves the record into a history capped at historySize. Every
 * constructor ends in the one that wraps the rejection handler in ForwardingRejectionHandler and
 * adds the pool to pools, and both shutdown paths remove it.
 */
package com.netease.cloudmusic.minisdkbase.network.config

import android.os.SystemClock

import com.netease.cloudmusic.minisdkbase.ForwardingRejectionHandler
import com.netease.cloudmusic.minisdkbase.PoolLogger
import com.netease.cloudmusic.minisdkbase.PoolTaskRecord

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

/**
 * 通用的线程池。
 * 它的功能包括：
 * 1. 包含打印功能，可以打印线程池中在排队的任务，以及已经在执行的任务，支持展示执行时长
 * 2. 统一了任务拒绝时的行为，即便用ForwardingRejectionHandler对任务拒绝进行统一
 *
 */
class KThreadPool : ThreadPoolExecutor {
    /**
     * Holds records of tasks that are queued or running. Every access locks on this list.
     */
    private val actives: ArrayList<PoolTaskRecord> by lazy { arrayListOf() }
    /**
     * Holds the most recently finished records, oldest first. It is changed only while the actives
     * lock is held.
     */
    private val history: ArrayList<PoolTaskRecord> by lazy { arrayListOf() }
    private val logger: PoolLogger by lazy { PoolLogger(this) }

    /**
     * Uses the JVM default thread factory and AbortPolicy. The main constructor still wraps that
     * policy.
     */
    constructor(
        corePoolSize: Int, maximumPoolSize: Int, keepAliveTime: Long,
        unit: TimeUnit?,
        workQueue: BlockingQueue<Runnable?>?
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
        corePoolSize: Int, maximumPoolSize: Int, keepAliveTime: Long,
        unit: TimeUnit?,
        workQueue: BlockingQueue<Runnable?>?, threadFactory: ThreadFactory?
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
        corePoolSize: Int, maximumPoolSize: Int, keepAliveTime: Long,
        unit: TimeUnit?,
        workQueue: BlockingQueue<Runnable?>?, handler: RejectedExecutionHandler?
    ) : this(
        corePoolSize,
        maximumPoolSize,
        keepAliveTime,
        unit,
        workQueue,
        Executors.defaultThreadFactory(),
        handler
    )

    constructor(
        corePoolSize: Int, maximumPoolSize: Int, keepAliveTime: Long,
        unit: TimeUnit?,
        workQueue: BlockingQueue<Runnable?>?, threadFactory: ThreadFactory?,
        handler: RejectedExecutionHandler?
    ) : super(
        corePoolSize,
        maximumPoolSize,
        keepAliveTime,
        unit,
        workQueue,
        threadFactory,
        ForwardingRejectionHandler(handler)
    ) {
        // The pool is registered only after super has built the executor. The list is shared by
        // every instance, so access goes through its lock.
        synchronized(pools) { pools.add(this) }
    }

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        // tracing is global and can change between execute and this call. If it does, no record is
        // found and nothing is logged.
        if (!tracing) return
        val task = r ?: return
        var element: PoolTaskRecord? = null
        // Move the finished task's record from the active list into the bounded history
        synchronized(actives) {
            // Matching uses hashCode only, so if two queued tasks share a hash, the first record
            // in the list wins.
            element = actives.firstOrNull { active ->
                active.hash == task.hashCode()
            }
            element?.let {
                actives.remove(it)
                // Example: with historySize 10 and 10 stored entries, index 0 is dropped before
                // the add, which keeps the size at 10.
                if (history.size >= historySize) history.removeAt(0)
                history.add(it)
            }
        }
        element?.let {
            // t is the task's uncaught throwable, or null when the task returned normally.
            it.finishedAt = SystemClock.elapsedRealtimeNanos()
            it.cause = t
            logger.onTaskFinished(it)
        }
    }

    override fun beforeExecute(t: Thread?, r: Runnable?) {
        if(!tracing) return
        val task = r ?: return
        val element = synchronized(actives) {
            actives.firstOrNull { active ->
                active.hash == task.hashCode()
            }
        } ?: return
        // The record stays in actives; only its start state is updated, outside the lock.
        element.startedAt = SystemClock.elapsedRealtimeNanos()
        element.started = true
        logger.onTaskStarted(element)
    }

    /**
     * 执行的时候，入队
     */
    override fun execute(command: Runnable?) {
        if (tracing) {
            command?.let {
                // The key comes from the Runnable passed here. For submit, that is the wrapping
                // FutureTask, which is also what the two hooks receive.
                val element = PoolTaskRecord(it.hashCode())
                if (stackTraceEnabled) {
                    // Captures the submitting caller's stack, at the cost of one Throwable per
                    // task.
                    element.submitTrace = Throwable()
                }
                element.queuedAt = SystemClock.elapsedRealtimeNanos()
                // The record is added before super.execute, so a worker that starts the task at
                // once already finds it in beforeExecute.
                synchronized(actives) {
                    actives.add(element)
                }
            }
        }
        super.execute(command)
    }

    override fun shutdown() {
        super.shutdown()
        synchronized(pools) { pools.remove(this) }
    }

    override fun shutdownNow(): MutableList<Runnable> {
        synchronized(pools) { pools.remove(this) }
        return super.shutdownNow()
    }

    companion object {
        /**
         * Shared registry of pools that have not been shut down; lock on it before any access.
         */
        val pools: ArrayList<KThreadPool> = arrayListOf()
        var tracing = false
        /**
         * Used by afterExecute as the cap on history entries for each pool.
         */
        var historySize = 10
        var stackTraceEnabled = true

        @JvmStatic
        fun createFixedPool(nThread: Int, factory: ThreadFactory?): ExecutorService {
            // Core and maximum sizes are equal, with no keep-alive and an unbounded queue. At most
            // nThread threads run, and extra tasks wait in the queue instead of being rejected.
            return KThreadPool(
                nThread, nThread, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable?>(),
                factory
            )
        }

        @JvmStatic
        fun createCachedPool(threadFactory: ThreadFactory): KThreadPool {
            // A SynchronousQueue holds nothing, so each task goes straight to an idle thread or a
            // new one. Threads idle for 60 s exit, which can leave the pool with none.
            return KThreadPool(
                0, Int.MAX_VALUE, 60L,
                TimeUnit.SECONDS, SynchronousQueue(), threadFactory
            )
        }
    }

}
