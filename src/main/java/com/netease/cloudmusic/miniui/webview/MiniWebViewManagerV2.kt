/*
 * Launches MiniWebViewActivity with a name and URL as extras, and tracks live windows by name.
 * onWindowOpened and onWindowClosed keep the map current, and closeWeb finishes whatever the map
 * holds for a name.
 */
package com.netease.cloudmusic.miniui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Opens and closes the SDK's web windows: each is a MiniWebViewActivity under a name, showing one
 * URL.
 */
object MiniWebViewManagerV2 {

    const val EXTRA_NAME = "web_window_name"
    const val EXTRA_URL = "web_window_url"

    /** Local broadcast the page sends once it has drawn itself. */
    const val ACTION_HIDE_LOADING = "local_broad_hide_loading"

    private val windows = HashMap<String, Activity>()

    fun openWeb(context: Context, name: String, url: String) {
        val intent = Intent(context, MiniWebViewActivity::class.java)
            .putExtra(EXTRA_NAME, name)
            .putExtra(EXTRA_URL, url)
        // Android needs FLAG_ACTIVITY_NEW_TASK when the starting context is not an Activity, such
        // as the application.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Closes the window of that name, if it is open. */
    fun closeWeb(activity: Activity, name: String) {
        windows[name]?.finish()
    }

    /** Takes the window the calling page is in off the screen. */
    fun hideWindow(activity: Activity) {
        activity.finish()
    }

    internal fun onWindowOpened(name: String, activity: Activity) {
        windows[name] = activity
    }

    internal fun onWindowClosed(name: String, activity: Activity) {
        // The two-argument remove drops the entry only while the name still maps to this activity,
        // so an older window that closes late leaves a newer window of the same name in place.
        windows.remove(name, activity)
    }
}
