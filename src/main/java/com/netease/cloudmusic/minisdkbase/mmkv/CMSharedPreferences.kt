/*
 * Wraps one private SharedPreferences file behind typed getters and putters; init must run first,
 * since every access goes through the application it stores.
 */
package com.netease.cloudmusic.minisdkbase.mmkv

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.netease.cloudmusic.minisdkbase.config.SDKConfig

/**
 * The SDK's key-value store over the application's SharedPreferences. Every value is read and
 * written through one file; [getMainPreference] opens further named files.
 */
object CMSharedPreferences {

    private const val SP_NAME = "cloudmusic_mini_sdk"

    /**
     * Reading sp or calling getMainPreference before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: Application

    /**
     * Looked up on every access; the platform caches the instance per file name.
     */
    private val sp: SharedPreferences
        get() = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun init(app: Application, config: SDKConfig) {
        this.app = app
    }

    /**
     * Opens another file by name, in private mode, through the same application.
     */
    fun getMainPreference(name: String): SharedPreferences =
        app.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String): String? = sp.getString(key, null)

    fun getString(key: String, def: String?): String? = sp.getString(key, def)

    /**
     * A null value removes the key.
     */
    fun putString(key: String, value: String?) {
        if (value == null) {
            // Each write uses apply: memory updates at once, disk later, with no failure reported.
            sp.edit().remove(key).apply()
        } else {
            sp.edit().putString(key, value).apply()
        }
    }

    fun getInt(key: String, def: Int): Int = sp.getInt(key, def)

    fun putInt(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    fun getLong(key: String, def: Long): Long = sp.getLong(key, def)

    fun putLong(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    /**
     * Absent keys read as false.
     */
    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }
}
