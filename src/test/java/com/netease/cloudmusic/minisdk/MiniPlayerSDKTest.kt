/*
 * Tests MiniPlayerSDK's public entry points against the test server. They cover init, device
 * registration with an anonymous or refreshed user login, the error codes for a blank app id, and
 * playback control through the SDK's listener. config() builds an SDKConfig whose init callback
 * queues "ok" or the ERROR in results. nextResult waits for the oldest result and takes it, so
 * each result must be taken by one nextResult. The token handlers in CMNetworkConfig are cleared
 * before and after every test, because init installs them and one test expects them absent.
 */
package com.netease.cloudmusic.minisdk

import android.content.Intent
import android.os.Looper
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.minisdk.api.OnGetPlayStateListener
import com.netease.cloudmusic.minisdk.api.PlayStateCallback
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdk.login.saveSpByLogin
import com.netease.cloudmusic.minisdk.model.SdkMusicInfo
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.init.OnUserTicketGotListener
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.song.SongDataSource
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.miniplayer.PlayHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.TestPlayer
import testsupport.TestPlayer.waitFor
import testsupport.TestSdk
import testsupport.TestServer
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class MiniPlayerSDKTest {
    /** What the SDKInitCallback received: "ok" or an ERROR. */
    private val results = LinkedBlockingQueue<Any>()

    /**
     * The private key comes from TestSdk; appId is a parameter, so a test can pass a blank one.
     */
    private fun config(appId: String = "test-app"): SDKConfig = SDKConfig.Builder()
        .appId(appId).appSecret("test-secret").rsaPriKey(TestSdk.priKey).clientType("android")
        .sdkInitCallback(object : SDKInitCallback {
            override fun onSuccess() {
                results.add("ok")
            }

            override fun onError(error: ERROR) {
                results.add(error)
            }

            override fun onUserTicketRequired(listener: OnUserTicketGotListener) {}
        })
        .build()

    private fun nextResult(): Any {
        waitFor("an init result") { results.isNotEmpty() }
        // waitFor has made sure a result is queued, so poll returns the oldest one rather than
        // null.
        return results.poll()!!
    }

    @Before
    @After
    fun resetTokenHandlers() {
        CMNetworkConfig.noAccessTokenHandler = null
        CMNetworkConfig.accessTokenRefreshHandler = null
    }

    @Test
    fun initSetsUpTheSdkAndStartsThePlayServiceAndTheWebCache() {
        val app = RuntimeEnvironment.getApplication()
        TestSdk.attach()
        TestPlayer.register()
        // Unbinding and clearing the controller first means the later wait can only pass through
        // the service that init starts.
        GlobalPlayConnectionInfoManager.getInstance().unBindPlayService(true)
        PlayHelper.bindController(null).playController = null
        val from = TestServer.server.log().size
        val config = config()

        MiniPlayerSDK.init(app, config)

        // init must keep this exact config object and install both token handlers. It must also
        // report itself done before anything is awaited.
        assertSame(config, MiniSDKContext.sdkConfig)
        assertNotNull(CMNetworkConfig.noAccessTokenHandler)
        assertNotNull(CMNetworkConfig.accessTokenRefreshHandler)
        assertTrue(MiniPlayerSDK.isInitDone())
        waitFor("the play controller") { PlayHelper.bindController(null).hasController() }
        // The web cache asks the stand-in (the same base-URL setting) for its package list.
        waitFor("the package list request") { TestServer.server.log().drop(from).any { it.contains("/api/webres/packages") } }
    }

    @Test
    fun deviceInitLogsInAnonymouslyAndTheTokenSignsTheNextRequest() {
        TestSdk.attach(config())
        // Removing the stored device info makes initConfigInfo register the device again.
        CMSharedPreferences.putString(OAuthConst.SP_KEY_DEVICE_INFO, null)

        MiniPlayerSDK.initConfigInfo(TestSdk.device)

        assertEquals("ok", nextResult())
        // The registered device must have channel "test", and the login that follows must be
        // anonymous.
        assertEquals("test", OAuthConst.getDeviceInfo()!!.channel)
        assertTrue(LoginUtils.isAnonymousLogin())
        // The server answers songs only to a token it issued.
        assertEquals(listOf("1001"), SongDataSource.batchMusicInfosWithIds(listOf("1001")).map { it.id })
    }

    @Test
    fun anExpiredUserTokenIsRefreshedAtDeviceInit() {
        TestSdk.attach(config())
        // The login from userLogin with -60 is saved as the current user, so initConfigInfo finds
        // an expired token to refresh.
        val login = TestServer.server.userLogin("user-1", -60)
        saveSpByLogin(
            AccessToken(login["accessToken"] as String, login["refreshToken"] as String, login["expiredTime"] as Long),
            1004
        )

        MiniPlayerSDK.initConfigInfo(TestSdk.device)

        assertEquals("ok", nextResult())
        // Stored in ms: the stand-in grants seven days.
        val expiresIn = { CMSharedPreferences.getLong("key_expire_time", 0) - System.currentTimeMillis() }
        // The stored expiry must lie more than 6 × 24 × 3600 × 1000 = 518,400,000 ms ahead.
        waitFor("the refreshed expiry") { expiresIn() > 6L * 24 * 3600 * 1000 }
        assertTrue(LoginUtils.isUserLogin())
        // The access token must change while the refresh token stays, and the new token must be
        // accepted for a song request.
        assertTrue(CMSharedPreferences.getString("accessToken") != login["accessToken"])
        assertEquals(login["refreshToken"], CMSharedPreferences.getString("key_refresh_token"))
        assertEquals(listOf("1002"), SongDataSource.batchMusicInfosWithIds(listOf("1002")).map { it.id })
    }

    @Test
    fun aBlankCredentialStopsInitWith1002AndTheRefusedLoginReports2000() {
        TestServer.server
        MiniPlayerSDK.init(RuntimeEnvironment.getApplication(), config(appId = ""))

        // The blank appId must end init with code 1002 before any token handler is installed.
        assertEquals(1002, (nextResult() as ERROR).code)
        assertNull(CMNetworkConfig.noAccessTokenHandler)

        // The host still registers the device later; the server refuses the blank client id.
        MiniPlayerSDK.initConfigInfo(TestSdk.device)
        val error = nextResult() as ERROR
        // Registration then fails with code 2000 and subCode 400.
        assertEquals(2000, error.code)
        assertEquals(400, error.subCode)
    }

    /**
     * Filled by the PlayStateCallback that playing() installs; SdkMusicInfo may arrive as null.
     */
    private val songs = mutableListOf<SdkMusicInfo?>()
    private val states = mutableListOf<Int>()

    /** A connected player whose changes reach a PlayStateCallback, playing 1001 of a list. */
    private fun playing() {
        TestSdk.attach(config())
        TestSdk.loginUser()
        TestPlayer.connect()
        MiniPlayerSDK.setPlayStateListener(object : PlayStateCallback {
            override fun onMusicInfo(sdkMusicInfo: SdkMusicInfo?) {
                songs.add(sdkMusicInfo)
            }

            override fun onStateChange(state: Int) {
                states.add(state)
            }
        })
        MiniPlayerManager.setPlayList(Intent().putStringArrayListExtra("music_ids", arrayListOf("1001", "1002")).putExtra("playType", 2))
        // Waits until the latest state is 100 and the latest song is 1001.
        waitFor("1001 playing") { states.lastOrNull() == 100 && songs.lastOrNull()?.id == "1001" }
    }

    @Test
    fun playStateCommandsAndVolume() {
        playing()
        MiniPlayerSDK.setPlayState(200)
        waitFor("paused") { states.last() == 200 }
        MiniPlayerSDK.setPlayState(100)
        waitFor("playing again") { states.last() == 100 }
        MiniPlayerSDK.setPlayState(300)
        // setPlayState with 300 must report an ERROR with code 5001, and it arrives through the
        // init callback's queue.
        assertEquals(5001, (nextResult() as ERROR).code)

        MiniPlayerSDK.setPlayerVolume(37)
        waitFor("volume") { MiniPlayerSDK.getPlayerVolume() == 37 }
    }

    @Test
    fun thePlayStateReachesTheMainThreadAndTheEnterLogTheServer() {
        playing()
        assertEquals("Morning Tide", songs.last()!!.name)
        val answers = mutableListOf<Triple<SdkMusicInfo?, Int, Boolean>>()
        MiniPlayerSDK.getPlayState(object : OnGetPlayStateListener {
            override fun onGetPlayState(sdkMusicInfo: SdkMusicInfo?, playState: Int) {
                // Records whether the answer came on the main looper, which the test requires.
                answers.add(Triple(sdkMusicInfo, playState, Looper.myLooper() == Looper.getMainLooper()))
            }
        })
        waitFor("the play state") { answers.isNotEmpty() }
        assertEquals("1001", answers[0].first!!.id)
        assertEquals(100, answers[0].second)
        assertTrue("called back on the main thread", answers[0].third)

        val from = TestServer.server.log().size
        // logEnter must send an app_entr record that names the current song, 1001.
        MiniPlayerSDK.logEnter(100)
        waitFor("the enter record") {
            TestServer.server.log().drop(from).any { it.contains("\"action\":\"app_entr\"") && it.contains("\\\"resourceid\\\":\\\"1001\\\"") }
        }
        MiniPlayerSDK.setPlayStateListener(null)
    }
}
