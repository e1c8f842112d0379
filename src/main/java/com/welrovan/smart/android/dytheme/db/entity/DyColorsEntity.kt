package com.welrovan.smart.android.dytheme.db.entity

import com.welrovan.smart.android.dytheme.db.TagType
import org.json.JSONObject

data class DyColorsEntity(
    val localId: Int = 0,
    val remoteId: Int,
    val name: String,
    val hexCode: String,
    var updatedAt: Long,
    var createdAt: Long,
    val type: TagType = TagType.Theme,
    var count: Int = 0,
) {
    /**
     * Serializes only remoteId as "id" and name; hexCode, localId, timestamps, type and count are
     * not included in the object.
     */
    fun toJSON(): JSONObject {
        return JSONObject().apply {
            put("id", remoteId)
            put("name", name)
        }
    }
}
