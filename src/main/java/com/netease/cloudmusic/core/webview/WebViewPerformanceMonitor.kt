/*
 * Tracks one WebView page's load lifecycle as bit flags on a PageMonitorInfo and writes the
 * results to the log. postDomReady and postLoad set the DOM-ready (4) and load (8) bits on the
 * main thread. onNavigate, onLoadError and onExit set the end bit (2) and report timing. Each
 * transition notifies the web observer and, when realTime is on, logs a real-time snapshot.
 * recordResource queues one record per resource that matches a WebResAgent resource id, and
 * flushResPageLoads logs the queue as one batch after load or exit.
 */
package com.netease.cloudmusic.core.webview

import android.net.Uri
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.core.webview.helper.IDomLifecycleObserver
import com.netease.cloudmusic.core.webview.helper.IWebLifecycleObserver
import com.netease.cloudmusic.minisdkbase.utils.thread.MiniPlayerThreadPool
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue

class WebViewPerformanceMonitor(
    private val webView: WebView,
    channel: String,
    channelId: String,
    isFastLoad: Boolean,
    scene: String
) {
    /**
     * Gates reportRealTime and starts off, so real-time logs appear only after setRealTime(true).
     */
    private var realTime = false
    /**
     * Filled by recordResource and drained by flushResPageLoads.
     */
    private var resPageQueue = ConcurrentLinkedQueue<JSONObject>()

    private var domObserver : IDomLifecycleObserver? = null
    private var webObserver : IWebLifecycleObserver? = null
    private var appId = ""
    /**
     * Loaded on the first recordResource call and then reused, so ids that WebResAgent adds later
     * are never matched.
     */
    private var cachedResIds: List<String>? = null
    /**
     * Still the empty default when the info initializer runs.
     */
    private var extraData = mapOf<String, String>()

    val random = Random()

    constructor(
        webView: WebView,
        channel: String,
        channelId: String,
        isFastLoad: Boolean,
        scene: String,
        extraData : Map<String, String>
    ) : this(webView, channel, channelId, isFastLoad, scene) {
        this.extraData = extraData
        // The info property initializer runs before this body and sees only the empty extraData,
        // so info is rebuilt here with the supplied map.
        info = PageMonitorInfo(channel, channelId, isFastLoad, scene, extraData)
    }

    constructor(
        initUrl:String,
        webView: WebView,
        channel: String,
        channelId: String,
        isFastLoad: Boolean,
        scene: String,
        extraData : Map<String, String>
    ) : this(webView, channel, channelId, isFastLoad, scene, extraData){
        // Runs after info has been rebuilt, so begin applies to the instance that is kept.
        info.begin(initUrl)
    }

    constructor(
        initUrl:String,
        realTime:Boolean,
        webView: WebView,
        channel: String,
        channelId: String,
        isFastLoad: Boolean,
        scene: String,
        extraData : Map<String, String>
    ) : this(initUrl, webView, channel, channelId, isFastLoad, scene, extraData){
        // Must come before the report, or reportRealTime sees realTime as false and logs nothing.
        setRealTime(realTime)
        reportRealTime(false)
    }
    fun setRealTime(realTime: Boolean) {
        this.realTime = realTime
    }

    /**
     * 通知监听器生命周期变化
     */
    fun notifyLifecycleChange() {
        webObserver?.let {
            it.onLifecycleChange(info.state, info.loadedAt, info.endedAt)
        }
    }

    fun postDomReady() {
        val  task = Runnable {
            info.state = info.state or 4
            info.markDomReady()
            domObserver?.onDomReady()
            notifyLifecycleChange()
            reportRealTime(false)
        }
        // On the main thread the task runs inline, so callers such as postLoad see the DOM-ready
        // bit at once; otherwise it is posted to the WebView.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            task.run()
        }else{
            webView.post(task)
        }
    }

    fun postLoad() {
        val  task = Runnable {
            // The injected script can report load without DOMContentLoaded when readyState is
            // already complete. This task runs on the main thread, so postDomReady records DOM
            // ready synchronously, before load.
            if ((info.state and 4) == 0) {
                this@WebViewPerformanceMonitor.postDomReady()
            }
            info.state = info.state or 8
            info.markLoad()
            domObserver?.onLoad()
            notifyLifecycleChange()
            reportRealTime(false)
            flushResPageLoads()
        }
        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            task.run()
        }else{
            MiniPlayerThreadPool.postonUI(task)
        }
    }

    /**
     * Runs in the primary constructor, before any secondary constructor body.
     */
    var info = PageMonitorInfo(channel, channelId, isFastLoad, scene, extraData)

    init {
        // 注册供页面脚本回调的桥接对象
        webView.addJavascriptInterface(JsBridge(this), "MonitorBridge")
    }

    fun onExit() {
        // Exact equality: only a page that started with no other bit set is ended as a user exit,
        // so state 5 (started and DOM ready) skips this.
        if (info.state == 1) {
            info.state = info.state or 2
            info.addEvent("userExit")
            info.reason = ""
        }
        info.markExit()
        // The destroy path reports synchronously, without evaluating page JavaScript.
        reportTiming(true)
        reportRealTime(true)
        flushResPageLoads()
    }


    fun setDomLifecycleObserver(observer: IDomLifecycleObserver) {
        domObserver = observer
    }

    fun setWebLifecycleObserver(observer: IWebLifecycleObserver) {
        webObserver = observer
    }

    fun updateInfo(
        channel: String,
        channelId: String,
        isFastLoad: Boolean,
        scene: String,
        extraData: Map<String, String>
    ) {
        this.extraData = extraData
        info.update(channel, channelId, isFastLoad, scene, extraData)
    }


    fun onNavigate(url: String?) {
        when (info.state) {
            // State 0 means no page has started, so there is nothing to close.
            0 -> {
            }

            1 -> {
                info.state = info.state or 2
                info.addEvent("redirect")
                info.reason = ""
                reportTiming(false)
            }

            else -> {
                // The page has already ended or progressed, so its timing is reported and it is
                // marked inactive before navigate starts the next one.
                reportTiming(false)
                info.isActive = false
            }
        }
        info.navigate(url ?: "")
        info.markNavigate()
        notifyLifecycleChange()
        reportRealTime(false)
    }

    fun reportRealTime(isDestroy:Boolean){
        if(realTime){
            val jsonData = info.collectData("isDestroy", isDestroy) ?: return
            Log.i(WebviewMonitorConstants.TAG_REALTIME, JSONArray(jsonData).toString())
        }
    }

    fun reportTiming(isDestroy: Boolean) {
        if (isDestroy) {
            val jsonData = info.collectData("performance", "") ?: return
            Log.i(WebviewMonitorConstants.TAG_MONITOR, JSONArray(jsonData).toString())
        } else {
            // Copied before the asynchronous script call, because info.navigate runs right after
            // and would change what the callback reads.
            val snapshot = info.snapshot()
            webView.evaluateJavascript("if(window && window.performance && window.performance.timing) {window.performance.timing.toJSON()}") { value ->
                reportPerformance(snapshot, value)
            }
        }
    }

    private fun reportPerformance(finalInfo:PageMonitorInfo, result: String?) {
        val jsonData = finalInfo.collectData(
            "performance", result ?: ""
        ) ?: return
        Log.i(WebviewMonitorConstants.TAG_MONITOR, JSONArray(jsonData).toString())
    }
    fun injectMonitorScript(view: WebView?) {
        if (view != null) {
            // A javascript: URL runs in the current document instead of navigating.
            view.loadUrl(WebviewMonitorConstants.MONITOR_SCRIPT)
        }
    }

    fun onLoadError(errorCode: Int, description: String?) {
        // OR keeps the existing DOM-ready and load bits and adds the end bit.
        info.updateState(info.currentState() or 2)
        info.addEvent(if (errorCode == WebViewClient.ERROR_CONNECT) "netUnavailable" else "loadErr")
        info.reason = ("code: " + errorCode + ", message: " + (description ?: ""))
        notifyLifecycleChange()
        reportRealTime(false)
    }

    /**
     * 批量上报资源页数据
     */
    fun flushResPageLoads() {
        if (resPageQueue.isEmpty()) return
        // With a rate of 100 this always passes; a miss would discard the whole batch.
        if (!shouldSample(100)) {
            resPageQueue.clear()
            return
        }

        val record = JSONObject()
        // Stores the queue's string form as one value, not as a nested JSON array.
        record.put("resPageLoadList", resPageQueue.toString())
        resPageQueue.clear()
        fillCommonFields(record)
        Log.i(WebviewMonitorConstants.TAG_MONITOR, record.toString())
    }

    fun shouldSample(typeRate:Int): Boolean {
        // Percent to fraction: 30 gives 0.3, which passes when nextDouble is at most 0.3; 0 or
        // less never passes, and 100 or more always does.
        val rate = typeRate * 0.01
        if (rate <= 0.0) {
            return false
        }
        return rate >= 1.0 || random.nextDouble() <= rate
    }

    fun fillCommonFields(jsonObject: JSONObject) {
        jsonObject.put("mspm", WebviewMonitorConstants.MSPM_VALUE)
        jsonObject.put("category", WebviewMonitorConstants.CATEGORY_PERF)
        jsonObject.put("type", WebviewMonitorConstants.TYPE_RES_CACHE)
        jsonObject.put("pageUrl", info.url)
        jsonObject.put("appId", appId)
        jsonObject.put("cacheChannel", WebviewMonitorConstants.CACHE_CHANNEL)
    }

    fun recordResource(resUrl: String?, isNetRes: Boolean) {
        if (resUrl == null) return
        if (cachedResIds == null) {
            cachedResIds = WebResAgent.getAllResId().filterIsInstance<String>()
        }
        cachedResIds?.let { resIds ->
            val matchedIds = resIds.filter { id -> resUrl.contains(id.split("_")[0]) }
            if (matchedIds.isEmpty()) return
            // Only cached resources are looked up; network resources build their record with null
            // info.
            val resInfo = if (!isNetRes) WebResAgent.getResInfoById(matchedIds[0]) else null
            // Takes the last dot-separated piece of the path, so "/p/index.js" gives "js"; a path
            // with no dot, or no path at all, counts as "html".
            val extension = Uri.parse(resUrl).path?.split(".")?.takeIf { it.size > 1 }?.last()
                ?: "html"
            if ("html" == extension) {
                // An html resource sets the appId that fillCommonFields sends; an html resource
                // from the network clears it to "".
                appId = resInfo?.appID ?: ""
            }
            // A null record from buildRecord drops the resource.
            val record = info.buildRecord(resUrl, extension, isNetRes, resInfo) ?: return
            resPageQueue.add(record)
        }
    }

    companion object {
        const val TAG = "WebArrivalRateProxy"
    }

}
