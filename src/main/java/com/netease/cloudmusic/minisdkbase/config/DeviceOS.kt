/*
 * Lists the device kinds the SDK distinguishes, each paired with the short os string held in its
 * os property.
 */
package com.netease.cloudmusic.minisdkbase.config

enum class DeviceOS(val os: String) {
    /**
     * Android手机
     */
    IOT_ANDROID_OS("android"),
    
    /**
     * 车载设备
     */
    IOT_CAR_OS("andrcar"),
    
    /**
     * 手表
     */
    IOT_WATCH_OS("andrwatch"),
    
    /**
     * 智能电视
     */
    IOT_TV_OS("andrtv"),
    
    /**
     * 音箱
     */
    IOT_SOUND_BOX_OS("soundbox")
}
