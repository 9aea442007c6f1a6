/*
 * Declares a conversion of an optional input string into an optional Message.
 */
package com.netease.cloudmusic.core.webview.base.client

import com.netease.cloudmusic.core.jsbridge.Message

interface ICompatBridge {
    fun convert(input: String?): Message?
}
