/*
 * Checks both thread pools, MiniPlayerThreadPool and MiniMusicThreadPool. Submitted work must run
 * off the test's main thread, postonUI work must run on that thread once the main looper is idled,
 * and submitTasks must return futures in submission order.
 */
package com.netease.cloudmusic.minisdkbase.utils.thread

import android.os.Looper
import com.netease.cloudmusic.mini.player.util.MiniMusicThreadPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ThreadPoolTest {

    /**
     * Robolectric runs the test on its main thread, so this is the thread that postonUI must use.
     */
    private val mainThread = Thread.currentThread()

    @Test
    fun poolsRunWorkOffTheMainThreadAndPostBackToIt() {
        // The five-second bound makes a stuck pool fail the test instead of hanging it.
        val sdkWorker = MiniPlayerThreadPool.submitTask(Callable { Thread.currentThread() }).get(5, TimeUnit.SECONDS)
        val playerWorker = MiniMusicThreadPool.submitTask(Callable { Thread.currentThread() }).get(5, TimeUnit.SECONDS)
        assertNotEquals(mainThread, sdkWorker)
        assertNotEquals(mainThread, playerWorker)

        val ran = mutableListOf<Thread>()
        MiniPlayerThreadPool.postonUI { ran.add(Thread.currentThread()) }
        MiniMusicThreadPool.postonUI { ran.add(Thread.currentThread()) }
        // Robolectric's paused main looper runs posted work only when idled, so `ran` fills here.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mainThread, mainThread), ran)
        // The futures come back in submission order, so 1 then 2.
        assertEquals(listOf(1, 2), MiniPlayerThreadPool.submitTasks(listOf(Callable { 1 }, Callable { 2 })).map { it.get() })
    }
}
