/*
 * The first call creates the manager, and every later call returns that instance and ignores its
 * arguments. @Synchronized keeps two threads from creating two. cacheMaxSize 512 becomes 536870912
 * bytes, and any negative value becomes -1. fileManager stays null until the first call.
 */
package com.netease.cloudmusic.mini.player.buffersource

import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager

/**
 * Holds the one audio cache of the play process.
 */
object NMCacheFileManagerHelper {

    var fileManager: NMVirtualFileManager? = null
        private set

    /**
     * @param cacheDirName the cache folder, an absolute path once the SDK is set up
     * @param cacheMaxSize the most the cache keeps, in MB; -1 keeps everything
     */
    @Synchronized
    fun getAudioFileManager(cacheDirName: String, cacheMaxSize: Long): NMVirtualFileManager =
        fileManager ?: NMVirtualFileManager(cacheDirName, if (cacheMaxSize < 0) -1 else cacheMaxSize * 1024 * 1024)
            .also { fileManager = it }
}
