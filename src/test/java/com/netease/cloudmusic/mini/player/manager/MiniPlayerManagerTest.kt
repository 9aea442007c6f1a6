/*
 * Checks the recent-plays record kept by MiniPlayerManager. Adding a song whose id is already
 * there moves it to the front instead of storing it twice. Updating changes the stored entry for a
 * known id and leaves out an id the record doesn't hold.
 */
package com.netease.cloudmusic.mini.player.manager

import com.netease.cloudmusic.mini.player.rpc.RpcSong
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniPlayerManagerTest {

    @Test
    fun recentPlaysComeBackNewestFirstWithoutRepeats() {
        MiniPlayerManager.addRecentPlayInfo(RpcSong("1001", "Morning Tide"))
        MiniPlayerManager.addRecentPlayInfo(RpcSong("1002", "Paper Planes"))
        MiniPlayerManager.addRecentPlayInfo(RpcSong("1001", "Morning Tide"))
        assertEquals(listOf("1001", "1002"), MiniPlayerManager.getRecentPlayInfos().map { it.getString("songId") })

        // The update sets liked on 1002 without moving it; 1004 was never added, so the record
        // stays at two songs.
        MiniPlayerManager.updateRecordPlayInfo(RpcSong("1002", "Paper Planes", liked = true))
        MiniPlayerManager.updateRecordPlayInfo(RpcSong("1004", "Lantern Road"))
        val recent = MiniPlayerManager.getRecentPlayInfos()
        assertEquals(listOf("1001", "1002"), recent.map { it.getString("songId") })
        assertEquals(true, recent[1].getBoolean("liked"))
    }
}
