/*
 * Obtains an anonymous login token through LoginApi in three ways: a blocking call on the caller's
 * thread, a fire-and-forget launch on MiniPlayerSDK.sdkScope, and a suspend function that reports
 * the outcome. Each skips the request when LoginUtils.isLogin() is true unless isForceLogout is
 * set, and sends MiniPlayerSDK.appId. On a successful result with data, each passes the token's
 * accessToken and the caller's scene to saveSpByAnonymousLogin.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object LoginManager {

    /**
     * Log lines from this object are tagged "LoginUtils", not with the object's own name.
     */
    private const val LOG_TAG = "LoginUtils"

    /**
     * 同步匿名登录
     * @param isForceLogout 是否是通过主动退出登录的
     * @param scene 登录请求的场景
     */
    fun anonymousLoginSync(isForceLogout: Boolean = false, scene: Int) {
        val tag = "anonymousLoginSync"
        MiniSDKLogUtils.d(LOG_TAG, tag)
        // 如果已经登录且此操作不是由退出登录产生的，那么放弃此次操作
        if (!isForceLogout && LoginUtils.isLogin()) {
            // Returning here costs no request, while isForceLogout = true fetches a fresh
            // anonymous token even when already logged in.
            return
        }

        val api = CMRetrofit.retrofit.create(LoginApi::class.java)
        runCatching {
            // execute() blocks the calling thread until the response arrives, and body() may be
            // null, so the null-safe check treats a missing body like an unsuccessful result:
            // nothing is saved or logged.
            val result = api.anonymousLoginSync(MiniPlayerSDK.appId).execute().body()
            if (result?.isSuccess() == true) {
                MiniSDKLogUtils.d(LOG_TAG, "anonymousLogin success")
                result.data?.apply {
                    // 匿名登录直接保存accessToken值
                    saveSpByAnonymousLogin(accessToken, scene)
                }
            }
        }.onFailure {
            MiniSDKLogUtils.d(LOG_TAG, "$tag error ${(it.message)}")
            it.printStackTrace()
        }
    }

    /**
     * 匿名登录
     *
     * @param isForceLogout 是否是通过主动退出登录的
     * @param scene 登录请求的场景
     */
    fun anonymousLogin(isForceLogout: Boolean = false, scene: Int) {
        val tag = "anonymousLogin"
        MiniSDKLogUtils.d(LOG_TAG, "$tag, isForceLogout : $isForceLogout")
        // 如果已经登录且此操作不是由退出登录产生的，那么放弃此次操作
        if (!isForceLogout && LoginUtils.isLogin()) {
            return
        }

        // This returns as soon as the coroutine is launched, so the caller cannot learn whether
        // the login succeeded.
        MiniPlayerSDK.sdkScope.launch(Dispatchers.IO) {
            val api = CMRetrofit.retrofit.create(LoginApi::class.java)
            runCatching {
                api.anonymousLogin(MiniPlayerSDK.appId)
            }.onSuccess {
                if (it.isSuccess()) {
                    MiniSDKLogUtils.d(LOG_TAG, "anonymousLogin success")
                    it.data?.apply {
                        // 匿名登录直接保存accessToken值
                        saveSpByAnonymousLogin(accessToken, scene)
                    }
                }
            }.onFailure {
                MiniSDKLogUtils.d(LOG_TAG, "$tag error ${(it.message)}")
                it.printStackTrace()
            }
        }
    }

    /**
     * 匿名登录job,suspend 模式
     * @param isForceLogout 是否是通过主动退出登录的
     * @param scene 登录请求的场景
     */
    suspend fun anonymousLoginJob(isForceLogout: Boolean = false, scene: Int): Pair<Boolean, ERROR?> =
        withContext(Dispatchers.IO) {
            val tag = "anonymousLoginJob"
            MiniSDKLogUtils.d(LOG_TAG, tag)
            // 如果已经登录且此操作不是由退出登录产生的，那么放弃此次操作
            if (!isForceLogout && LoginUtils.isLogin()) {
                return@withContext Pair(true, null)
            }


            // There is no runCatching here, so any exception thrown by the call propagates to
            // whoever awaits anonymousLoginJob.
            val result = CMRetrofit
                .retrofit
                .create(LoginApi::class.java)
                .anonymousLogin(MiniPlayerSDK.appId)

            if (result.isSuccess()) {
                MiniSDKLogUtils.d(LOG_TAG, "anonymousLoginJob success")
                result.data?.apply {
                    // 匿名登录直接保存accessToken值
                    saveSpByAnonymousLogin(accessToken, scene)
                    return@withContext Pair(true, null)
                }
            }
            // This is reached both for an unsuccessful result and for a successful one whose data
            // is null, and the ERROR copies the result's exception, code and message.
            return@withContext Pair(
                false,
                ERROR(result.exception, result.code, result.message)
            )
        }
}
