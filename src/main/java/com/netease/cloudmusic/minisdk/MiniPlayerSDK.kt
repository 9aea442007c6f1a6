/*
 * Serves as the host app's single entry point for starting and driving the mini player. init
 * records which process it runs in and hands off to setUpSdk, which stores the config in
 * MiniSDKContext, checks the OAuth setup and, in the main process only, starts the web resource,
 * load and player-connection components. initConfigInfo and initUserInfo read the sdkConfig that
 * setUpSdk assigns, so they must run after init; a successful device check chains into anonymous
 * login and token refresh on the IO dispatcher. Playback calls go straight to MiniPlayerManager,
 * while play-state events reach the host through an adapter stored on the shared SDKConfig.
 */
package com.netease.cloudmusic.minisdk

import android.app.Application
import com.netease.cloudmusic.core.load.LoadConfig
import com.netease.cloudmusic.core.load.LoadManager
import com.netease.cloudmusic.core.webcache.WebResConfig
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.manager.PlayerBiLog
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdk.api.OnGetPlayStateListener
import com.netease.cloudmusic.minisdk.api.PlayStateCallback
import com.netease.cloudmusic.minisdk.login.LoginManager
import com.netease.cloudmusic.minisdk.login.TokenManager
import com.netease.cloudmusic.minisdkbase.bean.MiniPlayerSDKException
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.init.InternalPlayStateCallback
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.interceptor.IAccessTokenRefreshHandler
import com.netease.cloudmusic.minisdkbase.network.interceptor.INoAccessTokenHandler
import com.netease.cloudmusic.minisdkbase.network.retrofit.BASE_URL_PROPERTY
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.utils.DeviceUtils
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

object MiniPlayerSDK {
    private const val TAG = "MiniPlayerSDK"
    /**
     * Main-dispatcher scope used for every launch here and exposed through sdkScope; MainScope's
     * supervisor job keeps one failed launch from cancelling the others.
     */
    private val mainScope: CoroutineScope = MainScope()
    /**
     * Set only at the very end of setUpSdk, so it stays false when the build check or the OAuth
     * check returns early.
     */
    private var initDone = false
    fun init(application: Application, sdkConfig: SDKConfig) {
        // Must be set before setUpSdk, because isMainProcess and isPlayProcess read it there.
        processType = ProcessHelper.getProcessType(application)
        setUpSdk(application, sdkConfig)
    }

    /**
     * 初始化设备信息
     */
    fun initConfigInfo(deviceInfo: DeviceInfo) {
        // When the first value of the returned Triple is false, checkInitResult has already
        // reported the error and user info is not loaded.
        val initResult = OAuthConst.initDeviceInfo(deviceInfo)
        if (checkInitResult(initResult)) {
            initUserInfo()
        }
    }

    /**
     * 初始化用户信息
     */
    fun initUserInfo() {
        // The same callback goes to CoroutineErrorHandler, so an exception escaping
        // initUserInfoInner is reported through onError with code 2000 instead of crashing the
        // main thread.
        val callback: SDKInitCallback? = MiniSDKContext.sdkConfig.sdkInitCallback
        mainScope.launch(CoroutineErrorHandler(callback)) {
            initUserInfoInner(callback)
        }
    }

    /**
     * 播放控制
     */
    fun setPlayState(playType: Int) {
        // Only 100 and 200 are accepted; any other value, such as 300, is reported through the
        // init callback with code 5001 and nothing is sent to the player.
        when (playType) {
            100 -> MiniPlayerManager.play()
            200 -> MiniPlayerManager.pause()
            else -> {
                val callback: SDKInitCallback? = MiniSDKContext.sdkConfig.sdkInitCallback
                callback?.onError(ERROR(MiniPlayerSDKException(OAuthConst.ERROR_MSG_UN_SUPPORT_PLAY_COMMAND), 5001, OAuthConst.ERROR_MSG_UN_SUPPORT_PLAY_COMMAND))
            }
        }
    }


