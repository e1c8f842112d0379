/*
 * Room data-access interface for the colors table, built the same way as the categories one. Rows
 * are matched by remoteId plus type, and counts are read by remote or local id or incremented in
 * place. upsert looks up the existing local id to choose between insert and update.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity

@Dao
interface DyColorsDao {

    /**
     * Returns only the ten colors of the given type with the highest counts.
     */
    @Query("SELECT * FROM colors WHERE type = :tag ORDER BY `count` DESC LIMIT 10")
    suspend fun getTopColors(tag: TagType): List<DyColorsEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: DyColorsEntity)

    @Update
    suspend fun update(entity: DyColorsEntity)


    @Query("SELECT id FROM colors WHERE remoteId = :id AND type = :type LIMIT 1")
    suspend fun getIdByServerId(id: Int, type: TagType): Int?

    @Query("SELECT `count` FROM colors WHERE remoteId = :id AND type = :type")
    suspend fun getCount(id: Int, type: TagType): Int?

    @Query("SELECT `count` FROM colors WHERE id = :id AND type = :type")
    suspend fun getCountByLocalId(id: Int, type: TagType): Int?

    @Query("SELECT * FROM colors WHERE type = :tag ORDER BY remoteId ASC")
    suspend fun getColors(tag: TagType): List<DyColorsEntity>

    @Query("SELECT * FROM colors WHERE remoteId IN (:ids) AND type = :type ORDER BY `count` DESC")
    suspend fun getColorsList(ids: List<Int?>, type: TagType): MutableList<DyColorsEntity>

    /**
     * MAX yields null when the type has no rows, which is why the result is a Long?.
     */
    @Query("SELECT MAX(time) FROM colors WHERE type = :tag")
    suspend fun getLatestTimeColors(tag: TagType): Long?

    @Query("Update colors SET `count` = `count` + :count WHERE `remoteId` = :id AND type = :type")
    suspend fun updateCount(id: Int, count: Int, type: TagType)


    /**
     * The lookup and the write run in one transaction. When a row is found, its id is copied into
     * localId, so the update goes to that existing row and no second row is created for the same
     * remoteId and type.
     */
    @Transaction
    suspend fun upsert(entity: DyColorsEntity) {

        val existingId = getIdByServerId(entity.remoteId,entity.type)

        if (existingId==null) {
            // Insert
            insert(entity)
        } else {
            // Update
            update(entity.copy(localId = existingId))
        }
    }


    @Query("SELECT * FROM colors ORDER BY id DESC")
    suspend fun getAllColors(): MutableList<DyColorsEntity>

}
