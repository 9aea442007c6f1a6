/*
 * Checks the offline package agent. Packages from TestServer are preloaded or loaded one at a
 * time, served for URLs under the prefix mapped to them, and removed with their folders when a
 * deletion broadcast names their app. setUp registers html and css MIME types, writes the one
 * package appx_pkg1 to a temporary folder, and calls WebResAgent.init with a base folder and two
 * prefix-to-package mappings. await runs the main looper so that background work can post its
 * results.
 */
package com.netease.cloudmusic.core.webcache.res

import android.content.Intent
import android.os.Looper
import android.webkit.MimeTypeMap
import android.webkit.WebView
import com.netease.cloudmusic.core.webcache.LoadResListener
import com.netease.cloudmusic.core.webcache.WebResConfig
import com.netease.cloudmusic.core.webcache.res.load.WebResLoader
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.core.webview.WebViewPerformanceMonitor
import com.netease.cloudmusic.core.webview.WebviewMonitorConstants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.TestSdk
import testsupport.TestServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebResAgentTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var base: File

    @Before
    fun setUp() {
        TestSdk.attach()
        // Robolectric's MimeTypeMap starts with no extensions, so the MIME types the asserts
        // expect are registered here.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("html", "text/html")
            addExtensionMimeTypeMapping("css", "text/css")
        }
        // The server's one package: folder appx_pkg1, app id appx.
        val packages = tmp.newFolder("packages")
        File(packages, "appx_pkg1/css").mkdirs()
        File(packages, "appx_pkg1/index.html").writeText("<p>cached</p>")
        File(packages, "appx_pkg1/css/app.css").writeText("body{}")
        // The package folder path is handed over through a system property, set before init.
        System.setProperty("standin.webres.dir", packages.path)
        base = tmp.newFolder("sailfish")
        WebResAgent.init(
            RuntimeEnvironment.getApplication(),
            WebResConfig(base.path, "unisdk", TestServer.baseUrl),
            true,
            mapOf(
                "https://pkg.example/app" to "appx_pkg1",
                "https://mp.music.163.com/64d1ad0e3b20a33655e3244e" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0"
            )
        )
    }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Fails after 20 s with the name of what it waited for; between checks it idles the
            // main looper and sleeps 20 ms.
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun preloadedPackagesAreServedUntilTheirAppIsDeleted() {
        // Nothing is served before preload.
        assertNull(WebResAgent.getRes("https://pkg.example/app/css/app.css"))
        WebResAgent.preload()
        await("preload") { WebResAgent.getResInfoById("appx_pkg1")?.state == WebResInfo.STATE_READY }

        // The query string is ignored: the css path under the first mapping's prefix resolves to
        // css/app.css in appx_pkg1 even with ?v=2.
        val css = WebResAgent.getRes("https://pkg.example/app/css/app.css?v=2")!!
        assertEquals("text/css", css.mimeType)
        assertEquals("body{}", css.data.reader().readText())
        assertEquals("*", css.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals(setOf("appx_pkg1"), WebResAgent.getAllResId())
        // The archive is kept under the app's folder.
        assertTrue(File(base, "appx/appx_pkg1/tar").list()!!.isNotEmpty())
        // The page monitor reports a cached html page of the package under the package's app id.
        val monitor = WebViewPerformanceMonitor(WebView(RuntimeEnvironment.getApplication()), "unisdk", "1", false, "h5")
        monitor.recordResource("https://pkg.example/appx/index.html", false)
        monitor.flushResPageLoads()
        assertEquals("appx", JSONObject(ShadowLog.getLogsForTag(WebviewMonitorConstants.TAG_MONITOR).last().msg).getString("appId"))

        // The page shipped in assets answers when no package is unpacked for it.
        assertEquals("text/html", WebResAgent.getRes("https://mp.music.163.com/64d1ad0e3b20a33655e3244e/index.html")!!.mimeType)
        // A URL under no mapped prefix gets null.
        assertNull(WebResAgent.getRes("https://elsewhere.example/index.html"))

        // The deletion broadcast names an app id, appx, rather than a package id. It removes every
        // trace of appx_pkg1: its info, its unpacked folder under common, and the app folder.
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent("com.netease.cloudmuisc.core.webcache.DEL_MP_RES").putExtra("app_id", "appx")
        )
        await("deletion") { WebResAgent.getResInfoById("appx_pkg1") == null }
        assertNull(WebResAgent.getRes("https://pkg.example/app/css/app.css"))
        assertFalse(File(base, "common/appx_pkg1").exists())
        assertFalse(File(base, "appx").exists())
    }

    @Test
    fun loadResLoadsOnePackageAndTellsItsListener() {
        // The queue takes either the WebResInfo from onSuccess or the int code from onFailure, so
        // the type of each polled item shows which callback ran.
        val results = LinkedBlockingQueue<Any>()
        val listener = object : LoadResListener {
            override fun onSuccess(resInfo: WebResInfo) {
                results.put(resInfo)
            }

            override fun onFailure(code: Int) {
                results.put(code)
            }
        }
        // With a null version, the listed package loads, unpacks under common/appx_pkg1 and is
        // then served.
        WebResAgent.loadRes("appx_pkg1", null, listener)
        val info = results.poll(20, TimeUnit.SECONDS) as WebResInfo
        assertEquals("appx", info.appID)
        assertEquals("<p>cached</p>", File(base, "common/appx_pkg1/index.html").readText())
        assertEquals("<p>cached</p>", WebResAgent.getRes("https://pkg.example/app/index.html")!!.data.reader().readText())

        WebResAgent.loadRes("appx_pkg1", "other-version", listener)
        // A version the server does not list fails with ERROR_NOT_LISTED through onFailure.
        assertEquals(WebResLoader.ERROR_NOT_LISTED, results.poll(20, TimeUnit.SECONDS))
    }
}
