/*
 * Drives MiniWebViewActivity's bridge from the page's side under Robolectric. open shows the mini
 * player and builds the activity from the intent it started. post hands JSON straight to the
 * registered JavaScript interface and then idles the main looper. Replies come back as scripts
 * that the recording shadow keeps, and replies parses them. call, reply and event poll that list
 * through TestPlayer.waitFor until a match appears.
 */
package testsupport

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager
import com.netease.cloudmusic.miniui.webview.MiniWebViewActivity
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's WebView runs no JavaScript: this shadow keeps every script the bridge runs. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is kept and also passed on, so ShadowWebView's own record of the last script
        // still updates.
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        // Loaded URLs go in the same list because replies looks for entries that begin with the
        // javascript: callback prefix.
        scripts += url
        super.loadUrl(url)
    }
}

/**
 * The page's side of the bridge: the window showMiniPlayer opens, messages posted to
 * window.MNBridge as the page posts them, and the window.MNBCallback replies read back.
 */
class TestPage private constructor(val controller: ActivityController<MiniWebViewActivity>) {

    class Reply(val seq: Long, val err: JSONObject?, val result: JSONObject?, val ext: JSONObject)

    val activity: MiniWebViewActivity get() = controller.get()

    /**
     * Found once, depth-first from the decor view; construction fails if setup produced no
     * WebView.
     */
    val webView: WebView = findWebView(activity.window.decorView)!!

    val scripts: List<String> get() = Shadow.extract<RecordingWebViewShadow>(webView).scripts

    private var seq = 0L

    fun post(json: String) {
        val bridge = shadowOf(webView).getJavascriptInterface(BaseWebViewWrapper.BRIDGE_NAME) as BaseWebViewWrapper.PageBridge
        bridge.postMessage(json)
        // Idling runs only the main-thread work the message queued; work on other threads may
        // still be pending, so callers poll for the reply.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Calls a module method and returns the seq its reply will carry. */
    fun send(module: String, method: String, params: String = "{}"): Long {
        // Every message, listen included, takes the next seq starting from 1, so each reply can be
        // matched to its request.
        seq++
        post("""{"module":"$module","method":"$method","params":$params,"seq":$seq}""")
        return seq
    }

    /** Calls a module method and waits for its reply. */
    fun call(module: String, method: String, params: String = "{}"): Reply = reply(send(module, method, params))

    fun listen(module: String, event: String) {
        seq++
        post("""{"module":"$module","method":"_addEventListener","event":"$event","params":{},"seq":$seq}""")
    }

    fun replies(): List<Reply> = scripts.filter { it.startsWith(CALLBACK) }.map {
        // After the prefix, nextValue reads seq, err, result and ext in turn, and nextClean skips
        // each comma. For example, ...(3,null,{"a":1},{}) gives seq 3, err null and result
        // {"a":1}. A JSON null or other non-object err or result becomes null, but seq must be a
        // number and ext an object, or the cast throws.
        val tokens = JSONTokener(it.substring(CALLBACK.length))
        val seq = (tokens.nextValue() as Number).toLong()
        tokens.nextClean()
        val err = tokens.nextValue() as? JSONObject
        tokens.nextClean()
        val result = tokens.nextValue() as? JSONObject
        tokens.nextClean()
        Reply(seq, err, result, tokens.nextValue() as JSONObject)
    }

    fun reply(seq: Long): Reply {
        var found: Reply? = null
        // Every recorded script is parsed again on each poll, and the first reply carrying this
        // seq is kept.
        TestPlayer.waitFor("the reply to $seq") { replies().firstOrNull { it.seq == seq }?.also { found = it } != null }
        return found!!
    }

    fun events(name: String) = replies().filter { it.ext.optBoolean("keepLive") && it.ext.optString("event") == name }

    /** Waits for an event the page listens to, one that matches among those after the first [since]. */
    fun event(name: String, since: Int = 0, matches: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        TestPlayer.waitFor("$name event") {
            // since skips that many earlier events with this name. Among the rest, the latest one
            // that passes matches wins, and a missing result is tested as an empty object.
            events(name).drop(since).lastOrNull { matches(it.result ?: JSONObject()) }?.also { found = it.result } != null
        }
        return found!!
    }

    companion object {
        private const val CALLBACK = "javascript:window.MNBCallback && window.MNBCallback("

        /** Shows the mini player and launches the window it starts, as the system would. */
        fun open(theme: Int = 100): TestPage {
            val app = RuntimeEnvironment.getApplication()
            MiniPlayerUiManager.showMiniPlayer(app, theme)
            // Robolectric records the start request instead of launching it, so the activity is
            // built here from that intent; setup takes it through its lifecycle to visible.
            val intent = shadowOf(app).nextStartedActivity
            return TestPage(Robolectric.buildActivity(MiniWebViewActivity::class.java, intent).setup())
        }

        private fun findWebView(view: View): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
            else -> null
        }
    }
}
