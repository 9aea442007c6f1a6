/*
 * Tests the channel adapter that the game-SDK host drives: SdkCloudMusic with
 * ApplicationCloudMusic, over JSON extendFunc messages. Host follows the host's start-up order and
 * records every listener reply or pushed event, every request sent through SdkMgr, and every init
 * result. Replies are read with `next`, which waits for a methodId at or after an index. Tests
 * cover config building, channel identity and login props, initMiniPlayer success and failure,
 * showing the page, play-control replies, pushed player events, the ticket round trip matched by
 * hashCode, and which calls get an answer.
 */
package com.netease.ntunisdk

import android.content.Intent
import android.os.Looper
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.miniui.webview.MiniWebViewActivity
import com.netease.ntunisdk.base.SdkMgr
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestPage
import testsupport.TestPlayer
import testsupport.TestPlayer.waitFor
import testsupport.TestSdk
import testsupport.TestServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The game-SDK host's part, as it starts a channel: props and config into ApplicationCloudMusic,
 * handleOnApplicationOnCreate, then SdkCloudMusic with its config, init and sdkOnResume. Keeps every
 * extendFuncCall and every ntExtendFunc request.
 */
private class Host(config: Map<String, String> = emptyMap(), appId: String = "host-app") {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write lists, so waitFor can iterate them while a reply is added from another thread
     * without a ConcurrentModificationException.
     */
    val calls = CopyOnWriteArrayList<JSONObject>()
    val requests = CopyOnWriteArrayList<JSONObject>()
    val inits = mutableListOf<Int>()
    val application = ApplicationCloudMusic(app)
    val channel = SdkCloudMusic(app)

    init {
        TestSdk.attach()
        TestPlayer.register()
        // Requests the adapter sends to the host are recorded here. The UDID prop is later
        // expected as the device id.
        SdkMgr.init("netease") { requests.add(JSONObject(it)) }.setPropStr("UDID", "udid-1")
        // The caller's entries come after the defaults in `+`, so a key given in config replaces
        // the default.
        val cfg = JSONObject(mapOf("CLOUDMUSIC_CHANNEL" to "game", "CLOUDMUSIC_OS" to "android") + config)
        // Props are set before readConfig. A prop already held is not replaced by the config, so
        // these values win.
        application.setPropStr("APPID", appId)
        application.setPropStr("APP_SECRET", "test-secret")
        application.setPropStr("APP_KEY", TestSdk.priKey)
        application.readConfig(cfg)
        // Application start comes after the props and config, so the SDK config built here can use
        // them.
        application.handleOnApplicationOnCreate(app, app)
        channel.readConfig(cfg)
        channel.setExtendFuncListener { calls.add(JSONObject(it)) }
        // Each init result is appended; the identity test expects exactly one.
        channel.init { inits.add(it) }
        channel.sdkOnResume()
    }

    fun send(json: String) = channel.extendFunc(json)

    /**
     * Polls until a call with this methodId appears at or after `from`, then returns the earliest
     * such call.
     */
    fun next(methodId: String, from: Int = 0): JSONObject {
        waitFor(methodId) { calls.drop(from).any { it.optString("methodId") == methodId } }
        return calls.drop(from).first { it.optString("methodId") == methodId }
    }

    fun initMiniPlayer(): JSONObject {
        send("""{"methodId":"initMiniPlayer","channel":"cloudmusic"}""")
        return next("initMiniPlayer")
    }

    /** Opens the page as Android would open the activity showMiniPlayer started. */
    fun openPage() = Robolectric.buildActivity(MiniWebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup()
}

@RunWith(RobolectricTestRunner::class)
class SdkCloudMusicTest {

