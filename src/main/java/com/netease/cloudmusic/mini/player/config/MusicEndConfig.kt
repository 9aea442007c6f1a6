/*
 * Serializable settings object with one mutable flag that starts false; the fixed serialVersionUID
 * keeps its serialized form stable.
 */
package com.netease.cloudmusic.mini.player.config

import java.io.Serializable

/**
 *
 *
 * @Description : 音乐结束时策略
 */
class MusicEndConfig : Serializable {
    /**
     * 是否用户手动触发
     */
    var byUserSelf = false

    companion object {
        private const val serialVersionUID = -90000080L
    }
}
