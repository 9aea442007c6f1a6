/*
 * createWebConfig supplies the config a delegate builds its page with, and onWebConfig lets the
 * host adjust that same instance.
 */
package com.netease.cloudmusic.core.webview.base.container

import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig

/**
 * The owner of a WebViewContainerDelegate (the web-container activity): makes the config and may
 * adjust it before the page is built.
 */
interface IWebViewContainerDelegateHost<T : BaseWebViewConfig> {
    fun createWebConfig(): T

    fun onWebConfig(config: T)
}