    @Test
    fun applicationStartBuildsTheSdkConfigFromTheHostConfig() {
        // CLOUDMUSIC_CLIENTTYPE "1" is expected to become clientType web. Without it, clientType
        // stays android.
        val host = Host(mapOf("CLOUDMUSIC_SDKCONFIG" to """{"cacheDirName":"game_cache","enableUi":false}""", "CLOUDMUSIC_CLIENTTYPE" to "1"))
        var config = MiniSDKContext.sdkConfig
        assertEquals("host-app", config.appId)
        assertEquals("web", config.clientType)
        // The configured name is expected to become a path ending in /game_cache.
        assertTrue(config.cacheDirName.endsWith("/game_cache"))
        assertFalse(config.enableUi)
        // cacheMaxSize is not in the config, so 100 is the value expected when it is not set.
        assertEquals(100L, config.cacheMaxSize)
        assertTrue(MiniPlayerSDK.isInitDone())
        // A prop the host already holds is not replaced by the config.
        host.application.readConfig(JSONObject().put("CLOUDMUSIC_CLIENTTYPE", "0"))
        assertEquals("1", host.application.getPropStr("CLOUDMUSIC_CLIENTTYPE"))

        // A second Host with the defaults rebuilds the global sdkConfig, replacing the first one.
        Host()
        config = MiniSDKContext.sdkConfig
        assertEquals("android", config.clientType)
        assertTrue(config.cacheDirName.endsWith("/cloudmusic_player_cache"))
        assertTrue(config.enableUi)
    }

    @Test
    fun channelIdentityAndAccountCalls() {
        val host = Host()
        val channel = host.channel
        assertEquals("cloudmusic", channel.channel)
        assertEquals("1.0.18.1", channel.sdkVersion)
        assertEquals("1.0.18.1(1)", channel.uniSDKVersion)
        // init reports 2 exactly once.
        assertEquals(listOf(2), host.inits)
        assertEquals("not_login", channel.loginSession)
        // Before SESSION and UIN are set, the session reads not_login and the uid is empty.
        assertEquals("", channel.loginUid)
        channel.setPropStr("SESSION", "s-1")
        channel.setPropStr("UIN", "u-1")
        assertEquals("s-1", channel.loginSession)
        assertEquals("u-1", channel.loginUid)
        assertTrue(channel.openExitView())
    }

    @Test
    fun initMiniPlayerRepliesAfterTheAnonymousLoginWithTheHostDevice() {
        val host = Host()
        val reply = host.initMiniPlayer()
        assertEquals(true, reply.get("result"))
        // The reply comes after the anonymous login, with result true and errorCode 0.
        assertEquals(0, reply.getInt("errorCode"))
        assertEquals("cloudmusic", reply.getString("channel"))
        val device = OAuthConst.getDeviceInfo()!!
        assertEquals("game", device.channel)
        // The device info takes its channel from CLOUDMUSIC_CHANNEL and its id from the UDID prop
        // given to SdkMgr.
        assertEquals("udid-1", device.deviceId)
    }

    @Test
    fun aRefusedLoginRepliesErrorCode2WithTheSdkError() {
        // The stand-in refuses an anonymous login without a client id.
        val host = Host(appId = "")
        // The failed login is reported with errorCode 2, and the SDK error's code and subCode are
        // passed through.
        val reply = host.initMiniPlayer()
        assertEquals(false, reply.get("result"))
        assertEquals(2, reply.getInt("errorCode"))
        assertEquals(2000, reply.getInt("code"))
        assertEquals(400, reply.getInt("subCode"))
        assertTrue(reply.has("msg"))
    }

    @Test
    fun showMiniPlayerOpensThePageAndReportsItsLifecycle() {
        val host = Host()
        host.initMiniPlayer()
        host.send("""{"methodId":"showMiniPlayer","channel":"cloudmusic"}""")
        assertEquals(0, host.next("showMiniPlayer").getInt("errorCode"))
        val page = host.openPage()
        // The page's creation is pushed to the host as an onPageCreate call, and its destruction
        // as onPageDestroy.
        host.next("onPageCreate")
        page.pause().stop().destroy()
        host.next("onPageDestroy")
    }

