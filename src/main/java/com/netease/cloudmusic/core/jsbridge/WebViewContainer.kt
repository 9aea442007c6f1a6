/*
 * Delivers native RPC results to a page in an Android WebView. callbackWithAction makes sure
 * dispatchCallback runs on the main thread, either directly or by posting to MiniPlayerThreadPool,
 * because WebView methods must be called on the UI thread. dispatchCallback builds a javascript:
 * call to window.MNBCallback. The call carries seq, the error or null, the result, and a JSON
 * object of objectId, keepLive, class and event.
 */
package com.netease.cloudmusic.core.jsbridge

import android.os.Looper
import android.text.TextUtils
import android.webkit.WebView
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcUtils
import com.netease.cloudmusic.core.rpc.webcontainer.base.IWebContainer
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.minisdkbase.utils.thread.MiniPlayerThreadPool
import java.util.Locale

class WebViewContainer(val mWebView: WebView) : IWebContainer {
    companion object {
        fun dispatchCallback(result: NativeRpcResult, action: Int, container: WebViewContainer) {

            val extData = NativeRpcUtils.json("objectId", result.objectId, "keepLive", result.keepLive(),
                    "class", result.getModule(),
                    "event", result.getEvent())
            val callbackStr = String.format(Locale.US, "javascript:window.MNBCallback && window.MNBCallback(%d, %s, %s, %s)",
                    result.seq,
                    if (TextUtils.isEmpty(result.compatData.errString)) "null" else result.compatData.errString,
                    result.compatData.resultString,
                    extData.toString())
            // action 为 2 时用 evaluateJavascript 回调，否则用 loadUrl
            if (action == Message.ACTION_EVALUATE) {
                container.mWebView.evaluateJavascript(callbackStr, null)
            } else {
                container.mWebView.loadUrl(callbackStr)
            }
        }
    }

    override fun getWebType(): WebType {
        return WebType.H5
    }

    override fun callbackWithAction(action: Int, result: NativeRpcResult) {
        val run = Runnable { dispatchCallback(result, action, this@WebViewContainer) }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run()
        } else {
            MiniPlayerThreadPool.postonUI(run)
        }
    }

}
