/*
 * Exercises PlayService end to end through MiniPlayerManager and the connection classes. setUp
 * installs a play-state callback that records every state code and song the service reports. Most
 * tests start with playList, which waits for the first song and then switches to order mode, so
 * that next and previous lead to known songs. Commands go to the service and come back as
 * callbacks or as messages captured in TestPlayer.sent, so checks run through waitFor. Other tests
 * cover binding, teardown, caching, ducking, adding songs, likes, trial limits and play records.
 */
package com.netease.cloudmusic.mini.player.service

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import com.netease.cloudmusic.mini.player.buffersource.NMCacheConfigHelper
import com.netease.cloudmusic.mini.player.buffersource.NMCacheFileManagerHelper
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.init.InternalPlayStateCallback
import com.netease.cloudmusic.mini.player.ncm.NCMAudioPlayer
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.miniplayer.LocalPlayback
import com.netease.cloudmusic.miniplayer.PlayHelper
import com.netease.cloudmusic.miniplayer.ServiceConnector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestPlayer
import testsupport.TestPlayer.waitFor
import testsupport.TestSdk
import testsupport.TestServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayServiceTest {

    /**
     * State codes in the order they arrive. In these tests 100 follows play, 200 follows pause and
     * 300 follows stop.
     */
    private val states = mutableListOf<Int>()
    /**
     * Songs in the order they are reported; the last one is the current song.
     */
    private val songs = mutableListOf<MusicInfo>()

    @Before
    fun setUp() {
        TestSdk.attach()
        TestSdk.loginUser()
        TestPlayer.connect()
        // Replaces the SDK's internal play-state callback for each test, so these lists gather
        // only this test's reports.
        MiniSDKContext.sdkConfig.playStateCallback = object : InternalPlayStateCallback {
            override fun onMusicInfo(musicInfo: MusicInfo) {
                songs.add(musicInfo)
            }

            override fun onStateChange(state: Int) {
                states.add(state)
            }
        }
    }

    /** Plays the songs as a list in order (a new list keeps the mode an earlier one was left in). */
    private fun playList(vararg ids: String, first: String = ids[0]) {
        MiniPlayerManager.setPlayList(Intent().putStringArrayListExtra("music_ids", arrayListOf(*ids)).putExtra("playType", 2))
        // The mode is set only after the first song plays, and mode 1 is then awaited. This way
        // the following ids play in list order.
        waitFor("$first playing") { playing(first) }
        MiniPlayerManager.setPlayMode("order")
        waitFor("order mode") { PlayHelper.bindController(null).playController.playMode == 1 }
    }

    /**
     * Both the latest state and the latest song must match, so a state left over from a previous
     * song is not taken as this song playing.
     */
    private fun playing(id: String) = states.lastOrNull() == 100 && songs.lastOrNull()?.id == id

    private fun addSongs(id: String, needPlay: Boolean) {
        // With need_play true the song starts at once; with false it is only queued, as
        // addedSongsPlayAtOnceOrNext shows.
        MiniPlayerManager.addSongsToPlaylist(Intent().putStringArrayListExtra("music_ids", arrayListOf(id)).putExtra("need_play", needPlay))
    }

    @Test
    fun connectServicesStartsAndBindsThePlayService() {
        val app = RuntimeEnvironment.getApplication()
        // Unbinding and clearing the controller first means hasController can only turn true
        // through this connectServices call.
        GlobalPlayConnectionInfoManager.getInstance().unBindPlayService(true)
        PlayHelper.bindController(null).playController = null
        GlobalPlayConnectionInfoManager.getInstance().connectServices()
        waitFor("the controller") { PlayHelper.bindController(null).hasController() }
        // connectServices must start PlayService as well as bind it; the shadow application
        // records the started intent.
        assertEquals(PlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun aDisconnectWhileConnectingStartsNoRetry() {
        val app = RuntimeEnvironment.getApplication()
        // The intent names a class the app does not have, so the connection can't complete while
        // the test disconnects.
        val connector = ServiceConnector(app, Intent().setClassName(app, "standin.NoSuchService"), "test")
        connector.connect()
        // Clears the start made by connect, so that only a start made after disconnect would show
        // up.
        shadowOf(app).clearStartedServices()
        connector.disconnect(true)
        // Runs the main looper for a second past ServiceConnector.TIMEOUT_MS; by then no new start
        // may have been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceConnector.TIMEOUT_MS + 1000L))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun destroyingTheServiceReleasesThePlayerAndEndsItsThread() {
        playList("1001", "1002")
        val service = TestPlayer.service
        // Calling onDestroy directly must end the handler thread, which join gives five seconds.
        // It must also leave the static playerManager and the playback's audio player null.
        service.onDestroy()
        service.handlerThread.join(5000)
        assertFalse(service.handlerThread.isAlive)
        assertNull(PlayService.playerManager)
        assertNull((PlayService.playback as LocalPlayback<*>).audioPlayer)
    }

    @Test
    fun aPlayListOfIdsPlaysItsFirstSongFromTheCache() {
        playList("1002", "1004")
        assertEquals("Paper Planes", songs.last().musicName)
        assertTrue(PlayService.playback.isRealPlaying)
        assertEquals(3, PlayHelper.bindController(null).playbackState)
        // The song that played must also be fully stored in the cache under its id.
        assertTrue(NMCacheConfigHelper.getCacheComplete(NMCacheFileManagerHelper.fileManager!!, "1002"))
    }

    @Test
    fun commandsPauseResumeSeekSkipStopAndSetTheVolume() {
        playList("1001", "1002", "1004")
        MiniPlayerManager.pause()
        waitFor("paused") { states.last() == 200 && !PlayHelper.bindController(null).isPlaying }
        MiniPlayerManager.play()
        waitFor("resumed") { states.last() == 100 && PlayHelper.bindController(null).isPlaying }
        MiniPlayerManager.seek(5000)
        // The seek counts as confirmed once TestPlayer has captured a message with what 501 and
        // arg1 5000.
        waitFor("seek answer") { TestPlayer.sent.any { it.what == 501 && it.arg1 == 5000 } }
        MiniPlayerManager.playNext()
        // Order mode, set by playList, makes next go to 1002 and previous go back to 1001.
        waitFor("next song") { playing("1002") }
        MiniPlayerManager.playPrev()
        waitFor("previous song") { playing("1001") }
        MiniPlayerManager.setPlayerVolume(37)
        waitFor("volume") { MiniPlayerManager.getPlayerVolume() == 37 }
        MiniPlayerManager.stop()
        waitFor("stopped") { states.last() == 300 }
    }

    @Test
    fun aDuckedSongGetsItsVolumeBackWhenPausedAndResumed() {
        playList("1001", "1002")
        val playback = PlayService.playback as LocalPlayback<*>
        // Reads the private mediaPlayer field by reflection, so that its shadow's left volume can
        // be checked.
        val media = NCMAudioPlayer::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(playback.audioPlayer) as MediaPlayer
        // A transient focus loss that allows ducking must lower the left volume to DUCK_VOLUME.
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        waitFor("ducked") { shadowOf(media).leftVolume == LocalPlayback.DUCK_VOLUME }
        MiniPlayerManager.pause()
        waitFor("paused") { states.last() == 200 }
        MiniPlayerManager.play()
        waitFor("resumed") { states.last() == 100 }
        // After pause and play, the volume must return to playback.volume instead of staying
        // ducked.
        waitFor("the volume back") { shadowOf(media).leftVolume == playback.volume }
    }

    @Test
    fun addedSongsPlayAtOnceOrNext() {
        playList("1001", "1002")
        // 1004 plays at once. 1006 is only queued, so the test waits for a message with what 270
        // before skipping to it.
        addSongs("1004", needPlay = true)
        waitFor("added song playing") { playing("1004") }
        addSongs("1006", needPlay = false)
        waitFor("list changed") { TestPlayer.sent.any { it.what == 270 } }
        MiniPlayerManager.playNext()
        waitFor("queued song playing") { playing("1006") }

        MiniPlayerManager.setPlayMode("random")
        // Random mode counts as set once a message with what 9 and arg1 2 is sent; an added song
        // with need_play must still start at once in this mode.
        waitFor("random mode") { TestPlayer.sent.any { it.what == 9 && it.arg1 == 2 } }
        addSongs("1007", needPlay = true)
        waitFor("added song playing in random mode") { playing("1007") }
    }

    @Test
    fun likeMarksTheSongAndResetDropsThePlayer() {
        playList("1001", "1002")
        MiniPlayerManager.musicLiked("1002", true)
        // The like must show on the MusicInfo for 1002 in the manager's refs. Reset then drops the
        // manager and leaves playback not playing.
        waitFor("liked") { PlayService.playerManager.refs.any { (it as MusicInfo).id == "1002" && it.isLiked } }
        MiniPlayerManager.resetPlayer()
        waitFor("reset") { PlayService.playerManager == null }
        assertFalse(PlayService.playback.isPlaying)
    }

    @Test
    fun aTrialLimitedSongSkipsToAPlayableOneAndIsRemembered() {
        // 1003 can't play, so the list must move on to 1001 and send a message with what 100 and
        // arg2 -2000. getAuditionLimit then returns true with an empty id.
        playList("1003", "1001", first = "1001")
        assertEquals(true to "", MiniPlayerManager.getAuditionLimit())
        assertTrue(TestPlayer.sent.any { it.what == 100 && it.arg2 == -2000 })

        // With 1005 first and 1002 playing, the pair must become false and "1005".
        playList("1005", "1002", first = "1002")
        assertEquals(false to "1005", MiniPlayerManager.getAuditionLimit())
    }

    @Test
    fun playRecordsReachTheServer() {
        val from = TestServer.server.log().size
        playList("1004", "1006")
        MiniPlayerManager.playNext()
        // Both a startplay and a play record for 1004 must reach the server. The resource id sits
        // inside an escaped JSON string, hence the backslashes in the match.
        for (action in listOf("startplay", "play")) {
            waitFor("$action record") {
                TestServer.server.log().drop(from).any { it.contains("\"action\":\"$action\"") && it.contains("\\\"resourceid\\\":\\\"1004\\\"") }
            }
        }
    }
}
