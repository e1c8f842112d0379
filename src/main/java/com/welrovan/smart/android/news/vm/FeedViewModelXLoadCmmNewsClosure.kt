/*
 * A suspend function object that fetches one page of news for the view model's language code and
 * current page, then moves the paging state kept on the view model forward.
 */
package com.welrovan.smart.android.news.vm

import android.content.Context

import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News

import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXLoadCmmNewsClosure(
    private val context: Context,
    private val viewModel: FeedViewModelX
) : suspend (CoroutineScope) -> List<News> {

    override suspend fun invoke(scope: CoroutineScope): List<News> {
        return try {
            val response = NewsApiRepository.getNews(context, viewModel.languageCode, viewModel.newsPage)
            // More pages remain only while the total exceeds the page just asked for; for example,
            // totalPages 3 with newsPage 3 gives false.
            viewModel.canLoadMoreNews = response.totalPages > viewModel.newsPage
            viewModel.newsPage++
            viewModel.saveTimestampByLCLastUpdate(context)
            response.content
        } catch (e: Exception) {
            emptyList()
        }
    }
}
