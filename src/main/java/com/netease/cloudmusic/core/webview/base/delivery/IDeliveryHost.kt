/*
 * An activity-result handler that also exposes a DistinctList of further handlers.
 */
package com.netease.cloudmusic.core.webview.base.delivery

import com.netease.cloudmusic.core.webview.base.helper.DistinctList

interface IDeliveryHost : IDelivery {
    fun getList(): DistinctList<IDelivery>
}
