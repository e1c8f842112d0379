/*
 * Loads one page of themes for a category. It first makes sure the repository database is ready,
 * then reads the stored theme count for the category. If the local data is complete, it returns
 * the given list and page unchanged. Otherwise it requests that page from the API and returns the
 * fetched themes placed ahead of the current ones, together with the page number the API reports
 * next.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import kotlinx.coroutines.CoroutineScope

internal class DyThemeRepositoryLoadItemsByCategoryClosure(
    private val repository: DyThemeRepository,
    private val context: Context,
    private val category: DyCategoryEntity,
    private val items: List<DyThemeEntity>,
    private val page: Int
) : suspend (CoroutineScope) -> Pair<List<DyThemeEntity>, Int> {

    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyThemeEntity>, Int> {
        repository.checkInitDb(context)
        val dao = repository.database.dyCategoriesDao()
        val localCount = dao.getCount(category.remoteId, TagType.Theme)
        // Everything is already loaded, no need to ask the server.
        if (localCount != 0 && category.count == localCount && items.size == localCount) {
            return Pair(items, page)
        }
        val (loaded, nextPage) = DyApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.remoteId, page)
        return Pair(loaded + items, nextPage)
    }
}
