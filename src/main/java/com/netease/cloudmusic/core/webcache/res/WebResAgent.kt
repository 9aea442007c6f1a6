/*
 * A process-wide singleton that puts the web resource cache together and serves it through
 * IWebResAgent. init must run first: it builds one WebResCache, then a WebResLoader and a
 * WebResInterceptor that both share that cache. Before init, queries return null or an empty set
 * and load calls do nothing. Page requests go through getRes to the interceptor, and downloads and
 * preloads go through the loader. In the main process, a broadcast carrying an app id deletes that
 * app's cached resources on a pool thread.
 */
package com.netease.cloudmusic.core.webcache.res

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebResourceResponse
import com.netease.cloudmusic.core.webcache.IWebResAgent
import com.netease.cloudmusic.core.webcache.LoadResListener
import com.netease.cloudmusic.core.webcache.WebCacheSwitch
import com.netease.cloudmusic.core.webcache.WebResCache
import com.netease.cloudmusic.core.webcache.WebResConfig
import com.netease.cloudmusic.core.webcache.res.load.WebResLoader
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.minisdkbase.INoProguard
import com.netease.cloudmusic.minisdkbase.utils.thread.MiniPlayerThreadPool
import java.io.Serializable

object WebResAgent : IWebResAgent, Serializable, INoProguard {
    const val TAG = "WebResAgent"

    private const val ACTION_DEL_MP_RES = "com.netease.cloudmuisc.core.webcache.DEL_MP_RES"
    private const val EXTRA_APP_ID = "app_id"

    /**
     * These three are set only by init. They are nullable so that calls made before init are
     * skipped instead of failing.
     */
    private var interceptor: WebResInterceptor? = null
    private var loader: WebResLoader? = null
    private var cache: WebResCache? = null

    /**
     * The cache is built first because the loader and the interceptor both take it as a
     * constructor argument.
     */
    override fun init(context: Context, config: WebResConfig, mainProcess: Boolean, urlResIdMap: Map<String, String>) {
        cache = WebResCache(context, config.getBasePath(), urlResIdMap)
        loader = WebResLoader(
            context,
            config.getPlatform(),
            cache!!,
            mainProcess,
            config.getWebCacheDomain()
        )
        interceptor = WebResInterceptor(cache!!)
        // Only the main process registers for the delete action, so deletion requests are handled
        // in that one process.
        if (mainProcess) {
            context.registerReceiver(DelMpResReceiver(), IntentFilter(ACTION_DEL_MP_RES))
        }
    }

    /**
     * Depends only on the global switch, not on whether init has run.
     */
    override fun intercept(): Boolean {
        return WebCacheSwitch.isEnabled()
    }

    override fun getAllResId(): Set<String> {
        return cache?.resIdStore?.getAllResIds() ?: emptySet()
    }

    override fun getRes(url: String?): WebResourceResponse? {
        // Null means the request is not served locally. This covers calls before init and a null
        // url.
        return interceptor?.interceptRequest(url)
    }

    override fun getResInfoById(resId: String): WebResInfo? {
        return cache?.getResInfo(resId)
    }

    override fun preload() {
        loader?.preload()
    }

    override fun loadRes(resId: String, versionCode: String?, listener: LoadResListener) {
        loader?.load(resId, versionCode, listener)
    }

    internal fun delMpRes(intent: Intent) {
        // Moves the work off the receiver's thread onto the shared pool. An intent without the app
        // id extra does nothing.
        MiniPlayerThreadPool.executeTask {
            intent.getStringExtra(EXTRA_APP_ID)?.let {
                cache?.deleteByAppId(it)
            }
        }
    }

    /**
     * Forwards each non-null intent to delMpRes. init registers it only in the main process.
     */
    private class DelMpResReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { WebResAgent.delMpRes(it) }
        }
    }
}
