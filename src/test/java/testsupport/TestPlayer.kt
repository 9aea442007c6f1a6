/*
 * Provides the play service's host side to Robolectric tests, plus the polling loop the other
 * helpers wait with. register makes bindService answer with the service's binder. connect hooks a
 * message recorder, then waits for a controller and for no worker task or player to be left.
 * service rebuilds the PlayService once its handler thread has died. waitFor alternates looper
 * runs with real sleeps, so background threads make progress too.
 */
package testsupport

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.util.MiniMusicThreadPool
import com.netease.cloudmusic.mini.player.rpc.IPlayCommandDispatcher
import com.netease.cloudmusic.mini.player.service.PlayService
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.miniplayer.PlayHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadPoolExecutor

/**
 * The Android host's part for the play service under Robolectric: PlayService created and its
 * binder handed to bindService, MediaPlayer given media info for whatever file it opens.
 */
object TestPlayer {

    /** What ShadowMediaPlayer reports as the length of any file. */
    const val DURATION_MS = 20_000

    private var current: PlayService? = null

    /**
     * The play service of this test JVM, bound by connectServices(). A new one replaces it when
     * its player thread died, which happens when Robolectric tears a test down under it.
     */
    val service: PlayService
        get() = current?.takeIf { it.handlerThread.isAlive }
            ?: Robolectric.buildService(PlayService::class.java).create().get().also {
                // This happens only on a rebuild: the dead service's binding and the controller
                // PlayHelper holds are dropped before the new service becomes current.
                if (current != null) {
                    GlobalPlayConnectionInfoManager.getInstance().unBindPlayService(true)
                    PlayHelper.bindController(null).playController = null
                }
                current = it
            }

    /** A message the play service sent to this process. */
    data class Sent(val what: Int, val arg1: Int, val arg2: Int, val obj: Any?)

    /** Every message the play service sent since the test cleared it. */
    val sent = CopyOnWriteArrayList<Sent>()

    /**
     * Built on first touch, which also registers it with the connection manager, so it is added
     * once per JVM however often connect runs.
     */
    private val recorder by lazy {
        object : IPlayCommandDispatcher {
            override fun dispatchPlayCommand(context: Context, what: Int, arg1: Int, arg2: Int, obj: Any?) {
                sent.add(Sent(what, arg1, arg2, obj))
            }
        }.also { GlobalPlayConnectionInfoManager.getInstance().addDispatcher(it) }
    }

    /**
     * Sets up what the host provides before the SDK starts the play service; call after
     * TestSdk.attach (or before MiniPlayerSDK.init).
     */
    fun register() {
        val app = RuntimeEnvironment.getApplication()
        MiniSDKContext.sdkConfig.cacheDirName = File(app.cacheDir, "miniPlayer").path
        // Every data source reports DURATION_MS and no prepare delay, so any file the player opens
        // counts as 20 s long.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(DURATION_MS, 0) }
        // Reading service here can build the PlayService, so register may be what first creates
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayService::class.java), service.onBind(null)
        )
    }

    /**
     * Starts and binds the play service as MiniPlayerSDK does, waits for the controller, and
     * resets whatever an earlier test left playing.
     */
    fun connect() {
        register()
        recorder
        GlobalPlayConnectionInfoManager.getInstance().connectServices()
        waitFor("the play controller") { PlayHelper.bindController(null).hasController() }
        val pool = MiniMusicThreadPool.FULL_TASK_EXECUTOR as ThreadPoolExecutor
        waitFor("an idle player") {
            // The player is reset only when the pool has no active or queued task. The loop ends
            // only once playerManager is also null, so a reset that leaves it set keeps the wait
            // going.
            val idle = pool.activeCount == 0 && pool.queue.isEmpty()
            if (idle && PlayService.playerManager != null) MiniPlayerManager.resetPlayer()
            idle && PlayService.playerManager == null
        }
        // Cleared last, so messages caused by connecting and resetting are not counted by the
        // test.
        sent.clear()
    }

    /**
     * Runs the main looper and lets the player's threads work until [condition] holds. The clock
     * moves on by [step] each round, so delayed work (position ticks, completion) comes due.
     */
    fun waitFor(what: String, step: Duration = Duration.ZERO, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, so a large step can push the looper clock far past
        // timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // With the default zero step this runs only tasks already due; a positive step moves
            // the looper clock that much on each round.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
