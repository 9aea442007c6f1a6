/*
 * createView must run first. It binds the WebView, builds a dispatcher with a Fragment attached to
 * the hosting activity, registers the modules, and installs the bridge and the client. Until then
 * webView and dispatcher are null, and every other method does nothing or returns false.
 * Navigation calls go straight to the WebView; load also remembers whether to clear history once
 * that page finishes. doDestroy releases the dispatcher, detaches the fragment, removes the
 * interface and destroys the WebView.
 */
package com.netease.cloudmusic.core.webview.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.Message
import com.netease.cloudmusic.core.jsbridge.WebViewContainer
import com.netease.cloudmusic.core.jsbridge.handler.EventHandler
import com.netease.cloudmusic.core.jsbridge.transfer.TransferHandler
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.core.webview.base.delivery.IDelivery
import com.netease.cloudmusic.miniui.webview.rpc.AudioPlayerHandler
import com.netease.cloudmusic.miniui.webview.rpc.MiniPlayerHandler

/**
 * Joins a WebView to the bridge and the cache: its client serves requests from WebResAgent and
 * feeds the config's performance monitor, `window.MNBridge.postMessage(json)` takes the page's
 * calls (see Message), and the dispatcher answers through WebViewContainer.
 */
open class BaseWebViewWrapper<T : BaseWebViewConfig>(protected val config: T) {
    var webView: WebView? = null
        private set
    var dispatcher: JSBridgeDispatcher? = null
        private set
    private var fragment: Fragment? = null
    private var clearHistoryOnFinish = false

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun createView(webView: WebView) {
        this.webView = webView
        // Throws IllegalStateException when the view's context chain holds no Activity, so the
        // WebView must be built from an activity context.
        val activity = findActivity(webView.context)
        // The page's view lifecycle: it follows the activity until doDestroy.
        val fragment = Fragment().apply { attach(activity) }
        this.fragment = fragment
        val dispatcher = JSBridgeDispatcher(activity, fragment, WebViewContainer(webView))
        this.dispatcher = dispatcher
        registerModules(dispatcher)
        // JavaScript must be on for both the monitor script and the MNBridge interface to run.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // An object added here shows up in JavaScript only from the next page load, so this must
        // happen before load is called.
        webView.addJavascriptInterface(PageBridge(dispatcher), BRIDGE_NAME)
        webView.webViewClient = Client()
    }

    /** The modules the page can call. */
    protected open fun registerModules(dispatcher: JSBridgeDispatcher) {
        dispatcher.registerModule(EVENT_MODULE, EventHandler(dispatcher))
        dispatcher.registerModule(TRANSFER_MODULE, TransferHandler(dispatcher))
        dispatcher.registerModule(AudioPlayerHandler.PLAY_MODULE, AudioPlayerHandler(dispatcher))
        dispatcher.registerModule(MINI_PLAYER_MODULE, MiniPlayerHandler(dispatcher))
    }

    /**
     * @param clearHistory forget the pages before this one once it has loaded, so back leaves
     * the container
     */
    fun load(url: String, clearHistory: Boolean) {
        // The first onPageFinished after this reads the flag and clears it, so history is cleared
        // once, for this load only.
        clearHistoryOnFinish = clearHistory
        webView?.loadUrl(url)
    }

    fun reload() {
        webView?.reload()
    }

    fun canGoBack(): Boolean = webView?.canGoBack() ?: false

    /** Goes back in the page's history; false when there is none. */
    fun onBackPressed(): Boolean {
        if (!canGoBack()) return false
        webView?.goBack()
        return true
    }

    fun setBackground(color: Int) {
        webView?.setBackgroundColor(color)
    }

    /** Offers the result to every module that delivers activity results, until one takes it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val dispatcher = dispatcher ?: return
        // any stops at the first module whose onActivityResult returns true; the modules after it
        // are not asked.
        dispatcher.modules.filterIsInstance<IDelivery>().any { it.onActivityResult(dispatcher, requestCode, resultCode, intent) }
    }

    fun doDestroy() {
        // Each step is null-checked, so calling this before createView does nothing.
        dispatcher?.release()
        fragment?.detach()
        webView?.apply {
            removeJavascriptInterface(BRIDGE_NAME)
            stopLoading()
            destroy()
        }
    }

    private fun findActivity(context: Context): Activity {
        var c: Context? = context
        // Walks up the ContextWrapper chain, because a WebView's context may wrap the activity. A
        // ContextThemeWrapper around an Activity yields that Activity after one step.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        throw IllegalStateException("the WebView is not in an activity")
    }

    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            // Runs on a WebView background thread for every resource, including the main page.
            // With interception off, or when getRes returns null, the null response lets the
            // WebView fetch from the network, and the monitor records the resource as a network
            // one.
            val response = if (WebResAgent.intercept()) WebResAgent.getRes(url) else null
            config.dataUploadProxy?.recordResource(url, response == null)
            return response
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            config.dataUploadProxy?.apply {
                // onNavigate starts the page's timing; the monitor script is injected here and
                // again in onPageFinished.
                onNavigate(url)
                injectMonitorScript(view)
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            config.dataUploadProxy?.injectMonitorScript(view)
            // Clearing here, not in load, keeps the new page in history: clearHistory drops the
            // entries before the current one, so back then leaves the container.
            if (clearHistoryOnFinish) {
                clearHistoryOnFinish = false
                view.clearHistory()
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures count as the page's load error; a failed image or script is
            // not reported.
            if (request.isForMainFrame) {
                config.dataUploadProxy?.onLoadError(error.errorCode, error.description?.toString())
            }
        }
    }

    /** window.MNBridge: the page posts each call as the JSON text Message.parse reads. */
    class PageBridge(private val dispatcher: JSBridgeDispatcher) {
        @JavascriptInterface
        fun postMessage(json: String?) {
            // Called on the WebView's bridge thread; when Message.parse returns null, nothing is
            // dispatched.
            Message.parse(json)?.let { dispatcher.dispatch(it) }
        }
    }

    companion object {
        /**
         * The window property name, also used by doDestroy to remove the interface.
         */
        const val BRIDGE_NAME = "MNBridge"
        /**
         * The names the page uses to address these modules in its messages.
         */
        const val EVENT_MODULE = "nm.event"
        const val TRANSFER_MODULE = "nm.transfer"
        const val MINI_PLAYER_MODULE = "nm.miniplayer"
    }
}
