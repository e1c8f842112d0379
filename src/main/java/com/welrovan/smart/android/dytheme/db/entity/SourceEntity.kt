/*
 * Stores source records in dy_sources and builds one from a JSON object.
 */
package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "dy_sources")
data class SourceEntity (
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val dev: String,
    @ColumnInfo(name = "file_url") val url: String,
    @ColumnInfo(name = "updated_date") val lastUpdateTime: Long,
    var deleted: Boolean = false,
    var count: Int = 0
) {
    companion object {
        /**
         * getString and getLong throw JSONException when dev, url or time is missing, while
         * deleted falls back to false; id and count keep their defaults.
         */
        @JvmStatic
        fun fromJson(obj: JSONObject): SourceEntity {
            return SourceEntity(
                dev = obj.getString("dev"),
                url = obj.getString("url"),
                lastUpdateTime = obj.getLong("time"),
                deleted = obj.optBoolean("deleted", false),
            )
        }
    }
}
