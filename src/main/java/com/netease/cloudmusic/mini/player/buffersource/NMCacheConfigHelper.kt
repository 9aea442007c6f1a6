/*
 * Wraps cache queries on NMVirtualFileManager. Single-id requests are sent as a one-element JSON
 * array string through CacheInfo or Delete, and results are logged. Returned JSON is parsed from
 * its "caches" array into NMCacheFile records, and hasCachedFile reduces those records to one
 * Boolean. Parsing stops at the first JSON error and keeps the entries read so far.
 */
package com.netease.cloudmusic.mini.player.buffersource

import com.netease.cloudmusic.mini.player.PlayerLog
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NMCacheConfigHelper {
    private const val TAG = "NMCacheConfigHelper"
    /**
     * An id with exactly three underscore-separated parts is read as musicId, musicBitrate and
     * musicMD5. For example, "123_320000_abc" gives 123, 320000 and "abc". Any other part count
     * gives 0, 0 and "".
     */
    data class NMCacheFile(val id: String, val cached: Boolean,
                           val size: Int = 0, val t_size: Long = 0,
                           val cd_size: Long = 0, val t_read: Long = 0) : Serializable {
        val musicBitrate: Int
            get() {
                return if (id.split("_").size == 3)
                    // A part that is not numeric also yields 0.
                    id.split("_")[1].toIntOrNull() ?: 0
                else 0
            }

        val musicId: Long
            get() {
                return if (id.split("_").size == 3)
                    id.split("_")[0].toLongOrNull() ?: 0
                else 0
            }

        val musicMD5: String
            get() {
                return if (id.split("_").size == 3)
                    id.split("_")[2] ?: ""
                else ""
            }
    }
    /**
     * True when at least one parsed entry is marked cached. Empty or invalid JSON gives false.
     */
    fun hasCachedFile(cacheInfo: String): Boolean {
        return parseCacheFiles(cacheInfo).any { it.cached }
    }

    /**
     * "id" is required and getString throws when it is missing. "cached", "cd_size" and "t_read"
     * default to false, 0 and 0.
     */
    fun parseCacheFiles(cacheInfo: String): List<NMCacheFile> {
        val result = mutableListOf<NMCacheFile>()
        try {
            val caches = JSONObject(cacheInfo).getJSONArray("caches")
            for (index in 0 until caches.length()) {
                val file = caches.getJSONObject(index)
                val id = file.getString("id")
                val cached = file.optBoolean("cached", false)
                val cd_size = file.optLong("cd_size", 0)
                val t_read = file.optLong("t_read", 0)
                // size and t_size are not read from the JSON, so they stay at their default of 0.
                result.add(NMCacheFile(id, cached, cd_size = cd_size, t_read = t_read))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    fun getCacheFiles(fileManager: NMVirtualFileManager, id: String,
                      matchType: Int = 1): List<NMCacheFile> {
        val cacheInfoJsonStr = getCacheInfo(fileManager, id, matchType)
        return parseCacheFiles(cacheInfoJsonStr)
    }

    /**
     * Wraps the single id as a JSON array string, for example ["abc"]. matchType defaults to 1 and
     * is passed through unchanged.
     */
    fun getCacheInfo(fileManager: NMVirtualFileManager, id: String, matchType: Int = 1): String {
        val idJsArray = JSONArray().apply {
            put(id)
        }
        val cacheInfo = fileManager.CacheInfo(idJsArray.toString(), matchType)
        PlayerLog.logNormal(TAG, ">>> getCacheInfo ${idJsArray} ${cacheInfo}")
        return cacheInfo
    }

    fun getCacheComplete(fileManager: NMVirtualFileManager, id: String, matchType: Int = 1): Boolean {
        return hasCachedFile(getCacheInfo(fileManager, id, matchType))
    }

    fun getAllCacheFiles(fileManager: NMVirtualFileManager): List<NMCacheFile> {
        val allCacheInfo = fileManager.AllCacheInfo(true)
        return parseCacheFiles(allCacheInfo)
    }

    fun deleteCacheInfo(fileManager: NMVirtualFileManager, id: String, matchType: Int = 1) {
        val deleteJsArray = JSONArray()
        deleteJsArray.put(id)
        // The delete result is only logged, not returned.
        val deleteRet = fileManager.Delete(deleteJsArray.toString(), matchType)
        PlayerLog.logNormal(TAG, ">>> deleteCacheInfo ${deleteJsArray} ${deleteRet}")
    }
}
