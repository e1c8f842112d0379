/*
 * Loads one page of wallpapers by author name and puts them ahead of the current list, returning
 * the page value the API gives. There is no local count check, so each call makes a DyApiService
 * request.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

import kotlinx.coroutines.CoroutineScope

internal class DyWallpaperRepositoryLoadRelatedByCreatorClosure(
    private val repository: DyWallpaperRepository,
    private val context: Context,
    private val creator: String,
    private val currentPage: Int,
    private val currentList: List<DyWallpaperEntity>
) : suspend (CoroutineScope) -> Pair<List<DyWallpaperEntity>, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyWallpaperEntity>, Int> {
        val page = currentPage
        repository.checkInitDb(context)

        val result = DyApiService
            .getWallpapersByAuthorName(context, creator, page)
            .let { it.first + currentList to it.second }
        return result
    }
}
