/*
 * Keeps one shared, writable SQLite handle for the web resource cache, whose single table holds
 * one row per resource id with its version, MD5, download URL, app id, state and preload flag.
 * getDatabase hands back the cached handle while it is still open, and otherwise reopens it
 * through openWritableDatabase. That method retries lock and disk-full errors for a bounded time
 * before failing. onCreate builds the table from CREATE_TABLE_SQL at schema version 1.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock

class WebCacheDatabase(context: Context) : SQLiteOpenHelper(context, "web_cache_info.db", null, 1) {
    /**
     * The last handle that was opened. It is only read or replaced inside the synchronized
     * getDatabase, so all callers share one connection.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Synchronized so that two threads finding the handle closed cannot both open a new one at the
     * same time.
     */
    @Synchronized
    fun getDatabase(): SQLiteDatabase {
        database
            ?.let {
                if (it.isOpen) {
                    return it
                }
            }
        // Reached on the first call, or after the cached handle was closed, and can block for
        // about 10 seconds inside the retry loop.
        database = openWritableDatabase()
        return database!!
    }

    // 数据库被锁或磁盘已满时，在 10 秒内每 200ms 重试一次
    private fun openWritableDatabase(): SQLiteDatabase {
        // Uptime excludes deep sleep, so only awake time counts toward the 10000 ms window. A lock
        // that never clears gives about 50 attempts (10000 / 200) before the wrapped exception is
        // thrown.
        val start = SystemClock.uptimeMillis()
        while (true) {
            try {
                return this.writableDatabase
            } catch (e: SQLiteException) {
                if (isLockedError(e) || e is SQLiteFullException) {
                    if (SystemClock.uptimeMillis() - start < 10000) {
                        SystemClock.sleep(200)
                        continue
                    }
                }
                // Any other SQLiteException, or a retriable one once the window has run out, is
                // rethrown with the database name and keeps the original as its cause.
                throw SQLiteException(String.format("Get writable database %s failed", databaseName), e)
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Counts an error as a lock if it is a SQLiteDatabaseLockedException, has one as its cause, or
     * has a message containing lock.
     */
    private fun isLockedError(err: SQLiteException): Boolean {
        return (err is SQLiteDatabaseLockedException || (err.cause is SQLiteDatabaseLockedException)
                || err.message?.contains("lock") == true)
    }

    companion object {
        const val TABLE_NAME = "webappinfo"
        const val COLUMN_RES_ID = "res_id"
        const val COLUMN_RES_VERSION = "res_version"
        const val COLUMN_MD5 = "md5"
        const val COLUMN_FULL_URL = "full_url"
        const val COLUMN_APP_ID = "app_id"
        const val COLUMN_STATE = "state"

        // 是否需要预加载
        const val COLUMN_IS_PRE_LOAD = "is_pre_load"
        /**
         * res_id is the primary key, so an insert using CONFLICT_REPLACE overwrites the earlier
         * row for that id. The preload flag is stored as an integer.
         */
        const val CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($COLUMN_RES_ID VARCHAR PRIMARY KEY, $COLUMN_RES_VERSION VARCHAR, $COLUMN_MD5 VARCHAR, $COLUMN_FULL_URL VARCHAR, $COLUMN_APP_ID VARCHAR, $COLUMN_STATE INTEGER, $COLUMN_IS_PRE_LOAD INTEGER)"
    }
}
