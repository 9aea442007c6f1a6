/*
 * Drives one WebView container: it gets a config from the host, builds or updates a performance
 * monitor, creates the wrapper and loads the first URL. onCreateView must run first. Until then
 * the wrapper, the dispatcher and the monitor are null, so navigation, reload, result forwarding
 * and event methods do nothing, and the Boolean queries return false. Lifecycle and visibility
 * changes reach the page as JS bridge events through the wrapper's dispatcher.
 */
package com.netease.cloudmusic.core.webview.base.container

import android.content.Intent
import android.webkit.WebView

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.webview.WebViewPerformanceMonitor
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper
import com.netease.cloudmusic.minisdkbase.commonui.OnBackPressCallback

import org.json.JSONObject

open class WebViewContainerDelegate<T : BaseWebViewConfig>(private val host: IWebViewContainerDelegateHost<T>) :
    OnBackPressCallback {
    var config: T? = null
    private var dataUploadProxy: WebViewPerformanceMonitor? = null
    private var wrapper: BaseWebViewWrapper<T>? = null

    /**
     * Creates the config only once. host.onWebConfig sees each created config exactly one time,
     * and later calls keep the existing config.
     */
    fun createConfig() {
        if (config != null) return
        config = host.createWebConfig()
        host.onWebConfig(config!!)
    }

    fun loadUrl(url: String?) {
        url?.let {
            webViewWrapper?.load(it, true)
        }
    }

    /**
     * Open hook for subclasses to supply their own wrapper. It is called on every onCreateView.
     */
    open fun createBaseWebViewWrapper(config: T): BaseWebViewWrapper<T> = BaseWebViewWrapper(config)

    private fun fastLoad(initUrl: String?) {
        initUrl?.let {
            webViewWrapper?.load(it, true)
        }
    }

    fun canGoBack(): Boolean = webViewWrapper?.canGoBack() ?: false

    fun changeWebViewBackground(color: Int) {
        webViewWrapper?.setBackground(color)
    }

    fun onCreateView(webView: WebView, initUrl: String?, isFastMode: Boolean) {
        createConfig()
        // Stops here when there is no config. Every later step dereferences it with !!.
        config != null || return

        // An existing monitor is updated with the current config values. The elvis branch builds
        // one when dataUploadProxy is null, or when updateInfo yields null.
        dataUploadProxy?.updateInfo(config!!.channel,
            config!!.channelId,
            false,
            SCENE_H5,
            config!!.extraData)
            ?: run {
                // reportRealTime picks the constructor that also takes the initial URL (an empty
                // string when it is null) and a true flag.
                dataUploadProxy = if (config!!.reportRealTime) WebViewPerformanceMonitor(
                    initUrl ?: "",
                    true,
                    webView,
                    config!!.channel,
                    config!!.channelId,
                    false,
                    SCENE_H5,
                    config!!.extraData
                ) else WebViewPerformanceMonitor(
                    webView,
                    config!!.channel,
                    config!!.channelId,
                    false,
                    SCENE_H5,
                    config!!.extraData
                )
            }
        // The monitor is stored on the config before the wrapper is built from that config.
        config!!.dataUploadProxy = dataUploadProxy
        // Each call replaces the wrapper. createView binds it to the given WebView before
        // fastLoad, so the load has a target.
        wrapper = createBaseWebViewWrapper(config!!).apply {
            createView(webView)
        }
        // Loads nothing when initUrl is null.
        fastLoad(initUrl)
    }

    /**
     * Signals exit to the monitor before the wrapper is destroyed.
     */
    fun onDestroy() {
        dataUploadProxy?.onExit()
        webViewWrapper?.doDestroy()
    }

    val webViewWrapper: BaseWebViewWrapper<T>?
        get() = wrapper

    override fun onBackPressed(): Boolean = webViewWrapper?.onBackPressed() ?: false

    fun reload() {
        webViewWrapper?.reload()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        webViewWrapper?.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Sends onVisibilityChange with a JSON string payload; for example, true and 2 give
     * {"visible":true,"fromWhere":2}.
     */
    fun onVisibilityChanged(visible: Boolean, fromWhere: Int) {
        dispatcher?.apply {
            val params = JSONObject()
            params.put("visible", visible)
            params.put("fromWhere", fromWhere)
            dispatchEvent("onVisibilityChange", params.toString())
        }
    }

    /**
     * @param show 是否可见
     */
    fun onHalfVisibleChanged(show: Boolean) {
        // Maps half visibility to the same onResume and onPause events as the full lifecycle, but
        // without the mp.view RPC events.
        dispatcher?.apply {
            if (show) {
                dispatchEvent("onResume", null)
            } else {
                dispatchEvent("onPause", null)
            }
        }
    }

    /**
     * Dispatches two events in order: the plain onResume, then an RPC config event for mp.view
     * with "show".
     */
    fun onResume() {
        dispatcher?.apply {
            dispatchEvent("onResume", null)
            dispatchEvent(NativeRpcMessage.configEvent("mp.view", "show", null))
        }
    }

    fun onPause() {
        dispatcher?.apply {
            dispatchEvent("onPause", null)
            dispatchEvent(NativeRpcMessage.configEvent("mp.view", "hide", null))
        }
    }

    /**
     * Null until onCreateView creates a wrapper. This is why the dispatch methods above are no-ops
     * before then.
     */
    val dispatcher: JSBridgeDispatcher?
        get() = webViewWrapper?.dispatcher

    fun setUploadRealTime(realTime: Boolean) {
        dataUploadProxy?.setRealTime(realTime)
    }

    companion object {
        /**
         * Scene value passed to every monitor constructor and update.
         */
        private const val SCENE_H5 = "h5"
    }
}
