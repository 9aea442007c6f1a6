/*
 * Serves the native side of the H5 page's bridge calls for the mini player. initHandler fills a
 * table that pairs each method name with one of the inner handler classes below. Each handler
 * reads its arguments from rpcMessage.params and, for most methods, replies with a JSON object
 * through mDispatcher.callbackResult. Handlers share state through CMSharedPreferences: the grant
 * code is read and then cleared, login keys are read by getLoginInfo, and config values are
 * written by setConfigValue and read by getConfigValue. The ticket, auth and request handlers
 * reply from a callback, so their answer can arrive after handleInner has returned.
 */
package com.netease.cloudmusic.miniui.webview.rpc

import android.content.Intent
import android.net.Uri

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.dynamic.DynamicRequestImpl
import com.netease.cloudmusic.minisdk.login.LoginManager
import com.netease.cloudmusic.minisdk.login.saveSpByLogin
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdkbase.init.OnUserTicketGotListener
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogger
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.oauth.SignUtils
import com.netease.cloudmusic.minisdkbase.user.Session
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.minisdkbase.utils.PackageUtils
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager
import com.netease.cloudmusic.miniui.utils.ThemeUtils
import com.netease.cloudmusic.miniui.webview.MiniWebViewManagerV2

import org.json.JSONException
import org.json.JSONObject

/**
 * Module handler whose inner classes each answer one bridge method. Being inner classes, they are
 * created with access to this outer instance, and each one talks to the page only through the
 * mDispatcher it uses.
 */
