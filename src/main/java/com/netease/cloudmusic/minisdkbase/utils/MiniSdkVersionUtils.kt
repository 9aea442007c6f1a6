/*
 * Reads the SDK version from the app's manifest meta-data and keeps it in memory after the first
 * non-blank read, so later calls skip the package manager.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * 小程序版本获取
 *
 */
object MiniSdkVersionUtils {
    /** app内的meta-data 里面的version Key */
    private const val KEY_META_DATA_VERSION: String =
        "com.netease.cloudmusic.miniplayer.version"
    /**
     * An empty string means not found yet; a missing meta-data entry leaves it empty, so the next
     * call queries the package manager again.
     */
    private var sdkVersion: String = ""

    /**
     * 小程序SDK 版本
     *
     * @param context Context
     * @return 小程序版本
     */
    fun getSdkVersion(context: Context): String {
        if (sdkVersion.isNotBlank()) {
            return sdkVersion
        }
        //这里把拿到的版本内容保存下
        sdkVersion = context.packageManager.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA
        ).metaData?.getString(KEY_META_DATA_VERSION) ?: ""
        return sdkVersion
    }
}
