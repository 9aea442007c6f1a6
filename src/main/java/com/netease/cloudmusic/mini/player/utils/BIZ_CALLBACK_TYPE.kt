/*
 * Source-only annotation whose companion lists the allowed callback type strings.
 */
package com.netease.cloudmusic.mini.player.utils

/**
 * 定义从业务侧的监听回调的类型信息
 */
@Retention(AnnotationRetention.SOURCE)
annotation class BIZ_CALLBACK_TYPE {
    companion object {
        const val AIDJ = "AIDJ"
    }

}
