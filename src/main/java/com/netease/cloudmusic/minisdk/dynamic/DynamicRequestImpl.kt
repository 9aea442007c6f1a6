package com.netease.cloudmusic.minisdk.dynamic

import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class DynamicRequestImpl {

    private val api = CMRetrofit.retrofit.create(DynamicRequestApi::class.java)

    /**
     * Returns at once and invokes the callback once on an IO thread. It passes the body text, or
     * null for an unknown method, a missing body or a failed request.
     */
    fun dynamicRequest(method: String, url: String, paramsJson: JSONObject, callback: (String?) -> Unit) {
        val params = HashMap<String, Any>()
        // Copies top-level keys only, so nested JSONObject or JSONArray values are passed as they
        // are.
        paramsJson.keys().forEach {
            params[it] = paramsJson[it]
        }
        MiniPlayerSDK.sdkScope.launch(Dispatchers.IO) {
            val data = try {
                val response = when (method) {
                    METHOD_GET -> api.dynamicGet(url, params).execute()
                    METHOD_POST -> api.dynamicPost(url, params).execute()
                    else -> null
                }
                response?.body()?.string()
            } catch (e: Throwable) {
                null
            }
            callback(data)
        }
    }

    companion object {

        const val TAG = "DynamicRequestImpl"

        const val METHOD_GET = "GET"
        const val METHOD_POST = "POST"

        val instance by lazy { DynamicRequestImpl() }

    }
}
