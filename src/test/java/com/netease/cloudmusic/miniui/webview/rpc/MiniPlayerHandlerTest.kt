/*
 * Drives the nm.miniplayer bridge through a TestPage opened over an SDK whose init callback hands
 * out a fixed game ticket. Tests cover account and device queries, switching from a user login to
 * an anonymous one, signing with the configured RSA key, and user info and ticket reads. They also
 * cover the companion-app grant, where the page's pending oauthWithApp call is answered only after
 * AuthResultActivity gets the result. The last test covers window, browser, loading, config, HTTP
 * request and BI log calls.
 */
package com.netease.cloudmusic.miniui.webview.rpc

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.netease.cloudmusic.minisdk.login.auth.AuthResultActivity
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.init.OnUserTicketGotListener
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.miniui.webview.MiniWebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestPage
import testsupport.TestPlayer.waitFor
import testsupport.TestSdk
import testsupport.TestServer
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MiniPlayerHandlerTest {

    /**
     * A getter, so every access reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var page: TestPage

    /** The game's SDK answers a ticket request at once, as the channel plug-in's host would. */
    private val gameTickets = object : SDKInitCallback {
        override fun onSuccess() {}
        override fun onError(error: ERROR) {}
        override fun onUserTicketRequired(listener: OnUserTicketGotListener) = listener.onTicketGot("game-ticket")
    }

    @Before
    fun setUp() {
        // Each test starts from this full config, including the ticket callback.
        TestSdk.attach(SDKConfig.Builder().appId("test-app").appSecret("test-secret").rsaPriKey(TestSdk.priKey)
            .clientType("android").sdkInitCallback(gameTickets).build())
        page = TestPage.open()
    }

    /**
     * The !! makes an err reply fail at the call that caused it.
     */
    private fun mini(method: String, params: String = "{}") = page.call("nm.miniplayer", method, params).result!!

    private fun loginInfo() = mini("getLoginInfo").getJSONObject("loginInfo")

    @Test
    fun accountAndDeviceCalls() {
        val app = mini("getAppOpenAPIInfo")
        assertEquals(listOf("test-app", "android", "android"), listOf(app.getString("appId"), app.getString("appIdOS"), app.getString("clientType")))
        assertEquals("test", mini("getDeviceInfo").getJSONObject("deviceInfo").getString("channel"))

        // Asks the server for a real user login, whose JSON becomes the setOnymousInfo payload and
        // the expected values.
        val user = JSONObject(TestServer.server.userLogin("user-1", 3600))
        page.send("nm.miniplayer", "setOnymousInfo", """{"loginInfo":$user}""")
        assertEquals(user.getString("accessToken"), loginInfo().getString("accessToken"))
        assertEquals(user.getLong("expiredTime"), loginInfo().getLong("expiredTime"))
        assertFalse(loginInfo().getBoolean("isAnonymous"))
        page.send("nm.miniplayer", "resetToAnonymous")
        // The anonymous login is asynchronous, so the test polls for both the flag and a token
        // starting with anon-.
        waitFor("an anonymous login") { loginInfo().getBoolean("isAnonymous") && loginInfo().getString("accessToken").startsWith("anon-") }

        val signed = mini("signRequestParams", """{"params":"a=1&b=2"}""").getString("signResult")
        // The verifier takes the page's string exactly as given, so signRequestParams must sign it
        // without reordering or adding fields.
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(TestSdk.keyPair.public); update("a=1&b=2".toByteArray()) }
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed)))

        // userInfo is passed as an escaped JSON string, and getUserInfo returns it as a string
        // too.
        page.send("nm.miniplayer", "setUserInfo", """{"userInfo":"{\"id\":\"user-1\"}"}""")
        assertEquals("user-1", JSONObject(mini("getUserInfo").getString("userInfo")).getString("id"))
        // The ticket comes from gameTickets through the SDK's init callback.
        assertEquals("game-ticket", mini("getGameOAuthTicket").getString("ticket"))
    }

    @Test
    fun theCompanionAppGivesTheGrantCode() {
        assertFalse(mini("hasAppInstalled").getBoolean("installed"))
        // Without the package, oauthWithApp answers right away with CODE_APP_NOT_INSTALLED.
        assertEquals(CloudMusicAuthLoginManager.CODE_APP_NOT_INSTALLED, mini("oauthWithApp").getInt("code"))

        val launcher = ComponentName(CloudMusicAuthLoginManager.CLOUD_MUSIC_PACKAGE, "Launcher")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = launcher.packageName })
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertTrue(mini("hasAppInstalled").getBoolean("installed"))
        // send returns the call's seq; the reply is read only after the result activity runs.
        val asked = page.send("nm.miniplayer", "oauthWithApp", """{"redirectUrl":"https://page.example/back"}""")
        assertEquals(launcher.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
        // Plays the companion app's answer, code 200 with grant-1, which releases the pending
        // oauthWithApp reply.
        Robolectric.buildActivity(AuthResultActivity::class.java, Intent(AuthResultActivity.ACTION_AUTH_RESULT)
            .putExtra(AuthResultActivity.EXTRA_CODE, 200).putExtra(AuthResultActivity.EXTRA_GRANT_CODE, "grant-1")).setup()
        assertEquals("grant-1", page.reply(asked).result!!.getString("grantCode"))
        // The grant code stays readable after the flow, with code 0.
        assertEquals("grant-1", mini("getOauthWithAppGrantCode").getString("grantCode"))
        assertEquals(0, mini("getOauthWithAppGrantCode").getInt("code"))
    }

    @Test
    fun windowsBrowserStoreRequestAndLog() {
        page.send("nm.miniplayer", "openWeb", """{"url":"https://page.example/help"}""")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MiniWebViewActivity::class.java.name, opened.component!!.className)
        // Building the started MiniWebViewActivity makes the help window real, so closeWeb has an
        // activity to finish.
        val help = Robolectric.buildActivity(MiniWebViewActivity::class.java, opened).setup().get()
        page.send("nm.miniplayer", "closeWeb")
        assertTrue(help.isFinishing)

        page.send("nm.miniplayer", "openBrowser", """{"url":"https://page.example/site"}""")
        // openBrowser hands the URL to another app with ACTION_VIEW instead of the SDK's web
        // activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        // The page's activity is expected to hold a ProgressBar, which hideLoading must set to
        // GONE.
        val loading = findLoading(page.activity.window.decorView)!!
        page.send("nm.miniplayer", "hideLoading")
        assertEquals(View.GONE, loading.visibility)

        page.send("nm.miniplayer", "setConfigValue", """{"key":"k","value":"v"}""")
        assertEquals("v", mini("getConfigValue", """{"key":"k"}""").getString("value"))

        // The echo endpoint returns the GET parameters, and its answer reaches the page as a JSON
        // string in data.
        val echo = mini("request", """{"method":"GET","url":"${TestServer.baseUrl}echo","data":{"q":"1"}}""")
        assertEquals("1", JSONObject(echo.getString("data")).getJSONObject("params").getString("q"))

        // Only log lines after this index count, so earlier page_view records cannot pass the
        // wait.
        val from = TestServer.server.log().size
        page.send("nm.miniplayer", "biLog", """{"action":"page_view","content":"{}"}""")
        waitFor("the page's record") { TestServer.server.log().drop(from).any { it.contains("\"action\":\"page_view\"") } }

        page.send("nm.miniplayer", "hideWindow")
        // hideWindow finishes the page's own activity.
        assertTrue(page.activity.isFinishing)
    }

    /**
     * A depth-first search that returns the first ProgressBar under the view, or null if there is
     * none.
     */
    private fun findLoading(view: View): ProgressBar? = when (view) {
        is ProgressBar -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findLoading(view.getChildAt(it)) }
        else -> null
    }
}
