package com.welrovan.smart.android.dytheme.db.entity

import com.welrovan.smart.android.dytheme.db.TagType
import org.json.JSONObject

data class DyCategoryEntity(
    val localId: Int = 0,
    val remoteId: Int,
    val name: String,
    val imagePath: String,
    var updatedAt: Long,
    var createdAt: Long,
    val type: TagType = TagType.Theme,
    var count: Int = 0,
) {
    /**
     * Serializes only the remote id and name under the keys "id" and "name"; localId, imagePath,
     * timestamps, type and count are left out.
     */
    fun toJSON(): JSONObject {
        return JSONObject().apply {
            put("id", remoteId)
            put("name", name)
        }
    }
}
