/*
 * Renews a logged-in user's access token by sending the refresh token stored in
 * CMSharedPreferences under "key_refresh_token", along with the app id and secret. refreshToken
 * launches refreshTokenJob on sdkScope, which refreshes only when TokenCheckUtils reports the
 * token expired. refreshTokenSync blocks its caller, skips that expiry check, and falls back to
 * LoginManager.anonymousLogin when the refresh fails. A returned AccessToken is handed to
 * saveSpByLogin with a scene value.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import com.netease.cloudmusic.minisdkbase.utils.TokenCheckUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object TokenManager {

    private const val LOG_TAG = "TokenManager"

    /**
     * 刷新token
     */
    fun refreshToken() {
        MiniPlayerSDK.sdkScope.launch(Dispatchers.IO) {
            refreshTokenJob()
        }
    }

    suspend fun refreshTokenJob() {
        if (!LoginUtils.isUserLogin()) {
            MiniSDKLogUtils.i(LOG_TAG, "refreshToken no user login")
            return
        }
        // 如果Token未过期，直接返回无需刷新
        if (!TokenCheckUtils.isTokenExpire()) {
            return
        }

        // Only a logged-in user with an expired token reaches this point, and an unsuccessful
        // refresh here is merely ignored or logged, with no anonymous-login fallback.
        val api = CMRetrofit.retrofit.create(LoginApi::class.java)
        runCatching {
            api.refreshToken(
                MiniPlayerSDK.appId,
                MiniPlayerSDK.appSecret,
                CMSharedPreferences.getString("key_refresh_token")
            )
        }.onSuccess {
            if (it.isSuccess()) {
                MiniSDKLogUtils.i(LOG_TAG, "refreshToken success")
                it.data?.apply {
                    // The scene passed here is fixed at 1002, while refreshTokenSync forwards its
                    // caller's scene.
                    saveSpByLogin(this, 1002)
                }
            }
        }.onFailure {
            MiniSDKLogUtils.e(LOG_TAG, "refreshToken error: ${it.message}")
            it.printStackTrace()
        }
    }

    /**
     * 同步刷新Token
     */
    fun refreshTokenSync(scene: Int) {
        if (!LoginUtils.isUserLogin()) {
            MiniSDKLogUtils.i(LOG_TAG, "refreshTokenSync no user login")
            return
        }

        MiniSDKLogUtils.i(LOG_TAG, "refreshTokenSync")
        val api = CMRetrofit.retrofit.create(LoginApi::class.java)
        try {
            val result = api.refreshTokenSync(
                MiniPlayerSDK.appId,
                MiniPlayerSDK.appSecret,
                CMSharedPreferences.getString("key_refresh_token")
            ).execute().body()
            if (result?.isSuccess() == true) {
                // A successful result with null data saves nothing, and unlike the failure
                // branches it does not fall back to anonymous login.
                result.data?.let {
                    MiniSDKLogUtils.i(LOG_TAG, "refreshTokenSync success")
                    saveSpByLogin(it, scene)
                }
            } else {
                // Because isForceLogout is false, the fallback does nothing while
                // LoginUtils.isLogin() is true; otherwise it is launched asynchronously, so this
                // method returns before any anonymous token is saved.
                MiniSDKLogUtils.i(LOG_TAG, "refreshTokenSync error, code : ${result?.code}")
                // 刷新失败，改走匿名登录
                LoginManager.anonymousLogin(false, 1001)
            }
        } catch (e: Throwable) {
            // Catching Throwable sends any exception, from the network or elsewhere, to the same
            // anonymous-login fallback.
            MiniSDKLogUtils.e(LOG_TAG, "refreshTokenSync error: ${e.message}")
            e.printStackTrace()
            // 刷新token异常，那么走anonymousLogin登录逻辑；
            LoginManager.anonymousLogin(false, 1001)
        }
    }
}
