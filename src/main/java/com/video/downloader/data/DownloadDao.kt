/*
 * Room data access for the downloads table: list every row newest first by createdAt, look one up
 * by id, insert or replace, and delete.
 */
package com.video.downloader.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import unnamed.DownloadItem

@Dao
interface DownloadDao {
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun getAll(): List<DownloadItem>

    @Query("SELECT * FROM downloads WHERE id = :id LIMIT 1")
    fun findById(id: String): DownloadItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(item: DownloadItem)

    @Delete
    fun delete(item: DownloadItem)
}