    fun getPlayState(onGetPlayStateListener: OnGetPlayStateListener) {
        // Player state and track are read on the IO dispatcher, then the listener is called back
        // on the main thread; with no track playing it receives null.
        mainScope.launch {
            var playState = 0
            var musicInfo: MusicInfo? = null
            withContext(Dispatchers.IO) {
                playState = MiniPlayerManager.getPlayerState()
                musicInfo = MiniPlayerManager.getPlayingMusicInfo()
            }
            onGetPlayStateListener.onGetPlayState(musicInfo?.toSdkMusicInfo(), playState)
        }

    }

    /**
     * 设置播放器音量
     * @param volume 音量值
     */
    fun setPlayerVolume(volume: Int) {
        MiniPlayerManager.setPlayerVolume(volume)
    }

    fun getPlayerVolume(): Int {
        return MiniPlayerManager.getPlayerVolume()
    }

    /**
     * 状态变化监听
     */
    fun setPlayStateListener(playStateCallback: PlayStateCallback?) {
        // A non-null callback is wrapped so internal MusicInfo objects are converted to the SDK
        // type before reaching the host.
        if (playStateCallback == null) {
            MiniSDKContext.sdkConfig.playStateCallback = null
        } else {
            MiniSDKContext.sdkConfig.playStateCallback = PlayStateCallbackAdapter(playStateCallback)
        }
    }

    /**
     * Clearing the shared callback only stops state events reaching the host; setPlayStateListener
     * can attach a new one later.
     */
    fun release() {
        //取消播放相关监听
        MiniSDKContext.sdkConfig.playStateCallback = null
    }

    fun logEnter(type: Int) {
        PlayerBiLog.logEnter(type)
    }

    /**
     * Read from OAuthConst on every access; no value is cached here.
     */
    val appSecret: String
        get() = OAuthConst.getAppSecret()

    val appId: String
        get() = OAuthConst.getAppId()

    fun isInitDone(): Boolean {
        return initDone
    }

    fun setUpSdk(application: Application, sdkConfig: SDKConfig) {
        // An unsupported build returns before anything is stored, leaving MiniSDKContext.sdkConfig
        // unassigned and initDone false.
        val supported = DeviceUtils.checkBuild(sdkConfig)
        if (!supported) {
            return
        }
        //初始化设备信息
        MiniSDKContext.attachApplication(application)
        // Assigned before checkInitResult runs, because that method reads sdkInitCallback from
        // this config.
        MiniSDKContext.sdkConfig = sdkConfig
        CMSharedPreferences.init(application, sdkConfig)
        MiniSDKLogUtils.enableLog(sdkConfig.enableSdkLog)

        val externalCacheDir = application.externalCacheDir
        // Rewrites the relative name into a path under the external cache dir, e.g. a name "cache"
        // with dir "/ext" becomes "/ext/cache".
        sdkConfig.cacheDirName =
            externalCacheDir?.absolutePath + "/" + sdkConfig.cacheDirName

        // The OAuth config is validated before the token handlers are installed, so a failing
        // config leaves the network layer without them.
        val initResult = OAuthConst.checkOAuthConfig()
        if (!checkInitResult(initResult)) {
            return
        }
        CMNetworkConfig.noAccessTokenHandler = NoAccessTokenHandler()
        CMNetworkConfig.accessTokenRefreshHandler = AccessTokenRefreshHandler()

        // Only the main process starts the download, load and player-connection components; the
        // play process branch is empty but still reaches initDone.
        if (isMainProcess()) {
//            主进程初始化各组件
//            初始化下载
            WebResAgent.init(
                application,
                WebResConfig(
                    application.filesDir.path + File.separator + "sailfish",
                    "unisdk",
                    System.getProperty(BASE_URL_PROPERTY) ?: "https://mp.webres.example/"
                ),
                true,
                urlMappings
            )

            // 初始化加载组件
            LoadManager.initialize(application, LoadConfig.Builder().build())

            // 启动预加载核心组件
            WebResAgent.preload()

            // Runs after the preload is started, connecting to the player services last.
            GlobalPlayConnectionInfoManager.getInstance().connectServices()
        } else if (isPlayProcess()) {
        }
        initDone = true
    }

