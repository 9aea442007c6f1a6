/*
 * Holds the download client's timeout; Builder always gives 30 000 ms.
 */
package com.netease.cloudmusic.core.load

/**
 * Settings of the download engine the web-resource loader uses.
 */
class LoadConfig private constructor(val timeoutMillis: Long) {
    class Builder {
        fun build() = LoadConfig(30_000L)
    }
}
