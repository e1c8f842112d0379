/*
 * Room data-access interface for the dy_sources table, where a source is found by its file_url.
 * Lookups, deletes and updates compare file_url with LIKE, so the url argument acts as a pattern:
 * without wildcards it is an ASCII case-insensitive equality, and any % or _ it contains widens
 * the match.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

@Dao
interface SourceDao {
    @Query("SELECT * FROM dy_sources ORDER BY updated_date DESC")
    suspend fun getAllSources(): List<SourceEntity>

    @Query("SELECT * FROM dy_sources WHERE file_url LIKE :url LIMIT 1")
    suspend fun getSourceByUrl(url: String): SourceEntity?

    @Query("SELECT id FROM dy_sources WHERE file_url LIKE :urlQuery LIMIT 1")
    suspend fun getSourceIDUrlContains(urlQuery: String): Int?

    @Query("SELECT updated_date FROM dy_sources WHERE file_url LIKE :url LIMIT 1")
    suspend fun getSourceTimeByUrl(url: String): Long?
    @Update
    suspend fun update(source: SourceEntity): Int
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(source: SourceEntity): Long

    @Query("DELETE FROM dy_sources WHERE file_url LIKE :url")
    suspend fun deleteAllSource(url: String)

    /**
     * Not a suspend function, so it runs on the calling thread; zeroing updated_date makes
     * getSourceTimeByUrl return 0 for every source.
     */
    @Query("UPDATE dy_sources SET updated_date = 0")
    fun resetAllSources()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSources(entities: List<SourceEntity>)

    suspend fun insertOrUpdate(source: SourceEntity) {
        val result = insert(source)
        // REPLACE already overwrites a conflicting row, so this update runs only when insert
        // reports row id 0; it then rewrites five columns on every row matching the url pattern.
        if (result == 0L) {
            updateIfExists(source.url, source.lastUpdateTime, source.dev, source.deleted, source.count)
        }
    }

    @Query("UPDATE dy_sources SET updated_date = :lastUpdateTime, dev = :dev, deleted = :deleted, count = :count WHERE file_url LIKE :url")
    suspend fun updateIfExists(url: String, lastUpdateTime: Long, dev: String, deleted: Boolean, count : Int): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSource(entity: SourceEntity)

    @Update
    suspend fun updateSource(entity: SourceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateSource(entities: List<SourceEntity>)
}
