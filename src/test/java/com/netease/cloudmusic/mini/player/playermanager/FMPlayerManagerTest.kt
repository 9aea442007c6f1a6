/*
 * Starts personal FM through MiniPlayerManager and reads the test server's request log to see how
 * FMPlayerManager fetches songs. Every fetch must ask for five songs, and skipping forward must
 * bring another fetch while the manager keeps the songs it already has. The log size is read
 * before starting, so only this test's requests are counted.
 */
package com.netease.cloudmusic.mini.player.playermanager

import android.content.Intent
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.service.PlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestPlayer
import testsupport.TestPlayer.waitFor
import testsupport.TestSdk
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class FMPlayerManagerTest {

    /**
     * Keeps only the FM fetch requests logged at or after index from.
     */
    private fun fmFetches(from: Int) = TestServer.server.log().drop(from).filter { it.startsWith("POST /openapi/music/basic/radio/fm/get/v2") }

    @Test
    fun personalFmFetchesFiveSongsAtATimeAndRefills() {
        TestSdk.attach()
        TestSdk.loginUser()
        TestPlayer.connect()
        val from = TestServer.server.log().size
        MiniPlayerManager.setPlayList(Intent().putExtra("playType", 6).putExtra("fromAll", true))
        waitFor("an FM song playing") { PlayService.resolvePlayType() == 6 && PlayService.playback.isRealPlaying }
        val fm = PlayService.playerManager as FMPlayerManager
        assertTrue(fmFetches(from).all { it.contains("\"limit\":\"5\"") })

        // Four skips through the first batch must lead to a second fetch; afterwards the manager
        // must hold more than two refs and playType must still be 6.
        repeat(4) {
            val current = fm.currentMusic.id
            MiniPlayerManager.playNext()
            waitFor("the next FM song") { fm.currentMusic?.id != current && PlayService.playback.isRealPlaying }
        }
        waitFor("a refill") { fmFetches(from).size >= 2 }
        assertTrue(fm.refs.size > 2)
        assertEquals(6, PlayService.resolvePlayType())
    }
}
