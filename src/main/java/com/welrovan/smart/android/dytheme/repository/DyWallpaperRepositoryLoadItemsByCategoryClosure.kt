/*
 * Fetches one page of category wallpapers from DyApiService and places them ahead of the list the
 * caller already holds. It returns that list together with the page value the API reports. The
 * stored category count in the local database is checked first, so a list that is already complete
 * skips the network call.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

import kotlinx.coroutines.CoroutineScope

internal class DyWallpaperRepositoryLoadItemsByCategoryClosure(
    private val repository: DyWallpaperRepository,
    private val context: Context,
    private val category: DyCategoryEntity,
    private val currentList: List<DyWallpaperEntity>,
    private val currentPage: Int
) : suspend (CoroutineScope) -> Pair<List<DyWallpaperEntity>, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyWallpaperEntity>, Int> {
        var page = currentPage
        // This must run before repository.database is read below.
        repository.checkInitDb(context)

        val count = repository.database
            .dyCategoriesDao()
            .getCount(category.remoteId, TagType.Wallpaper)
        if (count != 0) {
            // The fetch is skipped only when the stored count, category.count and the list size
            // all match, for example 40, 40 and 40; a stored count of 0 always leads to a fetch.
            if (count == category.count && currentList.size == count) {
                return currentList to page
            }
        }

        val result = DyApiService
            .getWallpapersByTypeId(context, QueryType.CATEGORY, category.remoteId, page)

        val list = result.first + currentList
        page = result.second
        return list to page
    }
}
