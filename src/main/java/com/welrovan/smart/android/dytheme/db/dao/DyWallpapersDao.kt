/*
 * Room data-access interface for the dy_wallpapers table, keyed for writes by server_id. The
 * upsert default method looks a row up by server_id and then, inside one transaction, either
 * updates it through its local primary key or inserts it. MAX(server_db_updated_time) and
 * getAllWallpapersFrom support incremental fetching: one gives the newest stored time, and the
 * other returns rows from a given time on.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

@Dao
interface DyWallpapersDao {
    /**
     * Most downloaded first; rows with equal downloads are ordered newest local creation first.
     */
    @Query("SELECT * FROM dy_wallpapers ORDER BY downloads DESC, local_created_date DESC")
    suspend fun getAllWallpapers(): List<DyWallpaperEntity>

    /**
     * The Int overload returns the local primary key, while the String overload returns the first
     * 12 characters of md_5 rather than an id.
     */
    @Query("SELECT local_id FROM dy_wallpapers WHERE server_id = :id LIMIT 1")
    suspend fun getWallpaperId(id: Int): Int?

    @Query("SELECT SUBSTR(md_5, 1, 12) FROM dy_wallpapers WHERE server_id = :id LIMIT 1")
    suspend fun getWallpaperId(id: String): String?

    @Query("SELECT * FROM dy_wallpapers WHERE local_id = :id AND status = 1 LIMIT 1")
    suspend fun getWallpaperLocalId(id: Int): DyWallpaperEntity?

    @Query("SELECT * FROM dy_wallpapers WHERE creator LIKE :creator ORDER BY publish_date DESC")
    suspend fun getAllWallpapersByCreator(creator: String): List<DyWallpaperEntity>

    /**
     * Matches only the 12-character md_5 prefix, whereas getWallpaper compares the whole md_5.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE SUBSTR(md_5, 1, 12) = :uuid LIMIT 1")
    suspend fun getWallpaperByUUID(uuid: String): DyWallpaperEntity?

    @Query("SELECT COUNT(*) FROM dy_wallpapers")
    suspend fun getWallpaperCount(): Int

    @Query("SELECT local_id FROM dy_wallpapers")
    suspend fun getWallpaperIndexes(): List<Int>

    @Query("SELECT * FROM dy_wallpapers WHERE server_id = :id LIMIT 1")
    suspend fun getWallpaperByID(id: Int): DyWallpaperEntity?

    @Query("SELECT DISTINCT creator FROM dy_wallpapers ORDER BY creator ASC")
    suspend fun getCreators(): List<String>

    @Query("SELECT * FROM dy_wallpapers WHERE server_id IN (:ids) ORDER BY downloads DESC, local_created_date DESC")
    suspend fun getAllWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity>

    // Search by name, categories, tags or creator
    @Query("SELECT * FROM dy_wallpapers WHERE name LIKE '%' || :query || '%' OR categories LIKE '%' || :query || '%' OR tags LIKE '%' || :query || '%' OR creator LIKE '%' || :query || '%'")
    suspend fun searchWallpapers(query: String): List<DyWallpaperEntity>

    /**
     * IGNORE leaves a conflicting row untouched and Room then reports -1 as the row id, which
     * upsert returns as is; the batch insert below uses REPLACE instead.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertWallpaper(entity: DyWallpaperEntity): Long?

    @Update
    suspend fun updateWallpaper(entity: DyWallpaperEntity)

    /**
     * Returns null on an empty table, since MAX over no rows is NULL.
     */
    @Query("SELECT MAX(server_db_updated_time) FROM dy_wallpapers")
    suspend fun getLatestWallpaperTime(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateWallpapers(entities: List<DyWallpaperEntity>)

    /**
     * The bound is inclusive, so rows stamped exactly at time are returned again.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE server_db_updated_time >= :time")
    suspend fun getAllWallpapersFrom(time: Long): List<DyWallpaperEntity>

    @Query("SELECT * FROM dy_wallpapers WHERE md_5 = :uuid LIMIT 1")
    suspend fun getWallpaper(uuid: String): DyWallpaperEntity?

    /**
     * Upsert a wallpaper by server_id.
     * - If exists → update fields.
     * - If not exists → insert new.
     * Returns the local id of the wallpaper, or -1 if the insert gave no row id.
     */
    @Transaction
    suspend fun upsert(entity: DyWallpaperEntity): Int {
        val existing = getWallpaperByID(entity.serverId)
        val now = System.currentTimeMillis()

        // A found row keeps its local id and creation time; synced is upgraded but never
        // downgraded, so a stored 1 wins and otherwise the incoming value stands.
        if (existing != null) {
            // --- UPDATE ---
            // 1. Preserve User-Generated / Local-Only Data

            // If the user had already synced the item, keep it as synced (1).
            if (existing.synced == 1) {
                entity.synced = 1
            }

            // Preserve the original creation date.
            entity.localCreatedAt = existing.localCreatedAt

            // Update the modified date to NOW.
            entity.localUpdatedAt = now

            // 2. Perform Update
            val entityToUpdate = entity.copy(id = existing.id)
            // @Update matches on the primary key, hence the copy with existing.id; the synced and
            // timestamp changes above also stay on the caller's entity object.
            updateWallpaper(entityToUpdate)

            return existing.id
        } else {
            // --- INSERT ---
            entity.localCreatedAt = now
            entity.localUpdatedAt = now

            val rowId = insertWallpaper(entity)
            return rowId?.toInt() ?: -1
        }
    }

}
