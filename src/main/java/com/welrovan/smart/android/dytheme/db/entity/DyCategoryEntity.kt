/*
 * Maps one row of the Room table categories and builds a JSON object of just its remote id and
 * name.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.welrovan.smart.android.dytheme.db.TagType
import org.json.JSONObject

@Entity(tableName = "categories")
data class DyCategoryEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val localId: Int = 0,
    val remoteId: Int,
    val name: String,
    val imagePath: String,
    @ColumnInfo(name = "time") var updatedAt: Long,
    var createdAt: Long,
    val type: TagType = TagType.Theme,
    var count: Int = 0,
) {
    /**
     * Here "id" means remoteId, not the local key column.
     */
    fun toJSON(): JSONObject {
        return JSONObject().apply {
            put("id", remoteId)
            put("name", name)
        }
    }
}
