/*
 * Writes a MusicInfo wrapped in SerializableParcel to an Android Parcel and reads it back through
 * CREATOR. The copy must keep the album, the artist list, the trial privilege and the VIP flag.
 */
package com.netease.cloudmusic.miniplayer

import android.os.Parcel
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.meta.album.Album
import com.netease.cloudmusic.mini.player.meta.artist.Artist
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerializableParcelTest {

    @Test
    fun musicInfoSurvivesAParcelRoundTrip() {
        val song = MusicInfo().apply {
            id = "1003"
            musicName = "Velvet Hour"
            album = Album("303", "After Dark")
            setArtistsForIArtistList(listOf(Artist("503", "Mira Sol"), Artist("504", "Quiet Rooms")))
            freeTrialPrivilege = FreeTrialPrivilege().apply { cannotListenReason = 2 }
            isVipPlayFlag = true
        }
        val parcel = Parcel.obtain()
        SerializableParcel(song).writeToParcel(parcel, 0)
        // Rewinds the parcel, since reading starts at the current position, which is at the end of
        // the written data.
        parcel.setDataPosition(0)
        val copy = SerializableParcel.CREATOR.createFromParcel(parcel).serializable as MusicInfo
        assertEquals("Velvet Hour", copy.musicName)
        assertEquals("After Dark", copy.album.name)
        // singerName joins the artist names with "/", so both artists must come back in their
        // original order.
        assertEquals("Mira Sol/Quiet Rooms", copy.singerName)
        assertEquals(2, copy.freeTrialPrivilege.cannotListenReason)
        assertEquals(true, copy.isVipPlayFlag)
    }
}
