/*
 * Data holder for an entry log record: resource type, play type, login state, action type and
 * resource id. The allowed values are kept as companion constants. Only resourcetype is read-only;
 * the other fields can be changed after construction.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

data class EnterLogEntity(
    // resourcetype 使用固定值"song"
    val resourcetype: String,
    // 播放类型 使用ENTER_PLAY_TYPE常量值
    var playtype: String,
    // 登录状态 使用ENTER_LOGIN_TYPE常量值
    var logintype: Int,
    // 操作类型 使用ENTER_ACTION_TYPE常量值
    var actiontype: String,
    // 资源id
    var resourceid: String,
){
    companion object {
        const val ENTER_RESOURCE_TYPE_SONG = "song"

        const val ENTER_PLAY_TYPE_PLAY = "play"
        const val ENTER_PLAY_TYPE_PAUSE = "pause"

        // 已登录
        const val ENTER_LOGIN_TYPE_LOGGING = 1
        // 未登录
        const val ENTER_LOGIN_TYPE_UN_LOGGING = 0

        // 曝光
        const val ENTER_ACTION_TYPE_IMPRESS = "impress"
        // 点击
        const val ENTER_ACTION_TYPE_CLICK = "click"
    }
}
