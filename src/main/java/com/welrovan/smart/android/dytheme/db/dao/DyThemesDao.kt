package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

/**
 * Room generates the query methods. The bodied methods upsert and insertOrUpdate run through the
 * generated implementation.
 */
@Dao
interface DyThemesDao {
    /**
     * Most downloaded first. Themes with equal downloads fall back to the newest local record.
     */
    @Query("SELECT * FROM dy_themes ORDER BY downloads DESC, local_created_date DESC")
    suspend fun getAllThemes(): List<DyThemeEntity>

    @Query("SELECT * FROM dy_themes ORDER BY downloads DESC, local_created_date DESC LIMIT 5")
    suspend fun getLatestThemes(): List<DyThemeEntity>

    // Get 4 random themes (SQLite uses RANDOM())
    @Query("SELECT * FROM dy_themes ORDER BY RANDOM() LIMIT 4")
    suspend fun getRandomThemes(): List<DyThemeEntity>

    /**
     * Only themes with more than 10 downloads qualify. At most five rows come back, in the same
     * order as getAllThemes.
     */
    @Query("SELECT * FROM dy_themes WHERE downloads > 10 ORDER BY downloads DESC, local_created_date DESC LIMIT 5")
    suspend fun getAllPlayThemes(): List<DyThemeEntity>

    @Query("SELECT * FROM dy_themes WHERE source_id = :sourceId ORDER BY downloads DESC, local_created_date DESC")
    suspend fun getAllPlayThemesBySource(sourceId: Int): List<DyThemeEntity>

    @Query("SELECT local_id FROM dy_themes WHERE server_id = :id LIMIT 1")
    suspend fun getThemeIdByServerId(id: Int): Int

    @Query("SELECT * FROM dy_themes WHERE creator LIKE :creator ORDER BY publish_date DESC")
    suspend fun getAllThemesByCreator(creator: String): List<DyThemeEntity>

    /**
     * Compares against the first 12 characters of md_5 (SUBSTR is 1-based), so only a 12-character
     * uuid can match.
     */
    @Query("SELECT * FROM dy_themes WHERE SUBSTR(md_5, 1, 12) = :uuid LIMIT 1")
    suspend fun getThemeByUUID(uuid: String): DyThemeEntity?

    @Query("SELECT COUNT(*) FROM dy_themes")
    suspend fun getThemeCount(): Int

    @Query("SELECT local_id FROM dy_themes")
    suspend fun getThemeIndexes(): List<Int>

    @Query("SELECT * FROM dy_themes WHERE server_id = :id LIMIT 1")
    suspend fun getThemeByID(id: Int): DyThemeEntity?

    @Query("SELECT DISTINCT creator FROM dy_themes ORDER BY creator ASC")
    suspend fun getCreators(): List<String>

    /**
     * An empty ids list gives IN () and returns no rows.
     */
    @Query("SELECT * FROM dy_themes WHERE server_id IN (:ids) ORDER BY downloads DESC, local_created_date DESC")
    suspend fun getAllThemesByIds(ids: List<Int>): List<DyThemeEntity>

    // Search by package name, categories, tags or creator
    @Query("SELECT * FROM dy_themes WHERE package_name LIKE '%' || :query || '%' OR categories LIKE '%' || :query || '%' OR tags LIKE '%' || :query || '%' OR creator LIKE '%' || :query || '%'")
    suspend fun searchThemes(query: String): List<DyThemeEntity>

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so columns not set on the
     * incoming entity are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertThemes(entities: List<DyThemeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(source: DyThemeEntity): Long

    @Update
    suspend fun updateTheme(entity: DyThemeEntity)

    @Query("SELECT MAX(server_db_updated_time) FROM dy_themes")
    suspend fun getLatestThemeTime(): Long?

    @Query("SELECT MAX(server_db_updated_time) FROM dy_themes")
    suspend fun getLastThemeTime(): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTheme(entity: DyThemeEntity): Long?

    @Query("SELECT * FROM dy_themes WHERE server_db_updated_time >= :time")
    suspend fun getAllThemesFrom(time: Long): List<DyThemeEntity>

    @Query("SELECT * FROM dy_themes WHERE package_name = :pName LIMIT 1")
    suspend fun getTheme(pName: String): DyThemeEntity?

    @Update
    suspend fun update(theme: DyThemeEntity): Int

    /**
     * Returns null when no theme has this package name.
     */
    @Query("SELECT local_id FROM dy_themes WHERE package_name = :pName LIMIT 1")
    suspend fun getThemeIdByPackage(pName: String): Int?

    // Updates the theme stored under the same package name, otherwise inserts it
    suspend fun insertOrUpdate(theme: DyThemeEntity): DyThemeEntity {
        // Here the package name, not the server id, decides between update and insert.
        val existingId = getThemeIdByPackage(theme.packageName)
        if (existingId != null) {
            // Reusing the stored local id makes update target the existing row.
            val updated = theme.copy(id = existingId)
            update(updated)
            return updated
        }
        val rowId = insert(theme)
        // Copies the new row id back. A non-positive row id leaves the caller's entity unchanged.
        return if (rowId > 0L) theme.copy(id = rowId.toInt()) else theme
    }

    @Query("UPDATE dy_themes SET status = 0 WHERE source_id = :sourceId")
    suspend fun disableBySource(sourceId: Int): Int

    @Query("DELETE FROM dy_themes WHERE source_id = :sourceId")
    suspend fun deleteOfSource(sourceId: Int): Int

    /**
     * Handles the Create/Update logic by server id.
     * Returns the local id and the download count.
     * @return Pair(LocalId, DownloadCount)
     */
    @Transaction
    suspend fun upsert(entity: DyThemeEntity): Pair<Int, Int> {
        // Server id is the match key here, unlike insertOrUpdate, which matches by package name.
        val existing = getThemeByID(entity.serverId)
        val now = System.currentTimeMillis()

        // Lookup and write share one transaction, so another writer cannot add the same server id
        // between them.
        if (existing == null) {
            // --- INSERT: Item is completely new ---

            // Set timestamps for a fresh record (Created = Updated = Now)
            entity.localCreatedAt = now
            entity.localUpdatedAt = now

            val rowId = insertTheme(entity)

            // -1 means the insert gave no row id.
            return Pair(rowId?.toInt() ?: -1, entity.downloads)

        } else {
            // --- UPDATE: Item exists, merge data ---

            // 1. Preserve User-Generated / Local-Only Data

            // If the user had already synced the item, keep it as synced (1).
            if (existing.synced == 1) {
                // synced only moves forward: an incoming 0 never overwrites a stored 1.
                entity.synced = 1
            }

            // Preserve the original creation date.
            entity.localCreatedAt = existing.localCreatedAt

            // Update the modified date to NOW.
            entity.localUpdatedAt = now

            // Preserve the downloads count if the new one is somehow lower (safety check)
            if (entity.downloads < existing.downloads) {
                // Downloads never decrease. With 120 stored and 90 incoming, 120 is kept.
                entity.downloads = existing.downloads
            }

            // 2. Perform Update, keeping the stored lists where the incoming ones are empty
            val entityToUpdate = entity.copy(
                id = existing.id,
                tags = entity.tags.ifEmpty { existing.tags },
                colors = entity.colors.ifEmpty { existing.colors },
                categories = entity.categories.ifEmpty { existing.categories },
                screens = entity.screens.ifEmpty { existing.screens }
            )
            updateTheme(entityToUpdate)

            // Returns the merged download count, which can be higher than the one the server sent.
            return Pair(existing.id, entity.downloads)
        }
    }

}
