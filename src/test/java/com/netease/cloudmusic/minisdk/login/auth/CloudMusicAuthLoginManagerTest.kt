/*
 * Tests the companion-app authorization path of CloudMusicAuthLoginManager under Robolectric. When
 * the companion package is absent, getAuthCode must answer during the call with
 * CODE_APP_NOT_INSTALLED and a null code. When the package is registered as launchable, the call
 * must start its activity with the app id, redirect URL and callback package, and hold the
 * callback until AuthResultActivity gets the result intent. Each test appends answers to one list,
 * so the checks cover order and count as well as content.
 */
package com.netease.cloudmusic.minisdk.login.auth

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestSdk

@RunWith(RobolectricTestRunner::class)
class CloudMusicAuthLoginManagerTest {
    /**
     * Collects every (code, grant code) pair passed to the callback. A new test instance is made
     * per test, so the list starts empty each time.
     */
    private val answers = mutableListOf<Pair<Int, String?>>()

    @Before
    fun setUp() {
        // Runs before each test. The assertions rely on this setup for the app id test-app.
        TestSdk.attach()
    }

    @Test
    fun withoutTheCompanionAppTheAnswerIsAnErrorAtOnce() {
        // Robolectric's package manager has no companion package by default, so the answer is
        // expected before getAuthCode returns.
        CloudMusicAuthLoginManager.getAuthCode("https://page.example/back") { answers.add(it) }
        assertEquals(listOf(Pair(CloudMusicAuthLoginManager.CODE_APP_NOT_INSTALLED, null)), answers)
    }

    @Test
    fun theCompanionAppsAnswerIsStoredAndHandedToThePendingCallback() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = ComponentName(CloudMusicAuthLoginManager.CLOUD_MUSIC_PACKAGE, "Launcher")
        // Registers the package, an activity and a MAIN/LAUNCHER filter, so the manager sees the
        // package as installed and launchable.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = launcher.packageName })
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(
                launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

        CloudMusicAuthLoginManager.getAuthCode("https://page.example/back") { answers.add(it) }

        // nextStartedActivity removes and returns the intent the shadow application recorded for
        // the launch.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(launcher.packageName, started.component!!.packageName)
        assertEquals("test-app", started.getStringExtra(CloudMusicAuthLoginManager.EXTRA_APP_ID))
        assertEquals("https://page.example/back", started.getStringExtra(CloudMusicAuthLoginManager.EXTRA_REDIRECT_URL))
        // The empty list shows the callback waits for the result activity and is not answered at
        // launch.
        assertEquals(emptyList<Pair<Int, String?>>(), answers)

        assertEquals(app.packageName, started.getStringExtra(CloudMusicAuthLoginManager.EXTRA_CALLBACK_PACKAGE))
        // Setting up AuthResultActivity with this intent plays the companion app's reply: code 200
        // and grant code grant-1, aimed at the callback package checked above.
        Robolectric.buildActivity(AuthResultActivity::class.java, Intent(AuthResultActivity.ACTION_AUTH_RESULT).setPackage(app.packageName)
            .putExtra(AuthResultActivity.EXTRA_CODE, 200).putExtra(AuthResultActivity.EXTRA_GRANT_CODE, "grant-1")).setup()

        assertEquals(listOf(Pair(200, "grant-1")), answers)
        // The result is also persisted under these keys. The default 0 makes a missing status fail
        // the check.
        assertEquals(200, CMSharedPreferences.getInt("sp_key_grant_code_status", 0))
        assertEquals("grant-1", CMSharedPreferences.getString("sp_key_grant_code"))
    }
}
