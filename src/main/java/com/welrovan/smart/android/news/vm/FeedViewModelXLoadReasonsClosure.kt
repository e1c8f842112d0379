/*
 * A suspend function object that fetches all report reasons from the news API repository for the
 * held activity and returns them, ignoring the scope.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity

import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.ReasonModel

import kotlinx.coroutines.CoroutineScope

internal class FeedViewModelXLoadReasonsClosure(
    private val activity: Activity
) : suspend (CoroutineScope) -> List<ReasonModel> {

    override suspend fun invoke(scope: CoroutineScope): List<ReasonModel> {
        return NewsApiRepository.getAllReportReasons(activity)
    }
}
