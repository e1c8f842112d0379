package com.welrovan.smart.android.dytheme.db.entity

import androidx.room.PrimaryKey
import org.json.JSONObject

data class SourceEntity (
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val dev: String,
    val url: String,
    val lastUpdateTime: Long,
    var deleted: Boolean = false,
    var count: Int = 0
) {
    companion object {
        @JvmStatic
        fun fromJson(obj: JSONObject): SourceEntity {
            // getString and getLong throw JSONException when dev, url or time is missing; only
            // deleted may be absent, defaulting to false, and count always starts at 0.
            return SourceEntity(
                dev = obj.getString("dev"),
                url = obj.getString("url"),
                lastUpdateTime = obj.getLong("time"),
                deleted = obj.optBoolean("deleted", false),
            )
        }
    }
}
