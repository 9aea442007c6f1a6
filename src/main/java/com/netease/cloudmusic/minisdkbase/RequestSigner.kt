/*
 * Signs outgoing OkHttp requests. The caller's query or form parameters are packed into a JSON
 * bizContent string. Common parameters (appId, signType, timestamp, bizContent, device and an
 * optional accessToken) are then appended, and SignUtils signs a map of the resulting parameters.
 * The sign is computed after the common parameters are added and is appended last, so it is never
 * part of the signed map.
 */
package com.netease.cloudmusic.minisdkbase

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.oauth.SignUtils
import org.json.JSONObject

// 将原有 query 参数打包为 bizContent，补充公共参数后签名
internal fun signUrlRequest(requestBuilder: Request.Builder, request: Request) {
    val urlBuilder = request.url().newBuilder()
    // Snapshot of the untouched URL, read before common parameters are added, so bizContent holds
    // only the caller's own parameters.
    val url = urlBuilder.build()
    val jsonObject = JSONObject()
    for (i in 0 until url.querySize()) {
        jsonObject.put(url.queryParameterName(i), url.queryParameterValue(i))
    }
    val bizContent: String = jsonObject.toString()
    // The original query parameters stay in the URL, so the signed map covers them as well as the
    // common ones.
    urlBuilder.addCommonFormParams(bizContent)
    val newUrl = urlBuilder.build()
    // As in bizContent, a repeated name keeps its last value.
    val paramsMap = (0 until newUrl.querySize()).associate { index ->
        Pair(newUrl.queryParameterName(index), newUrl.queryParameterValue(index))
    }
    urlBuilder.addQueryParameter("sign", SignUtils.sign(paramsMap))
    requestBuilder.url(urlBuilder.build())
}

// 将原有表单参数打包为 bizContent，补充公共参数后签名
internal fun signFormRequest(requestBuilder: Request.Builder, request: Request) {
    // Starts an empty body, so unlike the URL path the original fields survive only inside
    // bizContent.
    val formBuilder = FormBody.Builder()
    //将之前的参数放进json中，做为biz_content
    val formBody = request.body() as? FormBody
    val jsonObject = JSONObject()
    // A missing or non-form body leaves the JSON empty, so bizContent is "{}".
    if (formBody != null) {
        for (i in 0 until formBody.size()) {
            jsonObject.put(formBody.name(i), formBody.value(i))
        }
    }
    val bizContent: String = jsonObject.toString()
    formBuilder.addCommonFormParams(bizContent)
    val paramsMap: Map<String, String> = LinkedHashMap<String, String>().run {
        val newForm = formBuilder.build()
        for (i in 0 until newForm.size()) {
            val name = newForm.name(i)
            val value = newForm.value(i)
            put(name, value)
        }
        this
    }
    formBuilder.add("sign", SignUtils.sign(paramsMap))
    requestBuilder.post(formBuilder.build())
}

internal fun HttpUrl.Builder.addCommonFormParams(bizContent: String) {
    addEncodedQueryParameter("appId", OAuthConst.getAppId())
    addEncodedQueryParameter("signType", "RSA_SHA256")
    addEncodedQueryParameter("timestamp", System.currentTimeMillis().toString())
    addEncodedQueryParameter("bizContent", bizContent)
    addEncodedQueryParameter("device", CMSharedPreferences.getString("sp_key_device_info"))
    // accessToken is sent only when it is stored and not blank; a null or blank value omits the
    // parameter entirely.
    CMSharedPreferences.getString("accessToken")?.let {
        if(!it.isNullOrBlank()) {
            addEncodedQueryParameter("accessToken", it)
        }
    }
}

internal fun FormBody.Builder.addCommonFormParams(bizContent: String) {
    addEncoded("appId", OAuthConst.getAppId())
    addEncoded("signType", "RSA_SHA256")
    addEncoded("timestamp", System.currentTimeMillis().toString())
    addEncoded("bizContent", bizContent)
    addEncoded("device", CMSharedPreferences.getString("sp_key_device_info"))
    CMSharedPreferences.getString("accessToken")?.let {
        if(!it.isNullOrBlank()) {
            addEncoded("accessToken", it)
        }
    }
}
