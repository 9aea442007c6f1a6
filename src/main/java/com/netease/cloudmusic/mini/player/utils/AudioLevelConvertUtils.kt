/*
 * Turns a named quality level into a fixed bitrate, and falls back to the caller's bitrate for a
 * null, empty or unknown name. For example, "exhigh" gives 320000, and "foo" with 192000 gives
 * 192000.
 */
package com.netease.cloudmusic.mini.player.utils

object AudioLevelConvertUtils {
    fun convertLevelToBitrate(level: String?, bitrate: Int): Int {
        return when {
            level.isNullOrEmpty() -> bitrate
            else -> when (level) {
                "standard" -> 128000 // 标准
                "exhigh" -> 320000   // 极高
                "lossless" -> 999000 // 无损
                "hires" -> 1999000   // Hi-Res
                "sky" -> 4099000
                "jyeffect" -> 3999000
                "jymaster" -> 4999000
                "dolby" -> 2999000   // 杜比
                else -> bitrate
            }
        }
    }

}
