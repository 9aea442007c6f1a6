/*
 * Turns a WebView request URL into a WebResourceResponse built from local files, or returns null
 * so that the WebView loads it from the network. interceptRequest supplies a lookup that opens
 * resource ids from the common cache directory. resolveResponse maps the URL to a resource id
 * through the cache and falls back to a bundled asset id. It then picks a MIME type from the file
 * extension and attaches permissive CORS headers.
 */
package com.netease.cloudmusic.core.webcache.res

import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.netease.cloudmusic.core.webcache.WebResCache
import java.io.InputStream

class WebResInterceptor(private val cache: WebResCache) {
    fun interceptRequest(url: String?): WebResourceResponse? {
        return url?.let {
            // Downloaded resources are opened from the common directory only.
            resolveResponse(it) { path ->
                cache.storage.openCommonStream(path)
            }
        }
    }

    // 先查离线包，再查 assets 中的兜底包，都没有则返回 null 走网络
    fun resolveResponse(url: String, block: (String) -> InputStream?): WebResourceResponse? {
        // Only a null path rejects the URL here; an empty path goes on to the lookup.
        val uri = Uri.parse(url)
        if (uri.path == null) {
            return null
        }
        var resId = cache.getResIdByUrl(url)
        var stream = if (resId == null) null else block(resId)?.let { it.apply { Log.i("WebResInterceptor", "url=$url 命中 离线包") } }
        // The default id is looked up only when no downloaded stream was opened, so a hit in the
        // offline package always wins.
        val defResId = if (stream != null) null else cache.getDefaultResId(url)
        if (defResId != null) {
            stream = cache.storage.openAssetStream(defResId)?.let { it.apply { Log.i("WebResInterceptor", "url=$url 命中 兜底包") } }
            resId = defResId
        }
        if (stream == null) {
            Log.i("WebResInterceptor", "url=$url  全都没有命中，走网络")
            return null
        }
        // The URL's extension is tried first, then the resource id's; for example, a URL ending in
        // app.js gives application/javascript. If neither gives a type, the opened stream is
        // closed before returning null.
        val mimeType = (getMimeType(url) ?: getMimeType(resId!!)) ?: run {
            stream.close()
            return null
        }
        // UTF-8 is passed as the encoding for every type, binary ones included.
        val resp = WebResourceResponse(mimeType, "UTF-8", stream)
        val headers = hashMapOf(
            "Access-Control-Allow-Origin" to "*",
            "Access-Control-Allow-Methods" to "*",
            "Access-Control-Expose-Headers" to "*"
        )
        // The responseHeaders setter exists only from API 21, so older devices get the response
        // without the CORS headers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resp.responseHeaders = headers
        }
        return resp
    }

    /**
     * Falls back to MIME_TYPES for extensions the platform table does not know.
     * getFileExtensionFromUrl removes any query or fragment first.
     */
    fun getMimeType(path: String): String? = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)) ?: MIME_TYPES[MimeTypeMap.getFileExtensionFromUrl(path)]

    companion object {
        private val MIME_TYPES = mapOf(
            "glb" to "model/gltf-binary",
            "js" to "application/javascript"
        )
    }
}
