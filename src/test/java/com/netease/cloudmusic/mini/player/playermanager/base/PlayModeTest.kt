/*
 * Switches the play mode of a three-song list four times and checks that the service rebuilds the
 * manager's list each time. For each mode, the controller's mode code and the class of mPlayerList
 * must match the table. The current song must stay 1001 through every switch. Both conditions are
 * polled with waitFor rather than read once, so the check doesn't depend on when the switch is
 * applied.
 */
package com.netease.cloudmusic.mini.player.playermanager.base

import android.content.Intent
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.service.PlayService
import com.netease.cloudmusic.miniplayer.LoopPlayList
import com.netease.cloudmusic.miniplayer.OneLoopPlayList
import com.netease.cloudmusic.miniplayer.PlayHelper
import com.netease.cloudmusic.miniplayer.ShufflePlayerList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestPlayer
import testsupport.TestPlayer.waitFor
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class PlayModeTest {

    @Test
    fun eachModeRebuildsTheListAsCreatePlayerSays() {
        TestSdk.attach()
        TestSdk.loginUser()
        TestPlayer.connect()
        MiniPlayerManager.setPlayList(Intent().putStringArrayListExtra("music_ids", arrayListOf("1001", "1002", "1004")).putExtra("playType", 2))
        waitFor("the list playing") {
            PlayService.playback.isRealPlaying && PlayService.playback.currentDataSource?.sourceId == "1001"
        }
        // Each entry holds the mode name, the code the controller must report and the expected
        // list class. Order and loop both expect LoopPlayList and differ only in code, 1 against
        // 6.
        for ((mode, code, list) in listOf(
            Triple("random", 2, ShufflePlayerList::class.java),
            Triple("singleRepeat", 3, OneLoopPlayList::class.java),
            Triple("order", 1, LoopPlayList::class.java),
            Triple("loop", 6, LoopPlayList::class.java)
        )) {
            MiniPlayerManager.setPlayMode(mode)
            val manager = PlayService.playerManager as BasePlayerListPlayerManager<*>
            waitFor(mode) { PlayHelper.bindController(null).playController.playMode == code && manager.mPlayerList.javaClass == list }
            // Every rebuild must keep the song that was current before it.
            assertEquals("1001", manager.currentMusic.id)
        }
    }
}
