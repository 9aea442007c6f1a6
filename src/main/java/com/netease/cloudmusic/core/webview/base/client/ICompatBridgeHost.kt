/*
 * A converter that also exposes a DistinctList of further converters.
 */
package com.netease.cloudmusic.core.webview.base.client

import com.netease.cloudmusic.core.webview.base.helper.DistinctList

interface ICompatBridgeHost : ICompatBridge {
    fun getList(): DistinctList<ICompatBridge>
}
