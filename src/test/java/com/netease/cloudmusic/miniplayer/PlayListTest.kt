/*
 * Tests the play-list classes directly, without the service. song() copies the id into a new
 * String, so a list can only match these songs by comparing id values. ShufflePlayerList is
 * checked for lookup, removal, dropping of rounds and filling when created empty. LoopPlayList is
 * checked for its first next index, lookup by a numeric id, and keeping its current song through
 * removals and inserts.
 */
package com.netease.cloudmusic.miniplayer

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayListTest {

    /** A song whose id is a String object of its own, as ids arrive from the page or the binder. */
    private fun song(id: Any) = MusicInfo().apply { this.id = String(id.toString().toCharArray()) }

    /**
     * Ids run from 1001 to 1000 + count, in an ArrayList as the list constructors receive them.
     */
    private fun songs(count: Int) = (1..count).mapTo(ArrayList()) { song(1000 + it) }

    @Test
    fun shuffleListMatchesSongsByIdValue() {
        val list = ShufflePlayerList(songs(5), null)
        val current = list.currentRef.id
        // goTo with a separate copy of the current id must return that song and leave it current.
        assertEquals(current, list.goTo(song(current)).id)
        assertEquals(current, list.currentRef.id)

        val later = list.currentList.last().id
        assertEquals(later, list.goTo(song(later)).id)

        list.removeRefs(listOf(song(current)))
        assertTrue(list.groups.flatten().none { it.id == current })
    }

    @Test
    fun shuffleListKeepsItsSongWhenEarlierEntriesGoOrRoundsAreDropped() {
        val list = ShufflePlayerList(songs(5), null)
        // After three steps, removing the first two songs of the current list must leave the same
        // song current.
        repeat(3) { list.goNext() }
        val current = list.currentRef.id
        list.removeRefs(list.currentList.take(2).map { song(it.id) })
        assertEquals(current, list.currentRef.id)

        val rounds = ShufflePlayerList(songs(30), null)
        // With 30 songs, 31 goNext calls pass the end of the first round. Two goPrevious calls go
        // back into it, and keepLastGroup must still leave that song current.
        repeat(31) { rounds.goNext() }
        rounds.goPrevious()
        rounds.goPrevious()
        val inFirstRound = rounds.currentRef.id
        rounds.keepLastGroup()
        assertEquals(inFirstRound, rounds.currentRef.id)
    }

    @Test
    fun shuffleListCreatedEmptyPlaysTheSongsAddedToIt() {
        val added = ShufflePlayerList(ArrayList(), null)
        // A list created empty must take added songs as its own, with a current and a next song.
        added.addRefAfterCurrentIndex(songs(3))
        assertEquals(3, added.currentList.size)
        assertTrue(added.currentRef != null && added.next != null)

        val inserted = ShufflePlayerList(ArrayList(), null)
        inserted.insertRefsAt(songs(3), 0)
        assertEquals(3, inserted.currentList.size)
        assertTrue(inserted.currentRef != null)
    }

    @Test
    fun loopListKeepsItsSongAcrossRemovalsInsertsAndTrims() {
        val fresh = LoopPlayList(songs(3), null)
        // A fresh list starts at the first song, so its next index is 1.
        assertEquals(1, fresh.nextIndex)

        val list = LoopPlayList(songs(5), song(1003))
        // Lookup by the number 1004 must find the song whose id is the string "1004".
        assertEquals("1004", list.getMusicById(1004L).id)
        list.removeRefs(listOf(song(1001), song(1002)))
        assertEquals("1003", list.currentRef.id)

        // 9,999 songs plus two inserted at 0 make 10,000 refs, with 1006 still current.
        val long = LoopPlayList(songs(9_999), song(1006))
        long.insertRefs(listOf(song(1), song(2)), 0, null, null)
        assertEquals("1006", long.currentRef.id)
        assertEquals(10_000, long.refs.size)
    }
}
