/*
 * A snapshot of device fields made through Builder: build copies the builder's current values, so
 * later builder calls do not change a built DeviceInfo. toJson and toString render the same JSON
 * object.
 */
package com.netease.cloudmusic.minisdkbase.config

import org.json.JSONObject

/**
 * The device the SDK runs on, sent as the `device` parameter of every request.
 */
class DeviceInfo private constructor(builder: Builder) {
    /**
     * Each field is copied once from the builder at construction.
     */
    val channel: String? = builder.channel
    val deviceId: String? = builder.deviceId
    val deviceType: String? = builder.deviceType
    val appVer: String? = builder.appVer
    val os: String? = builder.os
    var osVer: String? = builder.osVer
    val brand: String? = builder.brand
    val model: String? = builder.model
    val clientIp: String? = builder.clientIp

    /**
     * Writes all nine keys, with "" for a missing value, so that every key reads back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("channel", channel ?: "")
        .put("deviceId", deviceId ?: "")
        .put("deviceType", deviceType ?: "")
        .put("appVer", appVer ?: "")
        .put("os", os ?: "")
        .put("osVer", osVer ?: "")
        .put("brand", brand ?: "")
        .put("model", model ?: "")
        .put("clientIp", clientIp ?: "")

    /**
     * Renders compact JSON text; a builder given only os("Android") yields nine keys, eight of
     * them empty strings.
     */
    override fun toString(): String = toJson().toString()

    /**
     * Collects values through chainable setters; its properties can be read but are set only
     * through those methods.
     */
    class Builder {
        var channel: String? = null
            private set
        var deviceId: String? = null
            private set
        var deviceType: String? = null
            private set
        var appVer: String? = null
            private set
        var os: String? = null
            private set
        var osVer: String? = null
            private set
        var brand: String? = null
            private set
        var model: String? = null
            private set
        var clientIp: String? = null
            private set

        // Each setter stores its argument, null included, and returns this builder so calls chain;
        // a second call overwrites the first.
        fun channel(channel: String?): Builder = apply { this.channel = channel }

        fun deviceId(deviceId: String?): Builder = apply { this.deviceId = deviceId }

        fun deviceType(deviceType: String?): Builder = apply { this.deviceType = deviceType }

        fun appVer(appVer: String?): Builder = apply { this.appVer = appVer }

        fun os(os: String?): Builder = apply { this.os = os }

        fun osVer(osVer: String?): Builder = apply { this.osVer = osVer }

        fun brand(brand: String?): Builder = apply { this.brand = brand }

        fun model(model: String?): Builder = apply { this.model = model }

        fun clientIp(clientIp: String?): Builder = apply { this.clientIp = clientIp }

        // Copies the current values; the builder stays usable for further builds.
        fun build(): DeviceInfo = DeviceInfo(this)
    }
}
