/*
 * Checks that the audio cache gives up at once, with an error code, when the network cannot serve
 * the bytes it asks for. The endCode helper builds a file manager under the app's cache directory
 * and wraps the URL details in an NMCacheRequestCallback. It clears the test key and calls Fetch,
 * then turns the outcome into a code string. The test compares that string for three requests that
 * cannot be served.
 */
package com.netease.cloudmusic.mini.player.buffersource

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.meta.SongUrlInfo
import com.netease.cloudmusic.miniplayer.PlayerNetRequestImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.TestSdk
import testsupport.TestServer
import java.io.File
import java.io.IOException
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NMCacheRequestCallbackTest {

    /** The end code the cache hears when it fetches [size] bytes of [url] as the player does. */
    private fun endCode(url: String, size: Long): String {
        val fileManager = NMCacheFileManagerHelper.getAudioFileManager(File(RuntimeEnvironment.getApplication().cacheDir, "miniPlayer").path, 100)
        val urlInfo = SongUrlInfo().apply { this.url = url; this.size = size; br = 128000; id = 1001 }
        val request = NMCacheRequestCallback(PlayerNetRequestImpl(), MusicInfo().apply { id = "1001" }, urlInfo, null, false)
        // Clears the "range-test" key, passed here inside a JSON array, so that each call starts
        // with nothing cached from an earlier call.
        fileManager.Delete("[\"range-test\"]", 0)
        return try {
            fileManager.Fetch("range-test", size, request, 5_000)
            "0"
        } catch (e: IOException) {
            // The failure message ends in ": <code>", so the text after the last ": " is the code;
            // a Fetch that returns normally is reported as "0".
            e.message!!.substringAfterLast(": ")
        }
    }

    @Test
    fun aRangeTheServerCannotServeEndsWithAnErrorAtOnce() {
        TestSdk.attach()
        // Binding port 0 and closing the socket at once gives a local port that nothing listens
        // on.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A size of 100,000,000 bytes, the 9999 path and the closed port must each end with -1000.
        assertEquals("-1000", endCode("${TestServer.baseUrl}audio/1001.wav", 100_000_000))
        assertEquals("-1000", endCode("${TestServer.baseUrl}audio/9999.wav", 1000))
        assertEquals("-1000", endCode("http://127.0.0.1:$closedPort/audio/1001.wav", 1000))
    }
}
