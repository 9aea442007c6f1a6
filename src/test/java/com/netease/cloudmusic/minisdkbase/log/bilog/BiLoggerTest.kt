/*
 * Tests that BI records from BiLogger reach the local TestServer and that play records are linked
 * to each other. Records arrive asynchronously, so `record` polls the server's request log from a
 * given index. It looks for the first record POST with the action, for up to ten seconds, and
 * parses the content nested in the body. The test checks a plain logBi record and that the play
 * record repeats the start time of the earlier startplay record for the same song. It also checks
 * that an immediate second play for that song is not sent.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class BiLoggerTest {

    @Before
    fun setUp() {
        TestSdk.attach()
        TestSdk.loginUser()
    }

    /** The content of the first BI record with this action the server printed after [from]. */
    private fun record(action: String, from: Int): JSONObject {
        // Polls every 20 ms until 10,000 ms have passed, then fails with the action's name.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            TestServer.server.log().drop(from)
                .firstOrNull { it.startsWith("POST /openapi/music/basic/common/data/record") && it.contains("\"action\":\"$action\"") }
                ?.let { return JSONObject(JSONObject(it.substringAfter("record ")).getString("content")) }
            Thread.sleep(20)
        }
        throw AssertionError("no $action record")
    }

    @Test
    fun recordsReachTheServerAndThePlayRecordCarriesItsStartTime() {
        // Skips log lines left by earlier tests on the same server.
        val from = TestServer.server.log().size
        BiLogger.logBi("app_entr", """{"type":"1"}""")
        assertEquals("1", record("app_entr", from).getString("type"))

        val song = MusicInfo().apply { id = "9001"; refer = "list" }
        BiLogger.logPlay("startplay", song, hashMapOf("file" to 4))
        // strartPlayTime is spelled as the record's field name.
        val started = record("startplay", from).getLong("strartPlayTime")
        BiLogger.logPlay("play", song, hashMapOf("file" to 2, "time" to 2500, "end" to "playend"))
        val played = record("play", from)
        assertEquals(started, played.getLong("strartPlayTime"))
        // time 2500 is expected as 2.5, so the progress is sent in units 1000 times larger than
        // the input.
        assertEquals(2.5, played.getDouble("currentPlayProgress"), 0.0)
        assertEquals("9001", played.getString("resourceid"))
        assertTrue(started > 0)

        // The same action for the same song right again is sent once.
        val again = TestServer.server.log().size
        BiLogger.logPlay("play", song, hashMapOf("file" to 2))
        // The app_entr record works as a marker. Once it has arrived, the 300 ms pause gives any
        // play record time to show up before the count.
        BiLogger.logBi("app_entr", """{"type":"2"}""")
        assertEquals("2", record("app_entr", again).getString("type"))
        Thread.sleep(300)
        assertEquals(0, TestServer.server.log().drop(again).count { it.contains("\"action\":\"play\"") })
    }
}
