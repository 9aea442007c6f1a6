/*
 * Holds the SDK's start-up settings, built through a fluent Builder whose setters each store one
 * value and return the builder for chaining. build() passes the builder to the private
 * constructor, which copies every value into the config once, so later builder changes do not
 * reach an already built config. Most settings are read-only after that; reBindPlayer,
 * cacheDirName and playStateCallback stay mutable on the config.
 */
package com.netease.cloudmusic.minisdkbase.config

import com.netease.cloudmusic.minisdkbase.init.InternalPlayStateCallback
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.mmkv.MultiProcessSp

/**
 * 初始化参数
 */
class SDKConfig private constructor(builder: Builder) {
    var reBindPlayer: Boolean = builder.reBindPlayer
    val appId: String = builder.appId
    val appSecret: String = builder.appSecret//认证密钥
    val rsaPriKey: String = builder.rsaPriKey//应用的私钥
    val clientType: String = builder.clientType
    /**
     * Null unless the builder was given a storage.
     */
    val localPersistentStorage: MultiProcessSp? = builder.localPersistentStorage
    val enablePlayer: Boolean = builder.enablePlayer
    val enableUi: Boolean = builder.enableUi
    val enablePlayerNativeLog: Boolean = builder.enablePlayerNativeLog
    val enableSdkLog: Boolean = builder.enableSdkLog
    var cacheDirName: String = builder.cacheDirName
    val cacheMaxSize:Long = builder.cacheMaxSize
    val ignoreAudioFocusChange:Boolean = builder.ignoreAudioFocusChange
    val sdkInitCallback: SDKInitCallback? = builder.sdkInitCallback
    val extInfo: String? = builder.extInfo



    /**
     * Not taken from the builder; it stays null until assigned on the config itself.
     */
    var playStateCallback: InternalPlayStateCallback? = null

    /**
     * Every field has a default, so build() succeeds even with no setter called: the strings start
     * empty, the enable flags and reBindPlayer true, ignoreAudioFocusChange false, cacheDirName
     * "miniPlayer" and cacheMaxSize -1.
     */
    class Builder {
        /**
         * Private setters force callers through the chaining methods below.
         */
        var appId: String = ""
            private set
        var appSecret: String = ""
            private set
        var rsaPriKey: String = ""
            private set
        var clientType: String = ""
            private set
        var localPersistentStorage: MultiProcessSp? = null
            private set
        var enablePlayer: Boolean = true
            private set

        var enableUi: Boolean = true
            private set

        var enablePlayerNativeLog: Boolean = true
            private set

        var enableSdkLog: Boolean = true
            private set

        var cacheDirName: String = "miniPlayer"
            private set

        var cacheMaxSize: Long = -1
            private set

        var ignoreAudioFocusChange: Boolean = false
            private set

        var extInfo: String? = null
            private set

        /**
         * Unlike the other fields, its setter is public, so it can be assigned directly as well as
         * through reBindPlayer().
         */
        var reBindPlayer: Boolean = true

        var sdkInitCallback:
            SDKInitCallback? = null
            private set


        fun appId(appId: String): Builder {
            this.appId = appId
            return this
        }

        fun appSecret(appSecret: String): Builder {
            this.appSecret = appSecret
            return this
        }

        fun rsaPriKey(rsaPriKey: String): Builder {
            this.rsaPriKey = rsaPriKey
            return this
        }

        fun clientType(clientType: String): Builder {
            this.clientType = clientType
            return this
        }

        fun localPersistentStorage(localPersistentStorage: MultiProcessSp): Builder {
            this.localPersistentStorage = localPersistentStorage
            return this
        }

        fun enablePlayer(enablePlayer: Boolean): Builder {
            this.enablePlayer = enablePlayer
            return this
        }

        fun enableUi(enableUi: Boolean): Builder {
            this.enableUi = enableUi
            return this
        }

        fun enablePlayerNativeLog(enablePlayerNativeLog: Boolean): Builder {
            this.enablePlayerNativeLog = enablePlayerNativeLog
            return this
        }

        fun enableSdkLog(enableSdkLog: Boolean): Builder {
            this.enableSdkLog = enableSdkLog
            return this
        }

        fun cacheDirName(cacheDirName: String): Builder {
            this.cacheDirName = cacheDirName
            return this
        }


        fun cacheMaxSize(cacheMaxSize:Long):Builder{
            this.cacheMaxSize = cacheMaxSize
            return this
        }

        fun ignoreAudioFocusChange(ignoreAudioFocusChange:Boolean):Builder{
            this.ignoreAudioFocusChange = ignoreAudioFocusChange
            return this
        }

        /**
         * The callback and extInfo setters take non-null values, so once set they cannot be reset
         * to null through the builder.
         */
        fun sdkInitCallback(sdkInitCallback: SDKInitCallback):Builder{
            this.sdkInitCallback = sdkInitCallback
            return this
        }

        fun extInfo(extInfo: String):Builder{
            this.extInfo = extInfo
            return this
        }

        fun reBindPlayer(reBindPlayer: Boolean): Builder {
            this.reBindPlayer = reBindPlayer
            return this
        }


        /**
         * Each call creates a new config from the builder's current values, so one builder can
         * yield several configs.
         */
        fun build(): SDKConfig {
            return SDKConfig(this)
        }
    }
}
