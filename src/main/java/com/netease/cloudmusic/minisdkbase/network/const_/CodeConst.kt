/*
 * Names the top-level result codes an API response can carry, with 200 for success.
 */
package com.netease.cloudmusic.minisdkbase.network.const_

object CodeConst {
    /**
     * 返回码
     */
    const val API_SUCCESS = 200
    const val API_ACCESS_TOKEN_OVERDUE = 1406

    const val API_GRANT_CODE_ERROR = 1407

    const val API_ACCESS_TOKEN_LOSE_EFFICACY = 1408
}
