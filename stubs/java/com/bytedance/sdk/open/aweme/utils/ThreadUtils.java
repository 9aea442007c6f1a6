// Stand-in for the short-video open SDK's ThreadUtils: background work on a pool that grows as
// needed, since a task may block waiting for another one it submitted.
package com.bytedance.sdk.open.aweme.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "open-sdk-worker");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadUtils() {
    }

    public static void summit(Runnable task) {
        POOL.execute(task);
    }
}
