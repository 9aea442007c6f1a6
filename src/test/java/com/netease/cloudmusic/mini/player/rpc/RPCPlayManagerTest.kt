/*
 * Checks that player events reach a PlayEventCallback registered through RPCPlayManagerFactory,
 * and that the manager it returns answers queries and takes commands. Each callback method appends
 * a short text line to events, so the test waits for an exact line such as "prepared 1006". The
 * flow plays a two-song list, switches modes, waits for progress and seeks. It then plays a list
 * led by 1003 to get an error report. The callback is removed in finally, so it doesn't stay
 * registered after the test.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.content.Intent
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestPlayer
import testsupport.TestPlayer.waitFor
import testsupport.TestSdk
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RPCPlayManagerTest {

    /**
     * A concurrent list, so the callback can append while the test thread polls it with contains.
     */
    private val events = CopyOnWriteArrayList<String>()

    private val callback = object : PlayEventCallback {
        override fun onPlayStateChange(newState: PlayState) { events.add("state ${newState.value}") }
        override fun onBufferChange(musicId: String, progress: Float) { events.add("buffer $musicId $progress") }
        override fun onPlayError(errorCode: Int, errorMessage: String, musicId: String, isLoadMusic: Boolean) { events.add("error $errorCode $musicId") }
        override fun onModeChange(newMode: PlayMode) { events.add("mode ${newMode.value}") }
        override fun onPlayListChanged() { events.add("list") }
        override fun onProgressChange(progress: Long) { events.add("progress") }
        override fun onSongChange(rpcSong: RpcSong) { events.add("song ${rpcSong.songId}") }
        override fun onSeekComplete(position: Int, musicId: String) { events.add("seeked $musicId") }
        override fun onSongSwitch(song: RpcSong) { events.add("switch ${song.songId}") }
        override fun onPrepared(rpcSong: RpcSong) { events.add("prepared ${rpcSong.songId}") }
        override fun onNextSongChange(rpcSong: RpcSong) { events.add("next ${rpcSong.songId}") }
        override fun onRateChanged(newRate: Float) { events.add("rate") }
    }

    /**
     * Passes only when the exact line has been recorded; step goes to waitFor unchanged.
     */
    private fun waitForEvent(event: String, step: Duration = Duration.ZERO) = waitFor(event, step) { events.contains(event) }

    @Test
    fun playerEventsReachTheCallbackAndQueriesAnswer() {
        TestSdk.attach()
        TestSdk.loginUser()
        TestPlayer.connect()
        val manager = RPCPlayManagerFactory.init(callback)
        try {
            MiniPlayerManager.setPlayList(Intent().putStringArrayListExtra("music_ids", arrayListOf("1006", "1007")).putExtra("playType", 2))
            waitForEvent("prepared 1006")
            waitForEvent("state playing")
            assertTrue(events.contains("song 1006"))
            assertEquals(PlayState.PLAYING, manager.playerState)
            assertEquals("Slow Orbit", manager.currentSong.songName)
            assertEquals(PlayerType.MUSIC, manager.currentPlayerType)

            // A mode set through the manager must come back as a mode event and be readable
            // afterwards; ONE_LOOP is reported as "singleRepeat".
            manager.playerMode = PlayMode.ONE_LOOP
            waitForEvent("mode singleRepeat")
            assertEquals(PlayMode.ONE_LOOP, manager.playerMode)
            manager.playerMode = PlayMode.ORDER
            waitForEvent("mode order")
            assertEquals(PlayMode.ORDER, manager.playerMode)

            // Waiting for a progress event first means playback has moved, so playerProgress can
            // be expected above zero.
            waitForEvent("progress", Duration.ofMillis(200))
            assertTrue(manager.playerProgress > 0)
            manager.playerSeek(4000)
            waitForEvent("seeked 1006")

            // A new list led by 1003 must produce onPlayError with code -2000 for 1003.
            MiniPlayerManager.setPlayList(Intent().putStringArrayListExtra("music_ids", arrayListOf("1003", "1007")).putExtra("playType", 2))
            waitForEvent("error -2000 1003")
        } finally {
            manager.removePlayEventCallback(callback)
        }
    }
}
