/*
 * Maps one row of the Room table tags, with the same fields as the category and color rows minus
 * their image path or hex code.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.welrovan.smart.android.dytheme.db.TagType

@Entity(tableName = "tags")
data class DyTagsEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val localId: Int = 0,
    val remoteId: Int,
    val name: String,
    @ColumnInfo(name = "time") var updatedAt: Long,
    var createdAt: Long,
    val type: TagType = TagType.Theme,
    var count: Int = 0,
)
