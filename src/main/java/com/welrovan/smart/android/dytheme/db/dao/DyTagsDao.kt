/*
 * Room data-access interface for the tags table, whose rows are matched by remoteId and type. It
 * has the same read, count-increment and upsert paths as categories and colors. Tags of one type
 * can also be counted or deleted all at once.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity

@Dao
interface DyTagsDao {

    /**
     * Deletes every tag of this type and leaves tags of other types in place.
     */
    @Query("DELETE FROM tags WHERE type = :type")
    suspend fun deleteAllByType(type: TagType)

    /**
     * Returns 0, not null, when the type has no rows, because COUNT always yields a number.
     */
    @Query("Select count(id) From tags WHERE type = :tag")
    suspend fun getTagsCount(tag: TagType): Int

    @Query("SELECT * FROM tags WHERE type = :tag ORDER BY remoteId ASC")
    suspend fun getTags(tag: TagType): MutableList<DyTagsEntity>

    @Query("SELECT * FROM tags WHERE remoteId IN (:ids) AND type = :type ORDER BY `count` DESC")
    suspend fun getTagsList(ids: List<Int?>, type: TagType): MutableList<DyTagsEntity>

    /**
     * The ten tags of this type with the highest counts.
     */
    @Query("SELECT * FROM tags WHERE type = :tag ORDER BY `count` DESC LIMIT 10")
    suspend fun getTopTags(tag: TagType): MutableList<DyTagsEntity>


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTag(entity: DyTagsEntity)

    @Update
    suspend fun updateTag(entity: DyTagsEntity)


    /**
     * A stored 2 with count -1 becomes 1; if no row has this remoteId, nothing is updated.
     */
    @Query("Update tags SET `count` = `count` + :count WHERE `remoteId` = :id AND type = :type")
    suspend fun updateCount(
        id: Int,
        count: Int,
        type: TagType,
    )

    @Query("SELECT `count` FROM tags WHERE remoteId = :id AND type = :type")
    suspend fun getCount(id: Int, type: TagType): Int?

    @Query("SELECT id FROM tags WHERE remoteId = :id AND type = :type LIMIT 1")
    suspend fun getTagIdByServerId(id: Int, type: TagType): Int?

    @Query("SELECT MAX(time) FROM tags WHERE type = :tag")
    suspend fun getLatestTimeTags(tag: TagType): Long?

    @Query("SELECT * FROM tags ORDER BY id DESC")
    suspend fun getAllTags(): MutableList<DyTagsEntity>

    /**
     * If a row already has this remoteId and type, its id is put into localId before the update;
     * otherwise the entity is inserted unchanged.
     */
    @Transaction
    suspend fun upsert(entity: DyTagsEntity) {

        val existingId = getTagIdByServerId(entity.remoteId, entity.type)

        if (existingId == null) {
            // Insert
            insertTag(entity)
        } else {
            // Update
            updateTag(entity.copy(localId = existingId))
        }
    }

}
