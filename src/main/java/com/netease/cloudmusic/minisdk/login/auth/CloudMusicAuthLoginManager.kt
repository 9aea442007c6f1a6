/*
 * Runs one authorization round trip: getAuthCode launches the companion music app and parks the
 * callback, then onAuthResult, driven by AuthResultActivity, stores the answer and fires the
 * parked callback. Only one callback waits at a time; a second getAuthCode before the answer
 * replaces the first, which then never fires. Every failure to start the app answers at once with
 * CODE_APP_NOT_INSTALLED.
 */
package com.netease.cloudmusic.minisdk.login.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import com.netease.cloudmusic.minisdkbase.utils.PackageUtils

/**
 * Asks the companion music app for a grant code. The app is started with this app's appId, the
 * page's redirectUrl and the package to answer in; its answer comes back through
 * AuthResultActivity to [onAuthResult], which stores it for the page and fires the pending
 * callback with (code, grantCode).
 */
object CloudMusicAuthLoginManager {

    private const val TAG = "CloudMusicAuthLogin"

    const val CLOUD_MUSIC_PACKAGE = "com.netease.cloudmusic"
    const val EXTRA_APP_ID = "appId"
    const val EXTRA_REDIRECT_URL = "redirectUrl"

    /** The package the app answers in, through AuthResultActivity. */
    const val EXTRA_CALLBACK_PACKAGE = "callbackPackage"

    /** The companion music app is missing or could not be started. */
    const val CODE_APP_NOT_INSTALLED = -1

    /**
     * Volatile so a callback parked on one thread is seen by onAuthResult on another.
     */
    @Volatile
    private var pendingCallback: ((Pair<Int, String?>) -> Unit)? = null

    fun getAuthCode(redirectUrl: String, callback: (Pair<Int, String?>) -> Unit) {
        val context = MiniSDKContext.appContext
        // No launch intent is asked for unless PackageUtils reports the app installed.
        val intent = if (PackageUtils.isCloudMusicInstalled()) {
            context?.packageManager?.getLaunchIntentForPackage(CLOUD_MUSIC_PACKAGE)
        } else {
            null
        }
        if (context == null || intent == null) {
            MiniSDKLogUtils.w(TAG, "companion music app not installed")
            // Answered synchronously on the caller's thread, before getAuthCode returns.
            callback(Pair(CODE_APP_NOT_INSTALLED, null))
            return
        }
        // NEW_TASK is required to start an activity from the application context.
        intent.putExtra(EXTRA_APP_ID, MiniPlayerSDK.appId)
            .putExtra(EXTRA_REDIRECT_URL, redirectUrl)
            .putExtra(EXTRA_CALLBACK_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Parked before the launch so that an answer arriving later finds it.
        pendingCallback = callback
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            MiniSDKLogUtils.e(TAG, "start companion music app failed", e)
            // Cleared so the failure is reported once and a late answer finds nothing to fire.
            pendingCallback = null
            callback(Pair(CODE_APP_NOT_INSTALLED, null))
        }
    }

    /**
     * The companion music app's answer: stored for the page's getOauthWithAppGrantCode, then handed
     * to the callback waiting for it, if any.
     */
    fun onAuthResult(code: Int, grantCode: String?) {
        // Written before any callback runs; a null grantCode removes the stored grant code.
        CMSharedPreferences.putInt("sp_key_grant_code_status", code)
        CMSharedPreferences.putString("sp_key_grant_code", grantCode)
        // Read and cleared before invoking, so the callback fires at most once.
        val callback = pendingCallback
        pendingCallback = null
        callback?.invoke(Pair(code, grantCode))
    }
}
