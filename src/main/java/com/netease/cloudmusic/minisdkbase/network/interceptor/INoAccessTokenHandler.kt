/*
 * Handles the case of having no access token.
 */
package com.netease.cloudmusic.minisdkbase.network.interceptor

interface INoAccessTokenHandler {
    fun onNoAccessTokenHandle()
}
