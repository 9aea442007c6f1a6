/*
 * Receives the outcome of one package load: its ready row or an error code.
 */
package com.netease.cloudmusic.core.webcache

import com.netease.cloudmusic.core.webcache.vo.WebResInfo

/**
 * Told once per loadRes call, on the loader's worker thread.
 */
interface LoadResListener {
    fun onSuccess(resInfo: WebResInfo)

    /**
     * @param code one of the WebResLoader.ERROR_* codes
     */
    fun onFailure(code: Int)
}