    private class NoAccessTokenHandler : INoAccessTokenHandler {
        override fun onNoAccessTokenHandle() {
            MiniSDKLogUtils.i(TAG, "onNoAccessTokenHandle")
            // Passes true and code 1003 as given; which login variant this selects is decided
            // inside LoginManager.
            LoginManager.anonymousLogin(true, 1003)
        }
    }

    private class AccessTokenRefreshHandler : IAccessTokenRefreshHandler {
        override fun onAccessTokenRefreshHandle() {
            MiniSDKLogUtils.i(TAG, "onAccessTokenRefreshHandle")
            // Runs the refresh synchronously on the calling thread, tagged with code 1002.
            TokenManager.refreshTokenSync(1002)
        }


        /**
         * The url is ignored; refresh is checked only while a user is logged in.
         */
        override fun needCheckAccessTokenRefresh(url: String): Boolean {
            return LoginUtils.isUserLogin()
        }
    }

    /**
     * Starts anonymous login as an async child and, for a logged-in user, a token refresh
     * alongside it; supervisorScope keeps a failing refresh from cancelling the login and waits
     * for both children before returning. The callback is invoked on the IO dispatcher, not the
     * main thread.
     */
    suspend fun initUserInfoInner(sdkInitCallback: SDKInitCallback?) {
        withContext(Dispatchers.IO) {
            supervisorScope {
                val anonymousLoginJob = async {
                    LoginManager.anonymousLoginJob(false, 1001)
                }

                //用户登录在子线程中完成
                if (LoginUtils.isUserLogin()) {
                    launch {
                        TokenManager.refreshToken()
                    }
                }

                // If the login job threw, await rethrows here and the exception reaches the
                // caller's CoroutineErrorHandler instead of the branch below.
                val (success, failure) = anonymousLoginJob.await()

                if (success) {
                    sdkInitCallback?.onSuccess()
                } else {
                    val errorMsg = failure?.message
                    val error = failure?.error
                    val code = failure?.code
                    // Every login failure maps to code 2000, with the original code from the
                    // failure object passed along; a null failure yields null fields.
                    sdkInitCallback?.onError(ERROR(error, 2000, errorMsg, code))
                }
            }
        }
    }


    //检查初始化,若失败提示初始化失败。
    fun checkInitResult(initResult: Triple<Boolean, Int, String?>): Boolean {
        // The Triple holds (ok, errorCode, message); e.g. (false, 7, "msg") sends onError with an
        // exception built from "msg" and code 7, then returns false.
        if (!initResult.first) {
            val errorCode = initResult.second
            val errorMsg = initResult.third
            val callback: SDKInitCallback? = MiniSDKContext.sdkConfig.sdkInitCallback
            callback?.onError(ERROR(MiniPlayerSDKException(errorMsg), errorCode, errorMsg))
            return false
        }
        return true
    }

    fun isMainProcess(): Boolean {
        return processType == ProcessConst.MAIN
    }

    fun isPlayProcess(): Boolean {
        return processType == ProcessConst.PLAY
    }

    private class PlayStateCallbackAdapter(private val callback: PlayStateCallback) : InternalPlayStateCallback {
        override fun onMusicInfo(musicInfo: MusicInfo) {
            callback.onMusicInfo(musicInfo.toSdkMusicInfo())
        }

        override fun onStateChange(state: Int) {
            callback.onStateChange(state)
        }
    }

    /**
     * Defaults to the main process until init replaces it with the detected type.
     */
    private var processType = ProcessConst.MAIN

    /**
     * Installed as the CoroutineExceptionHandler context element, so uncaught exceptions from a
     * launch using it are reported with code 2000 and the exception's message.
     */
    private class CoroutineErrorHandler constructor(
        private val callback: SDKInitCallback?
    ) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            callback?.onError(ERROR(exception, 2000, exception.message))
        }
    }

    /**
     * Gives callers the same scope, so their coroutines share its dispatcher and supervisor job.
     */
    val sdkScope get() = mainScope
}
