package com.netease.cloudmusic.minisdk

import android.os.Looper
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdk.login.saveSpByLogin
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.init.OnUserTicketGotListener
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.song.SongDataSource
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestSdk
import testsupport.TestServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiniPlayerSDKTest {
    /** What the SDKInitCallback received: "ok" or an ERROR. */
    private val results = LinkedBlockingQueue<Any>()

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

    private fun <T : Any> await(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun nextResult(): Any = await("init result") { results.poll(0, TimeUnit.MILLISECONDS) }

    @Before
    @After
    fun resetTokenHandlers() {
        CMNetworkConfig.noAccessTokenHandler = null
        CMNetworkConfig.accessTokenRefreshHandler = null
    }

    @Test
    fun deviceInitLogsInAnonymouslyAndTheTokenSignsTheNextRequest() {
        TestSdk.attach(config())
        CMSharedPreferences.putString(OAuthConst.SP_KEY_DEVICE_INFO, null)

        MiniPlayerSDK.initConfigInfo(TestSdk.device)

        assertEquals("ok", nextResult())
        assertEquals("test", OAuthConst.getDeviceInfo()!!.channel)
        assertTrue(LoginUtils.isAnonymousLogin())
        // The server answers songs only to a token it issued.
        assertEquals(listOf("1001"), SongDataSource.batchMusicInfosWithIds(listOf("1001")).map { it.id })
    }

    @Test
    fun anExpiredUserTokenIsRefreshedAtDeviceInit() {
        TestSdk.attach(config())
        val login = TestServer.server.userLogin("user-1", -60)
        saveSpByLogin(
            AccessToken(login["accessToken"] as String, login["refreshToken"] as String, login["expiredTime"] as Long),
            1004
        )

        MiniPlayerSDK.initConfigInfo(TestSdk.device)

        assertEquals("ok", nextResult())
        // Stored in ms: the stand-in grants seven days.
        val expiresIn = await("refreshed expiry") {
            (CMSharedPreferences.getLong("key_expire_time", 0) - System.currentTimeMillis()).takeIf { it > 0 }
        }
        assertTrue("expires in $expiresIn ms", expiresIn > 6L * 24 * 3600 * 1000)
        assertTrue(LoginUtils.isUserLogin())
        assertTrue(CMSharedPreferences.getString("accessToken") != login["accessToken"])
        assertEquals(login["refreshToken"], CMSharedPreferences.getString("key_refresh_token"))
        assertEquals(listOf("1002"), SongDataSource.batchMusicInfosWithIds(listOf("1002")).map { it.id })
    }

    @Test
    fun aBlankCredentialStopsInitWith1002AndTheRefusedLoginReports2000() {
        TestServer.server
        MiniPlayerSDK.init(RuntimeEnvironment.getApplication(), config(appId = ""))

        assertEquals(1002, (nextResult() as ERROR).code)
        assertNull(CMNetworkConfig.noAccessTokenHandler)

        // The host still registers the device later; the server refuses the blank client id.
        MiniPlayerSDK.initConfigInfo(TestSdk.device)
        val error = nextResult() as ERROR
        assertEquals(2000, error.code)
        assertEquals(400, error.subCode)
    }
}