class MiniPlayerHandler(dispatcher: JSBridgeDispatcher) :
    RpcModuleHandler(dispatcher) {
    override fun initHandler() {
        // Each string key is paired with the inner handler class that serves it. Adding a method
        // means writing a class and adding an entry here. Because this is map assignment, a
        // repeated key would replace the earlier class.
        mHandlerClassMap["biLog"] =
            BiLogInnerHandler::class.java
        mHandlerClassMap["getGameOAuthTicket"] =
            GetGameOAuthTicketInnerHandler::class.java
        mHandlerClassMap["oauthWithApp"] =
            AuthWithAppInnerHandler::class.java
        mHandlerClassMap["getOauthWithAppGrantCode"] =
            GetGrantCodeInnerHandler::class.java
        mHandlerClassMap["hasAppInstalled"] =
            HasAppInstalledInnerHandler::class.java
        mHandlerClassMap["hideWindow"] =
            HideWindowInnerHandler::class.java
        mHandlerClassMap["setConfigValue"] =
            SetConfigValueInnerHandler::class.java
        mHandlerClassMap["getConfigValue"] =
            GetConfigValueInnerHandler::class.java

        mHandlerClassMap["signRequestParams"] =
            SignRequestParamsInnerHandler::class.java
        mHandlerClassMap["getLoginInfo"] =
            GetLoginInfoInnerHandler::class.java
        mHandlerClassMap["setOnymousInfo"] =
            SetOnymousInfoInnerHandler::class.java

        mHandlerClassMap["getAppOpenAPIInfo"] =
            GetAppOpenAPIInfoInnerHandler::class.java
        mHandlerClassMap["openWeb"] =
            OpenWebInnerHandler::class.java
        mHandlerClassMap["closeWeb"] =
            CloseWebInnerHandler::class.java
        mHandlerClassMap["resetToAnonymous"] =
            ResetToAnonymousInnerHandler::class.java
        mHandlerClassMap["request"] =
            DynamicRequestInnerHandler::class.java
        mHandlerClassMap["getUserInfo"] =
            GetUserInfoInnerHandler::class.java
        mHandlerClassMap["setUserInfo"] =
            SetUserInfoInnerHandler::class.java
        mHandlerClassMap["getDeviceInfo"] =
            GetDeviceInfoInnerHandler::class.java
        mHandlerClassMap["openBrowser"] =
            OpenBrowserInnerHandler::class.java
        mHandlerClassMap["hideLoading"] =
            HideLoadingInnerHandler::class.java
        mHandlerClassMap["getCurrentTheme"] =
            GetCurrentThemeInnerHandler::class.java
    }

    /**
     * Identity comparison against WebType.H5. Every inner handler repeats the same check, so
     * accepting another web type means changing it here and in each handler that should take it.
     */
    override fun supportWebType(webType: WebType): Boolean {
        return webType === WebType.H5
    }

    /**
     * 描述：打日志
     *
     * @param dispatcher dispatcher
     */
    inner class BiLogInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Both action and content must be present, or nothing is logged. No result is sent
            // back in either case.
            if (rpcMessage.params.has("action") && rpcMessage.params.has("content")) {
                val action = rpcMessage.params.getString("action")
                val content = rpcMessage.params.getString("content")
                BiLogger.logBi(action, content)
            }
        }
    }

    /**
     * 描述：获取游戏授权ticket
     *
     * @param dispatcher dispatcher
     */
    inner class GetGameOAuthTicketInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // The callback comes from the SDK configuration. When none is set, the page gets a
            // config error with code -1, and the early return means no ticket listener is
            // registered.
            val sdkInitCallback: SDKInitCallback? = MiniSDKContext.sdkConfig.sdkInitCallback
            if (sdkInitCallback == null) {
                mDispatcher.callbackResult(
                    NativeRpcResult.configError(rpcMessage, -1)
                )
                return
            }
            sdkInitCallback.onUserTicketRequired(object : OnUserTicketGotListener {
                override fun onTicketGot(ticket: String?) {
                    // Worked example: a ticket of "abc" gives code 200, while null or "" gives -1.
                    // JSONObject.put with a null value removes the key, so a null ticket leaves
                    // the reply with only code.
                    val code: Int = if (ticket?.isNotEmpty() == true) 200 else -1
                    mDispatcher.callbackResult(
                        NativeRpcResult.configSuccess(
                            rpcMessage, JSONObject().apply {
                                put("code", code)
                                put("ticket", ticket)
                            }
                        )
                    )
                }
            })
        }
    }

    /**
     * 描述：调起网易云音乐授权
     *
     * @param dispatcher dispatcher
     */
    inner class AuthWithAppInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // A missing redirectUrl becomes an empty string instead of null, so getAuthCode always
            // receives a non-null argument.
            val redirectUrl: String = if (rpcMessage.params.has("redirectUrl")) {
                rpcMessage.params.getString("redirectUrl")
            } else {
                ""
            }
            // The reply is sent from inside the callback, so it can arrive after handleInner has
            // returned. The pair's first value goes under code and its second under grantCode.
            CloudMusicAuthLoginManager.getAuthCode(redirectUrl) { authCodeResult ->
                mDispatcher.callbackResult(
                    NativeRpcResult.configSuccess(
                        rpcMessage, JSONObject().apply {
                            put("code", authCodeResult.first)
                            put("grantCode", authCodeResult.second)
                        }
                    )
                )
            }
        }
    }

    /**
     * 描述：获取存储的grant_code
     *
     * @param dispatcher dispatcher
     */
    inner class GetGrantCodeInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Builds the reply from the stored status, which defaults to 0 when absent, and from
            // the stored grant code, both read before anything is cleared.
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(
                    rpcMessage, JSONObject().apply {
                        put(
                            "code",
                            CMSharedPreferences.getInt(
                                "sp_key_grant_code_status",
                                0
                            )
                        )
                        put(
                            "grantCode",
                            CMSharedPreferences.getString("sp_key_grant_code")
                        )
                    }
                )
            )

            //返回后清除存储的grant_code
            CMSharedPreferences.putInt("sp_key_grant_code_status", 0)
            // The clearing runs after the reply has been built, because the values were already
            // copied into the JSON. A second call right after this one reports status 0, so each
            // stored code is handed out once.
            CMSharedPreferences.putString("sp_key_grant_code", null)
        }
    }

    /**
     * 描述：判断手机是否安装云音乐
     *
     * @param dispatcher dispatcher
     */
    inner class HasAppInstalledInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(
                    rpcMessage, JSONObject().apply {
                        // Answers at once, with the boolean from PackageUtils placed under
                        // installed.
                        put("installed", PackageUtils.isCloudMusicInstalled())
                    }
                )
            )
        }
    }

    /**
     * 描述：隐藏H5容器的Activity
     *
     * @param dispatcher dispatcher
     */
    inner class HideWindowInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Only hides the container through MiniWebViewManagerV2 for the dispatcher's activity.
            // No result is sent back.
            MiniWebViewManagerV2.hideWindow(mDispatcher.activity)
        }
    }

    /**
     * 描述：存储参数
     *
     * @param dispatcher dispatcher
     */
    inner class SetConfigValueInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Without key the call is ignored and no reply is sent. A present key with no value
            // stores null, which is how the page clears an entry. In both stored cases the page
            // gets an empty success reply.
            if (rpcMessage.params.has("key")) {
                val key = rpcMessage.params.getString("key")
                if (rpcMessage.params.has("value")) {
                    val value = rpcMessage.params.getString("value")
                    CMSharedPreferences.putString(key, value)
                } else {
                    CMSharedPreferences.putString(key, null)
                }
                mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
            }
        }
    }

    /**
     * 描述：获取参数
     *
     * @param dispatcher dispatcher
     */
    inner class GetConfigValueInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // When key is absent, value stays null, and put with null drops the field, so the
            // reply is an empty object.
            var value: String? = null
            if (rpcMessage.params.has("key")) {
                val key = rpcMessage.params.getString("key")
                value = CMSharedPreferences.getString(key)
            }
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    put("value", value)
                })
            )
        }
    }

    /**
     * 描述：请求验签
     *
     * @param dispatcher dispatcher
     */
    inner class SignRequestParamsInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // The params string is signed exactly as given, with the key from
            // OAuthConst.getPriKey. The signature depends on the exact characters, so any change
            // in spacing or field order gives a different signResult. Without params no reply is
            // sent.
            if (rpcMessage.params.has("params")) {
                mDispatcher.callbackResult(
                    NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                        put(
                            "signResult",
                            SignUtils.rsa256Sign(rpcMessage.params.getString("params"), OAuthConst.getPriKey())
                        )
                    })
                )
            }
        }
    }

    /**
     * 描述：获取登陆信息
     *
     * @param dispatcher dispatcher
     */
    inner class GetLoginInfoInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Four login values are read from separate keys. isAnonymous is the negation of
            // key_has_login, so the flag and the tokens can be reported together even when the
            // tokens are empty.
            val accessToken = CMSharedPreferences.getString("accessToken")
            val refreshToken = CMSharedPreferences.getString("key_refresh_token")
            val expiredTime = CMSharedPreferences.getLong("key_expire_time", 0L)
            val isAnonymous = !CMSharedPreferences.getBoolean("key_has_login")
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    put("loginInfo", JSONObject().apply {
                        put("accessToken", accessToken)
                        put("refreshToken", refreshToken)
                        // Integer division by 1000 truncates. For example, a stored 1700000000999
                        // is sent as 1700000000 and 90500 as 90, and the default 0 stays 0.
                        put("expiredTime", expiredTime / 1000)
                        put("isAnonymous", isAnonymous)
                    })
                })
            )
        }
    }

    /**
     * 描述：设置登陆信息
     *
     * @param dispatcher dispatcher
     */
    inner class SetOnymousInfoInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            if (rpcMessage.params.has("loginInfo")) {
                // The loginInfo object is turned back into a string and parsed by Gson into
                // AccessToken, so its field names must match AccessToken's for values to be
                // filled. The value 1004 is passed to saveSpByLogin as given. No reply is sent,
                // and getJSONObject throws JSONException if loginInfo is not an object.
                val loginInfo = rpcMessage.params.getJSONObject("loginInfo").toString()
                val accessToken = Gson().fromJson(loginInfo, AccessToken::class.java)
                saveSpByLogin(accessToken, 1004)
            }
        }
    }

    /**
     * 描述：获取App平台与OpenAPI信息
     *
     * @param dispatcher dispatcher
     */
    inner class GetAppOpenAPIInfoInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // The app id comes from MiniPlayerSDK, appIdOS is always the literal android here, and
            // clientType comes from OAuthConst.
            val appId = MiniPlayerSDK.appId
            val appIdOS = "android"
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    put("appId", appId)
                    put("appIdOS", appIdOS)
                    put("clientType", OAuthConst.getClientType())
                })
            )
        }
    }

    /**
     * 描述：打开网页
     *
     * @param dispatcher dispatcher
     */
    inner class OpenWebInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Opens url in the container named commonContainerWebView. CloseWebInnerHandler closes
            // the same name, so the two strings must stay in step. Without url nothing opens and
            // no reply is sent.
            if (rpcMessage.params.has("url")) {
                MiniWebViewManagerV2.openWeb(
                    mDispatcher.activity,
                    "commonContainerWebView",
                    rpcMessage.params.getString("url")
                )
            }
        }
    }

    /**
     * 描述：关闭网页
     *
     * @param dispatcher dispatcher
     */
    inner class CloseWebInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Closes the container opened by openWeb under the same name. No result is sent back.
            MiniWebViewManagerV2.closeWeb(
                mDispatcher.activity,
                "commonContainerWebView"
            )
        }
    }

    /**
     * 描述：恢复成匿名登陆
     *
     * @param dispatcher dispatcher
     */
    inner class ResetToAnonymousInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Calls anonymousLogin with true and 1005 as given. The page gets no reply and must
            // learn of the new state through a later call such as getLoginInfo.
            LoginManager.anonymousLogin(true, 1005)
        }
    }

    /**
     * 描述：动态请求
     *
     * @param dispatcher dispatcher
     */
    inner class DynamicRequestInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // All three of method, url and data must exist, or the call is dropped with no reply.
            if (rpcMessage.params.has("method") && rpcMessage.params.has("url") && rpcMessage.params.has(
                    "data"
                )
            ) {
                val method = rpcMessage.params.getString("method")
                val url = rpcMessage.params.getString("url")
                // data must be a JSON object, because getJSONObject throws JSONException for any
                // other value.
                val data = rpcMessage.params.getJSONObject("data")
                DynamicRequestImpl.instance
                    .dynamicRequest(method, url, data) { netResult: String? ->
                        mDispatcher.callbackResult(
                            NativeRpcResult.configSuccess(
                                rpcMessage,
                                JSONObject().apply {
                                    // The raw result string is returned under data. Since put
                                    // drops nulls, a null result gives a reply without data.
                                    put("data", netResult)
                                }
                            )
                        )
                    }
            }
        }
    }

    /**
     * 描述：获取用户信息
     *
     * @param dispatcher dispatcher
     */
    inner class GetUserInfoInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    // userInfo is returned as the stored string, not as a parsed object, so the
                    // page has to parse it itself. The setUserInfo handler below writes the
                    // profile through Session instead.
                    put("userInfo", CMSharedPreferences.getString("userInfo"))
                })
            )
        }

    }

    /**
     * 描述：设置用户信息
     *
     * @param dispatcher dispatcher
     */
    inner class SetUserInfoInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            try {
                if (rpcMessage.params.has("userInfo")) {
                    // get returns the raw value, and as? String turns any non-string, such as a
                    // nested object, into null before it reaches updateProfileByJson.
                    val userInfo = rpcMessage.params.get("userInfo")
                    Session.updateProfileByJson(userInfo as? String)
                }
            } catch (e: JSONException) {
                // Only JSONException from reading params is caught here. It is printed and no
                // reply is sent.
                e.printStackTrace()
            }
        }
    }

    /**
     * 描述：获取手机信息
     *
     * @param dispatcher dispatcher
     */
    inner class GetDeviceInfoInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    // The stored device info string is parsed into a JSON object, so the page
                    // receives nested fields instead of a string, unlike getUserInfo.
                    put(
                        "deviceInfo", JSONObject(
                            CMSharedPreferences.getString(
                                "sp_key_device_info"
                            )
                        )
                    )
                })
            )
        }
    }

    /**
     * 描述：跳转到外部浏览器打开指定链接
     *
     * @param dispatcher dispatcher
     */
    inner class OpenBrowserInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            if (rpcMessage.params.has("url")) {
                // Uri.parse accepts any string. ACTION_VIEW lets the system pick an app for the
                // URI's scheme, and the dispatcher's activity starts it. No reply is sent.
                val uri = Uri.parse(rpcMessage.params.getString("url"))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                mDispatcher.activity.startActivity(intent)
            }
        }
    }

    /**
     * 描述：隐藏loading页
     *
     * @param dispatcher dispatcher
     */
    inner class HideLoadingInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // A local broadcast with ACTION_HIDE_LOADING reaches only receivers registered through
            // LocalBroadcastManager in this process. No reply is sent.
            val intent = Intent(MiniWebViewManagerV2.ACTION_HIDE_LOADING)
            LocalBroadcastManager
                .getInstance(mDispatcher.activity)
                .sendBroadcast(intent)
        }
    }

    /**
     * 描述：获取当前主题色
     *
     * @param dispatcher dispatcher
     */
    inner class GetCurrentThemeInnerHandler(dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {
        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // The current theme code from MiniPlayerUiManager is mapped by
            // ThemeUtils.getThemeByCode, and only the themeDesc of that theme is returned to the
            // page.
            mDispatcher.callbackResult(
                NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    put(
                        "theme",
                        ThemeUtils.getThemeByCode(MiniPlayerUiManager.getCurrTheme()).themeDesc
                    )
                })
            )
        }
    }
}
