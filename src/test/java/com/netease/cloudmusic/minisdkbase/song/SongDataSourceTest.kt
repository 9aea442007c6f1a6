/*
 * Tests SongDataSource against the local TestServer after a user login. Song details and FM songs
 * must map into MusicInfo in request order with their refer tags. Play URLs must point at the
 * server's audio file, with matching size, MD5 and byte ranges. A VIP song must give no URL but a
 * trial reason. A detail answer with code 200 but another subCode must reach onError once and
 * never onSuccess.
 */
package com.netease.cloudmusic.minisdkbase.song

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk
import testsupport.TestServer
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SongDataSourceTest {

    @Before
    fun setUp() {
        TestSdk.attach()
        TestSdk.loginUser()
    }

    @Test
    fun catalogueSongsAndFmSongsComeFromTheServer() {
        // The answer keeps the ids' order, so 1003 comes first even though its id is larger.
        val songs = SongDataSource.batchMusicInfosWithIds(listOf("1003", "1001"), "list", "{}")
        assertEquals(listOf("Velvet Hour", "Morning Tide"), songs.map { it.musicName })
        val vip = songs[0]
        assertEquals("Mira Sol/Quiet Rooms", vip.singerName)
        assertEquals("After Dark", vip.album.name)
        assertTrue(vip.isVipPlayFlag)
        assertEquals(2, vip.freeTrialPrivilege.cannotListenReason)
        assertEquals(1, vip.fee)
        assertFalse(songs[1].isVipPlayFlag)
        assertEquals("list", songs[1].refer)

        val fm = SongDataSource.batchFMMusicInfos(5, false)
        assertEquals(5, fm.size)
        assertTrue(fm.all { it.refer == "userfm" })
    }

    @Test
    fun playUrlPointsAtTheAudioAndAVipSongAnswersItsTrialReason() {
        val free = SongDataSource.fetchPlayUrl("1001", 128)!!.data!!
        assertEquals(TestServer.baseUrl + "audio/1001.wav", free.url)
        // A bitrate of 128 is expected back as br 128000.
        assertEquals(128000, free.br)

        val whole = SongDataSource.getAudioStream(free.url!!, "bytes=0-").execute().body()!!.bytes()
        assertEquals(free.size, whole.size.toLong())
        // The MD5 is compared as lowercase hex, two digits per byte.
        assertEquals(free.md5, MessageDigest.getInstance("MD5").digest(whole).joinToString("") { "%02x".format(it) })
        // HTTP byte ranges are inclusive, so bytes=100-199 is 100 bytes, the same as
        // copyOfRange(100, 200).
        val part = SongDataSource.getAudioStream(free.url!!, "bytes=100-199").execute()
        assertEquals(206, part.code())
        assertEquals("bytes 100-199/${whole.size}", part.headers()["Content-Range"])
        assertArrayEquals(whole.copyOfRange(100, 200), part.body()!!.bytes())

        val vip = SongDataSource.fetchPlayUrl("1005", 128, "fm")!!.data!!
        assertNull(vip.url)
        assertEquals(3, vip.freeTrialPrivilege!!.cannotListenReason)
    }

    @Test
    fun aDetailAnsweredWithAnotherSubCodeFailsOnce() = runBlocking {
        // Answers the detail path with code 200 but subCode 404, so the outer code alone does not
        // count as success.
        TestServer.server.createContext("/openapi/music/basic/song/detail/get/v2") { exchange ->
            val body = """{"code":200,"subCode":404,"message":"no such song","data":{"id":"1009"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        val errors = ArrayList<ERROR>()
        SongDataSource.fetchMusicInfo("1009", bitrate = 128, onSuccess = { fail() }, onError = { errors.add(it) })
        // A single pair shows onError ran exactly once, with both codes passed through.
        assertEquals(listOf(200 to 404), errors.map { it.code to it.subCode })
    }
}
