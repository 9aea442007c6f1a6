package com.netease.cloudmusic.minisdkbase.player.common

/**
 * 资源类型：普通音乐、播客
 */
enum class ResourceType {
    /**
     * 普通音乐
     */
    MUSIC,

    /**
     * 播客
     */
    PROGRAM
}
