/*
 * Called by MiniWebViewActivity, through MiniPlayerUiManager, from the page activity's onCreate
 * and onDestroy.
 */
package com.netease.cloudmusic.miniui.api

/**
 * Hears the mini-player page open and close.
 */
interface PlayerPageLifecycleCallback {
    fun onPageCreate()

    fun onPageDestroy()
}
