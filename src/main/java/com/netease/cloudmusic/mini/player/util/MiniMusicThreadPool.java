/*
 * Shares one background executor and one main-thread Handler across the player. Callers push work
 * to the pool with execute, submit or batch invokeAll, and post work back to the UI thread through
 * the Handler.
 */
package com.netease.cloudmusic.mini.player.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class MiniMusicThreadPool {
    /**
     * Built once at class load with arguments 4, 2000, 60 ms and a SynchronousQueue; a
     * SynchronousQueue has no capacity and only passes an element to a thread that is waiting to
     * take it.
     */
    public static final ExecutorService FULL_TASK_EXECUTOR = new KThreadPool(
            4, 2000,
            60L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>());
    /**
     * Bound to the main Looper, so runnables posted through it run on the UI thread.
     */
    public static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    public static void executeTask(Runnable task)
    {
        FULL_TASK_EXECUTOR.execute(task);
    }

    @Deprecated
    public static Future submitTask(Runnable task)
    {
        return FULL_TASK_EXECUTOR.submit(task);
    }

    /**
     * 提交多个任务到队列, 该方法会阻塞直到队列中的所有任务执行完毕
     */
    public static <T> List<Future<T>> submitTasks(Collection<? extends Callable<T>> taskList, long timeout) throws InterruptedException
    {
        // Tasks still unfinished when the timeout in milliseconds runs out are cancelled, and
        // their Futures report cancellation.
        return FULL_TASK_EXECUTOR.invokeAll(taskList, timeout, TimeUnit.MILLISECONDS);
    }

    public static <T> Future<T> submitTask(Callable<T> task)
    {
        return FULL_TASK_EXECUTOR.submit(task);
    }

    /**
     * 提交多个任务到队列, 该方法会阻塞直到队列中的所有任务执行完毕
     */
    public static <T> List<Future<T>> submitTasks(Collection<? extends Callable<T>> taskList) throws InterruptedException
    {
        return FULL_TASK_EXECUTOR.invokeAll(taskList);
    }


    public static Handler getMainLooperHandler(){
        return sMainHandler;
    }
    public static void postonUI(Runnable runnable){
        getMainLooperHandler().post(runnable);
    }
    public static void postOnUIDelayed(Runnable runnable, long duration)
    {
        getMainLooperHandler().postDelayed(runnable, duration);
    }

}
