package com.welrovan.smart.android.dytheme.db.entity

import com.welrovan.smart.android.dytheme.db.TagType

/**
 * Unlike the category and colour entities, this one has no toJSON; localId defaults to zero and
 * type to TagType.Theme.
 */
data class DyTagsEntity(
    val localId: Int = 0,
    val remoteId: Int,
    val name: String,
    var updatedAt: Long,
    var createdAt: Long,
    val type: TagType = TagType.Theme,
    var count: Int = 0,
)
