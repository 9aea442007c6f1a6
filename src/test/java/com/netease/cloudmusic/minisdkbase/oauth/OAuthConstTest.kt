/*
 * Tests OAuthConst's device info and credential check. The stored device info must serialize
 * exactly like TestSdk.device, and initDeviceInfo(null) must answer 1001 in its second slot.
 * checkOAuthConfig must pass with the attached config and fail with 1002 once appSecret is a
 * single space, so a blank secret counts as missing.
 */
package com.netease.cloudmusic.minisdkbase.oauth

import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class OAuthConstTest {

    @Test
    fun deviceInfoReadsBackAllNineFields() {
        TestSdk.attach()
        val stored = OAuthConst.getDeviceInfo()!!
        assertEquals(TestSdk.device.toJson().toString(), stored.toJson().toString())
        assertEquals("15", stored.osVer)
        // Only the code in the pair's second slot is checked here.
        assertEquals(1001, OAuthConst.initDeviceInfo(null).second)
    }

    @Test
    fun aBlankCredentialFailsWith1002() {
        TestSdk.attach()
        assertTrue(OAuthConst.checkOAuthConfig().first)
        // Replaces the global config directly, keeping every field but the secret, so the secret
        // alone decides the outcome.
        MiniSDKContext.sdkConfig = SDKConfig.Builder().appId("test-app").appSecret(" ")
            .rsaPriKey(TestSdk.priKey).clientType("android").build()
        val (ok, code, _) = OAuthConst.checkOAuthConfig()
        assertFalse(ok)
        assertEquals(1002, code)
    }
}
