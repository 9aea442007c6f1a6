/*
 * Tests that the mini-player page loads from its offline package and reports its lifecycle.
 * WebResAgent is set up with a cache directory under filesDir, the local server's base URL and
 * urlMappings, and then the page is opened. The test checks the loaded URL, that the WebView
 * client serves PAGE_URL itself as HTML containing nm.audio, a theme call, and that destroying the
 * activity adds destroy after create.
 */
package com.netease.cloudmusic.miniui.ui

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import com.netease.cloudmusic.core.webcache.WebResConfig
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.minisdk.urlMappings
import com.netease.cloudmusic.miniui.api.PlayerPageLifecycleCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestPage
import testsupport.TestSdk
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class MiniPlayerUiManagerTest {

    /**
     * A minimal main-frame GET with no headers, enough for shouldInterceptRequest to look up the
     * URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun showMiniPlayerOpensThePageFromItsOfflinePackageAndTellsItsLifecycle() {
        TestSdk.attach()
        val app = RuntimeEnvironment.getApplication()
        WebResAgent.init(app, WebResConfig(app.filesDir.path + "/sailfish", "unisdk", TestServer.baseUrl), true, urlMappings)
        // Robolectric's MimeTypeMap starts empty, so the html extension needs this mapping for the
        // response to carry text/html.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html")
        val lifecycle = mutableListOf<String>()
        MiniPlayerUiManager.registerPlayerPageLifecycleCallback(object : PlayerPageLifecycleCallback {
            override fun onPageCreate() { lifecycle += "create" }
            override fun onPageDestroy() { lifecycle += "destroy" }
        })

        val page = TestPage.open()
        assertEquals(listOf("create"), lifecycle)
        assertEquals(MiniPlayerUiManager.PAGE_URL, shadowOf(page.webView).lastLoadedUrl)
        // A non-null response means the page came from the offline package rather than the
        // network.
        val served = shadowOf(page.webView).webViewClient.shouldInterceptRequest(page.webView, request(MiniPlayerUiManager.PAGE_URL))!!
        assertEquals("text/html", served.mimeType)
        assertTrue(served.data.reader().readText().contains("nm.audio"))
        assertEquals("default", page.call("nm.miniplayer", "getCurrentTheme").result!!.getString("theme"))

        // Moves the activity through pause, stop and destroy in lifecycle order; only destroy
        // should add to the list.
        page.controller.pause().stop().destroy()
        assertEquals(listOf("create", "destroy"), lifecycle)
    }
}
