/*
 * Hosts a web window: onCreate builds a full-screen WebView under a centered spinner, registers
 * the window with MiniWebViewManagerV2 and hands the WebView and URL to WebViewContainerDelegate,
 * which then gets the lifecycle, back and result events. A local ACTION_HIDE_LOADING broadcast
 * hides the spinner; the player window also reports create and destroy to MiniPlayerUiManager.
 */
package com.netease.cloudmusic.miniui.webview

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.container.IWebViewContainerDelegateHost
import com.netease.cloudmusic.core.webview.base.container.WebViewContainerDelegate
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager

/**
 * One web window of the SDK: a WebView running the page with its JS bridge, and a loading view
 * over it until the page says it has drawn itself.
 */
class MiniWebViewActivity : Activity(), IWebViewContainerDelegateHost<BaseWebViewConfig> {

    private val delegate = WebViewContainerDelegate(this)
    /**
     * Empty until onCreate reads the extra; a missing extra stays empty and so never matches the
     * player window name.
     */
    private var name = ""
    private lateinit var loading: View

    /**
     * Every open window registers its own receiver, so one broadcast hides the spinner in all of
     * them.
     */
    private val hideLoading = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loading.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        name = intent.getStringExtra(MiniWebViewManagerV2.EXTRA_NAME) ?: ""
        val webView = WebView(this)
        // Assigned before the receiver registers, so onReceive never meets an unset lateinit.
        loading = ProgressBar(this)
        setContentView(FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Added after the WebView, so it draws on top of it.
            addView(loading, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        })
        LocalBroadcastManager.getInstance(this).registerReceiver(hideLoading, IntentFilter(MiniWebViewManagerV2.ACTION_HIDE_LOADING))
        // Paired with onWindowClosed in onDestroy under the same name.
        MiniWebViewManagerV2.onWindowOpened(name, this)
        delegate.onCreateView(webView, intent.getStringExtra(MiniWebViewManagerV2.EXTRA_URL), false)
        if (name == MiniPlayerUiManager.WINDOW_NAME) {
            MiniPlayerUiManager.onPageCreate()
        }
    }

    /**
     * channelId carries the window name read in onCreate.
     */
    override fun createWebConfig(): BaseWebViewConfig = BaseWebViewConfig().apply {
        channel = "miniui"
        channelId = name
    }

    override fun onWebConfig(config: BaseWebViewConfig) {
    }

    override fun onStart() {
        super.onStart()
        delegate.onVisibilityChanged(true, FROM_ACTIVITY)
    }

    override fun onResume() {
        super.onResume()
        delegate.onResume()
    }

    /**
     * Pause and stop reach the delegate before super, the reverse of start and resume.
     */
    override fun onPause() {
        delegate.onPause()
        super.onPause()
    }

    override fun onStop() {
        delegate.onVisibilityChanged(false, FROM_ACTIVITY)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A false return means the delegate did not consume the press, so the activity handles it
        // as usual.
        if (!delegate.onBackPressed()) {
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Unregistered first, so no hide broadcast reaches a view being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideLoading)
        MiniWebViewManagerV2.onWindowClosed(name, this)
        delegate.onDestroy()
        // Matches onCreate: only the player window reports to MiniPlayerUiManager.
        if (name == MiniPlayerUiManager.WINDOW_NAME) {
            MiniPlayerUiManager.onPageDestroy()
        }
        super.onDestroy()
    }

    private companion object {
        /** The window itself came into or went out of sight. */
        const val FROM_ACTIVITY = 0
    }
}
