/*
 * Logs each call at growing detail: BASIC gives the request and response lines with time, HEADERS
 * adds headers, BODY adds both bodies.
 */
package com.netease.cloudmusic.minisdkbase.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import java.util.concurrent.TimeUnit

/**
 * Logs each request and its response through [HttpLogger] at the chosen [Level].
 */
class HttpLoggingInterceptor : Interceptor {

    enum class Level { NONE, BASIC, HEADERS, BODY }

    @Volatile
    private var level = Level.NONE

    fun setLevel(level: Level) {
        this.level = level
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (level == Level.NONE) {
            return chain.proceed(request)
        }
        HttpLogger.debug("--> ${request.method()} ${request.url()}")
        // Enum order NONE < BASIC < HEADERS < BODY makes this true for HEADERS and BODY.
        if (level >= Level.HEADERS) {
            HttpLogger.debug(request.headers().toString())
        }
        if (level == Level.BODY) {
            request.body()?.let { body ->
                val buffer = Buffer()
                // The whole request body is copied into memory just to print it as UTF-8.
                body.writeTo(buffer)
                HttpLogger.debug(buffer.readUtf8())
            }
        }
        val start = System.nanoTime()
        val response = chain.proceed(request)
        // Covers the rest of the chain and the network, not the logging above.
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        HttpLogger.debug("<-- ${response.code()} ${response.request().url()} (${tookMs}ms)")
        if (level >= Level.HEADERS) {
            HttpLogger.debug(response.headers().toString())
        }
        if (level == Level.BODY) {
            // peekBody copies without consuming, so the caller still reads the full body;
            // Long.MAX_VALUE copies all of it.
            HttpLogger.debug(response.peekBody(Long.MAX_VALUE).string())
        }
        return response
    }
}