    @Test
    fun showMiniPlayerWithTheUiDisabledAnswers10000() {
        val host = Host(mapOf("CLOUDMUSIC_SDKCONFIG" to """{"enableUi":false}"""))
        // With the UI disabled, errorCode 10000 comes back, the theme is echoed and no activity
        // starts.
        host.send("""{"methodId":"showMiniPlayer","channel":"cloudmusic","theme":101}""")
        val reply = host.next("showMiniPlayer")
        assertEquals(10000, reply.getInt("errorCode"))
        assertEquals(101, reply.getInt("theme"))
        assertEquals(null, shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun playControlRepliesEchoTheRequestAndPlayerEventsArePushed() {
        val host = Host()
        host.initMiniPlayer()
        TestPlayer.connect()
        // Sets the play list directly on MiniPlayerManager with playType 2, so events are pushed
        // without a page.
        MiniPlayerManager.setPlayList(Intent().putStringArrayListExtra("music_ids", arrayListOf("1001", "1002")).putExtra("playType", 2))
        assertEquals("1001", host.next("onMusicInfo").getString("id"))
        // State 100 is the value this test waits for under the label playing.
        waitFor("playing") { host.calls.any { it.optString("methodId") == "onStateChange" && it.getInt("state") == 100 } }

        host.send("""{"methodId":"getPlayState","channel":"cloudmusic","tag":"t"}""")
        val state = host.next("getPlayState")
        // The tag in the request is echoed in the reply.
        assertEquals("t", state.getString("tag"))
        assertEquals(0, state.getInt("errorCode"))
        assertEquals("1001", state.getString("id"))
        assertEquals(100, state.getInt("state"))
        assertTrue(state.getJSONArray("artists").length() > 0)

        // The index taken before setPlayState keeps the earlier state 100 events out of the paused
        // wait.
        var from = host.calls.size
        host.send("""{"methodId":"setPlayState","channel":"cloudmusic","playState":200}""")
        assertEquals(200, host.next("setPlayState", from).getInt("playState"))
        waitFor("paused") { host.calls.drop(from).any { it.optString("methodId") == "onStateChange" && it.getInt("state") == 200 } }

        from = host.calls.size
        host.send("""{"methodId":"setPlayerVolume","channel":"cloudmusic","volume":37}""")
        assertEquals(0, host.next("setPlayerVolume", from).getInt("errorCode"))
        // The volume is applied asynchronously, so the test polls before reading it back through
        // the host.
        waitFor("volume") { MiniPlayerSDK.getPlayerVolume() == 37 }
        host.send("""{"methodId":"getPlayerVolume","channel":"cloudmusic"}""")
        // Searching from `from` is enough, because this reply's methodId differs from
        // setPlayerVolume's.
        assertEquals(37, host.next("getPlayerVolume", from).getInt("volume"))

        val logFrom = TestServer.server.log().size
        host.send("""{"methodId":"logEnter","channel":"cloudmusic","type":1}""")
        // The logEnter reply echoes the type, and the enter record must reach the server
        // separately.
        assertEquals(1, host.next("logEnter", from).getInt("type"))
        waitFor("the enter record") { TestServer.server.log().drop(logFrom).any { it.contains("app_entr") } }
        // MiniPlayerSDK is global, so the listener is detached before the next test.
        MiniPlayerSDK.setPlayStateListener(null)
    }

    @Test
    fun theTicketTheHostReturnsForTheRequestReachesThePage() {
        val host = Host()
        host.initMiniPlayer()
        val page = TestPage.open()
        val seq = page.send("nm.miniplayer", "getGameOAuthTicket")
        // A single request shows getGameOAuthTicket asked the host exactly once.
        val request = host.requests.single()
        assertEquals("getUserTicket", request.getString("methodId"))
        val answer = JSONObject().put("methodId", request.getString("callbackMethodId")).put("channel", "cloudmusic")
            .put("ticket", "ticket-1")

        // A hashCode off by one must not answer the page. Idling the main looper runs any posted
        // reply before the check.
        host.send(answer.put("hashCode", request.getInt("hashCode") + 1).toString())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.replies().none { it.seq == seq })
        // `answer` is changed in place by put, so the same message is sent again, now with the
        // matching hashCode.
        host.send(answer.put("hashCode", request.getInt("hashCode")).toString())
        assertEquals("ticket-1", page.reply(seq).result!!.getString("ticket"))
    }

    @Test
    fun onlyACallToThisChannelWithAnUnknownMethodIsAnswered() {
        val host = Host()
        host.send("""{"methodId":"noSuchMethod","channel":"cloudmusic"}""")
        // An unknown method addressed to this channel is answered with errorCode 3.
        assertEquals(3, host.next("noSuchMethod").getInt("errorCode"))
        host.send("""{"methodId":"getPlayerVolume","channel":"other"}""")
        host.send("""{"methodId":"noSuchMethod","channel":"cloudm""")
        // Another channel's call and malformed JSON get no answer, so after idling, only the first
        // reply is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, host.calls.size)
    }
}
