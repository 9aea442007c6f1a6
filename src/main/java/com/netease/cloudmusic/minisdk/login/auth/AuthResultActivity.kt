/*
 * Receives the companion music app's authorization answer, forwards code and grant code to
 * CloudMusicAuthLoginManager.onAuthResult, and closes at once without showing a view.
 */
package com.netease.cloudmusic.minisdk.login.auth

import android.app.Activity
import android.os.Bundle

/**
 * Where the companion music app answers CloudMusicAuthLoginManager.getAuthCode: it starts this
 * activity with [ACTION_AUTH_RESULT] in the package it was given, with the extras [EXTRA_CODE] and
 * [EXTRA_GRANT_CODE]. The answer goes on to the manager and the activity closes.
 */
class AuthResultActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing code extra reads as CODE_APP_NOT_INSTALLED; a missing grant code is null,
        // which clears the stored one.
        CloudMusicAuthLoginManager.onAuthResult(
            intent.getIntExtra(EXTRA_CODE, CloudMusicAuthLoginManager.CODE_APP_NOT_INSTALLED),
            intent.getStringExtra(EXTRA_GRANT_CODE)
        )
        finish()
    }

    companion object {
        const val ACTION_AUTH_RESULT = "com.netease.cloudmusic.minisdk.action.AUTH_RESULT"
        const val EXTRA_CODE = "code"
        const val EXTRA_GRANT_CODE = "grantCode"
    }
}
