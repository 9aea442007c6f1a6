/*
 * Holds SDK error texts and reads OAuth credentials from the SDK config. It also stores device
 * info as JSON in preferences and reads it back. Results come back as Triple(success, code,
 * message), with code 0 and an empty message on success. getDeviceInfo returns null until
 * initDeviceInfo has stored a value.
 */
package com.netease.cloudmusic.minisdkbase.oauth

import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKContext

import org.json.JSONObject

object OAuthConst {
    const val ERROR_MSG_UN_SUPPORT_DEVICE = "MiniPlayer need android os not lower than 6.0"

    const val ERROR_MSG_UN_SUPPORT_PLAY_COMMAND = "UnSupport play command!"

    const val ERROR_CODE_APP_INFO_NULL = "APP_INFO_NULL"

    const val ERROR_CODE_DEVICE_INFO_NULL = "DEVICE_INFO_NULL"

    private const val ERROR_MSG_APP_INFO_NULL = "AppId，appSecret and priKey could not be null or empty!"

    private const val ERROR_MSG_DEVICE_INFO_NULL = "DeviceInfo could not be null!"

    const val SP_KEY_DEVICE_INFO = "sp_key_device_info"

    /**
     * Passes only if appId, appSecret, the private key and the client type all contain
     * non-whitespace text; otherwise it returns code 1002.
     */
    fun checkOAuthConfig(): Triple<Boolean, Int, String> {
        return when {
            getAppId().isNotBlank() &&
                    getAppSecret().isNotBlank() &&
                    getPriKey().isNotBlank() &&
                    getClientType().isNotBlank()
            -> {
                Triple(true, 0, "")
            }
            else -> {
                Triple(false, 1002, ERROR_MSG_APP_INFO_NULL)
            }
        }
    }

    fun getAppId(): String {
        return MiniSDKContext.sdkConfig.appId
    }

    fun getAppSecret(): String {
        return MiniSDKContext.sdkConfig.appSecret
    }

    fun getClientType(): String {
        return MiniSDKContext.sdkConfig.clientType
    }

    fun getDeviceInfo(): DeviceInfo? {
        val deviceInfoString = CMSharedPreferences.getString(SP_KEY_DEVICE_INFO)
        if (deviceInfoString.isNullOrEmpty()) {
            return null
        }
        // JSONObject.getString throws if any key is missing, so the stored JSON must hold all nine
        // fields, including osVer, which is set after build.
        val deviceInfoJson = JSONObject(deviceInfoString)
        return DeviceInfo.Builder()
            .channel(deviceInfoJson.getString("channel"))
            .deviceId(deviceInfoJson.getString("deviceId"))
            .deviceType(deviceInfoJson.getString("deviceType"))
            .appVer(deviceInfoJson.getString("appVer"))
            .os(deviceInfoJson.getString("os"))
            .brand(deviceInfoJson.getString("brand"))
            .model(deviceInfoJson.getString("model"))
            .clientIp(deviceInfoJson.getString("clientIp"))
            .build().also {
                it.osVer = deviceInfoJson.getString("osVer")
            }
    }

    fun getPriKey(): String {
        return MiniSDKContext.sdkConfig.rsaPriKey
    }

    /**
     * A null argument leaves any earlier stored device info untouched and returns code 1001;
     * otherwise the JSON form overwrites the previous entry.
     */
    fun initDeviceInfo(deviceInfo: DeviceInfo?): Triple<Boolean, Int, String> {
        return when(deviceInfo) {
            null -> {
                Triple(false, 1001, ERROR_MSG_DEVICE_INFO_NULL)
            }
            else -> {
                val deviceInfoJson = deviceInfo.toJson()
                CMSharedPreferences.putString(SP_KEY_DEVICE_INFO, deviceInfoJson.toString())
                Triple(true, 0, "")
            }
        }
    }
}
