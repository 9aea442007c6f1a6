/*
 * Names sub-codes that accompany a result code; 200 again marks success.
 */
package com.netease.cloudmusic.minisdkbase.network.const_

object SubCodeConst {
    /**
     * 子错误码
     */
    const val API_SUCCESS = 200
    const val API_RESOURCE_NOT_FOUND = 10007
}
