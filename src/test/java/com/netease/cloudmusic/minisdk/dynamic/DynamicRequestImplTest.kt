/*
 * Sends a GET and a POST through DynamicRequestImpl to the test server's echo path. The echoed
 * method, path and params must match what was sent. The request helper blocks on a queue until the
 * callback hands back the body, for at most 20 seconds.
 */
package com.netease.cloudmusic.minisdk.dynamic

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk
import testsupport.TestServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DynamicRequestImplTest {

    private fun request(method: String): JSONObject {
        val bodies = LinkedBlockingQueue<String>()
        DynamicRequestImpl.instance.dynamicRequest(
            method, TestServer.baseUrl + "echo", JSONObject().put("q", "song").put("n", 2)
        ) { bodies.add(it ?: "null") }
        // If no body arrives within 20 seconds, poll returns null and the !! makes the test fail.
        return JSONObject(bodies.poll(20, TimeUnit.SECONDS)!!)
    }

    @Test
    fun getAndPostReachTheUrlSignedAndHandBackTheBody() {
        TestSdk.attach()
        for (method in listOf("GET", "POST")) {
            val echo = request(method)
            assertEquals(method, echo.getString("method"))
            assertEquals("/echo", echo.getString("path"))
            // The params arrive packed into the signed request's bizContent.
            val params = echo.getJSONObject("params")
            assertEquals("song", params.getString("q"))
            assertEquals("2", params.getString("n"))
        }
    }
}
