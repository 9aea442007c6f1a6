package com.netease.cloudmusic.minisdkbase.user.bean

/**
 * Match on type, not ordinal: the codes are not sequential, and 15 is declared before 13.
 */
enum class VipType(val type: Int) {

    /**
     * 音乐包
     */
    MUSIC_PACKAGE(type = 1),

    /**
     * 黑胶VIP
     */
    BLACK_VIP(type = 6),

    /**
     * 关联类型黑胶VIP用户
     */
    S_VIP(type = 15),

    /**
     * IoT 车载Vip
     */
    IOT_CAR_VIP(type = 13),

    /**
     * IoT 手表Vip
     */
    IOT_WATCH_VIP(type = 16),

    /**
     * IoT 电视Vip
     */
    IOT_TV_VIP(type = 17),

    /**
     * IoT 音箱Vip
     */
    IOT_SOUND_BOX_VIP(type = 18)
}
