/*
 * Room queries over the news table. Reads filter by language and return the newest rows first by
 * publishedAt. Writes go through insertOrUpdate, which keeps a row's first createdAt across
 * refreshes, and deleteOlderThan prunes rows by that createdAt.
 */
package com.welrovan.smart.android.news.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface NewsDao {

    @Query("SELECT * FROM news WHERE language = :lang ORDER BY publishedAt DESC LIMIT :limit")
    suspend fun getRecentCount(lang: String, limit: Int): List<NewsEntity>

    @Query("SELECT * FROM news WHERE language = :lang AND publishedAt > :minTime ORDER BY publishedAt DESC LIMIT :limit")
    suspend fun getRecentNewsTime(lang: String, minTime: Long, limit: Int): List<NewsEntity>

    /**
     * Cuts rows by createdAt, the time a row was first stored, not by publishedAt.
     */
    @Query("DELETE FROM news WHERE createdAt < :cutoffTime")
    suspend fun deleteOlderThan(cutoffTime: Long)

    @Query("SELECT * FROM news WHERE language = :lang AND publishedAt > :minTime ORDER BY publishedAt DESC LIMIT :limit")
    suspend fun getRecentNews(lang: String, minTime: Long, limit: Int): List<NewsEntity>

    @Query("SELECT createdAt FROM news WHERE id = :id")
    suspend fun getCreatedAtById(id: Int): Long?

    @Query("SELECT * FROM news")
    suspend fun getAllNews(): List<NewsEntity>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertInNotExist(news: NewsEntity) : Long

    @Update
    suspend fun update(news: NewsEntity)

    /**
     * The insert, the lookup and the update run in one transaction. Example: row 5 was stored at
     * 1000 and is saved again at 2000. The insert is ignored and returns -1, createdAt 1000 is
     * read back, and the row is updated with createdAt 1000 and updatedAt 2000.
     */
    @Transaction
    suspend fun insertOrUpdate(news: NewsEntity) {
        val now = System.currentTimeMillis()
        val newnews = news.copy(
            createdAt = now,
            updatedAt = now
        )
        val result = insertInNotExist(newnews)
        // -1 means the row already existed, so keep its original creation time
        if (result == (-1).toLong()) {
            val created = getCreatedAtById(newnews.id) ?: now
            val updated = news.copy(
                createdAt = created,
                updatedAt = now
            )
            update(updated)
        }
    }

    /**
     * Uses Room's default ABORT strategy, so a duplicate id makes the whole call fail.
     */
    @Insert
    suspend fun insertAll(newsList: List<NewsEntity>)

    @Query("DELETE FROM news")
    suspend fun clearAll()
}
