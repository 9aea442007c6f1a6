/*
 * Drives the nm.audio bridge the way a page would, with a logged-in user, a connected test player
 * and an opened TestPage. setUp subscribes to the player events first. `call` waits for a reply
 * holding result or err, while `send` does not wait. Events are read from a list that only grows,
 * so each wait takes an index from before the action to skip older matching events. Tests cover
 * playback control, seeking, track changes, mode and scene, adding songs, likes, recent plays,
 * trial limits and reset.
 */
package com.netease.cloudmusic.miniui.webview.rpc

import com.netease.cloudmusic.mini.player.service.PlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestPage
import testsupport.TestPlayer
import testsupport.TestSdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioPlayerHandlerTest {

    private lateinit var page: TestPage

    @Before
    fun setUp() {
        TestSdk.attach()
        TestSdk.loginUser()
        TestPlayer.connect()
        page = TestPage.open()
        // Listening starts before any audio call, so early events such as the first onCanPlay are
        // caught.
        for (event in listOf("onCanPlay", "onSongChanged", "onPlayStateChanged", "onTimeUpdate", "onSeeked", "onError")) {
            page.listen("nm.audio", event)
        }
    }

    private fun audio(method: String, params: String = "{}") = page.call("nm.audio", method, params)

    /**
     * Waits for the first onPlayStateChanged at or after index `since` whose state matches.
     */
    private fun state(state: String, since: Int) = page.event("onPlayStateChanged", since) { it.getString("state") == state }

    /**
     * The current event count, taken just before an action, is the index the next wait starts
     * from.
     */
    private fun states() = page.events("onPlayStateChanged").size

    @Test
    fun thePagePlaysAListAndHearsThePlayer() {
        assertNull(audio("setupIds", """{"ids":["1001","1002"]}""").err)
        page.event("onCanPlay") { it.getString("songId") == "1001" }
        // Index 0 is enough here, because no earlier playing event exists in this test.
        state("playing", 0)
        val info = audio("info").result!!
        assertEquals("Morning Tide", info.getString("songName"))
        assertTrue(info.has("progress"))
        // Polls up to 200 ms for at least one onTimeUpdate while the song plays.
        TestPlayer.waitFor("a time update", Duration.ofMillis(200)) { page.events("onTimeUpdate").isNotEmpty() }

        // Counting before pause keeps the earlier playing and paused events from satisfying the
        // next waits.
        var since = states()
        page.send("nm.audio", "pause")
        state("paused", since)
        assertEquals("paused", audio("playState").result!!.getString("state"))
        since = states()
        page.send("nm.audio", "play")
        state("playing", since)

        assertNull(audio("seek", """{"progress":3000}""").err)
        page.event("onSeeked") { it.getString("id") == "1001" }
        // A negative progress is rejected with error code 400 instead of a seek.
        assertEquals(400, audio("seek", """{"progress":-1}""").err!!.getInt("code"))

        page.send("nm.audio", "nextTrack")
        page.event("onSongChanged") { it.getString("songId") == "1002" }
        page.send("nm.audio", "previousTrack")
        // Starting at the last event seen skips the 1001 change from setup. Only a change that
        // arrives after nextTrack's change can match.
        page.event("onSongChanged", page.events("onSongChanged").size - 1) { it.getString("songId") == "1001" }
        since = states()
        page.send("nm.audio", "stop")
        state("stopped", since)
    }

    @Test
    fun thePageSetsModeSceneAndAddsSongs() {
        audio("setupIds", """{"ids":["1001","1002"]}""")
        state("playing", 0)
        assertNull(audio("setPlayMode", """{"mode":"random"}""").err)
        // The mode is applied asynchronously, so the test polls until playMode reports it.
        TestPlayer.waitFor("random mode") { audio("playMode").result!!.getString("mode") == "random" }
        // An empty mode is rejected with 400.
        assertEquals(400, audio("setPlayMode", """{"mode":""}""").err!!.getInt("code"))

        assertNull(audio("addSongsToPlayList", """{"ids":["1004"],"needPlay":true}""").err)
        // needPlay true makes the added song the one playing.
        page.event("onSongChanged") { it.getString("songId") == "1004" }

        assertEquals("prRadio", audio("setPlayScene", """{"scene":"prRadio"}""").result!!.getString("scene"))
        TestPlayer.waitFor("personal FM") { audio("playScene").result!!.getString("scene") == "prRadio" }
    }

    @Test
    fun thePageLikesReadsRecentPlaysTrialLimitsAndResets() {
        audio("setupIds", """{"ids":["1003","1006"]}""")
        // The first id is expected to fail with onError code -2000 for 1003, after which 1006
        // becomes playable.
        assertEquals("1003", page.event("onError") { it.getInt("code") == -2000 }.getString("songId"))
        page.event("onCanPlay") { it.getString("songId") == "1006" }

        assertNull(audio("setLiked", """{"id":"1006","liked":true}""").err)
        // The like is applied asynchronously and read back from the player manager's current song.
        TestPlayer.waitFor("liked") { PlayService.playerManager.currentMusic.isLiked }
        val recent = audio("getRecentPlay").result!!.getJSONArray("recentPlays")
        // The most recent play comes first in recentPlays.
        assertEquals("1006", recent.getJSONObject(0).getString("songId"))
        val trial = audio("freeTrial").result!!
        assertEquals(true, trial.getBoolean("reachedSongLimit"))
        assertEquals(true, trial.getJSONObject("auditionSong").getBoolean("hasListenVIPSong"))

        page.send("nm.audio", "resetPlayer")
        // Polls until resetPlayer has cleared the player manager.
        TestPlayer.waitFor("reset") { PlayService.playerManager == null }
    }
}
