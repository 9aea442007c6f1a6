/*
 * Base for data-access classes that hand out their SQLite database.
 */
package com.netease.cloudmusic.core.webcache

import android.database.sqlite.SQLiteDatabase

abstract class DatabaseDao {
    abstract fun getDatabase(): SQLiteDatabase
}
