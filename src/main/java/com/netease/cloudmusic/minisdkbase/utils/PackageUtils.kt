/*
 * Reports whether the package com.netease.cloudmusic is installed, using the attached application
 * Context.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.content.pm.PackageManager

object PackageUtils {

    //检测云音乐app是否安装
    fun isCloudMusicInstalled(): Boolean = try {
        // A null Context makes the comparison null != null, so the result is false, as it is when
        // the package is not found.
        MiniSDKContext.appContext?.packageManager?.getPackageInfo(
            "com.netease.cloudmusic",
            0
        ) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
