/*
 * Records one page load's timeline for reporting. begin stamps the container's start, and navigate
 * resets the timings for each page that starts. The mark methods stamp each milestone with the
 * wall clock, and collectData or buildRecord turn the current fields into JSON. Apart from
 * navigate setting state to 1, state changes only through updateState or direct assignment.
 * snapshot gives a frozen copy, so a report can be built while the live object keeps changing.
 */
package com.netease.cloudmusic.core.webview

import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import org.json.JSONObject

/**
 * Timings of one page load. state bits: 1 started, 2 ended, 4 DOM ready, 8 loaded; times are
 * epoch milliseconds, 0 while not reached.
 */
class PageMonitorInfo(
    private var channel: String,
    private var channelId: String,
    private var isFastLoad: Boolean,
    private var scene: String,
    private var extraData: Map<String, String>
) {
    var state: Int = 0
    var url: String = ""
        private set
    var reason: String = ""

    /** False once the container has navigated away from its first page. */
    var isActive: Boolean = true
    var startedAt = 0L
        private set
    var navigatedAt = 0L
        private set
    var domReadyAt = 0L
        private set
    var loadedAt = 0L
        private set
    var endedAt = 0L
        private set
    private val events = mutableListOf<String>()

    /** The container starts with url: its load counts from now, before the page itself starts. */
    fun begin(url: String) {
        this.url = url
        startedAt = System.currentTimeMillis()
    }

    /** A page starts: timings and events start over (the first one keeps begin's start time). */
    fun navigate(url: String) {
        // The clock restarts unless this is the first page after begin: only then is state still 0
        // with startedAt already set, so the time before the page started counts. E.g. begin at
        // 1000 and navigate at 1300 keep startedAt at 1000, while a second navigate at 5000 sets
        // it to 5000.
        if (state != 0 || startedAt == 0L) {
            startedAt = System.currentTimeMillis()
        }
        this.url = url
        state = 1
        reason = ""
        events.clear()
        navigatedAt = 0L
        domReadyAt = 0L
        loadedAt = 0L
        endedAt = 0L
    }

    /**
     * Each mark overwrites its time, so the last call wins; navigate puts them all back to 0.
     */
    fun markNavigate() {
        navigatedAt = System.currentTimeMillis()
    }

    fun markDomReady() {
        domReadyAt = System.currentTimeMillis()
    }

    fun markLoad() {
        loadedAt = System.currentTimeMillis()
    }

    fun markExit() {
        endedAt = System.currentTimeMillis()
    }

    /**
     * Events are kept in call order, duplicates included, and collectData joins them with commas.
     */
    fun addEvent(name: String) {
        events.add(name)
    }

    /**
     * Replaces the reporting labels without touching the timings, so the next collectData reports
     * the new labels for the current page.
     */
    fun update(channel: String, channelId: String, isFastLoad: Boolean, scene: String, extraData: Map<String, String>) {
        this.channel = channel
        this.channelId = channelId
        this.isFastLoad = isFastLoad
        this.scene = scene
        this.extraData = extraData
    }

    fun updateState(state: Int) {
        this.state = state
    }

    fun currentState(): Int = state

    /**
     * The copy holds the same extraData map reference, but events go into a new list, so later
     * addEvent calls on the live object don't reach the snapshot.
     */
    fun snapshot(): PageMonitorInfo = PageMonitorInfo(channel, channelId, isFastLoad, scene, extraData).also {
        it.state = state
        it.url = url
        it.reason = reason
        it.isActive = isActive
        it.startedAt = startedAt
        it.navigatedAt = navigatedAt
        it.domReadyAt = domReadyAt
        it.loadedAt = loadedAt
        it.endedAt = endedAt
        it.events.addAll(events)
    }

    /** The page's record with key = value added, or null while there is no page. */
    fun collectData(key: String, value: Any): Collection<*>? {
        // url is empty until begin or navigate sets it.
        if (url.isEmpty()) return null
        // key is put last, so a key equal to a fixed field such as "state" overwrites that field's
        // value.
        val record = JSONObject()
            .put("channel", channel)
            .put("channelId", channelId)
            .put("isFastLoad", isFastLoad)
            .put("scene", scene)
            .put("url", url)
            .put("state", state)
            .put("isActive", isActive)
            .put("events", events.joinToString(","))
            .put("reason", reason)
            .put("startedAt", startedAt)
            .put("navigatedAt", navigatedAt)
            .put("domReadyAt", domReadyAt)
            .put("loadedAt", loadedAt)
            .put("endedAt", endedAt)
            .put("extraData", JSONObject(extraData))
            .put(key, value)
        return listOf(record)
    }

    /** One resource of the page and where it came from (the cache's package, or the network). */
    fun buildRecord(resUrl: String, extension: String, isNetRes: Boolean, resInfo: WebResInfo?): JSONObject? {
        // costSinceStart is measured at build time: startedAt 1000 and now 1450 give 450, and
        // before any begin or navigate it is the whole epoch time. With a null resInfo, org.json's
        // put with null removes the key, so resId and resVersion are simply absent.
        return JSONObject()
            .put("resUrl", resUrl)
            .put("type", extension)
            .put("isNetRes", isNetRes)
            .put("resId", resInfo?.resID)
            .put("resVersion", resInfo?.resVersion)
            .put("costSinceStart", System.currentTimeMillis() - startedAt)
    }
}
