/*
 * Keeps cookies per host in memory only; both methods synchronize on the object.
 */
package com.netease.cloudmusic.minisdkbase.network.config

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies the server sets, in memory, per host.
 */
object CMCookieStore : CookieJar {
    private val cookies = HashMap<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val stored = this.cookies.getOrPut(url.host()) { mutableListOf() }
        // A new cookie replaces stored ones of the same name: stored a=1,b=2 plus incoming a=3
        // gives b=2,a=3.
        cookies.forEach { cookie -> stored.removeAll { it.name() == cookie.name() } }
        stored.addAll(cookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val stored = cookies[url.host()] ?: return emptyList()
        // Expired cookies are pruned from storage here, then the rest are filtered by domain, path
        // and secure flag.
        stored.removeAll { it.expiresAt() < System.currentTimeMillis() }
        return stored.filter { it.matches(url) }
    }
}
