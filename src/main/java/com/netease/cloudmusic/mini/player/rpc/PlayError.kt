/*
 * Pairs a numeric error code with an optional message. The constants group codes by source in
 * blocks of ten thousand: player, network, server and parameter. Specific causes sit just below
 * each block's base.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.minisdkbase.INoProguard

data class PlayError(
    val code: Int,
    val message: String?,
) : INoProguard
{

    companion object {
        // 播放器错误
        const val ERROR_PLAYER = -10000

        // URL 有效期过期
        const val ERROR_URL_EXPIRED = -10001

        // 网络错误
        const val ERROR_NETWORK = -20000

        // 移动网络播放
        const val ERROR_PLAY_IN_MOBILE = -20001

        // 流量用完
        const val ERROR_TRAFFIC_OVER = -20002

        // 服务端错误
        const val ERROR_SERVER = -30000

        // 参数错误，例如歌曲信息等
        const val ERROR_PARAM = -40000
    }
}
