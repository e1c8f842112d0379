/*
 * Loads cached News for the view model's language as a suspend function object, sized from the
 * view model's current item count.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXReloadContentsCmmNewsListCachedClosure(
    private val context: Context,
    private val vm: FeedViewModelX
) : suspend (CoroutineScope) -> List<News> {

    override suspend fun invoke(scope: CoroutineScope): List<News> {
        // Requests at least 10 items. For example, itemsTotal 4 requests 10, and itemsTotal 25
        // requests 25.
        return NewsApiRepository.getCacheNewsItemsByTime(context, vm.languageCode, maxOf(10, vm.itemsTotal))
    }
}
