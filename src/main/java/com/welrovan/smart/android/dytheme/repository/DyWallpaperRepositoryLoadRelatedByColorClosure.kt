/*
 * Fetches one page of wallpapers that share a color through DyApiService, puts them ahead of the
 * caller's current list and returns the page value the API reports. When the count in the colors
 * table shows the list is already complete, the current list and page come back unchanged and no
 * request is made.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context

import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

import kotlinx.coroutines.CoroutineScope

internal class DyWallpaperRepositoryLoadRelatedByColorClosure(
    private val repository: DyWallpaperRepository,
    private val color: DyColorsEntity,
    private val currentList: List<DyWallpaperEntity>,
    private val context: Context,
    private val currentPage: Int
) : suspend (CoroutineScope) -> Pair<List<DyWallpaperEntity>, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<DyWallpaperEntity>, Int> {
        var page = currentPage

        val count = repository.database
            .dyColorsDao()
            .getCount(color.remoteId, TagType.Wallpaper)
        if (count != 0) {
            // All three values must agree, for example 25 stored, color.count of 25 and 25 items
            // held; a stored count of 0 never returns early.
            if (count == color.count && currentList.size == count) {
                return currentList to page
            }
        }

        val result = DyApiService
            .getWallpapersByTypeId(context, QueryType.COLOR, color.remoteId, page)

        val list = result.first + currentList
        page = result.second
        return list to page
    }
}
