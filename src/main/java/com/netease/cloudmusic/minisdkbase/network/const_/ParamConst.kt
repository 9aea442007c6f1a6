/*
 * Holds request parameter key names: common keys for timestamp, signing, app id and business
 * content, then device-info keys.
 */
package com.netease.cloudmusic.minisdkbase.network.const_

class ParamConst {
    companion object {
        //通用参数
        const val TIMESTAMP = "timestamp"
        const val SIGN = "sign"
        const val SIGN_TYPE = "signType"
        const val APP_ID = "appId"
        const val BIZ_CONTENT = "bizContent"

        //DeviceInfo参数
        const val DEVICE_ID = "deviceId"
        const val MODEL = "model"
        const val BRAND = "brand"
        const val OS = "os"
        const val OS_VER = "osVer"
        const val DEVICE_TYPE="deviceType"
        const val DEVICE="device"
        const val CHANNEL="channel"
        const val APP_VER="appVer"
        const val CLIENT_IP="clientIp"

        //签名方式
        const val RSA_SHA256="RSA_SHA256"
    }
}
