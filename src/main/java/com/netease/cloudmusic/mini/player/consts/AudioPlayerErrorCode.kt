/*
 * Integer error codes for audio playback, grouped in one nested object. Failure categories use
 * small positive codes in steps of ten, player operations use codes from 1000 up, and dropped
 * media and audition limits use negative codes.
 */
package com.netease.cloudmusic.mini.player.consts

object AudioPlayerErrorCode {

    object PLAY_ERROR_CODE {
        // 没有错误
        const val NO_ERROR = 0

        // 未指定错误
        const val ERROR_GENERIC = 10

        // 网络相关错误
        const val ERROR_NETWORK = 20

        // 文件读取相关错误
        const val ERROR_IO = 30

        // 解码相关错误
        const val ERROR_DECODE = 40

        const val ERROR_SONG_UNAVAILABLE = 45

        const val ERROR_SONG_EXPIRED = 46

        // 服务器相关错误
        const val ERROR_SERVER = 50

        const val ERROR_SERVER_BUSY = 51

        // 认证相关错误
        const val ERROR_AUTH = 60

        const val ERROR_PERMISSION = 61

        // 播放器内部异常
        const val ERROR_PLAYER_INTERNAL = 70

        const val ERROR_UNSUPPORTED = 80

        /**
         * Each operation code is this base plus a multiple of ten, so PREPARE is 1010 and STOP is
         * 1060.
         */
        const val ERROR_PLAYER_START = 1000
        const val ERROR_PLAYER_PREPARE = ERROR_PLAYER_START + 10
        const val ERROR_PLAYER_SEEK = ERROR_PLAYER_START + 20
        const val ERROR_PLAYER_RELEASE = ERROR_PLAYER_START + 30
        const val ERROR_PLAYER_PAUSE = ERROR_PLAYER_START + 40
        const val ERROR_PLAYER_RESUME = ERROR_PLAYER_START + 50
        const val ERROR_PLAYER_STOP = ERROR_PLAYER_START + 60

        const val ERROR_MEDIA_DROPPED = -1004

        // 试听限制
        // 总数达到了上限
        const val ERROR_SONG_LIMIT_REACHED = -2000
        // 单曲试听达到了上限
        const val ERROR_ONE_SONG_LIMIT = -2001
    }

}
