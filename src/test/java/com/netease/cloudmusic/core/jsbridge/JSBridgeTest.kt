/*
 * Drives the JS bridge through a TestPage that posts messages as a page would and records the
 * replies and events. The tests cover unknown module and method errors, adding and removing event
 * listeners, payloads sent in parts through nm.transfer, and container lifecycle events together
 * with the monitor's timing log.
 */
package com.netease.cloudmusic.core.jsbridge

import com.netease.cloudmusic.core.webview.JsBridge
import com.netease.cloudmusic.core.webview.WebviewMonitorConstants
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.TestPage
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class JSBridgeTest {

    private lateinit var page: TestPage

    @Before
    fun setUp() {
        TestSdk.attach()
        page = TestPage.open()
    }

    @Test
    fun unknownModuleOrMethodAnswersAnError() {
        // Both an unknown module and an unknown method of a known module answer with code 404 in
        // err.
        assertEquals(404, page.call("nm.none", "post").err!!.getInt("code"))
        assertEquals(404, page.call("nm.event", "none").err!!.getInt("code"))
    }

    @Test
    fun postedEventReachesThePageOnlyWhileItListens() {
        page.listen("nm.event", "game.ping")
        page.call("nm.event", "post", """{"name":"game.ping","params":{"n":1}}""")
        val event = page.events("game.ping").single()
        assertEquals(1, event.result!!.getInt("n"))
        assertEquals("nm.event", event.ext.getString("class"))

        // Removes the listener with a raw message at seq 90; the second post then leaves the event
        // count at 1.
        page.post("""{"module":"nm.event","method":"_removeEventListener","event":"game.ping","params":{},"seq":90}""")
        page.call("nm.event", "post", """{"name":"game.ping","params":{"n":2}}""")
        assertEquals(1, page.events("game.ping").size)
    }

    @Test
    fun payloadSentInPartsArrivesWholeAndALengthMismatchAnswers406() {
        // The declared contentLength counts the whole value: "hello " (6) plus "world" (5) makes
        // 11. The reply to seq 10 is checked only after the EOT part has arrived.
        page.post("""{"module":"nm.miniplayer","method":"setConfigValue","params":{"key":"big"},"seq":10,"dataInfo":[{"identifier":"value","contentLength":11,"encodeType":"utf8"}]}""")
        assertEquals(200, page.call("nm.transfer", "resolve", """{"identifier":"value","data":"hello ","EOT":false,"range":"0-6"}""").result!!.getInt("code"))
        assertEquals(200, page.call("nm.transfer", "resolve", """{"identifier":"value","data":"world","EOT":true}""").result!!.getInt("code"))
        assertEquals(null, page.reply(10).err)
        assertEquals("hello world", page.call("nm.miniplayer", "getConfigValue", """{"key":"big"}""").result!!.getString("value"))

        // Declares 3 characters but sends the 7 of toolong, so resolve answers 406.
        page.post("""{"module":"nm.miniplayer","method":"setConfigValue","params":{"key":"small"},"seq":20,"dataInfo":[{"identifier":"value","contentLength":3,"encodeType":"utf8"}]}""")
        assertEquals(406, page.call("nm.transfer", "resolve", """{"identifier":"value","data":"toolong","EOT":true}""").err!!.getInt("code"))
    }

    @Test
    fun containerEventsReachThePageAndTheMonitorLogsTimings() {
        val view = page.webView
        // Starting the page load injects the monitor script; the MonitorBridge interface then
        // receives DOMContentLoaded and load as if they came from the page.
        shadowOf(view).webViewClient.onPageStarted(view, MiniPlayerUiManager.PAGE_URL, null)
        assertTrue(page.scripts.contains(WebviewMonitorConstants.MONITOR_SCRIPT))
        val monitorBridge = shadowOf(view).getJavascriptInterface("MonitorBridge") as JsBridge
        monitorBridge.emit("DOMContentLoaded")
        monitorBridge.emit("load")

        // Pausing and stopping after the resume at open gives one each of onResume, show, onPause
        // and hide, and onVisibilityChange first true, then false.
        page.controller.pause().stop()
        assertEquals(1, page.events("onResume").size)
        assertEquals("mp.view", page.events("show").single().ext.getString("class"))
        assertEquals(1, page.events("onPause").size)
        assertEquals("mp.view", page.events("hide").single().ext.getString("class"))
        assertEquals(listOf(true, false), page.events("onVisibilityChange").map { it.result!!.getBoolean("visible") })

        page.controller.destroy()
        // Each monitor log line is a JSON array. The last one, written on destroy, holds the page
        // URL and timings in which domReadyAt is at most loadedAt, and loadedAt at most endedAt.
        val timing = ShadowLog.getLogsForTag(WebviewMonitorConstants.TAG_MONITOR)
            .map { JSONArray(it.msg).getJSONObject(0) }.last()
        assertEquals(MiniPlayerUiManager.PAGE_URL, timing.getString("url"))
        assertTrue(timing.getLong("domReadyAt") > 0 && timing.getLong("loadedAt") >= timing.getLong("domReadyAt"))
        assertTrue(timing.getLong("endedAt") >= timing.getLong("loadedAt"))
    }
}
