/*
 * Joins the package table, the files on disk and a map of URL prefixes. Every change goes through
 * save or deleteByAppId, which update the table and the in-memory set of ready ids together.
 * getResIdByUrl then answers only for packages in that set.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.database.sqlite.SQLiteException
import com.netease.cloudmusic.core.webcache.res.cache.CacheDao
import com.netease.cloudmusic.core.webcache.res.cache.FileStorage
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * The cache index (package rows over CacheDao, the ids of the unpacked packages) and the URL to
 * resource-path mapping. A mapped URL `<prefix>/<path>` names `<resId>/<path>`.
 */
class WebResCache(context: Context, basePath: String, private val urlResIdMap: Map<String, String>) {
    val dao = CacheDao(WebCacheDatabase(context))
    val storage = FileStorage(basePath)
    val resIdStore = ResIdStore()

    inner class ResIdStore {
        // Filled from the table on first access and changed afterwards only by update and remove;
        // getAllResIds hands out this live set, not a copy.
        private val ids: MutableSet<String> by lazy {
            ConcurrentHashMap.newKeySet<String>().apply { addAll(readReadyIds()) }
        }

        /** Ids of the packages unpacked under common/. */
        fun getAllResIds(): Set<String> = ids

        internal fun update(info: WebResInfo) {
            val id = info.resID ?: return
            // Any state other than ready removes the id, so a row reset to listed stops its URLs
            // from mapping.
            if (info.state == WebResInfo.STATE_READY) ids.add(id) else ids.remove(id)
        }

        internal fun remove(id: String) {
            ids.remove(id)
        }
    }

    private fun readReadyIds(): Set<String> {
        val set = hashSetOf<String>()
        try {
            dao.getDatabase().rawQuery(
                "SELECT ${WebCacheDatabase.COLUMN_RES_ID} FROM ${WebCacheDatabase.TABLE_NAME} WHERE ${WebCacheDatabase.COLUMN_STATE}=?",
                arrayOf(WebResInfo.STATE_READY.toString())
            ).use {
                while (it.moveToNext()) {
                    set.add(it.getString(0))
                }
            }
        } catch (e: SQLiteException) {
            // A failed read leaves the set empty until rows are saved again.
            e.printStackTrace()
        }
        return set
    }

    fun getResInfo(resId: String): WebResInfo? = dao.getById(resId)

    fun save(info: WebResInfo) {
        dao.insertOrReplace(info)
        resIdStore.update(info)
    }

    /**
     * Forgets every package of the app and deletes its files (the unpacked copies under common/
     * and the app's folder with the archives).
     */
    fun deleteByAppId(appId: String) {
        // Each removed row's id leaves the ready set and its unpacked files are deleted, before
        // the app folder goes.
        dao.deleteByAppId(appId).forEach {
            resIdStore.remove(it)
            storage.deleteCommonRes(it)
        }
        storage.deleteApp(appId)
    }

    /** The resource path of a mapped URL whose package is unpacked, else null. */
    fun getResIdByUrl(url: String): String? {
        // The id is the text before the first slash of the mapped path.
        return mapUrl(url)?.takeIf { resIdStore.getAllResIds().contains(it.substringBefore('/')) }
    }

    /** The resource path of a mapped URL in the package shipped under assets/webcache. */
    fun getDefaultResId(url: String): String? = mapUrl(url)

    private fun mapUrl(url: String): String? {
        val path = url.substringBefore('#').substringBefore('?')
        // The first prefix in the map's iteration order that matches wins.
        for ((prefix, resId) in urlResIdMap) {
            if (path.startsWith(prefix)) {
                // Example: prefix P for id pkg maps P/js/a.js?v=1#top to pkg/js/a.js; leading
                // slashes are trimmed, so P and P/ give the same result.
                return resId + "/" + path.substring(prefix.length).trimStart('/')
            }
        }
        return null
    }
}
