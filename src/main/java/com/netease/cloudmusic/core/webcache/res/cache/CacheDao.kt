/*
 * Reads, upserts and deletes rows of the resource table and maps each row to a WebResInfo. Every
 * call takes the shared handle from WebCacheDatabase.getDatabase inside its try block, so a
 * failure to open is caught too. SQLite errors are printed and swallowed, so callers get null, an
 * empty list or set, or a silent no-op instead of an exception. deleteByAppId collects the
 * matching ids and deletes the rows inside one transaction, so the select and the delete see the
 * same rows.
 */
package com.netease.cloudmusic.core.webcache.res.cache

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.netease.cloudmusic.core.webcache.DatabaseDao
import com.netease.cloudmusic.core.webcache.WebCacheDatabase
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

class CacheDao(private val database: WebCacheDatabase): DatabaseDao() {

    /**
     * Gives the DatabaseDao base class the same shared handle.
     */
    override fun getDatabase(): SQLiteDatabase = database.getDatabase()

    fun getById(resId: String): WebResInfo? {
        return try {
            // Ids are unique, so at most one row matches. use closes the cursor even if mapping
            // the row throws.
            database.getDatabase().rawQuery("SELECT * FROM ${WebCacheDatabase.TABLE_NAME} WHERE ${WebCacheDatabase.COLUMN_RES_ID}=?", arrayOf(resId)).use {
                if (it.moveToNext()) {
                    cursorToInfo(it)
                } else {
                    null
                }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * An existing id has its whole row replaced, so every column is rewritten from resInfo,
     * including null values.
     */
    fun insertOrReplace(resInfo: WebResInfo) {
        try {
            val value = ContentValues().apply {
                put(WebCacheDatabase.COLUMN_RES_ID, resInfo.resID)
                put(WebCacheDatabase.COLUMN_RES_VERSION, resInfo.resVersion)
                put(WebCacheDatabase.COLUMN_FULL_URL, resInfo.fullUrl)
                put(WebCacheDatabase.COLUMN_MD5, resInfo.fullMd5)
                put(WebCacheDatabase.COLUMN_APP_ID, resInfo.appID)
                put(WebCacheDatabase.COLUMN_STATE, resInfo.state)
                // The Boolean is stored as 1 or 0, which matches the =1 filter in getPreloadList
                // and the check in cursorToInfo.
                put(WebCacheDatabase.COLUMN_IS_PRE_LOAD, resInfo.isNeedPreload)
            }
            database.getDatabase().insertWithOnConflict(
                WebCacheDatabase.TABLE_NAME,
                null,
                value,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds one placeholder per id and binds the ids as arguments; for example, {a, b} gives
     * res_id IN (?, ?).
     */
    fun deleteResources(resIds: Set<String>) {
        try {
            database.getDatabase().delete(
                WebCacheDatabase.TABLE_NAME,
                "${WebCacheDatabase.COLUMN_RES_ID} IN (${resIds.joinToString { "?" }})",
                resIds.toTypedArray()
            )
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }

    fun deleteAll() {
        try {
            // A null where clause removes every row.
            database.getDatabase().delete(WebCacheDatabase.TABLE_NAME, null, null)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * Rows read before an error stay in the list, so a failure partway through returns a partial
     * result.
     */
    fun getPreloadList(): List<WebResInfo> {
        val list = arrayListOf<WebResInfo>()
        try {
            database.getDatabase()
                .rawQuery("SELECT * FROM ${WebCacheDatabase.TABLE_NAME} WHERE ${WebCacheDatabase.COLUMN_IS_PRE_LOAD}=1", null)
                .use {
                    while (it.moveToNext()) {
                        list.add(cursorToInfo(it))
                    }
                }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return list
    }

    fun deleteByAppId(appId: String): Set<String> {
        val removeSet = hashSetOf<String>()
        try {
            database.getDatabase().let {
                it.beginTransaction()
                try {
                    it.rawQuery("SELECT ${WebCacheDatabase.COLUMN_RES_ID} FROM ${WebCacheDatabase.TABLE_NAME} WHERE ${WebCacheDatabase.COLUMN_APP_ID}=?", arrayOf(appId))
                        .use { c ->
                            while (c.moveToNext()) {
                                removeSet.add(c.getString(0))
                            }
                        }
                    it.delete(WebCacheDatabase.TABLE_NAME, "${WebCacheDatabase.COLUMN_APP_ID}=?", arrayOf(appId))
                    // Without this mark, endTransaction rolls back, so an exception from either
                    // statement leaves the rows in place.
                    it.setTransactionSuccessful()
                } finally {
                    it.endTransaction()
                }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return removeSet
    }

    /**
     * Every column is looked up by name, so the column order of SELECT * does not matter. The
     * preload flag is true only when the stored value is exactly 1.
     */
    fun cursorToInfo(cursor: Cursor): WebResInfo {
        return WebResInfo().apply {
            resID = cursor.getString(cursor.getColumnIndex(WebCacheDatabase.COLUMN_RES_ID))
            resVersion = cursor.getString(cursor.getColumnIndex(WebCacheDatabase.COLUMN_RES_VERSION))
            fullUrl = cursor.getString(cursor.getColumnIndex(WebCacheDatabase.COLUMN_FULL_URL))
            fullMd5 = cursor.getString(cursor.getColumnIndex(WebCacheDatabase.COLUMN_MD5))
            appID = cursor.getString(cursor.getColumnIndex(WebCacheDatabase.COLUMN_APP_ID))
            state = cursor.getInt(cursor.getColumnIndex(WebCacheDatabase.COLUMN_STATE))
            isNeedPreload = cursor.getInt(cursor.getColumnIndex(WebCacheDatabase.COLUMN_IS_PRE_LOAD)) == 1
        }
    }
}
