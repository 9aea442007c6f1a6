/*
 * Refreshes the access token, and says which request URLs need the check.
 */
package com.netease.cloudmusic.minisdkbase.network.interceptor

interface IAccessTokenRefreshHandler {
    fun onAccessTokenRefreshHandle()

    fun needCheckAccessTokenRefresh(url: String): Boolean
}
