/*
 * Holds one shared MPThreadPool for background work and a Handler on the main looper for posting
 * to the UI, with thin wrappers over both.
 */
package com.netease.cloudmusic.minisdkbase.utils.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

object MiniPlayerThreadPool {

    /**
     * The pool has 4 core threads, up to 2000 threads and no queue. Each task runs on a free or
     * new thread, extra idle threads exit after 60 ms, and once 2000 threads are busy tasks go to
     * the rejection handler built around AbortPolicy.
     */
    val FULL_TASK_EXECUTOR: ExecutorService = MPThreadPool(4, 2000, 60, TimeUnit.MILLISECONDS, SynchronousQueue())

    val mainLooperHandler = Handler(Looper.getMainLooper())


    @Deprecated("")
    fun submitTask(runnable: Runnable?): Future<*> {
        return FULL_TASK_EXECUTOR.submit(runnable)
    }

    fun executeTask(runnable: Runnable?): Unit {
        return FULL_TASK_EXECUTOR.execute(runnable)
    }

    fun postOnUIDelayed(r: Runnable?, delayed: Long) {
        // A null r throws NullPointerException through !!.
        mainLooperHandler.postDelayed(r!!, delayed)
    }

    fun postonUI(r: Runnable?) {
        mainLooperHandler.post(r!!)
    }

    @Throws(InterruptedException::class)
    fun <T> submitTasks(taskList: Collection<Callable<T>>): List<Future<T>> {
        return FULL_TASK_EXECUTOR.invokeAll(taskList)
    }

    @Throws(InterruptedException::class)
    fun <T> submitTasks(taskList: Collection<Callable<T>>, timeout: Long): List<Future<T>> {
        return FULL_TASK_EXECUTOR.invokeAll(taskList, timeout, TimeUnit.MILLISECONDS)
    }

    fun <T> submitTask(callable: Callable<T>): Future<T> {
        return FULL_TASK_EXECUTOR.submit(callable)
    }
}
