/*
 * Loads themes for one tag: after database setup it compares the stored tag count with the tag's
 * count and the items held, returns those items unchanged when all match, and otherwise fetches a
 * page of themes by tag from the remote API.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import kotlinx.coroutines.CoroutineScope

internal class DyThemeRepositoryLoadRelatedByTagClosure(
    private val repository: DyThemeRepository,
    private val context: Context,
    private val tag: DyTagsEntity,
    private val items: List<DyThemeEntity>,
    private val page: Int
) : suspend (CoroutineScope) -> Pair<List<DyThemeEntity>, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyThemeEntity>, Int> {
        repository.checkInitDb(context)

        // A stored count of zero never counts as complete; for example, 5 stored, a tag count of 5
        // and 5 items skips the fetch.
        val count =
            repository.database.dyTagsDao().getCount(tag.remoteId, TagType.Theme)
        // All tagged themes are already loaded; no remote fetch needed
        if (count != 0 && tag.count == count && items.size == count) {
            return Pair(items, page)
        }

        val (newItems, newPage) =
            DyApiService.getThemesByTypeId(context, QueryType.TAG, tag.remoteId, page)
        // Fetched themes come first, and the page returned by the API replaces the old one.
        return Pair(newItems + items, newPage)
    }
}
