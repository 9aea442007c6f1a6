/*
 * Tests the two token hooks on CMNetworkConfig that a song request passes through. With no stored
 * access token, noAccessTokenHandler must run exactly once and log in before the request, and the
 * request must still return the song. With a user token that has already expired,
 * accessTokenRefreshHandler must refresh exactly once, and the retried request must succeed.
 */
package com.netease.cloudmusic.minisdkbase

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.interceptor.IAccessTokenRefreshHandler
import com.netease.cloudmusic.minisdkbase.network.interceptor.INoAccessTokenHandler
import com.netease.cloudmusic.minisdkbase.song.SongDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class TokenUpkeepTest {

    @Before
    fun setUp() {
        TestSdk.attach()
    }

    @After
    fun tearDown() {
        // The handlers are global, so they are cleared after each test to keep them from acting in
        // later tests.
        CMNetworkConfig.noAccessTokenHandler = null
        CMNetworkConfig.accessTokenRefreshHandler = null
    }

    @Test
    fun withoutATokenTheHandlerLogsInBeforeTheRequest() {
        // Storing null removes the token, so the request starts with none.
        CMSharedPreferences.putString("accessToken", null)
        var logins = 0
        CMNetworkConfig.noAccessTokenHandler = object : INoAccessTokenHandler {
            override fun onNoAccessTokenHandle() {
                logins++
                TestSdk.loginUser()
            }
        }
        // Getting id 1001 back shows the login done inside the handler took effect before the
        // request went out.
        assertEquals(listOf("1001"), SongDataSource.batchMusicInfosWithIds(listOf("1001")).map { it.id })
        assertEquals(1, logins)
    }

    @Test
    fun anExpiredUserTokenIsRefreshedAndTheRequestRetriedOnce() {
        // A TTL of 0 seconds makes the user token expired from the start.
        TestSdk.loginUser(ttlSeconds = 0)
        // 30L * 24 * 3600 * 1000 = 2,592,000,000 ms. This is above Int's maximum of 2,147,483,647,
        // so the L suffix keeps the product from overflowing.
        CMSharedPreferences.putLong("key_expire_time", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        var refreshes = 0
        CMNetworkConfig.accessTokenRefreshHandler = object : IAccessTokenRefreshHandler {
            override fun onAccessTokenRefreshHandle() {
                refreshes++
                TestSdk.loginUser()
            }

            // Returning true for every URL makes the song request subject to the refresh check.
            override fun needCheckAccessTokenRefresh(url: String) = true
        }
        assertEquals(listOf("1002"), SongDataSource.batchMusicInfosWithIds(listOf("1002")).map { it.id })
        // One refresh shows the retried request did not trigger a second one.
        assertEquals(1, refreshes)
    }
}
