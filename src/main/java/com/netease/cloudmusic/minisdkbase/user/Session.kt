/*
 * Keeps the current user profile in memory and mirrors it as JSON in CMSharedPreferences under
 * KEY_PROFILE, reloading it from there on first use. Both update methods replace the profile, save
 * it and then call each registered listener on the caller's thread. The is-VIP checks only test
 * whether a vipDetail entry of a type exists, while the expire-time methods return the first
 * matching entry's expireTime, with 0 meaning none. Which terminal VIP type applies is chosen from
 * the OS that OAuthConst.getDeviceInfo() reports.
 */
package com.netease.cloudmusic.minisdkbase.user

import com.google.gson.Gson
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.minisdkbase.config.DeviceOS
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.user.bean.Profile
import com.netease.cloudmusic.minisdkbase.user.bean.VipType
import com.netease.cloudmusic.minisdkbase.utils.MiniSDKLogUtils
import org.json.JSONException

object Session {
    private const val TAG = "Session"

    const val KEY_PROFILE = "userInfo"

    var profile: Profile? = null

    /**
     * Listeners are notified in registration order; add skips equal duplicates, and remove drops
     * every equal entry.
     */
    var list: MutableList<ProfileChangeListener> = mutableListOf()

    /**
     * Runs on first access to Session, so a profile saved in an earlier run is loaded before any
     * update; with nothing stored the profile stays null.
     */
    init {
        val userInfo = CMSharedPreferences.getString(KEY_PROFILE)
        if (userInfo != null) {
            profile = Gson().fromJson(userInfo, Profile::class.java)
        }
    }

    /**
     * Null clears both the profile and the stored JSON. Listeners run after the write, so a read
     * of KEY_PROFILE inside onChanged sees the new value.
     */
    fun updateProfile(profile: Profile?) {
        this.profile = profile
        CMSharedPreferences.putString(KEY_PROFILE, profile?.toJson())
        notifyProfileUpdate(profile)
    }

    /**
     * The profile is parsed from the same string that is stored, so memory and storage match. If
     * Gson throws on malformed JSON, nothing is stored and no listener is called.
     */
    fun updateProfileByJson(profileJson: String?) {
        this.profile = profileJson?.let {
            Gson().fromJson(profileJson, Profile::class.java)
        }
        CMSharedPreferences.putString(KEY_PROFILE, profileJson)
        notifyProfileUpdate(this.profile)
    }

    fun getUserId(): String? {
        return profile?.id
    }

    fun blackVipExpireTime(): Long {
        // A positive BLACK_VIP expiry wins, and a positive MUSIC_PACKAGE expiry is the fallback;
        // e.g. BLACK_VIP 0 and MUSIC_PACKAGE 5000 gives 5000. A missing profile or missing entries
        // give 0.
        val musicPackExpireTime = profile?.vipDetail?.firstOrNull { it.type == VipType.BLACK_VIP.type }?.expireTime ?: 0L
        if (musicPackExpireTime > 0) {
            return musicPackExpireTime
        }
        val musicPackageExpireTime =  profile?.vipDetail?.firstOrNull { it.type == VipType.MUSIC_PACKAGE.type }?.expireTime ?: 0L
        if (musicPackageExpireTime > 0) {
            return musicPackageExpireTime
        }
        return 0L
    }

    fun carVipExpireTime() = vipTypeExpireTime(VipType.IOT_CAR_VIP)

    @Throws(JSONException::class)
    fun expireTime(): Long {
        val terminalExpireTime = singleTerminalExpireTime()
        if (terminalExpireTime > 0) {
            return terminalExpireTime
        }
        val svipExpireTime = svipExpireTime()
        if (svipExpireTime > 0) {
            return svipExpireTime
        }
        return 0L
    }

    fun isBlackVip(): Boolean {
        // True when any MUSIC_PACKAGE or BLACK_VIP entry exists, whatever its expireTime. A null
        // profile or vipDetail makes the chain yield null, which counts as empty and gives false.
        val result = profile?.vipDetail?.filter {
            it.type == VipType.MUSIC_PACKAGE.type
                    || it.type == VipType.BLACK_VIP.type
        }.let { !it.isNullOrEmpty() }
        MiniSDKLogUtils.i(TAG, "isBlackVip = $result")
        return result
    }

    fun isCarVip() = isVipTypeVip(VipType.IOT_CAR_VIP)

    fun isSVip() = isVipTypeVip(VipType.S_VIP)

