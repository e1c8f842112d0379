/*
 * Fetches one page of wallpapers for a tag through DyApiService, places them ahead of the current
 * list and returns the combined list with the page value the API reports. After initializing the
 * database it reads the tag's stored count, and a list that is already complete is returned as it
 * is.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

import kotlinx.coroutines.CoroutineScope

internal class DyWallpaperRepositoryLoadRelatedByTagClosure(
    private val repository: DyWallpaperRepository,
    private val context: Context,
    private val tag: DyTagsEntity,
    private val currentList: List<DyWallpaperEntity>,
    private val currentPage: Int
) : suspend (CoroutineScope) -> Pair<List<DyWallpaperEntity>, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyWallpaperEntity>, Int> {
        var page = currentPage
        repository.checkInitDb(context)

        val count = repository.database
            .dyTagsDao()
            .getCount(tag.remoteId, TagType.Wallpaper)
        if (count != 0) {
            // The early return happens only when the stored count, tag.count and list size are
            // equal, for example 12, 12 and 12; a stored count of 0 always leads to a fetch.
            if (count == tag.count && currentList.size == count) {
                return currentList to page
            }
        }

        val result = DyApiService
            .getWallpapersByTypeId(context, QueryType.TAG, tag.remoteId, page)

        val list = result.first + currentList
        page = result.second
        return list to page
    }
}
