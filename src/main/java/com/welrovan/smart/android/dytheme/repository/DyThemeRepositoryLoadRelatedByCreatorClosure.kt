/*
 * Fetches a page of themes by the creator's name. There is no local count check, so every call
 * reaches the API. Fetched themes come before the given items, and the API's next page number is
 * returned.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

import kotlinx.coroutines.CoroutineScope

internal class DyThemeRepositoryLoadRelatedByCreatorClosure(
    private val repository: DyThemeRepository,
    private val context: Context,
    private val creator: String,
    private val page: Int,
    private val items: List<DyThemeEntity>
) : suspend (CoroutineScope) -> Pair<List<DyThemeEntity>, Int> {

    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyThemeEntity>, Int> {
        repository.checkInitDb(context)
        val (loaded, nextPage) = DyApiService.getThemesByAuthorName(context, creator, page)
        return Pair(loaded + items, nextPage)
    }
}
