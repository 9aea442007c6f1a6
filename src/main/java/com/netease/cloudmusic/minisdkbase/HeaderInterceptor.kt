/*
 * Rebuilds each outgoing request before passing it on: GET requests go through signUrlRequest and
 * POST requests through signFormRequest, both filling a builder copied from the original. Requests
 * with any other method proceed unchanged.
 */
package com.netease.cloudmusic.minisdkbase

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 网络header注入
 */
internal class HeaderInterceptor : Interceptor {
    companion object {
        const val HTTP_GET = "GET"
        const val HTTP_POST = "POST"
        const val USER_AGENT_HEADER = "User-Agent"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val newRequestBuilder = oldRequest.newBuilder()
        val method = oldRequest.method()
        if (method == HTTP_GET) {
            signUrlRequest(newRequestBuilder, oldRequest)
        } else if (method == HTTP_POST) {
            signFormRequest(newRequestBuilder, oldRequest)
        }
        return chain.proceed(newRequestBuilder.build())
    }
}