    @Throws(JSONException::class)
    fun isSingleTerminalVip(): Boolean {
        val os = OAuthConst.getDeviceInfo()?.os
        MiniSDKLogUtils.i(TAG, "isSingleTerminalVip os = $os")
        // The plain Android OS uses the black VIP check, and a null or unlisted OS gives false.
        val result = when (os) {
            DeviceOS.IOT_CAR_OS.os -> isCarVip()
            DeviceOS.IOT_WATCH_OS.os -> isWatchVip()
            DeviceOS.IOT_TV_OS.os -> isTvVip()
            DeviceOS.IOT_SOUND_BOX_OS.os -> isSoundBoxVip()
            DeviceOS.IOT_ANDROID_OS.os -> isBlackVip()
            else -> false
        }
        return result
    }

    fun isSoundBoxVip() = isVipTypeVip(VipType.IOT_SOUND_BOX_VIP)

    fun isTvVip() = isVipTypeVip(VipType.IOT_TV_VIP)

    @Throws(JSONException::class)
    fun isVip(): Boolean {
        // isSVip runs only when the terminal check is false, because || short-circuits.
        return isSingleTerminalVip() || isSVip()
    }

    fun isWatchVip() = isVipTypeVip(VipType.IOT_WATCH_VIP)

    private fun isVipTypeVip(vipType: VipType): Boolean {
        // Tests presence only, so an entry whose expireTime has passed still counts.
        val result = profile?.vipDetail?.filter { it.type == vipType.type }.let { !it.isNullOrEmpty() }
        MiniSDKLogUtils.i(TAG, "isVipTypeVip vipType = ${vipType.type}, result = $result")
        return result
    }

    private fun vipTypeExpireTime(vipType: VipType): Long {
        // Reads only the first entry of the type and turns zero or negative values into 0; e.g. -1
        // becomes 0.
        val date = profile?.vipDetail?.firstOrNull { it.type == vipType.type }?.expireTime ?: 0L
        val result = if (date > 0) date else 0L
        MiniSDKLogUtils.i(TAG, "vipTypeExpireTime vipType = ${vipType.type}, result = $result")
        return result
    }

    fun notifyProfileUpdate(profile: Profile?) {
        // Listeners must not add or remove listeners inside onChanged, because that changes the
        // list while this forEach iterates it.
        list.forEach {
            it.onChanged(profile)
        }
    }

    fun addProfileChangeListener(listener: ProfileChangeListener) {
        var contain = false
        // Matching uses ==, which is equals, so an already registered listener is not added again
        // and gets only one call per update.
        list.forEach {
            if (it == listener) {
                contain = true
                return@forEach
            }
        }
        if (!contain) {
            list.add(listener)
        }
    }

    fun removeProfileChangeListener(listener: ProfileChangeListener) {
        // remove through the iterator so the list is not modified while being iterated
        val iterator = list.iterator()
        // Removes every entry equal to the listener, not just the first; an unregistered listener
        // changes nothing.
        while (iterator.hasNext()) {
            if (iterator.next() == listener) {
                iterator.remove()
            }
        }
    }

    @Throws(JSONException::class)
    fun singleTerminalExpireTime(): Long {
        val os = OAuthConst.getDeviceInfo()?.os
        MiniSDKLogUtils.i(TAG, "singleTerminalExpireTime os = $os")
        // Uses the same OS mapping as isSingleTerminalVip and returns that type's expiry, or 0 for
        // a null or unlisted OS.
        val result = when (os) {
            DeviceOS.IOT_CAR_OS.os -> carVipExpireTime()
            DeviceOS.IOT_WATCH_OS.os -> watchVipExpireTime()
            DeviceOS.IOT_TV_OS.os -> tvVipExpireTime()
            DeviceOS.IOT_SOUND_BOX_OS.os -> soundBoxVipExpireTime()
            DeviceOS.IOT_ANDROID_OS.os -> blackVipExpireTime()
            else -> 0L
        }
        return result
    }

    fun soundBoxVipExpireTime() = vipTypeExpireTime(VipType.IOT_SOUND_BOX_VIP)

    fun svipExpireTime() = vipTypeExpireTime(VipType.S_VIP)

    fun tvVipExpireTime() = vipTypeExpireTime(VipType.IOT_TV_VIP)

    fun watchVipExpireTime() = vipTypeExpireTime(VipType.IOT_WATCH_VIP)
}
