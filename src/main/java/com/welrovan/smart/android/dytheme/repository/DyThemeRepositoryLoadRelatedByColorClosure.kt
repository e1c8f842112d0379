/*
 * Loads one page of themes sharing a color. The cache check and the result shape mirror the
 * category loader: if the stored count, the color's count and the list size all match a non-zero
 * value, the given list and page come back unchanged. Otherwise the page is fetched and the new
 * themes are placed before the existing ones.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import kotlinx.coroutines.CoroutineScope

internal class DyThemeRepositoryLoadRelatedByColorClosure(
    private val repository: DyThemeRepository,
    private val context: Context,
    private val color: DyColorsEntity,
    private val items: List<DyThemeEntity>,
    private val page: Int
) : suspend (CoroutineScope) -> Pair<List<DyThemeEntity>, Int> {

    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyThemeEntity>, Int> {
        repository.checkInitDb(context)
        val dao = repository.database.dyColorsDao()
        // The count is read by the color's local id, while the server request below uses its
        // remote id.
        val localCount = dao.getCountByLocalId(color.localId, TagType.Theme)
        // Everything is already loaded, no need to ask the server.
        if (localCount != 0 && color.count == localCount && items.size == localCount) {
            return Pair(items, page)
        }
        val (loaded, nextPage) = DyApiService.getThemesByTypeId(context, QueryType.COLOR, color.remoteId, page)
        return Pair(loaded + items, nextPage)
    }
}
