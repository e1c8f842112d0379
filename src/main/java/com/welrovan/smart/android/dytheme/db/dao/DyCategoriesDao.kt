/*
 * Room data-access interface for the categories table, whose rows are matched by remoteId together
 * with a type tag. Reads list the rows of one type, fetch chosen remote ids ranked by count, or
 * read the newest time. Writes either add to a count in place or upsert a whole row; upsert looks
 * up the existing local id first and then chooses between insert and update.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity

@Dao
interface DyCategoriesDao {

    @Query("SELECT * FROM categories WHERE type = :tag ORDER BY remoteId ASC")
    suspend fun getCategories(tag: TagType): List<DyCategoryEntity>

    /**
     * Results are ordered by count, highest first, and a null entry in ids never matches under SQL
     * IN.
     */
    @Query("SELECT * FROM categories WHERE remoteId IN (:ids) AND type = :type ORDER BY `count` DESC")
    suspend fun getCategoriesList(ids: List<Int?>, type: TagType): MutableList<DyCategoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategory(entity: DyCategoryEntity)

    @Update
    suspend fun updateCategory(entity: DyCategoryEntity)

    /**
     * Unlike the overload below, this overwrites the whole row with the entity instead of adding
     * to its count.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateCategoryCount(entity: DyCategoryEntity)

    @Query("SELECT `count` FROM categories WHERE remoteId = :id AND type = :type")
    suspend fun getCount(id: Int, type: TagType): Int?

    @Query("SELECT id FROM categories WHERE remoteId = :id AND type = :type LIMIT 1")
    suspend fun getCategoryIdByServerId(id: Int, type: TagType): Int?

    @Query("SELECT MAX(time) FROM categories WHERE type = :tag")
    suspend fun getLatestTimeCategory(tag: TagType): Long?


    @Query("SELECT * FROM categories ORDER BY id DESC")
    suspend fun getAllCategories(): MutableList<DyCategoryEntity>

    /**
     * The addition happens in SQL, so a stored 5 with count 3 becomes 8; if no row matches,
     * nothing changes.
     */
    @Query("Update categories SET `count` = `count` + :count WHERE `remoteId` = :id AND type = :type")
    suspend fun updateCategoryCount(id: Int, count: Int, type: TagType)


    @Transaction
    suspend fun upsert(entity: DyCategoryEntity) {

        val existingId = getCategoryIdByServerId(entity.remoteId,entity.type)

        if (existingId==null) {
            // Insert
            insertCategory(entity)
        } else {
            // Update
            updateCategory(entity.copy(localId = existingId))
        }
    }

}
