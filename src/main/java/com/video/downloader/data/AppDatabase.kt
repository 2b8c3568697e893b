/*
 * Room database with a single table of DownloadItem rows, at schema version 1 with no exported
 * schema. The companion's instance and lock are available to code that builds one shared database.
 */
package com.video.downloader.data

import androidx.room.Database
import androidx.room.RoomDatabase
import unnamed.DownloadItem

@Database(entities = [DownloadItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        var instance: AppDatabase? = null
        val lock = Any()
    }
}
