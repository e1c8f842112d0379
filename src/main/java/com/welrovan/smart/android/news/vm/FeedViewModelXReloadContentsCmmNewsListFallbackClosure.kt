/*
 * Loads a fixed small batch of cached News for the view model's language as a suspend function
 * object.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXReloadContentsCmmNewsListFallbackClosure(
    private val context: Context,
    private val vm: FeedViewModelX
) : suspend (CoroutineScope) -> List<News> {

    override suspend fun invoke(scope: CoroutineScope): List<News> {
        // Always requests exactly 10 cached items whatever vm.itemsTotal is, unlike the maxOf(10,
        // itemsTotal) count in the cached closure.
        return NewsApiRepository.getCacheNewsItemsByTime(context, vm.languageCode, 10)
    }
}
