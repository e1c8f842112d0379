/*
 * Describes one search entry by name, tag type and an untyped value, and carries a mutable
 * relevance score that callers can change after construction.
 */
package com.welrovan.smart.android.dytheme.model

import com.welrovan.smart.android.core.utils.StringNormalizer
import com.welrovan.smart.android.dytheme.db.TagType

data class SearchModel(
    val name: String,
    val type: TagType,
    val v: Any,
    val isTag: Boolean = false,
    var relevance: Int = 0
) {
    /**
     * Normalizes the name anew on each call, passing false as the second argument, so the result
     * is never cached.
     */
    fun queryNormalized(): StringNormalizer.Result = StringNormalizer.normalizeWithResult(name, false)
}
