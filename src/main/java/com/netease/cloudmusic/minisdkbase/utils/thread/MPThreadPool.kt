/*
 * Extends ThreadPoolExecutor so that, while enabled is on, each executed Runnable gets a
 * TaskRecord with its queue, start and finish times, which is handed to a ThreadPoolLogger when
 * the task starts and when it ends. execute creates the record and puts it in actives.
 * beforeExecute finds it by the Runnable's hashCode and stamps the start. afterExecute moves it
 * into the bounded history list and stamps the finish and any Throwable. Each pool joins the
 * shared pools list when constructed and leaves it on shutdown or shutdownNow.
 */
package com.netease.cloudmusic.minisdkbase.utils.thread

import android.os.SystemClock
import com.netease.cloudmusic.minisdkbase.FallbackRejectionHandler
import com.netease.cloudmusic.minisdkbase.TaskRecord
import com.netease.cloudmusic.minisdkbase.ThreadPoolLogger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 记录任务提交、开始和结束时间的线程池，开启[enabled]后通过logger输出
 */
class MPThreadPool constructor(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory,
    handler: RejectedExecutionHandler
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, FallbackRejectionHandler(handler)) {

    /**
     * Records of tasks that are queued or running, guarded by synchronized(actives).
     */
    private val actives by lazy { ArrayList<TaskRecord>() }

    /**
     * Finished records, oldest first; this list is only touched inside the actives lock, so it
     * shares that lock.
     */
    private val history by lazy { ArrayList<TaskRecord>() }

    private val logger by lazy { ThreadPoolLogger(this) }

    companion object {
        /**
         * Every pool that has been constructed and not yet shut down, guarded by
         * synchronized(pools).
         */
        val pools = ArrayList<MPThreadPool>()

        /**
         * 提交任务时是否记录调用栈
         */
        var recordStack = true

        /**
         * Maximum number of finished records kept per pool; at 10, the eleventh finish evicts the
         * oldest.
         */
        var historyLimit = 10

        /**
         * Checked in execute, beforeExecute and afterExecute; a task queued while this is off has
         * no record, so its start and finish are never logged.
         */
        var enabled = false

        /**
         * Core size 0 with a SynchronousQueue: each task goes to an idle thread or a new one, idle
         * threads end after 60 seconds, and rejection uses AbortPolicy.
         */
        @JvmStatic
        fun newCachedPool(threadFactory: ThreadFactory) =
            MPThreadPool(0,
                Int.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                SynchronousQueue<Runnable>(), threadFactory)

        /**
         * Exactly nThreads threads that never time out; extra tasks wait in an unbounded queue.
         */
        @JvmStatic
        fun newFixedPool(nThreads: Int, threadFactory: ThreadFactory): ExecutorService {
            return MPThreadPool(nThreads,
                nThreads,
                0,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue<Runnable>(), threadFactory)
        }
    }

    constructor(corePoolSize: Int, maximumPoolSize: Int, keepAliveTime: Long, unit: TimeUnit, workQueue: BlockingQueue<Runnable>, handler: RejectedExecutionHandler) : this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory(), handler)

    constructor(corePoolSize: Int, maximumPoolSize: Int, keepAliveTime: Long, unit: TimeUnit, workQueue: BlockingQueue<Runnable>, threadFactory: ThreadFactory) : this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, ThreadPoolExecutor.AbortPolicy())

    constructor(corePoolSize: Int, maximumPoolSize: Int, keepAliveTime: Long, unit: TimeUnit, workQueue: BlockingQueue<Runnable>) : this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory(), ThreadPoolExecutor.AbortPolicy())

    init {
        synchronized(pools) { pools.add(this) }
    }

    override fun beforeExecute(t: Thread?, r: Runnable?) {
        if (!enabled) return
        val task = r ?: return
        synchronized(actives) {
            // Records are matched by hashCode, which finds the record execute made for the same
            // Runnable. submit wraps a task in a FutureTask before calling execute, and that same
            // object arrives here. When hashes are equal, the first record in actives wins.
            actives.find {
                it.hash == task.hashCode()
            }
        }?.let {
            it.startedAt = SystemClock.elapsedRealtimeNanos()
            it.started = true
            logger.onBeforeExecute(it)
        }
    }

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        if (!enabled) return
        val task = r ?: return
        synchronized(actives) {
            actives.find {
                it.hash == task.hashCode()
            }.apply {
                this?.let {
                    actives.remove(it)
                    // Drops the oldest record before adding, so history holds at most historyLimit
                    // entries.
                    if (history.size >= historyLimit) {
                        history.removeAt(0)
                    }
                    history.add(it)
                }
            }
        }?.let {
            it.finishedAt = SystemClock.elapsedRealtimeNanos()
            it.cause = t
            logger.onAfterExecute(it)
        }
    }

    /**
     * The record is added before super.execute because a worker may call beforeExecute at once and
     * must already find it.
     */
    override fun execute(command: Runnable?) {
        if (enabled && command != null) {
            val record = TaskRecord(command.hashCode())
            if (recordStack) {
                // Throwable captures the submitting thread's stack at this point and is stored in
                // the record.
                record.submitTrace = Throwable()
            }
            record.queuedAt = SystemClock.elapsedRealtimeNanos()
            synchronized(actives) {
                actives.add(record)
            }
        }
        super.execute(command)
    }

    /**
     * pools is updated after shutdown begins, while shutdownNow removes the pool first.
     */
    override fun shutdown() {
        super.shutdown()
        synchronized(pools) { pools.remove(this) }
    }

    override fun shutdownNow(): MutableList<Runnable> {
        synchronized(pools) { pools.remove(this) }
        return super.shutdownNow()
    }
}
