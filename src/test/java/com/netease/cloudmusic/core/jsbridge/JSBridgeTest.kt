package com.netease.cloudmusic.core.jsbridge

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.webview.JsBridge
import com.netease.cloudmusic.core.webview.WebviewMonitorConstants
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper
import com.netease.cloudmusic.core.webview.base.container.IWebViewContainerDelegateHost
import com.netease.cloudmusic.core.webview.base.container.WebViewContainerDelegate
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import testsupport.TestSdk

/** A web-container activity for tests: the delegate's host, driving it from its own lifecycle. */
class BridgeTestActivity : Activity(), IWebViewContainerDelegateHost<BaseWebViewConfig> {
    val delegate = WebViewContainerDelegate(this)
    lateinit var webView: RecordingWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = RecordingWebView(this)
        setContentView(webView)
        delegate.onCreateView(webView, "https://pkg.example/app/index.html", false)
    }

    override fun onResume() {
        super.onResume()
        delegate.onResume()
    }

    override fun onPause() {
        delegate.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        delegate.onDestroy()
        super.onDestroy()
    }

    override fun createWebConfig() = BaseWebViewConfig().apply { channel = "test" }

    override fun onWebConfig(config: BaseWebViewConfig) {
        config.reportRealTime = true
    }
}

/** Keeps every script the bridge runs (Robolectric's WebView has no JS engine). */
class RecordingWebView(context: Context) : WebView(context) {
    val scripts = mutableListOf<String>()

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
    }

    override fun loadUrl(url: String) {
        scripts += url
        super.loadUrl(url)
    }
}

/** A page module whose one method answers its params. */
class EchoModule(dispatcher: JSBridgeDispatcher) : RpcModuleHandler(dispatcher) {
    override fun initHandler() {
        mHandlerClassMap["echo"] = Echo::class.java
    }

    class Echo(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, rpcMessage.params))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class JSBridgeTest {
    private class Reply(val seq: Long, val err: JSONObject?, val result: JSONObject?, val ext: JSONObject)

    private lateinit var controller: ActivityController<BridgeTestActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        TestSdk.attach()
        controller = Robolectric.buildActivity(BridgeTestActivity::class.java).setup()
    }

    private fun post(json: String) {
        val bridge = shadowOf(activity.webView).getJavascriptInterface(BaseWebViewWrapper.BRIDGE_NAME) as BaseWebViewWrapper.PageBridge
        bridge.postMessage(json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun replies(): List<Reply> = activity.webView.scripts.filter { it.startsWith(CALLBACK) }.map {
        val t = JSONTokener(it.substring(CALLBACK.length))
        val seq = (t.nextValue() as Number).toLong()
        t.nextClean()
        val err = t.nextValue() as? JSONObject
        t.nextClean()
        val result = t.nextValue() as? JSONObject
        t.nextClean()
        Reply(seq, err, result, t.nextValue() as JSONObject)
    }

    private fun reply(seq: Long): Reply {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            replies().firstOrNull { it.seq == seq }?.let { return it }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("no reply to $seq")
    }

    private fun events(name: String) = replies().filter { it.ext.optBoolean("keepLive") && it.ext.optString("event") == name }

    @Test
    fun unknownModuleOrMethodAnswersAnError() {
        post("""{"module":"nm.none","method":"post","params":{},"seq":1}""")
        post("""{"module":"nm.event","method":"none","params":{},"seq":2}""")
        assertEquals(404, reply(1).err!!.getInt("code"))
        assertEquals(404, reply(2).err!!.getInt("code"))
    }

    @Test
    fun postedEventReachesThePageOnlyWhileItListens() {
        post("""{"module":"nm.event","method":"_addEventListener","event":"game.ping","params":{},"seq":3}""")
        assertEquals(null, reply(3).err)
        post("""{"module":"nm.event","method":"post","params":{"name":"game.ping","params":{"n":1}},"seq":4}""")
        reply(4)
        val event = events("game.ping").single()
        assertEquals(1, event.result!!.getInt("n"))
        assertEquals("nm.event", event.ext.getString("class"))

        post("""{"module":"nm.event","method":"_removeEventListener","event":"game.ping","params":{},"seq":5}""")
        post("""{"module":"nm.event","method":"post","params":{"name":"game.ping","params":{"n":2}},"seq":6}""")
        reply(6)
        assertEquals(1, events("game.ping").size)
    }

    @Test
    fun payloadSentInPartsArrivesWholeAndALengthMismatchAnswers406() {
        activity.delegate.dispatcher!!.registerModule("test.echo", EchoModule(activity.delegate.dispatcher!!))
        post("""{"module":"test.echo","method":"echo","params":{"tag":"t"},"seq":10,"dataInfo":[{"identifier":"blob","contentLength":11,"encodeType":"utf8"}]}""")
        post("""{"module":"nm.transfer","method":"resolve","params":{"identifier":"blob","data":"hello ","EOT":false,"range":"0-6"},"seq":11}""")
        assertEquals(200, reply(11).result!!.getInt("code"))
        post("""{"module":"nm.transfer","method":"resolve","params":{"identifier":"blob","data":"world","EOT":true},"seq":12}""")
        assertEquals(200, reply(12).result!!.getInt("code"))
        val echoed = reply(10).result!!
        assertEquals("hello world", echoed.getString("blob"))
        assertEquals("t", echoed.getString("tag"))

        post("""{"module":"test.echo","method":"echo","params":{},"seq":20,"dataInfo":[{"identifier":"short","contentLength":3,"encodeType":"utf8"}]}""")
        post("""{"module":"nm.transfer","method":"resolve","params":{"identifier":"short","data":"toolong","EOT":true},"seq":21}""")
        assertEquals(406, reply(21).err!!.getInt("code"))
    }

    @Test
    fun containerEventsReachThePageAndTheMonitorLogsTimings() {
        val view = activity.webView
        shadowOf(view).webViewClient.onPageStarted(view, "https://pkg.example/app/index.html", null)
        assertTrue(view.scripts.contains(WebviewMonitorConstants.MONITOR_SCRIPT))
        val monitorBridge = shadowOf(view).getJavascriptInterface("MonitorBridge") as JsBridge
        monitorBridge.emit("DOMContentLoaded")
        monitorBridge.emit("load")

        controller.pause()
        activity.delegate.onVisibilityChanged(false, 1)
        assertEquals(1, events("onResume").size)
        assertEquals("mp.view", events("show").single().ext.getString("class"))
        assertEquals(1, events("onPause").size)
        assertEquals("mp.view", events("hide").single().ext.getString("class"))
        assertEquals(false, events("onVisibilityChange").single().result!!.getBoolean("visible"))

        controller.stop().destroy()
        val timing = ShadowLog.getLogsForTag(WebviewMonitorConstants.TAG_MONITOR)
            .map { JSONArray(it.msg).getJSONObject(0) }.last()
        assertEquals("https://pkg.example/app/index.html", timing.getString("url"))
        assertTrue(timing.getLong("domReadyAt") > 0 && timing.getLong("loadedAt") >= timing.getLong("domReadyAt"))
        assertTrue(timing.getLong("endedAt") >= timing.getLong("loadedAt"))
        assertTrue(ShadowLog.getLogsForTag(WebviewMonitorConstants.TAG_REALTIME).isNotEmpty())
    }

    companion object {
        private const val CALLBACK = "javascript:window.MNBCallback && window.MNBCallback("
    }
}
