/*
 * Opens the player page as a named web window and relays its lifecycle: MiniWebViewActivity calls
 * onPageCreate and onPageDestroy only for WINDOW_NAME, and these pass on to the one registered
 * callback. It also remembers the theme from the last showMiniPlayer.
 */
package com.netease.cloudmusic.miniui.ui

import android.content.Context
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext
import com.netease.cloudmusic.miniui.api.PlayerPageLifecycleCallback
import com.netease.cloudmusic.miniui.utils.ThemeUtils
import com.netease.cloudmusic.miniui.webview.MiniWebViewManagerV2

/**
 * Opens the mini-player page over the game and tells the registered callback when it opens and
 * closes.
 */
object MiniPlayerUiManager {

    /** The page, under the URL the web-resource cache maps to its offline package. */
    const val PAGE_URL = "https://mp.music.163.com/64d1ad0e3b20a33655e3244e/index.html"

    /**
     * MiniWebViewActivity matches this name to decide whether to report lifecycle.
     */
    const val WINDOW_NAME = "miniPlayer"

    private var callback: PlayerPageLifecycleCallback? = null

    /**
     * Starts at DEFAULT's code, 100; any code passed in is kept as is.
     */
    private var currTheme = ThemeUtils.Theme.DEFAULT.code

    /**
     * @throws IllegalStateException when the SDK was set up without its UI
     */
    fun showMiniPlayer(context: Context, theme: Int) {
        check(MiniSDKContext.sdkConfig.enableUi) { "the mini player UI is disabled" }
        // Set before the window opens, so getCurrTheme already returns it while the page loads.
        currTheme = theme
        MiniWebViewManagerV2.openWeb(context, WINDOW_NAME, PAGE_URL)
    }

    /** The last callback registered replaces the one before. */
    fun registerPlayerPageLifecycleCallback(callback: PlayerPageLifecycleCallback) {
        this.callback = callback
    }

    fun getCurrTheme(): Int = currTheme

    internal fun onPageCreate() {
        callback?.onPageCreate()
    }

    internal fun onPageDestroy() {
        callback?.onPageDestroy()
    }
}
