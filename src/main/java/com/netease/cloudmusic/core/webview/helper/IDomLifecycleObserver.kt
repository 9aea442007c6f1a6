/*
 * Declares callbacks for page load and DOM-ready events.
 */
package com.netease.cloudmusic.core.webview.helper

interface IDomLifecycleObserver {
    fun onLoad()
    fun onDomReady()
}
